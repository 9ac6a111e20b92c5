package com.priretec.rocnotifiertest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The start: shows MainActivity under Robolectric, types the system properties username and
 * password into its fields, taps in order each button whose text is listed in tap
 * (comma-separated), and prints each dialog and notification as it appears, also while a
 * handler still runs. After the last tap it keeps the app running for wait seconds (default 0),
 * so that Register's poll, which never ends by design, can be watched; Ctrl-C stops it earlier.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Set<Object> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Thread watcher = new Thread(() -> {
            while (true) {
                print(notifications);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        ((EditText) activity.findViewById(R.id.username)).setText(System.getProperty("username", ""));
        ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        for (String label : System.getProperty("tap", "").split(",")) {
            if (!label.isBlank()) {
                print(notifications);
                System.out.println("Tap: " + label.trim());
                tap(activity, label.trim());
            }
        }
        long end = System.currentTimeMillis() + 1000 * Long.getLong("wait", 0);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(notifications);
    }

    private synchronized void print(ShadowNotificationManager notifications) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = 0; i < dialogs.size(); i++) {
            if (printed.add(dialogs.get(i))) {
                AlertDialog dialog = (AlertDialog) dialogs.get(i);
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            }
        }
        for (Notification notification : notifications.getAllNotifications()) {
            if (printed.add(notification)) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " (channel " + notification.getChannelId() + ")");
            }
        }
    }

    /** Taps the button with this text, so that the layout's android:onClick calls its handler. */
    static void tap(Activity activity, String text) {
        View button = find(activity.getWindow().getDecorView(), text);
        if (button == null) {
            throw new IllegalArgumentException("No button " + text);
        }
        button.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
