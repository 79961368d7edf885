/*
 * Tests signed messages in both directions. Before each test, a fresh RSA private key for this
 * device is locked with pass1234 and stored in preferences. The send test registers the matching
 * public key and signs a text through the password dialog. It then undoes each layer B receives:
 * the agreement key, the RSA envelope and the signature. Incoming signed messages are built here
 * with a chosen signer, so one test checks a genuine signature and one a forged one. Opening
 * either row asks for the password, and a wrong password leaves a notice in the dialog.
 */
package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Signed messages (mode SECURITY_SIGN_MESSAGE): signed and enveloped for the other; verified with the password. */
public class SignedMessageTest extends ChatTestBase {
    /**
     * This device's RSA pair; the app sees only the private key, locked, under RSA_PRI_KEY.
     */
    private SecurityHandler.KeyPair myRsa;

    @Before
    public void storeMyRsaKey() {
        // The loop repeats until decrypting with the password wrong returns null. The
        // wrong-password steps below therefore rest on a key that does not open with it.
        byte[] locked;
        do {
            myRsa = crypto.generateRsaKeyPair();
            locked = crypto.encrypt(myRsa.pri_key, "pass1234".getBytes());
        } while (crypto.decrypt(locked, "wrong".getBytes()) != null);
        AppPrefs.putString(app, "RSA_PRI_KEY", b64(locked));
    }

    /** Types the password into the dialog the screen shows and presses OK. */
    private ActionDialog enterPassword(String password) throws InterruptedException {
        // await keeps the main looper running, first until the tagged fragment is added and then
        // until its view exists, because the input field can only be reached through getView.
        await(() -> chat.getSupportFragmentManager().findFragmentByTag("fragment_dialog_password") != null);
        ActionDialog dialog = (ActionDialog) chat.getSupportFragmentManager().findFragmentByTag("fragment_dialog_password");
        await(() -> dialog.getView() != null);
        ((EditText) dialog.getView().findViewById(R.id.talk_input_pwd_text)).setText(password);
        dialog.getView().findViewById(R.id.dialog_ok_btn).performClick();
        // The dialog is returned so the caller can read its notice. A later call finds the same
        // dialog by its tag.
        return dialog;
    }

    @Test
    public void signedTextIsEnvelopedForTheOtherAndOpensWithMyPassword() throws Exception {
        // A second connection logs in as this device only to register its public RSA key, and is
        // closed before the chat opens.
        TalkTestClient mine = new TalkTestClient(server.getUrl(), me, CountryCodes.getPhoneNumber(app));
        JSONObject keys = new JSONObject();
        keys.put("rsa_pub_key", b64(myRsa.pub_key));
        mine.request(1, "register-me", keys);
        mine.next(1);
        mine.closeBlocking();
        open(ChatMessage.Option.SECURITY_SIGN_MESSAGE, true);
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("signed hello");
        chat.findViewById(R.id.chat_send_btn).performClick();
        enterPassword("pass1234");
        // row returns null while the list has no child at position 0, so the null check must come
        // before getVisibility.
        await(() -> row(0, R.id.chat_security_sign_icon_layout) != null
                && row(0, R.id.chat_security_sign_icon_layout).getVisibility() == View.VISIBLE);
        JSONObject sent = other.next(3);
        JSONObject body = TalkTestClient.body(sent);
        // json-simple parses numbers as Long, hence 18L. receiveSignedAndOpen sends the same opt
        // 18.
        assertEquals(18L, body.get("opt"));
        // Three layers come off in turn. First the outer agreement-key encryption, keyed with the
        // m_id. Then the envelope key, opened with B's RSA private key. Then the message and the
        // signature, both encrypted with that envelope key.
        ChatMessage.SignAndEnvelopeData sign = new Gson().fromJson(new String(crypto.decrypt(Base64.decode(
                (String) body.get("message"), Base64.DEFAULT), agreementKey(), ((String) sent.get("m_id")).getBytes())),
                ChatMessage.SignAndEnvelopeData.class);
        byte[] key = crypto.decryptRsa(otherRsa.pri_key, Base64.decode(sign.envelope_key, Base64.DEFAULT));
        byte[] message = crypto.decrypt(Base64.decode(sign.enc_message, Base64.DEFAULT), key);
        // The signature is checked with this device's public key over the decrypted bytes, which
        // are the JSON of a SignMessage.
        assertTrue(crypto.verifyRsa(myRsa.pub_key, message, crypto.decrypt(Base64.decode(sign.enc_signature, Base64.DEFAULT), key)));
        assertEquals("signed hello", new Gson().fromJson(new String(message), ChatMessage.SignMessage.class).message);

        // my own row opens with my password, verified against my own key, with my picture
        File photo = new File(app.getFilesDir(), "me.png");
        // An 8x8 PNG is written so the profile image path points at a real file.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppPrefs.putString(app, "SETTING_PROFILE_IMAGE", photo.getAbsolutePath());
        ListView list = chat.findViewById(R.id.chat_message_list);
        // Clicking row 0 brings up the password dialog; a first try with wrong must show the
        // mismatch notice.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(chat.getString(R.string.jin_password_not_match_txt), notice(enterPassword("wrong")));
        enterPassword("pass1234");
        await(() -> chat.findViewById(R.id.chat_sign_layout).getVisibility() == View.VISIBLE);
        assertEquals("signed hello", ((TextView) chat.findViewById(R.id.chat_sign_message)).getText().toString());
    }

