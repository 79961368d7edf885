package com.jalnono.android.app.jin.jni;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.jalnono.android.app.jin.talk.util.AppPrefs;

/**
 * Java wrapper over the native crypto library; the library loads when the class is first used.
 */
public class SecurityHandler {
    static {
        System.loadLibrary("native-lib");
    }

    private native byte[] AgreementECDH(byte[] bArr, byte[] bArr2);

    private native byte[] Decrypt(byte[] bArr, byte[] bArr2);

    private native byte[] DecryptRsa(byte[] bArr, byte[] bArr2);

    private native byte[] Encrypt(byte[] bArr, byte[] bArr2);

    private native byte[] EncryptRsa(byte[] bArr, byte[] bArr2);

    private native KeyPair GenerateEcdhKeyPair(int i);

    private static native byte[] GenerateHash(byte[] bArr);

    private native byte[] GeneratePBKDF1(byte[] bArr, byte[] bArr2, int i);

    private static native byte[] GeneratePBKDF2(byte[] bArr, byte[] bArr2, int i, int i2);

    private native KeyPair GenerateRsaKeyPair(int i);

    private static native byte[] GetPackageSignature(Context context);

    private static native byte[] GetSecurityParam(Context context, byte[] bArr);

    private native byte[] SignRsa(byte[] bArr, byte[] bArr2);

    private native boolean VerifyRsa(byte[] bArr, byte[] bArr2, byte[] bArr3);

    public class KeyPair {
        public byte[] pri_key;
        public byte[] pub_key;

        public KeyPair() {
        }
    }

    /**
     * Hashes the platform-default bytes of the string and returns Base64 with line breaks.
     */
    public static String generateHash(String str) {
        return Base64.encodeToString(GenerateHash(str.getBytes()), 0);
    }

    public static byte[] generateHashBytes(String str) {
        return GenerateHash(str.getBytes());
    }

    /**
     * Rounds up to the next 16-byte block and always adds one: 15 gives 16, 16 gives 32.
     */
    public static int getCipherBlockSize(int i) {
        return ((i / 16) + 1) * 16;
    }

    public static byte[] gneratePbkdf2(String str, String str2) {
        // 1024 iterations, 32-byte output.
        byte[] GeneratePBKDF2 = GeneratePBKDF2(str.getBytes(), str2.getBytes(), 1024, 32);
        return GeneratePBKDF2;
    }

    public byte[] agreementECDH(byte[] bArr, byte[] bArr2) {
        return AgreementECDH(bArr, bArr2);
    }

    public byte[] decrypt(byte[] bArr, byte[] bArr2) {
        // Null key or data yields null instead of calling the native code; callers treat null as
        // failure.
        return (bArr == null || bArr2 == null) ? null : Decrypt(bArr, bArr2);
    }

    public byte[] decrypt(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        // Key is derived with one PBKDF1 iteration from the second and third arguments.
        return Decrypt(bArr, GeneratePBKDF1(bArr2, bArr3, 1));
    }

    public byte[] decryptRsa(byte[] bArr, byte[] bArr2) {
        return DecryptRsa(bArr, bArr2);
    }

    public byte[] encrypt(byte[] bArr, byte[] bArr2) {
        return Encrypt(bArr, bArr2);
    }

    public byte[] encrypt(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        return Encrypt(bArr, GeneratePBKDF1(bArr2, bArr3, 1));
    }

    public byte[] encryptRsa(byte[] bArr, byte[] bArr2) {
        return EncryptRsa(bArr, bArr2);
    }

    public byte[] generateAgreementKey(Activity activity, String str) {
        // Combines the stored ECDH private key with the peer's Base64 public key.
        return agreementECDH(Base64.decode(AppPrefs.getPref(activity, "DH_PRI_KEY"), 0), Base64.decode(str, 0));
    }

    public byte[] generateAgreementKey(Context context, String str) {
        return agreementECDH(Base64.decode(AppPrefs.getPref(context, "DH_PRI_KEY"), 0), Base64.decode(str, 0));
    }

    public KeyPair generateEcdhKeyPair() {
        // The value 20 is passed through as given to the native generator.
        return GenerateEcdhKeyPair(20);
    }

    public KeyPair generateRsaKeyPair() {
        return GenerateRsaKeyPair(2048);
    }

    public String getClientHash(Context context, String str) {
        String str2 = null;
        try {
            System.out.println("PackageSignature : " + GetPackageSignature(context).length);
            // Any failure, including a native one, returns null.
            return Base64.encodeToString(GetSecurityParam(context, str.getBytes()), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return str2;
        }
    }

    public String getClientSignature(Context context) {
        String str = null;
        try {
            return Base64.encodeToString(GetPackageSignature(context), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return str;
        }
    }

    public byte[] signRsa(byte[] bArr, byte[] bArr2) {
        return SignRsa(bArr, bArr2);
    }

    public boolean verifyRsa(byte[] bArr, byte[] bArr2, byte[] bArr3) {
        // Any null argument fails verification without calling native code.
        return (bArr == null || bArr2 == null || bArr3 == null) ? false : VerifyRsa(bArr, bArr2, bArr3);
    }
}
