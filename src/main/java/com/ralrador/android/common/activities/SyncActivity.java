/*
 * Shows when the vault was last synchronised and asks whether to synchronise now. The yes button
 * shows a progress dialog and starts a SyncThread with this activity and the vault client; the no
 * button goes to the main activity. onCreateDialog builds the confirm and progress dialogs by id.
 * The overridden setLayout applies the background image and text colour through an ActivityHelper
 * created on first use.
 */
package com.ralrador.android.common.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.helper.ActivityHelper;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;

import java.text.SimpleDateFormat;

public class SyncActivity extends WalletActivity {

	/** Called when the activity is first created. */
	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "synchronization"));

		long lastupdate = 0;
		try {
			// Set to -1 if the read throws DvException. Only -1 leaves the date blank.
			lastupdate = GlobalHelper.getVaultClient().getLastUpdate();
		} catch (DvException dvex) {
			lastupdate = -1;
		}
		String strandspan = "";
		String dateformat = getResources().getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "synchronize_date_format"));
		SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
		// SimpleDateFormat.format takes the long as milliseconds since the epoch, so a stored 0
		// still prints the epoch date.
		strandspan = -1 == lastupdate ? "" : sdf.format(lastupdate);
		String start = "";
		start = getResources().getString(GlobalHelper.getResourceIdByName(getPackageName(), "string", "SynchronizeLabel4"));
		start += '\n';

		// The label and its line break always come before the date, so a failed read still shows
		// the label on its own.
		strandspan = start + strandspan;
		TextView tv = (TextView) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "lastupdate_text"));
		tv.setText(strandspan);

		Button btn = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "synchronization_yes"));

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The progress dialog is shown before the thread starts, so it is up while the
				// sync runs.
				UIHelper.showProgress(SyncActivity.this,
						GlobalHelper.getResourceIdByName(SyncActivity.this.getPackageName(), "string", "VaultLabel4"),
						GlobalHelper.getResourceIdByName(SyncActivity.this.getPackageName(), "string", "VaultLabel5"));
				SyncThread syncTh = new SyncThread(SyncActivity.this, SyncActivity.this, GlobalHelper.getVaultClient(),
						GlobalHelper.getConfiguration());

				syncTh.start();
			}
		});

		btn = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "synchronization_no"));
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(SyncActivity.this, GlobalHelper.getMainActivityClass());
				myStartActivity(intent, true);

			}
		});
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "synchronization_layout"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Id 6 gives the sync confirmation dialog; id 0 gives the progress dialog, also kept
			// in mProgressDialog; any other id returns null.
			case 6:
				dialog = AlertDialogHelper.makeSyncConfirmDlg(this);
				break;
			case 0:
				dialog = mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	int getOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Uses the deprecated Display.getOrientation, which reports the default display's
		// rotation.
		return display.getOrientation();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setLayout(int id) {

		// The helper is created only on first use; the layout id is stored in it before the
		// background image and text colour are applied.
		if (mHelper == null)
			mHelper = new ActivityHelper(this);
		mHelper._layout = id;
		mHelper.setBackground("background.image");
		mHelper.setTextColor();
	}
}
