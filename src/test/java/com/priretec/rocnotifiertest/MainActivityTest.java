/*
 * Drives MainActivity under Robolectric by tapping its buttons by label through RunApp.tap, and
 * checks the dialogs and notifications it shows against a local Backend HTTP server. Before each
 * test the activity is built after a fresh Backend, holding the one account alice:secret (user id
 * "1"), and its address in the backend.url system property; the server is stopped after each test.
 * Taps that may block or start endless polling run on their own thread with a 60 s cap. failOnly
 * makes one endpoint at a time answer 500, so the failure paths can be walked in order, and tests
 * seed and read Backend's public registered and verificationPopups state directly.
 */
package com.priretec.rocnotifiertest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TextInputEditText;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Backend;

/** The jobs through MainActivity as its layout binds it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Backend backend;
    private MainActivity activity;
    /**
     * Path currently answering 500 through failOnly, or null when none, so the next call can put
     * it back.
     */
    private String failing;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system choose a free port; with one account, alice gets user id "1", the
        // key the tests use in Backend's maps.
        backend = new Backend(0, "alice:secret");
        // Built from the port actually bound, since port 0 was asked for.
        System.setProperty("backend.url", "http://127.0.0.1:" + backend.server.getAddress().getPort() + "/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopBackend() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        backend.server.stop(0);
    }

    private void type(String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    /** Taps on a thread of its own, and fails if the handler has not returned within 60 s. */
    private void tapReturning(String label) throws InterruptedException {
        Thread tap = new Thread(() -> {
            // The tap runs off the main thread, and Android code that creates a Handler on a
            // thread needs that thread to have a Looper.
            Looper.prepare();
            RunApp.tap(activity, label);
        });
        // Daemon, so a tap that never returns cannot keep the test JVM alive.
        tap.setDaemon(true);
        tap.start();
        // join with a timeout returns either way; isAlive tells a finished tap from one still
        // blocked.
        tap.join(60000);
        assertFalse(label + " still running after 60 s", tap.isAlive());
    }

    /** Makes this backend endpoint answer 500 from now on, and the one named before answer again. */
    private void failOnly(String endpoint) {
        if (failing != null) {
            // Creating a context twice on one path throws, and once removed, the path falls back
            // to the "/" context, so after failOnly("/login.php") then failOnly("/checkId.php"),
            // login.php answers normally again.
            backend.server.removeContext(failing);
        }
        backend.server.createContext(endpoint, exchange -> {
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing = endpoint;
    }

    private static void assertDialog(String title, String message) {
        // Only the newest dialog is checked, so earlier ones such as the start-up notice don't
        // interfere; the title must match exactly, the message need only contain the text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(message));
    }

    private Notification notification() {
        // Null until a notification with this id has been posted, which the polling loop in the
        // register test relies on.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MainActivity.NOTIFICATION_ID);
    }

    @Test
    public void opensWithPasswordFieldAndNotice() {
        assertTrue(activity.findViewById(R.id.password) instanceof TextInputEditText);
        assertDialog("Important Notice", "Please read the tutorial");
    }

    @Test
    public void tutorialsShowTheirSteps() {
        RunApp.tap(activity, "Tutorial Option 1");
        assertDialog("Tutorial Option 1", "1.Input user and pass");
        RunApp.tap(activity, "Tutorial Option 2");
        assertDialog("Tutorial Option 2", "1.Only open after 1 hour of running the bot.");
    }

    @Test
    public void testNotificationPostsOnChannel1() {
        RunApp.tap(activity, "Test Notification");
        Notification notification = notification();
        assertEquals("ROC Verification", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Notification Pop-up", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel1", notification.getChannelId());
    }

    @Test
    public void registerAndResetAskForBothFields() {
        RunApp.tap(activity, "Register Notification Listener");
        assertDialog("Notice", "Please enter username and password");
        type("alice", "");
        RunApp.tap(activity, "Reset");
        assertDialog("Notice", "Please enter username and password");
    }

    @Test
    public void resetRegistersPhoneAndClearsPopupThenRegisterIsAlreadyLoggedIn() {
        // "one" marks a pending verification for user 1; Reset is expected to turn it into "zero".
        backend.verificationPopups.put("1", "one");
        type("alice", "secret");
        RunApp.tap(activity, "Reset");
        assertDialog("Success", "Sucessfully Reset");
        assertEquals("zero", backend.verificationPopups.get("1"));
        assertTrue(backend.registered.contains("1"));

        RunApp.tap(activity, "Register Notification Listener");
        assertDialog("Already Login", "You are already login");
    }

    @Test
    public void registerAfterWrongPasswordNotifiesWhenVerificationIsNeeded() throws Exception {
        backend.verificationPopups.put("1", "one");
        // With this password login.php replies "Wrong username or password", which the app shows
        // as a failed login.
        type("alice", "wrong");
        RunApp.tap(activity, "Register Notification Listener");
        assertDialog("Login Failed", "Wrong username or password");
        type("alice", "secret");
        // Register polls forever, by design, on a thread of its own: the tap itself returns.
        tapReturning("Register Notification Listener");
        // Polls every 200 ms, so at most about 300 checks before the 60 s deadline.
        long deadline = System.currentTimeMillis() + 60000;
        while (notification() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertNotNull("no notification within 60 s", notification());
        assertEquals("channel1", notification().getChannelId());
        assertTrue(backend.registered.contains("1"));
    }

    @Test
    public void failedRequestsEndTheWaitsWithoutFalseSuccess() throws Exception {
        type("alice", "secret");
        failOnly("/login.php");
        tapReturning("Register Notification Listener");
        assertDialog("Login Failed", Account.REQUEST_FAILED);
        // An unrecognised registration check reply leads to a registration request.
        failOnly("/checkRocPhoneRegistration.php");
        tapReturning("Reset");
        assertDialog("Success", "Sucessfully Reset");
        assertTrue(backend.registered.contains("1"));
        // Registration checks work again, so Reset now fails at the status update itself.
        failOnly("/updateVerificationStatus.php");
        tapReturning("Reset");
        assertDialog("Reset Failed", Account.REQUEST_FAILED);
        // With checkId.php failing, Reset stops at the user lookup and reports a failed login.
        failOnly("/checkId.php");
        tapReturning("Reset");
        assertDialog("Login Failed", Account.REQUEST_FAILED);
    }
}
