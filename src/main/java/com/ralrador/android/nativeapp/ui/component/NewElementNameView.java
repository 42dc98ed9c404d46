/*
 * Builds the header row of a NewElementGroup by inflating create_element_name and showing the
 * prototype's name, ignoring any display name. NewElementGroup later looks up element_name and
 * image inside this row to turn the add control on and off.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;

public class NewElementNameView extends LinearLayout{

	private TextView mTextView;
	private ImageView mImageView;
	private NewElementGroup mNewElementGroup;

	public NewElementNameView(Context context, NewElementGroup newElement)
	{
		super(context);
		
		mNewElementGroup = newElement;
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "create_element_name"), this);
    	
		setTextView((TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "name")));
		// Reads the prototype through the group, which NewElementGroup sets before it constructs
		// this row.
		getTextView().setText(mNewElementGroup.getProtoElement().getName());
    
        mImageView = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
	}
	
	public void setTextView(TextView mTextView) {
		this.mTextView = mTextView;
	}

	public TextView getTextView() {
		return mTextView;
	}	
}
