package com.ralrador.android.client.model;

/**
 * Holds the push token and its nonce. Both start as empty strings, not null.
 */
public class PushInfo{
	
	/**
	 * push token of the app
	 **/
	private String mAppPushToken = "";
	
	/**
	 * nonce associated with the push token
	 **/
	private String mAppPushNonce = "";
	
	public PushInfo(){
		
	}
	
	public String getAppPushToken() {
		return mAppPushToken;
	}
	public void setAppPushToken(String mAppPushToken) {
		this.mAppPushToken = mAppPushToken;
	}
	
	public String getAppPushNonce() {
		return mAppPushNonce;
	}
	public void setAppPushNonce(String mAppPushNonce) {
		this.mAppPushNonce = mAppPushNonce;
	}
}
