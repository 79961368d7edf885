/*
 * Runs MainActivity, and once PrivacyActivity, against the local talk server that the MainScreen
 * rule starts with serve(), sharing the rule's app, server and controller across each test. It
 * checks the first start (session key, device registration, talk list, migration flag, permission
 * then register dialog), and that a TLS endpoint with a self-signed certificate never receives a
 * request line. It also checks that a socket closed mid-connect still ends, that a server allowing
 * no connections leads to a dialog whose button finishes the activity, and that privacy mode
 * paints the search bar black.
 */
package com.jalnono.android.app.jin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.jalnono.android.app.jin.jni.SecurityHandler;
import com.jalnono.android.app.jin.talk.db.TalkDatabase;
import com.jalnono.android.app.jin.talk.net.TalkWebSocket;
import com.jalnono.android.app.jin.talk.util.AppPrefs;
import com.jalnono.android.app.jin.talk.util.CountryCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, the connection and the talk list; the busy server; privacy mode. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Tests that build the activity with Robolectric directly assign the controller on this rule
     * themselves, so the rule sees that activity too.
     */
    @Rule
    public MainScreen screen = new MainScreen();

    @Test
    public void firstStartShowsNoticeLogsInAndListsTalks() throws Exception {
        this.screen.serve();
        this.screen.contact("Kim", "dev-kim", "821011112222", TalkDatabase.Message.STATE_ACTIVE);
        // Taken before the activity starts, so the loop below tries every millisecond the cmd 33
        // m_id could hold; if opening takes 800 ms, about 801 candidate hashes are compared.
        long hello = System.currentTimeMillis();
        MainActivity activity = this.screen.open(MainActivity.class);
        // 33, 34 and 14 ran: the session key is set and the server knows the device
        assertNotNull(activity.getEncryptionKey());
        // the key is no hash of the cmd 33 m_id, a time in milliseconds that travels in plain text
        for (long t = hello; t <= System.currentTimeMillis(); t++) {
            assertFalse(Arrays.equals(SecurityHandler.generateHashBytes("" + t), activity.getEncryptionKey()));
        }
        // The server keeps a record under the id the app derives through CountryCodes, so
        // registration reached it.
        assertNotNull(this.screen.server.device(CountryCodes.getDeviceId(activity)));
        // Rows fill in asynchronously, so the count is polled; the one seeded contact gives one
        // row.
        MainScreen.waitFor(() -> this.screen.rows() == 1);
        assertEquals("Kim", this.screen.row(0).getName());
        assertTrue(AppPrefs.getBoolean(activity, "MIGRATIONED_CONTACTS"));

        // Agreeing in the permission dialog is what brings up the register dialog and stores the
        // agreement flag.
        this.screen.dialog("permission_dialog").findViewById(R.id.permission_agree_btn).performClick();
        MainScreen.waitFor(() -> this.screen.dialog("register_dialog") != null);
        assertTrue(AppPrefs.getBoolean(activity, "IS_AGREEMENT_PERMISSION"));
    }

    @Test
    public void serverWithAnUntrustedCertificateGetsNoRequest() throws Exception {
        this.screen.serve(MainScreen.DONE);
        // With no signer given, the certificate is self-signed, so the app's TLS client has no
        // trust path to it.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // Port 0 picks a free port; the backlog of 1 and the loopback address keep the listener
        // local to this test.
        ServerSocket tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AtomicReference<String> heard = new AtomicReference<String>();
        // Records either the first plaintext line the app sends after the handshake, or the text
        // of the exception; readLine on the server side is what drives the handshake.
        new Thread(() -> {
            try (Socket client = tls.accept()) {
                heard.set(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            } catch (IOException e) {
                heard.set(e.toString());
            }
        }).start();
        // Set before the activity is built, so its first connection goes to this socket and not to
        // the served one.
        AppPrefs.putString(this.screen.app, "SERVER_URL", "wss://127.0.0.1:" + tls.getLocalPort() + "/");
        this.screen.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.waitFor(() -> heard.get() != null);
        tls.close();
        // A line of request text, instead of the handshake exception, fails this and is shown as
        // the message.
        assertTrue(heard.get(), heard.get().startsWith("javax.net.ssl.SSLHandshakeException"));
    }

    @Test
    public void socketClosedWhileConnectingEnds() throws Exception {
        this.screen.serve();
        // Closing right after open, while the handshake is still in flight, must still reach the
        // closed state, or the wait times out.
        TalkWebSocket socket = new TalkWebSocket(true, this.screen.server.getUrl(), this.screen.app);
        socket.open();
        socket.close();
        MainScreen.waitFor(socket::isClosed);
    }

    @Test
    public void busyServerClosesTheApp() throws Exception {
        this.screen.serve(MainScreen.DONE);
        // With a limit of zero the server turns the app's connection away, which the app shows as
        // the busy message.
        this.screen.server.setMaxConnections(0);
        this.screen.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(this.screen.app.getString(R.string.talk_server_busy), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the busy dialog finishes the activity.
        MainScreen.waitFor(() -> this.screen.controller.get().isFinishing());
    }

    @Test
    public void privacyScreenConnectsWithABlackSearchBar() throws Exception {
        this.screen.serve(MainScreen.DONE);
        MainActivity activity = this.screen.open(PrivacyActivity.class);
        assertTrue(activity.isPrivacyMode());
        // The cast expects a plain colour background; any other drawable fails the test with a
        // ClassCastException.
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.jin_search_bar).getBackground()).getColor());
    }
}
