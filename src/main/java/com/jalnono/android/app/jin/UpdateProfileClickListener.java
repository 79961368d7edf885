/*
 * On a click, takes a non-blank nickname and an optional picture from the profile dialog. It
 * encodes the picture as small and large Base64 strings, starts UpdateProfileTask under a progress
 * dialog, and then dismisses the profile dialog. The task given to the constructor is passed on to
 * updateProfile as its callback.
 */
package com.jalnono.android.app.jin;

import android.graphics.Bitmap;
import android.view.View;

import com.jalnono.android.app.jin.talk.util.ImageUtils;

class UpdateProfileClickListener implements View.OnClickListener {
    UpdateProfileClickListener(MainActivity mainActivity, MainActivity.BaseTask task) {
        this.activity = mainActivity;
        this.task = task;
    }

    final MainActivity activity;
    final MainActivity.BaseTask task;

    @Override
    public void onClick(View view) {
        String nickname = activity.profileDialog.getNickname();
        // A null or blank nickname makes the click do nothing, and the profile dialog stays open.
        if(nickname != null && nickname.trim().length() != 0){
            Bitmap img = this.activity.profileDialog.getRawProfileBitmap();
            String base64profile = null;
            String base64_large_profile = null;
            try {
                if (img != null) {
                    // false and true select the two sizes that become base64profile and
                    // base64_large_profile.
                    Bitmap tmp_img = ImageUtils.scaleBitmap(img, false);
                    base64profile = ImageUtils.toBase64(ImageUtils.scaleBitmap(img, false));
                    Bitmap tmp_large_img = ImageUtils.scaleBitmap(img, true);
                    base64_large_profile = ImageUtils.toBase64(ImageUtils.scaleBitmap(img, true));
                    if (tmp_img != null) {
                        tmp_img.recycle();
                    }
                    if (tmp_large_img != null) {
                        tmp_large_img.recycle();
                    }
                }
                // With no picture, both Base64 strings stay null and are passed on that way.
                this.activity.showProgressDialog("Now updating", new UpdateProfileTask(this, nickname, base64profile, base64_large_profile), null);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // dismiss() is called even when the update throws, after the exception has been printed.
            this.activity.profileDialog.getSelf().dismiss();
        }
    }
}
