/*
 * Encrypts and decrypts bytes with triple DES (DESede) in CBC mode with PKCS7 padding, using
 * Bouncy Castle. The key and IV in param come either from a password through PKCS#5 scheme 2 with
 * a salt and iteration count, or from raw key bytes. A keyed constructor or an init call must set
 * param before encrypt or decrypt. Each call wraps the one engine in a fresh CBC and padding
 * cipher.
 */
package com.ralrador.android.client;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class DesPkcs5Crypto implements Pkcs5Crypto {

	// placeholder salt
	private byte salt[] = { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
			0x0, 0x0 };
	private byte[] iv = { 0x5D, (byte) 0xD4, (byte) 0xCB, (byte) 0xFC,
			(byte) 0x96, (byte) 0xF5, 0x45, 0x3B };
	private int count = 10;

	/**
	 * 24 bytes is the 192-bit three-key length DESede takes, matching the 192 bits derived from a
	 * password.
	 */
	public static final int keyLen = 24;
	public static final int _ivLen = 8;

	public DesPkcs5Crypto() {

	}

	public DesPkcs5Crypto(byte salt[], int count, byte _iv[], String pwd) {
		init(salt, count, _iv, pwd);
	}

	public DesPkcs5Crypto(String pwd) {
		PBEParametersGenerator pbeGen = new PKCS5S2ParametersGenerator();
		pbeGen.init(PBEParametersGenerator.PKCS5PasswordToBytes(pwd
				.toCharArray()), salt, count);
		// Field initializers have already run, so this derives the key with the default salt,
		// count and IV.
		param = new ParametersWithIV(pbeGen.generateDerivedParameters(192), iv);
	}

	public DesPkcs5Crypto(byte keyData[]) {
		init(keyData);
	}

	private ParametersWithIV param;

	private BlockCipher engine = new DESedeEngine();

	@Override
	public void init(byte salt[], int count, byte iv[], String pwd) {
		this.salt = salt;
		this.iv = iv;
		this.count = count;

		PBEParametersGenerator pbeGen = new PKCS5S2ParametersGenerator();
		pbeGen.init(PBEParametersGenerator.PKCS5PasswordToBytes(pwd
				.toCharArray()), salt, count);
		param = new ParametersWithIV(pbeGen.generateDerivedParameters(192), iv);
	}

	public void init(byte keyData[]) {
		// Reuses the iv field, which stays the default IV unless an earlier password init replaced
		// it.
		init(keyData, iv);
	}

	@Override
	public void init(byte keyData[], byte iv[]) {
		// Only the first keyLen bytes of keyData are used, and a shorter array fails in
		// KeyParameter. The iv field is not updated here, so getIV may differ from the IV in
		// param.
		param = new ParametersWithIV(
				new KeyParameter(keyData, 0, keyLen), iv);
	}

	@Override
	public byte[] encrypt(byte[] data) {
		BlockCipher cipher = engine;

		PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(cipher));
		pbbc.init(true, param);

		// The size includes padding: 5 input bytes give 8, and 8 bytes give 16, since PKCS7 adds a
		// whole block to full-block input.
		byte[] encryptedData = new byte[pbbc.getOutputSize(data.length)];

		int processLen = pbbc.processBytes(data, 0, data.length, encryptedData, 0);
		try {
			pbbc.doFinal(encryptedData, processLen);
		} catch (InvalidCipherTextException e) {
		} catch (IllegalStateException e) {
		} catch (DataLengthException e) {
		}

		return encryptedData;

	}

	@Override
	public byte[] decrypt(byte[] data) throws DataLengthException {
		BlockCipher cipher = engine;

		PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(cipher));
		pbbc.init(false, param);

		byte[] cleanedData = new byte[pbbc.getOutputSize(data.length)];

		int processLen = pbbc.processBytes(data, 0, data.length, cleanedData, 0);
		int doFinalLen = 0;
		try {
			doFinalLen = pbbc.doFinal(cleanedData, processLen);
		} catch (InvalidCipherTextException e) {
			// Bad padding, as from a wrong key or IV, reaches callers as DataLengthException.
			throw new DataLengthException(e.getMessage());
		} catch (IllegalStateException e) {
		}
		// For decryption getOutputSize is only an upper bound, so the result keeps just the bytes
		// written, with padding already stripped by doFinal.
		byte[] finalData = new byte[processLen + doFinalLen];
		System.arraycopy(cleanedData, 0, finalData, 0, finalData.length);

		// wipe the plain text from the working buffer
		for (int i = 0; i < finalData.length; i++) {
			cleanedData[i] = 0;
		}

		return finalData;
	}

	public byte[] getSalt() {
		return salt;
	}

	public byte[] getIV() {
		return iv;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int getIvLen() {
		return _ivLen;
	}

}
