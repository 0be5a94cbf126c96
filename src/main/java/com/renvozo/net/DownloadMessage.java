/*
 * Immutable record of one download: URL, target path and name, error code and notification id.
 * toBundle flattens it for passing between components.
 */
package com.renvozo.net;

import android.os.Bundle;

/**
 * What DownloadService tells its listener and bound clients about one download.
 */
public class DownloadMessage {
    private final String url;
    private final String filePath;
    private final String fileName;
    private final int errorCode;
    private final int notificationId;

    public DownloadMessage(String url, String filePath, String fileName, int errorCode,
            int notificationId) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.errorCode = errorCode;
        this.notificationId = notificationId;
    }

    /**
     * The keys are the field names as literals, and a receiver must read exactly these; a null
     * string field is stored as null.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("filePath", filePath);
        bundle.putString("fileName", fileName);
        bundle.putInt("errorCode", errorCode);
        bundle.putInt("notificationId", notificationId);
        return bundle;
    }
}
