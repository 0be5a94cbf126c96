/*
 * Carries one download's URL and headers to HttpClient.execute. It also holds a volatile cancel
 * flag that execute polls between its steps, so a cancel() from another thread is seen without
 * locking.
 */
package com.renvozo.http.core;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request of HttpClient. cancel() may be called from another thread while it runs.
 */
public class HttpRequest {
    private String url;
    /**
     * Insertion-ordered, so headers reach the connection in the order they were added; adding a
     * name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Context context;
    private volatile boolean cancelled;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Package-private; HttpClient iterates the live map.
     */
    Map<String, String> getHeaders() {
        return headers;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The transfer stops at the response, or at the next bytes that arrive; they are not written.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
