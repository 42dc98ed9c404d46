package com.ralrador.android.common.business.thread;

import android.graphics.drawable.Drawable;

/**
 * UI-thread task that shows the confirmation or error dialog prepared by AnswerThread through that
 * thread's wallet callback.
 */
class ShowConfirmDialogRunnable implements Runnable {
	final AnswerThread owner;
	private Drawable icon = null;
	private int title;
	private String msg = "";
	public ShowConfirmDialogRunnable(AnswerThread owner, Drawable icon, int title, String msg) {
		this.owner = owner;
		this.icon = icon;
		this.title = title;
		this.msg = msg;
	}
	public void run() {
		// Forwards the values captured at construction unchanged.
		owner.mWalletCallback.showConfirmDialog(icon, title, msg, 6);
	}		
}
