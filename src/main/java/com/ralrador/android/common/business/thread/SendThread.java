/*
 * Sends the shared GlobalHelper.cards to one recipient on a background thread and shows the result
 * on the UI thread. If no recipient was given, run does nothing. On success, a recipient with
 * delivery 3 and encryption enabled gets an alert built from the password the vault returns; every
 * other recipient gets the text set through set_notify. A sync failure posts the sync prompt, and
 * any other failure posts an error dialog with the ErrorHelper message.
 */
package com.ralrador.android.common.business.thread;

import android.graphics.drawable.Drawable;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Recipient;
import com.ralrador.android.common.business.helper.MessageHelper;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * to send the current cards to a recipient
 */
public class SendThread extends Thread {
    /**
     * The success text for recipients that do not get the password alert; it stays empty unless
     * set_notify is called.
     */
    private String mNotify = "";
    /**
     * Null when the one-argument constructor is used, in which case run returns without sending or
     * showing anything.
     */
    private Recipient mRecipient = null;
    private IWalletCallback mWalletCallback;

    public SendThread(IWalletCallback pWalletCallback) {
        mWalletCallback = pWalletCallback;
    }

    public SendThread(IWalletCallback pWalletCallback, Recipient recp) {
        mWalletCallback = pWalletCallback;
        this.mRecipient = recp;
    }

    /**
     * The new text is used only if it is set before run reads mNotify after the send returns.
     */
    public void set_notify(String s) {
        mNotify = s;
    }

    @Override
    public void run() {
        if (null != mRecipient) {
            int title = 0;
            Drawable icon = null;
            String msg = "";
            boolean need_sync = false;

            class SyncPromptRunnable implements Runnable {
                @Override
                public void run() {
                    mWalletCallback.showSyncPromptDialog();
                }
            }

            class ConfirmRunnable implements Runnable {
                private String msg = "";
                private Drawable icon = null;
                private int title;

                public ConfirmRunnable(Drawable icon, int title,
                                       String msg) {
                    this.icon = icon;
                    this.title = title;
                    this.msg = msg;
                }

                @Override
                public void run() {
                    mWalletCallback.showConfirmDialog(icon, title, msg,
                            7);
                }
            }
            try {
                List<Recipient> recipients = new ArrayList<Recipient>();
                recipients.add(mRecipient);
                // Sends whatever GlobalHelper.cards holds at this point; the returned password is
                // used only for the encrypted-delivery alert.
                String password = GlobalHelper.getVaultClient().requestSend(
                        GlobalHelper.cards, recipients);
                icon = DrawableHelper.getConfirmIcon(GlobalHelper
                        .getApplicationContext().getResources());
                title = GlobalHelper.getResourceIdByName("string",
                        "ConfirmationTitle");
                // Both conditions must hold; for example, delivery 3 without encryption falls back
                // to mNotify.
                if (3 == mRecipient.getDelivery()
                        && mRecipient.isSendEnc()) {
                    msg = MessageHelper.makeSemailAlert(GlobalHelper
                            .getApplicationContext().getResources(), password);
                } else {
                    msg = mNotify;
                }
            } catch (Exception e) {
                if (e instanceof DvException) {
                    int reason = ((DvException) e).getReason();
                    if (DvException.DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN == reason || DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC == reason) {
                        // Keeps the exception globally and switches the finally block to the sync
                        // prompt; the error dialog content built below is then discarded.
                        GlobalHelper.dvException = (DvException) e;
                        need_sync = true;
                    }
                }
                icon = DrawableHelper.getErrorIcon(GlobalHelper
                        .getApplicationContext().getResources());
                title = GlobalHelper.getResourceIdByName("string", "ErrorTitle");
                msg = ErrorHelper.getMessage(e,
                        GlobalHelper.getApplicationContext(),
                        GlobalHelper.getConfiguration());
            } finally {
                // Exactly one runnable is posted, whether the send succeeded or failed.
                if (need_sync) {
                    mWalletCallback.runSafeOnUIThread(new SyncPromptRunnable());
                } else {
                    mWalletCallback.runSafeOnUIThread(new ConfirmRunnable(icon,
                            title, msg));
                }
            }
        }
    }
}
