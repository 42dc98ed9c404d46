/*
 * Computes a 32-byte SHA-256 digest, with LibCrypto when MascClientApi.FIPS_MODE is set and with
 * Bouncy Castle's SHA256Digest otherwise.
 */
package com.ralrador.android.client;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.evbebex.LibCrypto;

/**
 * Perform SHA256 cryptography using the correct crypto depending on FIPS mode.
 *
 */
public class SHA256Crypto {

	public byte[] getHash(byte[] message)
	{
		byte[] output = null;
		if(MascClientApi.FIPS_MODE)
		{
			LibCrypto tester = new LibCrypto();
			output = tester.SHA256(message);
		}
		else
		{
			// The digest is 32 bytes, so doFinal fills the whole array.
			output = new byte[32];
			SHA256Digest digestSha256 = new SHA256Digest();
			digestSha256.update(message, 0, message.length);
			digestSha256.doFinal(output, 0);
			
		}
		return output;
	}
}
