/*
 * Argument-free callback that only signals that a store's contents have changed.
 */
package com.ralrador.android.client.interfaces;

public interface IWalletStoreObserver {
	
	public void storeChanged();

}
