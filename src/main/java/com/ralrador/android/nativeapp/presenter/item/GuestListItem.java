/*
 * Menu row for one guest user, always without an expander. One public constructor takes a title
 * and a guest with no icon; the other takes an icon with no guest.
 */
package com.ralrador.android.nativeapp.presenter.item;

import com.ralrador.android.client.model.GuestUser;

public class GuestListItem extends MenuListItem {
	
	private GuestUser mGuest;

	/**
	 * The expander is forced off here after the base constructor has turned it on.
	 */
	GuestListItem(String icon, String title, GuestUser pGuest, boolean isAppIcon, String appIconParaName) {
		super(icon, title, isAppIcon, appIconParaName);
		setHasExpander(false);
		setGuest(pGuest);
	}

    public GuestListItem(String pTitle, GuestUser pGuest) {
		this("", pTitle, pGuest, false, "");
	}
    
    public GuestListItem(String pIcon, String pTitle, boolean isAppIcon, String appIconParaName) {
		this(pIcon, pTitle, null, isAppIcon, appIconParaName);
	}
    
    public void setGuest(GuestUser pGuest){
    	mGuest = pGuest;
    }
    
    public GuestUser getGuest(){
    	return mGuest;
    }
}
