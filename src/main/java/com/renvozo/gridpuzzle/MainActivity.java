/*
 * On every creation, including a recreation, asks the base activity's request flow for write
 * access to external storage. Only a grant, and only when the launching intent carries a data URI,
 * passes that URI string and the public Downloads path to DownloadService.startDownload. A denial
 * does nothing, so the screen stays open without downloading.
 */
package com.renvozo.gridpuzzle;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;

import com.renvozo.PermissionCompatActivity;
import com.renvozo.net.download.DownloadService;
import com.renvozo.widgets.PermissionCallback;

/**
 * Launcher: asks for storage, then downloads the URL given as the intent's data into the public
 * Downloads folder.
 */
public class MainActivity extends PermissionCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
            @Override
            public void onPermissionsGranted(String[] permissions) {
                // Without a data URI the grant starts nothing.
                if (getIntent().getData() != null) {
                    DownloadService.startDownload(MainActivity.this, getIntent().getDataString(),
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),
                            false, null, null);
                }
            }

            @Override
            public void onPermissionsDenied(String[] permissions) {
            }
        });
    }
}
