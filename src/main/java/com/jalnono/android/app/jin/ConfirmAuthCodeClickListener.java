/*
 * Sends the trimmed code from the input field to the server as a confirm-authentication request,
 * together with the device id. ConfirmAuthCodeResponseHandler then either hides the layout or
 * shows an error.
 */
package com.jalnono.android.app.jin;

import android.view.View;
import android.widget.EditText;

import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.json.simple.JSONObject;

class ConfirmAuthCodeClickListener implements View.OnClickListener {
    ConfirmAuthCodeClickListener(AuthenticateViewSetup setup, EditText codeView) {
        this.setup = setup;
        this.codeView = codeView;
    }

    final AuthenticateViewSetup setup;
    final EditText codeView;

    @Override
    public void onClick(View view) {
        // the same timestamp serves as message id and request code
        String time_stamp = System.currentTimeMillis() + "";
        JSONObject task = new JSONObject();
        task.put("cmd", ChatMessage.CMD_CONFIRM_AUTHENTICATE_CODE);
        task.put("m_id", time_stamp);
        JSONObject message = new JSONObject();
        message.put("d_id", CountryCodes.getDeviceId(this.setup.activity));
        message.put("req_code", time_stamp);
        // The code is trimmed but not otherwise checked, so an empty field is still sent.
        message.put("otp_code", this.codeView.getText().toString().trim());
        // Unlike the request for a code, no progress dialog is shown before sending.
        this.setup.activity.sendRequest(AppPrefs.getServerUrl(this.setup.activity), false, task, message, new ConfirmAuthCodeResponseHandler(this, null));
    }
}
