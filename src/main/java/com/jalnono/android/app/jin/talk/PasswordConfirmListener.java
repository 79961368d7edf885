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

/**
 * Unlocks a signed message with the user's password, verifies the signature, then shows it.
 */
class PasswordConfirmListener implements View.OnClickListener {
    final ChatActivity activity;
    final ActionDialog dialog;
    final String encryptedEnvelope;
    final String encryptedMessage;
    final String encryptedRsaKey;
    final boolean isProfileImage;
    final String signature;

    PasswordConfirmListener(ChatActivity chatActivity, ActionDialog actionDialog, String str, String str2, String str3, String str4, boolean z) {
        this.activity = chatActivity;
        this.dialog = actionDialog;
        this.encryptedRsaKey = str;
        this.encryptedMessage = str2;
        this.encryptedEnvelope = str3;
        this.signature = str4;
        this.isProfileImage = z;
    }

    @Override
    public void onClick(View view) {
        String password = ((EditText) this.dialog.getView().findViewById(R.id.talk_input_pwd_text)).getText().toString();
        try {
            byte[] decode = Base64.decode(AppPrefs.getPref(this.activity, "RSA_PRI_KEY"), 0);
            // The stored RSA private key is encrypted with the entered password
            byte[] privateKey = this.activity.securityHandler.decrypt(decode, password.getBytes());
            // A null result means the password could not decrypt the key; the dialog stays open
            // with a notice.
            if (privateKey == null) {
                TextView textView = (TextView) this.dialog.getView().findViewById(R.id.talk_input_pwd_notice);
                textView.setText(this.activity.getString(R.string.jin_password_not_match_txt));
                textView.setVisibility(0);
                return;
            }
            // The RSA key unwraps the session key that decrypts both message and envelope.
            byte[] sessionKey = this.activity.securityHandler.decryptRsa(privateKey, Base64.decode(this.encryptedRsaKey, 0));
            byte[] message = this.activity.securityHandler.decrypt(Base64.decode(this.encryptedMessage, 0), sessionKey);
            byte[] envelope = this.activity.securityHandler.decrypt(Base64.decode(this.encryptedEnvelope, 0), sessionKey);
            byte[] signatureBytes = Base64.decode(this.signature, 0);
            if (this.activity.securityHandler.verifyRsa(signatureBytes, message, envelope)) {
                String json = new String(message);
                ChatMessage.SignMessage signMessage = new com.google.gson.Gson().fromJson(json, ChatMessage.SignMessage.class);
                // For a profile-image message the locally stored image is used; otherwise the
                // other user's image is fetched first.
                if (this.isProfileImage) {
                    String imagePath = AppPrefs.getPref(this.activity, "SETTING_PROFILE_IMAGE", null);
                    this.activity.showSignMessageView(false, signMessage, ImageUtils.loadScaledFile(imagePath, false));
                } else {
                    // The current time serves as a request tag.
                    String tag = "" + System.currentTimeMillis();
                    this.activity.sendGetClientInfo(this.activity.chatState.otherPhoneHash, ChatMessage.GetClientInfo.GET_USER_PROFILE_IMAGE, new ProfileImageCallback(this, tag, null, true, signMessage));
                }
                this.dialog.dismiss();
                return;
            }
            // Reached only when the signature check fails; the dialog stays open.
            TextView textView2 = (TextView) this.dialog.getView().findViewById(R.id.talk_input_pwd_notice);
            textView2.setText(this.activity.getString(R.string.jin_sign_verify_fail_txt));
            textView2.setVisibility(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
