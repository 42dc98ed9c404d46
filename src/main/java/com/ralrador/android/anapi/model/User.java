package com.ralrador.android.anapi.model;

/**
 * The vault's owner as the page reads it: {id, loginName, displayName}.
 */
public class User {

	private String id;
	private String loginName;
	private String displayName;

	public void setId(String id) {
		this.id = id;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
