package com.jalnono.android.app.jin.talk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalnono.android.app.jin.talk.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A setting written by one screen is read by another through the one store. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void valueWrittenByOneCallerIsReadByAnother() {
        Context context = RuntimeEnvironment.getApplication();
        // VideoChatActivity stores the play speed; VideoChatView reads it against its speeds
        AppPrefs.putInt(context, "VIDEO_CHAT_PLAY_VELOCITY", AppConstants.LEVEL_HIGH);
        assertEquals(AppConstants.VIDEO_CHAT_HIGH_SPEED,
                AppPrefs.getInt(context, "VIDEO_CHAT_PLAY_VELOCITY", AppConstants.VIDEO_CHAT_NORMAL_SPEED));

        // ServerInfoHandler's flag is what JinActivity asks through isEncryptionEnabled
        assertFalse(AppPrefs.isEncryptionEnabled(context));
        AppPrefs.putBoolean(context, "ENCRYPT_WITH_SERVER", true);
        assertTrue(AppPrefs.isEncryptionEnabled(context));
    }
}
