/*
 * Opens TableActivity for a table made through GameServer, then calls the methods of the object
 * registered as MJAndroid on its WebView directly, as the table page's JavaScript would. It checks
 * both what reaches the server and what is written back into the page. request() sends one call
 * and waits for the matching window.__mjResolve answer, since replies arrive asynchronously. Mic
 * fakes WebView permission requests to drive the activity's microphone rules, and the last test
 * gives onCreate a bad code.
 */
package com.drasator.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The table page in TableActivity's WebView and the MJAndroid bridge to the game server. */
public class TableTest extends JobTest {

    /**
     * The MJAndroid object of the current test's WebView; js() calls methods on it, so it must be
     * set before js is first used.
     */
    private Object bridge;

    private Object js(String method, Object... args) throws Exception {
        // Methods are matched by name only, so the first public overload found is called; the
        // arguments must fit it, or invoke throws.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method)) { m.setAccessible(true); return m.invoke(bridge, args); }
        throw new NoSuchMethodException(method);
    }

    /** Sends a request through the bridge and returns the JavaScript that answers it. */
    private String request(WebView web, int id, String method, String query, String body) throws Exception {
        js("request", id, method, query, body);
        // Including the comma stops id 1 from matching an answer for id 10 or later.
        String prefix = "window.__mjResolve(" + id + ",";
        // Only the last evaluated script is checked, so a script evaluated after the answer would
        // hide it; each call therefore waits for its own answer before the next is sent.
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static WebView webView(TableActivity t) {
        return (WebView) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Records the activity's decision in answer, which stays empty until grant or deny is called.
     */
    private static final class Mic extends PermissionRequest {
        final String origin, resource;
        String answer = "";
        Mic(String origin, String resource) { this.origin = origin; this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] r) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    @Test public void tablePageTalksToTheServerThroughTheBridge() throws Exception {
        String token = signIn("ani");
        String code = call("room_quick", token, new JSONObject()).getString("code");
        LobbyActivity lobby = launch(LobbyActivity.class);
        LinearLayout mine = lobby.findViewById(R.id.listMine);
        // A quick room seats its creator, so the table appears among the user's own tables.
        await(() -> mine.getChildCount() == 1);
        mine.getChildAt(0).performClick();
        TableActivity t = launch(TableActivity.class, nextStarted());
        WebView web = webView(t);
        assertEquals("file:///android_asset/table/index.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = app.getAssets().open("table/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("MJAndroid.request("));
        }
        bridge = shadowOf(web).getJavascriptInterface("MJAndroid");
        assertEquals(code, new JSONObject((String) js("getConfig")).getString("code"));

        String state = request(web, 1, "GET", "action=state&code=" + code, null);
        assertTrue(state, state.startsWith("window.__mjResolve(1,200,\"{"));
        // The JSON body arrives inside a JavaScript string literal, so its quotes are escaped; me
        // is 0 because the creator sits in seat 0.
        assertTrue(state, state.contains("\\\"me\\\":0"));
        String chat = request(web, 2, "POST", "action=chat&code=" + code, "{\"text\":\"Halo semua\"}");
        assertTrue(chat, chat.startsWith("window.__mjResolve(2,200,"));
        assertEquals("Halo semua", call("state&code=" + code, token, null).getJSONArray("chat").getJSONObject(0).getString("text"));
        // GameServer never answers with this text, so these three requests are refused by the
        // bridge itself: an action outside the table's, a PUT, and a query holding angle brackets.
        String refused = "\"{\\\"ok\\\":false,\\\"error\\\":\\\"Request ditolak\\\"}\");";
        assertEquals("window.__mjResolve(3,400," + refused, request(web, 3, "GET", "action=wallet", null));
        assertEquals("window.__mjResolve(4,400," + refused, request(web, 4, "PUT", "action=state&code=" + code, null));
        assertEquals("window.__mjResolve(5,400," + refused, request(web, 5, "GET", "action=state&code=" + code + "&x=<b>", null));

        // hints reads 1 before anything is stored. The audio pref is written through to
        // AudioPrefs, so its sfxVol is read back from there, and a key such as theme gives null.
        assertEquals("1", js("getPref", "hints"));
        js("setPref", "hints", "0");
        assertEquals("0", js("getPref", "hints"));
        js("setPref", "audio", "{\"master\":true,\"music\":false,\"sfx\":true,\"sfxVol\":30}");
        assertEquals(30, AudioPrefs.load(app).sfxVol);
        assertEquals(30, new JSONObject((String) js("getPref", "audio")).getInt("sfxVol"));
        assertNull(js("getPref", "theme"));

        js("copy", "Kode meja: " + code);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals("Kode meja: " + code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        js("share", "Kode meja: " + code);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        js("close");
        assertTrue(t.isFinishing());
    }

    @Test public void microphoneOnlyForAudioFromTheLocalPageAndBackAsksFirst() throws Exception {
        String code = call("room_quick", signIn("ani"), new JSONObject()).getString("code");
        TableActivity t = launch(TableActivity.class, new Intent(app, TableActivity.class).putExtra("code", code));
        WebView web = webView(t);
        Mic remote = new Mic("https://contoh.id/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Mic video = new Mic("file:///", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Mic local = new Mic("file:///", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(remote);
        shadowOf(web).getWebChromeClient().onPermissionRequest(video);
        shadowOf(web).getWebChromeClient().onPermissionRequest(local);
        assertEquals("deny", remote.answer);
        assertEquals("deny", video.answer);
        assertEquals("", local.answer); // waits for the system prompt
        // 7701 is the request code the activity asked with, and -1 is
        // PackageManager.PERMISSION_DENIED, so the pending request is denied and a toast explains
        // why.
        t.onRequestPermissionsResult(7701, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("deny", local.answer);
        assertEquals("Izin mikrofon ditolak. Pesan suara tidak bisa dikirim.", toast());

        // Once the app holds RECORD_AUDIO, a local audio request is granted at once, with no
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Mic again = new Mic("file:///", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web).getWebChromeClient().onPermissionRequest(again);
        assertEquals("grant", again.answer);
        t.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(message(dialog()).startsWith("Kembali ke lobby? Anda tetap duduk di meja"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(t.isFinishing());
    }

    @Test public void aBadTableCodeClosesTheScreen() {
        // Only create() is run, because the activity finishes inside onCreate.
        TableActivity t = Robolectric.buildActivity(TableActivity.class,
                new Intent(app, TableActivity.class).putExtra("code", "abc")).create().get();
        assertTrue(t.isFinishing());
    }
}
