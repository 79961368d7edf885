/*
 * Reads the reply to a code confirmation. On success it hides the authentication layout, refreshes
 * client info (whose callback reloads the talk list) and records the confirmation in preferences;
 * otherwise it shows an error dialog.
 */
package com.jalnono.android.app.jin;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.ui.ActionDialog;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class ConfirmAuthCodeResponseHandler extends MainActivity.BaseTask {
    final ConfirmAuthCodeClickListener clickListener;

    ConfirmAuthCodeResponseHandler(ConfirmAuthCodeClickListener confirmAuthCodeClickListener, JSONObject json) {
        super(json);
        this.clickListener = confirmAuthCodeClickListener;
    }

    @Override
    public void onResponse(Object response) throws ParseException {
        JSONParser parser = new JSONParser();
        JSONObject json = (JSONObject) parser.parse((String) response);
        // Unlike the other handlers, this does not check the cmd field; the result flag of the
        // converted reply alone decides the branch.
        if (((ChatMessage.ConfirmAuthenticate.ConfirmAuthenticateResult) new ChatMessage(json, this.clickListener.setup.activity.getEncryptionKey()).toObject(ChatMessage.ConfirmAuthenticate.ConfirmAuthenticateResult.class)).result) {
            this.clickListener.setup.activity.authenticateLayout.setVisibility(View.GONE);
            this.clickListener.setup.activity.refreshClientInfo(new ConfirmAuthCodeSuccessHandler(this, null));
            AppPrefs.putBoolean(this.clickListener.setup.activity, "IS_CONFIRM_AUTHENTICATE", true);
            // The return skips the error dialog below.
            return;
        }
        // Reached only when the result is false; the dialog is shown through the activity's
        // support fragment manager.
        FragmentManager fm = this.clickListener.setup.activity.getSupportFragmentManager();
        ActionDialog dialogFragment = new ActionDialog();
        dialogFragment.setAboutText(this.clickListener.setup.activity.getString(R.string.talk_authenticate_code_error));
        dialogFragment.show(fm, "fragment_dialog_test");
    }
}
