/*
 * Shows the app-update screen, choosing its texts and its second button from the update type in
 * the stored AppUpdateInfo. onCreate reads that info from the vault client, may rewrite the type
 * and save it back, then fills two text views and wires two buttons, while setHlText colours one
 * phrase of the body text. The first button opens the download URL and closes the screen for every
 * type. The second button's label and action depend on the type: type 1 can postpone to type 3,
 * type 3 exits, and type 2 starts a sync. Updates with no days left are moved to type 1 unless
 * they are already type 3.
 */
package com.ralrador.android.common.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.UtilityHelper;
import com.ralrador.android.client.model.AppUpdateInfo;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;

public class SoftwareUpdateActivity extends WalletActivity {

	/**
	 * Update info read in onCreate; the click listeners write its type back through the vault
	 * client.
	 */
	private AppUpdateInfo mInfo;
	/**
	 * Days left before the update deadline, shown in the type 2 text and used to force type 1 when
	 * below 1.
	 */
	private long mDays;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(GlobalHelper.getResourceIdByName(this.getPackageName(), "layout", "sw_update"));

		String txt = "";
		mInfo = GlobalHelper.getVaultClient().getAppUpdateInfo();
		mDays = mInfo.getDaysLeft();
		int btnImgId = 0;
		View.OnClickListener OnClick2nd = null;
		// With no day left (0 or negative), any type other than 3 becomes 1 and is saved, so the
		// type 2 branch below is only reached with mDays of at least 1; type 3 is left as is.
		if (mDays < 1 && mInfo.getUpdateType() != 3) {
			mInfo.setUpdateType(1);
			GlobalHelper.getVaultClient().saveAppUpdateInfo(mInfo);
		}

		Resources res = getResources();

		TextView tv1 = (TextView) findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "swupdate_tip1"));
		TextView tv2 = (TextView) findViewById(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "swupdate_tip2"));
		if (mInfo.getUpdateType() == 1) {
			tv1.setText(
					GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel1"));
			txt = res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel2"));
			txt += '\n';
			txt += res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel3"));
			txt += '\n';
			txt += res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel4"));
			String hl = res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "LabelHighlyRecommended"));
			// The phrase is coloured only if one of the three labels contains it verbatim;
			// otherwise the text shows uncoloured.
			SpannableString ss = setHlText(txt, hl);
			tv2.setText(ss);
			btnImgId = GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "NextTimeCmd");

			OnClick2nd = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saving type 3 means that, when read back here, the info selects the type 3
					// branch with its exit button.
					mInfo.setUpdateType(3);
					GlobalHelper.getVaultClient().saveAppUpdateInfo(mInfo);
					Intent i = new Intent(SoftwareUpdateActivity.this, GlobalHelper.getMainActivityClass());
					myStartActivity(i, true);
				}
			};
		} else if (mInfo.getUpdateType() == 3) {
			tv1.setText(
					GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel7"));
			txt = res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel8"));
			txt += res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel9"));
			tv2.setText(txt);
			btnImgId = GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "ExitCmd");

			OnClick2nd = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};
		}
		else if (mInfo.getUpdateType() == 2) {
			String ver1 = res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel10"));
			String ver2 = res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel11"));
			String end = res
					.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel16"));
			// Builds the version as major.minor.revision-build between the two labels, e.g. 2, 4,
			// 1 and 37 give 2.4.1-37.
			txt = ver1 + mInfo.getMajor() + '.' + mInfo.getMinor() + '.' + mInfo.getRevision() + '-' + mInfo.getBuild() + ' ' + ver2;
			tv1.setText(txt);
			txt = end + ' ' + mDays;
			txt += ' ' + res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel13"));
			txt += '\n';
			txt += res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel14"));
			txt += '\n';
			txt += res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "SoftwareUpdateLabel15"));
			String hl;
			// Colouring happens only if SoftwareUpdateLabel13 begins with the LabelDays text, so
			// that e.g. 5 days appears verbatim after the count in txt; otherwise nothing is
			// coloured.
			hl = mDays + " " + res.getString(GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "LabelDays"));
			SpannableString ss = setHlText(txt, hl);
			tv2.setText(ss);
			btnImgId = GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "NoCmd");
			OnClick2nd = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With auto sync on, syncs in place behind a progress dialog; otherwise hands
					// the decision to SyncActivity.
					if (ConfigHelper.hasAutoSync()) {
						UIHelper.showProgress(SoftwareUpdateActivity.this,
								GlobalHelper.getResourceIdByName(SoftwareUpdateActivity.this.getPackageName(), "string", "VaultLabel4"),
								GlobalHelper.getResourceIdByName(SoftwareUpdateActivity.this.getPackageName(), "string", "VaultLabel5"));
						SyncThread syncTh = new SyncThread(SoftwareUpdateActivity.this, SoftwareUpdateActivity.this, GlobalHelper.getVaultClient(),
								GlobalHelper.getConfiguration());

						syncTh.start();
					} else {
						Intent intentSync = new Intent(SoftwareUpdateActivity.this, SyncActivity.class);
						myStartActivity(intentSync, true);
					}
				}
			};
		}
		Button btn = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "swupdate_button2"));
		btn.setText(btnImgId);
		btn.setOnClickListener(OnClick2nd);

		btn = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "swupdate_button1"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the download link and closes this screen whatever the update type.
				UtilityHelper.openUrl(SoftwareUpdateActivity.this, mInfo.getDownloadUrl());
				finish();
			}
		});

		setLayout(GlobalHelper.getResourceIdByName(this.getPackageName(), "id", "sw_update_layout"));
	}

	private SpannableString setHlText(String txt, String hl) {
		// Only the first occurrence of hl is coloured; e.g. txt Ends in 5 days and hl 5 days give
		// start 8 and end 14, the end index being exclusive.
		int start = txt.indexOf(hl);
		int end = start + hl.length();
		SpannableString ss = new SpannableString(txt);
		int hlColor;
		hlColor = ColorHelper.getTextHighColor();
		// indexOf returns -1 when hl is absent, so the span is skipped rather than set with a
		// negative start.
		if (start < 0)
			return ss;
		ForegroundColorSpan fcs = new ForegroundColorSpan(hlColor);
		ss.setSpan(fcs, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

}
