/*
 * Hosts the game table as a bundled HTML client in a WebView and relays its network calls through
 * a JavaScript interface named MJAndroid. onCreate validates the room code, configures the
 * WebView, installs clients that block navigation and gate microphone access, and only then loads
 * the asset. The page calls Bridge.request with a numeric id; the call is filtered against an
 * action whitelist, run through ApiClient.raw, and its reply is passed to deliver, which calls
 * window.__mjResolve with that same id. A page microphone request waits in pendingMic while the
 * Android permission dialog is open and is settled in onRequestPermissionsResult. Lifecycle
 * methods pause, resume and destroy the WebView, and deliver drops replies once it is gone.
 */
package com.drasator.mahjong;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Meja permainan: klien game dari assets/table/index.html dimuat di WebView,
 * permintaan API-nya diteruskan lewat jembatan native ([Bridge]) ke [ApiClient].
 */
public class TableActivity extends AppCompatActivity {

    /**
     * The room code must be exactly six uppercase letters or digits, or the activity closes at
     * once.
     */
    public static final String EXTRA_CODE = "code";
    private static final String ASSET_URL = "file:///android_asset/table/index.html";

    /**
     * Null before setup and after onDestroy; lifecycle methods and deliver check for that.
     */
    private WebView web;
    private String code;
    private ApiClient api;
    /**
     * Request code that links the requestPermissions call to onRequestPermissionsResult.
     */
    private static final int REQ_MIC = 7701;
    /**
     * At most one page microphone request waits here; a newer one denies the older before taking
     * its place.
     */
    private PermissionRequest pendingMic;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        code = getIntent().getStringExtra(EXTRA_CODE);
        // Returning right after finish skips all setup, which is why the lifecycle overrides guard
        // against a null web.
        if (code == null || !code.matches("[A-Z0-9]{6}")) { finish(); return; }
        api = new ApiClient(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // layar tetap menyala
        // Subclassed only to add keyboard flags to every input connection the page opens.
        web = new WebView(this) {
            @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                InputConnection ic = super.onCreateInputConnection(outAttrs);
                // Keyboard tanpa mode ekstrak-teks / layar penuh.
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN;
                return ic;
            }
        };
        web.setBackgroundColor(Color.parseColor("#0F4D3A"));
        setContentView(web);
        hideSystemBars(); // bar sembunyi sejak awal

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setSupportZoom(false);
        // Lets the page start sound without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Abaikan ukuran font sistem: halaman selalu 100%.
        ws.setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ws.setSafeBrowsingEnabled(true);

