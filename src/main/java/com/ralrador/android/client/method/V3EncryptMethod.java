/*
 * Pairs the AesPkcs5Crypto helper with a 16-byte key cut from the password hash and an IV taken
 * from the end of the salt.
 */
package com.ralrador.android.client.method;

import com.ralrador.android.client.AesPkcs5Crypto;

/**
 * V3 encrypt implementation:
 *
 */
public class V3EncryptMethod extends EncryptMethod {

    int keyLen = 16;
    int ivLen = 16;

    public V3EncryptMethod() {
        crypto = new AesPkcs5Crypto();
        // The IV length comes from the helper, so the default of 16 is replaced at construction.
        ivLen = crypto.getIvLen();
    }

    @Override
    public void initKeyIV(byte[] salt, byte[] passwordHash) {

        key = new byte[keyLen];
        System.arraycopy(passwordHash, 0, key, 0, keyLen);

        iv = new byte[ivLen];
        // Example: with a 32-byte salt and a 16-byte IV, bytes 16–31 are copied. A salt shorter
        // than ivLen throws.
        System.arraycopy(salt, salt.length - ivLen, iv, 0, ivLen);
    }


}
