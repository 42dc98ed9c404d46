/*
 * Builds one menu row from the "menu_list_item" layout: icon, title, count and expander arrow, all
 * filled from a MenuListItem in the constructor. The icon is either an app image found by
 * parameter name or a wallet image found by icon name, and is hidden when neither applies. Title
 * and count use the default text color.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.MenuListItem;

public class MenuListItemView extends LinearLayout {

	private ImageView mImage;
	private TextView mTitle;
	private TextView mCount;
		
	public MenuListItemView(Context context,  MenuListItem listItem) {
		super(context);
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "menu_list_item"), this);
		
		mImage = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
		mTitle = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text"));
		mTitle.setTextColor(ColorHelper.getTextColor());
		mCount = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "count"));
		mCount.setTextColor(ColorHelper.getTextColor());
		
		ImageView expander = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "expander"));
		
		// App icons whose parameter name ends with ".icon" are hidden when
		// ConfigHelper.disable_icon() is true; any other app icon name is always loaded.
		if(listItem.isAppIcon()) {
			String icon_para_name = listItem.getAppIconParaName();
			// icons whose paraName ends with ".icon" can be disabled by configuration
    		if (icon_para_name.endsWith(".icon") && ConfigHelper.disable_icon()) {
    			mImage.setVisibility(View.GONE);
    		} else {
    			UIHelper.setAppImage(mImage, icon_para_name, context.getResources());
    		}
		} else {
			String icon = listItem.getIcon();
			// A null or empty wallet icon name hides the image view instead of loading anything.
			if (icon != null && !icon.equals("")) {
				UIHelper.setWalletImage(mImage, icon, context.getResources());
			} else {
				mImage.setVisibility(View.GONE);
			}
			
		}
		mTitle.setText(listItem.getTitle());
		mCount.setText(listItem.getCount());
		// The expander stays visible only for items that report one.
		if (!listItem.isHasExpander()) {
			expander.setVisibility(View.GONE);
		}
		
	}
}
