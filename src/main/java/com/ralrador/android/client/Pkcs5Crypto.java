/*
 * Declares a byte-array cipher contract: initialized with key bytes and mode or salt, then
 * encrypts, decrypts, reports IV length.
 */
package com.ralrador.android.client;

import org.bouncycastle.crypto.DataLengthException;

public interface Pkcs5Crypto	
{ 
	public byte[] encrypt(byte[] data);
	public  byte[] decrypt(byte[] data) throws DataLengthException;
	public  int getIvLen();
	public void init(byte[] in,int len,byte[] keyBytes,String mode);
	public void init(byte[] in, byte[] salt);
}
