/*
 * Template for symmetric encryption. Encrypt and decrypt both have the subclass fill key and iv
 * from a salt and a password hash, then initialise the crypto helper with them and run it.
 */
package com.ralrador.android.client.method;

import com.ralrador.android.client.Pkcs5Crypto;

/**
 * Base for encryption methods; subclasses derive key and IV and choose the cipher.
 */
public abstract class EncryptMethod {
    /**
     * Stays null unless a subclass constructor assigns it, and then encrypt and decrypt both
     * return null.
     */
    Pkcs5Crypto crypto = null;

    byte[] iv;
    byte[] key;


    public final byte[] encrypt(byte[] salt, byte[] passwordHash,
                                       byte[] bytesToEncrypt) {

        if(crypto == null){
            return null;
        }

        // Key and IV are recomputed on every call, so the fields hold only the values from the
        // most recent call.
        initKeyIV(salt, passwordHash);
        crypto.init(key, iv);

        return crypto.encrypt(bytesToEncrypt);
    }

    public final byte[] decrypt(byte[] salt, byte[] passwordHash,
                                       byte[] bytesToEncrypt) {

        if(crypto == null){
            return null;
        }

        initKeyIV(salt, passwordHash);
        crypto.init(key, iv);

        return crypto.decrypt(bytesToEncrypt);
    }

    public abstract void initKeyIV(byte[] salt, byte[] passwordHash);

}
