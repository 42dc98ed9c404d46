/*
 * Menu entry that opens DepListActivity when chosen; nextIntent casts the list callback to
 * Context, so the callback must be one.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.content.Intent;

import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.nativeapp.DepListActivity;

public class DepItem extends ClickableMenuListItem {
	
    public DepItem(IClickableListCallback catListCallback) {
		super(catListCallback);
	}
    
	@Override
	public Intent nextIntent() {
		return new Intent((Context)mClickableListCallback, DepListActivity.class);
	}
}
