/*
 * Contract for checking whether a server can be reached and telling registered connection
 * observers about it. pingServer may throw DvException.
 */
package com.ralrador.android.client.interfaces;

import com.ralrador.android.client.DvException;

public interface IServerStatus {
	
	public void pingServer() throws DvException;
	
	public void addVaultConnObserver(IVaultConnectionObserver vaultConnObserver);
	
	public void removeVaultConnectionObserver(IVaultConnectionObserver vaultConnObserver);

	public boolean isServerConnected();
	
	public void setUrl(String url);
	
	public long getLastPingTime();
	
	public void setCoverage(boolean coverage);
}
