/*
 * Runs MainActivity on the URL taken from the url system property and plays the host's part
 * through Host. It then waits until the app shows a toast or posts its finished notification.
 * Finally it prints the toast, every notification it left and the size of the saved file.
 */
package com.renvozo.gridpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (see README): runs MainActivity under Robolectric on the URL given as
 * -Durl=..., doing only the host's part, then prints what the app posted and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLauncher {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        final String finished = context.getString(R.string.download_finished);

        MainActivity activity = Host.openWithUrl(System.getProperty("url"));
        Host.allowStorage(activity);
        Host.startRequestedService();
        // The result is ignored: after 20 seconds with no toast and no finished notification, it
        // still prints whatever the app has posted so far.
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null || notifications.getAllNotifications()
                .stream().anyMatch(n -> finished.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));

        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : notifications.getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            // A notification without a title is printed by its ticker text instead.
            System.out.println("notification: " + (title != null ? title + " - "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) : n.tickerText));
            if (finished.equals(title)) {
                // The finished notification's text is the saved file's name, resolved against the
                // public Downloads folder; a missing file prints as 0 bytes.
                File saved = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                System.out.println("saved: " + saved + " (" + saved.length() + " bytes)");
            }
        }
    }
}
