package com.ralrador.android.client;

import com.ralrador.android.client.method.V3EncryptMethod;
import com.ralrador.android.client.model.TokenEncryptedData;

// Token class: Wrapper class for digital vault

/*
This class represents a token in the DigitalVault. It abstracts the information 
from the token into a number of simple to use attributes.
*/
public class Token {

    /**
     * These values match getTypeByName, and isTotp treats 2 and 3 as time based.
     */
    public static final byte TOKEN_TYPE_COTP_ENC = 0;
    public static final byte TOKEN_TYPE_COTP = 1;
    public static final byte TOKEN_TYPE_TOTP_ENC = 2;
    public static final byte TOKEN_TYPE_TOTP = 3;

    String tokenId;
    long count;
    byte[] secret;
    String service;
    boolean passFlag;
    int timestep;
    byte type;
    String user = "";
    String url = "";
    long countDelta = 0;

    private byte[] curHmac = null;
    private byte[] curHmac2 = null;
    private String curOtp = null;

    /**
     * Names are compared exactly, and any other name yields 0, the same as "ctop-enc".
     */
    static byte getTypeByName(String type) {
        byte t = 0;
        if (type.equals("ctop-enc")) {
            t = TOKEN_TYPE_COTP_ENC;
        } else if (type.equals("ctop")) {
            t = TOKEN_TYPE_COTP;
        } else if (type.equals("totp-enc")) {
            t = TOKEN_TYPE_TOTP_ENC;
        } else if (type.equals("totp")) {
            t = TOKEN_TYPE_TOTP;
        }
        return t;
    }
    
	/**
	Creates an empty token.
*/
    Token() {
    }

    /**
     * The secret array is copied, so later changes to the caller's array do not reach the token. A
     * null secret throws NullPointerException.
     */
    Token(String tokeidId, long count, byte[] secret, String service, boolean passwordFlag, String type, int timeStep) {
        this.tokenId = tokeidId;
        this.count = count;
        this.secret = new byte[secret.length];
        this.service = service;
        this.passFlag = passwordFlag;
        this.type = getTypeByName(type);
        this.timestep = timeStep;
        System.arraycopy(secret, 0, this.secret, 0, secret.length);
    }

	/**
	Gets the tokeid attribute  of the Token object
	@return The tokeidId value
*/
    public String getTokenId() {
        return tokenId;
    }

	/**
	 Gets the service of the Token object
	@return The service value
	*/
    public String getService() {
        return service;
    }

	/**
	 Gets the passwordFlag of the Token object
	@return The passwordFlag value
	*/
    boolean getPasswordFlag() {
        return passFlag;
    }

	/**
	 Sets the timestep of the Token object
	@param timestepVal The timestep value
	*/
    void setTimestep(int timestepVal) {
        timestep = timestepVal;
    }

    public int getTimestep() {
        return timestep;
    }

	/**
	 Gets the tokenType        of the Token object
	@return The tokenType value
	*/
    public byte getTokenType() {
        return type;
    }

	/**
	 Gets the user of the Token object
	@return The user value
	*/
    public String getUser() {
        return user;
    }

    void setUser(String username) {
        this.user = username;
    }
    void setUrl(String urlVal) {
        url = urlVal;
    }

	/**
	 Gets the url of the Token object
	@return The url value
	*/
    String getUrl() {
        return url;
    }

	/**
	 Gets the count of the Token object
	@return The count value
	*/
    public long getCount() {
        return count;
    }

	/**
	 Gets the secret of the Token object
	@return The secret value
	*/
    public byte[] getSecret() {
        // Returns the internal array itself, not a copy.
        return secret;
    }

/**
 Increases the count of the Token object by one
*/
    void increaseCount() {
        count = count + 1;
    }

/**
 Decreases the count of the Token object
@param  nCount The amount to subtract
*/
    void subCount(int nCount) {
        // countDelta is not updated, so rollbackCount does not undo this change.
        count = count - nCount;
    }

