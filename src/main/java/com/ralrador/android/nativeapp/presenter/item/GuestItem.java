/*
 * Menu entry that opens GuestListActivity and passes its type under the guest type extra; the
 * callback is cast to Context, so it must be one.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.content.Intent;

import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.nativeapp.GuestListActivity;

public class GuestItem extends ClickableMenuListItem {
	
	private int mType = 0;
	
    public GuestItem(IClickableListCallback catListCallback, int pType) {
		super(catListCallback);
		mType = pType;
	}
    
	@Override
	public Intent nextIntent() {
		Intent retval = new Intent((Context)mClickableListCallback, GuestListActivity.class);
		retval.putExtra("guest type", mType);
		return retval;
	}
}
