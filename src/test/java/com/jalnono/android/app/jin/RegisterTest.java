/*
 * Drives MainActivity's register and profile dialogs against MainScreen's served connection,
 * polling with MainScreen.waitFor until each outcome shows. Registering makes keys, joins and
 * stores the nickname, keys and profile, which the tests read back from AppPrefs and from the
 * server's device record. One test then looks the user up from a second client. The refused-join
 * test gives JoinClientResponseHandler a canned reply instead of waiting on the server.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.AppConstants;
import com.jalnono.android.app.jin.talk.TalkTestClient;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;
import com.jalnono.android.app.jin.talk.util.FileSizeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration (its picture picked from the gallery; a short or unconfirmed password
 * refused; cancelling it undoes the registered flag) and the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule
    public MainScreen screen = new MainScreen();

    @Test
    public void registerMakesKeysJoinsAndKeepsTheProfile() throws Exception {
        // With this served, the register dialog is on screen once MainActivity opens.
        this.screen.serve("IS_AGREEMENT_PERMISSION");
        MainActivity activity = this.screen.open(MainActivity.class);
        // the picture, a MediaStore image, picked from the gallery that the dialog's image opens
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting gives a MediaStore row whose DATA column names a file; a 300x200 JPEG is
        // written there so the picked Uri decodes to a real image.
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor row = activity.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File picture = new File(row.getString(0));
        row.close();
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Tapping the picture starts ACTION_PICK for a result, and the picked Uri is handed back
        // with RESULT_OK.
        this.screen.dialog("register_dialog").findViewById(R.id.profile_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A 3-character password is refused as too short and a mismatched confirmation as not
        // matching, each with its toast, before the 4-character match is accepted.
        fill("abc", "abc");
        MainScreen.waitFor(() -> activity.getString(R.string.jin_password_too_short_txt).equals(ShadowToast.getTextOfLatestToast()));
        fill("abcd", "abce");
        MainScreen.waitFor(() -> activity.getString(R.string.jin_password_not_match_txt).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) this.screen.dialog("register_dialog").findViewById(R.id.jin_dialog_u_pn_edit)).setText("+234 803 555 0199");
        // The dialog stays open after both refusals, so this third fill sets nickname and
        // passwords again in the same form.
        fill("abcd", "abcd");
        // Both flags are polled because the join completes after OK returns.
        MainScreen.waitFor(() -> AppPrefs.getBoolean(activity, "IS_JOIN_CLIENT") && AppPrefs.getBoolean(activity, "IS_REGISTER_CLIENT"));
        assertEquals("Lee", AppPrefs.getPref(activity, "MY_NICKNAME"));
        JSONObject device = this.screen.server.device(CountryCodes.getDeviceId(activity));
        assertEquals("Lee", device.get("u_nickname"));
        // The device record's pub_key is the DH public key kept in prefs, and an RSA public key is
        // sent too.
        assertEquals(AppPrefs.getPref(activity, "DH_PUB_KEY"), device.get("pub_key"));
        assertNotNull(device.get("rsa_pub_key"));
        // the RSA private key opens with the password, as PasswordConfirmListener reads it
        assertNotNull(new SecurityHandler().decrypt(Base64.decode(AppPrefs.getPref(activity, "RSA_PRI_KEY"), Base64.DEFAULT), "abcd".getBytes()));
        // the thumbnail is kept as the small picture
        JSONObject profile = (JSONObject) new JSONParser().parse(AppPrefs.getPref(activity, "MY_PROFILE"));
        byte[] thumbnail = Base64.decode((String) profile.get("u_b64_thum_img"), Base64.DEFAULT);
        // The 300x200 picture is scaled to AppConstants.thumbHeight for the thumbnail.
        assertEquals(AppConstants.thumbHeight, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getHeight());
        // the SIM gives no number: a second device finds me by the typed one's hash, with the picture
        TalkTestClient kim = new TalkTestClient(this.screen.server.getUrl(), "dev-kim", PushTest.KIM_NUMBER);
        JSONObject lookup = new JSONObject();
        lookup.put("field", "u_pn");
        // The hash is taken over the typed number with its plus sign and spaces removed.
        lookup.put("value", FileSizeFormatter.hash("2348035550199"));
        lookup.put("opt", 0);
        // cmd 28 with field u_pn and opt 0 searches by phone hash; the reply is read by its cmd
        // 28.
        kim.request(28, "find", lookup);
        JSONObject user = TalkTestClient.body(kim.next(28));
        kim.close();
        assertEquals("Lee", user.get("u_nickname"));
        // The server returns the stored thumbnail as u_img.
        assertEquals(profile.get("u_b64_thum_img"), user.get("u_img"));
    }

    @Test
    public void cancellingTheRegisteringResetsTheFlag() throws Exception {
        this.screen.serve("IS_AGREEMENT_PERMISSION");
        MainActivity activity = this.screen.open(MainActivity.class);
        // the server holds its answers meanwhile, so the join is still under way
        synchronized (this.screen.server) {
            fill("abcd", "abcd");
            // The flag is seen set first, so the cancel is what clears it.
            MainScreen.waitFor(() -> AppPrefs.getBoolean(activity, "IS_REGISTER_CLIENT"));
            activity.getProgressDialog().cancel();
            MainScreen.waitFor(() -> !AppPrefs.getBoolean(activity, "IS_REGISTER_CLIENT"));
        }
    }

    @Test
    public void refusedJoinKeepsNoProfile() throws Exception {
        this.screen.serve("IS_AGREEMENT_PERMISSION");
        MainActivity activity = this.screen.open(MainActivity.class);
        // A join task built by hand; the handler is given the reply text directly, with no server
        // round trip.
        JoinClientTask join = new JoinClientTask(new RegisterClickListener(new MainActivity.PasswordRegisterTask(activity), null), "abcd", "id", "Lee", null, null);
        // A progress dialog is put up first, as the real join has one open when its reply arrives.
        activity.showProgressDialog("Now registering", activity.new ProgressCallback() {
            public void onShown() {
            }
        }, null);
        // result 1 is a refusal: the join flag stays false and the reply's msg is shown as a
        // toast.
        new JoinClientResponseHandler(join, null).onResponse("{\"cmd\":20,\"m_id\":\"1\",\"body\":{\"result\":1,\"msg\":\"device not registered\"}}");
        assertFalse(AppPrefs.getBoolean(activity, "IS_JOIN_CLIENT"));
        assertEquals("device not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileUpdateShowsTheNewNickname() throws Exception {
        this.screen.serve("IS_AGREEMENT_PERMISSION", "IS_CONFIRM_AUTHENTICATE");
        MainActivity activity = this.screen.open(MainActivity.class);
        fill("abcd", "abcd");
        MainScreen.waitFor(() -> AppPrefs.getBoolean(activity, "IS_JOIN_CLIENT"));

        // Once registered, tapping the profile area opens the profile dialog, where the
        // sign-password section is hidden.
        activity.findViewById(R.id.talk_profile_layout).performClick();
        MainScreen.waitFor(() -> this.screen.dialog("profile_dialog") != null);
        View form = this.screen.dialog("profile_dialog");
        assertEquals(View.GONE, form.findViewById(R.id.talk_setting_sign_password_layout).getVisibility());
        ((EditText) form.findViewById(R.id.jin_dialog_nickname_et)).setText("Park");
        // OK updates the on-screen label, the server's device record and MY_NICKNAME.
        form.findViewById(R.id.dialog_ok_btn).performClick();
        TextView nickname = activity.findViewById(R.id.talk_profile_nickname);
        MainScreen.waitFor(() -> "Park".equals(nickname.getText().toString()));
        assertEquals("Park", this.screen.server.device(CountryCodes.getDeviceId(activity)).get("u_nickname"));
        assertEquals("Park", AppPrefs.getPref(activity, "MY_NICKNAME"));
    }

    /** Fills the register dialog as "Lee" with the password and its confirmation, and taps OK. */
    private void fill(String password, String confirm) {
        // Looked up on every call, so a refill after a refusal types into whichever register
        // dialog is showing.
        View form = this.screen.dialog("register_dialog");
        ((EditText) form.findViewById(R.id.jin_dialog_nickname_et)).setText("Lee");
        ((EditText) form.findViewById(R.id.talk_setting_pwd_text)).setText(password);
        ((EditText) form.findViewById(R.id.talk_setting_pwd_confirm_text)).setText(confirm);
        form.findViewById(R.id.dialog_ok_btn).performClick();
    }
}
