/*
 * Handles the reply to the handshake-key message. The JSON text must carry the handshake-key
 * command and a true body.result; only then is the key installed on the activity and the original
 * reply passed on to the callback held by ServerInfoHandler. Any other command, a false result, or
 * a parse or cast failure ends the call without passing it on, so the requestServerInfo caller is
 * never told.
 */
package com.jalnono.android.app.jin.talk.net;

import android.util.Base64;

import com.jalnono.android.app.jin.talk.JinActivity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class KeyResponseHandler extends TalkConnection.ResponseCallback {
    final ServerInfoHandler serverInfoHandler;
    /**
     * Base64 text of the session key that was sent to the server; it is decoded and installed only
     * after the server accepts it.
     */
    final String key;

    KeyResponseHandler(ServerInfoHandler serverInfoHandler, String callbackId, Object tag, boolean oneShot, final String key) {
        super(callbackId, tag, oneShot);

        this.serverInfoHandler = serverInfoHandler;
        this.key = key;
    }

    @Override
    public void onResponse(Object object) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse((String) object);
            JSONObject body;
            Long cmd = (Long) json.get("cmd");
            String m_id = (String) json.get("m_id");

            if (cmd == ChatMessage.CMD_HANDSHAKE_KEY) {
                body = (JSONObject) json.get("body");
                Boolean result = (Boolean) body.get("result");
                String msg = (String) body.get("msg");
                if (result.booleanValue()) {
                    ((JinActivity) this.serverInfoHandler.connection.context).setEncryptionKey(Base64.decode(this.key, Base64.DEFAULT));
                } else {
                    return;
                }
            } else {
                return;
            }
            if (this.serverInfoHandler.callback != null) {
                this.serverInfoHandler.callback.onResponse(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
