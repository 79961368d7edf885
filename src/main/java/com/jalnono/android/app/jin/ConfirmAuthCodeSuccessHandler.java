/*
 * Callback given to refreshClientInfo after a confirmed code; whatever the response holds, it
 * reloads the talk list with a null argument.
 */
package com.jalnono.android.app.jin;

import org.json.simple.JSONObject;

class ConfirmAuthCodeSuccessHandler extends MainActivity.BaseTask {
    final ConfirmAuthCodeResponseHandler handler;

    ConfirmAuthCodeSuccessHandler(ConfirmAuthCodeResponseHandler confirmAuthCodeResponseHandler, JSONObject json) {
        super(json);
        this.handler = confirmAuthCodeResponseHandler;
    }

    @Override
    public void onResponse(Object response) {
        this.handler.clickListener.setup.activity.reloadTalkList(null);
    }
}
