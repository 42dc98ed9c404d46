/*
 * Menu entry that opens OtpActivity; nextIntent casts the list callback to Context, so the
 * callback must be a Context.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.content.Intent;

import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.nativeapp.OtpActivity;

public class OtpItem extends ClickableMenuListItem {
	
    public OtpItem(IClickableListCallback catListCallback) {
		super(catListCallback);
	}
    
	@Override
	public Intent nextIntent() {
		return new Intent((Context)mClickableListCallback, OtpActivity.class);
	}
}
