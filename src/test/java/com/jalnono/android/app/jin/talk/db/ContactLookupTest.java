package com.jalnono.android.app.jin.talk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push path finds a contact by device id or phone hash and sees it unblocked. */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    @Test
    public void contactFoundByDeviceIdAndPhoneHashAndUnblockingIsSeen() {
        Context context = RuntimeEnvironment.getApplication();
        TalkDatabase db = TalkDatabase.getInstance(context);
        ContentValues row = new ContentValues();
        row.put("d_id", "dev-1");
        row.put("phone_hash", "hash-1");
        row.put("name", "Kim");
        row.put("state", TalkDatabase.Message.STATE_BLOCKED);
        db.getWritableDatabase().insert("contacts", null, row);

        TalkDatabase.Message byDevice = db.findContact(context, "dev-1", null);
        assertEquals(TalkDatabase.Message.STATE_BLOCKED, byDevice.state);
        assertEquals(byDevice.id, db.findContact(context, "dev-2", "hash-1").id);
        assertNull(db.findContact(context, "dev-2", "hash-2"));

        // BlockClientResponseHandler's unblock, then MyFirebaseMessagingService's lookup
        byDevice.state = TalkDatabase.Message.STATE_ACTIVE;
        db.updateContact(context, byDevice);
        TalkDatabase.Message seen = db.findContact(context, "dev-1", "hash-1");
        assertEquals(TalkDatabase.Message.STATE_ACTIVE, seen.state);
        assertEquals("Kim", seen.name);
    }
}