	/**
	 Gets the hashData of the Token object
	@return The hashData value
	*/
    public byte[] getHashData() {
        SHA1Crypto oSHA1Crypto = new SHA1Crypto();
        byte[] data = oSHA1Crypto.getHash(secret);
        return data;
    }

	/**
	isTotp attribute of the Token object
	@return The totp value
	*/
    public boolean isTotp() {
        return type == 2 || type == 3;
    }

/**
	The generateOtp method allows 
	an application to generate an otp using the current token.
@param forceCOTP force a counter based otp
@return String ret : The completed one time password
*/
    public String generateOtp(boolean forceCOTP) throws DvException {
        // The new count is read back from the stored token, and the distance it moved is recorded
        // so rollbackCount can undo it. Clearing the cached keys and OTP makes decryptPayload fail
        // until encryptPayload runs again.
        MascClientApi masc = MascClientApi.getSingleton(null);
        String otp = masc.generateOtp(tokenId, forceCOTP);
        Token t = masc.getToken(tokenId);
        long oldCount = this.count;
        this.count = t.getCount();
        this.countDelta = count - oldCount;
        curHmac = null;
        curHmac2 = null;
        curOtp = null;
        return otp;
    }

    /**
     * Only a positive delta is undone, and only once, because the delta is reset afterwards.
     */
    public void rollbackCount() {
        if (countDelta > 0) {
            count = count - countDelta;
            countDelta = 0;
        }
    }

    public void syncToken() throws DvException {
        MascClientApi masc = MascClientApi.getSingleton(null);
        TokenManager tm = TokenManager.getInstance();
        masc.syncToken(tm.getProvisionURL(), tokenId);
    }

    /**
     * Two separate HMAC calls produce the two keys. With a 40 byte HMAC, bytes 0-19 of the first
     * HMAC derive the OTP, and bytes 20-39 of each HMAC become the crypto keys. With any other
     * length, each whole HMAC is used instead.
     */
    public TokenEncryptedData encryptPayload(byte[] payload) throws DvException {
        TokenEncryptedData res = new TokenEncryptedData();
        MascClientApi masc = MascClientApi.getSingleton(null);
        byte[] hmac = masc.generateHmac(tokenId);
        byte[] hmac2 = masc.generateHmac(tokenId);
        byte[] otpKey = hmac;
        byte[] cryptoKey = hmac;
        byte[] cryptoKey2 = hmac2;
        // A 40 byte HMAC holds the otp part followed by the crypto part
        if (hmac.length == 40) {
            otpKey = new byte[20];
            cryptoKey = new byte[20];
            cryptoKey2 = new byte[20];
            System.arraycopy(hmac, 0, otpKey, 0, 20);
            System.arraycopy(hmac, 20, cryptoKey, 0, 20);
            System.arraycopy(hmac2, 20, cryptoKey2, 0, 20);
        }
        V3EncryptMethod em = new V3EncryptMethod();
        byte[] pl = em.encrypt(cryptoKey, cryptoKey2, payload);
        // decryptPayload checks against and decrypts with these cached values, so decryption works
        // only on this instance after an encrypt.
        curHmac = cryptoKey;
        curHmac2 = cryptoKey2;
        curOtp = MascClientApi.getOtpfromHmac(otpKey);
        res.setData(pl);
        res.setOtp(curOtp);
        res.setTokenId(tokenId);
        return res;
    }

    public byte[] decryptPayload(TokenEncryptedData payload) throws DvException {
        byte[] res;
        if (payload.getTokenId() == null) {
            throw new DvException(4352);
        } else if (curOtp == null || payload.getOtp() == null || !curOtp.equals(payload.getOtp())) {
            throw new DvException(34305);
        } else {
            V3EncryptMethod em = new V3EncryptMethod();
            res = em.decrypt(curHmac, curHmac2, payload.getData());
        }
        return res;
    }
}
