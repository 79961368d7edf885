/*
 * Checks each SecurityHandler operation against a reference computed with JCE: the AES forms, the
 * Base64 hash, PBKDF2, RSA encryption and signing, ECDH agreement and the login HMAC. The two
 * helpers build the reference AES form: the key is the SHA-256 digest of the password, or of the
 * secret followed by the salt, and the cipher is AES-CBC with PKCS5 padding and a 16-byte zero IV.
 * Each test is independent, and JUnit gives each one a fresh handler.
 */
package com.jalnono.android.app.jin.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** native-lib through SecurityHandler, checked against the JCE forms the talk server uses. */
@RunWith(RobolectricTestRunner.class)
public class SecurityHandlerTest {
    /**
     * JUnit makes a new instance for each test method, so no handler state carries between tests.
     */
    private final SecurityHandler handler = new SecurityHandler();

    /**
     * The digest covers the parts in the given order, so sha256(secret, salt) is SHA-256 over
     * secret followed by salt.
     */
    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    /**
     * PKCS5 always adds padding, so the output is the input length rounded up to the next multiple
     * of 16, with a whole extra block when the length is already a multiple.
     */
    private static byte[] aesCbc(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    @Test
    public void aesRoundTripsWithServerFormAndRefusesWrongKey() throws Exception {
        // Twenty bytes pad to 32, so the next two asserts together require getCipherBlockSize(20)
        // to be 32.
        byte[] data = "twenty bytes of text".getBytes("UTF-8");
        byte[] password = "pass1".getBytes("UTF-8");
        byte[] enc = this.handler.encrypt(data, password);
        assertEquals(SecurityHandler.getCipherBlockSize(data.length), enc.length);
        assertArrayEquals(aesCbc(sha256(password), data), enc);
        assertArrayEquals(data, this.handler.decrypt(enc, password));
        // Under a wrong password the padding check fails, and the handler returns null here
        // instead of throwing.
        assertNull(this.handler.decrypt(enc, "pass2".getBytes("UTF-8")));

        byte[] secret = new byte[32];
        byte[] salt = "1234567890".getBytes("UTF-8");
        // The three-argument form derives its AES key from the secret and salt together, matching
        // sha256(secret, salt).
        byte[] frame = this.handler.encrypt(data, secret, salt);
        assertArrayEquals(aesCbc(sha256(secret, salt), data), frame);
        assertArrayEquals(data, this.handler.decrypt(frame, secret, salt));

        // Base64.DEFAULT ends the text with a newline, so generateHash must produce that exact
        // form, newline included.
        assertEquals(Base64.encodeToString(sha256("m1".getBytes("UTF-8")), Base64.DEFAULT), SecurityHandler.generateHash("m1"));
    }

    @Test
    public void pbkdf2IsHmacSha256() throws Exception {
        // 1024 iterations with a 256-bit length give a 32-byte key, which generatePbkdf2 must
        // match byte for byte.
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
                new PBEKeySpec("password".toCharArray(), "salt".getBytes("UTF-8"), 1024, 256)).getEncoded();
        assertArrayEquals(expected, SecurityHandler.generatePbkdf2("password", "salt"));
    }

    @Test
    public void rsaEnvelopeAndSignature() throws Exception {
        SecurityHandler.KeyPair pair = this.handler.generateRsaKeyPair();
        byte[] key = sha256("m1".getBytes("UTF-8"));
        // A 32-byte digest stands in as the session key that the RSA envelope carries and must
        // come back unchanged.
        assertArrayEquals(key, this.handler.decryptRsa(pair.pri_key, this.handler.encryptRsa(pair.pub_key, key)));

        byte[] message = "signed message".getBytes("UTF-8");
        byte[] signature = this.handler.signRsa(pair.pri_key, message);
        assertTrue(this.handler.verifyRsa(pair.pub_key, message, signature));
        // Flipping one bit in the first byte of the message must make the same signature fail to
        // verify.
        message[0] ^= 1;
        assertFalse(this.handler.verifyRsa(pair.pub_key, message, signature));
    }

    @Test
    public void ecdhPairsAgreeOnOneSecret() {
        SecurityHandler.KeyPair a = this.handler.generateEcdhKeyPair();
        SecurityHandler.KeyPair b = this.handler.generateEcdhKeyPair();
        byte[] secret = this.handler.agreementECDH(a.pri_key, b.pub_key);
        assertEquals(32, secret.length);
        // Each side combines its own private key with the other's public key, and both must reach
        // the same 32 bytes.
        assertArrayEquals(secret, this.handler.agreementECDH(b.pri_key, a.pub_key));
    }

    @Test
    public void loginSignatureAndHashComeFromPackageManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getClientSignature returns Base64; the decoded bytes, hashed with SHA-256, are the HMAC
        // key, and getClientHash is the Base64 HMAC-SHA256 of the session string.
        byte[] signature = Base64.decode(this.handler.getClientSignature(context), Base64.DEFAULT);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sha256(signature), "HmacSHA256"));
        assertEquals(Base64.encodeToString(mac.doFinal("session".getBytes()), Base64.DEFAULT),
                this.handler.getClientHash(context, "session"));
    }
}
