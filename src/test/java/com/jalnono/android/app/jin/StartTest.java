package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 9: the start, the connection and the talk list; the busy server; privacy mode. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public MainScreen screen = new MainScreen();

    @Test
    public void firstStartShowsNoticeLogsInAndListsTalks() throws Exception {
        this.screen.serve();
        this.screen.contact("Kim", "dev-kim", "821011112222", TalkDatabase.Message.STATE_ACTIVE);
        MainActivity activity = this.screen.open(MainActivity.class);
        // 33, 34 and 14 ran: the session key is set and the server knows the device
        assertNotNull(activity.getEncryptionKey());
        assertNotNull(this.screen.server.device(CountryCodes.getDeviceId(activity)));
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        assertEquals("Kim", this.screen.row(0).getName());
        assertTrue(AppPrefs.getBoolean(activity, "MIGRATIONED_CONTACTS"));

        this.screen.dialog("permission_dialog").findViewById(R.id.permission_agree_btn).performClick();
        MainScreen.waitFor(() -> this.screen.dialog("register_dialog") != null);
        assertTrue(AppPrefs.getBoolean(activity, "IS_AGREEMENT_PERMISSION"));
    }

    @Test
    public void busyServerClosesTheApp() throws Exception {
        this.screen.serve(MainScreen.DONE);
        this.screen.server.setMaxConnections(0);
        this.screen.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(this.screen.app.getString(R.string.talk_server_busy), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.waitFor(() -> this.screen.controller.get().isFinishing());
    }

    @Test
    public void privacyScreenConnectsWithABlackSearchBar() throws Exception {
        this.screen.serve(MainScreen.DONE);
        MainActivity activity = this.screen.open(PrivacyActivity.class);
        assertTrue(activity.isPrivacyMode());
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.jin_search_bar).getBackground()).getColor());
    }
}
