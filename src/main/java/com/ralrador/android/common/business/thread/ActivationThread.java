/*
 * Background thread that provisions a token from an activation code and PIN, then, when a wallet
 * is present, registers with the backend, syncs and downloads configuration files, and finally
 * asks the UI to open the main menu. A failure at any stage becomes an icon, title and message
 * shown in a dialog, with error_home naming the screen to return to. A static wake lock shared by
 * all instances is held for the whole run and released in finally. UI work happens only when the
 * callback also implements IWalletCallback, and it is posted through runSafeOnUIThread.
 */
package com.ralrador.android.common.business.thread;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.util.Log;

import com.ralrador.android.client.AppInfoHelper;
import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.FileHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.NetHelper;
import com.ralrador.android.client.RegistrationWorkflow;
import com.ralrador.android.client.VaultServerStatus;
import com.ralrador.android.client.model.OtaConfigItem;
import com.ralrador.android.client.model.PushInfo;
import com.ralrador.android.client.model.TokenInfo;
import com.ralrador.android.common.activities.ActCodeActivity;
import com.ralrador.android.common.business.helper.AlertHelper;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.ui.interfaces.ISetPinCallback;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;
import com.ralrador.android.nativeapp.MainMenuActivity;

public class ActivationThread extends Thread {
	private String mActivationCode;
	private String mPin;
	private Context mContext;
	private ISetPinCallback mSetPinCallback;
	/**
	 * Static, so every ActivationThread reuses the lock created by the first run, using that run's
	 * context.
	 */
	private static PowerManager.WakeLock mWakeLock;
	private static final String WAKELOCK_KEY = "ActivationThread";

	public ActivationThread(String act_code, String pin, Context pContext,
			ISetPinCallback pSetPinCallback) {
		mActivationCode = act_code;
		mPin = pin;
		mContext = pContext;
		mSetPinCallback = pSetPinCallback;
	}

	/**
	 * Downloads the login background image sized to the screen only when the item exists, is not
	 * marked default, and has a non-empty value; download failures are swallowed.
	 */
	void downloadLsEnterPinBg() {
		String paraName = "login.background.image";
		OtaConfigItem item = GlobalHelper.getConfiguration().getOtaConfigItem(paraName);
		if (item != null && !item.isUseDefault() && item.getValue().length() > 0) {
			try {
				GlobalHelper.getConfiguration().downloadIcon(item.getValue(),
						GlobalHelper.getFILE_URL(), GlobalHelper.screenHeight, GlobalHelper.screenWidth,
						true);
			} catch (Exception exception) {
			}
		}
	}

