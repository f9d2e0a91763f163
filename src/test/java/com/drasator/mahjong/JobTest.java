/*
 * Base for the Robolectric job tests: before each test it installs AndroidKeyStoreStandIn, resets
 * static fields on UpdateChecker and MusicManager, starts a GameServer on a free port and stores
 * its URL in SecureStore; after each test it stops that server. Subclasses drive activities with
 * launch, type and click, and call await to pump the main looper until asynchronous work has
 * landed. They set up other players and sessions through call, register and signIn, which talk
 * HTTP to the same server directly. Everything the server prints goes into console, so tests can
 * read values such as mailed codes.
 */
package com.drasator.mahjong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drasator.mahjong.standin.AndroidKeyStoreStandIn;
import com.drasator.mahjong.standin.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test host set-up for the job tests: the keystore stand-in, the game server stand-in in-process
 * on a free port, and the app pointed at it through its own server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /**
     * The Robolectric application, set in setUpHost; every SecureStore here is built on it.
     */
    protected Application app;
    /**
     * Replaced by each serve call; stopServer stops whichever server was started last.
     */
    protected GameServer server;
    /**
     * Collects the output of every server started during one test; the PrintStream autoflushes, so
     * text shows up at once.
     */
    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before public void setUpHost() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Static state outlives a test in Robolectric's class loader.
        setStatic(UpdateChecker.class, "isChecked", false);
        setStatic(UpdateChecker.class, "isForceShowing", false);
        setStatic(MusicManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // Starts the server with default options; a test needing other options calls serve again,
        // which stops this one first.
        serve(o -> { });
    }

    @After public void stopServer() { server.stop(); }

    /** (Re)starts the stand-in with the given options and points the app at it. */
    protected void serve(Consumer<GameServer.Options> cfg) throws Exception {
        // Only one server runs at a time; the old one is stopped before its replacement starts.
        if (server != null) server.stop();
        GameServer.Options o = new GameServer.Options();
        // Port 0 lets the OS pick a free port, which base() reports once the server has started;
        // cfg may still override it.
        o.port = 0;
        cfg.accept(o);
        server = new GameServer(o, new PrintStream(console, true));
        server.start();
        // Goes through the app's own server setting, so every request the activities make
        // afterwards reaches this server.
        new SecureStore(app).setServer(server.base());
    }

    /**
     * Writes a private static field by reflection; the receiver is null because the field is
     * static.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    protected static void await(BooleanSupplier cond) {
        // Each pass idles the main looper, checks the condition, then sleeps 10 ms so background
        // threads can finish; 500 passes give about 5 s, and an interrupt ends the wait early as a
        // failure.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        fail("timed out waiting for the app");
    }

    /** A plain request to the stand-in, as another player's device would send it. */
    protected JSONObject call(String action, String token, JSONObject body) throws Exception {
        // The action goes into the query string unescaped, so callers append further parameters,
        // as in "state&code=" plus a table code.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "api/?action=" + action).openConnection();
        if (token != null) c.setRequestProperty("X-Auth-Token", token);
        if (body != null) {
            // Setting doOutput makes HttpURLConnection send a POST; with no body the request stays
            // a GET.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // Status 400 and above is read from the error stream, so a refusal comes back as the
        // server's JSON instead of an exception.
        InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers an account (solving a text captcha) and returns its token. */
    protected String register(String user, String password) throws Exception {
        JSONObject cap;
        // Keeps asking for captchas until one carries a text question, skipping image captchas
        // that solve cannot answer.
        do cap = call("captcha", null, null); while (!cap.has("question"));
        // Display name and email are derived from the username; tests elsewhere assert on the "Ibu
        // " plus username form.
        return call("register", null, new JSONObject().put("username", user).put("password", password)
                .put("captcha_id", cap.getString("id")).put("captcha", solve(cap.getString("question")))
                .put("display_name", "Ibu " + user).put("email", user + "@contoh.id")).getString("token");
    }

    /** Registers and keeps the session in SecureStore, as a login does. */
    protected String signIn(String user) throws Exception {
        String token = register(user, "rahasia123");
        // Writes the session the way a login would, so the lobby opens signed in without going
        // through the login UI.
        new SecureStore(app).saveSession(token, user, "Ibu " + user);
        return token;
    }

    /** Answers a "Berapa a + b?" captcha question. */
    protected static String solve(String question) {
        // Takes the first "a + b" in the question; for example, "3 + 4" gives "7". A question with
        // no such pair fails the test.
        Matcher m = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(question);
        if (!m.find()) throw new AssertionError("no question: " + question);
        return String.valueOf(Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)));
    }

    /**
     * setup runs create, start and resume, so the activity is visible and has begun its first
     * requests.
     */
    protected static <T extends Activity> T launch(Class<T> c) { return Robolectric.buildActivity(c).setup().get(); }

    protected static <T extends Activity> T launch(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Pops the next queued started intent, so each call consumes one; it is null when none is
     * queued.
     */
    protected Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    /**
     * The latest dialog shown by any activity, or null if none has been shown.
     */
    protected static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    protected static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    protected static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /** Waits for the captcha and returns its text question, reloading while it is an image. */
    protected static String question(Activity a, int qId, int imageId, int reloadId) {
        TextView q = a.findViewById(qId);
        BooleanSupplier text = () -> q.getVisibility() == View.VISIBLE && q.getText().length() > 0;
        // Waits until either a non-empty text question or the image is visible; if it is the
        // image, one tap on reload must bring a text question within await's limit.
        await(() -> text.getAsBoolean() || a.findViewById(imageId).getVisibility() == View.VISIBLE);
        if (!text.getAsBoolean()) { click(a, reloadId); await(text); }
        return q.getText().toString();
    }

    /** Points the app at a port where nothing listens. */
    protected void deadServer() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and requests to it are
        // refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        new SecureStore(app).setServer("http://127.0.0.1:" + port + "/");
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that includes root itself; returns the first view of the type, or
        // null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps a dialog button; its handler runs from the main looper. */
    protected static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs the handler work the click posted, so the caller's assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog d) {
        // Reads the dialog's standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
