/*
 * Builds one card element row from the "color_text_list_item" layout: a label, a value and
 * optional icons. The value is shown as plain text or, when elementType is positive, as an HTML
 * link whose scheme depends on the type. Colors are looked up by card element uid first and
 * prototype uid second, the same order ItemView uses for the background.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.SimpleElementItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ElementListItemView extends ItemView{

	private TextView mTitleView;
	private TextView mValueView;
	
	public ElementListItemView(Context context, String title,  String value, boolean hasChildren, boolean isReadonly,int elementType,SimpleElementItem pItem) {
		super(context);
		
		// Layout and view ids are resolved by name at runtime, so these exact names must exist in
		// the app package.
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "color_text_list_item"), this);		
		findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "color_text_list_item")).setPadding(4,4,4,4);
		
		// With a null or empty title, mTitleView stays unassigned and the layout's own title text
		// is kept.
		if ((title != null) && (title.length() != 0)) {
			mTitleView = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "title"));
			// title color 
			mTitleView.setTextColor(ColorHelper.getTextHighColor());
	        mTitleView.setText(title + ": ");
	        // Read-only elements show both title and value in italics.
	        if (isReadonly) {
				mTitleView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			}
		}
		if (null != value) {
    		mValueView = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "value"));
    		mValueView.setTextColor(ColorHelper.getTextColor());
			// Type 0 or an empty value gives plain text. Type 1 builds tel:, 2 builds mailto:, and
			// any other positive type builds http:, with type 3 turned into a map search below.
			if ((elementType > 0) && (value.length() > 0)) {
				String protocol = "http";
				if (elementType == 1) {
					protocol = "tel";
				} else if (elementType == 2) {
					protocol = "mailto";
				}
				StringBuffer sb = new StringBuffer();
				sb.append("<html><body style='background-color:transparent;'><font color='");
				// The link color comes from the element's own entry, then the prototype's entry,
				// then the default text color.
				String color =  ColorHelper.getColorFromMap(pItem.getCardElementUid());;
				if(color.length() == 0){
					color =  ColorHelper.getColorFromMap(pItem.getPrototypeUid());
				}
				if(color.length() == 0){
					int argbInt = ColorHelper.getTextColor();
					color = "0x" + Integer.toHexString(argbInt);	
				} 
				// A ten-character string is "0x" plus eight ARGB hex digits, and dropping
				// characters 2 and 3 removes the alpha byte: 0xff336699 becomes 0x336699. Mapped
				// colors and shorter hex strings pass unchanged.
				if (color.length() == 10) {
					color = color.substring(0, 2).concat(color.substring(4));
				}
				sb.append(color);
				sb.append("'>");
				sb.append("<a href=\"");
				sb.append(protocol);
				sb.append(":");
					if(elementType == 3){
						sb.append("//maps.google.com/maps?q=");
						String addr = "";
						try {
							addr = URLEncoder.encode(value, "utf-8");
						} catch (UnsupportedEncodingException e) {
						}
						sb.append(addr);
					}else{
						sb.append(value);
					}
				sb.append("\">");				
				sb.append(value);
				sb.append("</a></font></body></html>");
				mValueView.setText(Html.fromHtml(sb.toString()));
				// LinkMovementMethod makes the anchor in the parsed HTML respond to taps.
				mValueView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				mValueView.setText(value);
			}
			if (isReadonly) {
				mValueView.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
			}
			//set color for  text 
			String color =  ColorHelper.getColorFromMap(pItem.getCardElementUid());;
			// The view's text color is set after the text, again by element color, then prototype
			// color, then default. Color.parseColor throws IllegalArgumentException on a string it
			// cannot parse.
			if(color.length() == 0){
				color =  ColorHelper.getColorFromMap(pItem.getPrototypeUid());
			}
			if(color.length() > 0){
				mValueView.setTextColor(Color.parseColor(color));
			}else{
				mValueView.setTextColor(ColorHelper.getTextColor());
			}
			// The background is applied only when a value was given.
			setBackgroundColor(pItem.getCardElementUid(),pItem.getPrototypeUid());
		}
		if (!hasChildren) {
			ImageView img = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
			img.setVisibility(View.GONE);
		}
		//set icon
		if(pItem.getIconName().length() > 0){
			// The icon shows only for a non-empty icon name; getIconName must not return null,
			// since length() is read.
			ImageView img = (ImageView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "ctli_icon_image"));
			img.setVisibility(View.VISIBLE);
			UIHelper.setWalletImage(img, pItem.getIconName(), context.getResources());
		}else{
			ImageView img = (ImageView)findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "ctli_icon_image"));
			img.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works only if the constructor got a non-empty title, because that is when mTitleView is
	 * assigned.
	 */
	public void setTitle(String title) {
		mTitleView.setText(title);
	}
	/**
	 * Works only if the constructor got a non-null value, because that is when mValueView is
	 * assigned.
	 */
	public void setValue(String value) {
		mValueView.setText(value);
	}
}
