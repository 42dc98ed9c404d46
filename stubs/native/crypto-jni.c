/*
 * Stand-in for the app's native crypto library (libcrypto-jni), which the first commit lacks.
 * It implements the natives of org.evbebex.LibCrypto that the app calls, by handing on to the
 * system's OpenSSL. Arguments come in the order the callers pass them: AesPkcs5Crypto passes
 * (data, key, iv), HMacWithSHA1Crypto passes (message, key). FIPSModeSet cannot switch a FIPS
 * module on here; it answers 1 when a known-answer self test of these algorithms passes, else 0.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

/* The bytes of a Java array, or NULL with a NullPointerException pending. */
static jbyte *bytes(JNIEnv *env, jbyteArray a, jsize *len)
{
    if (a == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), NULL);
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, a);
    return (*env)->GetByteArrayElements(env, a, NULL);
}

static void release(JNIEnv *env, jbyteArray a, jbyte *b)
{
    if (b != NULL)
        (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

static jbyteArray array(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) b);
    return out;
}

static const EVP_CIPHER *aes_cbc(int keylen)
{
    switch (keylen) {
    case 16: return EVP_aes_128_cbc();
    case 24: return EVP_aes_192_cbc();
    case 32: return EVP_aes_256_cbc();
    default: return NULL;
    }
}

/* AES-CBC with PKCS#7 padding; the result length, or -1 on a bad key, IV or padding. */
static int aes(int enc, const unsigned char *in, int inlen, const unsigned char *key, int keylen,
               const unsigned char *iv, int ivlen, unsigned char *out)
{
    const EVP_CIPHER *cipher = aes_cbc(keylen);
    int len = -1, fin;
    if (cipher == NULL || ivlen != 16)
        return -1;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    if (ctx != NULL && EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc)
            && EVP_CipherUpdate(ctx, out, &len, in, inlen)
            && EVP_CipherFinal_ex(ctx, out + len, &fin))
        len += fin;
    else
        len = -1;
    EVP_CIPHER_CTX_free(ctx);
    return len;
}

static jbyteArray aes_jni(JNIEnv *env, int enc, jbyteArray data, jbyteArray key, jbyteArray iv)
{
    jsize dlen, klen, ivlen;
    jbyteArray result = NULL;
    jbyte *d = bytes(env, data, &dlen);
    jbyte *k = d ? bytes(env, key, &klen) : NULL;
    jbyte *v = k ? bytes(env, iv, &ivlen) : NULL;
    if (v != NULL) {
        unsigned char *out = OPENSSL_malloc(dlen + 16);
        int len = out ? aes(enc, (unsigned char *) d, dlen, (unsigned char *) k, klen,
                            (unsigned char *) v, ivlen, out) : -1;
        if (len >= 0)
            result = array(env, out, len);
        OPENSSL_clear_free(out, dlen + 16);
    }
    release(env, iv, v);
    release(env, key, k);
    release(env, data, d);
    return result;
}

static jbyteArray digest(JNIEnv *env, jbyteArray msg, const EVP_MD *md)
{
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int len;
    jsize mlen;
    jbyteArray result = NULL;
    jbyte *m = bytes(env, msg, &mlen);
    if (m != NULL && EVP_Digest(m, mlen, out, &len, md, NULL))
        result = array(env, out, len);
    release(env, msg, m);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_org_evbebex_LibCrypto_SHA1(JNIEnv *env, jobject self, jbyteArray msg)
{
    return digest(env, msg, EVP_sha1());
}

JNIEXPORT jbyteArray JNICALL Java_org_evbebex_LibCrypto_SHA256(JNIEnv *env, jobject self, jbyteArray msg)
{
    return digest(env, msg, EVP_sha256());
}

JNIEXPORT jbyteArray JNICALL Java_org_evbebex_LibCrypto_HMACwithSHA1(JNIEnv *env, jobject self,
                                                                     jbyteArray msg, jbyteArray key)
{
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int len;
    jsize mlen, klen;
    jbyteArray result = NULL;
    jbyte *m = bytes(env, msg, &mlen);
    jbyte *k = m ? bytes(env, key, &klen) : NULL;
    if (k != NULL && HMAC(EVP_sha1(), k, klen, (unsigned char *) m, mlen, out, &len) != NULL)
        result = array(env, out, len);
    release(env, key, k);
    release(env, msg, m);
    return result;
}

/* Fills result with the derived key; 1 on success, 0 on failure (as OpenSSL answers). */
JNIEXPORT jint JNICALL Java_org_evbebex_LibCrypto_PKCS5PBKDF2HMACSHA1(JNIEnv *env, jobject self,
        jstring password, jbyteArray salt, jint iterations, jbyteArray result)
{
    jsize slen, rlen;
    jint ok = 0;
    const char *p;
    jbyte *s, *r;
    if (password == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), NULL);
        return 0;
    }
    p = (*env)->GetStringUTFChars(env, password, NULL);
    s = p ? bytes(env, salt, &slen) : NULL;
    r = s ? bytes(env, result, &rlen) : NULL;
    if (r != NULL) {
        ok = PKCS5_PBKDF2_HMAC_SHA1(p, strlen(p), (unsigned char *) s, slen, iterations, rlen,
                                    (unsigned char *) r);
        (*env)->ReleaseByteArrayElements(env, result, r, ok ? 0 : JNI_ABORT);
    }
    release(env, salt, s);
    if (p != NULL)
        (*env)->ReleaseStringUTFChars(env, password, p);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_org_evbebex_LibCrypto_AESEncrypt(JNIEnv *env, jobject self,
        jbyteArray plainText, jbyteArray key, jbyteArray iv)
{
    return aes_jni(env, 1, plainText, key, iv);
}

