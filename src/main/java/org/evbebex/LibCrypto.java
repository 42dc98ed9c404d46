/*
 * Declares native instance methods, named for AES, HMAC, SHA digests, PBKDF2 and a FIPS mode
 * switch, whose bodies come from native code; each call throws UnsatisfiedLinkError unless a
 * library supplying them has been loaded.
 */
package org.evbebex;

public class LibCrypto {

    public native byte[] AESDecrypt(byte[] key, byte[] iv, byte[] cipherText);

    public native byte[] AESDecryptWithKey(byte[] key, byte[] cipherText);

    public native byte[] AESEncrypt(byte[] key, byte[] iv, byte[] plainText);

    public native byte[] AESEncryptWithKey(byte[] key, byte[] plainText);

    public native int FIPSModeSet(int mode);

    public native byte[] HMACwithSHA1(byte[] key, byte[] data);

    public native byte[] HMACwithSHA256(byte[] key, byte[] data);

    /**
     * The caller supplies the result array and gets back an int rather than bytes.
     */
    public native int PKCS5PBKDF2HMACSHA1(String password, byte[] salt, int iterations, byte[] result);

    public native int PKCS5PBKDF2HMACSHA256(String password, byte[] salt, int iterations, byte[] result);

    public native byte[] SHA1(byte[] msg);

    public native byte[] SHA256(byte[] msg);
}
