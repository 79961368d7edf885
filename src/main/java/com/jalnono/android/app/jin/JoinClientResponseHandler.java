package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handles the reply to a join request: a successful join saves the profile locally and stores
 * the nickname and image; the progress dialog is dismissed either way.
 */
class JoinClientResponseHandler extends MainActivity.BaseTask{

    JoinClientResponseHandler(JoinClientTask joinClientTask, JSONObject json){
        super(json);
        task = joinClientTask;
    }

    final JoinClientTask task;

    @Override
    public void onResponse(Object response) throws ParseException {
        // Only a JoinResult of JOIN_SUCCESS keeps the profile; a refusal shows the server's message.
        JSONObject json = (JSONObject) new JSONParser().parse((String) response);
        ChatMessage.JoinResult join = (ChatMessage.JoinResult) new ChatMessage(json, this.task.clickListener.task.activity.getEncryptionKey()).toObject(ChatMessage.JoinResult.class);
        if (join != null && join.result == ChatMessage.JoinResult.JOIN_SUCCESS) {
            this.task.clickListener.task.activity.saveProfile(null, this.task.userId,this.task.nickname, "20", "1", "", "", "android", this.task.smallImage,this.task.largeImage);
            AppPrefs.putString(this.task.clickListener.task.activity,"MY_NICKNAME",this.task.nickname);
            this.task.clickListener.task.activity.setProfileImage(this.task.largeImage);
        } else if (join != null) {
            this.task.clickListener.task.activity.showMessage(join.msg);
        }
        this.task.clickListener.task.activity.getProgressDialog().dismiss();
    }
}
