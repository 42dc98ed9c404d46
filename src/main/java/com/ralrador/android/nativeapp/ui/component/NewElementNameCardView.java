/*
 * Builds the header row for a card element group by inflating create_element_name into itself. It
 * labels the row with the prototype's display name, or with its plain name when the display name
 * is the empty string.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;

public class NewElementNameCardView extends LinearLayout{

	private TextView mNameTextView;
	private ImageView mPlusImageView;
	/**
	 * The group is read during construction, so its prototype element must already be set when
	 * this view is created.
	 */
	private NewElementCardGroup mNewElementGroup;

	public NewElementNameCardView(Context context, NewElementCardGroup newElementGroup)
	{
		super(context);
		
		mNewElementGroup = newElementGroup;
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_name"), this);
    	
		setNameTextView((TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "name")));
		// The comparison is with the empty string only; for example, a display name "" shows
		// getName() instead.
		getNameTextView().setText( (!"".equals(mNewElementGroup.getProtoElement().getDisplayName()))? mNewElementGroup.getProtoElement().getDisplayName() : mNewElementGroup.getProtoElement().getName() );		
    
        mPlusImageView = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
	}
	
	public void setNameTextView(TextView mNameTextView) {
		this.mNameTextView = mNameTextView;
	}

	public TextView getNameTextView() {
		return mNameTextView;
	}	
}
