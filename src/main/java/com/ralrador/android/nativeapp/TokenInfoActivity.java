/*
 * Shows the details of the token returned by SecurityHelper.getToken on a screen whose layout and
 * view ids are all looked up by name through GlobalHelper.getResourceIdByName. onCreate fills the
 * fields once and records in mIsOtp whether the token is time-based. onResume and
 * onWindowFocusChanged use that flag to refresh the counter value only for counter-based tokens,
 * because a time-based token shows a fixed time step instead. A menu item starts a SyncTokenThread
 * behind a progress indicator, and onCreateDialog builds that progress dialog and an alert whose
 * icon, title and message come from static fields of SyncTokenThread.
 */
package com.ralrador.android.nativeapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.SecurityHelper;
import com.ralrador.android.client.Token;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncTokenThread;

public class TokenInfoActivity extends WalletActivity {

    /**
     * Set in onCreate from Token.isTotp, and stays false if reading the token throws first, so
     * later refreshes then treat the token as counter-based.
     */
    private boolean mIsOtp;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(GlobalHelper.getResourceIdByName(getPackageName(),
                "layout", "token_info"));

        // Any exception in this block stops the filling at that point and is discarded, so views
        // after the failing step keep their layout text, while the layout, highlight and action
        // bar setup below still run.
        try {
            Token token = SecurityHelper.getToken();
            mIsOtp = token.isTotp();

            TextView textView = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id", "token_id"));
            textView.setText(token.getTokenId());

            textView = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id", "service_id"));
            textView.setText(token.getService());

            textView = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id", "user_id"));
            textView.setText(token.getUser());

            textView = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id", "token_type"));

            String cotp_type = getString(GlobalHelper.getResourceIdByName(
                    getPackageName(), "string", "cotp_type"));
            String totpType = getString(GlobalHelper.getResourceIdByName(
                    getPackageName(), "string", "totp_type"));
            // A time-based token (mIsOtp true) gets the totp_type string; any other token gets
            // cotp_type.
            textView.setText(!mIsOtp ? cotp_type : totpType);

            textView = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id",
                            "counter_label"));

            String totpTimestepLabel = getString(GlobalHelper
                    .getResourceIdByName(getPackageName(), "string",
                            "totp_timestep_label"));
            String cotp_counter_label = getString(GlobalHelper
                    .getResourceIdByName(getPackageName(), "string",
                            "cotp_counter_label"));
            // The same counter_label view reads as a time-step label for time-based tokens and as
            // a counter label otherwise; the empty-string concatenation only turns the result into
            // a String.
            textView.setText("" + (!mIsOtp ? cotp_counter_label : totpTimestepLabel));

            textView = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id", "counter"));
            // A time-based token with a time step of 30 shows "30 seconds", while a counter-based
            // token shows its current getCount value.
            textView.setText("" + (mIsOtp ? (token.getTimestep() + " seconds")
                    : (token.getCount())));
        } catch (Exception ex) {
        }

        // The same layout id is set again by onWindowFocusChanged each time the window regains
        // focus.
        setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id",
                "token_info_layout"));

        // These five label views get the highlight colour; each id must resolve to a TextView in
        // token_info, or setTextHighLight fails on it.
        int[] label_ids = new int[] {
                GlobalHelper.getResourceIdByName(getPackageName(), "id",
                        "token_info_label"),
                GlobalHelper.getResourceIdByName(getPackageName(), "id",
                        "service_id_label"),
                GlobalHelper.getResourceIdByName(getPackageName(), "id",
                        "user_id_label"),
                GlobalHelper.getResourceIdByName(getPackageName(), "id",
                        "token_type_label"),
                GlobalHelper.getResourceIdByName(getPackageName(), "id",
                        "counter_label") };

        setTextHighLight(this, label_ids);
        createActionBar();
    }

    /**
     * Reads the token from SecurityHelper on every call instead of reusing the one from onCreate,
     * so the count shown follows the stored value; if anything throws, the previous text stays.
     */
    private void update_cotp_counter() {
        try {
            Token token = SecurityHelper.getToken();
            TextView tv = (TextView) findViewById(GlobalHelper
                    .getResourceIdByName(getPackageName(), "id", "counter"));
            tv.setText("" + token.getCount());
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        VaultClient vault_api = GlobalHelper.getVaultClient();

        // Refreshes only when GlobalHelper already holds a vault client and the token is
        // counter-based.
        if (vault_api != null && !mIsOtp)
            update_cotp_counter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus does nothing; gaining it sets the layout again and, for counter-based
        // tokens, rereads the counter.
        if (!hasWindowFocus)
            return;

        setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id",
                "token_info_layout"));

        if (!mIsOtp)
            update_cotp_counter();
    }

    @Override
    public void createCustomMenu(Menu menu) {

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The superclass gets the item first and a true result ends handling there; after that,
        // every item returns true whether or not it matched a case.
        if (true == super.onMenuItemSelected(featureId, item))
            return true;

        switch (item.getItemId()) {
            // Shows a progress indicator with the VaultLabel12 and VaultLabel13 strings, then
            // starts a SyncTokenThread with the application-wide vault client singleton and
            // Configuration instance.
            case 5:
                UIHelper.showProgress(this,
                        GlobalHelper.getResourceIdByName(getPackageName(),
                                "string", "VaultLabel12"), GlobalHelper
                                .getResourceIdByName(getPackageName(),
                                        "string", "VaultLabel13"));
                new SyncTokenThread(this, VaultClient
                        .getSingleton(getApplicationContext()), Configuration
                        .getInstance(getApplicationContext())).start();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        switch (id) {
            case 0:
                // The progress dialog is also kept in the inherited mProgressDialog field before
                // being returned.
                this.mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
                alertDialog = this.mProgressDialog;
                return alertDialog;
            case 2:
                // Android calls onCreateDialog only the first time an id is shown, so
                // SyncTokenThread's static icon, title and message are read at that moment; the
                // Continue button just closes the dialog.
                alertDialog = new AlertDialog.Builder(this)
                        .setIcon(SyncTokenThread.AlertIcon)
                        .setTitle(SyncTokenThread.AlertTitle)
                        .setMessage(SyncTokenThread.AlertMessage)
                        .setPositiveButton(
                                GlobalHelper.getResourceIdByName(
                                        getPackageName(), "string",
                                        "ContinueCmd"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {
                                    }
                                }).create();
                return alertDialog;
        }
        // Any id other than 0 or 2 yields no dialog.
        return null;
    }

    /**
     * Colours each listed view with ColorHelper's highlight colour; every id must name a TextView
     * in act's current content, since an unresolved id gives null and setTextColor then throws.
     */
    static void setTextHighLight(Activity act, int[] highLightTvIds) {
        int highLightColor = ColorHelper.getTextHighColor();

        for (int tvId : highLightTvIds) {
            TextView tv = (TextView) act.findViewById(tvId);
            tv.setTextColor(highLightColor);
        }
    }

}
