/*
 * Tracks downloads by URL in the "download_records" preferences file. A URL is blocked from any
 * state being recorded for it until it is removed or all records are wiped. Writes use apply, so a
 * read right after sees the change before it reaches disk.
 */
package com.renvozo.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records the downloads that DownloadService runs, in the app's SharedPreferences.
 */
public class NetworkHelper {

    private static SharedPreferences records(Context context) {
        return context.getSharedPreferences("download_records", Context.MODE_PRIVATE);
    }

    /**
     * Forgets all recorded downloads.
     */
    public void init(Context context) {
        records(context).edit().clear().apply();
    }

    public void recordDownload(Context context, String url, int state) {
        records(context).edit().putInt(url, state).apply();
    }

    public void removeDownload(Context context, String url) {
        records(context).edit().remove(url).apply();
    }

    /**
     * Only the key's presence matters; the stored state value never affects the answer.
     */
    public boolean canDownload(Context context, String url) {
        return !records(context).contains(url);
    }
}
