/*
 * Shows the password screen, checks the entered PIN with the vault client and sends the user on to
 * the next screen. The inner listener takes both Next button taps and keyboard actions on the PIN
 * field and passes them to login. On the first success, login sets up the vault client and then
 * opens the update, sync or OTP screen. On later successes it only finishes this screen. A wrong
 * PIN clears and shakes the field, while a second vault reason code wipes stored data and exits.
 * The shared flag GlobalHelper.password_is_first_time controls both the login routing and whether
 * Back exits the app.
 */
package com.ralrador.android.common.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.VaultScheduleManager;
import com.ralrador.android.common.business.helper.AlertDialogHelper;
import com.ralrador.android.common.business.helper.ScreenHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.common.business.thread.SyncThread;
import com.ralrador.android.nativeapp.NativeAppHelper;

public class PasswordActivity extends WalletActivity {
	/**
	 * One instance serves both the Next button and the PIN field's editor action, so a tap and the
	 * keyboard's action key run the same login path.
	 */
	class OkButtonListner implements android.view.View.OnClickListener, TextView.OnEditorActionListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(View v) {

			login();
		}// onClick

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action submits, whatever its actionId, except the key-up half of a
			// hardware key press; returning true consumes it so the keyboard does not also act on it.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			login();
			return true;
		}

		/**
		 * Runs on the UI thread and disables Next first so repeated taps cannot start another
		 * verification; in this class only animateWrongPasswordInsertion and the dialog dismiss
		 * listeners in onCreateDialog enable it again.
		 */
		public void login() {
			setNextButtonEnabled(false);

			// read password from pin field
			EditText passwordText = (EditText) findViewById(GlobalHelper.getResourceIdByName(
					getPackageName(), "id", "enter_password_text"));
			String pin = passwordText.getText().toString();
			// attempt to create and initialize the vaultadapter
			initVaultApi();

			// verifyPassword can either return false or throw DvException, and the catch blocks
			// tell the thrown cases apart by reason code.
			try {
				// verify input password
				if (GlobalHelper.getVaultClient().verifyPassword(pin) == true) {
					// Paired with disableDog in onResume: it is switched off while this screen is
					// showing and switched back on only after a correct PIN.
					ScreenHelper.enableDog();

					if (GlobalHelper.password_is_first_time == true) {
						// The first verification stores the sync URL and moves the client into its
						// verified state; a DvException here is only logged, so routing still goes
						// ahead.
						try {
							GlobalHelper.getVaultClient().storeSyncURL(GlobalHelper.getSYNC_URL());
							GlobalHelper.getVaultClient().setupForPasswordVerifiedState();
						} catch (DvException e) {
							Log.e("Wallet", "Error initializing VaultClientApi.", e);
						}

						 boolean update=AppInfoHelper.needUpdate();

						// A required software update is handled before any sync or OTP step.
						if (update == true) {
							Intent i = new Intent(PasswordActivity.this, SoftwareUpdateActivity.class);
							myStartActivity(i, true);
						} else {
							if (GlobalHelper.hasWallet == true) {
								// With a wallet, both the fast-sync test setting and the absence
								// of auto-sync open SyncActivity; only the auto-sync case runs the
								// sync here in the background, behind a progress dialog.
								if (ConfigHelper.isTestFastSync()) {

									Intent intentSync = new Intent(PasswordActivity.this,
											SyncActivity.class);

									myStartActivity(intentSync, true);

								} else if (ConfigHelper.hasAutoSync()) {
									UIHelper
											.showProgress(
													PasswordActivity.this,
													GlobalHelper
															.getResourceIdByName(
																	PasswordActivity.this
																			.getPackageName(),
																	"string", "VaultLabel4"),
													GlobalHelper
															.getResourceIdByName(
																	PasswordActivity.this
																			.getPackageName(),
																	"string", "VaultLabel5"));

									// close the keyboard
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									// The keyboard is hidden before the background sync starts,
									// because the user stays on this screen while the sync runs.
									imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);

									new SyncThread(PasswordActivity.this, PasswordActivity.this,
											GlobalHelper.getVaultClient(),
											GlobalHelper.getConfiguration()).start();
								} else {
									Intent intentSync = new Intent(PasswordActivity.this,
											SyncActivity.class);

									myStartActivity(intentSync, true);
								}
							} else {
								// Without a wallet, the user goes to the OTP activity class
								// supplied by GlobalHelper.
								Intent intentOtp = new Intent(PasswordActivity.this,
										GlobalHelper.getOtpActivityClass());

								myStartActivity(intentOtp, true);
							}
						}
						// Cleared after whichever routing branch ran, so later verifications take
						// the short path below and Back on this screen exits the app.
						GlobalHelper.password_is_first_time = false;
					} else {
						// only when this is the last activity on the stack
						if (NativeAppHelper.actStack.size() == 1) {
							Intent i = new Intent(PasswordActivity.this,
									GlobalHelper.hasWallet ? GlobalHelper.getMainActivityClass()
											: GlobalHelper.getOtpActivityClass());
							startActivity(i);
						}
						finish();
					}
				} else {
					animateWrongPasswordInsertion();
				}
			} catch (DvException e) {
				// The first reason code is handled like a false return, and
				// animateWrongPasswordInsertion formats that same code as its message.
				if (e.errorCodeContainsReason(24843)) {
					animateWrongPasswordInsertion();
				} else if (e.errorCodeContainsReason(24845)) {
					// wipe token and exit
					GlobalHelper.getVaultClient();
					// The second reason code triggers a full wipe: token and wallet stores,
					// notifications and the schedule database are deleted before the alert
					// explains why.
					VaultClient.deleteTokenStore(PasswordActivity.this);
					VaultClient.deleteWalletStore(PasswordActivity.this);
					// Clear notifications
					NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nMgr.cancelAll();

					// Delete databases
					VaultScheduleManager.deleteDatabase(PasswordActivity.this);

					String msg = ErrorHelper.strerror(24845,
							getApplicationContext(), GlobalHelper.getConfiguration());
					AlertDialog alertDialog = new AlertDialog.Builder(PasswordActivity.this)
							.create();
					String title = PasswordActivity.this
							.getResources()
							.getString(
									GlobalHelper.getResourceIdByName(getPackageName(), "string",
											"pin_max_attempts_error_title"));
					alertDialog.setTitle(title);
					alertDialog.setMessage(msg);

					String okButtonText = PasswordActivity.this.getResources().getString(
							GlobalHelper
									.getResourceIdByName(getPackageName(), "string", "OKCmd"));
					alertDialog.setButton(okButtonText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UIHelper
											.showProgress(
													PasswordActivity.this,
													GlobalHelper
															.getResourceIdByName(
																	getPackageName(), "string",
																	"ExitTitle"),
													GlobalHelper
															.getResourceIdByName(
																	getPackageName(), "string",
																	"ExitMsg"));

									// After OK, the exit progress dialog stays visible for 5000 ms
									// before NativeAppHelper.exit runs on mHandler.
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											NativeAppHelper.exit();
										}
									}, 5000);
								}
							});

					alertDialog.setIcon(GlobalHelper.getResourceIdByName(getPackageName(),
							"drawable", "icon"));
					alertDialog.show();
				} else {
					// Any other vault error, like the generic exception below, is logged and
					// turned into a message by ErrorHelper.
					Log.e(this.getClass().getSimpleName(), e.toString());
					show_error(ErrorHelper.getMessage(e, getApplicationContext(),
							GlobalHelper.getConfiguration()));
				}
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), e.toString());
				show_error(ErrorHelper.getMessage(e, getApplicationContext(),
						GlobalHelper.getConfiguration()));
			}
		}

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "password"));

		TextView versionTextView = (TextView) findViewById(GlobalHelper.getResourceIdByName(
				getPackageName(), "id", "versionTextView"));
		versionTextView.setText(NativeAppHelper.getVersionString(getApplicationContext()));

		// The same listener instance is attached to the PIN field and to the Next button.
		final OkButtonListner buttonListener = new OkButtonListner();
		// parse the Pin text field
		final EditText et = (EditText) findViewById(GlobalHelper.getResourceIdByName(
				getPackageName(), "id", "enter_password_text"));
		et.setOnEditorActionListener(buttonListener);
		// The field starts without focus-in-touch so the keyboard does not open by itself; the
		// click listener turns focus on and shows the keyboard only when the field is tapped.
		et.setFocusableInTouchMode(false);
		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setFocusableInTouchMode(true);
				v.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, 0);
			}
		});

		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text longer than MAX_PIN_LEN is cut back to exactly that length, which re-enters
				// this watcher once and then passes the check; for example, with a limit of 8,
				// typing a ninth digit shows the error and keeps the first 8.
				if (s.length() > GlobalHelper.MAX_PIN_LEN) {

					show_error(getString(GlobalHelper.getResourceIdByName(getPackageName(),
							"string", "FieldFullMsg")));
					et.setText(s.subSequence(0, GlobalHelper.MAX_PIN_LEN));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// set the button listener
		Button next = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
				"id", "password_next"));
		next.setOnClickListener(buttonListener);

		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "password_layout"));

		Drawable logo = DrawableHelper.getAppLogo(getResources());
		// The logo is optional; without one, the layout's image is left as it is.
		if (logo != null) {

			ImageView v = (ImageView) findViewById(GlobalHelper.getResourceIdByName(
					getPackageName(), "id", "logo_image"));

			v.setImageDrawable(logo);
		}

		// -- Show the sync request if it was asked for
		final String isSyncCommand = getIntent().getStringExtra("SYNC");

		// Only an extra SYNC equal to the string "true" shows the dialog; a missing extra or any
		// other value skips it.
		if (isSyncCommand != null && isSyncCommand.equals("true")) {
			showSyncRequestDialog();
		}

	}// onCreate

	@Override
	protected void onResume() {
		// Paired with enableDog in login, which runs only after a correct PIN.
		ScreenHelper.disableDog();
		super.onResume();
	}// onResume

	/**
	 * Exits the application on back, unless this is the first password entry.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (GlobalHelper.password_is_first_time == false)) {

			finish();
			NativeAppHelper.exit();

			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Left empty so that no schedule is displayed on this screen.
	 */
	@Override
	protected void displaySchedule() {
	}

	/**
	 * Does nothing on the password activity
	 */
	@Override
	protected void createCommonMenu(Menu menu) {
	}// createCommonMenu

	@Override
	protected void setBackground() {
		// The background is chosen by a configuration key instead of a drawable id.
		mHelper.setBackground("login.background.image");
	}

	int getOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		return (display.getOrientation());
	}

	/**
	 * Shows an animation (shake) in the pin field, error msg and resets the password field.
	 */
	private void animateWrongPasswordInsertion() {
		// Re-enables Next, because login disabled it before verification.
		setNextButtonEnabled(true);
		EditText passwordText = (EditText) findViewById(GlobalHelper.getResourceIdByName(
				getPackageName(), "id", "enter_password_text"));
		passwordText.setText("");
		// The message comes from the same reason code that login checks for a wrong PIN.
		String msg = ErrorHelper.strerror(24843, getApplicationContext(),
				GlobalHelper.getConfiguration());

		show_error(msg);
		// Show the shaking animation
		Animation shake = AnimationUtils.loadAnimation(PasswordActivity.this,
				GlobalHelper.getResourceIdByName(getPackageName(), "anim", "shake"));
		passwordText.startAnimation(shake);
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only ids 0 and 6 build dialogs, and both re-enable Next when dismissed; any other id
		// returns null.
		switch (id) {
			case 0:
				mProgressDialog = AlertDialogHelper.makeProgressDlg(this);
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setNextButtonEnabled(true);
					}
				});
				dialog = mProgressDialog;
				break;
			case 6: {
				dialog = AlertDialogHelper.makeSyncConfirmDlg(this);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setNextButtonEnabled(true);
					}
				});
				break;
			}
			default:
				dialog = null;
		}
		return dialog;
	}

	private void setNextButtonEnabled(boolean enabled) {
		Button next = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
				"id", "password_next"));
		// Null-checked in case the current layout has no password_next; clickability is kept in
		// step with the enabled state.
		if (next != null) {
			next.setEnabled(enabled);
			next.setClickable(enabled);
		}
	}

	@Override
	public void showSyncRequestDialog() {

		// The dialog only informs the user: its OK handler is empty, so pressing OK just closes
		// it.
		final AlertDialog alertDialog = new AlertDialog.Builder(PasswordActivity.this).create();
		alertDialog.setTitle(getString(GlobalHelper.getResourceIdByName(getPackageName(), "string",
				"push_sync_title")));
		alertDialog.setMessage(getString(GlobalHelper.getResourceIdByName(getPackageName(),
				"string", "push_sync_body")));

		alertDialog.setIcon(getResources().getDrawable(
				GlobalHelper.getResourceIdByName(getPackageName(), "drawable",
						"icon_notification")));

		alertDialog.setButton(getString(GlobalHelper.getResourceIdByName(getPackageName(),
				"string", "OKCmd")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

}// PasswordActivity
