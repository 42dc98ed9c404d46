/*
 * A base activity that the app's screens extend: it sets up shared state in onCreate, restores the
 * vault client and shows a pending schedule on resume, and builds the common options menu and
 * action bar. Every key press, touch and resume calls ScreenHelper.feedDog. Navigation, animation,
 * background and header work is handed to an ActivityHelper that lives from onCreate until
 * onDestroy. Dialogs are either managed ones created by id in onCreateDialog, with their text
 * passed through GlobalHelper's static err fields, or ad hoc AlertDialogs built and shown at once.
 */
package com.ralrador.android.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.model.Schedule;
import com.ralrador.android.common.business.helper.ActivityHelper;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ScreenHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.nativeapp.NativeAppHelper;

/**
 * Basic Activity.
 * 
 */
public class WalletActivity extends Activity implements View.OnClickListener, IWalletCallback {

    // Layout
    protected ActivityHelper mHelper;
    /**
     * Layout id given to setLayout; onDestroy uses it to find the view tree whose drawables it
     * unbinds.
     */
    private int mLayout;

    // Dialog fields
    protected ProgressDialog mProgressDialog;
    /**
     * Set by showAndHideConfirmDialog before it shows its dialog.
     */
    protected boolean mClose;

    // Handler
    protected Handler mHandler = new Handler();

    /**
     * Registers the application context before anything else so later GlobalHelper calls can use
     * it, and pushes this activity onto NativeAppHelper.actStack; onDestroy removes it again.
     * requestWindowFeature must run before any content view is set, which subclasses do after this
     * returns.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        GlobalHelper.setApplicationContext(getApplicationContext());
        NativeAppHelper.actStack.add(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mHelper = new ActivityHelper(this);
    }

    /**
     * Drops the activity from the stack and releases the helper, then detaches drawable callbacks
     * across the layout. Any exception during unbinding is swallowed so teardown cannot crash the
     * app.
     */
    @Override
    protected void onDestroy() {
        NativeAppHelper.actStack.remove(this);
        mHelper = null;
        super.onDestroy();
        if (mLayout > -1) {
            try {
                unbindDrawables(this.findViewById(mLayout));
            } catch (Exception e) {
                // do nothing. just catch exception to prevent from app crash.
            }
        }
    }

    /**
     * Recreates the application state when no vault client exists, so the refreshContext call
     * below has a client. checkForceDogBite runs before feedDog, so the check sees the state left
     * from before this resume. A pending notification schedule is shown last, after the screen is
     * ready.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (GlobalHelper.getVaultClient() == null) {
            GlobalHelper.initApplication(this.getApplicationContext());
        }
        GlobalHelper.getVaultClient().refreshContext(this.getApplicationContext());
        applyAnimation();
        mHelper.setSlideForward(false);
        ScreenHelper.checkForceDogBite(this);
        ScreenHelper.feedDog(this);
        // Display schedule if any
        displaySchedule();
    }

    /**
     * If app launching was caused by selection of Notification, we display
     * appropriate schedule details screen.
     */
    protected void displaySchedule() {
        // A pending notification id is cleared once its detail screen is shown.
        if (GlobalHelper.notificationId != -1) {
            // GlobalHelper.notificationId is -1 when nothing is pending. For a schedule of any
            // type other than 5, the id is cleared before the detail screen starts, so a later
            // resume does not open it again. For type 5 the id stays set and the check repeats on
            // every resume. The detail screen receives a deep clone through GlobalHelper.alert, so
            // edits there do not touch the manager's object.
            Schedule alert = GlobalHelper.getVaultScheduleManager().getScheduleByNotificationId(
                    GlobalHelper.notificationId);
            if (alert.getType() != 5) {
                GlobalHelper.notificationId = -1;
                // Display alert detail screen.
                Intent i = new Intent(this, GlobalHelper.getAlertDetailActivityClass());
                // pass a clone of the schedule instead of the actual object
                GlobalHelper.alert = alert.deepClone();
                this.startActivity(i);
            }
        }
    }

