/*
 * Sends requests to the server's api/ endpoint on a shared pool of three background threads and
 * hands every result back on the main thread. raw() builds the URL from the stored server address
 * plus the query, adds version, user-agent and (when a token is stored) auth headers, writes a
 * UTF-8 JSON body for POST, then reads the success or error stream. get() and post() wrap raw()
 * and pass status and body to handle(), which parses the JSON, reports a forced update to
 * UpdateChecker and routes the result to onSuccess or onError.
 */
package com.drasator.mahjong;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Raw HTTP transport to the game API. Every request carries an X-App-Version-Code
 * header; an HTTP 426 response (or "update":"force") is passed to UpdateChecker.
 */
public final class ApiClient {

    public interface Callback {
        void onSuccess(JSONObject json);
        void onError(String message, int status);
    }

    /** Raw transport callback — delivers (status, body) regardless of HTTP status. */
    public interface RawCallback { void onResult(int status, String body); }

    /**
     * Static, so all ApiClient instances share it: at most three requests run at once and the rest
     * wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Results are posted here so callbacks can touch views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final SecureStore store;
    private final int versionCode;
    private final String versionName;

    public ApiClient(Context ctx) {
        store = new SecureStore(ctx.getApplicationContext());
        versionCode = UpdateChecker.versionCode(ctx);
        versionName = UpdateChecker.versionName(ctx);
    }

    /**
     * No separator is inserted, so the stored server string must end with a slash for the path to
     * end in /api/.
     */
    public String apiBase() { return store.getServer() + "api/"; }

    public static String deviceName() {
        // trim drops the joining space when either build field is empty.
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    /**
     * Low-level transport: perform the request off the main thread and deliver the RAW
     * result (HTTP status + body) to the callback on the main thread, even for non-2xx
     * statuses. Connection failures deliver a JSON error body. Never throws.
     */
    public void raw(String method, final String query, final String body, final RawCallback cb) {
        // Token and timeouts are read on the calling thread when the request is queued, not when
        // it runs; timeouts are stored in seconds, e.g. 15 becomes 15000 ms.
        final String token = store.getToken();
        final int connectMs = store.getConnectTimeout() * 1000;
        final int readMs = store.getReadTimeout() * 1000;
        POOL.execute(() -> {
            String text;
            // Stays 0 if the request fails before a response code arrives; handle() uses 0 to
            // choose its connection-error message.
            int status = 0;
            HttpURLConnection con = null;
            try {
                // The query is appended as given, so callers must URL-encode any values in it.
                URL url = new URL(apiBase() + "?" + query);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(connectMs);
                con.setReadTimeout(readMs);
                con.setRequestMethod(method);
                con.setUseCaches(false);
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("User-Agent",
                        "MahjongAndroid/" + versionName + " (" + deviceName() + ")");
                con.setRequestProperty("X-App-Version-Code", String.valueOf(versionCode));
                if (token != null) {
                    con.setRequestProperty("Authorization", "Bearer " + token);
                    con.setRequestProperty("X-Auth-Token", token);
                }

                if ("POST".equals(method)) {
                    // A null or empty body is sent as {} so every POST carries a JSON object;
                    // fixed-length mode needs the exact byte count, e.g. 2 for {}.
                    byte[] data = (body != null && !body.isEmpty() ? body : "{}")
                            .getBytes(StandardCharsets.UTF_8);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = con.getOutputStream()) { os.write(data); }
                }

                status = con.getResponseCode();
                // For status 400 and above getInputStream throws, so the error stream is read
                // instead; it can be null, which yields an empty body.
                InputStream is = (status >= 400) ? con.getErrorStream() : con.getInputStream();
                text = (is == null) ? "" : readAll(is);
            } catch (Exception e) {
                // Any failure (bad URL, timeout, I/O) becomes a JSON body with ok false, so the
                // callback always gets parseable text.
                text = "{\"ok\":false,\"error\":"
                        + "\"Tidak dapat terhubung ke server. Periksa alamat server & koneksi.\"}";
            } finally {
                if (con != null) con.disconnect();
            }
            final int st = status;
            final String res = text;
            MAIN.post(() -> cb.onResult(st, res));
        });
    }

    /** GET {apiBase}?{query}; callbacks are delivered on the main thread. */
    public void get(String query, Callback cb) {
        raw("GET", query, null, (st, body) -> handle(st, body, cb));
    }

    /** POST {apiBase}?action={action} with a JSON body. */
    public void post(String action, JSONObject body, Callback cb) {
        raw("POST", "action=" + action, body.toString(), (st, b) -> handle(st, b, cb));
    }

    /**
     * Runs on the main thread. A body that is not JSON (empty or HTML) lands in the catch. The
     * update check runs before the success test, so even a 2xx reply with update force triggers
     * it. Success needs both a 2xx status and ok true; a 200 without ok goes to onError with the
     * server's error text or a message carrying the status.
     */
    private void handle(int status, String body, Callback cb) {
        try {
            JSONObject json = new JSONObject(body);
            if (status == 426 || "force".equals(json.optString("update"))) {
                UpdateChecker.onServerForce(json);
            }
            if (status >= 200 && status < 300 && json.optBoolean("ok")) {
                cb.onSuccess(json);
            } else {
                cb.onError(json.optString("error", "Kesalahan (" + status + ")"), status);
            }
        } catch (Exception e) {
            cb.onError(status == 0 ? "Tidak dapat terhubung ke server."
                    : "Respon server tidak valid (" + status + ")", status);
        }
    }

    /**
     * Reads until read() returns 0 or -1. The size cap is checked after each full chunk, so the
     * result can exceed 2,000,000 bytes by up to 8191; a cut-off body then fails JSON parsing in
     * handle().
     */
    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            bos.write(buf, 0, n);
            if (bos.size() > 2_000_000) break;   // safety cap
        }
        return bos.toString("UTF-8");
    }
}
