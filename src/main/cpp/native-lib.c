/*
 * native-lib: the crypto behind com.jalnono.android.app.jin.jni.SecurityHandler, in C over
 * OpenSSL 3's libcrypto. The stand-in talk server uses the same choices:
 * - GenerateHash: SHA-256.
 * - Encrypt(data, key) / Decrypt(data, key): AES-CBC, IV of 16 zero bytes, PKCS#7 padding,
 *   nothing prepended (n bytes give ((n / 16) + 1) * 16 bytes). A key of 16, 24 or 32 bytes is
 *   used as it is, any other length is hashed with SHA-256 first. Decrypt returns null when the
 *   data does not decrypt (wrong key, bad padding).
 * - GeneratePBKDF1(pw, salt, n): SHA-256 of pw followed by salt, hashed again n-1 more times;
 *   32 bytes.
 * - GeneratePBKDF2(pw, salt, n, len): PBKDF2 with HMAC-SHA256, n iterations; len bytes, null on a
 *   failure.
 * - RSA keys as DER, public in X.509 SubjectPublicKeyInfo, private in PKCS#8:
 *   GenerateRsaKeyPair(bits); EncryptRsa(pubKey, data) / DecryptRsa(priKey, data) with PKCS#1
 *   v1.5 padding; SignRsa(priKey, data) / VerifyRsa(pubKey, data, signature) with SHA-256.
 * - GenerateEcdhKeyPair(n): a P-256 key pair in the same DER forms (n is not used);
 *   AgreementECDH(priKey, peerPubKey): the raw shared secret (32 bytes).
 * - GetPackageSignature(context): signatures[0].toByteArray() of the app's PackageInfo, an empty
 *   array when there is none; GetSecurityParam(context, data): HMAC-SHA256 of data keyed with the
 *   SHA-256 of that signature.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define FN(name) Java_com_jalnono_android_app_jin_jni_SecurityHandler_##name

/* Copies a Java byte array into a new buffer (at least one byte); NULL for a null array. */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray arr, int *len) {
    unsigned char *buf;
    if (arr == NULL) {
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, arr);
    buf = malloc(*len + 1);
    if (buf != NULL) {
        (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) buf);
    }
    return buf;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) buf);
    }
    return arr;
}

static void sha256(const unsigned char *data, size_t len, unsigned char *out) {
    EVP_Digest(data, len, out, NULL, EVP_sha256(), NULL);
}

static EVP_PKEY *public_key(const unsigned char *der, int len) {
    return d2i_PUBKEY(NULL, &der, len);
}

static EVP_PKEY *private_key(const unsigned char *der, int len) {
    return d2i_AutoPrivateKey(NULL, &der, len);
}

/* Public key as X.509 SubjectPublicKeyInfo DER. */
static jbyteArray public_der(JNIEnv *env, EVP_PKEY *pkey) {
    unsigned char *der = NULL;
    int len = i2d_PUBKEY(pkey, &der);
    jbyteArray arr = len > 0 ? new_bytes(env, der, len) : NULL;
    OPENSSL_free(der);
    return arr;
}

/* Private key as PKCS#8 DER. */
static jbyteArray private_der(JNIEnv *env, EVP_PKEY *pkey) {
    unsigned char *der = NULL;
    int len = -1;
    jbyteArray arr = NULL;
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(pkey);
    if (p8 != NULL) {
        len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
        PKCS8_PRIV_KEY_INFO_free(p8);
    }
    if (len > 0) {
        arr = new_bytes(env, der, len);
    }
    OPENSSL_free(der);
    return arr;
}

/* Builds SecurityHandler.KeyPair (an inner class: its constructor takes the outer instance). */
static jobject key_pair(JNIEnv *env, jobject thiz, EVP_PKEY *pkey) {
    jclass cls;
    jmethodID ctor;
    jobject pair;
    jbyteArray pri, pub;
    if (pkey == NULL) {
        return NULL;
    }
    pri = private_der(env, pkey);
    pub = public_der(env, pkey);
    EVP_PKEY_free(pkey);
    if (pri == NULL || pub == NULL) {
        return NULL;
    }
    cls = (*env)->FindClass(env, "com/jalnono/android/app/jin/jni/SecurityHandler$KeyPair");
    if (cls == NULL) {
        return NULL;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/jalnono/android/app/jin/jni/SecurityHandler;)V");
    if (ctor == NULL) {
        return NULL;
    }
    pair = (*env)->NewObject(env, cls, ctor, thiz);
    if (pair == NULL) {
        return NULL;
    }
    (*env)->SetObjectField(env, pair, (*env)->GetFieldID(env, cls, "pri_key", "[B"), pri);
    (*env)->SetObjectField(env, pair, (*env)->GetFieldID(env, cls, "pub_key", "[B"), pub);
    return pair;
}

