/*
 * Runs the PIN selection screen: the user types a new PIN twice, and the two entries are checked
 * for length and then for equality. A matching PIN and the activation code from the launching
 * intent go to a background ActivationThread, with this activity passed in as its ISetPinCallback.
 * Those callbacks update the progress text, move on to the main or OTP screen, or replace the
 * progress dialog with an alert. The alert's contents travel through static fields that
 * showDialogActivity writes before onCreateDialog builds the dialog. Both dialogs re-enable Next
 * when dismissed.
 */
package com.ralrador.android.common.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.common.business.thread.ActivationThread;
import com.ralrador.android.common.ui.interfaces.ISetPinCallback;
import com.ralrador.android.nativeapp.NativeAppHelper;

/**
 * This class is used to manage the 'Select PIN' screen<br>
 * It provides the required listeners to enable the user to input a PIN
 */
public class SetPIN extends WalletActivity implements View.OnClickListener, ISetPinCallback {

	/**
	 * Dialog ids used with showDialog and removeDialog; onCreateDialog builds only these two and
	 * returns null for any other.
	 */
	public static final int ID_DLG_PROGRESS = 0;
	public static final int ID_DLG_ALERT = 1;

	/**
	 * Alert contents are written by showDialogActivity and read when ID_DLG_ALERT is built; being
	 * static, they are shared by all instances and outlive this activity.
	 */
	public static Drawable alert_icon;
	public static int alert_title;
	public static String alert_msg = "";
	public static Class<?> g_error_home = null;
	/**
	 * Progress message resource, set once at class load, reset on each submit and switched by
	 * changeProgress; it is read when the progress dialog is built.
	 */
	public static int idProgressMsg = GlobalHelper
			.getResourceIdByName("string", "VaultLabel14");

