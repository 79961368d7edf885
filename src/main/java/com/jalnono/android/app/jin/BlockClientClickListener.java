package com.jalnono.android.app.jin;

import android.content.DialogInterface;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.json.simple.JSONObject;

import java.util.ArrayList;

/**
 * Dialog button listener that sends the unblock request and keeps the chat arguments for reopening
 * afterwards.
 */
class BlockClientClickListener implements DialogInterface.OnClickListener {

    BlockClientClickListener(MainActivity activity, TalkDatabase.Message message, int mode, boolean flag, String text, ArrayList list) {
        this.activity = activity;
        this.message = message;
        this.mode = mode;
        this.flag = flag;
        this.text = text;
        this.list = list;
    }

    final MainActivity activity;
    final TalkDatabase.Message message;
    final int mode;
    final boolean flag;
    final String text;
    final ArrayList list;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        JSONObject task = new JSONObject();
        task.put("cmd", 10L);
        // The current time in milliseconds serves as the message id, so two requests within one
        // millisecond get the same id.
        String time_stamp = System.currentTimeMillis() + "";
        task.put("m_id", time_stamp);

        // asks the server to lift the block on this client
        JSONObject message = new JSONObject();
        message.put("block", Boolean.FALSE);
        message.put("d_id", CountryCodes.getDeviceId(this.activity));
        message.put("block_d_id", this.message.dId);

        // The dialog is cancelled right after the request is queued, without waiting for the
        // reply.
        this.activity.sendRequest(AppPrefs.getServerUrl(this.activity), true, task, message, new BlockClientResponseHandler(this, null));
        dialogInterface.cancel();
    }
}
