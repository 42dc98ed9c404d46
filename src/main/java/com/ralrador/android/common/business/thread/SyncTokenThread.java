/*
 * Syncs the token on a background thread and reports the outcome in a dialog on the UI thread. On
 * success it builds a confirmation from string resources and sets GlobalHelper.needReGenOTP. On an
 * Exception it shows an error message from ErrorHelper instead. The dialog is posted from finally,
 * so it is sent on either path.
 */
package com.ralrador.android.common.business.thread;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.SecurityHelper;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;

public class SyncTokenThread extends Thread {
	private static final String TAG = "SyncTokenThread";
	private IWalletCallback mWalletCallback;
	private final VaultClient mVaultClient;
	private final Configuration mConfiguration;

	public static Drawable AlertIcon;
	public static String AlertMessage;
	public static int AlertTitle;

	public SyncTokenThread(IWalletCallback pWalletCallback, VaultClient vaultClient, Configuration configuration) {
		mWalletCallback = pWalletCallback;
		mVaultClient = vaultClient;
		mConfiguration = configuration;
	}

	public void run() {
		Log.d(TAG, "SyncTokenThread started");

		Drawable cIcon = null;
		int cTitle = 0;
		String cText = "";

		Resources cRes = GlobalHelper.getApplicationContext().getResources();

		try {
			SecurityHelper.syncToken(mVaultClient, mConfiguration);


			cIcon = DrawableHelper.getConfirmIcon(GlobalHelper.getApplicationContext().getResources());
			cTitle = GlobalHelper.getResourceIdByName("string", "ConfirmationTitle");
			cText = cRes.getString(GlobalHelper.getResourceIdByName("string", "SyncOTPNotification"));
			GlobalHelper.needReGenOTP = true;

		} catch (Exception e) {
			cIcon = DrawableHelper.getErrorIcon(GlobalHelper.getApplicationContext().getResources());
			cTitle = GlobalHelper.getResourceIdByName("string", "ErrorTitle");
			cText = ErrorHelper.getMessage(e, GlobalHelper.getApplicationContext(), GlobalHelper.getConfiguration());
		} finally {

			class ConfirmRunnable implements Runnable {
				private String msg= "";
				private Drawable icon;
				private int title;

				public ConfirmRunnable(Drawable icon, int title, String msg) {
					this.icon = icon;
					this.title = title;
					this.msg = msg;
				}
				public void run() {

					// Stores the shown icon, title and message in the public static fields before
					// showing them, so other code can read the last alert after this thread ends.
					AlertIcon = this.icon;
					AlertTitle = this.title;
					AlertMessage = this.msg;

					mWalletCallback.showConfirmDialog(this.icon, this.title, this.msg, 2);
				}
			}
			// If an Error rather than an Exception escapes the try, this still posts a dialog with
			// the initial null icon, zero title and empty text before the Error propagates.
			mWalletCallback.runSafeOnUIThread(new ConfirmRunnable(cIcon, cTitle, cText));
		}
	}
}
