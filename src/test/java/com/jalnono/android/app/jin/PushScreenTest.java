/*
 * Runs MainActivity against MainScreen's served connection, with pushes going through the real
 * messaging service and database, and checks the talk list, the talk drawer and the notification.
 * In the first test a second client sends over the server, and the test runs the service that
 * MainActivity asked to start. In the second the push is delivered before MainActivity opens from
 * its notification. Both poll with MainScreen.waitFor because the list fills in the background.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalnono.android.app.jin.talk.MyFirebaseMessagingService;
import com.jalnono.android.app.jin.talk.TalkTestClient;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A message pushed on MainActivity's connection takes the push's path and refreshes
 * the talk list on the talk drawer; a message notification opens MainActivity on that drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class PushScreenTest {
    @Rule
    public MainScreen screen = new MainScreen();

    /**
     * Reads the views of whichever activity the rule currently holds.
     */
    private boolean drawerOpen() {
        return ((DrawerLayout) this.screen.activity.findViewById(R.id.main_drawer_layout))
                .isDrawerOpen(this.screen.activity.findViewById(R.id.main_menu_layout));
    }

    @Test
    public void messageOnTheMainSocketIsStoredAndListedAsAPush() throws Exception {
        this.screen.serve(MainScreen.DONE);
        PushTest.contact("dev-kim", TalkDatabase.Message.STATE_ACTIVE);
        MainActivity activity = this.screen.open(MainActivity.class);
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        ((DrawerLayout) activity.findViewById(R.id.main_drawer_layout)).closeDrawer(activity.findViewById(R.id.main_menu_layout), false);
        // Closed without animation first, so a drawer found open later can only be the push's
        // doing.
        assertFalse(drawerOpen());

        TalkTestClient kim = new TalkTestClient(this.screen.server.getUrl(), "dev-kim", PushTest.KIM_NUMBER);
        kim.request(3, "m1", PushTest.text(0, "hello"));
        // Android runs the service that the screen starts; here the test does
        MainScreen.waitFor(() -> shadowOf(this.screen.app).peekNextStartedService() != null);
        Intent push = shadowOf(this.screen.app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        kim.close();

        // Unread count and drawer are polled together because both change only after the service
        // has stored the message.
        MainScreen.waitFor(() -> this.screen.row(0).unreadCount == 1 && drawerOpen());
        TalkDatabase.Columns row = TalkDatabase.getInstance(activity).query(activity, "talk_id=?", new String[]{"dev-kim"}, null).get(0);
        assertEquals("m1", row.mId);
        assertEquals("hello", PushTest.notified(row.id));
    }

    @Test
    public void notificationOpensMainActivityOnTheTalkDrawer() throws Exception {
        this.screen.serve(MainScreen.DONE);
        PushTest.contact("dev-kim", TalkDatabase.Message.STATE_ACTIVE);
        PushTest.push(3, "m1", PushTest.text(0, "hello"));
        Notification notification = shadowOf(this.screen.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);

        // Reset after the push, so the drawer MainActivity opens with must come from the
        // notification's intent.
        MainActivity.openDrawer = MainActivity.DRAWER_NONE;
        this.screen.controller = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        // The rule now holds this activity, so its rows and row helpers read the new screen.
        this.screen.activity = this.screen.controller.get();
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        assertTrue(drawerOpen());
        assertEquals(1, this.screen.row(0).unreadCount);
    }
}
