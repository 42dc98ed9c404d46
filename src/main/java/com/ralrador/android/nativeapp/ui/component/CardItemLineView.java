/*
 * Shows one row with a left and a right text column from the card_list_item_line layout, both in
 * the theme text color. A null left keeps the layout's own text. A null right sets that column to
 * GONE, so it takes no space, while an empty string keeps it shown.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.nativeapp.presenter.item.CardItemLine;

public class CardItemLineView extends LinearLayout{
	
	public CardItemLineView(Context context, CardItemLine line) {
		super(context);
		
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "card_list_item_line"), this);
		
		TextView left = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "left"));
		left.setTextColor(ColorHelper.getTextColor());
		TextView right = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "right"));
		right.setTextColor(ColorHelper.getTextColor());
		
		if(line.getLeft() != null){
	        left.setText(line.getLeft());
		}
		
		if(line.getRight() != null){
	        right.setText(line.getRight());
		} else {
			right.setVisibility(View.GONE);
		}


	}
}
