/*
 * Lets the user pick, test and save the backend server URL and the two HTTP timeouts, keeping them
 * in SecureStore. onCreate binds the views, fills the preset spinner, loads the stored values and
 * then attaches the button and text listeners. The isUserSelectingPreset flag stays false while
 * saved values are loaded, so the spinner's selection callback does not overwrite the loaded URL;
 * it is turned on afterwards through a post. The ping test and save both validate the scheme,
 * clamp the timeouts and write them to the store; saving also records the preset label and closes
 * the screen with RESULT_OK.
 */
package com.drasator.mahjong;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

public class ServerConfigActivity extends AppCompatActivity {

    /**
     * Shared by load, ping, save and reset; the ping test writes to it too, so a tested URL stays
     * stored even if the user leaves without saving.
     */
    private SecureStore store;
    private ApiClient api;

    private ImageButton btnBack;
    private Spinner spPreset;
    private EditText etServerUrl;
    private EditText etConnectTimeout;
    private EditText etReadTimeout;
    private TextView tvEnvBadge;
    private TextView tvPingResult;
    private TextView tvPresetHint;
    private MaterialButton btnTestPing;
    private MaterialButton btnSave;
    private MaterialButton btnReset;
    private ProgressBar progressPing;

    // Daftar Preset environment
    private static final String[] PRESETS = new String[]{
            "\ud83d\udcf1 Local Dev (Emulator - 10.0.2.2)",
            "\ud83c\udf10 Local Dev (HP fisik - IP PC di Wi-Fi)",
            "\ud83e\uddea Staging (ganti di SecureStore.java)",
            "\ud83d\ude80 Produksi (ganti di SecureStore.java)",
            "\ud83d\udee0 Custom URL (Manual)"
    };

