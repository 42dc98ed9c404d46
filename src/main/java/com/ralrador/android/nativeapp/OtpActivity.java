/*
 * Shows a one-time password from the vault's current token and, for time-based tokens, a bar
 * counting down to the next code. onCreate loads the token id, token and step length into static
 * fields and, for time-based tokens, installs a static Handler that ticks every 200 ms, redraws
 * the bar and makes a new code when a step starts. Other tokens hide the countdown and get a next
 * button that makes a new code on each click. The current code lives in a static field, is kept
 * across recreation through the saved state, and is drawn as text or as six digit images. The menu
 * opens token info or starts a SyncTokenThread, whose alert fields dialog 2 displays.
 */
package com.ralrador.android.nativeapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.Token;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.common.activities.WalletActivity;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncTokenThread;

public class OtpActivity extends WalletActivity
{
	/**
	 * Ticks per second: the bar's maximum is the step length times this, and the tick period is
	 * 1000 / 5 = 200 ms.
	 */
	private static final int PROGRESS_SMOTH_FACTOR = 5;
	private static final int MSG_UPDATE_PROGRESS = 1;

	/**
	 * Static, so the code outlives one activity instance; it is set to an empty string when
	 * generation throws.
	 */
	private static String sOtp = "";
	private static String sKeyOtp = "otp";
	private static Token sToken = null;
	private static String sTokenId = null;
	/**
	 * Step length in seconds; the token's value replaces it, and it keeps its earlier value if
	 * reading the token throws.
	 */
	private static int sTimestep = 30;

	/**
	 * True selects the digit-image display over plain text.
	 */
	private static boolean sIsFancyOtp = false;

	private ProgressBar mProgress_bar = null;
	private TextView mTimeLeftText = null;

