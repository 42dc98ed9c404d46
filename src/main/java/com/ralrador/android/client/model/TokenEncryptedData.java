package com.ralrador.android.client.model;

/**
 * A payload encrypted with a token (Token.encryptPayload): the V3 ciphertext, the OTP of the
 * counter that keyed it and the token's id.
 */
public class TokenEncryptedData {
	private byte[] data;
	private String otp;
	private String tokenId;

	public TokenEncryptedData() {
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
}
