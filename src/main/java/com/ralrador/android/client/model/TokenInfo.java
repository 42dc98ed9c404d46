package com.ralrador.android.client.model;

/**
 * One stored credential as listed from the token database: its id and service, without secrets.
 */
public class TokenInfo {
	private String tokenId;
	private String service;

	public TokenInfo() {
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public void setService(String service) {
		this.service = service;
	}
}
