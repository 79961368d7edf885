package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.jalnono.android.app.jin.talk.ChatActivity;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The row menu: a secret talk with a blocked contact (unblocked first, as pushes then see),
 * a video call under the contact's name,
 * leaving a group, deleting a contact.
 */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
    @Rule
    public MainScreen screen = new MainScreen();

    /**
     * One sequence on purpose: the group starts at row 0 and Kim at row 1, and once the group is
     * gone Kim moves up to row 0.
     */
    @Test
    public void secretTalkUnblocksFirstAndExitGroupAndDeleteRemoveTheRows() throws Exception {
        this.screen.serve(MainScreen.DONE);
        this.screen.contact("Kim", "dev-kim", "821011112222", TalkDatabase.Message.STATE_BLOCKED);
        TalkDatabase db = TalkDatabase.getInstance(this.screen.app);
        db.insertGroup(this.screen.app, new TalkDatabase.ContactRecord(0, "g-1", 2, "Friends", "Kim", null));
        MainActivity activity = this.screen.open(MainActivity.class);
        MainScreen.waitFor(() -> this.screen.rows() == 2);

        // row 1, Kim: secret talk
        this.screen.rowMenu(1, 0);
        MainScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Accepting the prompt unblocks Kim, and only then does the secret talk open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatActivity.ChatState chat = this.screen.chat(ChatMessage.Option.DEFAULT);
        assertEquals("dev-kim", chat.otherDId);
        assertTrue(chat.isSecurityMode);
        // the push path sees Kim unblocked: his text is stored
        PushTest.push(3, "m1", PushTest.text(0, "hello"));
        // One stored row under his talk id shows that the push path no longer treats Kim as
        // blocked.
        assertEquals(1, db.query(activity, "talk_id=?", new String[]{"dev-kim"}, null).size());
        // row 1, Kim, now active: a video call under his name
        this.screen.rowMenu(1, 2);
        // Menu item 2 on his row opens a video request with his nickname.
        assertEquals("Kim", this.screen.chat(ChatMessage.Option.REQUEST_VIDEO_CHAT).otherNickname);

        // row 0, the group: exit
        this.screen.rowMenu(0, 1);
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        assertNull(db.findGroup(activity, "g-1"));

        // row 0, Kim: delete, with his talk
        this.screen.rowMenu(0, 3);
        MainScreen.waitFor(() -> this.screen.rows() == 0);
        assertNull(db.getMessage(activity, "dev-kim", null));
        assertTrue(db.query(activity, "talk_id=?", new String[]{"dev-kim"}, null).isEmpty());
    }
}
