/*
 * UI-thread step that prints the verified message text to standard output, then shows the sign
 * message with the fetched avatar, which may be null.
 */
package com.jalnono.android.app.jin.talk;

import android.graphics.Bitmap;

class ProfileImageRunnable implements Runnable {
    final Bitmap avatar;
    final ProfileImageCallback callback;

    ProfileImageRunnable(ProfileImageCallback profileImageCallback, Bitmap bitmap) {
        this.callback = profileImageCallback;
        this.avatar = bitmap;
    }

    @Override
    public void run() {
        System.out.println("verifySignAndEnvelope() >>>>>>>>>> signMessage.message : " + this.callback.signMessage.message);
        this.callback.listener.activity.showSignMessageView(false, this.callback.signMessage, this.avatar);
    }
}
