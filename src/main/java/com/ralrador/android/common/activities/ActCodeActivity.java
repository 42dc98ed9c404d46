package com.ralrador.android.common.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.nativeapp.NativeAppHelper;

/**
 * The 'Activation' screen of a new install: the user enters the activation code, which selects
 * the provisioning and sync servers and goes on to SetPIN. Activation errors come back here.
 */
public class ActCodeActivity extends WalletActivity {
	/**
	 * Shared by the Next button and the code field's editor action.
	 */
	class NextListener implements View.OnClickListener, TextView.OnEditorActionListener {
		@Override
		public void onClick(View v) {
			next();
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			next();
			return true;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(GlobalHelper.getResourceIdByName(getPackageName(), "layout", "act_code"));

		NextListener listener = new NextListener();
		EditText code = (EditText) findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
				"id", "enter_password_text"));
		code.setOnEditorActionListener(listener);

		Button next = (Button) findViewById(GlobalHelper.getResourceIdByName(getPackageName(),
				"id", "main_next"));
		next.setOnClickListener(listener);

		setLayout(GlobalHelper.getResourceIdByName(getPackageName(), "id", "act_code_layout"));

		Drawable logo = DrawableHelper.getAppLogo(getResources());
		if (logo != null) {
			ImageView v = (ImageView) findViewById(GlobalHelper.getResourceIdByName(
					getPackageName(), "id", "logo_image"));
			if (v != null) {
				v.setImageDrawable(logo);
			}
		}
	}

	/**
	 * Checks the code, points the provisioning and sync URLs at the servers it selects and asks
	 * for the PIN. The provisioning server takes the code without its last two characters as the
	 * token's identifier, so a shorter code cannot be sent.
	 */
	private void next() {
		EditText codeText = (EditText) findViewById(GlobalHelper.getResourceIdByName(
				getPackageName(), "id", "enter_password_text"));
		String code = codeText.getText().toString();

		if (code.length() <= 2) {
			codeText.setText("");
			int error = DvException.makeErrCode(DvException.DVZ_REASON_APP_ACT_CODE_BAD_LEN, 196608);
			show_error(ErrorHelper.strerror(error, getApplicationContext(),
					GlobalHelper.getConfiguration()));
			Animation shake = AnimationUtils.loadAnimation(this,
					GlobalHelper.getResourceIdByName(getPackageName(), "anim", "shake"));
			codeText.startAnimation(shake);
			return;
		}

		GlobalHelper.loadAndSetupProvURLs(getApplicationContext(), code);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(codeText.getWindowToken(), 0);

		// Not finished: SetPIN's error dialog comes back here with CLEAR_TOP.
		Intent intent = new Intent(this, SetPIN.class);
		intent.putExtra("activation code", code);
		myStartActivity(intent, false);
	}

	/**
	 * Back leaves the application: there is nothing before activation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			NativeAppHelper.exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void displaySchedule() {
	}

	@Override
	protected void createCommonMenu(Menu menu) {
	}

	@Override
	protected void setBackground() {
		mHelper.setBackground("login.background.image");
	}
}
