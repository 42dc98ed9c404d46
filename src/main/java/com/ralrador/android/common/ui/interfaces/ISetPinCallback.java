package com.ralrador.android.common.ui.interfaces;

import android.graphics.drawable.Drawable;

/**
 * This interface declares the call backs to be implemented from the activity whom implements
 * the configurator, in order to communicate with the activity
 * 
 *
 */
public interface ISetPinCallback {


	/**
	 * Indicate to the activity to start the main menu activity (if needed).
	 */
	public void startMainMenuActivity();


	/**
	 * Instruct the progress indicator activity to show it self (if needed).
	 */
	public void changeProgress();

    /**
     * pTitle is a string resource id, while pText is literal text. cClass is passed through
     * unchanged.
     */
    public void showDialogActivity(Drawable pIcon, int pTitle, String pText, Class<?> cClass);
}
