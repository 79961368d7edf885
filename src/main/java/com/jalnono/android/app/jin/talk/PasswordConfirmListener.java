/*
 * Handles the confirm button of the password dialog for a signed, enveloped message. The entered
 * password unlocks the stored RSA private key, which unwraps a session key; that key decrypts the
 * message and its signature, which are then checked against the signer's public key. On success
 * the JSON becomes a sign message shown with a profile image, which is local for my own messages
 * and fetched from the server otherwise. A wrong password or a failed check shows a notice and
 * keeps the dialog open.
 */
package com.jalnono.android.app.jin.talk;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.ImageUtils;

class PasswordConfirmListener implements View.OnClickListener {
    final ChatActivity activity;
    final ActionDialog dialog;
    /**
     * Base64 values as received: the signature and message are encrypted with the session key, and
     * envelopeKey is that session key encrypted with RSA.
     */
    final String encryptedSignature;
    final String encryptedMessage;
    final String envelopeKey;
    final boolean sentByMe;
    /**
     * Base64 RSA public key that the decrypted signature is verified against.
     */
    final String signerPublicKey;

    PasswordConfirmListener(ChatActivity chatActivity, ActionDialog actionDialog, String envelopeKey, String encryptedMessage, String encryptedSignature, String signerPublicKey, boolean sentByMe) {
        this.activity = chatActivity;
        this.dialog = actionDialog;
        this.envelopeKey = envelopeKey;
        this.encryptedMessage = encryptedMessage;
        this.encryptedSignature = encryptedSignature;
        this.signerPublicKey = signerPublicKey;
        this.sentByMe = sentByMe;
    }

    @Override
    public void onClick(View view) {
        String password = ((EditText) this.dialog.getView().findViewById(R.id.talk_input_pwd_text)).getText().toString();
        try {
            byte[] encryptedPrivateKey = Base64.decode(AppPrefs.getPref(this.activity, "RSA_PRI_KEY"), Base64.DEFAULT);
            // The stored RSA private key is encrypted with the entered password
            byte[] privateKey = this.activity.securityHandler.decrypt(encryptedPrivateKey, password.getBytes());
            // A null result is taken to mean a wrong password, and the dialog stays open showing
            // the notice.
            if (privateKey == null) {
                TextView notice = this.dialog.getView().findViewById(R.id.talk_input_pwd_notice);
                notice.setText(this.activity.getString(R.string.jin_password_not_match_txt));
                notice.setVisibility(View.VISIBLE);
                return;
            }
            // The RSA key unwraps the session key that decrypts both message and signature.
            byte[] sessionKey = this.activity.securityHandler.decryptRsa(privateKey, Base64.decode(this.envelopeKey, Base64.DEFAULT));
            byte[] message = this.activity.securityHandler.decrypt(Base64.decode(this.encryptedMessage, Base64.DEFAULT), sessionKey);
            byte[] signature = this.activity.securityHandler.decrypt(Base64.decode(this.encryptedSignature, Base64.DEFAULT), sessionKey);
            byte[] publicKey = Base64.decode(this.signerPublicKey, Base64.DEFAULT);
            // verifyRsa returns false for any null input, so a decryption that returned null
            // earlier also ends in the failure notice.
            if (this.activity.securityHandler.verifyRsa(publicKey, message, signature)) {
                // The verified bytes become JSON text through the platform default charset.
                String json = new String(message);
                ChatMessage.SignMessage signMessage = new com.google.gson.Gson().fromJson(json, ChatMessage.SignMessage.class);
                // For a message sent by me the locally stored image is used; otherwise the
                // other user's image is fetched first.
                if (this.sentByMe) {
                    String imagePath = AppPrefs.getPref(this.activity, "SETTING_PROFILE_IMAGE", null);
                    this.activity.showSignMessageView(false, signMessage, ImageUtils.loadScaledFile(imagePath, false));
                } else {
                    // The current time serves as the callback id.
                    String callbackId = "" + System.currentTimeMillis();
                    // The reply arrives in ProfileImageCallback, which shows the view; the dialog
                    // is dismissed right away, before that reply comes.
                    this.activity.sendGetClientInfo(this.activity.chatState.otherPhoneHash, ChatMessage.GetClientInfo.GET_USER_PROFILE_IMAGE, new ProfileImageCallback(this, callbackId, null, true, signMessage));
                }
                this.dialog.dismiss();
                return;
            }
            TextView notice = this.dialog.getView().findViewById(R.id.talk_input_pwd_notice);
            notice.setText(this.activity.getString(R.string.jin_sign_verify_fail_txt));
            notice.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
