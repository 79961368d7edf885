/*
 * Second step of the connect chain: when its request answers, it opens the chat using the
 * activity, progress dialog and contact held by the first step.
 */
package com.jalnono.android.app.jin;

import org.json.simple.JSONObject;

class ConnectCallbackResult extends MainActivity.BaseTask {
    final ConnectCallback callback;

    ConnectCallbackResult(ConnectCallback connectCallback, JSONObject data) {
        super(data);
        this.callback = connectCallback;
    }

    @Override
    public void onResponse(Object response) {
        this.callback.activity.openChat(this.callback.dialog, this.callback.contact);
    }
}
