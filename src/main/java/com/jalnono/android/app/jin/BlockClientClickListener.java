/*
 * Sends an unblock request for the message's device when the dialog is clicked, then closes the
 * dialog. The stored chat arguments are kept only so that the response handler can reopen the chat
 * once the server agrees.
 */
package com.jalnono.android.app.jin;

import android.content.DialogInterface;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.json.simple.JSONObject;

import java.util.ArrayList;

class BlockClientClickListener implements DialogInterface.OnClickListener {

    /**
     * option, secure, text and list are not used here; BlockClientResponseHandler passes them on
     * to openChat.
     */
    BlockClientClickListener(MainActivity activity, TalkDatabase.Message message, int option, boolean secure, String text, ArrayList list) {
        this.activity = activity;
        this.message = message;
        this.option = option;
        this.secure = secure;
        this.text = text;
        this.list = list;
    }

    final MainActivity activity;
    final TalkDatabase.Message message;
    final int option;
    final boolean secure;
    final String text;
    final ArrayList list;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        JSONObject task = new JSONObject();
        task.put("cmd", ChatMessage.CMD_BLOCK_CLIENT);
        // The current time in milliseconds, turned into a string, is the message id.
        String time_stamp = System.currentTimeMillis() + "";
        task.put("m_id", time_stamp);

        // asks the server to lift the block on this client
        JSONObject body = new JSONObject();
        body.put("block", Boolean.FALSE);
        body.put("d_id", CountryCodes.getDeviceId(this.activity));
        body.put("block_d_id", this.message.dId);

        // sendRequest gets true as its second argument here, while the authentication requests
        // pass false. The handler gets this listener so it can reach the message and the activity.
        this.activity.sendRequest(AppPrefs.getServerUrl(this.activity), true, task, body, new BlockClientResponseHandler(this, null));
        // The dialog is cancelled right after sending, without waiting for the reply.
        dialogInterface.cancel();
    }
}
