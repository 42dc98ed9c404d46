package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.ui.interfaces.ICheckboxListItem;
import com.ralrador.android.nativeapp.ui.component.CheckboxListItemView;

import java.util.List;

/**
 * A row of the send list: its title (toString) with a check box; the checked rows' cards are sent.
 */
public abstract class SendItem extends BasicItem implements ICheckboxListItem {

	private boolean mIsChecked = false;

	/**
	 * @return the cards that this row sends when it is checked.
	 */
	public abstract List<Card> getCards();

	@Override
	public View draw(Context ctx) {
		// Built once; later draws (after select-all) refresh the image to the current state.
		if (mView == null) {
			mView = new CheckboxListItemView(ctx, this);
		} else {
			((CheckboxListItemView) mView).setImage();
		}
		return mView;
	}

	public void onClick(View v) {
		toggle();
		((CheckboxListItemView) v).setImage();
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mIsChecked = checked;
	}

	@Override
	public void toggle() {
		mIsChecked = !mIsChecked;
	}
}
