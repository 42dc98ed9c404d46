package com.ralrador.android.common.ui.interfaces;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * This interface declares the call backs to be implemented from the activity whom implements
 * the configurator, in order to communicate with the activity
 * 
 *
 */
public interface IWalletCallback {

	/**
	 * 
	 * Show the wallet Menu Confirmation Dialog.
	 * 
	 * @param pIcon
	 *            the icon
	 * @param pTitle
	 *            the title
	 * @param pText
	 *            the text
	 * @param pType
	 *            the type
	 */
	public void showConfirmDialog(Drawable pIcon, int pTitle, String pText, int pType);

	/**
	 * @param icon
	 *            the icon
	 * @param title
	 *            the title
	 * @param text
	 *            the text
	 * @param type
	 *            the type
	 * @param isDraft
	 *            whether it concerns a draft
	 */
	public void showAndHideConfirmDialog(Drawable icon, int title, String text, int type, boolean isDraft);

	/**
	 * Run the runnable on the UI thread.
	 * 
	 * @param pRunnable
	 *            the run
	 */
	public void runSafeOnUIThread(Runnable pRunnable);

	/**
	 * Build and show a dialog.
	 * 
	 * @param cIcon
	 *            the icon
	 * @param cTitle
	 *            the title
	 * @param cText
	 *            the text
	 */
	public void buildAndShowDialog(Drawable cIcon, String cTitle, String cText);

	/**
	 * Show the Sync Request Dialog.
	 */
	public void showSyncRequestDialog();

	/**
	 * Shown from background work, so it must be called on the UI thread, for example through
	 * runSafeOnUIThread.
	 */
	public void showSyncPromptDialog();

	/**
	 * pNoHistory tells the implementation whether the started activity should stay in the back
	 * stack.
	 */
	public void myStartActivity(Intent pIntent, boolean pNoHistory);

	/**
	 * Finish the calling activity.
	 */
	public void finishActivity();

}
