/*
 * Menu list item whose tap asks the subclass for an Intent and hands that Intent to the callback.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Intent;

import com.ralrador.android.common.ui.interfaces.IClickableListCallback;

public abstract class ClickableMenuListItem extends MenuListItem {
	
	protected IClickableListCallback mClickableListCallback;
	
	/**
	 * Final, so every subclass routes taps through nextIntent; the result may be null, as it is
	 * for link cards.
	 */
	public final void onClick() {
		mClickableListCallback.call(nextIntent());
	}
	
	public ClickableMenuListItem(IClickableListCallback pClickableListCallback) {
		mClickableListCallback = pClickableListCallback;

	}
	
	public abstract Intent nextIntent();
	
}
