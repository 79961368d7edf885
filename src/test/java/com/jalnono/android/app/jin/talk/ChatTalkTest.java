/*
 * Drives text talk between the app's chat screen and the second device from ChatTestBase, reading
 * what the server passes on to that device by command number. Texts travel as cmd 3 and read
 * receipts as cmd 5, whose talk_id names the message read. A received read turns the sender's
 * unread mark off and marks the stored message as checked. The group test adds a third client, has
 * B make a group with cmd 6, and checks that reading each member's text sends the receipt only to
 * that member.
 */
package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.json.simple.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** Talk: the history, a sent text, a received text, and read receipts both ways (in a group, to each sender). */
public class ChatTalkTest extends ChatTestBase {

    /**
     * Expects at least one stored row with this m_id; an empty result throws on get(0).
     */
    private Columns stored(String mId) {
        return db.query(app, "m_id=?", new String[]{mId}, null).get(0);
    }

    @Test
    public void textsAndReadReceiptsTravelBetweenTwoDevices() throws Exception {
        // A received text stored before the chat opens, so it shows as history in row 0; its body
        // is the raw cmd 3 packet.
        db.insertMessage(app, new Columns(0, "m-old", other.dId, other.dId, me, null,
                "{\"cmd\":3,\"m_id\":\"m-old\",\"body\":{\"message\":\"earlier\",\"from_u_nickname\":\"bee\"}}",
                0, Columns.TYPE_RECEIVED, null, Columns.KIND_TEXT, null, Columns.FLAG_NONE, 0, 0));
        open(ChatMessage.Option.DEFAULT, false);
        // the shown row is read: its receipt goes to B
        await(() -> "earlier".equals(text(0, R.id.chat_message_view)) && stored("m-old").status == Columns.READ);
        // B's next cmd 5 packet names the read message in talk_id.
        assertEquals("m-old", TalkTestClient.body(other.next(5)).get("talk_id"));

        ((EditText) chat.findViewById(R.id.chat_input_text)).setText("hello bee");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // The m_id B receives is the id its read receipt must carry back.
        JSONObject sent = other.next(3);
        assertEquals("hello bee", TalkTestClient.body(sent).get("message"));
        String mId = (String) sent.get("m_id");
        // The sent text is row 1, and its unread count shows until B reads it.
        await(() -> "hello bee".equals(text(1, R.id.chat_message_view)) && row(1, R.id.not_read_count_txt).getVisibility() == View.VISIBLE);

        // B reads it: the sender's row drops its unread mark, and the receipt is checked
        JSONObject check = new JSONObject();
        check.put("talk_id", mId);
        check.put("from_d_id", other.dId);
        check.put("to_d_id", me);
        // B reads the message, so the receipt travels back to the app as cmd 5.
        other.request(5, "r-" + mId, check);
        await(() -> row(1, R.id.not_read_count_txt).getVisibility() == View.GONE);
        await(() -> stored(mId).receiveCheck == Columns.STATUS_CHECKED);

        // Option 0 sends a plain text; it lands as the third row, after the history and the sent
        // text.
        fromOther("m-new", 0, "hi there", false);
        await(() -> "hi there".equals(text(2, R.id.chat_message_view)));
        assertEquals(other.dId, stored("m-new").fromDId);
    }

    @Test
    public void readReceiptsInAGroupGoToEachSender() throws Exception {
        TalkTestClient sea = new TalkTestClient(server.getUrl(), "device-c", "01087654321");
        JSONObject group = new JSONObject();
        group.put("g_name", "three");
        group.put("d_id_list", Arrays.asList(me, sea.dId));
        // B creates the group with the app and the third device as members; the server's cmd 6
        // reply carries the g_id.
        other.request(6, "g-make", group);
        // Set before open, so the chat opens on this group rather than on B.
        groupId = (String) TalkTestClient.body(other.next(6)).get("g_id");
        open(ChatMessage.Option.DEFAULT, false);
        for (TalkTestClient sender : new TalkTestClient[]{other, sea}) {
            JSONObject text = new JSONObject();
            text.put("from_d_id", sender.dId);
            text.put("g_id", groupId);
            text.put("message", "from " + sender.dId);
            // Each text's m_id is "g-" plus the sender's device id, which the receipts below name.
            sender.request(3, "g-" + sender.dId, text);
        }
        await(() -> text(1, R.id.chat_message_view) != null);
        // each row read here tells the device that sent it
        assertEquals("g-device-b", TalkTestClient.body(other.next(5)).get("talk_id"));
        assertEquals("g-device-c", TalkTestClient.body(sea.next(5)).get("talk_id"));
        // Closes the third device's connection before the test ends.
        sea.closeBlocking();
    }
}
