/*
 * Handles the reply to an exit-group request. A parse-error command clears the activity's
 * encryption key, an exit-group command removes the group with the stored key, and any other
 * command is ignored.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class ExitGroupResponseHandler extends MainActivity.BaseTask {

    ExitGroupResponseHandler(ExitGroupMenuItem item, JSONObject task) {
        super(task);
        this.item = item;
    }

    final ExitGroupMenuItem item;

    @Override
    public void onResponse(Object response) throws ParseException {
        System.out.println("response : "+response);
        JSONParser parser = new JSONParser();
        JSONObject json = (JSONObject) parser.parse((String) response);
        ChatMessage m = new ChatMessage(json, this.item.listener.activity.getEncryptionKey());
        if (m.cmd.longValue() == ChatMessage.CMD_MESSAGE_PARSE_ERROR) {
            // cmd 40 drops the current encryption key
            this.item.listener.activity.setEncryptionKey(null);
        } else if (m.cmd.longValue() == ChatMessage.CMD_EXIT_GROUP) {
            ChatMessage.ExitGroup.ExitGroupResult exit = (ChatMessage.ExitGroup.ExitGroupResult) m.toObject(ChatMessage.ExitGroup.ExitGroupResult.class);
            // The group is removed whenever the cmd matches; the converted result does not change
            // that.
            this.item.listener.activity.removeGroup(this.item.user_key);
        }
    }
}
