/*
 * Progress callback that, once its dialog is shown, calls updateProfile with the nickname, both
 * images, the device's country code, the listener's callback task and the progress dialog.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.JinActivity;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

class UpdateProfileTask extends JinActivity.ProgressCallback{
    UpdateProfileTask(UpdateProfileClickListener updateProfileClickListener, String _nickname,String base64profile, String base64_large_profile){
        updateProfileClickListener.activity.super();
        this.listener = updateProfileClickListener;
        this.nickname =_nickname;
        this.base64profile = base64profile;
        this.base64_large_profile = base64_large_profile;
    }

    final UpdateProfileClickListener listener;
    final String nickname;
    final String base64profile;
    final String base64_large_profile;
    @Override
    public void onShown() {
        // The remaining arguments are fixed literals, passed as they stand.
        listener.activity.updateProfile(null, "1111", this.nickname, "20", "1", "", CountryCodes.getCountryCode(listener.activity), "android", this.base64profile, this.base64_large_profile, listener.task, listener.activity.getProgressDialog());
    }
}
