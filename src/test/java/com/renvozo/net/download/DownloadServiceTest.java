/*
 * Tests DownloadService against a local FileServer under Robolectric. Each test starts downloads
 * through startDownload, then hands the queued intent to one service instance that it keeps and
 * that has a test Messenger registered as its client. Notification buttons are exercised by
 * inflating the posted RemoteViews and clicking; this queues another intent for the same instance.
 * Results are read from the saved files, the posted notifications and toasts, the messages the
 * client received, the server's request log and Listener's static events. Host.runUntil pumps the
 * main looper while the transfers run on other threads.
 */
package com.renvozo.net.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.FileServer;
import com.renvozo.gridpuzzle.Host;
import com.renvozo.gridpuzzle.R;
import com.renvozo.net.DownloadMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** The listener class handed to startDownload; the service makes it by name. */
    public static class Listener implements DownloadService.DownloadListener {
        /**
         * Static because the service creates its own Listener from the class, so the test can only
         * read what that instance records; the synchronized list accepts additions from whichever
         * thread calls back.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Returned from onComplete; when it is true, the service posts no finished notification,
         * as the second half of the progress-notification test shows.
         */
        static boolean takeOver;

        @Override
        public void onStart(Context context, DownloadMessage msg) {
            events.add("start " + msg.toBundle().getString("fileName"));
        }

        @Override
        public boolean onComplete(Context context, DownloadMessage msg) {
            events.add("complete " + msg.toBundle().getString("fileName"));
            return takeOver;
        }

        @Override
        public void onCancel(Context context, DownloadMessage msg) {
            events.add("cancel " + msg.toBundle().getString("fileName"));
        }
    }

    private Context context;
    private ShadowApplication app;
    private ShadowNotificationManager notifications;
    private FileServer server;
    private File downloads;
    /**
     * One instance for the whole test, so downloads started earlier stay known to it; setting it
     * to null makes the next delivery build a fresh instance.
     */
    private DownloadService service;
    /** "what:arg1" of each message that the bound client got. */
    private final List<String> received = new ArrayList<>();
    /**
     * The handler runs on the main looper, so messages reach received only while that looper runs,
     * which is why checks on received go through Host.runUntil.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what + ":" + msg.arg1);
        }
    });

    @Before
    public void setUp() throws Exception {
        // Must run before downloads is read below, so that the folder lies in this test's storage.
        Host.phoneStorage();
        context = RuntimeEnvironment.getApplication();
        app = shadowOf((Application) context);
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        server = new FileServer();
        // Listener's statics outlive a test in the shared sandbox, so they are reset here.
        Listener.events.clear();
        Listener.takeOver = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** startDownload, then the system starts the service with the intent that it asked for. */
    private int download(String url, String path, MessengerProvider provider) {
        // The fourth argument is false, so an existing file is not replaced; the
        // already-downloaded test passes true to fetch it again.
        int id = DownloadService.startDownload(context, url, path, false, provider, Listener.class);
        deliverStartedService();
        return id;
    }

    private void deliverStartedService() {
        Intent intent = app.getNextStartedService();
        // Only the first delivery builds and binds a service; later ones reuse it, so a button tap
        // reaches the instance that runs the download.
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class, intent).create().get();
            bindClient();
        }
        // Every delivery uses start id 1, whether it carries a new download or a tap.
        service.onStartCommand(intent, 0, 1);
    }

    private void bindClient() {
        try {
            // Message what 1 with replyTo set to client; after it, the service's download messages
            // reach client, and what 2 in the bound-clients test ends that.
            Message register = Message.obtain(null, 1);
            register.replyTo = client;
            new Messenger(service.onBind(new Intent(context, DownloadService.class))).send(register);
        } catch (Exception e) {
            // A failed send fails the test at once, rather than leaving received quietly empty.
            throw new AssertionError(e);
        }
    }

    private String progress(int id) {
        // Gives an empty string while there is no notification, so waits such as
        // progress(id).equals("50%") simply keep polling.
        return notifications.getNotification(id) == null ? "" : text(notificationView(id), R.id.tv_progress);
    }

    private View notificationView(int id) {
        // Inflates a fresh copy of the notification's RemoteViews on each call; a copy kept from
        // earlier still holds the buttons' pending intents, so tapping it still reaches the
        // service.
        return notifications.getNotification(id).contentView.apply(context, new FrameLayout(context));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The user taps a button of the download's notification. */
    private void tap(View notificationView, int button) {
        // The click only queues a service intent through the button's pending intent; the delivery
        // below is what makes the service act on it.
        notificationView.findViewById(button).performClick();
        deliverStartedService();
    }

    private boolean finished(int id) {
        Notification n = notifications.getNotification(id);
        // Matches the literal title that the service gives a download once it has finished.
        return n != null && "下载完成".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static boolean sized(File file, long length) {
        // File.length is 0 for a missing file, so this also covers a temp file that has not been
        // created yet.
        return file.length() == length;
    }

    @Test
    public void startDownloadStartsTheServiceOrRefuses() {
        // Two nulls: no MessengerProvider and no listener class.
        int first = DownloadService.startDownload(context, server.url("/a.txt"), downloads.getPath(), false, null, null);
        Intent intent = app.getNextStartedService();
        assertEquals(first, intent.getIntExtra("notificationId", 0));
        assertEquals(server.url("/a.txt"), intent.getStringExtra("url"));
        // Ids are handed out in sequence, so the next call returns first + 1.
        assertEquals(first + 1, DownloadService.startDownload(context, server.url("/b.txt"), downloads.getPath(), false, null, null));

        try {
            // An interface can't be created by name, so it is refused with
            // IllegalArgumentException.
            DownloadService.startDownload(context, server.url("/a.txt"), downloads.getPath(), false, null,
                    DownloadService.DownloadListener.class);
            throw new AssertionError("an interface was accepted");
        } catch (IllegalArgumentException expected) {
        }

        // Empties the queue, so the assertNull below shows that the refused call queued nothing.
        app.clearStartedServices();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the call returns -1 and only shows a toast.
        assertEquals(-1, DownloadService.startDownload(context, server.url("/a.txt"), downloads.getPath(), false, null, null));
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedService());

        // Under the +land qualifier, the message is read from the toast's own view through
        // toast_text, so it must appear there too.
        RuntimeEnvironment.setQualifiers("+land");
        DownloadService.startDownload(context, server.url("/a.txt"), downloads.getPath(), false, null, null);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("网络不可用", text(toast.getView(), R.id.toast_text));
    }

    @Test
    public void downloadsUnderAProgressNotificationThenPostsTheFinishedOne() throws Exception {
        byte[] body = FileServer.bytes(120_000);
        // The Content-Disposition name "Pack:One.TXT" becomes "pack_one.txt": it is lower-cased
        // and the colon is replaced by an underscore.
        server.add("/get/7", body, "attachment; filename=\"Pack:One.TXT\"");
        // The path is the Downloads folder, so the file name comes from the server.
        int id = download(server.url("/get/7"), downloads.getPath(), null);
        final File saved = new File(downloads, "pack_one.txt");

        assertTrue(Host.runUntil(() -> finished(id)));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // Data goes to the name plus "_temp" first, and no temp file may remain once the download
        // has finished.
        assertFalse(new File(saved + "_temp").exists());
        Notification done = notifications.getNotification(id);
        assertEquals("pack_one.txt", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The finished notification opens the file through the FileProvider content URI under
        // external/Download, with a MIME type that matches the .txt name.
        assertEquals("content://com.renvozo.gridpuzzle.fileProvider/external/Download/pack_one.txt", open.getDataString());
        assertEquals("text/plain", open.getType());
        assertEquals(Arrays.asList("start pack_one.txt", "complete pack_one.txt"), Listener.events);

        // A listener that takes over gets no finished notification; the name comes from the URL.
        Listener.takeOver = true;
        server.add("/maps/level2.png", FileServer.bytes(3000));
        // With no Content-Disposition, the name is the last segment of the URL path.
        int second = download(server.url("/maps/level2.png"), downloads.getPath(), null);
        assertTrue(Host.runUntil(() -> Listener.events.contains("complete level2.png")));
        assertEquals(3000, new File(downloads, "level2.png").length());
        assertNull(notifications.getNotification(second));
    }

    @Test
    public void alreadyDownloadedFileIsReportedFinishedWithoutARequest() throws Exception {
        File saved = new File(downloads, "have.txt");
        downloads.mkdirs();
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        // Here the path names the file itself, not a folder; since it exists and overwrite is
        // false, the download is reported finished at once.
        int id = download(server.url("/have.txt"), saved.getPath(), null);

        assertTrue(Host.runUntil(() -> finished(id)));
        assertTrue(server.requests.isEmpty());
        assertEquals(3, saved.length());
        // The client still got a message with what 30003 and arg1 100.
        assertTrue(received.contains("30003:100"));

        // With overwrite, the file is fetched again and replaces the old one.
        server.add("/have.txt", FileServer.bytes(50));
        // The fourth argument is true, so the existing file is fetched again.
        int again = DownloadService.startDownload(context, server.url("/have.txt"), saved.getPath(), true, null, null);
        deliverStartedService();
        assertTrue(Host.runUntil(() -> finished(again)));
        assertArrayEquals(FileServer.bytes(50), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void pauseStopsTheTransferAndContinueResumesWithARange() throws Exception {
        byte[] body = FileServer.bytes(200);
        // The last argument holds the response after 100 of its 200 bytes until release(); the
        // waits on the temp file's size below rely on this.
        FileServer.Served served = server.add("/pause.bin", body, null, 100);
        int id = download(server.url("/pause.bin"), new File(downloads, "pause.bin").getPath(), null);
        final File temp = new File(downloads, "pause.bin_temp");
        // 100 of 200 bytes is the "50%" shown in the notification.
        assertTrue(Host.runUntil(() -> sized(temp, 100) && progress(id).equals("50%")));

        // This copy is kept, and its buttons are tapped again after the other download.
        View buttons = notificationView(id);
        // Tapped during a transfer, btn_continue pauses it, and a fresh copy of the view then
        // shows the noti_continue icon.
        tap(buttons, R.id.btn_continue);
        Drawable icon = notificationView(id).findViewById(R.id.btn_continue).getBackground();
        assertEquals(R.drawable.noti_continue, shadowOf(icon).getCreatedFromResId());
        // Releasing the hold lets the server send the rest, yet the temp file stays at 100 bytes,
        // so the paused transfer has stopped reading.
        served.release();
        assertEquals(100, temp.length());

        // Another download in the meantime keeps its own path.
        server.add("/other.bin", FileServer.bytes(10));
        int other = download(server.url("/other.bin"), new File(downloads, "other.bin").getPath(), null);
        assertTrue(Host.runUntil(() -> finished(other)));

        // Tapping the old copy's same button resumes the download.
        tap(buttons, R.id.btn_continue);
        final File saved = new File(downloads, "pause.bin");
        assertTrue(Host.runUntil(() -> finished(id)));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // Each log entry is the path plus the Range header, or "-" when there is none; the resume
        // asks for bytes=100-, the temp file's size.
        assertEquals(Arrays.asList("/pause.bin -", "/other.bin -", "/pause.bin bytes=100-"), server.requests);
        assertTrue(received.contains("30007:0"));
        // The stopped transfer is no failure.
        assertNull(ShadowToast.getTextOfLatestToast());

        // A pause before the response comes stops the transfer too.
        FileServer.Served early = server.add("/early.bin", body, null, 0);
        int late = download(server.url("/early.bin"), new File(downloads, "early.bin").getPath(), null);
        // The early path holds at 0 bytes, so once the request is logged no response has been read
        // when the pause lands.
        assertTrue(Host.runUntil(() -> server.requests.contains("/early.bin -")));
        tap(notificationView(late), R.id.btn_continue);
        early.release();
        // Both real and looper time pass, so a transfer that kept going would have written the
        // file by now.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(new File(downloads, "early.bin").exists());
        // Nothing was written, so continuing asks from the start and meets the hold again.
        early.release();
        tap(notificationView(late), R.id.btn_continue);
        assertTrue(Host.runUntil(() -> finished(late)));
    }

    @Test
    public void cancelStopsAndRemovesTheNotification() throws Exception {
        FileServer.Served served = server.add("/cancel.bin", FileServer.bytes(200), null, 100);
        // The same hold at 100 bytes makes the cancel tap land mid-transfer.
        int id = download(server.url("/cancel.bin"), new File(downloads, "cancel.bin").getPath(), null);
        assertTrue(Host.runUntil(() -> sized(new File(downloads, "cancel.bin_temp"), 100)));

        tap(notificationView(id), R.id.btn_cancel);
        assertTrue(Host.runUntil(() -> notifications.getNotification(id) == null));
        // Released only after the notification is gone, so that the server's held response can
        // end.
        served.release();
        // The listener hears start and then cancel, never complete.
        assertEquals(Arrays.asList("start cancel.bin", "cancel cancel.bin"), Listener.events);
        assertTrue(received.contains("30005:0"));
        assertFalse(new File(downloads, "cancel.bin").exists());
    }

    @Test
    public void buttonOfADownloadTheServiceNoLongerHoldsAsksForARestart() throws Exception {
        FileServer.Served served = server.add("/held.bin", FileServer.bytes(200), null, 100);
        int id = download(server.url("/held.bin"), new File(downloads, "held.bin").getPath(), null);
        assertTrue(Host.runUntil(() -> sized(new File(downloads, "held.bin_temp"), 100)));
        View buttons = notificationView(id);

        // The service process is recreated: its downloads are gone.
        service = null;
        // With service null, this tap builds a new instance that never saw the download, as after
        // a process restart.
        tap(buttons, R.id.btn_continue);
        served.release();
        // That new instance answers the tap with the restart toast and clears every notification.
        assertEquals("下载服务需要重新启动", ShadowToast.getTextOfLatestToast());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void failuresToastAndLeaveTheDownloadPausedOrCancelled() throws Exception {
        // Nothing is served at /missing.txt, so the request fails.
        int missing = download(server.url("/missing.txt"), downloads.getPath(), null);
        assertTrue(Host.runUntil(() -> received.contains("30002:0")));
        // The failure toast is the file name followed by a fixed suffix.
        assertEquals("missing.txt下载失败", ShadowToast.getTextOfLatestToast());
        Drawable icon = notificationView(missing).findViewById(R.id.btn_continue).getBackground();
        // The failed download is left paused, with its button showing noti_continue.
        assertEquals(R.drawable.noti_continue, shadowOf(icon).getCreatedFromResId());

        // The temp file can't be written (-4001): cancelled instead.
        server.add("/blocked.txt", FileServer.bytes(10));
        // The temp path is a symlink into a folder that does not exist, so opening the temp file
        // for writing fails.
        Files.createSymbolicLink(new File(downloads, "blocked.txt_temp").toPath(), new File(downloads, "gone/blocked").toPath());
        int blocked = download(server.url("/blocked.txt"), downloads.getPath(), null);
        assertTrue(Host.runUntil(() -> received.contains("30005:0")));
        assertEquals("blocked.txt下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(blocked));
        assertTrue(Listener.events.contains("cancel blocked.txt"));

        // A folder that can't be made.
        server.add("/nowhere.txt", FileServer.bytes(10));
        File file = new File(downloads, "plain");
        Files.write(file.toPath(), new byte[1]);
        // The target folder would lie under a regular file, so it can't be created.
        download(server.url("/nowhere.txt"), new File(file, "sub").getPath(), null);
        assertTrue(Host.runUntil(() -> "下载路径无效".equals(ShadowToast.getTextOfLatestToast())));

        // The connection drops after a 200: failed, not finished.
        FileServer.Served cut = server.add("/dropped.bin", FileServer.bytes(200), null, 100);
        int dropped = download(server.url("/dropped.bin"), new File(downloads, "dropped.bin").getPath(), null);
        assertTrue(Host.runUntil(() -> sized(new File(downloads, "dropped.bin_temp"), 100)));
        // Set before release, so the held response ends without its remaining 100 bytes.
        cut.drop = true;
        cut.release();
        assertTrue(Host.runUntil(() -> "dropped.bin下载失败".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(finished(dropped));
        // No final file is made from the partial temp file.
        assertFalse(new File(downloads, "dropped.bin").exists());
    }

    @Test
    public void cleanupIntentRemovesThatNotification() throws Exception {
        int id = download(server.url("/missing.txt"), downloads.getPath(), null);
        assertTrue(Host.runUntil(() -> received.contains("30002:0")));

        // An intent carrying downloadFailed and the notification id removes that notification;
        // start id 2 marks it as a second start.
        service.onStartCommand(new Intent(context, DownloadService.class)
                .putExtra("downloadFailed", true).putExtra("notificationId", id), 0, 2);
        assertNull(notifications.getNotification(id));
    }

    @Test
    public void boundClientsHearOfTheDownloadUntilTheyUnregister() throws Exception {
        server.add("/one.bin", FileServer.bytes(40_000));
        final List<String> provided = new ArrayList<>();
        Messenger starter = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                provided.add(String.valueOf(msg.what));
            }
        });
        // The provider hands the service the starter Messenger, which gets exactly one message,
        // what 60001.
        download(server.url("/one.bin"), downloads.getPath(), () -> starter);
        assertTrue(Host.runUntil(() -> received.contains("30004:0")));
        assertEquals("30001:0", received.get(0));
        // Which progress value arrives depends on timing, so either 50 or 100 is accepted.
        assertTrue(received.contains("30003:50") || received.contains("30003:100"));
        assertEquals(Arrays.asList("60001"), provided);

        Message unregister = Message.obtain(null, 2);
        unregister.replyTo = client;
        // The binder is taken here without an intent; what 2 with client as replyTo ends client's
        // registration.
        new Messenger(service.onBind(null)).send(unregister);
        received.clear();
        server.add("/two.bin", FileServer.bytes(4000));
        int second = download(server.url("/two.bin"), downloads.getPath(), null);
        assertTrue(Host.runUntil(() -> finished(second)));
        // After unregistering, a whole download reaches client without a single message.
        assertTrue(received.isEmpty());
    }

    @Test
    public void remoteFileNameComesFromTheHeaderOrTheFinalUrl() throws Exception {
        // "../Docs/Big File.ZIP" becomes "big file.zip": the folder part is dropped and the name
        // lower-cased, with the space kept.
        server.add("/dl", new byte[1], "attachment; filename=\"../Docs/Big File.ZIP\"");
        server.add("/files/target.apk", new byte[1]);
        server.redirect("/go", "/files/target.apk");

        assertEquals("big file.zip", DownloadService.getRemoteFileName(server.url("/dl")));
        // For a redirect, the name comes from the final URL, not from the one requested.
        assertEquals("target.apk", DownloadService.getRemoteFileName(server.url("/go")));
        // An empty URL gives null, while a request that fails because the server has stopped gives
        // an empty string.
        assertNull(DownloadService.getRemoteFileName(""));
        server.stop();
        assertEquals("", DownloadService.getRemoteFileName(server.url("/dl")));
    }

    @Test
    public void requestsAreAllowedOnlyForUrlsNotRunningInTheService() throws Exception {
        String url = server.url("/running.bin");
        FileServer.Served served = server.add("/running.bin", FileServer.bytes(200), null, 100);
        // Under the default shadow network, the type is 1 and a connection is reported.
        assertEquals(1, DownloadService.getNetworkType(context));
        assertTrue(DownloadService.isNetworkConnected(context));
        assertFalse(DownloadService.isServiceRunning(context));
        // Before any download has run, the check still returns false.
        assertFalse(DownloadService.checkAndRequestDownload(context, url));

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, DownloadService.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
        // A service entry with pid 0 does not count as running; one with a non-zero pid does.
        assertFalse(DownloadService.isServiceRunning(context));
        info.pid = 4321;
        assertTrue(DownloadService.isServiceRunning(context));

        download(url, new File(downloads, "running.bin").getPath(), null);
        assertTrue(Host.runUntil(() -> received.contains("30001:0")));
        // While the URL is being downloaded the check returns false, and once the download has
        // ended it returns true.
        assertFalse(DownloadService.checkAndRequestDownload(context, url));
        served.release();
        assertTrue(Host.runUntil(() -> received.contains("30004:0")));
        assertTrue(DownloadService.checkAndRequestDownload(context, url));
    }

    @Test
    public void notificationShowsPercentAndTimeLeft() throws Exception {
        // Two holds, at 100 and at 150 of 200 bytes, so progress stops first at 50% and then at
        // 75%.
        FileServer.Served served = server.add("/steps.bin", FileServer.bytes(200), null, 100, 150);
        int id = download(server.url("/steps.bin"), new File(downloads, "steps.bin").getPath(), null);
        assertTrue(Host.runUntil(() -> progress(id).equals("50%")));
        View view = notificationView(id);
        // The title is a fixed prefix followed by the file name.
        assertEquals("正在下载：steps.bin", text(view, R.id.tv_title));
        // After a single progress step there is no rate yet, so no time left is shown.
        assertEquals("", text(view, R.id.noti_remain));

        // 25 % more in about 1.5 s: about as long again for the last 25 %.
        Thread.sleep(1500);
        served.release();
        assertTrue(Host.runUntil(() -> progress(id).equals("75%")));
        // The estimate is shown in whole seconds, so about 1.5 s may appear as either 1 or 2.
        assertTrue(text(notificationView(id), R.id.noti_remain).matches("剩余[12]秒"));
        served.release();
        assertTrue(Host.runUntil(() -> finished(id)));
    }
}
