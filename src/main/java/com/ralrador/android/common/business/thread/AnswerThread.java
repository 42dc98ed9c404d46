/*
 * Background thread that sends the current global card to requestAnswerQuestions and reports the
 * outcome on the UI thread. Success shows a confirmation dialog. A DvException whose reason is
 * card-unknown or out-of-sync is stored globally and triggers a sync prompt instead. Any other
 * exception shows an error dialog.
 */
package com.ralrador.android.common.business.thread;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;

import java.util.ArrayList;
import java.util.List;

public class AnswerThread extends Thread {
	/**
	 * Package-private so the two helper runnables can reach it through their owner reference.
	 */
	IWalletCallback mWalletCallback;

	public AnswerThread(IWalletCallback pWalletCallback) {
		mWalletCallback = pWalletCallback;
	}

	@Override
	public void run() {
		Drawable icon = null;
		int title = 0;
		String msg = "";
		Resources res = GlobalHelper.getApplicationContext().getResources();
		boolean need_sync = false;
		try {
			List<Card> cards = new ArrayList<Card>();
			// The API takes a list, so the single card is wrapped.
			cards.add(GlobalHelper.card);
			GlobalHelper.getVaultClient().requestAnswerQuestions(cards);

			icon = DrawableHelper.getConfirmIcon(GlobalHelper.getApplicationContext().getResources());
			title = GlobalHelper.getResourceIdByName("string", "ConfirmationTitle");
			msg = res.getString(GlobalHelper.getResourceIdByName("string", "AnswerQuestionNotify"));
		} catch (Exception e) {
			if(e instanceof DvException) {
				int reason = ((DvException)e).getReason();
				if(DvException.DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN == reason ||
					DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC == reason)
				{
					// Kept in GlobalHelper so later sync handling can read the failure.
					GlobalHelper.dvException = (DvException) e;
					/* show sync prompt */
					need_sync = true;
				}
			}
			// Computed even when need_sync is set, though only the sync prompt is shown in that
			// case.
			icon = DrawableHelper.getErrorIcon(GlobalHelper.getApplicationContext().getResources());
			title = GlobalHelper.getResourceIdByName("string", "ErrorTitle");
			msg = ErrorHelper.getMessage(e, GlobalHelper.getApplicationContext(), GlobalHelper.getConfiguration());
		}  finally {
			// In finally so exactly one UI task is posted whether the request succeeded or failed.
			if(need_sync)
				mWalletCallback.runSafeOnUIThread(new SyncPromptRunnable(this));
			else
				mWalletCallback.runSafeOnUIThread(new ShowConfirmDialogRunnable(this, icon,title,msg));
		}
	}
}
