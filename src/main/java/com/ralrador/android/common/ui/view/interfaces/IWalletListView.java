/*
 * Common view operations for list screens: showing an error or a dialog by display type, reading
 * string resources by id, and reading typed values by key.
 */
package com.ralrador.android.common.ui.view.interfaces;

public interface IWalletListView {

	public void showErrorMessage(String errorMessage);

	public String getResourceString(int id);

	public boolean getBooleanFromBundle(String string);

	public int getIntFromBundle(String string);

	public String getStringFromBundle(String string);

	public void showViewDialog(int displayType);

}