/* AES-CBC with a zero IV and PKCS#7 padding; null when the data does not (de)crypt. */
static jbyteArray aes(JNIEnv *env, jbyteArray jdata, jbyteArray jkey, int enc) {
    static const unsigned char iv[16] = {0};
    unsigned char hashed[32];
    const unsigned char *key;
    const EVP_CIPHER *cipher;
    EVP_CIPHER_CTX *ctx;
    unsigned char *data, *rawkey, *out = NULL;
    int dlen = 0, klen = 0, n = 0, m = 0, ok = 0;
    jbyteArray arr = NULL;

    data = get_bytes(env, jdata, &dlen);
    rawkey = get_bytes(env, jkey, &klen);
    if (data == NULL || rawkey == NULL) {
        goto done;
    }
    key = rawkey;
    if (klen != 16 && klen != 24 && klen != 32) {
        sha256(rawkey, klen, hashed);
        key = hashed;
        klen = 32;
    }
    cipher = klen == 16 ? EVP_aes_128_cbc() : klen == 24 ? EVP_aes_192_cbc() : EVP_aes_256_cbc();
    out = malloc(dlen + 16);
    ctx = EVP_CIPHER_CTX_new();
    if (out != NULL && ctx != NULL
            && EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc)
            && EVP_CipherUpdate(ctx, out, &n, data, dlen)
            && EVP_CipherFinal_ex(ctx, out + n, &m)) {
        ok = 1;
    }
    EVP_CIPHER_CTX_free(ctx);
    if (ok) {
        arr = new_bytes(env, out, n + m);
    }
done:
    free(data);
    free(rawkey);
    free(out);
    return arr;
}

JNIEXPORT jbyteArray JNICALL FN(Encrypt)(JNIEnv *env, jobject thiz, jbyteArray data, jbyteArray key) {
    return aes(env, data, key, 1);
}

JNIEXPORT jbyteArray JNICALL FN(Decrypt)(JNIEnv *env, jobject thiz, jbyteArray data, jbyteArray key) {
    return aes(env, data, key, 0);
}

JNIEXPORT jbyteArray JNICALL FN(GenerateHash)(JNIEnv *env, jclass cls, jbyteArray jdata) {
    unsigned char md[32];
    int len = 0;
    unsigned char *data = get_bytes(env, jdata, &len);
    if (data == NULL) {
        return NULL;
    }
    sha256(data, len, md);
    free(data);
    return new_bytes(env, md, sizeof md);
}

JNIEXPORT jbyteArray JNICALL FN(GeneratePBKDF1)(JNIEnv *env, jobject thiz, jbyteArray jpw,
        jbyteArray jsalt, jint iterations) {
    unsigned char md[32];
    int plen = 0, slen = 0, i;
    unsigned char *pw = get_bytes(env, jpw, &plen);
    unsigned char *salt = get_bytes(env, jsalt, &slen);
    unsigned char *buf = pw != NULL && salt != NULL ? malloc(plen + slen + 1) : NULL;
    jbyteArray arr = NULL;
    if (buf != NULL) {
        memcpy(buf, pw, plen);
        memcpy(buf + plen, salt, slen);
        sha256(buf, plen + slen, md);
        for (i = 1; i < iterations; i++) {
            sha256(md, sizeof md, md);
        }
        arr = new_bytes(env, md, sizeof md);
    }
    free(pw);
    free(salt);
    free(buf);
    return arr;
}

