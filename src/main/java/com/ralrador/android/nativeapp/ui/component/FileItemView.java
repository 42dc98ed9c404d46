/*
 * Lays out a horizontal row showing a file element's name as a label and its file name underlined.
 * The file name is colored from the element uid's entry, then the prototype's entry, then the
 * default text color, and the row background goes through ItemView.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.business.helper.ColorHelper;

public class FileItemView extends ItemView {
	
	/**
	 * Created lazily by getMyPara, then shared by every FileItemView and by both children of each
	 * row.
	 */
	private static LayoutParams mLayoutParams = null;
	
	private TextView mUrlTextView = null;
	
	public FileItemView(Context context, CardElement element) {
		super(context);
		
		setOrientation(HORIZONTAL);
		setPadding(4,4,4,4);
		
		TextView label = new TextView(context);
		label.setText(element.getName()+ ": ");
		// title color 
		label.setTextColor(ColorHelper.getTextHighColor());
		addView(label, getMyPara());
		
		SpannableString ss = SpannableString.valueOf(element.getFileName());
		// The underline covers the whole file name; an empty name gives a zero-length span.
		ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		mUrlTextView = new TextView(context);
		mUrlTextView.setText(ss);
		//set color for file 
		String color =  ColorHelper.getColorFromMap(element.getUid());
		if(color.length() == 0){
			color =  ColorHelper.getColorFromMap(element.getPrototypeElementUid());
		}
		if(color.length() > 0){
			mUrlTextView.setTextColor(Color.parseColor(color));	
		}else{
			mUrlTextView.setTextColor(ColorHelper.getTextColor());
		}
		
	    addView(mUrlTextView, getMyPara());
		//set background color
		setBackgroundColor(element.getUid(),element.getPrototypeElementUid());
	}
	
	/**
	 * Returns the single shared params object: width wraps content, height fills the parent.
	 */
	private static LayoutParams getMyPara() {
		if (null == mLayoutParams) {
        	mLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        }
		
		return mLayoutParams;
	}
}
