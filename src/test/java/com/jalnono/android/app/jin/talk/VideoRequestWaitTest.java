/*
 * Opens the chat in mode REQUEST_VIDEO_CHAT. It checks that the chat starts VideoChatActivity with
 * the same mode and a chat state aimed at B, while its own request panel shows the waiting text. A
 * cmd 3 with opt 8 from B then moves the request state to accepted. After that, two draws of the
 * progress ring must reuse one animator and paint one arc each.
 */
package com.jalnono.android.app.jin.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalnono.android.app.jin.R;
import com.jalnono.android.app.jin.talk.media.VideoChatActivity;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.ui.CircularProgressBar;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Mode REQUEST_VIDEO_CHAT from the row menu: the call starts, and the ring waits for the answer. */
public class VideoRequestWaitTest extends ChatTestBase {

    @Test
    public void videoRequestWaitsUntilTheOtherAccepts() throws Exception {
        open(ChatMessage.Option.REQUEST_VIDEO_CHAT, false);
        // The intent the chat passed to startActivity during open.
        Intent call = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(ChatMessage.Option.REQUEST_VIDEO_CHAT, call.getIntExtra("StartOption", -1));
        assertEquals(other.dId, new Gson().fromJson(call.getStringExtra("MyChatState"), ChatActivity.ChatState.class).otherDId);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_request_layout).getVisibility());
        TextView state = chat.findViewById(R.id.chat_request_text);
        assertEquals(chat.getString(R.string.chat_request_waiting), state.getText().toString());

        // opt 8 with this text is what B's side sends when it accepts.
        fromOther("accept-1", 8, "Accept video chat!", false);
        await(() -> chat.getRequestState() == ChatActivity.STATE_ACCEPTED);
        assertEquals(chat.getString(R.string.chat_request_accepted), state.getText().toString());
        // answered, the ring is still drawn and its run to 100% is not started again on each draw
        CircularProgressBar ring = chat.findViewById(R.id.chat_request_progress);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        // The animator is read by reflection after the first draw; assertSame after the second
        // draw shows that draw kept it.
        Object animator = ReflectionHelpers.getField(ring, "animator");
        ring.draw(canvas);
        assertSame(animator, ReflectionHelpers.getField(ring, "animator"));
        // Two arcs in the canvas history, one per draw.
        assertEquals(2, shadowOf(canvas).getArcPaintHistoryCount());
    }
}