    /**
     * Back is consumed and routed through myFinish, so ActivityHelper's finishing logic runs
     * instead of the default back handling. Other keys fall through to the framework.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;
        ScreenHelper.feedDog(this);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            myFinish();
            rc = true;
        } else {
            rc = super.onKeyDown(keyCode, event);
        }
        return rc;
    }

    /**
     * Feeds the dog on every touch before normal dispatch, so touches are never swallowed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ScreenHelper.feedDog(this);
        return super.dispatchTouchEvent(ev);
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Common items are added before subclass items from createCustomMenu. Returning true
        // always shows the menu.
        super.onCreateOptionsMenu(menu);
        createCommonMenu(menu);
        createCustomMenu(menu);
        return true;
    }

    /**
     * Fragments and the framework get the first chance to handle the selection. Only an unhandled
     * item reaches the switch, whose ids 8, 4 and 19 match the items added in createCommonMenu,
     * createMainMenu and createTodayMenu. Any other unhandled id returns false.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean rc = true;
        // Call super to generate call back to fragments.
        if (!super.onMenuItemSelected(featureId, item)) {
            switch (item.getItemId()) {
            case 8:
                myStartActivity(new Intent(WalletActivity.this,
                        GlobalHelper.getAboutActivityClass()), false);
                break;
            case 4:
                UIHelper.showMain(WalletActivity.this);
                break;
            case 19:
                myStartActivity(new Intent(WalletActivity.this,
                        GlobalHelper.getDashboardActivityClass()), false);
                break;
            default:
                rc = false;
                break;
            }
        }
        return rc;
    }

    /**
     * Empty hook that subclasses override to add their own items after the common ones.
     */
    protected void createCustomMenu(Menu menu) {
    }

