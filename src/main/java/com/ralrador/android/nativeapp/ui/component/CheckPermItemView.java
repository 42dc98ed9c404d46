/*
 * Builds a horizontal row in code: a bold title that takes the spare width and an icon that shows
 * whether the permission item is checked. Both setImage and update read the current isChecked each
 * time they are called, and update does nothing while mImage is null.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.presenter.item.CheckPermItem;

public class CheckPermItemView extends LinearLayout {

	private CheckPermItem mPermItem;
	private ImageView mImage;
	private TextView mTitle;

	public CheckPermItemView(Context context, CheckPermItem permItem) {
		super(context);

		mPermItem = permItem;

		setOrientation(LinearLayout.HORIZONTAL);

		mTitle = new TextView(context);
		// The two leading spaces indent the title away from the row edge.
		mTitle.setText("  " + permItem.getTitle());
		mTitle.setTextColor(ColorHelper.getTextColor());
		mTitle.setPadding(4, 8, 0, 8);
		mTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 with wrap_content gives the title all spare width, which pushes the icon to the
		// end of the row.
		lp.weight = 1;
		addView(mTitle, lp);

		mImage = new ImageView(context);
		setImage();
		mImage.setPadding(4, 2, 4, 2);
		addView(mImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void update() {
		if (mImage != null) {
			// The drawable ids are looked up by name on each call.
			mImage.setImageResource(mPermItem.isChecked() ? GlobalHelper.getResourceIdByName("drawable", "checked") : GlobalHelper.getResourceIdByName("drawable", "unchecked"));
		}
	}

	public void setImage() {
		mImage.setImageResource(mPermItem.isChecked() ? GlobalHelper.getResourceIdByName("drawable", "checked") : GlobalHelper.getResourceIdByName("drawable", "unchecked"));
	}
}
