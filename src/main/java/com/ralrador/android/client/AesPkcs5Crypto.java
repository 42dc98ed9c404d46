/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a 16-byte key, which is either
 * given directly or derived from a password, salt and iteration count. MascClientApi.FIPS_MODE
 * splits keying, encryption and decryption in two. In FIPS mode the key is kept in mKey and the IV
 * in iv, and LibCrypto does the work. Otherwise the key and IV are packed into param, and each
 * call builds a Bouncy Castle padded CBC cipher over engine. Each init path fills only the state
 * for the current mode, so the mode must be the same when keying and when encrypting or
 * decrypting.
 */
package com.ralrador.android.client;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.evbebex.LibCrypto;

public class AesPkcs5Crypto implements Pkcs5Crypto {

    /**
     * Derived key length in bits, passed to generateDerivedParameters; it matches keyLen bytes,
     * since 128 / 8 = 16.
     */
    private static final int keySize = 128;
    private static final int keyLen = 16; // New safe key length for AES is at
    // least 128 bits.
    private static final int ivSize = 16; // The IV needs to be 128 bits,
    // because it's acting as the first
    // block in the chain.

    private byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, };

    /**
     * Default IV, used by the password constructor and by init(key) until an init call supplies
     * another one.
     */
    private byte[] iv = { 0x5d, (byte) 0xd4, (byte) 0xcb, (byte) 0xfc,
            (byte) 0x96, (byte) 0xf5, 0x45, 0x3b, 0x5d, (byte) 0xd4,
            (byte) 0xcb, (byte) 0xfc, (byte) 0x96, (byte) 0xf5, 0x45, 0x3b };

    /**
     * Default iteration count for key derivation; init(salt, count, iv, password) replaces it.
     */
    private int count = 10;

    /**
     * Raw AES engine shared by every classic call; each call wraps it in a fresh CBC and padding
     * layer.
     */
    private BlockCipher engine;
    /**
     * Key and IV for non-FIPS mode; it stays null until a non-FIPS init runs.
     */
    private ParametersWithIV param;
    /**
     * Key bytes for FIPS mode, at most keyLen long when set through init(key, iv).
     */
    private byte[] mKey;
    public AesPkcs5Crypto() {
        engine = new AESFastEngine();
    }

    public AesPkcs5Crypto(String password) {
        engine = new AESFastEngine();
        
        if (MascClientApi.FIPS_MODE) {

            mKey = new byte[keyLen];
            
            LibCrypto libCrypto = new LibCrypto();
            
            // Generate out of the password.
            if (password == null) {
                throw new NullPointerException("Error: password is null");
            }        

            if (mKey == null){
                throw new NullPointerException("Error: mKey is null");
            }
           
            
            // Writes the derived key into the keyLen-byte mKey buffer; param is not set on this
            // path.
            libCrypto.PKCS5PBKDF2HMACSHA1(password, salt, count, mKey);

        } else {

            PBEParametersGenerator pGen = new PKCS5S2ParametersGenerator();
            pGen.init(
                PBEParametersGenerator.PKCS5PasswordToBytes(password
                .toCharArray()), salt, count);

            // Bouncy Castle's PKCS5S2 generator runs PBKDF2 over the password bytes, and keySize
            // bits of its output become the AES key, paired with the default iv.
            param = new ParametersWithIV(pGen.generateDerivedParameters(keySize), iv);
        }

    }

    public AesPkcs5Crypto(byte[] key) {
        engine = new AESFastEngine();
        init(key);
    }

    public AesPkcs5Crypto(byte[] salt, int count, byte[] iv, String password) {
        engine = new AESFastEngine();
        init(salt, count, iv, password);
    }

    @Override
    public void init(byte[] salt, int count, byte[] iv, String password) {
        // Stores salt, iv and count first, so getSalt, getIv and getCount report them whichever
        // mode runs below.
        this.salt = salt;
        this.iv = iv;
        this.count = count;
        
        if (MascClientApi.FIPS_MODE) {
            

            mKey = new byte[keyLen];

            LibCrypto libCrypto = new LibCrypto();

            // Generate out of the password.
            if (password == null) {
                throw new NullPointerException("Error: password is null");
            }
            
            if (mKey == null) {
                throw new NullPointerException("Error: mKey is null");
            }
            
            if (salt == null) {
                throw new NullPointerException("Error: salt is null");
            }

            libCrypto.PKCS5PBKDF2HMACSHA1(password, salt, count, mKey);

        } else {
            
            PBEParametersGenerator pGen = new PKCS5S2ParametersGenerator();
            pGen.init(
                PBEParametersGenerator.PKCS5PasswordToBytes(password
                .toCharArray()), salt, count);
            param = new ParametersWithIV(pGen.generateDerivedParameters(keySize), iv);

        }
    }

    public void init(byte[] key) {
        // Reuses the current iv field, which holds the default table or whatever the last init
        // stored.
        init(key, iv);
    }

    @Override
    public void init(byte[] key, byte[] pIv) {
        mKey = key;
        // Keys longer than keyLen are cut to their first 16 bytes, so a 32-byte key keeps bytes 0
        // to 15; a shorter key is kept as it is.
        if (mKey.length > keyLen){
            mKey = new byte[keyLen];
            System.arraycopy(key, 0, mKey, 0, keyLen);
        }
 
        if (MascClientApi.FIPS_MODE) {
            this.iv = pIv;
        } else {
            // Reads keyLen bytes of key from offset 0, so key must hold at least 16 bytes here;
            // mKey is not used on this path.
            param = new ParametersWithIV(new KeyParameter(key, 0, keyLen), pIv);
        }
    }

    @Override
    public byte[] encrypt(byte[] plainText) {

        byte[] result = null;

        if(MascClientApi.FIPS_MODE)
        {   // FIPS mode: encrypt through the native library
            // Null input returns null only in FIPS mode; classicEncrypt reads plainText.length
            // directly.
            if(plainText == null)
                return null;
            LibCrypto libCrypto = new LibCrypto();
            result = libCrypto.AESEncrypt(plainText, mKey,iv);
        } 
        else 
        {   // This is a regular non-FIPS mode cycle
            result = classicEncrypt(plainText);
        }
        return result;
    }  

    private byte[] classicEncrypt(byte[] plainText) {

        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
        cipher.init(true, param);
        // With padding, the output is rounded up to a whole block, plus one extra block on an
        // exact multiple: 20 bytes give 32, and 16 bytes also give 32.
        byte[] cipherText = new byte[cipher.getOutputSize(plainText.length)];

        int ctLength = cipher.processBytes(plainText, 0, plainText.length,
            cipherText, 0);

        try {
            ctLength += cipher.doFinal(cipherText, ctLength);
        } catch (InvalidCipherTextException e) {
        } catch (IllegalStateException e) {
        } catch (DataLengthException e) {
        }

        // Returns the whole buffer as sized by getOutputSize.
        return cipherText;

    }

    @Override
    public byte[] decrypt(byte[] cipherText) throws DataLengthException {

        byte[] result = null;

        if(MascClientApi.FIPS_MODE)
        {   // FIPS mode: decrypt through the native library
            if(cipherText == null)
                return null;
            LibCrypto libCrypto = new LibCrypto();
            result = libCrypto.AESDecrypt(cipherText, mKey, iv);
        } 
        else 
        {   // This is a regular non-FIPS mode cycle
            result = classicDecrypt(cipherText);

        }
        return result;
    }

    private byte[] classicDecrypt(byte[] cipherText) throws DataLengthException {

        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
        cipher.init(false, param);
        // The buffer is sized before padding is removed; doFinal then reports the real length, so
        // 32 cipher bytes of a 20-byte message leave ptLength at 20.
        byte[] plainText = new byte[cipher.getOutputSize(cipherText.length)];
        int ptLength = cipher.processBytes(cipherText, 0, cipherText.length, plainText, 0);

        try {
            ptLength += cipher.doFinal(plainText, ptLength);
        } catch (InvalidCipherTextException e) {
            // A failed padding check is rethrown as DataLengthException, the one exception decrypt
            // declares.
            throw new DataLengthException("Error: invalid cipher text");
        } catch (IllegalStateException e) {
        }

        // Prevent usage of extra 0x00 at the end of the decrypted data.
        byte[] plain = new byte[ptLength];
        System.arraycopy(plainText, 0, plain, 0, ptLength);

        // Clean up raw data.
        for (int i = 0; i < ptLength; ++i) {
            plainText[i] = 0;
        }

        return plain;

    }

    public byte[] getSalt() {
        // Returns the stored array itself, so changes the caller makes reach this object.
        return salt;
    }

    public byte[] getIv() {
        return iv;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int getIvLen() {
        // Always 16, whatever the length of the iv passed to init.
        return ivSize;
    }

}
