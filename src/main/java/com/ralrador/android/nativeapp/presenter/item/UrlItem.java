/*
 * Element row drawn as a link that opens the card element's value as a URL when fired, like
 * QuestionUrlItem but bound to the inherited mCardElement.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.nativeapp.ui.component.UrlItemView;

public class UrlItem extends ElementListItem {

	public UrlItem() {
		super();
	}

	public View draw(Context pContext) {
		if (mView == null) {
			mView = new UrlItemView(pContext, mCardElement);
		}

		return mView;
	}
	
	@Override
	public void fire(Activity pA) {
		String url = mCardElement.getValue();
		UtilityHelper.openUrl(pA, url);
	}
}
