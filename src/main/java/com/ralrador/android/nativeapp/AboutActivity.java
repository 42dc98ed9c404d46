/*
 * Shows either a web view of a local legal document or a native about screen filled with
 * configured texts, app version, token id and logo; setActivityView, called once from onCreate,
 * picks the branch. License-agreement mode is read from the launching intent into
 * mIsLicenseAgreement. It swaps the menu for Agree and Exit, makes Back only call
 * ScreenHelper.feedDog, and pops the EULA prompt dialog. Agree records the legal version from the
 * info page URL on the owner user in a background thread and then finishes; Exit posts
 * NativeAppHelper.exit.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.ConstantHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.model.User;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.ScreenHelper;

/**
 * This activity displays about information.
 */
public class AboutActivity extends WalletActivity {
	/**
	 * Set only in the web-view branch of setActivityView, from the "license agreement" extra; it
	 * stays false on the native about screen. createCommonMenu and onKeyDown both branch on it.
	 */
	private boolean mIsLicenseAgreement = false;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setActivityView();
	} // end of onCreate

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// In agreement mode Back is consumed by returning true, so super.onKeyDown never sees it
		// and the user has to choose Agree or Exit.
		if (mIsLicenseAgreement && keyCode == KeyEvent.KEYCODE_BACK) {
			ScreenHelper.feedDog(this);
			
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Stays true when the superclass handled the item or when Agree was chosen; Exit and
		// unknown ids set it to false.
		boolean result = true;
		
		// The superclass gets the first chance at every item; only when it returns false are the
		// agreement ids 20 and 21 handled here.
		if (true != super.onMenuItemSelected(featureId, item))
		{
			switch (item.getItemId()) {
				case 20:{
					new Thread()
					 {
					  public void run() {
						  try {
							  // Runs on a new thread so the lookup and user update do not block
							  // the UI thread; any exception is caught and ignored here.
							  String infoPageUrl = OTAHelper.getInfoPageUrl();
							  
							  // The legal version is the second-to-last
							  // segment of the info page url.
							  int index = infoPageUrl.lastIndexOf('/');
							  
							  // Example: ".../legal/2.1/info.html" is cut to ".../legal/2.1", and
							  // the text after its last slash, "2.1", becomes the legal version.
							  // With no slash at all nothing is recorded.
							  if (-1 != index) {
								  infoPageUrl = infoPageUrl.substring(0, index);
								  index = infoPageUrl.lastIndexOf('/');
								  String legalVersion = infoPageUrl.substring(index + 1);
								  
								  // The owner is found by the vault client's owner id in its user
								  // map, and the changed object is sent back through
								  // requestUpdateUser.
								  User owner = GlobalHelper.getVaultClient().getAllUserMap().get(GlobalHelper.getVaultClient().getOwnerId());
								  owner.setLegalVersion(legalVersion);
								  GlobalHelper.getVaultClient().requestUpdateUser(owner);
							  }
						  }
						  catch (Exception e) {
						  }
					   }
					 }.start();
					
					// Runs right away on the UI thread, without waiting for the background update
					// to finish.
					finish(); // finish current activity
										
					break;
				} // end of AGREE
				
				case 21:{
					// Exit is queued on mHandler instead of running inline inside this menu
					// callback.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// exit the application and go back to the operating system
							NativeAppHelper.exit();
						}
					});
					
					result = false;
					break;
				} // end of EXIT
					
				default:
					result = false;
			}
		}				
			
		return result;
	} // end of onMenuItemSelected
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Id 0 builds the progress dialog and keeps it in mProgressDialog. Id 2 is the EULA prompt
		// opened by setActivityView in agreement mode, and id 6 is the sync confirmation. Any
		// other id returns null.
		switch(id) {
		case 0:
			mProgressDialog =  AlertDialogHelper.makeProgressDlg(this);
			dialog = mProgressDialog;
			
			break;
			
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "EULAPromptTitle"))
				.setMessage(GlobalHelper.getResourceIdByName(getPackageName(), "string", "EULAPromptMsg"))
				.setPositiveButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "OKCmd"), new DialogInterface.OnClickListener() {
					// OK only closes the prompt; agreement itself is given through the Agree menu
					// item.
					public void onClick(DialogInterface dialog, int whichButton) {
						// User clicked OK button						
					}
				});
			dialog = builder.create();
			
			break;
		
		case 6:
			dialog = AlertDialogHelper.makeSyncConfirmDlg(this);

			break;
		}
		
		return dialog;
	} // end of onCreateDialog
	
	/**
	 * In agreement mode only Agree (id 20) and Exit (id 21) are added, matching the cases in
	 * onMenuItemSelected. Otherwise the Today and main menus are built.
	 */
	protected void createCommonMenu(Menu menu) {
		// Add the Agree menu item.
		if (mIsLicenseAgreement) {
			menu.add(0, 20, 0, GlobalHelper.getResourceIdByName(getPackageName(), "string", "AgreeCmd")).setIcon(
					GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_agree"));
			
			// Add the Exit menu item.
			menu.add(0, 21, 0, GlobalHelper
					.getResourceIdByName(getPackageName(), "string", "ExitCmd"))
					.setIcon(GlobalHelper.getResourceIdByName(getPackageName(),
							"drawable", "ic_menu_exit"));
		}
		else {
			// Add the Go Today menu item.
			createTodayMenu(menu);
			createMainMenu(menu);
		}
	} // end of createCommonMenu
	
	@Override
	protected void setBackground(){
		mHelper.setBackground("about.background.image");		
	} // end of setBackground
	
	@Override
	protected void setActivityView()
	{
		// The licence agreement is the info page, also where the about page is the simple one.
		if (!ConfigHelper.isSimpleAbout() || getIntent().getBooleanExtra(ConstantHelper.KEY.KEY_IS_LICENSE_AGREEMENT, false)) {
			setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "about_web_view")); // open about_web_view.xml
			
			// Make sure the required info page is displayed
			OTAHelper.processInfoPage(getResources(), this.getApplicationContext(), GlobalHelper.getConfiguration());
			
			// Study the parameter to see if this instance of the activity is
			// used during license agreement. If yes, set the layout to use a
			// webview to display legal agreement.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mIsLicenseAgreement = extras.getBoolean("license agreement");
			}
			
			WebView webView = (WebView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "webview"));
			
			// A wide viewport with built-in zoom lays the document out at page width and lets the
			// user zoom it.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setBuiltInZoomControls(true);
			
			String legalDocLocation = "file:///data/data/com.ralrador.android.appnucleus/care4today.html";
			// In agreement mode the "#Android" fragment is appended so the same file opens at that
			// anchor.
			if (mIsLicenseAgreement) {
				legalDocLocation += "#Android";
			}
			
			webView.loadUrl(legalDocLocation);						
			
			setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "about_web_view_layout"));
			
			// If EULA message needs to be displayed, display it in alert
			// window.
			if (mIsLicenseAgreement) {
				showDialog(2);
			}
		}
		else {
			setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "about")); // open about.xml and populate GUI with customer style
			
			TextView appNameText;						
			TextView appCorpText;		
			TextView tokenIdText;
			TextView copyrightText;
					
			appNameText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "app_name"));
			String aboutProductString = OTAHelper.getTextByPara("about.product.text", getResources(), GlobalHelper.getConfiguration());
			appNameText.setText(aboutProductString);
			// Hide the app name when there is no wallet
			if (false == GlobalHelper.hasWallet) {
				appNameText.setVisibility(TextView.GONE);
			}
			
			appCorpText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "app_corp"));
			String aboutCompString = OTAHelper.getTextByPara("about.company.text", getResources(), GlobalHelper.getConfiguration());
			appCorpText.setText(aboutCompString);
			
			tokenIdText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "token_id_label"));
			if (false == GlobalHelper.hasWallet)
			{
				tokenIdText.setVisibility(TextView.GONE);
			}
			tokenIdText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "token_id"));
			if (false == GlobalHelper.hasWallet)
			{
				tokenIdText.setVisibility(TextView.GONE);
			}
			else
			{
				// If getTokenId throws DvException, the exception is caught and the token field
				// keeps whatever text the layout gave it.
				try
				{
					tokenIdText.setText(GlobalHelper.getVaultClient().getTokenId());
				}
				catch (DvException e) {
				}
			}
			
			copyrightText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "copyright"));
			String aboutCopyrightString = OTAHelper.getTextByPara("about.copyright.text", getResources(), GlobalHelper.getConfiguration());
			copyrightText.setText(aboutCopyrightString);
			
			setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "about_layout"));
			
			TextView appCorpLabelText, appVersionLabelText;
			appCorpLabelText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "app_corp_label"));
			// Both labels take ColorHelper's high text colour.
			appCorpLabelText.setTextColor(ColorHelper.getTextHighColor());
			
			appVersionLabelText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "app_version_label"));
			appVersionLabelText.setTextColor(ColorHelper.getTextHighColor());
			
			TextView appVersionText;
			appVersionText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "app_version"));
			
			appVersionText.setText(GlobalHelper.getApplicationVersion());
			
			// token_id_label is looked up again so it gets the same colour; this happens even when
			// it was hidden above.
			tokenIdText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "token_id_label"));
			tokenIdText.setTextColor(ColorHelper.getTextHighColor());
			
			Drawable appLogo = DrawableHelper.getAppLogo(getResources());
			// The logo view is changed only when DrawableHelper returns a drawable; otherwise the
			// layout's own image stays.
			if (null != appLogo) {
				ImageView imageLogoView;
				imageLogoView = (ImageView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id",
																						 "about_logo_image"));	
				imageLogoView.setImageDrawable(appLogo);
			}
		}
		
		// Title and action bar are set after either branch, so both screens share them.
		setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "AboutTitle"));
		
		createActionBar();
	} // end of setActivityView
	
} // end of AboutActivity