        // Semua navigasi ditahan.
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every link navigation, so the WebView stays on the table
            // page; the native loadUrl below does not pass through here.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                // Sends page console output to logcat under the tag MahjongJS, with the script
                // line number.
                Log.d("MahjongJS", m.message() + " @" + m.lineNumber());
                return true;
            }
            // Izinkan HANYA perekaman audio, dan HANYA bila origin halaman adalah file: lokal.
            // Permintaan lain ditolak.
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // The decision runs on the UI thread, where pendingMic and requestPermissions are
                // used.
                runOnUiThread(() -> {
                    // Any resource other than audio capture clears ok, so a request for audio plus
                    // video is denied whole; an empty resource list leaves ok true.
                    boolean ok = true;
                    for (String r : request.getResources()) {
                        if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) ok = false;
                    }
                    // String.valueOf turns a null origin into "null", which fails the file: prefix
                    // check.
                    String origin = String.valueOf(request.getOrigin());
                    if (!ok || !origin.startsWith("file:")) { request.deny(); return; }
                    // When the app already holds RECORD_AUDIO the page is granted at once, with no
                    // system dialog.
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        // The older request is denied so it is not left without an answer.
                        if (pendingMic != null) pendingMic.deny();
                        pendingMic = request;
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                    }
                });
            }
        });
        // Only Bridge methods marked @JavascriptInterface can be called from the page as
        // window.MJAndroid.
        web.addJavascriptInterface(new Bridge(), "MJAndroid");

        // Tombol Back: minta konfirmasi sebelum kembali ke lobby.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { confirmBack(); }
        });

        // Loaded last, after the clients and the bridge are installed, so the page's first scripts
        // already see MJAndroid.
        web.loadUrl(ASSET_URL);
    }

    /** Sembunyikan status bar & navigasi; bar muncul sementara bila di-swipe. */
    private void hideSystemBars() {
        // Android 11 and later use the insets controller; older versions use the deprecated
        // immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again each time the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) hideSystemBars();
    }

    /**
     * resumeTimers and pauseTimers act on all WebViews in the process, not just this one.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); web.resumeTimers(); } }
    @Override protected void onPause()  { if (web != null) { web.onPause(); web.pauseTimers(); } super.onPause(); }

    @Override protected void onDestroy() {
        // The interface is removed before destroy, and the field is nulled so later deliver calls
        // and lifecycle callbacks do nothing.
        if (web != null) { web.removeJavascriptInterface("MJAndroid"); web.destroy(); web = null; }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores other request codes and results that arrive with no waiting page request.
        if (requestCode != REQ_MIC || pendingMic == null) return;
        // An empty result array, as from an interrupted dialog, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pendingMic.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            pendingMic.deny();
            Toast.makeText(this, "Izin mikrofon ditolak. Pesan suara tidak bisa dikirim.",
                    Toast.LENGTH_LONG).show();
        }
        // Cleared in both branches so the next page request starts fresh.
        pendingMic = null;
    }

    /** Tombol Back di Meja tidak meninggalkan kursi: cukup kembali ke lobby. */
    private void confirmBack() {
        // Ke Lobby only finishes this activity; Tetap Main has no listener and just closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setMessage("Kembali ke lobby? Anda tetap duduk di meja dan bisa kembali lewat "
                        + "\"Meja Saya\". Selama Anda pergi, giliran akan dimainkan otomatis bila "
                        + "waktu habis.")
                .setPositiveButton("Ke Lobby", (d, w) -> finish())
                .setNegativeButton("Tetap Main", null)
                .show();
    }

    /** Mengirim hasil kembali ke JS lewat window.__mjResolve. */
    private void deliver(int id, int status, String text) {
        // Replies that arrive after onDestroy are dropped here.
        if (web == null) return; // WebView sudah dihancurkan
        // id and status are ints and go in as they are, while JSONObject.quote turns text into a
        // JS string literal; id 3, status 200 and {"ok":true} give
        // window.__mjResolve(3,200,"{\"ok\":true}");
        String js = "window.__mjResolve(" + id + ","
                + status + "," + JSONObject.quote(text) + ");";
        web.evaluateJavascript(js, null);
    }

    // ===================== jembatan JavaScript (MJAndroid) =====================

    private class Bridge {
        /**
         * Returns the room code with an empty invite as JSON, or "{}" if building it fails.
         */
        @JavascriptInterface
        public String getConfig() {
            try {
                JSONObject o = new JSONObject();
                o.put("code", code);
                o.put("invite", "");
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        /**
         * JavaScript interface calls arrive off the UI thread, so every reply below is posted
         * through runOnUiThread before touching the WebView.
         */
        @JavascriptInterface
        public void request(final int id, final String method,
                            final String query, final String body) {
            // Hanya aksi meja tertentu dan metode GET/POST yang diteruskan ke server.
            if (!query.matches(
                    "^action=(state|act|chat|room_bot|room_kick|room_start|room_leave|room_extend"
                            + "|voice_send|voice_get|chat_report)(&[A-Za-z0-9_=%.\\-]*)*$")
                    || (!"GET".equals(method) && !"POST".equals(method))) {
                // A rejected call still gets a 400 reply under its id, so the page hears back for
                // every request.
                runOnUiThread(() -> deliver(id, 400, "{\"ok\":false,\"error\":\"Request ditolak\"}"));
                return;
            }
            // Status and body from the server go back to the page unchanged, whatever the status
            // is.
            runOnUiThread(() -> api.raw(method, query, body, (status, text) -> deliver(id, status, text)));
        }

        @JavascriptInterface
        public boolean nativeMusic() { return true; }

        @JavascriptInterface
        public String getPref(String key) {
            // hints and group are booleans in the "mj_table" preferences, default true, returned
            // as "1" or "0"; unknown keys get null.
            if ("hints".equals(key) || "group".equals(key)) {
                boolean on = getSharedPreferences("mj_table", MODE_PRIVATE).getBoolean(key, true);
                return on ? "1" : "0";
            }
            // The audio key returns the settings from AudioPrefs as JSON.
            if ("audio".equals(key)) return AudioPrefs.load(TableActivity.this).toJson();
            return null;
        }

        @JavascriptInterface
        public void setPref(String key, String value) {
            if ("hints".equals(key) || "group".equals(key)) {
                // Any value other than "1", including null, stores false.
                getSharedPreferences("mj_table", MODE_PRIVATE).edit()
                        .putBoolean(key, "1".equals(value)).apply();
            } else if ("audio".equals(key)) {
                // Pengaturan audio tersimpan: terapkan ke musik latar.
                if (AudioPrefs.saveRaw(TableActivity.this, value)) {
                    // Runs only when saveRaw reports success, and touches MusicManager on the UI
                    // thread.
                    runOnUiThread(() -> MusicManager.get(TableActivity.this).apply());
                }
            }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(TableActivity.this::finish); }

        @JavascriptInterface
        public void copy(String text) {
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The toast is shown even when no clipboard service is found.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("Undangan Mahjong", text));
                Toast.makeText(TableActivity.this, "Undangan disalin", Toast.LENGTH_SHORT).show();
            });
        }

        @JavascriptInterface
        public void share(String text) {
            runOnUiThread(() -> {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick the app that receives the invite text.
                startActivity(Intent.createChooser(i, "Undang teman main Mahjong"));
            });
        }
    }
}
