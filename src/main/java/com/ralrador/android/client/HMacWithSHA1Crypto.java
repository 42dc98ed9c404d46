/*
 * Computes an HMAC-SHA1 of the stored message under the stored key, through LibCrypto when
 * MascClientApi.FIPS_MODE is set and through BouncyCastle otherwise.
 */
package com.ralrador.android.client;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.evbebex.LibCrypto;

class HMacWithSHA1Crypto {
	private byte[] mKey;
	private byte[] mMsg;

	public HMacWithSHA1Crypto(byte[] msg, byte[] key) {
		this.mMsg = msg;
		this.mKey = key;
	}

	public byte[] generate() {
		byte[] result;
		
		if(MascClientApi.FIPS_MODE)
		{
			LibCrypto nLibCrypto = new LibCrypto();
			result = nLibCrypto.HMACwithSHA1(this.mMsg, this.mKey);
		}
		else {
			// A fresh HMac is built on each call, so generate can be repeated; this path returns
			// 20 bytes, the SHA-1 digest size.
			HMac mac = new HMac(new SHA1Digest());
			mac.init(new KeyParameter(this.mKey));
			mac.update(this.mMsg, 0, this.mMsg.length);
			result = new byte[mac.getMacSize()];
			mac.doFinal(result, 0);
		}
		
		return result;
	}
}
