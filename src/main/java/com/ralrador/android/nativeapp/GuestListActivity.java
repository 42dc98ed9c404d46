/*
 * Lists the guest users, imports or exports from the vault client, chosen by the "guest type"
 * extra: 0, 1 or 2. A header row at position 0 adds a new guest, as does the custom menu entry;
 * both open NewGuestActivity with the same type. Tapping a guest stores it in
 * GlobalHelper.guestUser and opens GuestInfoActivity. The list is rebuilt in onResume only when
 * isWdbChanged reports a change, but the adapter is re-set on every resume.
 */
package com.ralrador.android.nativeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.GuestUser;
import com.ralrador.android.nativeapp.presenter.item.GuestListItem;
import com.ralrador.android.nativeapp.ui.component.MenuListItemView;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuestListActivity extends WalletListActivity {

	private List<GuestListItem> mGuestList;

	private int mScreenTitle;
	private int menuAddGuestTitleRes;
	/**
	 * Defaults to 0, guest users, when the extra is missing; Bundle.getInt also returns 0 for an
	 * absent key.
	 */
	private int mType = 0;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		LinearLayout mListTitleLayout = (LinearLayout)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_title")); 
		mListTitleLayout.setVisibility(View.GONE);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mType = extras.getInt("guest type");
		}
		
		// Type 0 gets the first title and add label. Every other type, imports or exports, shares
		// the second pair.
		if(mType == 0){
			mScreenTitle = GlobalHelper.getResourceIdByName(getPackageName(), "string", "GuestUserTitle1");
			menuAddGuestTitleRes = GlobalHelper.getResourceIdByName(getPackageName(), "string", "AddCommand1");
		}else{
			mScreenTitle = GlobalHelper.getResourceIdByName(getPackageName(), "string", "GuestUserTitle2");
			menuAddGuestTitleRes = GlobalHelper.getResourceIdByName(getPackageName(), "string", "AddCommand2");
		}
		
		ListView list_view = getListView();
		list_view.setSelector(DrawableHelper.getListSelector(getResources()));
		
		//SET HEADER SHOW NEW GUEST
		String title = getResources().getString(menuAddGuestTitleRes);
		// The add entry is a header view, which shifts the data rows by one position.
		MenuListItemView mHeaderView = new MenuListItemView(this, new GuestListItem(OTAHelper.getAddGuestIconName(), title, true, "guestuser.add.icon"));
		list_view.addHeaderView(mHeaderView);
		
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_layout"));
		setTitle(mScreenTitle);

	}

	protected void onResume() {
		super.onResume();
		VaultClient vault_api = GlobalHelper.getVaultClient();
		
		if(vault_api != null){
			// The list is rebuilt only when the vault data has changed, then bound to a fresh
			// adapter over the current mGuestList.
			if(isWdbChanged()){
				makeList();
			}
			setListAdapter(new xListAdapter<GuestListItem>(this, mGuestList));
		}
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;

		// The base class gets the first chance at the item. This method checks the add-guest id
		// only when the base does not handle it, and returns false for unknown ids.
		if (true != super.onMenuItemSelected(featureId, item)) {

			switch (item.getItemId()) {
			case Menu.FIRST + 11:
				addGuest();
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public void createCustomMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST + 11, Menu.NONE, menuAddGuestTitleRes).setIcon(
				GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_add_guest"));
	}

	private void makeList() {

		// A fresh list on every rebuild, so repeated calls never duplicate rows.
		mGuestList = new ArrayList<GuestListItem>();

		List<GuestUser> guests = null;
		VaultClient vault_api = GlobalHelper.getVaultClient();
		// Type 0 reads guest users, 1 reads imports and 2 reads exports. Any other type returns
		// with the list empty. A DvException is swallowed and leaves guests null.
		if (0 == mType)
			try{
				guests = vault_api.getGuestUsers();
			}catch (DvException e){
			}
		else if (1 == mType)
			try{
				guests = vault_api.getImports();
			}catch (DvException e){
			}
		else
			if (2 == mType)
				try{
					guests = vault_api.getExports();
				}catch (DvException e){
				}
			else
				return;

		// a failed vault call leaves the list empty
		if (guests == null)
			return;

		for (GuestUser guest : guests) {
			addItem(guest.getLegalName(), guest);
		}
	}

	protected void addItem(String legalName, GuestUser guest) {
		mGuestList.add(new GuestListItem(legalName, guest));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Position 0 is the header, so guest rows are offset by one: a tap on position 3 reads
		// mGuestList.get(2).
		if (position == 0)
			addGuest();
		else
		{
			Intent i = new Intent(this, GuestInfoActivity.class);
			
			GuestListItem listItem = mGuestList.get(position-1);
			// The selected guest is handed over through GlobalHelper, where GuestInfoActivity
			// reads it. The type travels in the intent.
			GlobalHelper.guestUser = listItem.getGuest();
			i.putExtra("guest type", mType);
			myStartActivity(i,false);
		}
	}

	private void addGuest() {
		Intent i = new Intent(this, NewGuestActivity.class);
		// The current type is passed on so the new-guest screen creates the same kind of entry.
		i.putExtra("guest type", mType);
		startActivity(i);
	}

}
