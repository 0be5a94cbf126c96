/*
 * Drives the host side of app tests under Robolectric. phoneStorage prepares storage, openWithUrl
 * launches MainActivity with a URL as its intent data, allowStorage answers the permission flow,
 * startRequestedService hands the queued service intent to DownloadService, and runUntil pumps the
 * main looper while background work runs. Callers use them in that order, since each step consumes
 * what the one before it queued.
 */
package com.renvozo.gridpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.renvozo.net.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper doing the host's part of a run: the user's taps, the system's answers and starting
 * the service that the app asked for.
 */
public class Host {

    /**
     * As on a phone, the public folders (Downloads) lie in external storage. Each test has its own
     * storage folder while the sandbox keeps statics, so FileProvider's cached roots are dropped.
     */
    public static void phoneStorage() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The field is static, hence get(null) below; once it is cleared, FileProvider builds its
        // roots again from the current folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static MainActivity openWithUrl(String url) throws ReflectiveOperationException {
        // Storage is prepared before the activity exists, so any path or FileProvider root it
        // resolves during setup already points at this test's folder.
        phoneStorage();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setData(Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Confirms the rationale dialog, then answers the system prompt with Allow. */
    public static void allowStorage(MainActivity activity) {
        // The click must come first: it is what makes the activity request the permission that the
        // next line reads back.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_confirm).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks pass; the callback
        // below does not change them by itself.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replays the request's own code and permissions with a single granted result, as the
        // system's callback would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Starts the service with the next intent that the app asked for, as the system would. */
    public static DownloadService startRequestedService() {
        // Takes the oldest intent queued by startService; each queued intent is handed out only
        // once.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(DownloadService.class, intent).create()
                .startCommand(0, 1).get();
    }

    /** Runs the main looper, its clock included, until done or 20 seconds have passed. */
    public static boolean runUntil(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.call()) {
            if (System.nanoTime() > end) {
                // Returns instead of throwing, so callers can wrap the call in assertTrue.
                return false;
            }
            // Moves the looper's simulated clock on by 100 ms and runs whatever became due, such
            // as handler messages and delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Gives background threads real time to progress between checks, since idleFor only
            // moves simulated time.
            Thread.sleep(5);
        }
        return true;
    }
}
