/*
 * Sets an AlertDialog button by position: 1, 2 and 3 call setButton, setButton2 and setButton3,
 * and any other value sets nothing.
 */
package com.ralrador.android.common.business.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class Util {
	public static void setAlertDlgButton(AlertDialog dlg, int pos, CharSequence text, DialogInterface.OnClickListener listener) {
		switch(pos) {
		case 1:
			dlg.setButton(text, listener);
			break;
		case 2:
			dlg.setButton2(text, listener);
			break;
		case 3:
			dlg.setButton3(text, listener);
			break;
		}
	}
}
