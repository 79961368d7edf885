package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.util.AppPrefs;

import org.json.simple.JSONObject;

/**
 * Handles the reply to a join request by saving the profile locally, storing the nickname and
 * image, and dismissing the progress dialog.
 */
class JoinClientResponseHandler extends MainActivity.BaseTask{

    JoinClientResponseHandler(JoinClientTask joinClientTask, JSONObject json){
        super(json);
        task = joinClientTask;
    }

    final JoinClientTask task;

    @Override
    public void onResponse(Object response) {
        // The response content is not checked; any reply is treated as a successful join.
        this.task.clickListener.task.activity.saveProfile(null, this.task.userId,this.task.nickname, "20", "1", "", "", "android", this.task.smallImage,this.task.largeImage);
        AppPrefs.putString(this.task.clickListener.task.activity,"MY_NICKNAME",this.task.nickname);
        this.task.clickListener.task.activity.setProfileImage(this.task.largeImage);
        this.task.clickListener.task.activity.getProgressDialog().dismiss();
    }
}
