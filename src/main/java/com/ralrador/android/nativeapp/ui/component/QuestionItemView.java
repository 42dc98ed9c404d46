/*
 * Renders a QuestionItem from the question_item layout: an optional separator, an optional icon
 * and a bold title. The title colour comes from ColorHelper's map, looked up by the item's uids,
 * and the same uids set the background through ItemView.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.QuestionItem;

public class QuestionItemView extends ItemView {

	private TextView mTextView;
	private ImageView mImageView;
	private View mSeparator;

	public QuestionItemView(Context pContext, QuestionItem pItem,
			boolean pSeparator) {
		super(pContext);

		inflate(pContext, GlobalHelper.getResourceIdByName(
				pContext.getPackageName(), "layout", "question_item"), this);

		mTextView = (TextView) findViewById(GlobalHelper.getResourceIdByName(
				pContext.getPackageName(), "id", "text"));

		mImageView = (ImageView) findViewById(GlobalHelper
				.getResourceIdByName(pContext.getPackageName(), "id", "image"));

		mSeparator = findViewById(GlobalHelper.getResourceIdByName(
				pContext.getPackageName(), "id", "separator"));

		this.setOrientation(LinearLayout.HORIZONTAL);

		// Add separator if necessary
		if (!pSeparator) {
			// The separator is hidden (GONE) when the caller does not request it, so it takes no
			// space.
			mSeparator.setVisibility(View.GONE);
		}

		// Add image if necessary
		if (pItem.getIconName().length() > 0) {
			if (!UIHelper.setWalletImage(mImageView, pItem.getIconName(),
					pContext.getResources()))
				mImageView.setVisibility(View.GONE);
			else
				mImageView.setVisibility(View.VISIBLE);
		} else {
			mImageView.setVisibility(View.GONE);
		}

		// Add title
		mTextView.setText(pItem.getText());
		// The card element uid is tried first and the prototype uid only when that gives an empty
		// string. If both are empty the default text colour is used; a non-empty result is passed
		// to Color.parseColor.
		String color = ColorHelper.getColorFromMap(pItem.getCardElementUid());
		if (color.length() == 0) {
			color = ColorHelper.getColorFromMap(pItem.getPrototypeUid());
		}

		if (color.length() > 0) {
			mTextView.setTextColor(Color.parseColor(color));
		} else {
			mTextView.setTextColor(ColorHelper.getTextColor());
		}

		// The same two uids are handed to ItemView to choose the row background.
		this.setBackgroundColor(pItem.getCardElementUid(),
				pItem.getPrototypeUid());

		mTextView.setPadding(4, 8, 0, 8);
		mTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}
}
