/*
 * Holds one protocol message and converts it to and from JSON. A message has a numeric command,
 * message and session ids, a body, and an optional result object. Incoming JSON parsed by
 * json-simple fills the fields through the constructors, which decrypt the body first when the
 * message is flagged encrypted and a key is given. Outgoing messages are serialised whole with
 * Gson, and toObject turns the body into a typed payload by sending it through Gson.
 */
package com.jalnono.android.app.jin.talk.net;

import android.util.Base64;

import com.jalnono.android.app.jin.jni.SecurityHandler;

import com.google.gson.Gson;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MessageBase {
    public static final String CMD_KEY_NAME = "cmd";
    public boolean cmd_finish;
    public Long cmd;
    public String m_id;
    public String s_id;
    public Object body;
    public boolean encrypt = false;
    public String encrypt_from;
    public String encrypt_to;
    public long binary_length;
    /**
     * Set by setMessageProcessResult and read by the getters. toJsonString(boolean) clears it, so
     * read the result before serialising the message.
     */
    private Object messageProcessResultObject; //메시지 처리 결과 전송할때 사용

    public MessageBase() {

    }

    public MessageBase(long code, String m_id, Object body) {

        this.cmd = code;
        this.m_id = m_id;
        setMessageBody(body);
    }

    /**
     * Expects cmd as a Long and the ids as Strings. A missing body leaves body null.
     */
    public MessageBase(JSONObject jo) {
        this.cmd = (Long) jo.get("cmd");
        this.m_id = (String) jo.get("m_id");
        this.s_id = (String) jo.get("s_id");
        JSONObject bodyJson = null;
        if (jo.get("body") != null)
            bodyJson = (JSONObject) jo.get("body");
        this.body = bodyJson;
    }

    public MessageBase(JSONObject jo, byte[] key) {

        this.cmd = (Long) jo.get("cmd");
        this.m_id = (String) jo.get("m_id");
        this.s_id = (String) jo.get("s_id");
        // When present, encrypt must be a JSON boolean; when absent, the message counts as not
        // encrypted.
        if (jo.get("encrypt") != null) {
            this.encrypt = (boolean) jo.get("encrypt");
        }
        // Decrypts only when the flag is set and a key is given. Otherwise the body is read as a
        // plain JSON object.
        if (this.encrypt && key != null) {
            try {
                // encrypted body arrives as a Base64 string
                String toBeConvert = (String) jo.get("body");
                SecurityHandler securityHandler = new SecurityHandler();
                // The Base64 text is decoded to bytes and decrypted with key. The result is then
                // turned back into text with the platform default charset and parsed.
                String decryptedBody = new String(securityHandler.decrypt(Base64.decode(toBeConvert, Base64.DEFAULT), key));
                JSONParser parser = new JSONParser();
                Object decrypted = parser.parse(decryptedBody);
                this.body = (JSONObject) decrypted;

            } catch (Exception ex) {
                // On any failure the error is printed and body stays null, so toObject later
                // returns null.
                ex.printStackTrace();
            }

        } else {
            this.body = (JSONObject) jo.get("body");
        }
    }

    private String toJsonString(Object json_obj) {
        return new Gson().toJson(json_obj);
    }


    public String generateMessage(boolean cmd_finish, Object json_obj, String s_id, boolean bHex) {
        this.s_id = s_id;
        this.cmd_finish = cmd_finish;
        setMessageBody(json_obj);
        return toJsonString(bHex);
    }

    public String toJsonString(boolean bHex) {
        // Clears s_id and the result object first. Gson skips null fields by default, so neither
        // appears in the output.
        this.s_id = null;
        this.messageProcessResultObject = null;

        return new Gson().toJson(this);

    }

    public Object toObject(Class type) {
        if (body == null) return null;
        Object result = null;

        try {

            // Serialising body and reading it back lets a JSONObject or any other object become
            // the requested class. A mismatch prints the error and returns null.
            result = toObject(toJsonString(body), type);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public Object toObject(String jsonString, Class type) {
        return new Gson().fromJson(jsonString, type);
    }

    public void setMessageBody(Object json_obj) {
        this.body = json_obj;
    }

    public String getMessageProcessResult() {
        if (messageProcessResultObject != null)
            return this.toJsonString(messageProcessResultObject);
        return null;
    }

    public Object getMessageProcessResultObject() {
        return this.messageProcessResultObject;
    }

    public void setMessageProcessResult(Object messageProcessResultObject) {
        this.messageProcessResultObject = messageProcessResultObject;
        // Recording a result also marks the command as finished.
        cmd_finish = true;
    }

    public class MessageProcessResult {
        public Long cmd;
        public boolean cmd_finish;
        public Object body;
        public String m_id;
        public String s_id;
    }
}
