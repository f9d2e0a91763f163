/*
 * Signs a user in or registers a new account, then opens the lobby, and a saved token skips the
 * form entirely. Each resume fetches a fresh captcha whose id is held in captchaId. submit refuses
 * to send until that id is present and the typed fields pass local checks. registerMode, switched
 * by setMode, decides which extra fields show, which extra checks run and whether the request goes
 * to register or login. A successful reply is stored through SecureStore before openLobby closes
 * this screen, and any failure shows a message and reloads the captcha. Debug builds also hide a
 * developer dialog behind repeated taps on the header title.
 */
package com.drasator.mahjong;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

/** Login / Register dengan CAPTCHA. */
public class LoginActivity extends AppCompatActivity {

    // Password akses mode developer.
    private static final String DEV_PASSWORD = "DEV_PASSWORD_PLACEHOLDER";

    private EditText etUsername, etPassword, etPassword2, etDisplay, etEmail, etCaptcha;
    /**
     * These wrap the register-only inputs; setMode always hides or shows all three together.
     */
    private View tilDisplay, tilEmail, tilPassword2;
    private TextView tvTitle, tvError, tvToggle, tvCaptchaQ;
    private ImageView ivCaptcha;
    private MaterialButton btnSubmit;
    private ProgressBar progress;

    private SecureStore store;
    private ApiClient api;
    /**
     * Starts in login mode and is changed only through setMode, so the visible fields and the
     * submit target stay in step.
     */
    private boolean registerMode = false;
    /**
     * Null whenever no captcha is ready: loadCaptcha clears it first and sets it only when the
     * server answers, so submit can tell a pending or failed load from a usable one.
     */
    private String captchaId = null;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new SecureStore(this);
        api = new ApiClient(this);
        // Sudah login? lanjut ke lobi.
        if (store.getToken() != null) { openLobby(); return; }
        setContentView(R.layout.activity_login);

        etUsername = findViewById(R.id.etUsername);
        etDisplay = findViewById(R.id.etDisplay);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etPassword2 = findViewById(R.id.etPassword2);
        tilDisplay = findViewById(R.id.tilDisplay);
        tilEmail = findViewById(R.id.tilEmail);
        tilPassword2 = findViewById(R.id.tilPassword2);
        tvTitle = findViewById(R.id.tvTitle);
        tvError = findViewById(R.id.tvError);
        tvToggle = findViewById(R.id.tvToggle);
        btnSubmit = findViewById(R.id.btnSubmit);
        progress = findViewById(R.id.progress);

