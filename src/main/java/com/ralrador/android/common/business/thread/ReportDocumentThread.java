/*
 * Reports a single card's status to the vault on a background thread, but only when the card's
 * last-display value is empty. If the vault reports an unknown or out-of-sync card, the exception
 * is stored in GlobalHelper.dvException, the optional report callback is told to change state, and
 * a sync prompt is posted on the UI thread. Any other vault error is dropped, and success shows
 * nothing.
 */
package com.ralrador.android.common.business.thread;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.business.interfaces.IReportCardCallback;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;

/**
 * to report card status<br/>
 * parameters include mCard
 */
public class ReportDocumentThread extends Thread {
    private Card mCard;
    private IWalletCallback mWalletCallback;
    private IReportCardCallback mReportCardCallback;

    public ReportDocumentThread(IWalletCallback pWalletCallback, Card pCard,
                                IReportCardCallback pReportCardCallback) {
        mWalletCallback = pWalletCallback;
        mCard = pCard;
        mReportCardCallback = pReportCardCallback;
    }

    @Override
    public void run() {
        class SyncPromptRunnable implements Runnable {
            @Override
            public void run() {
                mWalletCallback.showSyncPromptDialog();
            }
        }
        // A non-empty last-display value makes run return without contacting the vault.
        if (mCard.getLastDisplay().length() <= 0) {
            try {
                GlobalHelper.getVaultClient().requestReportStatus(mCard);
            } catch (DvException e) {
                if (e instanceof DvException) {
                    int reason = e.getReason();
                    if (DvException.DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN == reason || DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC == reason) {
                        GlobalHelper.dvException = e;
                        // The callback may be null; when present, it is notified before the prompt
                        // is posted.
                        if (mReportCardCallback != null) {
                            mReportCardCallback.changeState();
                        }
                        mWalletCallback.runSafeOnUIThread(new SyncPromptRunnable());
                    }
                }
            }
        }
    }
}
