/*
 * Row that holds a title and draws through a PermItemView, which is created once on first draw,
 * given this item and then reused.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.nativeapp.ui.component.PermItemView;

import java.util.List;

public class PermItem extends BasicItem {

	private String mTitle;
    public PermItem(String pTitle){
    	mTitle = "";
    	setTitle(pTitle);
    }

	@Override
	public View draw(Context ctx) {
		if (mView == null) {
			mView = new PermItemView(ctx, this);
		}
		return mView;
	}
	
	public List<Card> getPermCards(){
		return null;
	}
	
	public void onClick(View v){
		
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
}
