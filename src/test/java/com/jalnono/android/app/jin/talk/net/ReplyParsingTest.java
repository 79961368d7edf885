/*
 * Runs reply texts through json-simple's JSONParser into ChatMessage and checks what is read from
 * them. It reads cmd and m_id from the top level, typed bodies through toObject, and the body of
 * an unencrypted reply, which must stay a JSONObject.
 */
package com.jalnono.android.app.jin.talk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON path every reply handler rests on: text, json-simple, then ChatMessage.toObject. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {

    private static ChatMessage parse(String reply) throws Exception {
        // The second constructor argument is passed as null, and these replies still parse with
        // it.
        return new ChatMessage((JSONObject) new JSONParser().parse(reply), null);
    }

    @Test
    public void loginResultAndAlertReadThroughChatMessage() throws Exception {
        ChatMessage login = parse("{\"cmd\":14,\"m_id\":\"m1\",\"encrypt\":false,"
                + "\"body\":{\"result\":true,\"msg\":\"ok\",\"u_nickname\":\"Kim\",\"d_id\":\"dev-1\"}}");
        assertEquals(14L, (long) login.cmd);
        assertEquals("m1", login.m_id);
        ChatMessage.LoginResult result = (ChatMessage.LoginResult) login.toObject(ChatMessage.LoginResult.class);
        assertTrue(result.result);
        assertEquals("Kim", result.u_nickname);
        assertEquals("dev-1", result.d_id);

        // This reply has no encrypt key at all, and toObject still reads its body.
        ChatMessage alert = parse("{\"cmd\":40,\"m_id\":\"m2\",\"body\":{\"opt\":21,\"msg\":\"busy\"}}");
        ChatMessage.Alert a = (ChatMessage.Alert) alert.toObject(ChatMessage.Alert.class);
        assertEquals(21, a.opt);
        assertEquals("busy", a.msg);
    }

    @Test
    public void unencryptedBodyStaysAnObject() throws Exception {
        ChatMessage reply = parse("{\"cmd\":38,\"m_id\":\"m3\",\"encrypt\":false,\"body\":{\"result\":true}}");
        // With encrypt false, the body is kept as the parsed JSONObject, so its values keep
        // json-simple's types, such as Boolean for result.
        assertTrue(reply.body instanceof JSONObject);
        assertEquals(Boolean.TRUE, ((JSONObject) reply.body).get("result"));
    }
}
