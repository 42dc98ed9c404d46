/*
 * Builds a horizontal row in code from an ICheckboxListItem: a bold title that takes the spare
 * width and a checked or unchecked icon. The icon changes only when setImage is called again after
 * the item's state changes.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.ui.interfaces.ICheckboxListItem;

public class CheckboxListItemView extends LinearLayout {

	private ICheckboxListItem mItem;
	private ImageView mImage;
	private TextView mTitle;

	public CheckboxListItemView(Context context, ICheckboxListItem item) {
		super(context);

		mItem = item;

		setOrientation(LinearLayout.HORIZONTAL);

		mTitle = new TextView(context);
		// The title is whatever the item's toString returns.
		mTitle.setText(item.toString());
		mTitle.setTextColor(ColorHelper.getTextColor());
		mTitle.setPadding(4, 8, 0, 8);
		mTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		addView(mTitle, lp);

		mImage = new ImageView(context);
		setImage();
		mImage.setPadding(4, 2, 4, 2);
		addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * This reads isChecked on every call. The constructor calls it once, after mImage exists.
	 */
	public void setImage() {
		mImage.setImageResource(mItem.isChecked() ? GlobalHelper
				.getResourceIdByName("drawable", "checked") : GlobalHelper
				.getResourceIdByName("drawable", "unchecked"));
	}

}
