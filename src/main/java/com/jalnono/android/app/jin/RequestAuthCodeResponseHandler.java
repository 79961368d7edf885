/*
 * Relabels the request button from the server's reply, showing the re-send text on success and the
 * retry text otherwise, then dismisses the progress dialog.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class RequestAuthCodeResponseHandler extends MainActivity.BaseTask {
    final RequestAuthCodeTask task;

    RequestAuthCodeResponseHandler(RequestAuthCodeTask requestAuthCodeTask, JSONObject json) {
        super(json);
        this.task = requestAuthCodeTask;
    }

    @Override
    public void onResponse(Object response) throws ParseException {
        JSONParser parser = new JSONParser();
        JSONObject json = (JSONObject) parser.parse((String) response);
        ChatMessage m = new ChatMessage(json, this.task.clickListener.setup.activity.getEncryptionKey());
        // The cmd is not compared; the reply is converted straight to a RequestAuthenticateResult.
        if (((ChatMessage.RequestAuthenticate.RequestAuthenticateResult) m.toObject(ChatMessage.RequestAuthenticate.RequestAuthenticateResult.class)).result) {
            this.task.clickListener.sendButton.setText(this.task.clickListener.setup.activity.getText(R.string.jin_re_send_txt));
        } else {
            this.task.clickListener.sendButton.setText(this.task.clickListener.setup.activity.getText(R.string.jin_retry_txt));
        }
        // Dismissal comes last, so if parsing throws, the progress dialog stays open.
        this.task.clickListener.setup.activity.getProgressDialog().dismiss();
    }
}
