/*
 * Shows an urgent message whose title and content arrive as intent extras, after cancelling the
 * notification whose id is in another extra. onCreate first initialises the wallet application if
 * GlobalHelper has no vault client, then reads the extras. If NativeAppHelper.actStack holds at
 * least one entry, it renders a full-screen layout; otherwise it shows the message as dialog 17
 * with no content view set. Finally it removes itself from that stack. The action bar hides its
 * right icon, and no options menu is offered.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.activities.WalletActivity;

public class UrgentMessageActivity extends WalletActivity {

	private static final String TAG = "UrgentMessageActivity";
	
	/**
	 * Empty defaults mean an absent title or content extra shows blank text in the views and the
	 * dialog.
	 */
	private String mTitle = "";
	private String mContent = "";
	
	private TextView mTitleText;
	private TextView mContentText;
	
	static int msgindex = 0;
		
	/** Called when the activity is created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initWallet();
		
		initLayout();
		boolean showPopup = true;

		// A non-empty activity stack selects the full-screen layout; an empty one leaves showPopup
		// true and the message appears only as a dialog.
		int size = NativeAppHelper.actStack.size();
		if(size > 0)
		{
			NativeAppHelper.actStack.get(size-1);
			showPopup = false;
			renderLayout();
		}
			
		if(showPopup)
			showDialog(17);
		
		// Runs in both branches, after the layout or dialog choice has already been made from the
		// stack size.
		NativeAppHelper.actStack.remove(this);
	}
	
	private void initLayout() {
		String value;
		int valuedInt;
		Intent intent = getIntent();
		// The message id extra identifies the notification to cancel; it is used only when
		// present, so the default of 0 is never applied.
		if (intent.hasExtra("com.ralrador.android.appnucleus.messageid")) {
			valuedInt = intent.getIntExtra("com.ralrador.android.appnucleus.messageid", 0);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(valuedInt);
		}
		if (intent.hasExtra("com.ralrador.android.appnucleus.messagetitle")) {
			value = intent.getStringExtra("com.ralrador.android.appnucleus.messagetitle");
			mTitle = value;
		}
		if (intent.hasExtra("com.ralrador.android.appnucleus.messagecontent")) {
			value = intent.getStringExtra("com.ralrador.android.appnucleus.messagecontent");
			mContent = value;
		}
	}
	
	private void initWallet(){			
		// Initialisation runs only when no vault client exists yet, and the main and OTP activity
		// classes are registered before initApplication is called.
		if(GlobalHelper.getVaultClient() == null)
		{
			Log.i(TAG, "Initializing Wallet...");			
			GlobalHelper.setMainActivityClass(MainMenuActivity.class);
			GlobalHelper.setOtpActivityClass(OtpActivity.class);			
			GlobalHelper.initApplication(getApplicationContext());
			Log.i(TAG, "getMascApi is null");
		}
		
	}
	
	private void renderLayout(){	
		setContentView(GlobalHelper.getResourceIdByName(getPackageName(),
				"layout", "urgent_message_content"));
			
		mTitleText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
        		"id", "urgent_message_title_text"));
		
		mContentText = (TextView)findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
        		"id", "urgent_message_content_text"));
			
		// The title view is hidden, and the title is shown through setTitle further down instead.
		mTitleText.setVisibility(View.GONE);
		
		mTitleText.setText(mTitle);
		mContentText.setText(mContent);
		
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "urgent_message_main_layout"));
		
		setTitle(mTitle);
		
		createActionBar();
	}
	
	@Override
    public void createActionBar() {
    	 super.createActionBar();
    	 // The right icon is looked up after the superclass has built the bar, so the view must
    	 // exist in the current layout.
    	 ImageButton rightIconButton = (ImageButton)findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
					"id", "action_bar_right_icon"));
    	 rightIconButton.setVisibility(View.GONE); 
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false keeps Android from showing an options menu for this activity.
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog;
		switch (id) {
		case 17:
			// The dialog uses mTitle and mContent exactly as initLayout read them; the OK button
			// only closes it.
			alertDialog =  new AlertDialog.Builder(this)
			.setIcon(this.getResources().getDrawable(GlobalHelper.getResourceIdByName(getPackageName(), "drawable",
			        "icon_notification")))
			.setTitle(mTitle)
			.setMessage(mContent)
			.setPositiveButton(GlobalHelper.getResourceIdByName(getPackageName(),
					"string", "OKCmd"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			return alertDialog;
		}
		return null;
	}
}
