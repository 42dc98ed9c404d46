/*
 * Permission list entry with a checked state that a tap toggles and its view shows.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;

import com.ralrador.android.nativeapp.ui.component.CheckPermItemView;

public class CheckPermItem extends PermItem implements Checkable {
	private boolean mIschecked = false;

	public CheckPermItem(String title) {
		super(title);
	}

	
	@Override
	public View draw(Context context) {
		// The view is built once; later draws call update on the reused view.
		if (mView == null) {
			mView = new CheckPermItemView(context, this);
		} else {
			((CheckPermItemView) mView).update();
		}
		return mView;
	}	


	@Override
	public void onClick(View v) {
		// Toggles the state first so that setImage draws the new value; v must be a
		// CheckPermItemView.
		toggle();
		((CheckPermItemView) v).setImage();
	}


	@Override
	public boolean isChecked() {
		return mIschecked;
	}


	@Override
	public void setChecked(boolean checked) {
		this.mIschecked = checked;

	}


	@Override
	public void toggle() {
		this.mIschecked = ! this.mIschecked;
	}
}