JNIEXPORT jbyteArray JNICALL FN(GeneratePBKDF2)(JNIEnv *env, jclass cls, jbyteArray jpw,
        jbyteArray jsalt, jint iterations, jint length) {
    int plen = 0, slen = 0;
    unsigned char *pw = get_bytes(env, jpw, &plen);
    unsigned char *salt = get_bytes(env, jsalt, &slen);
    unsigned char *out = length > 0 ? malloc(length) : NULL;
    jbyteArray arr = NULL;
    if (pw != NULL && salt != NULL && out != NULL
            && PKCS5_PBKDF2_HMAC((const char *) pw, plen, salt, slen, iterations, EVP_sha256(),
                    length, out) == 1) {
        arr = new_bytes(env, out, length);
    }
    free(pw);
    free(salt);
    free(out);
    return arr;
}

/* RSA with PKCS#1 v1.5 padding: the public key encrypts, the private key decrypts. */
static jbyteArray rsa(JNIEnv *env, jbyteArray jkey, jbyteArray jdata, int enc) {
    int klen = 0, dlen = 0;
    size_t outlen = 0;
    unsigned char *key = get_bytes(env, jkey, &klen);
    unsigned char *data = get_bytes(env, jdata, &dlen);
    unsigned char *out = NULL;
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = NULL;
    jbyteArray arr = NULL;
    if (key == NULL || data == NULL) {
        goto done;
    }
    pkey = enc ? public_key(key, klen) : private_key(key, klen);
    ctx = pkey != NULL ? EVP_PKEY_CTX_new(pkey, NULL) : NULL;
    if (ctx == NULL
            || (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) <= 0
            || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0
            || (enc ? EVP_PKEY_encrypt(ctx, NULL, &outlen, data, dlen)
                    : EVP_PKEY_decrypt(ctx, NULL, &outlen, data, dlen)) <= 0
            || (out = malloc(outlen)) == NULL
            || (enc ? EVP_PKEY_encrypt(ctx, out, &outlen, data, dlen)
                    : EVP_PKEY_decrypt(ctx, out, &outlen, data, dlen)) <= 0) {
        goto done;
    }
    arr = new_bytes(env, out, (int) outlen);
done:
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    free(key);
    free(data);
    free(out);
    return arr;
}

JNIEXPORT jbyteArray JNICALL FN(EncryptRsa)(JNIEnv *env, jobject thiz, jbyteArray key, jbyteArray data) {
    return rsa(env, key, data, 1);
}

JNIEXPORT jbyteArray JNICALL FN(DecryptRsa)(JNIEnv *env, jobject thiz, jbyteArray key, jbyteArray data) {
    return rsa(env, key, data, 0);
}

JNIEXPORT jbyteArray JNICALL FN(SignRsa)(JNIEnv *env, jobject thiz, jbyteArray jkey, jbyteArray jdata) {
    int klen = 0, dlen = 0;
    size_t siglen = 0;
    unsigned char *key = get_bytes(env, jkey, &klen);
    unsigned char *data = get_bytes(env, jdata, &dlen);
    unsigned char *sig = NULL;
    EVP_PKEY *pkey = key != NULL ? private_key(key, klen) : NULL;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    jbyteArray arr = NULL;
    if (pkey != NULL && data != NULL && ctx != NULL
            && EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, pkey) > 0
            && EVP_DigestSign(ctx, NULL, &siglen, data, dlen) > 0
            && (sig = malloc(siglen)) != NULL
            && EVP_DigestSign(ctx, sig, &siglen, data, dlen) > 0) {
        arr = new_bytes(env, sig, (int) siglen);
    }
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    free(key);
    free(data);
    free(sig);
    return arr;
}

JNIEXPORT jboolean JNICALL FN(VerifyRsa)(JNIEnv *env, jobject thiz, jbyteArray jkey, jbyteArray jdata,
        jbyteArray jsig) {
    int klen = 0, dlen = 0, slen = 0;
    unsigned char *key = get_bytes(env, jkey, &klen);
    unsigned char *data = get_bytes(env, jdata, &dlen);
    unsigned char *sig = get_bytes(env, jsig, &slen);
    EVP_PKEY *pkey = key != NULL ? public_key(key, klen) : NULL;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int ok = pkey != NULL && data != NULL && sig != NULL && ctx != NULL
            && EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, pkey) > 0
            && EVP_DigestVerify(ctx, sig, slen, data, dlen) == 1;
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    free(key);
    free(data);
    free(sig);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL FN(GenerateRsaKeyPair)(JNIEnv *env, jobject thiz, jint bits) {
    return key_pair(env, thiz, EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) bits));
}

