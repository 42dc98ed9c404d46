/*
 * Hands the icon, title resource id, message and close flag collected by a CreateDocumentThread
 * run to its owner's wallet callback, which shows the result dialog when this runnable is posted
 * through runSafeOnUIThread.
 */
package com.ralrador.android.common.business.thread;

import android.graphics.drawable.Drawable;

/**
 * runnable for running confirmation dialog
 */
class ConfirmDialogRunnable implements Runnable {

    /**
     * Only its package-visible mWalletCallback is read, at the time run executes rather than at
     * construction.
     */
    final CreateDocumentThread owner;
    private Drawable icon;
    private int title;
    private String msg = "";
    private boolean close = false;

    public ConfirmDialogRunnable(CreateDocumentThread owner, Drawable icon, int title, String msg, boolean pClose) {
        this.owner = owner;
        this.icon = icon;
        this.title = title;
        this.msg = msg;
        this.close = pClose;
    }

    @Override
    public void run() {
        // The constant 2 and the close flag pass through unchanged; close is true only for the
        // file upload error case in CreateDocumentThread.
        owner.mWalletCallback.showAndHideConfirmDialog(icon, title, msg, 2, close);
    }
}
