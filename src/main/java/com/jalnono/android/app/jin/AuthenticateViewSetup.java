/*
 * Shows the authentication layout and wires up its two buttons. One asks the server to email a
 * code; the other submits the code typed into the confirm field.
 */
package com.jalnono.android.app.jin;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class AuthenticateViewSetup implements Runnable {
    AuthenticateViewSetup(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    final MainActivity activity;

    @Override
    public void run() {
        activity.authenticateLayout.setVisibility(View.VISIBLE);
        EditText emailInput = activity.findViewById(R.id.talk_email_edit);
        Button button = activity.findViewById(R.id.talk_req_auth_code_btn);
        // The email field and the button itself go to the listener, so it can read the address and
        // the response handler can later relabel this button.
        button.setOnClickListener(new RequestAuthCodeClickListener(this, emailInput, button));
        EditText confirmInput = activity.findViewById(R.id.talk_authenticate_edit);
        activity.findViewById(R.id.talk_authenticate_btn).setOnClickListener(new ConfirmAuthCodeClickListener(this, confirmInput));
    }
}