	private static Handler sOtpHandler = null;

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "one_time_password"));

		// Any failure reading the token breaks out of this block, skipping the views, ticks and
		// next button; the layout, code display and action bar below still run, and the two view
		// fields stay null.
		LOOP:
		{
			try {
				sTokenId = GlobalHelper.getVaultClient().getTokenId();
				sToken = GlobalHelper.getVaultClient().getToken(sTokenId);
				sTimestep = sToken.getTimestep();
			} catch (Exception e) {
				break LOOP;
			}

			mTimeLeftText = (TextView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "totp_time_left"));

			mProgress_bar = (ProgressBar) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "totp_progress_bar"));

			Drawable prog_bkg = DrawableHelper.get_otp_prog_bar_bkg_img(getResources());
			Drawable prog = DrawableHelper.get_otp_prog_bar_img(getResources());
			// The bar's level makes the clip show its share of the foreground from the left, drawn
			// over the background layer.
			ClipDrawable clip_prog = new ClipDrawable(prog, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			mProgress_bar.setProgressDrawable(new LayerDrawable(new Drawable[]{prog_bkg, clip_prog}));

			if (sToken.isTotp())
			{
				// One bar step per tick, e.g. a 30 s step gives a maximum of 150.
				mProgress_bar.setMax(sTimestep * PROGRESS_SMOTH_FACTOR);
				show_progress();

				// The handler is static; each new instance replaces it so that ticks reach the
				// current activity.
				if (null != sOtpHandler) {
					sOtpHandler.removeMessages(MSG_UPDATE_PROGRESS);
				}
				// Each tick reposts itself, so the chain runs until its messages are removed; a
				// status of 0 marks the first tick of a new step and triggers a fresh code.
				sOtpHandler = new Handler() {
					public void handleMessage(Message msg) {
						int what = msg.what;

						int progress_status = show_progress();
						if (0 == progress_status) {
							gen_otp();
							show_otp();
						}
						sOtpHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS,
							1000 / PROGRESS_SMOTH_FACTOR);
					}
				};
				sOtpHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS,
					1000 / PROGRESS_SMOTH_FACTOR);
			}
			else
			{
				// Counter-based tokens have no countdown.
				mProgress_bar.setVisibility(View.GONE);
				mTimeLeftText.setVisibility(View.GONE);
			}

			Button next = (Button)findViewById(GlobalHelper.getResourceIdByName(getPackageName(), "id", "otp_next"));
			if (sToken.isTotp()) {
				next.setVisibility(View.GONE);
			} else {
				next.setOnClickListener(this);
			}
		}

		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "otp_layout"));

		// With a wallet, 4.1 gets digit images but 4.0 and 5.0 get plain text, because the minor
		// must be above 0 whatever the major.
		sIsFancyOtp = (!GlobalHelper.hasWallet
			|| ((AppInfoHelper.VERSION_MAJOR >= 4)
				&& (AppInfoHelper.VERSION_MINOR > 0)));

		TextView plain_otp = (TextView)findViewById(
			GlobalHelper.getResourceIdByName(getPackageName(), "id", "plain_otp"));
		View fancy_otp = findViewById(
			GlobalHelper.getResourceIdByName(getPackageName(), "id", "fancy_otp"));
		if (sIsFancyOtp) {
			plain_otp.setVisibility(View.GONE);
		} else {
			fancy_otp.setVisibility(View.GONE);

			int highLightColor = ColorHelper.getTextHighColor();
			plain_otp.setTextColor(highLightColor);
		}

		// A recreated activity shows the saved code instead of generating a new one.
		if (null != icicle) {
			sOtp = icicle.getString(sKeyOtp);
		} else {
			gen_otp();
		}
		show_otp();

		createActionBar();
	}

	protected void onDestroy()
	{
		if (null != sOtpHandler) {
			sOtpHandler.removeMessages(MSG_UPDATE_PROGRESS);
		}
		super.onDestroy();
	}

	protected void onResume()
	{
		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "otp_layout"));
		setTitle(GlobalHelper.getResourceIdByName(getPackageName(), "string", "your_otp"));

		// The flag is cleared as it is used, so the extra code is made once per request.
		if (GlobalHelper.needReGenOTP) {
			GlobalHelper.needReGenOTP = false;

			gen_otp();
			show_otp();
		}

		// Pending ticks are removed before posting so that only one chain of ticks runs.
		if (null != sOtpHandler) {
			sOtpHandler.removeMessages(MSG_UPDATE_PROGRESS);
			sOtpHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS,
				1000 / PROGRESS_SMOTH_FACTOR);
		}
		super.onResume();
	}

	private static void gen_otp()
	{
		try {
			// Any exception gives an empty code, which show_otp prints as plain text.
			sOtp = GlobalHelper.getVaultClient().generateOtp(sTokenId);
		} catch (Exception e) {
			sOtp = "";
		}
	}

	private void show_otp()
	{
		// Codes shorter than six characters, including the empty one, always fall back to plain
		// text.
		if (!sIsFancyOtp || sOtp.length() < 6) {
			TextView plain_otp = (TextView)findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "plain_otp"));
			plain_otp.setText(sOtp);
		}
		else
		{
			// A digit's value indexes this table; its last entry is the background.
			Drawable[] digit_tab = DrawableHelper.init_digit_tab(getResources());
			View fancy_otp = findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "fancy_otp"));
			fancy_otp.setBackgroundDrawable(digit_tab[digit_tab.length - 1]);

			// Subtracting '0' turns each character into its digit value, e.g. "407912" becomes
			// 4,0,7,9,1,2; only the first six are drawn.
			byte[] otp_digits = sOtp.getBytes();
			for (int i = 0; i < otp_digits.length; ++i) {
				otp_digits[i] -= '0';
			}

			byte index = 0;
			ImageView img_view = (ImageView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "digit1"));
			img_view.setImageDrawable(digit_tab[otp_digits[index++]]);

			img_view = (ImageView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "digit2"));
			img_view.setImageDrawable(digit_tab[otp_digits[index++]]);

			img_view = (ImageView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "digit3"));
			img_view.setImageDrawable(digit_tab[otp_digits[index++]]);

			img_view = (ImageView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "digit4"));
			img_view.setImageDrawable(digit_tab[otp_digits[index++]]);

			img_view = (ImageView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "digit5"));
			img_view.setImageDrawable(digit_tab[otp_digits[index++]]);

			img_view = (ImageView) findViewById(
				GlobalHelper.getResourceIdByName(getPackageName(), "id", "digit6"));
			img_view.setImageDrawable(digit_tab[otp_digits[index++]]);
		}
	}

	private int show_progress()
	{
		int progress_status = 0;
		// Null views mean the token could not be read, so there is nothing to draw.
		if ((null == mProgress_bar) || (null == mTimeLeftText)) {
			return progress_status;
		}

		// Counts the 200 ms ticks since the step began, with steps aligned to multiples of the
		// step length since the epoch: with a 30 s step, 1,000,007,300 ms gives 5,000,036 ticks,
		// mod 150 is 86, so the bar is set to 150 - 86 = 64.
		progress_status = (int)(System.currentTimeMillis() / (1000 / PROGRESS_SMOTH_FACTOR)
			% (sTimestep * PROGRESS_SMOTH_FACTOR));
		mProgress_bar.setProgress(sTimestep * PROGRESS_SMOTH_FACTOR - progress_status);

		// Ranges from the step length down to 1; with the numbers above, 30 - 86 / 5 = 30 - 17 =
		// 13 seconds left.
		int sec_left = sTimestep - (progress_status / PROGRESS_SMOTH_FACTOR);
		if (0 < sec_left) {
			mTimeLeftText.setText(sec_left + ((1 == sec_left) ? " second" : " seconds") + " left");
		}
		return progress_status;
	}

	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putString(sKeyOtp, sOtp);
	}

	public void onClick(View v)
	{
		super.onClick(v);

		// Only the next button makes a new code; other clicks are handled by super alone.
		if(v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "otp_next") ) {
			gen_otp();
			show_otp();
		}
	}

	/**
	 * Dialog 2 is SyncTokenThread's result: its icon, title and message; Continue only closes it.
	 */
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2) {
			return new AlertDialog.Builder(this).setIcon(SyncTokenThread.AlertIcon).setTitle(SyncTokenThread.AlertTitle)
				.setMessage(SyncTokenThread.AlertMessage)
				.setPositiveButton(GlobalHelper.getResourceIdByName(getPackageName(), "string", "ContinueCmd"), null).create();
		}
		return super.onCreateDialog(id);
	}

	public void createCustomMenu(Menu menu)
	{
		int order = 0;
		// The ids 14 and 5 must match the cases in onMenuItemSelected.
		menu.add(0, 14, order, GlobalHelper.getResourceIdByName(getPackageName(), "string", "TokenInfoCmd")).setIcon
			(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_more_info"));
		menu.add(1, 5, order, GlobalHelper.getResourceIdByName(getPackageName(), "string", "SyncCounterCmd")).setIcon
			(GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "ic_menu_sync_token"));
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Items the superclass consumes are not handled here.
		if (true == super.onMenuItemSelected (featureId, item)) {
			return true;
		}

		// Every id, matched or not, ends by returning true.
		switch(item.getItemId())
		{
			case 5:
				// The progress indicator is shown before the sync thread starts.
				UIHelper.showProgress(this,
					GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel12"),
					GlobalHelper.getResourceIdByName(this.getPackageName(), "string", "VaultLabel13"));
				new SyncTokenThread(this, VaultClient.getSingleton(this.getApplicationContext()),
					Configuration.getInstance(this.getApplicationContext()))
					.start();
				break;

			case 14:
				Intent i = new Intent(this, TokenInfoActivity.class);
				myStartActivity (i, false);
				break;
		}
		//---return true if you handle the menu click---//
		return true;
	}
}
