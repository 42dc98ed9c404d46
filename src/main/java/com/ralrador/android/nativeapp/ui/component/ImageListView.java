/*
 * Inflates the "image_item" layout into a LinearLayout and shows, in its "logo_image" view, the
 * drawable whose resource id the ImageListItem gives.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.nativeapp.presenter.item.ImageListItem;


public class ImageListView extends LinearLayout {
	
	@SuppressWarnings("unused")
	private ImageListItem mImageItem = null;
	
	public ImageListView(Context context, ImageListItem imageItem) {
		super(context);
		
		mImageItem = imageItem;
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "image_item"), this);
		ImageView iv = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "logo_image"));
		// getImageId must return a valid drawable resource id, which setImageResource loads
		// directly.
		iv.setImageResource(imageItem.getImageId());
	}
}
