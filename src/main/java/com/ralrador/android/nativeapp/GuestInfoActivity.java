/*
 * Displays the guest stored in GlobalHelper.guestUser, which the list screen sets before launching
 * this one. The guest's name, login, password and formatted expiration go into text views. Each
 * access item becomes a checked permission row in the list. When the guest has no access-item
 * list, the list and its title are hidden instead. The guest must already be set, because its
 * fields are read without a null check.
 */
package com.ralrador.android.nativeapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.model.GuestUser;
import com.ralrador.android.nativeapp.presenter.item.CheckPermItem;
import com.ralrador.android.nativeapp.presenter.item.PermItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuestInfoActivity extends WalletListActivity{
	private List<PermItem> mPermItemList;
	/**
	 * Date pattern handed to UtilityHelper.formatExp for the expiration text.
	 */
	private static final String sExportFormat = "MMMMMM dd, yyyy @ hh:mmaa";

	protected void onCreate(Bundle icicle){
		init_view(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "guest_user_info"));
		super.onCreate(icicle);
		
		GuestUser user = GlobalHelper.guestUser;

		ImageView imageView = (ImageView) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "image"));
		// The config switch removes the icon view from the layout entirely. Otherwise the guest
		// icon becomes its background.
		if (ConfigHelper.disable_icon()){
			imageView.setVisibility(View.GONE);
		} 
		else imageView.setBackgroundDrawable(DrawableHelper.getGuestIcon(getResources()));
		
		TextView textView = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "guest_user_name"));
		textView.setText(user.getLegalName());
		
		textView = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "guest_login_id"));
		textView.setText(user.getLoginName());
		
		textView = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "guest_password"));
		textView.setText(user.getPassword());
		
		textView = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "guest_expiration"));
		String expiration = UtilityHelper.formatExp(user, sExportFormat);
		
		textView.setText(expiration);
		
		ListView list_view = getListView();
		
		// Only a null list hides the section. An empty list keeps the title visible over a list
		// with no rows.
		if (user.getAccessItems() == null)	{
			list_view.setVisibility(View.GONE);
			
			TextView accessTitleView = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "gueset_info_list_title"));
			accessTitleView.setVisibility(View.GONE);
		}
		else {
			list_view.setSelector(DrawableHelper.getListSelector(getResources()));
			
			mPermItemList = new ArrayList<PermItem>();
			for (String row : user.getAccessItems())
				addItem(row);
			// The rows are built before the adapter is set, so the adapter sees the full list.
			setListAdapter(new xListAdapter<PermItem>(this, mPermItemList));
		}
		
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "guest_user_info_layout"));
		setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "guest_info_title"));
		
		createActionBar();
	}
	
	protected void addItem(String perm)	{
		CheckPermItem item = new CheckPermItem(perm);
		// Each listed permission is shown checked, because these are the items the guest holds.
		item.setChecked(true);
		mPermItemList.add(item);
	}
	
}
