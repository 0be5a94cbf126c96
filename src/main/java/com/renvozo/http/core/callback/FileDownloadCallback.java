/*
 * Base for a download's receiver. It fixes the target path at construction. HttpClient then calls
 * onStart once the file is open, onProgress after each written chunk, and ends with onComplete or
 * onFailure.
 */
package com.renvozo.http.core.callback;

import com.renvozo.http.core.HttpRequest;

/**
 * Receives a download that HttpClient writes into filePath.
 */
public abstract class FileDownloadCallback {
    /**
     * Read at the start of every execute, so reusing a callback resumes into the same file.
     */
    private final String filePath;

    public FileDownloadCallback(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Once the response starts: the bytes already in the file and the file's full size.
     */
    public abstract void onStart(long downloaded, long total);

    /**
     * total: the file's full size; contentLength: this response's body length; downloaded: the
     * bytes of this response so far.
     */
    public abstract void onProgress(long total, long contentLength, long downloaded);

    /**
     * Gets the figures of the last onProgress. Called only when the transfer was not cancelled
     * and, for a known length, all of it arrived.
     */
    public abstract void onComplete(long total, long contentLength, long downloaded);

    /**
     * responseCode: the HTTP status, the response's own status for a cancelled transfer, or one of
     * HttpClient's negative codes.
     */
    public abstract void onFailure(HttpRequest request, int responseCode, Exception e);
}
