/*
 * Row that shows a card element through an HTMLItemView built on first draw and then reused; taps
 * are ignored.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralrador.android.nativeapp.ui.component.HTMLItemView;

public class HTMLItem extends ElementListItem {

	@Override
	public View draw(Context ctx) {
		if (mView == null) {
			mView = new HTMLItemView(ctx, mCardElement);
		}
		return mView;
	}
	
	@Override
	public void fire(Activity activity) {
		// do nothing
	}
}
