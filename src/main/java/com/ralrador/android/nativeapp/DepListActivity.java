/*
 * Lists the vault's other users by legal name; tapping one stores its uid and name in GlobalHelper
 * and opens DepCatListActivity, which reads them back. The list is built in onResume only when
 * there is a vault client and isWdbChanged reports a change, and a DvException while loading users
 * yields an empty list.
 */
package com.ralrador.android.nativeapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.User;
import com.ralrador.android.nativeapp.presenter.item.MenuListItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DepListActivity extends WalletListActivity {
    /**
     * Rebuilt on each makeList; its order matches the rows, so onListItemClick can index it by
     * position.
     */
    private List<DepListItem> mItemList;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getListView().setSelector(DrawableHelper.getListSelector(getResources()));
        ((LinearLayout)findViewById(GlobalHelper.getResourceIdByName( getPackageName(),"id", "list_title"))).setVisibility(View.GONE);

        setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_layout"));

        setTitle(GlobalHelper.getResourceIdByName( getPackageName(),"string", "other_accounts"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        redraw();
    }

    private void redraw() {
        VaultClient vault_api = GlobalHelper.getVaultClient();
        if (vault_api == null) {
            return;
        }
        if (isWdbChanged()) {
           makeList();
        }
    }

    private void makeList() {
        mItemList = new ArrayList<DepListItem>();

        List<User> users;
        try {
            users = GlobalHelper.getVaultClient().getOtherUsers();
        } catch (DvException e) {
            users = new ArrayList<User>();
        }
        for (User user : users) {
            addItem(mItemList, user.getLegalName(), user.getUid());
        }
        
        setListAdapter(new xListAdapter<DepListItem>(DepListActivity.this, mItemList));
    }
 
    protected void addItem(List<DepListItem> data, String name, String uid) {
        DepListItem item = new DepListItem();
        item.setTitle(name);
        // Every row uses the same "otheraccounts.icon" parameter for its icon.
        item.setAppIconParaName("otheraccounts.icon");
        item.setAppIcon(true);
        item.uid = uid;
        data.add(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, DepCatListActivity.class);

        DepListItem listItem = mItemList.get(position);
        // Overwrites the global current user, which DashboardActivity also reads in onCreate.
        GlobalHelper.userUid = listItem.uid;
        GlobalHelper.userName = listItem.getTitle();
        myStartActivity(i, false);
    }

    /**
     * Adds the user's uid to the menu item so a click can tell which account was chosen.
     */
    class DepListItem extends MenuListItem {
        public String uid;
    }
}