	private EditText mPassword1;
	private EditText mPassword2;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "set_pin"));

		// -- Init button next
		Button nextButton = (Button) findViewById(GlobalHelper.getResourceIdByName(
				getPackageName(), "id", "set_pin_next"));

		nextButton.setOnClickListener(this);

		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "set_pin_layout"));

		Drawable logo = DrawableHelper.getAppLogo(getResources());
		if (logo != null) {

			ImageView v = (ImageView) findViewById(GlobalHelper.getResourceIdByName(
					getPackageName(), "id", "logo_image"));

			if (v != null) {
				v.setImageDrawable(logo);
			}
		}

		// -- Init password
		mPassword1 = (EditText) findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
				"id", "set_pin_pin1"));

		// Same length cap as the second field: input is cut back to MAX_PIN_LEN characters and an
		// error is shown.
		mPassword1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > GlobalHelper.MAX_PIN_LEN) {
					show_error(getString(GlobalHelper.getResourceIdByName(getPackageName(),
							"string", "FieldFullMsg")));
					mPassword1.setText(s.subSequence(0, GlobalHelper.MAX_PIN_LEN));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mPassword2 = (EditText) findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
				"id", "set_pin_pin2"));

		mPassword2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > GlobalHelper.MAX_PIN_LEN) {
					show_error(getString(GlobalHelper.getResourceIdByName(getPackageName(),
							"string", "FieldFullMsg")));
					mPassword2.setText(s.subSequence(0, GlobalHelper.MAX_PIN_LEN));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// save the hints of the two password fields for later use
		final String hint1Init = mPassword1.getHint().toString();
		final String hint2Init = mPassword2.getHint().toString();

		// make sure that when focusing on a password field, the password length hint is shown
		// and that when focusing out, the user defined hints are visible

		mPassword1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mPassword1.setHint(getHint());
				} else {
					mPassword1.setHint(hint1Init);
				}
			}
		});

		mPassword2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					mPassword2.setHint(getHint());
				} else {
					mPassword2.setHint(hint2Init);
				}
			}
		});

	}// onCreate

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case ID_DLG_PROGRESS: {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog
						.setTitle(GlobalHelper
								.getResourceIdByName(getPackageName(), "string", "VaultLabel2"));
				Resources res = getResources();
				// The message is read when the dialog is created, so idProgressMsg must be set
				// before showDialog is called.
				String msg = res.getString(idProgressMsg);
				mProgressDialog.setMessage(msg);
				mProgressDialog.setIndeterminate(true);
				// Cannot be cancelled by the user; it closes when showDialogActivity removes it,
				// and its dismiss listener then re-enables Next.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setNextButtonEnabled(true);
					}
				});
				dialog = mProgressDialog;
				break;
			}
			case ID_DLG_ALERT: {
				Drawable icon_not_disabled = null;

				// The icon is left out when ConfigHelper.disable_icon() is true; title and message
				// come from the static fields set by showDialogActivity.
				dialog = new AlertDialog.Builder(SetPIN.this).setIcon(
						!ConfigHelper.disable_icon() ? alert_icon : icon_not_disabled).setTitle(
						alert_title).setMessage(alert_msg).setPositiveButton(
						GlobalHelper.getResourceIdByName(getPackageName(), "string", "ContinueCmd"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Continue button */
								if (alert_msg.startsWith("Out of memory")) {
									NativeAppHelper.exit();
								}

								// Continue starts g_error_home with FLAG_ACTIVITY_CLEAR_TOP, which
								// reuses that activity if it is already on the stack and removes
								// everything above it, then finishes this screen.
								Intent i = new Intent(SetPIN.this, g_error_home);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						}).create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setNextButtonEnabled(true);
					}
				});
				break;
			}
		}
		return dialog;
	}// onCreateDialog

	/**
	 * Creates a string representing the length of the passwords to be inserted.
	 *
	 * @return A string for the correct min and max length of the passwords to be input.
	 */
	private String getHint() {
		String hint;
		// With MIN_PIN_LEN and MAX_PIN_LEN both 4, the hint is "4 " followed by PinLengthMsg; with
		// 4 and 8 it is "4-8 " followed by the same text.
		if (GlobalHelper.MIN_PIN_LEN == GlobalHelper.MAX_PIN_LEN) {
			hint = GlobalHelper.MIN_PIN_LEN
					+ " "
					+ getString(GlobalHelper
							.getResourceIdByName(getPackageName(), "string", "PinLengthMsg"));
		} else {
			hint = GlobalHelper.MIN_PIN_LEN
					+ "-"
					+ GlobalHelper.MAX_PIN_LEN
					+ " "
					+ getString(GlobalHelper
							.getResourceIdByName(getPackageName(), "string", "PinLengthMsg"));
		}
		return hint;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {

		// The activity itself is the click listener, so the view id is compared with set_pin_next
		// before acting.
		if (v.getId() == GlobalHelper.getResourceIdByName(getPackageName(), "id", "set_pin_next")) {
			// -- Get first password
			String password1 = mPassword1.getText().toString();

			// -- Get second password
			String password2 = mPassword2.getText().toString();

			Animation shake = AnimationUtils.loadAnimation(this, GlobalHelper.getResourceIdByName(
					getPackageName(), "anim", "shake"));
			Animation shakeOpposite = AnimationUtils.loadAnimation(this,
					GlobalHelper.getResourceIdByName(getPackageName(), "anim", "shake_opposite"));

			// -- Check if passwords are supported
			if (password1.length() < GlobalHelper.MIN_PIN_LEN
					|| password2.length() < GlobalHelper.MIN_PIN_LEN
					|| password1.length() > GlobalHelper.MAX_PIN_LEN
					|| password2.length() > GlobalHelper.MAX_PIN_LEN) {

				// If either entry falls outside MIN_PIN_LEN..MAX_PIN_LEN, both fields are cleared,
				// the error code made from these two numbers is reported, and the fields shake in
				// opposite directions.
				clearAll();
				int error = DvException.makeErrCode(40962, 196608);
				String msg = ErrorHelper.strerror(error, getApplicationContext(),
						GlobalHelper.getConfiguration());

				show_error(msg);

				mPassword1.startAnimation(shake);
				mPassword2.startAnimation(shakeOpposite);

			} else {

				// -- Check if passwords are matching
				if (password1.equals(password2)) {
					// Next stays disabled until the progress or alert dialog is dismissed, which
					// prevents a second activation from starting.
					setNextButtonEnabled(false);

					// Reset on every submit because changeProgress may have switched the shared
					// static to a different message during an earlier attempt.
					idProgressMsg = GlobalHelper.getResourceIdByName(getPackageName(), "string",
							"VaultLabel14");

					showDialog(ID_DLG_PROGRESS);
					// The code is read under the key "activation code" through getExtras() without
					// a null check, so the launching intent must carry extras.
					String activationCode = getIntent().getExtras().getString("activation code");

					// close the keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPassword1.getWindowToken(), 0);

					// The thread receives the chosen PIN (the first entry, which equals the
					// second) together with this activity, which implements the ISetPinCallback
					// methods below.
					ActivationThread t = new ActivationThread(activationCode, password1,
							SetPIN.this, this);
					t.start();

				} else {
					// The lengths are valid but the entries differ: both fields are cleared and a
					// different error code is reported with the same shake.
					clearAll();
					int error = DvException.makeErrCode(40961, 196608);
					String msg = ErrorHelper.strerror(error, getApplicationContext(),
							GlobalHelper.getConfiguration());

					show_error(msg);

					mPassword1.startAnimation(shake);
					mPassword2.startAnimation(shakeOpposite);

				}
			}
		}
	}// onClick

	private void setNextButtonEnabled(boolean enabled) {
		Button nextButton = (Button) findViewById(GlobalHelper.getResourceIdByName(
				getPackageName(), "id", "set_pin_next"));
		if (nextButton != null) {
			nextButton.setEnabled(enabled);
			nextButton.setClickable(enabled);
		}
	}

	@Override
	protected void createCommonMenu(Menu menu) {
	}// createCommonMenu

	private void clearAll() {

		mPassword1.setText("");
		mPassword2.setText("");
	}// clearAll

	@Override
	protected void setBackground() {
		// The same background drawable is passed for both parameters.
		mHelper.setBackground(
				GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "act_background"),
				GlobalHelper.getResourceIdByName(getPackageName(), "drawable", "act_background"));
	}

	@Override
	public void changeProgress() {
		// Switches the progress text to a new message and shows the dialog again if it is hidden;
		// mProgressDialog exists only after onCreateDialog has built ID_DLG_PROGRESS.
		idProgressMsg = GlobalHelper
				.getResourceIdByName(getPackageName(), "string", "VaultLabel3");

		mProgressDialog.setMessage(getString(idProgressMsg));

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}// changeProgress

	@Override
	public void startMainMenuActivity() {
		// As after login, the next screen is the main activity when a wallet exists and the OTP
		// activity otherwise.
		Intent intent = new Intent(SetPIN.this,
				GlobalHelper.hasWallet ? GlobalHelper.getMainActivityClass()
						: GlobalHelper.getOtpActivityClass());
		myStartActivity(intent, true);
	}// startMainMenuActivity

	@Override
	public void showDialogActivity(Drawable icon, int title, String msg, Class<?> error_home) {
		// Removing the progress dialog fires its dismiss listener, which re-enables Next; the
		// alert is removed before showDialog so that onCreateDialog rebuilds it with the new
		// static values instead of reusing the cached dialog.
		removeDialog(ID_DLG_PROGRESS);
		SetPIN.alert_icon = icon;
		SetPIN.alert_title = title;
		SetPIN.alert_msg = msg;
		SetPIN.g_error_home = error_home;
		removeDialog(ID_DLG_ALERT);
		showDialog(ID_DLG_ALERT);

	}// showDialogActivity

}// SetPIN
