/*
 * Parses the server's reply to an unblock request. When the command matches and the result is
 * true, it marks the contact active in the database, drops it from the blocked clients and opens
 * the chat with the arguments the click listener kept.
 */
package com.jalnono.android.app.jin;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class BlockClientResponseHandler extends MainActivity.BaseTask {
    final BlockClientClickListener listener;

    BlockClientResponseHandler(BlockClientClickListener blockClientClickListener, JSONObject task) {
        super(task);
        this.listener = blockClientClickListener;
    }

    @Override
    public void onResponse(Object response) throws ParseException {
        JSONParser parser = new JSONParser();
        // The response is treated as a JSON string; a malformed body throws ParseException out of
        // onResponse.
        JSONObject json = (JSONObject) parser.parse((String) response);
        ChatMessage m = new ChatMessage(json,this.listener.activity.getEncryptionKey());
        // A reply with any other cmd is ignored.
        if(m.cmd.longValue() == ChatMessage.CMD_BLOCK_CLIENT){
            ChatMessage.BlockClientResult result = (ChatMessage.BlockClientResult) m.toObject(ChatMessage.BlockClientResult.class);
            if(result.result){
                this.listener.message.state= TalkDatabase.Message.STATE_ACTIVE;
                this.listener.activity.talkDatabase.updateContact(this.listener.activity,this.listener.message);
                this.listener.activity.blockedClients.removeClient(this.listener.message.dId);

                // Concatenating with an empty string makes the name a String ("null" if it is
                // null); -1 is passed as the list position.
                this.listener.activity.openChat(this.listener.message,""+this.listener.message.name,-1,this.listener.option,this.listener.secure,this.listener.text,this.listener.list);
            }
        }
    }
}
