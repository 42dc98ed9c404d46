/*
 * Deletes one or more cards through the vault client on a background thread and reports the
 * outcome on the UI thread. The constructors build the card list from a single card, from a uid
 * looked up without an integrity check, or from a list supplied by the caller. run posts one
 * runnable: a sync prompt when the vault reports an unknown or out-of-sync card, or otherwise a
 * confirm dialog with success or error text. When that dialog runnable executes, it records its
 * title, icon and message in static fields that the static getters return later. A null or empty
 * card list skips the vault call and still shows the success text.
 */
package com.ralrador.android.common.business.thread;

import android.graphics.drawable.Drawable;

import com.ralrador.android.client.DrawableHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.ErrorHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.ui.interfaces.IWalletCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * to delete documents<br/>
 * parameters include mCards
 */
public class DelDocumentThread extends Thread {
    private List<Card> mCards = null;
    private boolean mIsDelFromAccount = false;
    /**
     * These static fields are shared by all instances and hold the last dialog shown by any
     * ConfirmRunnable; they stay 0 or null until the first one runs.
     */
    private static int sAlertTitle;
    private static Drawable sAlertIcon;
    private static String sAlertMsg;
    private IWalletCallback mWalletCallback;

    public DelDocumentThread(Card card, boolean isDelFromAccount,
                             IWalletCallback pWalletCallback) {
        mCards = new ArrayList<>();
        mCards.add(card);
        mIsDelFromAccount = isDelFromAccount;
        mWalletCallback = pWalletCallback;
    }

    /**
     * If the lookup throws or returns null, the list stays empty, so run shows the success message
     * without deleting anything.
     */
    public DelDocumentThread(String uid, boolean isDelFromAccount,
                             IWalletCallback pWalletCallback) {
        Card card = null;
        try {
            card = GlobalHelper.getVaultClient().getDocumentWithoutIntegrityCheck(uid);
        } catch (DvException e) {

        }
        mCards = new ArrayList<>();
        if (card != null) {
            mCards.add(card);
        }
        mIsDelFromAccount = isDelFromAccount;
        mWalletCallback = pWalletCallback;
    }

    /**
     * The caller's list is stored by reference; null is allowed and run treats it like an empty
     * list.
     */
    public DelDocumentThread(List<Card> cards, boolean isDelFromAccount,
                             IWalletCallback pWalletCallback) {
        mCards = cards;
        mIsDelFromAccount = isDelFromAccount;
        mWalletCallback = pWalletCallback;
    }

    @Override
    public void run() {
        int title = 0;
        String msg = "";
        Drawable icon = null;

        // Writes its content to the static fields just before showing it, so the getters return
        // what was last displayed.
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
                DelDocumentThread.sAlertTitle = title;
                DelDocumentThread.sAlertIcon = icon;
                DelDocumentThread.sAlertMsg = msg;
                mWalletCallback.showConfirmDialog(icon, title, msg,
                        4);
            }
        }

        if (mCards != null && !mCards.isEmpty()) {
            boolean need_sync = false;

            class SyncPromptRunnable implements Runnable {

                @Override
                public void run() {
                    mWalletCallback.showSyncPromptDialog();
                }

            }

            try {
                GlobalHelper.getVaultClient().requestDeleteDocuments(mCards,
                        mIsDelFromAccount);

                icon = DrawableHelper.getConfirmIcon(GlobalHelper
                        .getApplicationContext().getResources());
                title = GlobalHelper.getResourceIdByName("string",
                        "ConfirmationTitle");
                // If resources are null, the message stays empty rather than being looked up.
                if (GlobalHelper.getApplicationContext().getResources() != null) {
                    msg = GlobalHelper
                            .getApplicationContext()
                            .getResources()
                            .getString(
                                    GlobalHelper.getResourceIdByName("string",
                                            "deleteNotification"));
                } else {
                    msg = "";
                }
            } catch (Exception e) {
                // The exception is not stored in GlobalHelper.dvException here; the error icon,
                // title and message are built even in the sync case, but only the prompt is shown.
                if (e instanceof DvException) {
                    int reason = ((DvException) e).getReason();
                    if (DvException.DVZ_REASON_VAULT_SYNC_CARD_UNKNOWN == reason || DvException.DVZ_REASON_VAULT_SYNC_CARD_OUT_OF_SYNC == reason) {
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
                // Whichever branch ran, exactly one runnable is posted.
                if (need_sync) {
                    mWalletCallback.runSafeOnUIThread(new SyncPromptRunnable());
                } else {
                    mWalletCallback.runSafeOnUIThread(new ConfirmRunnable(icon,
                            title, msg));
                }
            }
        } else {
            // With nothing to delete, the thread reports success using the same text as a
            // completed deletion.
            icon = DrawableHelper.getConfirmIcon(GlobalHelper
                    .getApplicationContext().getResources());
            title = GlobalHelper.getResourceIdByName("string",
                    "ConfirmationTitle");
            if (GlobalHelper.getApplicationContext().getResources() != null) {
                msg = GlobalHelper
                        .getApplicationContext()
                        .getResources()
                        .getString(
                                GlobalHelper.getResourceIdByName("string",
                                        "deleteNotification"));
            } else {
                msg = "";
            }
            mWalletCallback.runSafeOnUIThread(new ConfirmRunnable(icon, title,
                    msg));
        }
    }

    /**
     * Returns 0 until some ConfirmRunnable has run on the UI thread.
     */
    public static int getAlertTitle() {
        return sAlertTitle;
    }

    public static String getAlertMsg() {
        return sAlertMsg;
    }

    public static Drawable getAlertIcon() {
        return sAlertIcon;
    }
}
