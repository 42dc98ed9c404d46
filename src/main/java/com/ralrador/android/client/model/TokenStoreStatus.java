/*
 * Carries one ready flag, false until setReady(true) is called.
 */
package com.ralrador.android.client.model;

public class TokenStoreStatus{

	private boolean isReady;
	
	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}
	public boolean isReady() {
		return isReady;
	}
}
