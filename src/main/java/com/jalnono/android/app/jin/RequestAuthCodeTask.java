/*
 * Progress callback that, once its dialog is shown, sends a request-code command with the device
 * id and the email address.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.JinActivity;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.json.simple.JSONObject;

class RequestAuthCodeTask extends JinActivity.ProgressCallback{
    RequestAuthCodeTask(RequestAuthCodeClickListener clickListener){
        // ProgressCallback is an inner class of JinActivity, so the superclass call is qualified
        // by the activity as its enclosing instance.
        clickListener.setup.activity.super();
        this.clickListener =clickListener;
    }

    final RequestAuthCodeClickListener clickListener;

    @Override
    public void onShown() {
        // Any exception thrown while building or sending the request is caught and ignored.
        try {
            JSONObject task = new JSONObject();
            task.put("cmd", ChatMessage.CMD_REQUEST_AUTHENTICATE_CODE);
            String time_stamp = System.currentTimeMillis() + "";
            task.put("m_id", time_stamp);
            JSONObject message = new JSONObject();
            message.put("d_id", CountryCodes.getDeviceId(this.clickListener.setup.activity));
            // The email is read from the field again here, not taken from the click check, so it
            // is the field's text at the moment the dialog appears.
            message.put("email", this.clickListener.emailView.getText().toString().trim());
            this.clickListener.setup.activity.sendRequest(AppPrefs.getServerUrl(this.clickListener.setup.activity), false, task, message, new RequestAuthCodeResponseHandler(this, null));
        } catch (Exception e) {
        }
    }
}
