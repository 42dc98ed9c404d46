/*
 * Menu entry for a prototype that chooses the activity to open from the prototype's info type and
 * list flag, and records the category and prototype in GlobalHelper statics. setPrototype must be
 * called before nextIntent, because every branch reads getPrototype.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.content.Intent;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.containerapp.WebContentActivity;
import com.ralrador.android.nativeapp.CardActivity;
import com.ralrador.android.nativeapp.CardCalendarTabActivity;
import com.ralrador.android.nativeapp.CardListActivity;

public class ProtoListItem extends ClickableMenuListItem{
	
	private Dataset mPrototype;
	private String mCatUid;

	public ProtoListItem( IClickableListCallback catListCallback, String pUserUid, String pCatUid) {
		super(catListCallback);
		this.mCatUid = pCatUid;
	}

	@Override
	public Intent nextIntent() {
		Intent intent;
		// its a calendar
		if( getPrototype().getInfoType() == 1)
			intent = new Intent( (Context) mClickableListCallback, CardCalendarTabActivity.class);
		else {
			// The callback is used as the Context, so it must be one. List prototypes go to
			// CardListActivity and the others to CardActivity.
			intent = new Intent( (Context) mClickableListCallback, getPrototype().isListCards() ? CardListActivity.class : CardActivity.class);
			if( !getPrototype().isListCards()) {
				intent.putExtra("show proto", true);
				if( getPrototype().getInfoType() == 11) {
					// Info type 11 replaces the intent with one for WebContentActivity, so the
					// show proto extra has to be put again on the new intent.
					intent = new Intent( (Context) mClickableListCallback, WebContentActivity.class);
					intent.putExtra("show proto", true);
				}					
			}
		}
		// These statics are set on every path, whichever activity the intent targets.
		GlobalHelper.categoryUid = mCatUid;
		GlobalHelper.prototypeUid = getPrototype().getUid();

		GlobalHelper.protoIcon = UIHelper.get_proto_icon( getPrototype(), mClickableListCallback.getResources());
		GlobalHelper.protoName = getPrototype().getDisplayName().length() > 0 ? 
									getPrototype().getDisplayName() : getPrototype().getName();

		return intent;
	}
	

	public void setPrototype(Dataset mPrototype) {
		this.mPrototype = mPrototype;
	}
	
	public Dataset getPrototype() {
		return mPrototype;
	}
}
