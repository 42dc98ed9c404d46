/*
 * Builds the home menu for the wallet's owner and handles its own actions. initData resets the
 * global selection to the owner before the inherited list is built, and addItems appends entries
 * for other accounts, guest, import, export and one-time password only where ConfigHelper allows
 * them. onCreate also redirects an HTML wallet and opens the licence page when the owner's stored
 * legal version differs from the info page's folder name. The action bar, the options menu and
 * Back start the dashboard, a sync in SyncThread, a PIN change dialog, the settings screen, or
 * leave the app.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.ConstantHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.containerapp.HTMLActivity;
import com.ralrador.android.nativeapp.presenter.MainMenuPresenter;
import com.ralrador.android.nativeapp.presenter.item.ClickableMenuListItem;
import com.ralrador.android.nativeapp.presenter.item.DepItem;
import com.ralrador.android.nativeapp.presenter.item.GuestItem;
import com.ralrador.android.nativeapp.presenter.item.OtpItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The home menu of the wallet's owner: the owner's categories and messages, then other accounts,
 * guests, imports, exports and the one-time password as the configuration allows. Every sync and
 * error returns here (CLEAR_TOP). A wallet made of an HTML prototype opens HTMLActivity instead.
 */
public class MainMenuActivity extends CatListActivity {
	/**
	 * Item ids for the options menu; onMenuItemSelected matches on them.
	 */
	private static final int MENU_SYNC_WALLET = 6;
	private static final int MENU_CHANGE_PIN = 7;
	private static final int MENU_SETTINGS = 23;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (new MainMenuPresenter().isHTMLWallet()) {
			myStartActivity(new Intent(this, HTMLActivity.class), true);
		}

