/*
 * Question row that shows its element as a link and opens the element's value as a URL when fired.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.nativeapp.ui.component.UrlItemView;

public class QuestionUrlItem extends QuestionListItem {

	public QuestionUrlItem() {
		super();
	}

	public View draw(Context pContext) {
		// The view is built once and then reused, so setElement must be called before the first
		// draw.
		if (mView == null) {
			mView = new UrlItemView(pContext, getElement());
		}

		return mView;
	}
	
	@Override
	public void fire(Activity pA) {
		String url = getElement().getValue();
		UtilityHelper.openUrl(pA, url);
	}


}
