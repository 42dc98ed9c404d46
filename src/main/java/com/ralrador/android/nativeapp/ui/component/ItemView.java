/*
 * Base LinearLayout for list rows, adding a background color lookup that tries the card element
 * uid first and the prototype uid second.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrador.android.common.business.helper.ColorHelper;

public abstract class ItemView extends LinearLayout {

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ItemView(Context context) {
		super(context);
	}
	
	/**
	 * set background color
	 * 
	 */
	protected void setBackgroundColor(String pCardElementUid,String pPrototypeUid){
		// Both lookups must return non-null strings, since length() is read, and an empty string
		// means no entry. If neither uid has one, the current background is kept; otherwise
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		String backGroundColor =  ColorHelper.getBackgroundColorFromMap(pCardElementUid);
		if(backGroundColor.length() == 0){
			backGroundColor =  ColorHelper.getBackgroundColorFromMap(pPrototypeUid);
		}
		if(backGroundColor.length() > 0 ){
			this.setBackgroundColor(Color.parseColor(backGroundColor));
		}
	}
}
