package com.ralrador.android.nativeapp;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Datagroup;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.CategoryItem;
import com.ralrador.android.nativeapp.presenter.item.ClickableMenuListItem;
import com.ralrador.android.nativeapp.presenter.item.MsgItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of one user, each with its count of unread cards; the message category counts
 * unread messages. A click opens the category (CategoryItem). Subclasses choose the user in
 * initData and may add rows after the categories.
 */
public class CatListActivity extends WalletListActivity {
	protected String mUserUid;
	protected String mUserName;
	private List<ClickableMenuListItem> mList;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initData();

		getListView().setSelector(DrawableHelper.getListSelector(getResources()));
		((LinearLayout) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_title"))).setVisibility(View.GONE);
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "list_layout"));

		if (mUserName != null && mUserName.length() > 0) {
			setTitle(mUserName);
		} else {
			setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "CategoryTitle"));
		}
	}

	/**
	 * Takes the user that GlobalHelper holds.
	 */
	public void initData() {
		mUserUid = GlobalHelper.userUid;
		mUserName = GlobalHelper.userName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The categories of this screen's user, also when another screen switched the user.
		GlobalHelper.userUid = mUserUid;
		GlobalHelper.userName = mUserName;
		redraw();
	}

	private void redraw() {
		VaultClient vault_api = GlobalHelper.getVaultClient();
		if (vault_api != null && isWdbChanged()) {
			makeList();
		}
	}

	private void makeList() {
		mList = new ArrayList<ClickableMenuListItem>();

		List<Datagroup> cats;
		String msgCatUid = "";
		try {
			cats = GlobalHelper.getVaultClient().getDatagroups(mUserUid);
			msgCatUid = GlobalHelper.getVaultClient().getMessageDatagroupUid(mUserUid);
		} catch (DvException e) {
			cats = new ArrayList<Datagroup>();
		}

		for (Datagroup cat : cats) {
			if (!cat.isVisible()) {
				continue;
			}
			String title = cat.getDisplayName() != null && cat.getDisplayName().length() > 0
					? cat.getDisplayName() : cat.getName();
			String count = "";
			CategoryItem item;
			if (cat.getUid().equals(msgCatUid)) {
				int unread = 0;
				try {
					unread = GlobalHelper.getVaultClient().getUnreadMessages(mUserUid);
				} catch (DvException e) {
				}
				if (unread > 0) {
					count = "(" + unread + ")";
				}
				item = new MsgItem(this, cat.getUid(), title, count, cat.isListProto());
			} else {
				List<Card> cards;
				try {
					cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, cat.getUid(), null);
				} catch (DvException e) {
					cards = new ArrayList<Card>();
				}
				int unread = 0;
				for (Card card : cards) {
					if (!card.isRead()) {
						unread++;
					}
				}
				if (unread > 0) {
					count = "(" + unread + ")";
				}
				item = new CategoryItem(this, cat.getUid(), title, count, cat.isListProto());
			}
			item.setIcon(cat.getIconName() != null && UIHelper.hasWalletImage(cat.getIconName(), getResources())
					? cat.getIconName() : "icon_category");
			mList.add(item);
		}

		addItems(mList);

		// onListItemClick indexes mList by position.
		setListAdapter(new xListAdapter<ClickableMenuListItem>(this, mList));
	}

	/**
	 * Rows after the categories; none here.
	 */
	protected void addItems(List<ClickableMenuListItem> list) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mList.get(position).onClick();
	}
}
