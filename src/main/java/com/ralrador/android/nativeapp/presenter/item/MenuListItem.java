/*
 * Base for menu rows. It holds the title, icon, app-icon flag and name, count and expander flag,
 * and it creates a MenuListItemView once on first draw, giving it this item.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.nativeapp.ui.component.MenuListItemView;

public abstract class MenuListItem extends BasicItem {
	
	private boolean mHasExpander;
	private boolean mIsAppIcon;
	private String mAppIconParaName;
	private String mTitle;
	private String mIcon;
	private String mCount;

	/**
	 * Subclasses that use this constructor get empty strings, an expander and no app icon.
	 */
	protected MenuListItem(){
		mIcon = "";
		mTitle = "";
		mCount = "";
		mHasExpander = true;
		mAppIconParaName = "";
	}
	
	MenuListItem(String icon, String title,  boolean hasExpander, 
			boolean isAppIcon, String appIconParaName, String count) {
		setIcon(icon);
		setTitle(title);
		setHasExpander(hasExpander);
		setAppIcon(isAppIcon);
		setAppIconParaName(appIconParaName);
		setCount(count);
	}

    /**
     * Always turns the expander on and leaves the count empty; a subclass can switch the expander
     * off afterwards, as GuestListItem does.
     */
    protected MenuListItem(String icon, String title, boolean isAppIcon, String appIconParaName) {
		this(icon, title, true, isAppIcon, appIconParaName, "");
	}

	@Override
	public View draw(Context ctx) {
		if (mView == null) {
			mView = new MenuListItemView(ctx, this);
		}
		return mView;
	}
	
	public boolean isAppIcon() {
		return mIsAppIcon;
	}
	
	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setAppIcon(boolean isAppIcon) {
		mIsAppIcon = isAppIcon;
	}
	
	public void setAppIconParaName(String appIconParaName) {
		mAppIconParaName = appIconParaName;
	}

	public String getAppIconParaName() {
		return mAppIconParaName;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setCount(String count) {
		mCount = count;
	}

	public String getCount() {
		return mCount;
	}
	
	public void setHasExpander(boolean hasExpander) {
		mHasExpander = hasExpander;
	}

	public boolean isHasExpander() {
		return mHasExpander;
	}
}
