/*
 * Supplies the user UID, delivery value and CatUID used when sending a card.
 */
package com.ralrador.android.common.ui.interfaces;

public interface ISendCardCallback {
	public String getUserUID();
	public int getDelivery();
	public String getCatUID();
}
