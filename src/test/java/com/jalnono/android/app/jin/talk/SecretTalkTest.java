/*
 * Opens the chat in secure mode and checks both directions. The text this device sends reaches B
 * encrypted, and B opens it with its own side of the ECDH agreement, using the message id as extra
 * input. B's encrypted reply shows in plain on screen, while the database keeps only its encrypted
 * body. Both rows must show the secure icon.
 */
package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.junit.Test;

/** Secret talk: texts travel encrypted with the ECDH agreement key and read in plain. */
public class SecretTalkTest extends ChatTestBase {

    @Test
    public void secretTextsTravelEncryptedAndReadInPlain() throws Exception {
        open(ChatMessage.Option.DEFAULT, true);
        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("secret hello");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // The m_id of the sent text is part of the decryption input, so the whole text is kept and
        // not just its body.
        JSONObject sent = other.next(3);
        JSONObject body = TalkTestClient.body(sent);
        assertEquals(true, body.get("security"));
        byte[] plain = crypto.decrypt(Base64.decode((String) body.get("message"), Base64.DEFAULT), agreementKey(),
                ((String) sent.get("m_id")).getBytes());
        assertEquals("secret hello", new String(plain));
        await(() -> "secret hello".equals(text(0, R.id.chat_message_view)) && row(0, R.id.secure_icon).getVisibility() == View.VISIBLE);

        fromOther("s-1", 0, "secret reply", true);
        await(() -> "secret reply".equals(text(1, R.id.chat_message_view)) && row(1, R.id.secure_icon).getVisibility() == View.VISIBLE);
        // The stored body for s-1 must keep the security flag and must not contain the plain
        // reply.
        String stored = db.query(app, "m_id=?", new String[]{"s-1"}, null).get(0).body;
        assertFalse(stored.contains("secret reply"));
        assertTrue(stored.contains("\"security\":true"));
    }
}
