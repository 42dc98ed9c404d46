/*
 * Callback that receives the new connected state each time a connection status change is reported.
 */
package com.ralrador.android.client.interfaces;

public interface IVaultConnectionObserver {
	
	public void connectionStatusChanged(boolean connected);

}
