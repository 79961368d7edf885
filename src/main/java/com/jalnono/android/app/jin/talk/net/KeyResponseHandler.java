package com.jalnono.android.app.jin.talk.net;

import android.util.Base64;

import com.jalnono.android.app.jin.talk.JinActivity;

import h.a.a.c_2;
import h.a.a.e.b;

class KeyResponseHandler extends TalkConnection.ResponseCallback {
    final ServerInfoHandler serverInfoHandler;
    final String key;

    KeyResponseHandler(ServerInfoHandler outer, String callbackId, Object tag, boolean oneShot, final String key) {
        super(callbackId, tag, oneShot);

        this.serverInfoHandler = outer;
        this.key = key;
    }

    @Override
    public void onResponse(Object object) {
        try {
            b parser = new b();
            c_2 json = (c_2) parser.f((String) object);
            c_2 body;
            Long cmd = (Long) json.get("cmd");
            String m_id = (String) json.get("m_id");

            if (cmd == 34) {
                body = (c_2) json.get("body");
                Boolean result = (Boolean) body.get("result");
                String msg = (String) body.get("msg");
                if (result.booleanValue()) {
                    ((JinActivity) this.serverInfoHandler.connection.context).setEncryptionKey(Base64.decode(this.key, 0));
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
