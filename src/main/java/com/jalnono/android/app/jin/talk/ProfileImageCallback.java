/*
 * Takes the server's reply to the profile-image request made after a signed message is verified,
 * decodes the user's image if one is present, and hands the image and sign message to the UI
 * thread for display.
 */
package com.jalnono.android.app.jin.talk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.net.MessageBase;
import com.jalnono.android.app.jin.talk.net.ResponseCallback;

class ProfileImageCallback extends ResponseCallback {
    final PasswordConfirmListener listener;
    final ChatMessage.SignMessage signMessage;

    ProfileImageCallback(PasswordConfirmListener passwordConfirmListener, String callbackId, Object tag, boolean oneShot, ChatMessage.SignMessage signMessage) {
        super(callbackId, tag, oneShot);
        this.listener = passwordConfirmListener;
        this.signMessage = signMessage;
    }

    @Override
    public void onResponse(Object response) throws org.json.simple.parser.ParseException {
        org.json.simple.JSONObject json = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse((String) response);
        // The reply JSON is turned into a message using the activity's current encryption key.
        MessageBase chatMessage = new ChatMessage(json, this.listener.activity.getEncryptionKey());
        // Only a client-info reply is handled; any other reply is dropped and nothing is shown.
        if (chatMessage.cmd.longValue() != ChatMessage.CMD_GET_CLIENT_INFO) {
            return;
        }
        byte[] decode;
        ChatMessage.ChatUser chatUser = (ChatMessage.ChatUser) chatMessage.toObject(ChatMessage.ChatUser.class);
        String encodedImage = chatUser.u_img;
        Bitmap bitmap = null;
        // A missing image leaves the bitmap null, and the message is still shown; bytes that
        // BitmapFactory cannot decode also give null.
        if (encodedImage != null) {
            decode = Base64.decode(encodedImage, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        }
        // Android views must be changed on the UI thread, so the display step is posted there.
        this.listener.activity.runOnUiThread(new ProfileImageRunnable(this, bitmap));
    }
}
