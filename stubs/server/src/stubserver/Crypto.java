// Replacement for the product's provisioning, sync and file servers, for local runs only:
// the token arithmetic and the envelopes that the app's client side uses (HOTP, the OCRA-like
// TOTP challenge, PBKDF2/AES credential, V2/V3 payload envelope, gzip).
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for the stub server's token checks and payload envelopes. hmac (HMAC-SHA1) over
 * be8's big-endian eight-byte counter feeds truncate, which gives the six-digit codes of hotp and
 * ocra. A 40-byte secret is split by part: its first half keys the codes and its second half feeds
 * envelope, whose salt and password pair cipher turns into a 3DES or AES key and IV. wrapSecret,
 * random, sha, hex, gzip and gunzip stand alone, and RND is shared with C2dm for registration ids.
 */
final class Crypto {
    static final SecureRandom RND = new SecureRandom();

    static byte[] hmac(byte[] key, byte[] msg) {
        try {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(new SecretKeySpec(key, "HmacSHA1"));
            return m.doFinal(msg);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] be8(long c) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) { b[i] = (byte) c; c >>= 8; }
        return b;
    }

    /** RFC 4226 dynamic truncation to six digits, as MascClientApi.getOtpfromHmac. */
    static String truncate(byte[] h) {
        int o = h[19] & 0xf;
        int code = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format("%06d", code % 1000000);
    }

    static byte[] part(byte[] secret, int i) {
        if (secret.length != 40) return secret;
        byte[] p = new byte[20];
        System.arraycopy(secret, 20 * i, p, 0, 20);
        return p;
    }

    static String hotp(byte[] secret, long c) { return truncate(hmac(part(secret, 0), be8(c))); }

    /** TOTP code of the VALIDATE request: suite, 0x00, nonce, 8-byte time step (ProvisionAgent). */
    static String ocra(byte[] secret, String suite, String nonce, long step) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.writeBytes(suite.getBytes());
        m.write(0);
        m.writeBytes(nonce.getBytes());
        m.writeBytes(be8(step));
        return truncate(hmac(part(secret, 0), m.toByteArray()));
    }

    /** Key material of an envelope at counters c and c+1: {salt, passwordHash} of EncryptMethod. */
    static byte[][] envelope(byte[] secret, long c) {
        byte[] s = part(secret, 1);
        return new byte[][] { hmac(s, be8(c)), hmac(s, be8(c + 1)) };
    }

    /** V3 (AES-128-CBC) or V2 (3DES-CBC) of the client's EncryptMethod. */
    static byte[] cipher(boolean encrypt, String version, byte[][] k, byte[] data) throws Exception {
        byte[] salt = k[0], pw = k[1];
        Cipher c;
        if ("2".equals(version)) {
            byte[] key = new byte[24];
            System.arraycopy(pw, 0, key, 0, 20);
            System.arraycopy(salt, 0, key, 20, 4);
            byte[] iv = new byte[8];
            System.arraycopy(salt, 12, iv, 0, 8);
            c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
        } else {
            byte[] key = new byte[16];
            System.arraycopy(pw, 0, key, 0, 16);
            byte[] iv = new byte[16];
            System.arraycopy(salt, salt.length - 16, iv, 0, 16);
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return c.doFinal(data);
    }

    /** The credential's CipherValue: IV followed by AES-128-CBC under PBKDF2-HMAC-SHA1(code). */
    static byte[] wrapSecret(byte[] secret, String code, byte[] salt, int iter) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = f.generateSecret(new PBEKeySpec(code.toCharArray(), salt, iter, 128)).getEncoded();
        byte[] iv = random(16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(secret);
        byte[] out = new byte[16 + enc.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(enc, 0, out, 16, enc.length);
        return out;
    }

    static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    static byte[] sha(String alg, byte[] d) {
        try { return MessageDigest.getInstance(alg).digest(d); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] gzip(byte[] d) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(bo)) { g.write(d); }
        return bo.toByteArray();
    }

    static byte[] gunzip(byte[] d) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(d))) { return in.readAllBytes(); }
    }
}
