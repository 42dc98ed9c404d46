/*
 * Read-only field row whose RoFieldItemView is built on the first draw and reused afterwards.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.nativeapp.ui.component.RoFieldItemView;

public class RoFieldItem extends QuestionListItem {

	public RoFieldItem() {
		super();
	}

	public View draw(Context pContext) {
		
		if( mView == null )
			mView = new RoFieldItemView( pContext, this);
		
		return mView;
	}

}
