package com.ralrador.android.client;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.evbebex.LibCrypto;

/**
 * Perform SHA1 cryptography using the correct crypto depeding on FIPS mode.
 *
 */
public class SHA1Crypto {

	/**
	 * FIPS mode hashes through OpenSSL; otherwise Bouncy Castle computes the 20-byte SHA-1 digest.
	 */
	public byte[] getHash(byte[] message)
	{
		byte[] output = null;
		if(MascClientApi.FIPS_MODE)
		{
			LibCrypto tester = new LibCrypto();
			output = tester.SHA1(message);
		}
		else
		{
			output = new byte[20];
			SHA1Digest digestSha1 = new SHA1Digest();
			digestSha1.update(message, 0, message.length);
			digestSha1.doFinal(output, 0);
			
		}
		return output;
	}
}
