/*
 * Checks the typed email, then shows a progress dialog whose RequestAuthCodeTask sends the code
 * request once the dialog is shown.
 */
package com.jalnono.android.app.jin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class RequestAuthCodeClickListener implements View.OnClickListener {
    RequestAuthCodeClickListener(AuthenticateViewSetup setup, EditText emailView, Button sendButton) {
        this.setup = setup;
        this.emailView = emailView;
        this.sendButton = sendButton;
    }

    final Button sendButton;
    final AuthenticateViewSetup setup;
    final EditText emailView;

    @Override
    public void onClick(View view) {
        String email = this.emailView.getText().toString().trim();
        // The check only needs a non-empty string containing "@". For example, "a@" passes, while
        // "abc" shows the error and nothing is sent.
        if (email.length() == 0 || email.indexOf("@") == -1) {
            this.setup.activity.showMessage(this.setup.activity.getString(R.string.talk_email_input_error));
            return;
        }
        this.setup.activity.showProgressDialog("Sending authentication code to email...", new RequestAuthCodeTask(this), null);
    }
}
