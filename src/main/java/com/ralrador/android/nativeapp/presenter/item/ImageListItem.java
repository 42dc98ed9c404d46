/*
 * Row that holds an image id and draws through an ImageListView, which is created once and given
 * this item.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.nativeapp.ui.component.ImageListView;

public class ImageListItem extends BasicItem {
	
    private int mImageId;

	public ImageListItem(int pImageId) {
		setImageId(pImageId);
	}

	@Override
	public View draw(Context ctx) {
		if (mView == null) {
			mView = new ImageListView(ctx, this);
		}
		return mView;
	}
	
	public void setImageId(int imageId) {
		mImageId = imageId;
	}

	public int getImageId() {
		return mImageId;
	}
}
