/*
 * Streams an HTTP response body into a file on the caller's thread, resuming from the file's
 * current length when the server honours a Range request. execute reads the callback's path, sends
 * the headers, checks the status and cancellation, and opens the file. It then copies 8 KB chunks
 * and reports onStart, one onProgress per chunk, and finally onComplete or onFailure. Cancellation
 * is read from the request's volatile flag between these steps.
 */
package com.renvozo.http.core;

import com.renvozo.http.core.callback.FileDownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Runs requests over HttpURLConnection on the calling thread.
 */
public class HttpClient {
    /** No HTTP status: the connection or the transfer failed. */
    private static final int ERROR_NETWORK = -4000;
    /** The callback's file can't be written; retrying won't mend it. */
    public static final int ERROR_FILE = -4001;

    /**
     * Holds no state; everything execute needs comes from its arguments.
     */
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /**
     * Writes the body to the callback's file. When the file already holds bytes, only the rest is
     * asked for with a Range header and appended on 206; a 200 starts the file again.
     */
    public void execute(HttpRequest request, FileDownloadCallback callback) {
        // A missing file has length 0, so it is fetched from the start without a Range header.
        File file = new File(callback.getFilePath());
        long existing = file.length();
        int responseCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // Caller headers go first, so a caller's own Range is replaced below whenever the file
            // already holds bytes.
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            // Sends the request and waits for the status line; a connection failure throws here
            // and ends in the catch below.
            responseCode = connection.getResponseCode();
            // Any status outside 200–299, including a redirect the connection did not follow, is
            // reported with that status, and nothing is written.
            if (responseCode < 200 || responseCode > 299) {
                callback.onFailure(request, responseCode, new IOException("HTTP " + responseCode));
                return;
            }
            // Checked before the file is opened, so a cancel during the wait leaves the file
            // untouched.
            if (request.isCancelled()) {
                callback.onFailure(request, responseCode, new IOException("cancelled"));
                return;
            }
            // Only 206 means the Range was honoured. Example: the file holds 1000 bytes; a 206
            // with Content-Length 500 gives start 1000, total 1500 and appends, while a 200 with
            // Content-Length 1500 gives start 0, total 1500 and rewrites the file.
            boolean append = responseCode == 206;
            long start = append ? existing : 0;
            long contentLength = connection.getContentLengthLong();
            long total = start + contentLength;
            OutputStream out;
            // Opening without append truncates the file, which is how a 200 restarts it.
            try {
                out = new FileOutputStream(file, append);
            } catch (IOException e) {
                // A path that can't be opened fails before onStart is called.
                callback.onFailure(request, ERROR_FILE, e);
                return;
            }
            callback.onStart(start, total);
            long downloaded = 0;
            try (OutputStream written = out) {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is polled after each read, so the chunk just read is dropped, and
                // the stream is closed on leaving the block.
                while ((count = in.read(buffer)) != -1 && !request.isCancelled()) {
                    try {
                        written.write(buffer, 0, count);
                    } catch (IOException e) {
                        // Returns at once and keeps the partly written file for a later resume.
                        callback.onFailure(request, ERROR_FILE, e);
                        return;
                    }
                    downloaded += count;
                    // Counts this response only: in the example it runs from 0 to 500 while total
                    // stays 1500.
                    callback.onProgress(total, contentLength, downloaded);
                }
            }
            if (request.isCancelled()) {
                callback.onFailure(request, responseCode, new IOException("cancelled"));
            } else if (contentLength >= 0 && downloaded < contentLength) {
                // A body shorter than its declared length means the connection ended early. The
                // bytes written stay, so the next execute resumes from them. With an unknown
                // length (-1) this check is skipped.
                callback.onFailure(request, ERROR_NETWORK, new IOException("connection closed early"));
            } else {
                callback.onComplete(total, contentLength, downloaded);
            }
        } catch (IOException e) {
            // After a cancel, the status is kept as the code (0 if none was read yet), so the
            // failure reads like a cancel rather than a network error.
            callback.onFailure(request, request.isCancelled() ? responseCode : ERROR_NETWORK, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
