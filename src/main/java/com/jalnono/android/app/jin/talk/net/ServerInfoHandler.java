/*
 * Turns the server-info reply into session setup. The reply is ignored unless it is the
 * refresh-server-info command. A busy status closes the connection and posts a busy dialog
 * instead. Otherwise the handshake flag is saved as a preference and the session id and timeout go
 * to the activity. If a handshake is needed, a fresh key is wrapped with the server's RSA public
 * key and sent, and KeyResponseHandler finishes the setup; if not, the reply goes straight to the
 * caller's callback.
 */
package com.jalnono.android.app.jin.talk.net;

import android.util.Base64;

import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.JinActivity;
import com.jalnono.android.app.jin.talk.util.AppPrefs;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class ServerInfoHandler extends TalkConnection.ResponseCallback {
    final TalkConnection connection;
    final JinActivity activity;
    /**
     * Callback from requestServerInfo, which may be null; it is called once setup ends, either
     * here or from KeyResponseHandler.
     */
    final TalkConnection.ResponseCallback callback;

    ServerInfoHandler(TalkConnection connection, String callbackId, Object tag, boolean oneShot, JinActivity activity, TalkConnection.ResponseCallback callback) {
        super(callbackId, tag, oneShot);

        this.connection = connection;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResponse(Object object) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject responseJson = (JSONObject) parser.parse((String) object);
            MessageBase messageBase = new ChatMessage(responseJson);
            if (messageBase.cmd != ChatMessage.CMD_REFRESH_SERVER_INFO)
                return;

            ChatMessage.ServerInfo server_info = (ChatMessage.ServerInfo) messageBase.toObject(ChatMessage.ServerInfo.class);
            final String pub_key = server_info.pub_key;
            final long session_timeout = server_info.session_timeout;
            final String session_id = server_info.session_id;
            final boolean need_handshake = server_info.need_handshake;
            int server_status = server_info.status;

            if (server_status == ChatMessage.ServerInfo.BUSY_STATE) {
                connection.close();

                final JinActivity activity = (JinActivity) connection.context;
                // The reply arrives on a socket thread, so the dialog is shown through
                // runOnUiThread; returning here skips all session setup.
                activity.runOnUiThread(new BusyNotifier(this, activity));
                return;
            }

            if (need_handshake)
                AppPrefs.putBoolean(activity, "ENCRYPT_WITH_SERVER", true);
            else
                AppPrefs.putBoolean(activity, "ENCRYPT_WITH_SERVER", false);

            System.out.println("server_info.session_timeout : " + session_timeout);
            activity.setSession(session_id, session_timeout);

            if (need_handshake) {
                // the session key comes from a secret random seed, not from the plain-text m_id
                final String encryptionKey = SecurityHandler.generateHash(new BigInteger(256, new SecureRandom()).toString(16));
                byte[] enveloped_key = connection.securityHandler.encryptRsa(
                        Base64.decode(pub_key, Base64.DEFAULT), Base64.decode(encryptionKey, Base64.DEFAULT)
                );

                // The millisecond time serves as both m_id and callback id, so the handshake reply
                // is routed to the KeyResponseHandler registered below.
                final String tranId = "" + System.currentTimeMillis();

                JSONObject serverHello = new JSONObject();
                serverHello.put("cmd", ChatMessage.CMD_HANDSHAKE_KEY);
                serverHello.put("m_id", tranId);

                JSONObject bodyJson = new JSONObject();
                bodyJson.put("enveloped_key", Base64.encodeToString(enveloped_key,Base64.DEFAULT));
                serverHello.put("body", bodyJson);

                connection.sendTextWithCallback(serverHello.toJSONString(), new KeyResponseHandler(this, tranId, null, true, encryptionKey));
            } else {
                if (callback != null)
                    callback.onResponse(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
