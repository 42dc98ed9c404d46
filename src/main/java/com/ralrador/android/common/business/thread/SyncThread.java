/*
 * Runs a full client sync on a background thread while a shared wake lock is held. It records the
 * status-report time, handles draft cards, completes registration and syncs with the server. It
 * then refreshes colors, caches, downloaded files and alerts, relaunches the main activity and
 * finishes the caller. Any Throwable stops the sequence at that step and becomes an error dialog
 * posted through the IWalletCallback. The ScreenHelper dog and the wake lock are restored in
 * finally on both paths.
 */
package com.ralrador.android.common.business.thread;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;

import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.Configuration;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.NetHelper;
import com.ralrador.android.client.OTAHelper;
import com.ralrador.android.client.RegistrationWorkflow;
import com.ralrador.android.client.VaultClient;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.common.business.helper.AlertHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.ScreenHelper;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.nativeapp.MainMenuActivity;

public class SyncThread extends Thread {
	
	private static final String WAKELOCK_KEY = "SyncThread";
	/**
	 * Static, so all SyncThread instances share one lock; run creates it lazily under the class
	 * monitor so concurrent threads build it only once.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private final Configuration mConfiguration;
	private final VaultClient mVaultClient;
	private Context mContext;
	private IWalletCallback mWalletCallback;

	public SyncThread(Context pContext, IWalletCallback pWalletCallback, VaultClient vaultClient, Configuration configuration) {
		mContext = pContext;
		mVaultClient = vaultClient;
		mConfiguration = configuration;
		mWalletCallback = pWalletCallback; 
	}

	public void run() {
		synchronized (SyncThread.class) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_KEY);
			}
		}
		// Acquired before the try so that this acquire is paired with the release in finally even
		// when a step throws.
		mWakeLock.acquire();

		Drawable cIcon = null;
		String cText = "";

		try {
			ScreenHelper.disableDog();
			long currTime = System.currentTimeMillis();

			//track time so that we can know which status updates to ignore when signaling the client
			//is up to date
			synchronized (GlobalHelper.getVaultScheduleManager().reportStatusTime) {
				GlobalHelper.getVaultScheduleManager().reportStatusTime.notifyAll();
			}
			// Threads waiting on the old value's monitor are woken before the new time is stored;
			// the same time is then passed to reportAlertStatus.
			GlobalHelper.getVaultScheduleManager().reportStatusTime = currTime;

			AlertHelper.reportAlertStatus(currTime);
			CardHelper.handleDraftCards(mVaultClient, mContext, mConfiguration);

			RegistrationWorkflow registrationWorkflow = new RegistrationWorkflow(mContext);

			// The PushInfo from finishing registration is sent with the sync, and
			// setRegisteredWithBackend runs only if syncWithServer returns without throwing.
			PushInfo pushInfo = registrationWorkflow.proceedComplete();
			GlobalHelper.getVaultClient().syncWithServer(AppInfoHelper.getAppInfo(mContext), GlobalHelper.getLocale(), pushInfo);
			registrationWorkflow.setRegisteredWithBackend();
			ColorHelper.fillColorMap();
			OTAHelper.clearCache();
			CardHelper.setAnsweredCard();
			NetHelper.downloadIcons(GlobalHelper.getFILE_URL(), GlobalHelper.getConfiguration());
			NetHelper.downloadTextFiles(GlobalHelper.getConfiguration(), GlobalHelper.getVaultClient());
			NetHelper.downloadURLFiles(GlobalHelper.getConfiguration());
			NetHelper.downloadElementFiles(mContext, GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration());
			NetHelper.cleanElementFiles(mContext, GlobalHelper.getVaultClient());
			FileHelper.cleanPlainFolder(mContext);
			
			AlertHelper.handleAlerts();
			//reset the drug list
			OTAHelper.drugList = null;
			OTAHelper.getDrugList(mContext);

			ColorHelper.resetColors();

			// Falls back to MainMenuActivity when no main activity class is set; CLEAR_TOP clears
			// any activities above it before the calling activity is finished.
			Intent localIntent = new Intent(mContext, GlobalHelper.getMainActivityClass()!=null?GlobalHelper.getMainActivityClass():MainMenuActivity.class);
			localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(localIntent);
			mWalletCallback.finishActivity();

		} catch (Throwable e) {
			int cTitle = 0;
			cTitle = GlobalHelper.getResourceIdByName("string", "ErrorTitle");

			// Only an Exception gets the error icon and a message from ErrorHelper. An
			// OutOfMemoryError gets a fixed text with no icon, and any other Error leaves the icon
			// null and the text empty.
			if (e instanceof Exception) {
				cIcon = DrawableHelper.getErrorIcon(GlobalHelper.getApplicationContext().getResources());
				cText = ErrorHelper.getMessage((Exception) e, mContext, GlobalHelper.getConfiguration());
			} else if (e instanceof OutOfMemoryError) {
				cText = "Out of memory, please try again.";
			}

			//Set DV Exception if exists
			if (e instanceof DvException)
				GlobalHelper.dvException = (DvException) e;

			class ConfirmRunnable implements Runnable {
				private String msg = "";
				private Drawable icon;
				private int title;

				public ConfirmRunnable(Drawable icon, int title, String msg) {
					this.icon = icon;
					this.title = title;
					this.msg = msg;
				}

				public void run() {
					mWalletCallback.showConfirmDialog(this.icon, this.title, this.msg, 6);
				}
			}
			// The dialog must be shown on the UI thread, so the values are captured in a runnable
			// and posted through the callback.
			mWalletCallback.runSafeOnUIThread(new ConfirmRunnable(cIcon, cTitle, cText));
		} finally {
			ScreenHelper.enableDog();
			mWakeLock.release();
		}
	}
}