    /** B (with a picture) sends a message signed with signerKey, enveloped for this device; its row is opened. */
    private ActionDialog receiveSignedAndOpen(byte[] signerKey) throws Exception {
        // B joins with cmd 20 carrying a base64 PNG as u_b64_img, so the avatar checked in the
        // receive test has an image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject profile = new JSONObject();
        profile.put("u_b64_img", b64(png.toByteArray()));
        other.request(20, "join-b", profile);
        other.next(20);

        ChatMessage.SignMessage signMessage = new ChatMessage.SignMessage();
        signMessage.message = "signed by bee";
        byte[] data = new Gson().toJson(signMessage).getBytes();
        // The session key is the hash of a fixed string. It is wrapped with this device's RSA
        // public key, so opening it needs myRsa's private key, which sits locked with the
        // password.
        byte[] key = SecurityHandler.generateHashBytes("session");
        ChatMessage.SignAndEnvelopeData sign = new ChatMessage.SignAndEnvelopeData();
        sign.envelope_key = b64(crypto.encryptRsa(myRsa.pub_key, key));
        sign.enc_message = b64(crypto.encrypt(data, key));
        // The signature is made with signerKey over the plain JSON bytes. Any key other than
        // otherRsa's gives a signature that B's registered public key will not verify.
        sign.enc_signature = b64(crypto.encrypt(crypto.signRsa(signerKey, data), key));
        // The chat opens without secure mode, yet the envelope still arrives encrypted with the
        // agreement key, because secure is passed as true to fromOther.
        open(ChatMessage.Option.DEFAULT, false);
        fromOther("sign-1", 18, new Gson().toJson(sign), true);
        await(() -> row(0, R.id.chat_security_sign_icon_layout) != null);
        ListView list = chat.findViewById(R.id.chat_message_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The wrong password is always tried first, leaving the dialog open with its notice for
        // the caller to check.
        return enterPassword("wrong");
    }

    private String notice(ActionDialog dialog) {
        // Returns null when the notice is hidden, so a test can tell no notice apart from an empty
        // one.
        TextView notice = dialog.getView().findViewById(R.id.talk_input_pwd_notice);
        return notice.getVisibility() == View.VISIBLE ? notice.getText().toString() : null;
    }

    @Test
    public void receivedSignedMessageNeedsTheRightPassword() throws Exception {
        ActionDialog dialog = receiveSignedAndOpen(otherRsa.pri_key);
        assertEquals(chat.getString(R.string.jin_password_not_match_txt), notice(dialog));
        enterPassword("pass1234");
        await(() -> chat.findViewById(R.id.chat_sign_layout).getVisibility() == View.VISIBLE);
        assertEquals("signed by bee", ((TextView) chat.findViewById(R.id.chat_sign_message)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) chat.findViewById(R.id.chat_sign_avatar)).getDrawable()).getBitmap());
    }

    @Test
    public void forgedSignatureIsRejected() throws Exception {
        // The password is right but the signer is a random key. The dialog therefore shows the
        // verify-fail notice instead of the mismatch one, and the sign layout stays gone.
        ActionDialog dialog = receiveSignedAndOpen(crypto.generateRsaKeyPair().pri_key);
        enterPassword("pass1234");
        assertEquals(chat.getString(R.string.jin_sign_verify_fail_txt), notice(dialog));
        assertEquals(View.GONE, chat.findViewById(R.id.chat_sign_layout).getVisibility());
    }
}
