/*
 * Base list screen that ties an Android ListActivity to the vault client, the schedule manager and
 * a WalletListPresenter. onCreate registers the activity as an observer and pushes it onto
 * NativeAppHelper.actStack, then inflates mViewId and sets up the action bar, status bar and list
 * animation; onDestroy undoes those steps and clears drawable callbacks. Dialog content travels
 * through the GlobalHelper.err_* fields: callers set them, then remove and re-show a dialog id so
 * onCreateDialog rebuilds it from the new values. Key presses, touches and resume all call
 * ScreenHelper.feedDog, and resume also opens the alert detail screen for a pending notification.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.interfaces.IVaultConnectionObserver;
import com.ralrador.android.client.interfaces.IWalletStoreObserver;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.business.helper.ActivityHelper;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ScreenHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.common.ui.interfaces.IClickableListCallback;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.common.ui.view.interfaces.IWalletListView;
import com.ralrador.android.nativeapp.presenter.WalletListPresenter;

/**
 * Acts as its own observer, click listener, view and callback, so the presenter, the vault client
 * and SyncThread can all call back into this one instance.
 */
public class WalletListActivity extends ListActivity implements IWalletStoreObserver,
	IVaultConnectionObserver, 
	View.OnClickListener, 
	IWalletListView,
	IWalletCallback,
	IClickableListCallback {
	/**
	 * Ids passed to showDialog and handled in onCreateDialog; any other id makes onCreateDialog
	 * return null.
	 */
	private static final int DIA_PROGRESS = 0;
	private static final int DIA_SYNC_PROMPT = 5;
	private static final int DIA_SYNC_CONFIRM = 6;
	/**
	 * Resolved by name when the instance is built; onCreate passes it to setContentView, so
	 * init_view only takes effect if it runs before that call.
	 */
	protected int mViewId = GlobalHelper.getResourceIdByName("layout","list");
	protected int mTitleId = GlobalHelper.getResourceIdByName("layout", "no_btn_title");
	/**
	 * Holds the pClose flag passed to showAndHideConfirmDialog.
	 */
	protected boolean mClose;
	protected WalletListPresenter mPresenter;
	/**
	 * Set to null in onDestroy; runSafeOnUIThread checks for null so that late posts are dropped.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Set by setLayout. It starts at 0, which passes the greater-than-minus-one test in onDestroy
	 * even when setLayout was never called; the try block there absorbs any failure from that
	 * lookup.
	 */
	private int mLayout;
	protected ActivityHelper mHelper;	
	protected ProgressDialog mProgressDialog;
	protected int mLeftActionImageId;
	protected int mRightActionImageId;
	/**
	 * Starts true, so the first isWdbChanged call after creation reports a change.
	 */
	private boolean _isWdbChanged = true;
	protected final void init_view(int id){ this.mViewId = id; }
	
	 @Override
	    protected void onCreate(Bundle icicle) {
	        super.onCreate(icicle);
		    // Stores the application context globally before the GlobalHelper lookups that follow.
		    GlobalHelper.setApplicationContext(this.getApplicationContext());
		    this.initPresenter();
		    // Removed again in onDestroy, so the stack holds only activities that have not been
		    // destroyed.
		    NativeAppHelper.actStack.add(this);
		    // Registration is skipped when no vault client exists yet; __onResume creates one
		    // later but does not register this activity.
		    if (GlobalHelper.getVaultClient() != null)
		    	GlobalHelper.getVaultClient().addWalletStoreObserver(this);
		    GlobalHelper.initVaultAlert();
		    GlobalHelper.getVaultScheduleManager().addObserver(this);
		    // Android needs window features requested before setContentView, so this call must
		    // stay ahead of the next line.
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    this.setContentView(mViewId);
		    // A cache colour hint of 0 is transparent, so scrolling does not paint a solid colour
		    // over the background set by setBackground.
		    this.getListView().setCacheColorHint(0);
		    this.mHelper = new ActivityHelper(this);
		    // These three calls look up views inside the layout set just above, so they must stay
		    // after setContentView.
		    this.createActionBar();
		    this.createConnStatusView();
		    this.setAnimation();		    
	    }
	 
	 /**
	  * Hook that lets subclasses supply a different presenter; onCreate calls it before any view
	  * exists.
	  */
	 protected void initPresenter(){
		 this.mPresenter = new WalletListPresenter();		
	 }
	 
	 @Override
	 protected void onDestroy() {
		NativeAppHelper.actStack.remove(this);
		GlobalHelper.getVaultClient().removeWalletStoreObserver(this);
		GlobalHelper.initVaultAlert();
		GlobalHelper.getVaultScheduleManager().removeObserver(this);
		this.mHelper = null;
		mProgressDialog = null;
		mHandler = null;
		this.mPresenter = null;
		super.onDestroy();  
		// Unbinding runs after super.onDestroy so that drawable callbacks on the view tree are
		// cleared last; any exception is ignored.
		if(this.mLayout > -1){
			try{
				this.unbindDrawables(this.findViewById(this.mLayout));
			}catch(Exception e){}
		}
	}
	 
	@Override
	protected void onResume() {
		// __onResume must run first because it calls super.onResume, which Android requires of
		// every onResume.
		this.__onResume();
		this.applyAnimation();
		this.mHelper.setSlideForward(false);
	}
	 
	protected final void __onResume() {
		super.onResume();
		if(null == GlobalHelper.getVaultClient()){
			GlobalHelper.initApplication(this.getApplicationContext());
		}
		GlobalHelper.getVaultClient().refreshContext(getApplicationContext());
		ScreenHelper.checkForceDogBite(this);
		ScreenHelper.feedDog(this);
		// A notificationId of -1 means nothing is pending. It is reset before the activity starts
		// so the alert opens only once, and a deep copy of the schedule is stored in
		// GlobalHelper.alert for the detail screen to read.
		if(GlobalHelper.notificationId != -1){
			Schedule sch = GlobalHelper.getVaultScheduleManager().getScheduleByNotificationId(GlobalHelper.notificationId);
			GlobalHelper.notificationId = -1;
			Intent i = new Intent(this, GlobalHelper.getAlertDetailActivityClass());
			GlobalHelper.alert = sch.deepClone();
			this.startActivity(i);
		}	
	}
	
	/**
	 * Back is fully consumed: myFinish runs and true is returned without calling super. Every
	 * other key calls feedDog and then falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)	{
		boolean first = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			myFinish();
			first = true;
		}
		else
		{
			ScreenHelper.feedDog(this);
			first = super.onKeyDown(keyCode, event);
		}
		return first;
	}

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		ScreenHelper.feedDog(this);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {	
		super.onCreateOptionsMenu(menu);
		this.createCommonMenu(menu);		
		this.createCustomMenu(menu);
		return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean first = true;
		if (super.onMenuItemSelected(featureId, item) == true)	{
			return true;
		}
		switch (item.getItemId()) {	        
		case 4:
			UIHelper.showMain(this);
			break;
		case 19:
			this.myStartActivity(new Intent(this, GlobalHelper.getDashboardActivityClass()), false);
			break;
		case 8:
			this.myStartActivity(new Intent(this, GlobalHelper.getAboutActivityClass()), false);
			break;
		default:
			first = false;
		} 
		return first;
	}
	 
	 /**
	  * Empty hook; subclasses add their own items after the common ones.
	  */
	 public void createCustomMenu(Menu menu){}
	 
	 /**
	  * The third argument sets the item order, so Today, Main and About appear in that order. The
	  * Today item is added only when a dashboard is configured. Each icon uses the bitmap from
	  * OTAHelper when there is one, and the bundled drawable otherwise.
	  */
	 public void createCommonMenu(Menu menu) {      
	     	if(ConfigHelper.hasDashboard()){
	    		MenuItem menuToday = menu.add(0, 19, 0x10000, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "TodayCmd"));
	    		menuToday.setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_dashboard"));
	    	}
	        MenuItem menuMain = menu.add(0, 4, 0x10001, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "MainCmd"));
	        Bitmap bmpMain = OTAHelper.getAppImageByPara("main.icon", false, this.getResources());
	        if(bmpMain != null){
				Drawable iconMain = new BitmapDrawable(bmpMain);
                menuMain.setIcon(iconMain);
			}
	        else
	        	menuMain.setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_main_menu"));
	        
	        MenuItem menuAbout = menu.add(0, 8, 0x10003, GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "AboutCmd"));
	        Bitmap bmpAbout = OTAHelper.getAppImageByPara("about.icon", false, this.getResources());
	        if(bmpAbout != null){
				Drawable iconAbout = new BitmapDrawable(bmpAbout);
				menuAbout.setIcon(iconAbout);
			}
	        else
	        	menuAbout.setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "ic_menu_about"));
		}
	 
	 /**
	  * The left button's image id is saved in mLeftActionImageId; onClick compares it against the
	  * back image to decide whether to finish. All three views are optional, so each lookup checks
	  * for null.
	  */
	 public void createActionBar() {      
	    	ImageButton ibl = (ImageButton)this.findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_left_icon"));
	    	if (ibl != null){
	    		ibl.setBackgroundColor(Color.TRANSPARENT);
	    		ibl.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_back"));
	    		mLeftActionImageId = GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_back");
	    		ibl.setOnClickListener(this);
	    	}
	    	ImageButton ibr = (ImageButton)this.findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
	    	if (ibr != null){
	    		ibr.setBackgroundColor(Color.TRANSPARENT);
	    	}
	    	Button btn = (Button)this.findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "menu_prompt"));
	    	if(btn != null && !ConfigHelper.isShowMenuKeyPrompt())
	    		btn.setVisibility(View.GONE);
		}
	 
	 /**
	  * Hides the connection bar every time it runs, including when connectionStatusChanged calls
	  * it again.
	  */
	 public void createConnStatusView(){
		 LinearLayout linearLayout = (LinearLayout)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "conn_status"));
		 if(linearLayout != null)
			 linearLayout.setVisibility(View.GONE);			 
	 }
	 
	 /**
	  * View ids are resolved by name on each click. The left icon finishes the activity only while
	  * it shows the back image.
	  */
	 public void onClick(View v) {	      
	    	if (v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "action_bar_left_icon")){
	    		if(mLeftActionImageId == GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "img_btn_back")){
	    			finish();	
	    		}
	    	}else if (v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "conn_test")){
	    		// ping the server at most once every 10 seconds
	    		if(GlobalHelper.getVaultClient() != null && GlobalHelper.getVaultClient().getServerStatus() != null &&
	    			System.currentTimeMillis() - GlobalHelper.getVaultClient().getServerStatus().getLastPingTime() > 10000){
	    			// The ping runs on a new thread so that network work stays off the UI thread.
	    			new Thread()
					{
						public void run() {
							try
							{
								if(GlobalHelper.getVaultClient()!= null)
									GlobalHelper.getVaultClient().getServerStatus().pingServer();
							}
							catch(Exception e)
							{
								final int title = GlobalHelper.getResourceIdByName(WalletListActivity.this.getPackageName(), "string", "ErrorTitle");
								final Drawable icon = DrawableHelper.getErrorIcon(WalletListActivity.this.getResources());
								String msg = ErrorHelper.getMessage(e, GlobalHelper.getApplicationContext(),
										GlobalHelper.getConfiguration());	
								// A DvException is also kept in GlobalHelper.dvException so code
								// elsewhere can inspect it.
								if(e instanceof DvException)
									GlobalHelper.dvException = (DvException)e;
								final String message = msg;								
								// Carries the error values built on the worker thread into a
								// runnable that runs on the main thread.
								class ShowErrorRunnable implements Runnable{

									private String msg = "";
									private Drawable icon;
									private int title;		

									public ShowErrorRunnable(Drawable icon, int title, String msg) {
										this.icon = icon;
										this.title = title;
										this.msg = msg;								
									}

									public void run() {
										GlobalHelper.err_icon = this.icon;
										GlobalHelper.err_title = this.title;
										GlobalHelper.err_msg = this.msg;
										// onCreateDialog builds DIA_SYNC_CONFIRM with
										// makeSyncConfirmDlg. The err_* fields are set just before
										// it is shown.
										WalletListActivity.this.removeDialog(DIA_SYNC_CONFIRM);
										WalletListActivity.this.showDialog(DIA_SYNC_CONFIRM);								    
									}

								}
								// Posting to NativeAppHelper.handler moves the dialog work onto
								// the main thread; calling showDialog from the ping thread is not
								// allowed.
								NativeAppHelper.handler.post(new ShowErrorRunnable(icon, title, message));
							}
						}						
					}.start();
	    		}
	    	}
	    }

	/**
	 * Can run before onCreate because it creates mHelper when it is missing. The layout id is
	 * stored both in the helper and in mLayout, which onDestroy reads, before the header,
	 * background and text colour are applied in that order.
	 */
	public final void setLayout(final int layout){
		if(this.mHelper == null){
	    	this.mHelper = new ActivityHelper(this);
	    }
		this.mHelper._layout = layout;
		this.mLayout = layout;
		this.setHeaderBar();
		this.setBackground();
		this.mHelper.setTextColor();
	}
	
	protected final void applyAnimation(){
		this.mHelper.applyAnimation();
	 }
	
	public final void myStartActivity(Intent intent, boolean closeCurrent){
		this.mHelper.myStartActivity(intent, closeCurrent);
	 }

	public final void myFinish() {this.mHelper.myFinish();}
	
	protected final void show_error(String msg){this.mHelper.show_error(msg);}
	
	/**
	 * A null title leaves the current text unchanged. The text colour comes from the OTA parameter
	 * for text on the header bar image.
	 */
	public void setTitle(String title){
		if(title != null)
		{
			TextView tv = (TextView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "title_text"));
			int titleTextColor = OTAHelper.getColorByPara("text.on.header.bar.image.color");
			if(tv != null)
			{
				tv.setText(title);
				tv.setTextColor(titleTextColor);
			}
		}		
	}
	
	/**
	 * Same as the String version but takes a string resource id, so there is no null check.
	 */
	public void setTitle(int title){
		TextView tv = (TextView)findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "title_text"));
		int titleTextColor = OTAHelper.getColorByPara("text.on.header.bar.image.color");
		if(tv != null){
			tv.setText(title);
			tv.setTextColor(titleTextColor);
		}
	}
	
	
	/**
	 * Always loads the layout named "list", whatever mViewId holds.
	 */
	protected void set_content(){
		this.setContentView(GlobalHelper.getResourceIdByName(this.getPackageName(), "layout", "list"));
	}
	
	@Override
	public void storeChanged() {
		_isWdbChanged = true;
	}

	/**
	 * Reads and clears the flag in one step, so each change is reported once. For example, two
	 * storeChanged calls followed by two isWdbChanged calls return true and then false.
	 */
	public boolean isWdbChanged() {
		boolean tmp = _isWdbChanged;
		_isWdbChanged = false;
		return tmp;
	}
	
	protected void setBackground(){
		this.mHelper.setBackground("background.image");
	}
	
	protected void setHeaderBar(){
		this.mHelper.setHeaderBar("header.bar.image");
	}
	
	/**
	 * May be called off the UI thread, so the view update is queued with runOnUiThread.
	 */
	public void connectionStatusChanged(boolean connected) {
		this.runOnUiThread(new Runnable(){
			public void run(){
				WalletListActivity.this.createConnStatusView();
			}
		});
	}
	
	/**
	 * Expects the launching intent to carry extras. For a missing key, Bundle returns null here, 0
	 * for getInt and false for getBoolean.
	 */
	public String getStringFromBundle(String pKey) {
		Bundle extras = getIntent().getExtras();
		return extras.getString(pKey);
	}
	
	public int getIntFromBundle(String pKey) {
		Bundle extras = getIntent().getExtras();
		return extras.getInt(pKey);
	}
	
	public boolean getBooleanFromBundle(String pKey) {
		Bundle extras = getIntent().getExtras();
		return extras.getBoolean(pKey);
	}
	
	@Override
	public void showErrorMessage(String pMessage) {
		this.show_error(pMessage);
		
	}

	@Override
	public String getResourceString(int pKey) {
		return this.getResources().getString(pKey);
	}

	@Override
	public void showViewDialog(int pId) {
		this.showDialog(pId);		
	}

	/**
	 * Closes the progress dialog, stores the content for the dialog builder to read, then removes
	 * the dialog so it is rebuilt with the new values instead of reusing the cached one.
	 */
	@Override
	public void showConfirmDialog(Drawable pIcon, int pTitle, String pMessage,
			int pDialogId) {
		this.removeDialog(DIA_PROGRESS);
		GlobalHelper.err_icon = pIcon;
		GlobalHelper.err_title = pTitle;
		GlobalHelper.err_msg = pMessage;
		this.removeDialog(pDialogId);
		this.showDialog(pDialogId);				
	}

	@Override
	public void finishActivity() {
		this.finish();		
	}

	@Override
	public void showSyncPromptDialog() {
		this.removeDialog(DIA_PROGRESS);
		this.showDialog(DIA_SYNC_PROMPT);
	}
	
	/**
	 * Same sequence as showConfirmDialog, plus storing pClose in mClose before the dialog is
	 * shown.
	 */
	public void showAndHideConfirmDialog(Drawable pIcon, int pTitle, String pMessage, int pDialogId, boolean pClose) {
		this.removeDialog(DIA_PROGRESS);
		GlobalHelper.err_icon = pIcon;
		GlobalHelper.err_title = pTitle;
		GlobalHelper.err_msg = pMessage;
		mClose = pClose;	
		this.removeDialog(pDialogId);
		this.showDialog(pDialogId);		
	}
	
	/**
	 * Builds a new unmanaged dialog on each call, outside onCreateDialog, so it is not restored
	 * after the activity is recreated. OK only dismisses it.
	 */
	public void buildAndShowDialog(Drawable pIcon, String pTitle, String pMessage){
		AlertDialog alertDialog = null;
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(pTitle);
		alertDialog.setMessage(pMessage);							
		alertDialog.setIcon(pIcon);
		alertDialog.setButton(this.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "OKCmd")), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				//do nothing
			}});
		alertDialog.show();     		        
	}

	@Override
	public void call(Intent pIntent) {
		if(pIntent != null) 
			this.myStartActivity(pIntent, false);
		
	}

	@Override
	public void showSyncRequestDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(WalletListActivity.this).create();
		alertDialog.setTitle(this.getString(GlobalHelper.getResourceIdByName(
				this.getPackageName(), "string", "push_sync_title")));
		alertDialog.setMessage(this.getString(GlobalHelper.getResourceIdByName(
				this.getPackageName(), "string", "push_sync_body")));
		alertDialog.setIcon(WalletListActivity.this.getResources().getDrawable(
				GlobalHelper.getResourceIdByName(this.getPackageName(), 
						"drawable", "icon_notification")));
		alertDialog.setButton(this.getString(GlobalHelper.getResourceIdByName(
				this.getPackageName(), "string", "DialogSyncOkButton")), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				UIHelper.showProgress(WalletListActivity.this,
						GlobalHelper.getResourceIdByName(WalletListActivity.this.getPackageName(), "string", "VaultLabel4"), 
						GlobalHelper.getResourceIdByName(WalletListActivity.this.getPackageName(), "string", "VaultLabel5"));
				new SyncThread(WalletListActivity.this,WalletListActivity. this, GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration()).start();
			}});
		alertDialog.setButton2(this.getString(GlobalHelper.getResourceIdByName(
				this.getPackageName(), "string", "DialogSyncCancelButton")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();			
	}

	protected void initVaultApi() {
	
		GlobalHelper.initVaultApi(getApplicationContext());
		
	}
	
	@Override
	public void runSafeOnUIThread(Runnable pRunnable) {
		Handler handler = mHandler;
		if (handler != null)
			handler.postAtFrontOfQueue(pRunnable);
	}

	
	@Override
	protected void onStop()
	{
		// Dismisses the progress dialog so it does not outlive the visible activity; onPause does
		// the same.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setActivityView();
	}
	
	protected void setActivityView(){
	}
	
	/**
	 * Only DIA_PROGRESS, DIA_SYNC_PROMPT and DIA_SYNC_CONFIRM are built here; any other id returns
	 * null. The progress dialog is kept in mProgressDialog so onPause and onStop can dismiss it.
	 */
	protected Dialog onCreateDialog(final int id) {
		AlertDialog dia = null;		
		switch (id) {
		case DIA_PROGRESS:
			mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
			dia = mProgressDialog;
			break;		
		case DIA_SYNC_PROMPT:
			dia = AlertDialogHelper.makeSyncPromptDlg(this, null);
			break;
		case DIA_SYNC_CONFIRM:
			dia = AlertDialogHelper.makeSyncConfirmDlg(this);
			break;	
		}
		return dia;
	}
	
	/**
	 * Each row fades in over 50 ms while sliding down from one row height above in 100 ms. The 0.5
	 * delay starts each row halfway through the previous row's 100 ms, so the rows begin 50 ms
	 * apart.
	 */
	protected void setAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(50);
        set.addAnimation(animation);
        
        animation  = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f         
        );
        animation.setDuration(100);
        set.addAnimation(animation);
        
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5F);
         ListView listView = this.getListView();
         listView.setLayoutAnimation(controller);
	}
	/**
	 * Walks the tree and clears each background's callback. Plain ViewGroups are emptied after
	 * their children are visited. AdapterView throws on removeAllViews, so only its children are
	 * visited.
	 */
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup)view).getChildAt(i));
            }
            ((ViewGroup)view).removeAllViews();
        }else if(view instanceof AdapterView){
        	AdapterView av = (AdapterView)view;
        	if(av != null){
        		for(int i=0; i<av.getChildCount(); i++){
        			View v = av.getChildAt(i);
        			if(v != null)
        				unbindDrawables(v);
        		}
        	}
        }
    }
}
