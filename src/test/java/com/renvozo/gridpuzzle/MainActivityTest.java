/*
 * Runs the app end to end: a local FileServer serves 50,000 bytes, the activity opens on its URL,
 * storage is allowed, the requested service is started, and the file must then appear in Downloads
 * byte for byte.
 */
package com.renvozo.gridpuzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renvozo.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void savesTheIntentsUrlInDownloadsOnceStorageIsAllowed() throws Exception {
        FileServer server = new FileServer();
        byte[] body = FileServer.bytes(50_000);
        server.add("/level1.txt", body);
        MainActivity activity = Host.openWithUrl(server.url("/level1.txt"));
        Host.allowStorage(activity);
        Host.startRequestedService();

        final File saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "level1.txt");
        // Waiting on the length lets the transfer finish on its own thread; only after that are
        // the bytes compared.
        assertTrue(Host.runUntil(() -> saved.length() == body.length));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        server.stop();
    }
}