    /**
     * Gate for the spinner callback: false during loadSavedConfig and resetToDefaults, true only
     * after the posted runnable runs.
     */
    private boolean isUserSelectingPreset = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_config);

        store = new SecureStore(this);
        api = new ApiClient(this);

        // Inisialisasi UI
        btnBack          = findViewById(R.id.btnBack);
        spPreset         = findViewById(R.id.spPreset);
        etServerUrl      = findViewById(R.id.etServerUrl);
        etConnectTimeout = findViewById(R.id.etConnectTimeout);
        etReadTimeout    = findViewById(R.id.etReadTimeout);
        tvEnvBadge       = findViewById(R.id.tvEnvBadge);
        tvPingResult     = findViewById(R.id.tvPingResult);
        tvPresetHint     = findViewById(R.id.tvPresetHint);
        btnTestPing      = findViewById(R.id.btnTestPing);
        btnSave          = findViewById(R.id.btnSave);
        btnReset         = findViewById(R.id.btnReset);
        progressPing     = findViewById(R.id.progressPing);

        // Edge-to-Edge layout padding
        View root = findViewById(R.id.rootView);
        // Insets are applied only when the layout has a rootView; otherwise the content gets no
        // extra padding.
        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
                // System bars and display cutout are combined into one padding; the insets are
                // returned unconsumed, so child views still receive them.
                Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return windowInsets;
            });
        }

        // The adapter must be set before loadSavedConfig calls setSelection on the spinner.
        setupPresetSpinner();
        loadSavedConfig();

        btnBack.setOnClickListener(v -> finish());

        btnSave.setOnClickListener(v -> saveConfig());

        btnReset.setOnClickListener(v -> resetToDefaults());

        btnTestPing.setOnClickListener(v -> executePingTest());

        // Update Badge saat mengetik manual di EditText
        etServerUrl.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when setText is called from a preset or from loadSavedConfig, so the
                // badge follows programmatic changes as well as typing.
                updateEnvBadge(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void setupPresetSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, PRESETS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPreset.setAdapter(adapter);

        spPreset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made while loading are ignored, which keeps the stored URL in the
                // field.
                if (!isUserSelectingPreset) return;

                switch (position) {
                    case 0: // Emulator Android Studio (10.0.2.2)
                        etServerUrl.setText(SecureStore.PRESET_EMULATOR);
                        tvPresetHint.setText("Digunakan untuk pengujian di Android Studio Emulator (10.0.2.2 mengarah ke PC).");
                        break;
                    case 1: // HP Fisik via WiFi
                        etServerUrl.setText("https://play.server.example/");
                        tvPresetHint.setText("Digunakan untuk pengujian dari HP Fisik via Wi-Fi lokal (Sesuaikan IP PC Anda).");
                        break;
                    case 2: // Staging
                        etServerUrl.setText("https://play.server.example/");
                        tvPresetHint.setText("Environment Staging / QA server sebelum rilis publik.");
                        break;
                    case 3: // Produksi / Publish
                        etServerUrl.setText("https://play.server.example/");
                        tvPresetHint.setText("Environment Production / Publish untuk pengguna publik.");
                        break;
                    // The Custom entry changes only the hint and leaves the current URL for the
                    // user to edit.
                    case 4: // Custom User Input
                        tvPresetHint.setText("Ketik URL server kustom Anda secara manual.");
                        break;
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void loadSavedConfig() {
        String currentServer = store.getServer();
        etServerUrl.setText(currentServer);
        etConnectTimeout.setText(String.valueOf(store.getConnectTimeout()));
        etReadTimeout.setText(String.valueOf(store.getReadTimeout()));

        // Seleksi Preset yang cocok berdasarkan URL yang tersimpan
        if (currentServer.contains("10.0.2.2") || currentServer.contains("localhost")) {
            spPreset.setSelection(0, false);
        } else if (currentServer.contains("192.168.") || currentServer.contains("172.") || currentServer.contains("10.0.0.")) {
            spPreset.setSelection(1, false);
        } else if ("https://play.server.example/".equalsIgnoreCase(currentServer)) {
            spPreset.setSelection(2, false);
        } else if ("https://play.server.example/".equalsIgnoreCase(currentServer)) {
            spPreset.setSelection(3, false);
        } else {
            spPreset.setSelection(4, false);
        }

        // Aktifkan listener seleksi setelah inisialisasi awal
        spPreset.post(() -> isUserSelectingPreset = true);

        updateEnvBadge(currentServer);
    }

    private void updateEnvBadge(String url) {
        // Null is treated as an empty string, which matches no check and falls to the custom HTTP
        // badge.
        String u = url == null ? "" : url.toLowerCase().trim();
        if (u.contains("10.0.2.2") || u.contains("localhost") || u.contains("127.0.0.1")) {
            tvEnvBadge.setText("Mode: \ud83d\udee0\ufe0f LOCAL DEV (EMULATOR / LOCALHOST)");
            tvEnvBadge.setTextColor(getColor(R.color.gold));
        } else if (u.contains("192.168.") || u.contains("10.")) {
            tvEnvBadge.setText("Mode: \ud83c\udf10 LOCAL DEV (LAN NETWORK)");
            tvEnvBadge.setTextColor(getColor(R.color.gold));
        } else if (u.contains("staging") || u.contains("dev.")) {
            tvEnvBadge.setText("Mode: \ud83e\uddea STAGING / TESTING SERVER");
            tvEnvBadge.setTextColor(getColor(R.color.teal_200));
        } else if (u.startsWith("https://")) {
            tvEnvBadge.setText("Mode: \ud83d\ude80 PRODUCTION / PUBLISH (HTTPS SECURE)");
            tvEnvBadge.setTextColor(getColor(R.color.green_btn));
        } else {
            tvEnvBadge.setText("Mode: \u26a0\ufe0f CUSTOM HTTP ENVIRONMENT");
            tvEnvBadge.setTextColor(getColor(R.color.gold));
        }
    }

    private int parseTimeout(EditText et, int def) {
        try {
            String val = et.getText().toString().trim();
            int v = Integer.parseInt(val);
            // Clamped to 1..120; "300" gives 120 and "0" gives 1, while empty or non-numeric text
            // throws NumberFormatException and returns def.
            return Math.max(1, Math.min(120, v));
        } catch (Exception e) {
            return def;
        }
    }

    private void executePingTest() {
        String url = etServerUrl.getText().toString().trim();
        // Only the scheme prefix is checked; the rest of the URL is not validated here.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, "URL harus diawali http:// atau https://", Toast.LENGTH_SHORT).show();
            return;
        }

        // Simpan ke store untuk keperluan pengujian API Call ini
        int connTimeout = parseTimeout(etConnectTimeout, 10);
        int readTimeout = parseTimeout(etReadTimeout, 15);
        // The values are written to the store before the request is issued, so the ping runs with
        // what is on screen.
        store.setServer(url);
        store.setConnectTimeout(connTimeout);
        store.setReadTimeout(readTimeout);

        // Disabled so the user cannot start overlapping pings; both callbacks enable it again.
        btnTestPing.setEnabled(false);
        progressPing.setVisibility(View.VISIBLE);
        tvPingResult.setText("Sedang menghubungi server: " + url + "...");

        // Wall-clock start time; each callback subtracts it, so latency covers the whole round
        // trip, including the failed case.
        long startTime = System.currentTimeMillis();

        api.get("action=ping", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                long latency = System.currentTimeMillis() - startTime;
                btnTestPing.setEnabled(true);
                progressPing.setVisibility(View.GONE);

                // Falls back to these defaults when the response lacks the "app" or "version" key.
                String appName = json.optString("app", "Mahjong API");
                String version = json.optString("version", "1.0");

                String resultMsg = "\u2705 STATUS: TERHUBUNG SANGAT BAIK!\n" +
                        "\u2022 App / Service: " + appName + " (v" + version + ")\n" +
                        "\u2022 Latency / Waktu Respon: " + latency + " ms\n" +
                        "\u2022 URL: " + store.getServer();

                tvPingResult.setText(resultMsg);
                tvPingResult.setTextColor(getColor(R.color.text));
            }

            @Override
            public void onError(String message, int status) {
                long latency = System.currentTimeMillis() - startTime;
                btnTestPing.setEnabled(true);
                progressPing.setVisibility(View.GONE);

                // The status code is shown as passed to onError, together with the message and the
                // elapsed time.
                String resultMsg = "\u274c STATUS: GAGAL TERHUBUNG (HTTP " + status + ")\n" +
                        "\u2022 Pesan: " + message + "\n" +
                        "\u2022 Waktu Percobaan: " + latency + " ms\n" +
                        "\u2022 URL: " + store.getServer();

                tvPingResult.setText(resultMsg);
                tvPingResult.setTextColor(getColor(R.color.red));
            }
        });
    }

    private void saveConfig() {
        String url = etServerUrl.getText().toString().trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Toast.makeText(this, "URL Server harus diawali http:// atau https://", Toast.LENGTH_LONG).show();
            return;
        }

        int connTimeout = parseTimeout(etConnectTimeout, 10);
        int readTimeout = parseTimeout(etReadTimeout, 15);

        store.setServer(url);
        store.setConnectTimeout(connTimeout);
        store.setReadTimeout(readTimeout);
        // Stores the display label of the selected preset as the environment mode.
        store.setEnvMode(spPreset.getSelectedItemPosition() < PRESETS.length ? PRESETS[spPreset.getSelectedItemPosition()] : "CUSTOM");

        Toast.makeText(this, "Parameter server berhasil disimpan!", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller the settings changed; leaving via btnBack finishes without
        // setting a result, so the caller receives RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    private void resetToDefaults() {
        store.resetServerConfig();
        // Cleared before reloading so the setSelection in loadSavedConfig does not apply preset
        // URLs; loadSavedConfig posts it back to true.
        isUserSelectingPreset = false;
        loadSavedConfig();
        Toast.makeText(this, "Parameter server di-reset ke default online (https://play.server.example/).", Toast.LENGTH_SHORT).show();
    }
}