	public void run() {
		// 保持屏幕和CPU唤醒
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mContext
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					WAKELOCK_KEY);
		}
		mWakeLock.acquire();
		
		Drawable icon = null;
		String msg = "";
		Class<?> error_home = null;
		try {
			// First stage: ping the server, clear both folders, provision the token, then fetch
			// provisioning icons; any failure here sends the user back to the activation code
			// screen.
			try {
				VaultServerStatus status = new VaultServerStatus(mContext, GlobalHelper.getSYNC_URL());
				status.pingServer();
				FileHelper.cleanPlainFolder(mContext);
				FileHelper.cleanEncryptedFolder(mContext);
				GlobalHelper.getVaultClient().provisionToken(mActivationCode, mPin);
				NetHelper.downloadIcons(GlobalHelper.PROV_IMAGE_URL, GlobalHelper.getConfiguration());
			}
			catch (Exception e) {
				// 激活失败时返回激活码界面
				error_home = ActCodeActivity.class;
				// Rethrown so the outer catch builds and shows the error dialog with the
				// error_home just set.
				throw e;
			}
			// Read after provisioning; a null list only suppresses the progress update below.
			TokenInfo[] list = GlobalHelper.getVaultClient().getTokenList();
			try {
				GlobalHelper.getVaultClient().storeSyncURL(GlobalHelper.getSYNC_URL());
				GlobalHelper.getVaultClient().setupForPasswordVerifiedState();
			} catch (DvException e) {
				Log.e("Wallet", "Error initializing VaultClientApi.", e);
			}
			if (GlobalHelper.hasWallet) {
				if (list != null && mSetPinCallback instanceof IWalletCallback){
					((IWalletCallback) mSetPinCallback).runSafeOnUIThread(new Runnable() {          
						public void run() {
							mSetPinCallback.changeProgress();
						}
					});
				}
				try {
					RegistrationWorkflow	workflow = new RegistrationWorkflow(mContext);
					workflow.unRegisterWithBackend();
					// Order matters: unregister first, proceedComplete supplies the push info that
					// syncWithServer sends, and the workflow is marked registered only after the
					// sync succeeds.
					PushInfo pushInfo = workflow.proceedComplete();											
					GlobalHelper.getVaultClient().syncWithServer(AppInfoHelper.getAppInfo(mContext), GlobalHelper.getLocale(), pushInfo);
					workflow.setRegisteredWithBackend();
					ColorHelper.fillColorMap();

					NetHelper.downloadTextFiles(GlobalHelper.getConfiguration(), GlobalHelper.getVaultClient());
					NetHelper.downloadURLFiles(GlobalHelper.getConfiguration());
					NetHelper.downloadElementFiles(mContext, GlobalHelper.getVaultClient(), GlobalHelper.getConfiguration());
					NetHelper.cleanElementFiles(mContext, GlobalHelper.getVaultClient());
					FileHelper.cleanPlainFolder(mContext); 
					AlertHelper.handleAlerts();
					ColorHelper.resetColors();
				}
				catch (Exception e) {
					// Wallet-stage failures return to the configured main activity, falling back
					// to MainMenuActivity when none is set.
					if (GlobalHelper.getMainActivityClass() != null) {
						error_home = GlobalHelper.getMainActivityClass();
					} else {
						error_home = MainMenuActivity.class;
					}
					throw e;
				}
			}
			// Reached only when no stage threw, so the main menu opens only after success.
			if (mSetPinCallback instanceof IWalletCallback){
				((IWalletCallback) mSetPinCallback).runSafeOnUIThread(new Runnable() {          
					public void run() {
						mSetPinCallback.startMainMenuActivity();
					}
				});
			}
		}
		catch (Throwable e) {
			int title = GlobalHelper.getResourceIdByName("string", "ErrorTitle");
			// An Exception gets the error icon and a translated message; OutOfMemoryError gets a
			// fixed message and no icon; any other Error leaves the icon null and the message
			// empty.
			if (e instanceof Exception) {
				icon = DrawableHelper.getErrorIcon(mContext.getResources());
				msg = ErrorHelper.getMessage((Exception) e, mContext, GlobalHelper.getConfiguration());
			}
			else if (e instanceof OutOfMemoryError) {
				msg = "Out of memory, please try again.";
			}
			if (mSetPinCallback instanceof IWalletCallback){
				// The values are copied into a local class because icon, msg and error_home are
				// reassigned above and so cannot be captured by an anonymous Runnable.
				class DialogRunnable implements Runnable {
					private Drawable icon = null;
					private int title;
					private String msg = "";
					private Class<?> error_home = null;					
					public DialogRunnable(Drawable icon, int title, String msg, Class<?> error_home) {
						this.icon = icon;
						this.title = title;
						this.msg = msg;
						this.error_home = error_home;						
					}
					public void run() {
						mSetPinCallback.showDialogActivity(icon, title, msg, error_home);
					}		
				}
				((IWalletCallback) mSetPinCallback).runSafeOnUIThread(new DialogRunnable(icon,title,msg,error_home));
			}
		} finally {
			// Runs on success and on every failure, pairing each acquire with one release.
			mWakeLock.release();
		}
	}
}
