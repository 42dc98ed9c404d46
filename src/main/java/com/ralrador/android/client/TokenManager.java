/*
 * Process-wide singleton that forwards token, password and customer-data calls to a MascClientApi,
 * adding the provisioning URL it stores itself. getInstance creates it lazily, and init must run
 * before the delegating methods because masc is null until then. provisionToken and
 * Token.syncToken pass whatever URL setProvisionURL last stored, or null if it was never called.
 */
package com.ralrador.android.client;

import android.content.Context;

import com.ralrador.android.client.model.TokenInfo;

// TokenManager class: Wrapper class for digital vault

public class TokenManager {
	private static TokenManager instance = null;
    private MascClientApi masc;
    private String provisionURL;

    private TokenManager() {

    }


    public static TokenManager getInstance() {
    	// Created on the first call; each later call returns the same object.
    	if (instance == null) {
    		instance = new TokenManager();
    	}
    	return instance;
    }

    public void init(Context ctx) {
        // Calling init again replaces masc with the singleton returned for the new Context.
        masc = MascClientApi.getSingleton(ctx);
    }


    public TokenInfo[] getTokenInfoList() {
        return masc.getTokenInfoList();
    }

    public String getProvisionURL() {
        return provisionURL;
    }

    public void setProvisionURL(String url) {
        provisionURL = url;
    }

    public boolean verifyPassword(String pass) throws DvException {
        return masc.checkPassword(pass);
    }

    public boolean provisionToken(String activationCode, String pass) throws DvException {
        return masc.provisionToken(provisionURL, activationCode, pass);
    }

    public void deleteToken(String tokenId) {
        masc.deleteToken(tokenId);
    }

    public void changePassword(String oldPass, String newPass) throws DvException {
        masc.changePassword(oldPass, newPass);
    }

    public boolean isTokenStoreExist() {
        return masc.isTokenStoreExist();
    }

    public Token[] getTokenList() throws DvException {
        return masc.getTokenList();
    }

    /**
     * Static, so it needs neither getInstance nor init; the Context goes straight to
     * MascClientApi.
     */
    public static void deleteTokenStore(Context ctx) {
        MascClientApi.deleteTokenStore(ctx);
    }

    public void setPasswordCache(String password) {
        masc.setPasswordCache(password);
    }

    public byte[] getCustomerData(String keyname) throws DvException {
        return masc.getCustomerData(keyname);
    }

    public void setCustomerData(String keyname, byte[] data) throws DvException {
        masc.setCustomerData(keyname, data);
    }

    public void removeCustomerData(String keyname) throws DvException {
        masc.removeCustomerData(keyname);
    }

}
