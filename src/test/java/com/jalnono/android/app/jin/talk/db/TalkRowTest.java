package com.jalnono.android.app.jin.talk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnono.android.app.jin.talk.db.TalkDatabase.Columns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Received talk rows: their ids, and the unread counts the contact list and popup show. */
@RunWith(RobolectricTestRunner.class)
public class TalkRowTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TalkDatabase db = TalkDatabase.getInstance(context);

    private Columns received(String mId, String talkId) {
        // as MyFirebaseMessagingService builds a received text row
        Columns columns = new Columns(0, mId, talkId, talkId, "me", null, "{}", 0, Columns.TYPE_RECEIVED,
                null, Columns.KIND_TEXT, null, Columns.FLAG_NONE, 0, 0);
        db.insertMessage(context, columns);
        return columns;
    }

    @Test
    public void insertMessageFillsTheRowId() {
        Columns first = received("m1", "dev-1");
        Columns second = received("m2", "dev-1");
        assertTrue(first.id > 0);
        assertNotEquals(first.id, second.id);
        assertEquals("m2", db.query(context, Columns.COL_ROOM_ID + "=? and " + Columns.COL_MESSAGE_ID + "=?",
                new String[]{"dev-1", "m2"}, null).get(0).mId);
    }

    @Test
    public void unreadRowsCountedPerTalkUntilRead() {
        received("m1", "dev-1");
        received("m2", "dev-1");
        received("m3", "dev-2");
        // ContactAdapter's where-clause
        String criterial = Columns.COL_ROOM_ID + "=? and " + Columns.STATUS + "=? ";
        String[] args = new String[]{"dev-1", "" + Columns.NOT_READ};
        assertEquals(2, db.count(context, " where " + criterial, args));

        // PopupActivity marks its message read when it closes
        db.updateStatus(context, "m1", "dev-1", Columns.READ);
        assertEquals(1, db.count(context, " where " + criterial, args));
        assertEquals(1, db.findTalkGroup(context, "dev-1").unreadCount);
        assertNull(db.findTalkGroup(context, "dev-3"));
    }
}
