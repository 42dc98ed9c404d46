/*
 * Lets a question list hand its host a QuestionListItem and a View.
 */
package com.ralrador.android.common.ui.interfaces;

import android.view.View;

import com.ralrador.android.nativeapp.presenter.item.QuestionListItem;

public interface IQuestionListCallback {
	
	public void setListItem (QuestionListItem i);
	public void setListItemView (View i);
}