        View root = findViewById(R.id.rootView);
        if (root != null) {
            // Pads the root by the system bars and the display cutout so the form is not drawn
            // under them; the insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
                Insets systemInsets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
                v.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                return windowInsets;
            });
        }

        etCaptcha = findViewById(R.id.etCaptcha);
        ivCaptcha = findViewById(R.id.ivCaptcha);
        tvCaptchaQ = findViewById(R.id.tvCaptchaQ);
        findViewById(R.id.tvCaptchaNew).setOnClickListener(v -> loadCaptcha());
        ivCaptcha.setOnClickListener(v -> loadCaptcha());
        etUsername.setText(store.getUsername());

        tvToggle.setOnClickListener(v -> setMode(!registerMode));
        findViewById(R.id.tvForgot).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
        btnSubmit.setOnClickListener(v -> submit());

        TextView tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
        // The tap listener is attached only when SecureStore reports a debug build, so other
        // builds have no route to the developer dialog from here.
        if (tvHeaderTitle != null && store.isDebugBuild()) {
            // Ketuk judul 5x berturut-turut (jeda < 500 ms) untuk membuka dialog developer
            // (hanya di APK debug).
            tvHeaderTitle.setOnClickListener(new View.OnClickListener() {
                private int devClickCount = 0;
                private long lastClickTime = 0;

                @Override
                public void onClick(View v) {
                    long now = System.currentTimeMillis();
                    // A tap extends the streak only if it comes under 500 ms after the previous
                    // one; a slower tap restarts the count at 1. Five quick taps give counts 1
                    // through 5, open the dialog and reset to 0, so a sixth tap starts over.
                    if (now - lastClickTime < 500) {
                        devClickCount++;
                    } else {
                        devClickCount = 1;
                    }
                    lastClickTime = now;

                    if (devClickCount >= 5) {
                        devClickCount = 0;
                        showDevPasswordDialog();
                    }
                }
            });
        }

        findViewById(R.id.tvSound).setOnClickListener(v -> SoundSettingsDialog.show(this, null));
        findViewById(R.id.tvLinkTerms).setOnClickListener(v -> Legal.open(this, Legal.TERMS));
        findViewById(R.id.tvLinkPrivacy).setOnClickListener(v -> Legal.open(this, Legal.PRIVACY));

        // Cek pembaruan di belakang layar.
        UpdateChecker.check(this, api);
    }

    /**
     * Reloads on every resume, including when returning from the forgot-password screen, so an
     * earlier captcha is not reused.
     */
    @Override protected void onResume() { super.onResume(); loadCaptcha(); }

    private void loadCaptcha() {
        // Clearing the old id and answer first means a stale pair can never be submitted while the
        // new request is in flight.
        captchaId = null;
        if (etCaptcha != null) etCaptcha.setText("");
        api.get("action=captcha", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                captchaId = r.optString("id", null);
                String img = r.optString("image", "");
                // A data-URI PNG is decoded from the base64 text after the first comma and shown
                // as an image. Any other reply is treated as a text question, and only one of the
                // two views stays visible.
                if (img.startsWith("data:image/png;base64,")) {
                    String b64 = img.substring(img.indexOf(',') + 1);
                    byte[] png = Base64.decode(b64, Base64.DEFAULT);
                    ivCaptcha.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
                    ivCaptcha.setVisibility(View.VISIBLE);
                    tvCaptchaQ.setVisibility(View.GONE);
                } else {
                    tvCaptchaQ.setText(r.optString("question", ""));
                    tvCaptchaQ.setVisibility(View.VISIBLE);
                    ivCaptcha.setVisibility(View.GONE);
                }
            }
            // captchaId stays null here, so submit keeps refusing until a retry succeeds.
            @Override public void onError(String m, int c) {
                showError("Gagal memuat kode keamanan: " + m + " — ketuk ↻ Kode lain.");
            }
        });
    }

    private void setMode(boolean reg) {
        registerMode = reg;
        int vis = reg ? View.VISIBLE : View.GONE;
        tilDisplay.setVisibility(vis);
        tilEmail.setVisibility(vis);
        tilPassword2.setVisibility(vis);
        tvTitle.setText(reg ? "Daftar Akun" : "Masuk");
        btnSubmit.setText(reg ? "Daftar & Main" : "Masuk");
        tvToggle.setText(reg ? "Sudah punya akun? Masuk" : "Belum punya akun? Daftar gratis");
        tvError.setVisibility(View.GONE);
    }

    /**
     * Returns trimmed text, or an empty string when the field has no Editable. Passwords are read
     * without this, so surrounding spaces stay part of them.
     */
    private String txt(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }

    private void submit() {
        String u = txt(etUsername);
        String p = etPassword.getText() == null ? "" : etPassword.getText().toString();
        // Checks run in a fixed order and stop at the first failure: username pattern, password
        // length, captcha loaded, then captcha typed. For example, "ab" fails the 3–20 rule before
        // the password is looked at.
        if (!u.matches("[A-Za-z0-9_]{3,20}")) { showError("Username 3-20 karakter: huruf, angka, underscore."); return; }
        if (p.length() < 8) { showError("Password minimal 8 karakter."); return; }
        String cap = txt(etCaptcha);
        // A missing id also starts a reload, so the user can retry without tapping refresh.
        if (captchaId == null) { showError("Kode keamanan belum termuat. Ketuk ↻ Kode lain."); loadCaptcha(); return; }
        if (cap.isEmpty()) { showError("Ketik kode keamanan pada gambar."); return; }

        JSONObject body = new JSONObject();
        try {
            body.put("username", u);
            body.put("password", p);
            body.put("device", ApiClient.deviceName());
            body.put("captcha_id", captchaId);
            body.put("captcha", cap);
            if (registerMode) {
                String p2 = etPassword2.getText() == null ? "" : etPassword2.getText().toString();
                // These register-only checks return before any request is sent. "abcdefgh" passes
                // the shared length rule but fails here because it has no digit.
                if (!p.equals(p2)) { showError("Konfirmasi password tidak sama."); return; }
                if (!p.matches(".*[A-Za-z].*") || !p.matches(".*\\d.*")) { showError("Password harus berisi huruf dan angka."); return; }
                body.put("display_name", txt(etDisplay));
                body.put("email", txt(etEmail));
            }
        } catch (Exception ignored) {}

        // Disabling the button while the call is pending stops a second tap from sending a
        // duplicate request.
        setLoading(true);
        api.post(registerMode ? "register" : "login", body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                setLoading(false);
                // If the reply has no user object, the typed username is saved as both the
                // username and the display name.
                JSONObject user = r.optJSONObject("user");
                store.saveSession(r.optString("token"),
                        user != null ? user.optString("username") : u,
                        user != null ? user.optString("display_name") : u);
                etPassword.setText("");
                openLobby();
            }
            @Override public void onError(String msg, int code) {
                setLoading(false);
                showError(msg);
                // Every failed attempt gets a new captcha, so the next submit sends a fresh id and
                // answer.
                loadCaptcha();
            }
        });
    }

    private void setLoading(boolean on) { btnSubmit.setEnabled(!on); progress.setVisibility(on ? View.VISIBLE : View.GONE); }
    private void showError(String msg) { tvError.setText(msg); tvError.setVisibility(View.VISIBLE); }

    private void showDevPasswordDialog() {
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Password Developer");
        
        // Converts 20 dp to pixels; at density 2.0 this gives 40 px of padding on each side.
        int pad = (int)(20 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(this)
                .setTitle("🔑 Akses Mode Developer")
                .setMessage("Masukkan password pengembang untuk membuka parameter server:")
                .setView(input)
                .setPositiveButton("Buka", (dialog, which) -> {
                    String pwd = input.getText() == null ? "" : input.getText().toString();
                    // Only an exact, untrimmed match opens ServerConfigActivity; anything else
                    // just shows a toast.
                    if (DEV_PASSWORD.equals(pwd)) {
                        Toast.makeText(this, "🛠️ Mode Developer Aktif", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(this, ServerConfigActivity.class));
                    } else {
                        Toast.makeText(this, "❌ Password pengembang salah!", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    private void openLobby() {
        startActivity(new Intent(this, LobbyActivity.class));
        // finish() drops this screen from the back stack, so pressing Back in the lobby does not
        // return to the login form.
        finish();
    }
}
