/*
 * Shows a PermItem as a single horizontal row with its title in bold, coloured with ColorHelper's
 * text colour.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.presenter.item.PermItem;

public class PermItemView extends LinearLayout
{
	private TextView mTitle;

	public PermItemView(Context context, PermItem permItem)
	{
		super(context);

		this.setOrientation(LinearLayout.HORIZONTAL);

		// Add title
		mTitle = new TextView(context);
		mTitle.setText(permItem.getTitle());
		mTitle.setTextColor(ColorHelper.getTextColor());
		// Padding is in pixels; wrap_content with weight 1 lets the title take whatever width the
		// horizontal row has left.
		mTitle.setPadding(4, 8, 0, 8);
		mTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		addView(mTitle, lp);		
	}
}
