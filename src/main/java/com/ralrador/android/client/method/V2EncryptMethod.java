/*
 * Pairs the DesPkcs5Crypto helper with a 24-byte key and an 8-byte IV taken from the salt.
 */
package com.ralrador.android.client.method;

import com.ralrador.android.client.DesPkcs5Crypto;

/**
 *
 * V2 encrypt implementation:
 *
 *
 */
public class V2EncryptMethod extends EncryptMethod {

    public V2EncryptMethod(){
        crypto = new DesPkcs5Crypto();
    }

    @Override
    public void initKeyIV(byte[] salt, byte[] passwordHash) {
        // The key is the first 20 hash bytes followed by salt bytes 0–3. The IV is salt bytes
        // 12–19. Both the hash and the salt need at least 20 bytes, or arraycopy throws.
        key = new byte[24];
        System.arraycopy(passwordHash, 0, key, 0, 20);
        System.arraycopy(salt, 0, key, 20, 4);

        iv = new byte[8];
        System.arraycopy(salt, 12, iv, 0, 8);
    }



}
