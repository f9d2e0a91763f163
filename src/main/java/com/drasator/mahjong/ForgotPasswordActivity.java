/*
 * Drives a two-step password reset by toggling two view groups. Step one loads a captcha (an image
 * or a text question) from the server, checks the email format and captcha input, and posts
 * password_forgot; on success it switches to step two, where a 6-digit code and a new password are
 * checked locally and posted to password_reset with the email saved in step one. A fresh captcha
 * is loaded on start, on returning to step one and after any failed send. Success shows a toast
 * and closes the screen.
 */
package com.drasator.mahjong;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Password reset — captcha -> email a 6-digit code -> new password. */
public class ForgotPasswordActivity extends AppCompatActivity {

    private ApiClient api;
    private EditText etEmail, etCaptcha, etCode, etPass, etPass2;
    private ImageView ivCaptcha;
    private TextView tvCaptchaQ, tvError, tvInfo, tvTitle;
    private View groupEmail, groupCode;
    private ProgressBar progress;
    private Button btnSend, btnReset;
    /**
     * captchaId is null while no captcha is loaded, and sendCode refuses to post then. email holds
     * the lower-cased address from the last send; resetPassword posts this value, not the field's
     * current text.
     */
    private String captchaId = null, email = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_forgot);
        api = new ApiClient(this);

        etEmail = findViewById(R.id.etFEmail);
        etCaptcha = findViewById(R.id.etFCaptcha);
        etCode = findViewById(R.id.etFCode);
        etPass = findViewById(R.id.etFPass);
        etPass2 = findViewById(R.id.etFPass2);
        ivCaptcha = findViewById(R.id.ivFCaptcha);
        tvCaptchaQ = findViewById(R.id.tvFCaptchaQ);
        tvError = findViewById(R.id.tvFError);
        tvInfo = findViewById(R.id.tvFInfo);
        tvTitle = findViewById(R.id.tvFTitle);
        groupEmail = findViewById(R.id.groupEmail);
        groupCode = findViewById(R.id.groupCode);
        progress = findViewById(R.id.fProgress);
        btnSend = findViewById(R.id.btnFSend);
        btnReset = findViewById(R.id.btnFReset);

        // Optional prefill passed by the launching screen.
        String pre = getIntent().getStringExtra("email");
        if (pre != null) etEmail.setText(pre);

        findViewById(R.id.tvFCaptchaNew).setOnClickListener(v -> loadCaptcha());
        ivCaptcha.setOnClickListener(v -> loadCaptcha());
        findViewById(R.id.tvFBack).setOnClickListener(v -> finish());
        // Going back to step one also reloads the captcha through showStep(false).
        findViewById(R.id.tvFResend).setOnClickListener(v -> showStep(false));
        btnSend.setOnClickListener(v -> sendCode());
        btnReset.setOnClickListener(v -> resetPassword());

        loadCaptcha();
    }

    /**
     * Trims the text; the password fields are read without this, so their spaces count.
     */
    private String txt(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }

    private void showStep(boolean codeStep) {
        groupEmail.setVisibility(codeStep ? View.GONE : View.VISIBLE);
        groupCode.setVisibility(codeStep ? View.VISIBLE : View.GONE);
        tvTitle.setText(codeStep ? "🔑 Buat Password Baru" : "🔑 Lupa Password");
        tvError.setVisibility(View.GONE);
        if (!codeStep) {
            tvInfo.setText("Masukkan email yang terdaftar. Kami akan mengirim kode verifikasi 6 angka (berlaku 15 menit).");
            loadCaptcha();
        }
    }

    private void loadCaptcha() {
        // Cleared first so a send tapped while the new captcha loads is refused instead of reusing
        // the old id.
        captchaId = null;
        etCaptcha.setText("");
        api.get("action=captcha", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                // A missing id leaves captchaId null, which blocks sending until another captcha
                // loads.
                captchaId = json.optString("id", null);
                String img = json.optString("image", "");
                // Only a PNG data URI counts as an image: the Base64 after the first comma is
                // decoded into a bitmap. Any other reply shows the text question instead.
                if (img.startsWith("data:image/png;base64,")) {
                    byte[] b = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT);
                    ivCaptcha.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
                    ivCaptcha.setVisibility(View.VISIBLE);
                    tvCaptchaQ.setVisibility(View.GONE);
                } else {
                    tvCaptchaQ.setText(json.optString("question", ""));
                    tvCaptchaQ.setVisibility(View.VISIBLE);
                    ivCaptcha.setVisibility(View.GONE);
                }
            }
            @Override public void onError(String m, int c) { showError("Gagal memuat kode keamanan: " + m); }
        });
    }

    private void sendCode() {
        // Lower-cased before validation and kept in the field email for the reset step.
        email = txt(etEmail).toLowerCase();
        String cap = txt(etCaptcha);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showError("Format email tidak valid."); return; }
        // Also starts a reload so the next tap can succeed.
        if (captchaId == null) { showError("Kode keamanan belum termuat. Ketuk ↻ Kode lain."); loadCaptcha(); return; }
        if (cap.isEmpty()) { showError("Ketik kode keamanan pada gambar."); return; }

        JSONObject body = new JSONObject();
        try { body.put("email", email); body.put("captcha_id", captchaId); body.put("captcha", cap); }
        catch (Exception ignored) {}
        setLoading(true);
        api.post("password_forgot", body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                setLoading(false);
                showStep(true);
                tvInfo.setText(json.optString("message") + "\n\nEmail: " + email);
                etCode.requestFocus();
            }
            // A failed send reloads the captcha, so the next attempt submits a new id and answer.
            @Override public void onError(String m, int c) { setLoading(false); showError(m); loadCaptcha(); }
        });
    }

    private void resetPassword() {
        String code = txt(etCode);
        String p = etPass.getText() == null ? "" : etPass.getText().toString();
        String p2 = etPass2.getText() == null ? "" : etPass2.getText().toString();
        // Exactly six ASCII digits: 012345 passes, 12345 and 12a456 fail.
        if (!code.matches("\\d{6}")) { showError("Kode verifikasi harus 6 angka."); return; }
        // At least 8 characters with one ASCII letter and one digit: password1 passes, password
        // and 12345678 fail.
        if (p.length() < 8 || !p.matches(".*[A-Za-z].*") || !p.matches(".*\\d.*")) {
            showError("Password minimal 8 karakter, berisi huruf dan angka."); return;
        }
        if (!p.equals(p2)) { showError("Konfirmasi password tidak sama."); return; }

        JSONObject body = new JSONObject();
        try { body.put("email", email); body.put("code", code); body.put("password", p); }
        catch (Exception ignored) {}
        setLoading(true);
        api.post("password_reset", body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                setLoading(false);
                Toast.makeText(ForgotPasswordActivity.this,
                        json.optString("message", "Password berhasil diubah."), Toast.LENGTH_LONG).show();
                finish();
            }
            @Override public void onError(String m, int c) { setLoading(false); showError(m); }
        });
    }

    /**
     * Both buttons are disabled during a request, so a second tap cannot post the same request
     * twice.
     */
    private void setLoading(boolean on) {
        btnSend.setEnabled(!on); btnReset.setEnabled(!on);
        progress.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void showError(String msg) { tvError.setText(msg); tvError.setVisibility(View.VISIBLE); }
}
