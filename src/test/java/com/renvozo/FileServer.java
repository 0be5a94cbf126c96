/*
 * An in-process HTTP server for download tests. Each added path maps to a Served entry, which
 * handle reads to answer every request. Each request's path and Range header are recorded in order
 * in requests. Range requests get the rest of the body as a 206. Requests without a Range can
 * pause at hold points that the test opens with release(), and drop turns the last pause into a
 * cut connection.
 */
package com.renvozo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: serves files over HTTP on 127.0.0.1, honouring Range. A file with holds stops after
 * each of those byte counts (0: before the headers) until release() is called, then drops the
 * connection if drop is set; unknown paths get 404.
 */
public class FileServer {
    public static class Served {
        final byte[] body;
        String disposition;
        String redirect;
        /**
         * Byte offsets at which a response without a Range pauses, each needing its own release();
         * a value not above the bytes already sent is skipped.
         */
        int[] holds = new int[0];
        public boolean drop;
        /**
         * Starts with no permits, so each pause lasts until release() or 10 seconds, whichever
         * comes first.
         */
        final Semaphore gate = new Semaphore(0);

        Served(byte[] body) {
            this.body = body;
        }

        public void release() {
            gate.release();
        }
    }

    private final HttpServer server;
    private final Map<String, Served> files = new HashMap<>();
    /** "path range" of each request, in order; range is "-" without a Range header. */
    public final List<String> requests = new ArrayList<>();

    public FileServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back. With no executor set,
        // requests are handled one at a time on the server's thread, so a held response delays
        // every later request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public Served add(String path, byte[] body) {
        Served served = new Served(body);
        files.put(path, served);
        return served;
    }

    public Served add(String path, byte[] body, String disposition, int... holds) {
        Served served = add(path, body);
        served.disposition = disposition;
        served.holds = holds;
        return served;
    }

    public void redirect(String path, String target) {
        // An empty entry whose redirect field makes handle answer 302 before any body logic.
        add(path, new byte[0]).redirect = target;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Byte i is (i*31+7) cut to a byte, so bytes 0 and 1 are 7 and 38. Because 31 is odd, values
     * repeat only every 256 bytes, so a wrong resume offset shows as mismatched content.
     */
    public static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = (byte) (i * 31 + 7);
        }
        return body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Filled on the server's thread and read by tests, hence the lock.
        synchronized (requests) {
            requests.add(path + " " + (range == null ? "-" : range));
        }
        Served served = files.get(path);
        if (served == null) {
            // Length -1 sends headers only, with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (served.redirect != null) {
            exchange.getResponseHeaders().add("Location", url(served.redirect));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (served.disposition != null) {
            exchange.getResponseHeaders().add("Content-Disposition", served.disposition);
        }
        // Only the "bytes=N-" form is understood: "bytes=40-" gives 40, while any other form
        // passes through replaceAll unchanged and parseInt throws.
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
        // Example: for a 100-byte body from 40, the header is "bytes 40-99/100" and 60 bytes
        // follow.
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + start + "-" + (served.body.length - 1) + "/" + served.body.length);
        }
        // A hold of 0 blocks before any header, so the client is still waiting for the status
        // line.
        if (range == null && served.holds.length > 0 && served.holds[0] == 0) {
            try {
                served.gate.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
        // A length of 0 (an empty body, or a range starting at its end) makes HttpServer use
        // chunked encoding instead of a fixed length.
        exchange.sendResponseHeaders(range == null ? 200 : 206, served.body.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            int written = start;
            for (int hold : served.holds) {
                // Range requests never pause. Example: 100 bytes with holds {0, 40} waits before
                // the headers, sends bytes 0–39, flushes so they really leave, waits, then sends
                // the last 60.
                if (range == null && hold > written) {
                    out.write(served.body, written, hold - written);
                    out.flush();
                    written = hold;
                    served.gate.tryAcquire(10, TimeUnit.SECONDS);
                }
            }
            // Stopping the whole server cuts the connection after the last hold, so the client
            // gets fewer bytes than declared; no later request is served.
            if (served.drop) {
                server.stop(0);
                return;
            }
            out.write(served.body, written, served.body.length - written);
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }
}
