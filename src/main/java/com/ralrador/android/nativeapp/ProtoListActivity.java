package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.DelDocumentThread;
import com.ralrador.android.containerapp.WebContentActivity;
import com.ralrador.android.nativeapp.presenter.item.CardItem;
import com.ralrador.android.nativeapp.presenter.item.ClickableMenuListItem;
import com.ralrador.android.nativeapp.presenter.item.ProtoListItem;
import com.ralrador.android.nativeapp.ui.component.xListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProtoListActivity extends WalletListActivity {

	/**
	 * Position of the item whose context menu chose delete. It is set before dialog 1 is shown and
	 * read again by dialog 4 to remove that entry.
	 */
	int curPos = 0;

	private String mUserUid;
	private String mCategoryUid;
	private User mUser;
	private boolean mHave_all_card_nofax;
	private boolean mHave_all_card_nosms;
	private boolean mHave_all_card_noemail;
	private List<ClickableMenuListItem> mList;
	private List<Dataset> mProtos;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ListView listView = this.getListView();
		listView.setSelector(DrawableHelper.getListSelector(this.getResources()));
		registerForContextMenu(listView);
		mUserUid = GlobalHelper.userUid;
		mCategoryUid = GlobalHelper.categoryUid;
		Map<String, User> allUserMap;
		try {
			// If the vault fails, an empty map is used.
			allUserMap = GlobalHelper.getVaultClient().getAllUserMap();
		} catch (DvException e) {
			allUserMap = new HashMap<String, User>();
		}

		mUser = allUserMap.get(mUserUid);
		setActivityView();
	}
	@Override
	protected void setActivityView(){
		LinearLayout list_title_layout = (LinearLayout)findViewById(GlobalHelper.getResourceIdByName(getPackageName(),"id","list_title"));
		// The shared title row is hidden because the category name is shown as the Activity title.
		list_title_layout.setVisibility(android.view.View.GONE);
		setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "list_layout"));
		this.setTitle(GlobalHelper.catName);
		createActionBar();
	}
	@Override
	protected void onResume(){
		super.onResume();
		this.redraw();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if (hasFocus)
			this.redraw();
	}
	private void redraw() {
		VaultClient vault_api = GlobalHelper.getVaultClient();
		// Both onResume and gaining window focus call this. The isWdbChanged check keeps the list
		// from being rebuilt each time unless the data has changed.
		if (vault_api != null && this.isWdbChanged()) {
			// These flags are read by createCustomMenu, which hides fax, SMS or email when every
			// card in the category lacks that channel.
			mHave_all_card_nofax = CardHelper.have_all_card_nofax(this.mUserUid, this.mCategoryUid, null);
			mHave_all_card_nosms = CardHelper.have_all_card_nosms(this.mUserUid, this.mCategoryUid, null);
			mHave_all_card_noemail = CardHelper.have_all_card_noemail(this.mUserUid, this.mCategoryUid, null);

			makeList();
		}
	}

	private void makeList() {
		mList = new ArrayList<ClickableMenuListItem>();
		try {
			// A vault failure leaves the list empty instead of aborting the rebuild.
			mProtos = GlobalHelper.getVaultClient().getDatasets(this.mUserUid, this.mCategoryUid);
		} catch (DvException e) {
			mProtos = new ArrayList<Dataset>();
		}

		// In top-level mode, visible prototypes come first as ProtoListItems, followed by the
		// cards of hidden prototypes. Context-menu actions only apply to the ProtoListItem
		// entries.
		if (ConfigHelper.isTopLevelCard()) {
			makeListTopCard();
		} else {
			makeListRegular();
		}

		// A new adapter is created on every rebuild. Its positions match mList, which
		// onListItemClick and the context menu index into.
		this.setListAdapter(new xListAdapter<ClickableMenuListItem>(this, mList));
	}

	private void makeListRegular() {
		Iterator<Dataset> iterProto = mProtos.iterator();
		while (iterProto.hasNext()) {
			Dataset proto = iterProto.next();
			this.addPrototypeItem(proto);
		}
	}

	private void makeListTopCard() {
		Iterator<Dataset> iterProto = mProtos.iterator();
		while (iterProto.hasNext()) {
			Dataset proto = iterProto.next();
			if (proto.isVisible()) {
				this.addPrototypeItem(proto);
			}
		}

		// hidden prototypes show their cards directly in the list
		iterProto = mProtos.iterator();
		while (iterProto.hasNext()) {
			Dataset proto = iterProto.next();
			if (!proto.isVisible()) {
				List<Card> cardList;
				try {
					cardList = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, proto.getUid());
				} catch (DvException e) {
					cardList = new ArrayList<Card>();
				}
				// Each CardItem receives the whole sorted list as well as its own card.
				Collections.sort(cardList, new CardListActivity.CardComparatorByLastUpdate());
					
				Iterator<Card> iterCard = cardList.iterator();
				while (iterCard.hasNext()) {
					Card eachCard = iterCard.next();
					CardItem carditem = new CardItem(this, eachCard, cardList, proto, mCategoryUid);
					if (!eachCard.isRead())
						carditem.setIcon("icon_unread");
					else
						carditem.setIcon("icon_read");
					mList.add(carditem);
				}
			}
		}
	}

	private void addPrototypeItem(Dataset proto) {
		String title;
		String count = "";
		List<Card> documents;

		try {
			documents = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, proto.getUid());
		} catch (DvException e) {
			documents = new ArrayList<Card>();
		}

		if (proto.isMessage()) {
			// A prototype is listed only if it can be created on the device or already has
			// documents. Otherwise it is left out entirely.
			if (proto.isMobileCreate() || !documents.isEmpty()) {
				int unread = 0;
				try {
					// For message prototypes the unread count comes from the vault. On failure it
					// stays 0 and no count is shown. With 3 unread the count text is "(3)".
					unread = GlobalHelper.getVaultClient().getUnreadMessages(mUserUid, proto.getUid());
				} catch (DvException e) {
				}
				// An empty display name falls back to the internal name.
				if (proto.getDisplayName().length() > 0)
					title = proto.getDisplayName();
				else
					title = proto.getName();
				if (unread > 0)
					count += "(" + unread + ")";
				this.addItem(title, count, proto);
			}
		} else {
			if (proto.isMobileCreate() || !documents.isEmpty()) {
				if (proto.getDisplayName().length() > 0)
					title = proto.getDisplayName();
				else
					title = proto.getName();
				int unread = 0;
				// Non-message prototypes count unread cards locally. For example, 5 documents with
				// 2 unread give "(2)".
				for (Card card : documents) {
					if (!card.isRead())
						unread += 1;
				}
				if (unread > 0)
					count += "(" + unread + ")";
				this.addItem(title, count, proto);
			}
		}
	}

	private void addItem(String title, String count, Dataset proto) {
		ProtoListItem item = new ProtoListItem(this, mUserUid, mCategoryUid);
		item.setTitle(title);
		item.setCount(count);

		String icon_name = UIHelper.get_proto_icon(proto, getResources());
		item.setIcon(icon_name);

		item.setPrototype(proto);

		List<Card> cards;
		try {
			cards = GlobalHelper.getVaultClient().getDocuments(this.mUserUid, this.mCategoryUid, proto.getUid());
		} catch (DvException e) {
			cards = new ArrayList<Card>();
		}
		// An item with no cards gets no expander. The null check also covers the case where
		// getDocuments returns null.
		if (cards == null || cards.isEmpty()) {
			item.setHasExpander(false);
		}

		mList.add(item);
	}

	public void createCustomMenu(Menu menu) {
		if (!mHave_all_card_nofax)
			menu.add(Menu.NONE, 1, Menu.NONE, GlobalHelper.getResourceIdByName(getPackageName(), "string", "FaxCmd")).setIcon(
					GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_fax"));
		if (!mHave_all_card_nosms)
			menu.add(Menu.NONE, 2, Menu.NONE, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SmsCmd")).setIcon(
					GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_sms"));
		if (!mHave_all_card_noemail)
			menu.add(Menu.NONE, 3, Menu.NONE, GlobalHelper.getResourceIdByName(getPackageName(), "string", "EmailCmd")).setIcon(
					GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_email"));

		// hasHelpInfo also reloads mProtos on every menu build. Id 18 is handled in
		// onMenuItemSelected by showing dialog 9.
		if (hasHelpInfo())
			menu.add(0, 18, 513, GlobalHelper.getResourceIdByName(getPackageName(), "string", "HelpCmd")).setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_help"));
	}

	/*
	 * =============================================================
	 * =========================================== Action Bar's Event
	 * 
	 * =============================================================
	 * ===========================================
	 */
	@Override
	public void createActionBar() {
		super.createActionBar();
		try {
			mProtos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
		} catch (DvException e) {
			mProtos = new ArrayList<Dataset>();
		}
		Iterator<Dataset> iter = mProtos.iterator();
		while (iter.hasNext()) {
			Dataset proto = iter.next();
			if (proto.isMobileCreate()) {
				ImageButton ibr = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
				ibr.setBackgroundResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_add"));
				mRightActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_add");
				ibr.setOnClickListener(this);
				// One creatable prototype is enough to turn the right icon into "add".
				break;
			}
		}
	}

	public void onClick(View v) {
		super.onClick(v);
		// Both checks are needed: the right icon only means "add" once createActionBar has found a
		// mobile-creatable prototype and set mRightActionImageId.
		if (v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon") && mRightActionImageId == GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_add")) {
			// The dialog is rebuilt each time so the choice list reflects the current mProtos
			// rather than the one cached with the first dialog.
			removeDialog(14);
			showDialog(14);
		}
	}

	private Dialog makeSelectProtoDialog() {
		if (mProtos == null) {
			try {
				mProtos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
			} catch (DvException e) {
				mProtos = new ArrayList<Dataset>();
			}
		}

		final List<Dataset> creatableProtos = new ArrayList<Dataset>();
		final List<String> creatableProtosStr = new ArrayList<String>();
		Iterator<Dataset> iter = mProtos.iterator();
		while (iter.hasNext()) {
			Dataset proto = iter.next();
			if (proto.isMobileCreate()) {
				creatableProtos.add(proto);
				creatableProtosStr.add(proto.getDisplayName());
			}
		}

		// creatableProtos and creatableProtosStr are filled in the same loop, so the clicked index
		// id selects the matching Dataset.
		return new AlertDialog.Builder(this).setTitle(GlobalHelper.catName).setItems(creatableProtosStr.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Log.v(this.getClass().getSimpleName(), "Selected: " + id);
				dialog.dismiss();
				GlobalHelper.proto4Create = creatableProtos.get(id);
				Intent intent = new Intent(ProtoListActivity.this, CreateCardActivity.class);
				intent.putExtra("creating card", true);
				startActivity(intent);
			}
		}).create();
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items are handled here only if the superclass did not consume them. Ids 1 to 3 are
		// passed on as the matching "delivery" value. The method always reports the item as
		// handled.
		if (true != super.onMenuItemSelected(featureId, item)) {
			Intent intent = new Intent(this, SendCardActivity.class);
			intent.putExtra("user id", this.mUserUid);
			intent.putExtra("category", this.mCategoryUid);

			switch (item.getItemId()) {
			case 1:
				intent.putExtra("delivery", 1);
				break;
			case 2:
				intent.putExtra("delivery", 2);
				break;
			case 3:
				intent.putExtra("delivery", 3);
				break;
			case 18:
				removeDialog(9);
				showDialog(9);
				return true;

			default:
				break;
			}

			myStartActivity(intent, false);
		}
		return true;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		ClickableMenuListItem list_item = mList.get(position);
		list_item.onClick();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ClickableMenuListItem listItem = mList.get(info.position);

		if (listItem instanceof ProtoListItem) {
			ProtoListItem protoListItem = (ProtoListItem) listItem;

			Dataset proto = protoListItem.getPrototype();

			List<Card> cards;
			try {
				cards = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, proto.getUid());
			} catch (DvException e) {
				cards = new ArrayList<Card>();
			}

			super.onCreateContextMenu(menu, v, menuInfo);

			// Delete is offered only when the cards are deletable and at least one of them has
			// been read.
			if (cards != null && !cards.isEmpty() && CardHelper.isDeletable(cards)) {
				Iterator<Card> iter = cards.iterator();
				boolean hasCardRead = false;
				while (iter.hasNext()) {
					Card card = iter.next();
					if (card.isRead()) {
						hasCardRead = true;
						break;
					}				
				}
				if (hasCardRead)
					menu.add(Menu.NONE, 10, Menu.NONE, GlobalHelper.getResourceIdByName(getPackageName(), "string", "DelCmd")).setIcon(
							GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_delete"));
			}
			// Adding a card requires a mobile-creatable prototype and an owner user.
			if (proto.isMobileCreate() && this.mUser != null && this.mUser.isOwner()) {
				menu.add(Menu.NONE, 15, Menu.NONE, GlobalHelper.getResourceIdByName(getPackageName(), "string", "AddCard")).setIcon(
						GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_add_card"));
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case 10:
			curPos = info.position;
			// removeDialog forces onCreateDialog to run again, so the delete prompt lists the
			// documents of the item at the current curPos. Without it, the Activity reuses the
			// dialog it built first for this id, showing that item's documents.
			removeDialog(1);
			this.showDialog(1);
			break;
		case 15:
			ClickableMenuListItem listItem = mList.get(info.position);
			if (listItem instanceof ProtoListItem) {
				ProtoListItem protoListItem = (ProtoListItem) listItem;
				Dataset proto = protoListItem.getPrototype();
				// proto4Create is the global from which the creation screen reads its prototype.
				// Here a deepClone result is stored instead of the listed object.
				GlobalHelper.proto4Create = proto.deepClone();
				Intent intent;
				// Prototypes with info type 11 open the web content screen instead of the native
				// creation screen.
				if (proto.getInfoType() == 11)
					intent = new Intent(this, WebContentActivity.class);
				else
					intent = new Intent(this, CreateCardActivity.class);
				intent.putExtra("creating card", true);
				startActivity(intent);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			// Progress Dialog
			dialog = mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
			break;
		case 1:
			ClickableMenuListItem listItem = mList.get(curPos);
			if (listItem instanceof ProtoListItem) {
				ProtoListItem protoListItem = (ProtoListItem) listItem;
				Dataset proto = protoListItem.getPrototype();
				List<Card> documents;
				try {
					documents = GlobalHelper.getVaultClient().getDocuments(mUserUid, mCategoryUid, proto.getUid());
				} catch (DvException e) {
					documents = new ArrayList<Card>();
				}
				dialog = AlertDialogHelper.makeDelCardPromptDlg(this, documents, this);
			}
			break;
		case 4:
			dialog = AlertDialogHelper.makeDelConfirmDlg(this, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The entry is removed only when the delete thread's last alert title is not
					// the error title. The adapter is then notified so the list matches mList.
					if (GlobalHelper.getResourceIdByName(getPackageName(), "string", "ErrorTitle") != DelDocumentThread
							.getAlertTitle()) {
						mList.remove(curPos);
						((BaseAdapter) ProtoListActivity.this.getListAdapter()).notifyDataSetChanged();
					}
				}
			});
			break;

		case 14:
			// show select prototype dialog. listener defined in the makeSelectProtoDialog.
			dialog = makeSelectProtoDialog();
			break;

		case 9:
			// show the Help information of all the protos.
			dialog = this.makeHelpDialog();
			break;

		case 5:
			dialog = super.onCreateDialog(id);
			break;

		default:
			break;
		}
		return dialog;
	}

	private Dialog makeHelpDialog() {
		String title = GlobalHelper.catName + " " + this.getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "LabelHelp"));
		String helpMessage = "";

		if (mProtos == null) {
			try {
				mProtos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
			} catch (DvException e) {
				mProtos = new ArrayList<Dataset>();
			}
		}

		Iterator<Dataset> iter = mProtos.iterator();
		while (iter.hasNext()) {
			Dataset proto = iter.next();
			boolean displayProto;
			if (ConfigHelper.isTopLevelCard()) {
				// In top-level mode only visible prototypes with a description appear in the help.
				// In regular mode any prototype with a description does.
				if (!proto.getDescription().equals("") && proto.isVisible())
					displayProto = true;
				else
					displayProto = false;
			} else {
				if (!proto.getDescription().equals(""))
					displayProto = true;
				else
					displayProto = false;
			}
			if (displayProto) {
				// A blank line separates entries, but only after the first one. The entry's name
				// falls back to the internal name when the display name is empty.
				if (!helpMessage.equals(""))
					helpMessage += "\n\n";
				helpMessage += proto.getDisplayName().equals("") ? proto.getName() : proto.getDisplayName();
				helpMessage += ":\n";
				helpMessage += proto.getDescription();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(helpMessage);
		return builder.create();
	}

	private boolean hasHelpInfo() {
		try {
			mProtos = GlobalHelper.getVaultClient().getDatasets(mUserUid, mCategoryUid);
		} catch (DvException e) {
			mProtos = new ArrayList<Dataset>();
		}
		Iterator<Dataset> iter = mProtos.iterator();
		while (iter.hasNext()) {
			Dataset proto = iter.next();
			if (!proto.getDescription().equals("") && (!ConfigHelper.isTopLevelCard() || proto.isVisible())) {
				return true;
			}
		}
		return false;
	}
}
