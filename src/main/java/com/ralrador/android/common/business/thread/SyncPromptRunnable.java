package com.ralrador.android.common.business.thread;

/**
 * UI-thread task that shows the sync prompt dialog through AnswerThread's wallet callback.
 */
class SyncPromptRunnable implements Runnable {
	final AnswerThread owner;
	SyncPromptRunnable(AnswerThread owner) {
		this.owner = owner;
	}
	
	public void run() {
		owner.mWalletCallback.showSyncPromptDialog();	
	}
}
