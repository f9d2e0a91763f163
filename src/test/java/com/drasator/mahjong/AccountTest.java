/*
 * Exercises the account screens end to end against the in-process GameServer that JobTest starts
 * for every test: login and registration with their captcha, forgotten password, the hidden
 * developer dialog, server settings, legal links and update prompts. Each test launches an
 * activity through Robolectric, types into its views and clicks, then uses await to pump the main
 * looper until the activity's background requests have landed, and finally asserts on view text,
 * started intents, toasts or dialogs. Captcha answers come from question plus solve, which need
 * the text form of the captcha. Accounts a test needs beforehand are made by register, which goes
 * straight to the server over HTTP rather than through the UI.
 */
package com.drasator.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Login, register, captcha, forgot password, developer mode, server settings, legal, update. */
public class AccountTest extends JobTest {

    /**
     * Binds the shared question helper to the login screen's captcha views, so the caller always
     * gets a text question; while an image captcha shows, it taps reload until a text one appears.
     */
    private String question(LoginActivity a) { return question(a, R.id.tvCaptchaQ, R.id.ivCaptcha, R.id.tvCaptchaNew); }

    /**
     * Checks the error line straight after the click with no await, so it only fits rejections the
     * form makes locally before sending any request.
     */
    private void submitShows(LoginActivity a, String error) {
        click(a, R.id.btnSubmit);
        assertEquals(error, text(a, R.id.tvError));
    }

    /**
     * A successful login starts the lobby and finishes this screen; SecureStore then returns the
     * token and the display name that register gave the account ("Ibu " plus the username).
     */
    @Test public void loginKeepsEncryptedTokenAndOpensLobby() throws Exception {
        register("budi", "rahasia123");
        LoginActivity a = launch(LoginActivity.class);
        String q = question(a);
        type(a, R.id.etUsername, "budi");
        type(a, R.id.etPassword, "rahasia123");
        type(a, R.id.etCaptcha, solve(q));
        click(a, R.id.btnSubmit);
        await(a::isFinishing);
        assertEquals(LobbyActivity.class.getName(), nextStarted().getComponent().getClassName());
        SecureStore store = new SecureStore(app);
        assertNotNull(store.getToken());
        assertEquals("Ibu budi", store.getDisplayName());
        // Reads the raw preference under "token" from the backing file; the assertion below shows
        // the stored value never contains the plain token, so SecureStore keeps it only in
        // transformed form.
        String kept = app.getSharedPreferences("mahjong_secure", 0).getString("token", "");
        assertFalse(kept.contains(store.getToken()));
    }

    /**
     * The form checks its fields in order (username, then password length, then the empty
     * captcha), so each field is fixed before the next error can show.
     */
    @Test public void loginChecksTheFormAndShowsTheServersRefusal() throws Exception {
        LoginActivity a = launch(LoginActivity.class);
        String q = question(a);
        type(a, R.id.etUsername, "ab");
        submitShows(a, "Username 3-20 karakter: huruf, angka, underscore.");
        type(a, R.id.etUsername, "budi");
        type(a, R.id.etPassword, "pendek1");
        submitShows(a, "Password minimal 8 karakter.");
        type(a, R.id.etPassword, "rahasia123");
        submitShows(a, "Ketik kode keamanan pada gambar.");
        type(a, R.id.etCaptcha, solve(q));
        // The account was never registered, so the server refuses it and the error text arrives
        // asynchronously, hence the await.
        click(a, R.id.btnSubmit);
        await(() -> text(a, R.id.tvError).equals("Username atau password salah."));
        // A refused login loads a new captcha and clears the answer.
        await(() -> a.findViewById(R.id.ivCaptcha).getVisibility() == View.VISIBLE);
        assertEquals("", text(a, R.id.etCaptcha));

        // With the app pointed at a closed port, reloading the captcha fails; an answer typed
        // while no captcha is loaded is then rejected locally instead of being sent.
        deadServer();
        click(a, R.id.tvCaptchaNew);
        await(() -> text(a, R.id.tvError).startsWith("Gagal memuat kode keamanan"));
        type(a, R.id.etCaptcha, "7");
        submitShows(a, "Kode keamanan belum termuat. Ketuk ↻ Kode lain.");
    }