    /**
     * The order values 65536, 65537 and 65538 place Today, Main and About in that order. An
     * over-the-air image under "about.icon" takes priority over the bundled ic_menu_about
     * drawable.
     */
    protected void createCommonMenu(Menu menu) {
        createTodayMenu(menu);
        createMainMenu(menu);
        MenuItem menuAbout = menu.add(0, 8, 65538,
                GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "AboutCmd"));
        Bitmap bmpAbout = OTAHelper.getAppImageByPara(
                "about.icon", false, this.getResources());
        if (bmpAbout != null) {
            Drawable iconAbout = new BitmapDrawable(bmpAbout);
            menuAbout.setIcon(iconAbout);
        } else {
            menuAbout.setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable",
                    "ic_menu_about"));
        }
    }

    /**
     * Item id 4 is the value onMenuItemSelected maps to UIHelper.showMain. As with About, a
     * downloaded "main.icon" image overrides the bundled icon.
     */
    protected void createMainMenu(Menu menu) {
        // Only when a wallet is present
        if (GlobalHelper.hasWallet) {
            MenuItem menuMain = menu.add(0, 4, 65537,
                    GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "MainCmd"));
            Bitmap bmpMain = OTAHelper.getAppImageByPara(
                    "main.icon", false, this.getResources());
            if (bmpMain != null) {
                Drawable iconMain = new BitmapDrawable(bmpMain);
                menuMain.setIcon(iconMain);
            } else {
                menuMain.setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable",
                        "ic_menu_main_menu"));
            }
        }
    }

    /**
     * Added only when the configuration has a dashboard; its id 19 opens the dashboard activity.
     */
    protected void createTodayMenu(Menu menu) {
        if (ConfigHelper.hasDashboard()) {
            MenuItem homeMenu = menu.add(0, 19, 65536,
                    GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "TodayCmd"));
            homeMenu.setIcon(GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable",
                    "ic_menu_dashboard"));
        }
    }

    /**
     * Each view is looked up by resource name and may be missing from a given layout, hence the
     * null checks. The left icon becomes a back button whose click reaches onClick and finishes
     * the activity. The menu prompt is hidden unless the configuration asks for it.
     */
    protected void createActionBar() {
        final ImageButton leftIconButton = (ImageButton) findViewById(GlobalHelper
                .getResourceIdByName(this.getPackageName(), "id", "action_bar_left_icon"));
        
        if (leftIconButton != null) {
            leftIconButton.setBackgroundColor(Color.TRANSPARENT);
            leftIconButton.setImageResource(GlobalHelper.getResourceIdByName(this.getPackageName(),
                    "drawable", "img_btn_back"));
            leftIconButton.setOnClickListener(this);
        }
        
        final ImageButton rightIconButton = (ImageButton) findViewById(GlobalHelper
                .getResourceIdByName(this.getPackageName(), "id", "action_bar_right_icon"));
        
        if (rightIconButton != null) {
            rightIconButton.setBackgroundColor(Color.TRANSPARENT);
        }
        
        final Button menuPromptButton = (Button) findViewById(GlobalHelper.getResourceIdByName(
                this.getPackageName(), "id", "menu_prompt"));
        
        if (menuPromptButton != null && !ConfigHelper.isShowMenuKeyPrompt()) {
            menuPromptButton.setVisibility(View.GONE);
        }
    }

    // Layout related methods
    protected void setLayout(int layout) {
        // mHelper can be null here if this runs before onCreate or after onDestroy, so it is
        // recreated. The layout id must be stored on the helper before the header, background and
        // text colour steps, which read it.
        if (mHelper == null) {
            mHelper = new ActivityHelper(this);
        }
        mHelper._layout = layout;
        mLayout = layout;
        setHeaderBar();
        setBackground();
        mHelper.setTextColor();
    }

    /**
     * Overridable hook; the default uses the "background.image" key.
     */
    protected void setBackground() {
        mHelper.setBackground("background.image");
    }

    /**
     * Overridable hook; the default uses the "header.bar.image" key.
     */
    protected void setHeaderBar() {
        mHelper.setHeaderBar("header.bar.image");
    }

    protected final void applyAnimation() {
        mHelper.applyAnimation();
    }

    @Override
    public final void myStartActivity(Intent intent, boolean finish) {
        mHelper.myStartActivity(intent, finish);
    }

    public final void myFinish() {
        mHelper.myFinish();
    }

    protected final void show_error(String msg) {
        mHelper.show_error(msg);
    }

    // Title methods
    public void setTitle(String title) {
        // Writes to the layout's title_text view, not the window title, coloured with the
        // over-the-air header text colour. Layouts without that view are left unchanged.
        TextView titleView = (TextView) this.findViewById(GlobalHelper.getResourceIdByName(
                this.getPackageName(), "id", "title_text"));
        int titleTextColor = OTAHelper.getColorByPara("text.on.header.bar.image.color");
        if (titleView != null) {
            titleView.setText(title);
            titleView.setTextColor(titleTextColor);
        }
    }

    /**
     * Same as the String overload, but the text is a string resource id.
     */
    @Override
    public void setTitle(int title) {
        TextView titleView = (TextView) this.findViewById(GlobalHelper.getResourceIdByName(
                this.getPackageName(), "id", "title_text"));
        int titleTextColor = OTAHelper.getColorByPara("text.on.header.bar.image.color");
        if (titleView != null) {
            titleView.setText(title);
            titleView.setTextColor(titleTextColor);
        }
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // IDs are resolved by name at each click. The conn_test branch pings only when a client
        // and server status exist and the last ping was more than 10000 ms ago. For example, a tap
        // 4 seconds after a ping does nothing. The ping runs on a new thread to keep network work
        // off the UI thread, and a DvException from it is ignored.
        if (v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id",
                "action_bar_left_icon")) {
            this.finish();
        } else if (v.getId() == GlobalHelper.getResourceIdByName(this.getPackageName(), "id",
                "conn_test")) {
            if (GlobalHelper.getVaultClient() != null
                    && GlobalHelper.getVaultClient().getServerStatus() != null
                    && System.currentTimeMillis()
                            - GlobalHelper.getVaultClient().getServerStatus().getLastPingTime() > 10000) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            GlobalHelper.getVaultClient().getServerStatus().pingServer();
                        } catch (DvException e) {
                        }
                    }
                };
                t.start();
            }
        }
    }

    // IWalletCallback
    /**
     * Shows confirmation dialog. Removes the progress dialog first.
     * 
     * @param icon
     *            - Dialog icon.
     * @param title
     *            - Id of the resource String set as dialog title.
     * @param msg
     *            - String set as dialog error message.
     * @param pDialogId
     *            - Id identifying a dialog type.
     * 
     */
    @Override
    public void showConfirmDialog(Drawable icon, int title, String msg, int pDialogId) {
        // Id 0 is the progress dialog, removed first so it does not stay behind the confirmation.
        // The icon, title and message go into GlobalHelper fields for the dialog builder to read.
        // pDialogId is removed before showDialog so a cached instance with old text is not reused.
        removeDialog(0);
        GlobalHelper.err_icon = icon;
        GlobalHelper.err_title = title;
        GlobalHelper.err_msg = msg;
        removeDialog(pDialogId);
        showDialog(pDialogId);
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    /**
     * Dismisses the progress dialog (id 0) and shows the sync prompt dialog (id 5) built in
     * onCreateDialog.
     */
    @Override
    public void showSyncPromptDialog() {
        removeDialog(0);
        showDialog(5);
    }

    /**
     * Shows confirmation dialog, replacing any earlier dialog with the same id.
     * 
     * @param icon
     *            - Dialog icon.
     * @param title
     *            - Id of the resource String set as dialog title.
     * @param msg
     *            - String set as dialog error message.
     * @param pDialogId
     *            - Id identifying a dialog type.
     * @param pClose
     *            - Value stored in mClose.
     */
    @Override
    public void showAndHideConfirmDialog(Drawable icon, int title, String msg, int pDialogId,
            boolean pClose) {
        // Same sequence as showConfirmDialog, except that pClose is stored in mClose before the
        // dialog is recreated and shown.
        removeDialog(0);
        GlobalHelper.err_icon = icon;
        GlobalHelper.err_title = title;
        GlobalHelper.err_msg = msg;
        mClose = pClose;
        removeDialog(pDialogId);
        showDialog(pDialogId);
    }

    @Override
    public void buildAndShowDialog(Drawable icon, String title, String msg) {
        // Built and shown directly, not as a managed dialog, so it is not recreated by
        // onCreateDialog. The OK button only closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(icon);
        alertDialog.setButton(getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string",
                "OKCmd")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        alertDialog.show();
    }
    
    /**
     * Shows a dialog that prompts the user for push notification sync
     */
    @Override
    public void showSyncRequestDialog() {
        // Confirming shows a progress dialog and starts a SyncThread that gets this activity as
        // both context and callback, along with the current vault client and configuration.
        // Cancelling only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string",
                "push_sync_title")));
        alertDialog.setMessage(getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string",
                "push_sync_body")));
        alertDialog.setIcon(getResources().getDrawable(
                GlobalHelper.getResourceIdByName(this.getPackageName(), "drawable", "icon_notification")));
        alertDialog.setButton(getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string",
                "DialogSyncOkButton")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UIHelper.showProgress(WalletActivity.this, GlobalHelper.getResourceIdByName(WalletActivity.this
                        .getPackageName(), "string", "VaultLabel4"), GlobalHelper.getResourceIdByName(
                        WalletActivity.this.getPackageName(), "string", "VaultLabel5"));
                SyncThread syncer = new SyncThread(WalletActivity.this, WalletActivity.this, 
                        GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration());
                syncer.start();
            }
        });
        alertDialog.setButton2(getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", 
                "DialogSyncCancelButton")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel, do not sync
            }
        });

        alertDialog.show();
    }

    protected void initVaultApi() {
        GlobalHelper.initVaultApi(getApplicationContext());
    }

    /**
     * mHandler is created with the activity on the main thread, so the runnable runs there.
     * postAtFrontOfQueue puts it ahead of messages already waiting.
     */
    @Override
    public void runSafeOnUIThread(Runnable pRunnable) {
        mHandler.postAtFrontOfQueue(pRunnable);
    }

    /**
     * Dismisses a visible progress dialog so it does not stay on screen while the activity is not
     * visible.
     */
    @Override
    protected void onStop() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        super.onStop();
    }

    /**
     * The activity handles this configuration change itself, so the setActivityView hook lets
     * subclasses rebuild their views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setActivityView();
    }

    protected void setActivityView() {
    };

    /**
     * Id 0 builds the progress dialog and keeps it in mProgressDialog for onStop. Ids 5 and 6 are
     * the sync prompt and sync confirm dialogs. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
        case 0:
            mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
            dialog = mProgressDialog;
            break;
        case 5:
            dialog = AlertDialogHelper.makeSyncPromptDlg(this, null);
            break;
        case 6:
            dialog = AlertDialogHelper.makeSyncConfirmDlg(this);
            break;
        }
        return dialog;
    }

    /**
     * Walks the view tree depth first, clearing each background's callback so the drawable no
     * longer refers back to its view. AdapterView is skipped because it does not support
     * removeAllViews. Children are detached only after all of them have been visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
