/*
 * Java front for a native crypto library: the static block loads it and the private native methods
 * do the work. The public wrappers convert strings to bytes, Base64-encode results, fix parameters
 * such as iteration counts and key sizes, and in a few cases stop null input before it reaches
 * native code. Key agreement reads the stored DH private key from preferences. The client hash and
 * signature methods return null instead of throwing when the native call fails.
 */
package com.jalnono.android.app.jin.jni;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.jalnono.android.app.jin.talk.util.AppPrefs;

public class SecurityHandler {
    static {
        // This must run before any native method is called; if the library cannot be loaded, class
        // initialization fails.
        System.loadLibrary("native-lib");
    }

    private native byte[] AgreementECDH(byte[] privateKey, byte[] peerPublicKey);

    private native byte[] Decrypt(byte[] data, byte[] key);

    private native byte[] DecryptRsa(byte[] privateKey, byte[] data);

    private native byte[] Encrypt(byte[] data, byte[] key);

    private native byte[] EncryptRsa(byte[] publicKey, byte[] data);

    private native KeyPair GenerateEcdhKeyPair(int i);

    private static native byte[] GenerateHash(byte[] data);

    private native byte[] GeneratePBKDF1(byte[] password, byte[] salt, int iterations);

    private static native byte[] GeneratePBKDF2(byte[] password, byte[] salt, int iterations, int length);

    private native KeyPair GenerateRsaKeyPair(int bits);

    private static native byte[] GetPackageSignature(Context context);

    private static native byte[] GetSecurityParam(Context context, byte[] data);

    private native byte[] SignRsa(byte[] privateKey, byte[] data);

    private native boolean VerifyRsa(byte[] publicKey, byte[] data, byte[] signature);

    public class KeyPair {
        /**
         * Raw private and public key bytes of a pair returned by the key generation methods.
         */
        public byte[] pri_key;
        public byte[] pub_key;

        public KeyPair() {
        }
    }

    public static String generateHash(String text) {
        // The text is converted with the platform default charset, and Base64.DEFAULT wraps long
        // output and ends it with a line break.
        return Base64.encodeToString(GenerateHash(text.getBytes()), Base64.DEFAULT);
    }

    public static byte[] generateHashBytes(String text) {
        return GenerateHash(text.getBytes());
    }

    public static int getCipherBlockSize(int length) {
        // Rounds up to a multiple of 16 and adds a whole block when the length is already aligned:
        // 20 gives 32, 16 gives 32 and 0 gives 16.
        return ((length / 16) + 1) * 16;
    }

    public static byte[] generatePbkdf2(String password, String salt) {
        // Fixed at 1024 iterations with a 32-byte result; both strings are converted with the
        // default charset.
        return GeneratePBKDF2(password.getBytes(), salt.getBytes(), 1024, 32);
    }

    public byte[] agreementECDH(byte[] privateKey, byte[] peerPublicKey) {
        return AgreementECDH(privateKey, peerPublicKey);
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        // Null data or a null key returns null without calling native code, and callers treat null
        // as a failure.
        return (data == null || key == null) ? null : Decrypt(data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key, byte[] salt) {
        // The key is first derived by PBKDF1 from the key and salt with one iteration; this
        // overload does no null check.
        return Decrypt(data, GeneratePBKDF1(key, salt, 1));
    }

    public byte[] decryptRsa(byte[] privateKey, byte[] data) {
        return DecryptRsa(privateKey, data);
    }

    public byte[] encrypt(byte[] data, byte[] key) {
        return Encrypt(data, key);
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] salt) {
        return Encrypt(data, GeneratePBKDF1(key, salt, 1));
    }

    public byte[] encryptRsa(byte[] publicKey, byte[] data) {
        return EncryptRsa(publicKey, data);
    }

    public byte[] generateAgreementKey(Activity activity, String peerPublicKey) {
        // Both overloads decode the stored private key and the peer key from Base64, and an
        // Activity argument selects this overload at compile time.
        return agreementECDH(Base64.decode(AppPrefs.getPref(activity, "DH_PRI_KEY"), Base64.DEFAULT), Base64.decode(peerPublicKey, Base64.DEFAULT));
    }

    public byte[] generateAgreementKey(Context context, String peerPublicKey) {
        return agreementECDH(Base64.decode(AppPrefs.getPref(context, "DH_PRI_KEY"), Base64.DEFAULT), Base64.decode(peerPublicKey, Base64.DEFAULT));
    }

    public KeyPair generateEcdhKeyPair() {
        return GenerateEcdhKeyPair(20);
    }

    public KeyPair generateRsaKeyPair() {
        return GenerateRsaKeyPair(2048);
    }

    public String getClientHash(Context context, String sessionId) {
        try {
            System.out.println("PackageSignature : " + GetPackageSignature(context).length);
            // The session id goes to native code as bytes, and any exception there returns null.
            return Base64.encodeToString(GetSecurityParam(context, sessionId.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getClientSignature(Context context) {
        try {
            return Base64.encodeToString(GetPackageSignature(context), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] signRsa(byte[] privateKey, byte[] data) {
        return SignRsa(privateKey, data);
    }

    public boolean verifyRsa(byte[] publicKey, byte[] data, byte[] signature) {
        // Any null argument gives false rather than reaching native code.
        return (publicKey == null || data == null || signature == null) ? false : VerifyRsa(publicKey, data, signature);
    }
}