    /**
     * The toggle switches the screen into registration mode, which shows the extra fields; a
     * password mismatch is reported before the letters-and-digits rule.
     */
    @Test public void registerChecksPasswordsAndOpensLobby() throws Exception {
        LoginActivity a = launch(LoginActivity.class);
        String q = question(a);
        click(a, R.id.tvToggle);
        assertEquals("Daftar Akun", text(a, R.id.tvTitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tilEmail).getVisibility());
        type(a, R.id.etUsername, "citra");
        type(a, R.id.etDisplay, "Tante Citra");
        type(a, R.id.etEmail, "citra@contoh.id");
        type(a, R.id.etCaptcha, solve(q));
        type(a, R.id.etPassword, "rahasia123");
        type(a, R.id.etPassword2, "rahasia124");
        submitShows(a, "Konfirmasi password tidak sama.");
        type(a, R.id.etPassword, "rahasiaku");
        type(a, R.id.etPassword2, "rahasiaku");
        submitShows(a, "Password harus berisi huruf dan angka.");
        type(a, R.id.etPassword, "rahasia123");
        type(a, R.id.etPassword2, "rahasia123");
        click(a, R.id.btnSubmit);
        await(a::isFinishing);
        assertEquals(LobbyActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Tante Citra", new SecureStore(app).getDisplayName());
    }

    /**
     * Relies on the server's reload sequence: the first reload after a text question shows only a
     * non-empty image, and tapping that image reloads back to a text question.
     */
    @Test public void captchaShowsQuestionOrImageAndReloads() {
        LoginActivity a = launch(LoginActivity.class);
        question(a);
        click(a, R.id.tvCaptchaNew);
        await(() -> a.findViewById(R.id.ivCaptcha).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.tvCaptchaQ).getVisibility());
        assertTrue(((android.widget.ImageView) a.findViewById(R.id.ivCaptcha)).getDrawable().getIntrinsicWidth() > 0);
        click(a, R.id.ivCaptcha);
        await(() -> a.findViewById(R.id.tvCaptchaQ).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.tvCaptchaQ).startsWith("Berapa "));
    }

    /**
     * Covers the whole reset flow: email format check, the code request, then the code length,
     * password strength and confirmation checks in that order, ending with a finished screen and a
     * toast.
     */
    @Test public void forgotPasswordSetsANewPasswordWithTheMailedCode() throws Exception {
        register("dewi", "rahasia123");
        click(launch(LoginActivity.class), R.id.tvForgot);
        ForgotPasswordActivity f = launch(ForgotPasswordActivity.class, nextStarted());
        String q = question(f, R.id.tvFCaptchaQ, R.id.ivFCaptcha, R.id.tvFCaptchaNew);
        type(f, R.id.etFEmail, "dewi@contoh");
        click(f, R.id.btnFSend);
        assertEquals("Format email tidak valid.", text(f, R.id.tvFError));
        // Surrounding spaces and capitals are accepted; the info line asserted below shows the
        // address trimmed and lower-cased.
        type(f, R.id.etFEmail, " Dewi@Contoh.id ");
        type(f, R.id.etFCaptcha, solve(q));
        click(f, R.id.btnFSend);
        await(() -> f.findViewById(R.id.groupCode).getVisibility() == View.VISIBLE);
        assertTrue(text(f, R.id.tvFInfo).endsWith("Email: dewi@contoh.id"));
        // The server prints the mailed code to the console stream JobTest gave it, and the regex
        // takes its six digits for the reset step.
        Matcher m = Pattern.compile("Kode reset password: (\\d{6})").matcher(console.toString());
        assertTrue(m.find());

        type(f, R.id.etFCode, "12345");
        click(f, R.id.btnFReset);
        assertEquals("Kode verifikasi harus 6 angka.", text(f, R.id.tvFError));
        type(f, R.id.etFCode, m.group(1));
        type(f, R.id.etFPass, "abcdefgh");
        type(f, R.id.etFPass2, "abcdefgh");
        click(f, R.id.btnFReset);
        assertEquals("Password minimal 8 karakter, berisi huruf dan angka.", text(f, R.id.tvFError));
        type(f, R.id.etFPass, "baru12345");
        click(f, R.id.btnFReset);
        assertEquals("Konfirmasi password tidak sama.", text(f, R.id.tvFError));
        type(f, R.id.etFPass2, "baru12345");
        click(f, R.id.btnFReset);
        await(f::isFinishing);
        assertEquals("Password berhasil diubah. Silakan masuk.", toast());
    }

    /**
     * Returns the latest dialog after five taps on the header title, which is null when the taps
     * opened nothing.
     */
    private AlertDialog tapTitleFiveTimes(LoginActivity a) {
        for (int i = 0; i < 5; i++) click(a, R.id.tvHeaderTitle);
        return dialog();
    }

    /**
     * Four taps open nothing; a wrong password gives a toast and starts no activity; the real
     * password, read by reflection from LoginActivity's private static field, opens
     * ServerConfigActivity.
     */
    @Test public void fiveQuickTapsOpenTheDeveloperPasswordDialog() throws Exception {
        LoginActivity a = launch(LoginActivity.class);
        for (int i = 0; i < 4; i++) click(a, R.id.tvHeaderTitle);
        assertNull(ShadowDialog.getLatestDialog());
        AlertDialog d = tapTitleFiveTimes(a);
        find(d.getWindow().getDecorView(), EditText.class).setText("tebakan");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("❌ Password pengembang salah!", toast());
        assertNull(nextStarted());

        Field pw = LoginActivity.class.getDeclaredField("DEV_PASSWORD");
        pw.setAccessible(true);
        d = tapTitleFiveTimes(a);
        find(d.getWindow().getDecorView(), EditText.class).setText((String) pw.get(null));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ServerConfigActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A release build offers no developer dialog.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // Marking the update check as done keeps the new activity from showing an update dialog,
        // and ShadowDialog.reset drops this test's earlier dialogs, so the null below can only
        // mean the developer dialog stayed shut.
        setStatic(UpdateChecker.class, "isChecked", true);
        ShadowDialog.reset();
        assertNull(tapTitleFiveTimes(Robolectric.buildActivity(LoginActivity.class).create().get()));
    }

    /**
     * The settings screen starts from the URL that serve stored, and preset 2 replaces it with a
     * production URL and hint.
     */
    @Test public void serverSettingsPresetsPingSaveAndReset() throws Exception {
        ServerConfigActivity s = launch(ServerConfigActivity.class);
        assertEquals(server.base(), text(s, R.id.etServerUrl));
        assertTrue(text(s, R.id.tvEnvBadge).contains("LOCAL DEV (EMULATOR / LOCALHOST)"));
        ((Spinner) s.findViewById(R.id.spPreset)).setSelection(2);
        await(() -> text(s, R.id.etServerUrl).equals("https://play.server.example/"));
        assertTrue(text(s, R.id.tvPresetHint).contains("Staging"));
        assertTrue(text(s, R.id.tvEnvBadge).contains("PRODUCTION"));

        type(s, R.id.etServerUrl, server.base());
        click(s, R.id.btnTestPing);
        await(() -> text(s, R.id.tvPingResult).startsWith("✅"));
        assertTrue(text(s, R.id.tvPingResult).contains("Mahjong API (stand-in) (v1.0)"));
        assertTrue(text(s, R.id.tvPingResult).contains("Latency"));
        deadServer();
        // After deadServer, SecureStore holds the closed-port URL; pinging it gets no response at
        // all, which the screen reports as HTTP 0.
        type(s, R.id.etServerUrl, new SecureStore(app).getServer());
        click(s, R.id.btnTestPing);
        await(() -> text(s, R.id.tvPingResult).startsWith("❌ STATUS: GAGAL TERHUBUNG (HTTP 0)"));

        type(s, R.id.etServerUrl, "ftp://127.0.0.1/");
        click(s, R.id.btnSave);
        assertEquals("URL Server harus diawali http:// atau https://", toast());
        assertFalse(s.isFinishing());
        // Saving appends a missing trailing slash and clamps the timeouts, as the stored values
        // below show: connect 0 becomes 1 and read 300 becomes 120.
        type(s, R.id.etServerUrl, server.base() + "mahjong");
        type(s, R.id.etConnectTimeout, "0");
        type(s, R.id.etReadTimeout, "300");
        click(s, R.id.btnSave);
        assertTrue(s.isFinishing());
        SecureStore store = new SecureStore(app);
        assertEquals(server.base() + "mahjong/", store.getServer());
        assertEquals(1, store.getConnectTimeout());
        assertEquals(120, store.getReadTimeout());

        // A fresh screen reads the saved settings; reset writes DEFAULT_SERVER back to the store
        // and the field and puts the read timeout back to 15.
        ServerConfigActivity again = launch(ServerConfigActivity.class);
        click(again, R.id.btnReset);
        assertEquals(SecureStore.DEFAULT_SERVER, store.getServer());
        assertEquals(SecureStore.DEFAULT_SERVER, text(again, R.id.etServerUrl));
        assertEquals("15", text(again, R.id.etReadTimeout));
    }

    /**
     * The terms link opens ACTION_VIEW on the server base plus a path; after checkActivities(true)
     * Robolectric finds no activity for the privacy intent, so the screen toasts the address
     * instead.
     */
    @Test public void legalPagesOpenInTheBrowserOrToastTheAddress() {
        LoginActivity a = launch(LoginActivity.class);
        click(a, R.id.tvLinkTerms);
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(server.base() + "syarat-ketentuan", i.getDataString());
        shadowOf(app).checkActivities(true);
        click(a, R.id.tvLinkPrivacy);
        assertEquals("Tidak ada browser untuk membuka " + server.base() + "kebijakan-privasi", toast());
    }

    /**
     * A latest version of 2 with no minimum gives an optional update: the dialog shows the version
     * name and notes, can be cancelled and has a later button.
     */
    @Test public void optionalUpdateOffersLater() throws Exception {
        serve(o -> { o.latestCode = 2; o.latestName = "1.1"; o.notes = "Meja keluarga baru"; });
        launch(LoginActivity.class);
        await(() -> dialog() != null && dialog().isShowing());
        AlertDialog d = dialog();
        assertTrue(message(d).contains("(v1.1)"));
        assertTrue(message(d).contains("Meja keluarga baru"));
        assertEquals("Nanti Saja", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(d).isCancelable());
    }

    /**
     * A minimum code of 2 makes the update forced: the dialog cannot be cancelled, has no negative
     * button, and its positive button opens ACTION_VIEW and finishes the screen.
     */
    @Test public void forcedUpdateOnA426ClosesTheScreenInFront() throws Exception {
        serve(o -> { o.latestCode = 3; o.minCode = 2; });
        LoginActivity a = launch(LoginActivity.class);
        await(() -> dialog() != null && dialog().isShowing());
        AlertDialog d = dialog();
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        assertTrue(a.isFinishing());
        // The next screen still gets the server's forced update.
        launch(LoginActivity.class);
        // Comparing against d makes sure a new dialog was built for the new screen rather than the
        // old one being found again.
        await(() -> dialog() != d && dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelable());
    }
}