JNIEXPORT jobject JNICALL FN(GenerateEcdhKeyPair)(JNIEnv *env, jobject thiz, jint unused) {
    return key_pair(env, thiz, EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256"));
}

JNIEXPORT jbyteArray JNICALL FN(AgreementECDH)(JNIEnv *env, jobject thiz, jbyteArray jpri, jbyteArray jpub) {
    int plen = 0, qlen = 0;
    size_t slen = 0;
    unsigned char *pri = get_bytes(env, jpri, &plen);
    unsigned char *pub = get_bytes(env, jpub, &qlen);
    unsigned char *secret = NULL;
    EVP_PKEY *own = pri != NULL ? private_key(pri, plen) : NULL;
    EVP_PKEY *peer = pub != NULL ? public_key(pub, qlen) : NULL;
    EVP_PKEY_CTX *ctx = own != NULL && peer != NULL ? EVP_PKEY_CTX_new(own, NULL) : NULL;
    jbyteArray arr = NULL;
    if (ctx != NULL
            && EVP_PKEY_derive_init(ctx) > 0
            && EVP_PKEY_derive_set_peer(ctx, peer) > 0
            && EVP_PKEY_derive(ctx, NULL, &slen) > 0
            && (secret = malloc(slen)) != NULL
            && EVP_PKEY_derive(ctx, secret, &slen) > 0) {
        arr = new_bytes(env, secret, (int) slen);
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(own);
    EVP_PKEY_free(peer);
    free(pri);
    free(pub);
    free(secret);
    return arr;
}

/* context.getPackageManager().getPackageInfo(getPackageName(), GET_SIGNATURES).signatures[0]. */
static jbyteArray package_signature(JNIEnv *env, jobject context) {
    jclass ctxCls, pmCls, infoCls;
    jobject pm, name, info;
    jobjectArray sigs;
    jobject sig;
    if (context == NULL) {
        return NULL;
    }
    ctxCls = (*env)->GetObjectClass(env, context);
    pm = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctxCls, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    if ((*env)->ExceptionCheck(env) || pm == NULL) {
        return NULL;
    }
    name = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctxCls, "getPackageName", "()Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    pmCls = (*env)->GetObjectClass(env, pm);
    info = (*env)->CallObjectMethod(env, pm, (*env)->GetMethodID(env, pmCls, "getPackageInfo",
            "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"), name, (jint) 0x40 /* GET_SIGNATURES */);
    if ((*env)->ExceptionCheck(env) || info == NULL) {
        return NULL;
    }
    infoCls = (*env)->GetObjectClass(env, info);
    sigs = (jobjectArray) (*env)->GetObjectField(env, info,
            (*env)->GetFieldID(env, infoCls, "signatures", "[Landroid/content/pm/Signature;"));
    if (sigs == NULL || (*env)->GetArrayLength(env, sigs) == 0
            || (sig = (*env)->GetObjectArrayElement(env, sigs, 0)) == NULL) {
        return (*env)->NewByteArray(env, 0);
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, sig, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, sig), "toByteArray", "()[B"));
}

JNIEXPORT jbyteArray JNICALL FN(GetPackageSignature)(JNIEnv *env, jclass cls, jobject context) {
    return package_signature(env, context);
}

JNIEXPORT jbyteArray JNICALL FN(GetSecurityParam)(JNIEnv *env, jclass cls, jobject context, jbyteArray jdata) {
    unsigned char key[32], mac[EVP_MAX_MD_SIZE];
    unsigned int maclen = 0;
    int slen = 0, dlen = 0;
    jbyteArray arr = NULL;
    unsigned char *data = NULL;
    unsigned char *sig = get_bytes(env, package_signature(env, context), &slen);
    if (sig != NULL && (data = get_bytes(env, jdata, &dlen)) != NULL) {
        sha256(sig, slen, key);
        if (HMAC(EVP_sha256(), key, sizeof key, data, dlen, mac, &maclen) != NULL) {
            arr = new_bytes(env, mac, (int) maclen);
        }
    }
    free(sig);
    free(data);
    return arr;
}
