/*
 * Drives the main screen's e-mail authentication from start to finish against the test server held
 * by the MainScreen rule. An address without "@" is refused with a toast, and an expired session
 * is replaced before the code request goes out. A code with a stray leading character is refused
 * in a dialog, and the right code hides the form, logs in and reloads the talk list. The steps
 * share one activity and run in this order, because each one relies on the state the previous step
 * left.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The e-mail authentication form (a confirmed code reloads the talk list); an address
 * without "@" and a wrong code are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {
    /**
     * The rule opens activities, runs the test server and offers helpers such as serve, open,
     * waitFor, dialog, contact and rows. JUnit makes a new test instance, and so a new rule, for
     * each test.
     */
    @Rule
    public MainScreen screen = new MainScreen();

    @Test
    public void emailCodeConfirmsTheDevice() throws Exception {
        this.screen.serve("IS_AGREEMENT_PERMISSION", "IS_REGISTER_CLIENT");
        MainActivity activity = this.screen.open(MainActivity.class);
        // Only the two steps named to serve are given, and the authenticate form must still be
        // showing.
        assertEquals(View.VISIBLE, activity.authenticateLayout.getVisibility());
        EditText email = activity.findViewById(R.id.talk_email_edit);
        Button send = activity.findViewById(R.id.talk_req_auth_code_btn);
        email.setText("nobody.example.com");
        send.performClick();
        MainScreen.waitFor(() -> activity.getString(R.string.talk_email_input_error).equals(ShadowToast.getTextOfLatestToast()));

        // an expired session is made anew before the request goes
        MainActivity.MainConnection expired = activity.connection;
        // A zero expiry makes the session count as expired, so the send must build a new
        // connection; assertNotSame checks it against the connection saved just before.
        activity.setSession("old", 0);
        email.setText("me@example.com");
        send.performClick();
        // The button's label changing to the re-send text is the sign that the code request went
        // out.
        MainScreen.waitFor(() -> activity.getString(R.string.jin_re_send_txt).equals(send.getText().toString()));
        assertNotSame(expired, activity.connection);
        // The server reports the code it mailed for this device's id, so the test can type the
        // code without reading any mail.
        String code = this.screen.server.emailCode(CountryCodes.getDeviceId(activity));

        EditText codeEdit = activity.findViewById(R.id.talk_authenticate_edit);
        // Putting "x" in front turns the real code into a wrong one, so the refusal depends on the
        // code itself and not on a missing request.
        codeEdit.setText("x" + code);
        activity.findViewById(R.id.talk_authenticate_btn).performClick();
        MainScreen.waitFor(() -> this.screen.dialog("fragment_dialog_test") != null);
        TextView notice = this.screen.dialog("fragment_dialog_test").findViewById(R.id.content_tv);
        assertEquals(activity.getString(R.string.talk_authenticate_code_error), notice.getText().toString());

        // a contact stored meanwhile shows once the talk list is reloaded
        this.screen.contact("Kim", "dev-kim", "821011112222", TalkDatabase.Message.STATE_ACTIVE);
        codeEdit.setText(code);
        activity.findViewById(R.id.talk_authenticate_btn).performClick();
        // Both conditions are awaited together: the form is gone and the activity reports a login.
        MainScreen.waitFor(() -> activity.authenticateLayout.getVisibility() == View.GONE && activity.isLoggedIn());
        assertTrue(AppPrefs.getBoolean(activity, "IS_CONFIRM_AUTHENTICATE"));
        // The contact stored before the right code was sent appears as a row only once the
        // confirmation reloads the list.
        MainScreen.waitFor(() -> this.screen.rows() == 1);
    }
}
