/*
 * Drives MainActivity, started through the MainScreen rule, against a local talk server and checks
 * the talk list and TalkDatabase after each step. Every test calls serve before open, because open
 * waits for the connection to log in to the server URL that serve stored. Dialogs and server
 * answers arrive asynchronously, so each step polls with MainScreen.waitFor, which runs the main
 * looper between checks.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.ChatMessage;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A contact added (typed in international form), searched, its picture tapped
 * while pending, and deleted; a group of the checked contacts; the load prompt, whose "Now
 * loading" finds a contact migrated from the phone book (once the notice is agreed to and the
 * contacts granted) by its phone hash unless cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    @Rule
    public MainScreen screen = new MainScreen();

    @Test
    public void addSearchOpenAndDeleteAContact() throws Exception {
        // DONE marks every first-run step finished, so no notice, register or e-mail dialog covers
        // the list.
        this.screen.serve(MainScreen.DONE);
        MainActivity activity = this.screen.open(MainActivity.class);
        activity.findViewById(R.id.talk_add_contact_btn).performClick();
        // The contact form is a dialog fragment that appears only after the looper runs, so its
        // view is looked up by tag once it exists.
        MainScreen.waitFor(() -> this.screen.dialog("contact_dialog") != null);
        View form = this.screen.dialog("contact_dialog");
        ((Spinner) form.findViewById(R.id.spinner_country_code)).setSelection(CountryCodes.getPosition("KR"));
        ((EditText) form.findViewById(R.id.jin_dialog_contact_name_et)).setText("Choi");
        ((EditText) form.findViewById(R.id.jin_dialog_contact_phone_et)).setText("+82 10-5555-0000");
        form.findViewById(R.id.dialog_ok_btn).performClick();
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        // The stored number drops spaces and dashes: "+82 10-5555-0000" becomes "+821055550000".
        assertEquals("+821055550000", this.screen.row(0).getPreview());
        TalkDatabase db = TalkDatabase.getInstance(activity);
        // The hash is taken over the digits without the plus sign, the same form
        // MainScreen.contact uses, and the contact stays pending until a device answers for it.
        assertEquals(TalkDatabase.Message.STATE_PENDING, db.findContact(activity, null, FileSizeFormatter.hash("821055550000")).state);

        ((EditText) activity.findViewById(R.id.main_search_edit)).setText("cho");
        activity.findViewById(R.id.main_search_btn).performClick();
        // The search text "cho", in lower case, still checks the row named "Choi".
        assertTrue(this.screen.row(0).isChecked());
        // pending: no device to talk to yet
        this.screen.list().getAdapter().getView(0, null, this.screen.list()).findViewById(R.id.imageView1).performClick();
        // The toast names the contact in brackets, followed by the unable-to-send text, and no
        // chat screen is started.
        MainScreen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("[Choi]" + activity.getString(R.string.talk_unable_send_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The row is still checked from the search, and deleting it empties both the list and the
        // database.
        activity.findViewById(R.id.talk_delete_btn).performClick();
        MainScreen.waitFor(() -> this.screen.rows() == 0);
        assertTrue(db.queryMessages(activity, null, null).isEmpty());
    }

    @Test
    public void groupOfCheckedContactsOpensItsTalk() throws Exception {
        this.screen.serve(MainScreen.DONE);
        // Kim is stored before open, active and with a device id, so the list shows him from the
        // start.
        this.screen.contact("Kim", "dev-kim", "821011112222", TalkDatabase.Message.STATE_ACTIVE);
        MainActivity activity = this.screen.open(MainActivity.class);
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        // getView builds a row view for position 0, and clicking its check box marks that contact
        // for the group.
        this.screen.list().getAdapter().getView(0, null, this.screen.list()).findViewById(R.id.list_check_box).performClick();
        activity.findViewById(R.id.talk_add_group_btn).performClick();
        MainScreen.waitFor(() -> this.screen.dialog("group_dialog") != null);
        View form = this.screen.dialog("group_dialog");
        ((EditText) form.findViewById(R.id.talk_group_name)).setText("Friends");
        form.findViewById(R.id.dialog_ok_btn).performClick();
        // The new group row sits at position 0 above Kim, and its preview lists the member names.
        MainScreen.waitFor(() -> this.screen.rows() == 2);
        assertTrue(this.screen.row(0).group);
        assertEquals("Friends", this.screen.row(0).getName());
        assertEquals("Kim", this.screen.row(0).getPreview());
        String groupId = this.screen.row(0).getKey();
        // The stored group counts 2 in gNum, although only one contact was checked.
        assertEquals(2, TalkDatabase.getInstance(activity).findGroup(activity, groupId).gNum);

        // This long-presses the group row and picks the menu's first entry; chat asserts that
        // ChatActivity started in DEFAULT mode and returns its state.
        this.screen.rowMenu(0, 0);
        assertEquals(groupId, this.screen.chat(ChatMessage.Option.DEFAULT).groupId);
    }

    @Test
    public void loadFindsMigratedContactUnlessCancelled() throws Exception {
        // IS_AGREEMENT_PERMISSION stays unset, so the permission notice shows when the screen
        // opens.
        this.screen.serve("IS_REGISTER_CLIENT", "IS_CONFIRM_AUTHENTICATE");
        // Granting phone state lets the app read this device's own number and its SIM country.
        shadowOf(this.screen.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ShadowTelephonyManager phone = shadowOf(this.screen.app.getSystemService(TelephonyManager.class));
        phone.setLine1Number("+82 10-1234-5678");
        phone.setSimCountryIso("kr");
        // the phone book holds this device's own number, which the server knows from the login,
        // as written at home; taken in as a pending contact once the notice is agreed to and the
        // contacts granted
        RoboCursor book = new RoboCursor();
        book.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        book.setResults(new Object[][]{{"Han", "010-1234-5678"}});
        // The content resolver answers the phone-book query with this single row.
        shadowOf(this.screen.app.getContentResolver()).setCursor(Phone.CONTENT_URI, book);
        MainActivity activity = this.screen.open(MainActivity.class);
        TalkDatabase db = TalkDatabase.getInstance(activity);
        // Nothing is migrated before the notice is agreed to.
        assertEquals(0, this.screen.rows());
        this.screen.dialog("permission_dialog").findViewById(R.id.permission_agree_btn).performClick();
        // Agreeing asks only for READ_CONTACTS, and answer grants it and delivers the result.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, this.screen.answer(PackageManager.PERMISSION_GRANTED));
        MainScreen.waitFor(() -> this.screen.rows() == 1);

        // the server holds its answer meanwhile, so the load is still under way when cancelled
        synchronized (this.screen.server) {
            load(activity);
            MainScreen.waitFor(() -> activity.state == MainActivity.STATE_LOADING && activity.getProgressDialog().isShowing());
            // Cancelling the progress dialog ends the load and returns the screen to STATE_NONE.
            activity.getProgressDialog().cancel();
            MainScreen.waitFor(() -> activity.state == MainActivity.STATE_NONE);
        }
        // The migrated contact is the only row, and it is still pending.
        assertEquals(TalkDatabase.Message.STATE_PENDING, db.queryMessages(activity, null, null).get(0).state);

        // Outside the lock the server can answer, so the contact found by its phone hash turns
        // active with this device's id.
        load(activity);
        MainScreen.waitFor(() -> db.queryMessages(activity, null, null).get(0).state == TalkDatabase.Message.STATE_ACTIVE);
        assertEquals(CountryCodes.getDeviceId(activity), db.queryMessages(activity, null, null).get(0).dId);
    }

    /** Pulls the talk list down and agrees to the load prompt. */
    private void load(MainActivity activity) throws Exception {
        // onRefresh is the pull-down handler, and it raises an AlertDialog whose positive button
        // starts the load.
        activity.onRefresh();
        MainScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