		// The owner has not agreed to the licence of the info page yet: its version is the page's
		// folder, which AboutActivity's Agree stores as the owner's legal version.
		String page = OTAHelper.getInfoPageUrl();
		// Example: for a/b/v3/index.html the text before the last slash is a/b/v3, and the text
		// after its own last slash is v3. A page with no slash, or with only a leading one, skips
		// the check.
		if (page.lastIndexOf('/') > 0) {
			String version = page.substring(0, page.lastIndexOf('/'));
			version = version.substring(version.lastIndexOf('/') + 1);
			try {
				// If the owner is missing from the user map, or the vault fails, the exception is
				// swallowed and no licence page is opened.
				if (!version.equals(GlobalHelper.getVaultClient().getAllUserMap().get(mUserUid).getLegalVersion())) {
					myStartActivity(new Intent(this, AboutActivity.class).putExtra(ConstantHelper.KEY.KEY_IS_LICENSE_AGREEMENT, true), false);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The owner of the wallet; another account chosen in DepListActivity is left behind.
	 */
	@Override
	public void initData() {
		// Clearing these means no category or prototype chosen earlier is still selected when the
		// menu opens.
		GlobalHelper.categoryUid = null;
		GlobalHelper.prototypeUid = null;
		try {
			// If the vault throws, the globals keep their earlier values, and the activity copies
			// those below.
			GlobalHelper.userUid = GlobalHelper.getVaultClient().getOwnerId();
			GlobalHelper.userName = GlobalHelper.getVaultClient().getUserNameById(GlobalHelper.userUid);
		} catch (DvException e) {
		}
		mUserUid = GlobalHelper.userUid;
		mUserName = GlobalHelper.userName;
	}

	@Override
	protected void addItems(List<ClickableMenuListItem> list) {
		// The other-accounts entry appears only when at least one other user exists; failing to
		// load the users counts as having none.
		if (ConfigHelper.hasDep()) {
			List<User> others;
			try {
				others = GlobalHelper.getVaultClient().getOtherUsers();
			} catch (DvException e) {
				others = new ArrayList<User>();
			}
			if (!others.isEmpty()) {
				DepItem item = new DepItem(this);
				item.setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "other_accounts")));
				item.setAppIcon(true);
				item.setAppIconParaName("otheraccounts.icon");
				list.add(item);
			}
		}
		if (ConfigHelper.hasGuest()) {
			// The type number 0, 1 or 2 is what tells the GuestItem apart as guest, import or
			// export; the title is a string resource name.
			list.add(guestItem(0, "GuestCategory", "guestuser.icon"));
		}
		if (ConfigHelper.hasImport()) {
			list.add(guestItem(1, "ImportCategory", "import.icon"));
		}
		if (ConfigHelper.hasExport()) {
			list.add(guestItem(2, "ExportCategory", "export.icon"));
		}
		if (ConfigHelper.hasOtp()) {
			OtpItem item = new OtpItem(this);
			item.setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "one_time_password")));
			item.setAppIcon(true);
			item.setAppIconParaName("otp.icon");
			list.add(item);
		}
	}

	private GuestItem guestItem(int type, String title, String icon) {
		GuestItem item = new GuestItem(this, type);
		item.setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", title)));
		item.setAppIcon(true);
		item.setAppIconParaName(icon);
		return item;
	}

	/**
	 * Left: Today (when the dashboard is on); right: sync. There is no screen to go back to.
	 */
	@Override
	public void createActionBar() {
		super.createActionBar();
		ImageButton ibl = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_left_icon"));
		// mLeftActionImageId set to 0 marks that there is no left action, and onClick checks it
		// before opening the dashboard.
		if (ibl != null) {
			if (ConfigHelper.hasDashboard()) {
				ibl.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_today"));
				mLeftActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_today");
			} else {
				ibl.setVisibility(View.GONE);
				mLeftActionImageId = 0;
			}
		}
		ImageButton ibr = (ImageButton) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon"));
		if (ibr != null) {
			ibr.setImageResource(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_sync"));
			mRightActionImageId = GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_sync");
			ibr.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The super call runs first, so any click the base class handles is still handled before
		// these ids are checked.
		if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_left_icon")
				&& mLeftActionImageId != 0) {
			myStartActivity(new Intent(this, GlobalHelper.getDashboardActivityClass()), false);
		} else if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "action_bar_right_icon")) {
			sync();
		}
	}

	@Override
	public void createCustomMenu(Menu menu) {
		// The order values 0x10002, 0x10004 and 0x10005 keep sync, change PIN and settings in that
		// order.
		menu.add(0, MENU_SYNC_WALLET, 0x10002, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SyncCmd"))
				.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "img_btn_sync"));
		menu.add(0, MENU_CHANGE_PIN, 0x10004, GlobalHelper.getResourceIdByName(getPackageName(), "string", "ChangeCmd"))
				.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_change_pin"));
		menu.add(0, MENU_SETTINGS, 0x10005, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SettingsCmd"))
				.setIcon(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_act_preferences"));
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SYNC_WALLET:
			sync();
			return true;
		case MENU_CHANGE_PIN:
			changePin();
			return true;
		case MENU_SETTINGS:
			myStartActivity(new Intent(this, SettingsActivity.class), false);
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * SyncThread comes back to a new main menu (CLEAR_TOP) and finishes this one, or shows its
	 * error (dialog 6).
	 */
	private void sync() {
		// The progress dialog must be up before the thread starts, because SyncThread removes it
		// when the sync ends.
		UIHelper.showProgress(this,
				GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel4"),
				GlobalHelper.getResourceIdByName(getPackageName(), "string", "VaultLabel5"));
		new SyncThread(this, this, GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration()).start();
	}

	/**
	 * Asks for the current PIN and the new one twice, then re-encrypts the token store with it.
	 */
	private void changePin() {
		// No parent is given because the view goes into the dialog through setView.
		final View view = LayoutInflater.from(this).inflate(
				GlobalHelper.getResourceIdByName(getPackageName(), "layout", "change_pin"), null);
		new AlertDialog.Builder(this)
				.setIcon(ConfigHelper.disable_icon() ? null : DrawableHelper.getChangePinIcon(getResources()))
				.setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "ChangePINTitle"))
				.setView(view)
				.setPositiveButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "OKCmd"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The fields are read only when OK is pressed, and they are
								// checked in changePin(String, String, String).
								changePin(text(view, "change_pin_old"), text(view, "change_pin_new"),
										text(view, "change_pin_confirm"));
							}
						})
				.setNegativeButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "CancelCmd"), null)
				.show();
	}

	/**
	 * Each id must name an EditText in the change_pin layout, or the cast throws.
	 */
	private String text(View view, String id) {
		return ((EditText) view.findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", id)))
				.getText().toString();
	}

	private void changePin(String oldPin, String newPin, String confirm) {
		int error = 0;
		// The length is checked before the confirmation, so a new PIN that is too short and also
		// mismatched reports only the length error. The old PIN is not checked here;
		// changePassword decides whether it is right.
		if (newPin.length() < GlobalHelper.MIN_PIN_LEN || newPin.length() > GlobalHelper.MAX_PIN_LEN) {
			error = DvException.makeErrCode(40962, 196608);
		} else if (!newPin.equals(confirm)) {
			error = DvException.makeErrCode(40961, 196608);
		}
		if (error != 0) {
			show_error(ErrorHelper.strerror(error, getApplicationContext(), GlobalHelper.getConfiguration()));
			return;
		}
		try {
			GlobalHelper.getVaultClient().changePassword(oldPin, newPin);
			buildAndShowDialog(DrawableHelper.getConfirmIcon(getResources()),
					getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "ChangePINTitle")),
					getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "ChangePinNotification")));
		} catch (Exception e) {
			// Any failure from the vault, a wrong old PIN included, is turned into a message by
			// ErrorHelper and shown; the PIN is then unchanged.
			show_error(ErrorHelper.getMessage(e, getApplicationContext(), GlobalHelper.getConfiguration()));
		}
	}

	/**
	 * Back leaves the application.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the base activity never sees it, and the app exits through
		// NativeAppHelper.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NativeAppHelper.exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