JNIEXPORT jbyteArray JNICALL Java_org_evbebex_LibCrypto_AESDecrypt(JNIEnv *env, jobject self,
        jbyteArray cipherText, jbyteArray key, jbyteArray iv)
{
    return aes_jni(env, 0, cipherText, key, iv);
}

/* Known answers: FIPS 180-2 "abc", RFC 2202 case 2, RFC 6070 case 2, SP 800-38A F.2.1 block 1. */
static int self_test(void)
{
    static const unsigned char sha1_abc[20] = {
        0xa9, 0x99, 0x3e, 0x36, 0x47, 0x06, 0x81, 0x6a, 0xba, 0x3e,
        0x25, 0x71, 0x78, 0x50, 0xc2, 0x6c, 0x9c, 0xd0, 0xd8, 0x9d };
    static const unsigned char sha256_abc[32] = {
        0xba, 0x78, 0x16, 0xbf, 0x8f, 0x01, 0xcf, 0xea, 0x41, 0x41, 0x40, 0xde, 0x5d, 0xae, 0x22, 0x23,
        0xb0, 0x03, 0x61, 0xa3, 0x96, 0x17, 0x7a, 0x9c, 0xb4, 0x10, 0xff, 0x61, 0xf2, 0x00, 0x15, 0xad };
    static const unsigned char hmac_jefe[20] = {
        0xef, 0xfc, 0xdf, 0x6a, 0xe5, 0xeb, 0x2f, 0xa2, 0xd2, 0x74,
        0x16, 0xd5, 0xf1, 0x84, 0xdf, 0x9c, 0x25, 0x9a, 0x7c, 0x79 };
    static const unsigned char pbkdf2[20] = {
        0xea, 0x6c, 0x01, 0x4d, 0xc7, 0x2d, 0x6f, 0x8c, 0xcd, 0x1e,
        0xd9, 0x2a, 0xce, 0x1d, 0x41, 0xf0, 0xd8, 0xde, 0x89, 0x57 };
    static const unsigned char aes_key[16] = {
        0x2b, 0x7e, 0x15, 0x16, 0x28, 0xae, 0xd2, 0xa6, 0xab, 0xf7, 0x15, 0x88, 0x09, 0xcf, 0x4f, 0x3c };
    static const unsigned char aes_iv[16] = {
        0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };
    static const unsigned char aes_pt[16] = {
        0x6b, 0xc1, 0xbe, 0xe2, 0x2e, 0x40, 0x9f, 0x96, 0xe9, 0x3d, 0x7e, 0x11, 0x73, 0x93, 0x17, 0x2a };
    static const unsigned char aes_ct[16] = {
        0x76, 0x49, 0xab, 0xac, 0x81, 0x19, 0xb2, 0x46, 0xce, 0xe9, 0x8e, 0x9b, 0x12, 0xe9, 0x19, 0x7d };
    const char *jefe = "what do ya want for nothing?";
    unsigned char out[64], back[64];
    unsigned int len;

    if (!EVP_Digest("abc", 3, out, &len, EVP_sha1(), NULL) || len != 20 || memcmp(out, sha1_abc, 20))
        return 0;
    if (!EVP_Digest("abc", 3, out, &len, EVP_sha256(), NULL) || len != 32 || memcmp(out, sha256_abc, 32))
        return 0;
    if (!HMAC(EVP_sha1(), "Jefe", 4, (const unsigned char *) jefe, strlen(jefe), out, &len)
            || len != 20 || memcmp(out, hmac_jefe, 20))
        return 0;
    if (!PKCS5_PBKDF2_HMAC_SHA1("password", 8, (const unsigned char *) "salt", 4, 2, 20, out)
            || memcmp(out, pbkdf2, 20))
        return 0;
    if (aes(1, aes_pt, 16, aes_key, 16, aes_iv, 16, out) != 32 || memcmp(out, aes_ct, 16))
        return 0;
    if (aes(0, out, 32, aes_key, 16, aes_iv, 16, back) != 16 || memcmp(back, aes_pt, 16))
        return 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_org_evbebex_LibCrypto_FIPSModeSet(JNIEnv *env, jobject self, jint mode)
{
    return self_test();
}
