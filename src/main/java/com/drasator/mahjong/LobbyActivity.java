/*
 * Runs the lobby screen of an online mahjong client. It loads the player's wallet, stats and room
 * lists from the server, and lets the player start a bot practice, rent a table, join one by code,
 * or manage the account. Each resume calls refresh, which sends three independent requests. The
 * wallet answer is cached in walletData, and both table-type labels and the create dialog read
 * from that cache. Quick play, create and join all post through roomCallback, which opens the
 * table screen with the returned code; failures reach handleError, where a 401 ends the session.
 */
package com.drasator.mahjong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LobbyActivity extends AppCompatActivity {

    private ApiClient api;
    private SecureStore store;
    private SwipeRefreshLayout swipe;
    /**
     * Both room lists are rebuilt from scratch on every refresh; cardMine wraps the player's own
     * list and is hidden when that list is empty.
     */
    private LinearLayout listMine, listPublic, cardMine;
    private TextView tvHello, tvStats, tvNoPublic, tvWallet, tvLevel, tvMissionHint;
    private MaterialButton btnSound;
    private EditText etCode;
    private JSONObject walletData; // cache respons wallet (saldo, paket meja, tema)

    /**
     * Only wires views and listeners here; apart from the update check, server data is loaded in
     * onResume, so it is fetched again each time the screen returns.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_lobby);
        api = new ApiClient(this); store = new SecureStore(this);
        swipe = findViewById(R.id.swipe);
        // Pads the scroll container by the system bar and cutout insets so content is not drawn
        // under them; returning the insets unchanged lets child views still receive them.
        if (swipe != null) ViewCompat.setOnApplyWindowInsetsListener(swipe, (v, insets) -> {
            Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            return insets;
        });
        listMine = findViewById(R.id.listMine);
        listPublic = findViewById(R.id.listPublic);
        cardMine = findViewById(R.id.cardMine);
        tvHello = findViewById(R.id.tvHello);
        tvStats = findViewById(R.id.tvStats);
        tvNoPublic = findViewById(R.id.tvNoPublic);
        tvWallet = findViewById(R.id.tvWallet);
        tvLevel = findViewById(R.id.tvLevel);
        tvMissionHint = findViewById(R.id.tvMissionHint);
        etCode = findViewById(R.id.etCode);
        tvHello.setText("Halo, " + store.getDisplayName() + " 👋");

        swipe.setOnRefreshListener(this::refresh);
        findViewById(R.id.btnQuick).setOnClickListener(v -> quickPlay());
        findViewById(R.id.btnCreate).setOnClickListener(v -> showCreateDialog());
        findViewById(R.id.btnJoin).setOnClickListener(v -> join(etCode.getText().toString()));
        findViewById(R.id.btnShop).setOnClickListener(v ->
            startActivity(new Intent(this, ShopActivity.class)));
        findViewById(R.id.cardWallet).setOnClickListener(v ->
            startActivity(new Intent(this, ShopActivity.class)));
        findViewById(R.id.btnMenu).setOnClickListener(this::showMenu);
        btnSound = findViewById(R.id.btnSound);
        btnSound.setText(SoundSettingsDialog.icon(this));
        // The sound settings dialog reports back through the lambda, and the button label is
        // recomputed from the stored settings rather than from the passed value.
        btnSound.setOnClickListener(v -> SoundSettingsDialog.show(this, p ->
            btnSound.setText(SoundSettingsDialog.icon(this))));
        findViewById(R.id.btnLeaderboard).setOnClickListener(v -> openStats("leaderboard"));
        findViewById(R.id.btnHistory).setOnClickListener(v -> openStats("history"));
        UpdateChecker.check(this, api);
    }

    /**
     * Refreshing here updates balance and rooms after returning from the shop, a table or the
     * stats screen.
     */
    @Override protected void onResume() { super.onResume(); this.btnSound.setText(SoundSettingsDialog.icon(this)); refresh(); }

    /**
     * The three requests run in parallel and may answer in any order, so walletData can still be
     * null or stale when the room list arrives; typeLabel then falls back to the raw type id.
     */
    private void refresh() {
        swipe.setRefreshing(true);
        api.get("action=wallet", new ApiClient.Callback() {
            public void onSuccess(JSONObject j) { walletData = j; renderWallet(j); }
            public void onError(String m, int c) { handleError(m, c); }
        });
        api.get("action=me", new ApiClient.Callback() {
            public void onSuccess(JSONObject j) {
                JSONObject st = j.optJSONObject("stats");
                if (st != null) tvStats.setText("Main " + st.optInt("games") + " · Juara " + st.optInt("wins")
                    + " · Hu " + st.optInt("hu") + " · Fan max " + st.optInt("best_fan"));
            }
            public void onError(String m, int c) { handleError(m, c); }
        });
        api.get("action=rooms", new ApiClient.Callback() {
            public void onSuccess(JSONObject j) {
                // Only the rooms request stops the pull-to-refresh spinner, in both its success
                // and error paths; wallet and profile answers never touch it.
                swipe.setRefreshing(false);
                renderMine(j.optJSONArray("mine")); renderPublic(j.optJSONArray("public"));
            }
            public void onError(String m, int c) { swipe.setRefreshing(false); handleError(m, c); }
        });
    }

    private void renderWallet(JSONObject j) {
        // With no wallet object the method returns before the mission hint, leaving the previous
        // texts and hint state on screen.
        JSONObject w = j.optJSONObject("wallet"); if (w == null) return;
        tvWallet.setText("🎫 " + w.optInt("tickets") + " Tiket Meja"
            + (w.optBoolean("vip") ? "   👑 VIP" : ""));
        tvLevel.setText("🏆 " + w.optInt("prestige") + " Poin Prestasi · Lv " + w.optInt("level")
            + " " + w.optString("title"));
        int claimable = 0; JSONArray ms = j.optJSONArray("missions");
        // The null check sits in the loop condition, so a missing missions array counts as zero
        // claimable rewards. Example: three missions where two have can_claim true give claimable
        // 2 and a visible hint.
        for (int i = 0; ms != null && i < ms.length(); i++)
            if (ms.optJSONObject(i).optBoolean("can_claim")) claimable++;
        tvMissionHint.setVisibility(claimable > 0 ? View.VISIBLE : View.GONE);
        tvMissionHint.setText("🎁 " + claimable + " hadiah misi siap diambil di Toko");
    }

    /**
     * Rebuilds the player's own rooms; a null or empty array hides the whole card.
     */
    private void renderMine(JSONArray arr) {
        listMine.removeAllViews();
        int n = arr == null ? 0 : arr.length();
        cardMine.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++) {
            JSONObject r = arr.optJSONObject(i);
            String st = r.optString("status");
            // Any status other than playing or waiting, including a missing one, is shown as
            // finished.
            String label = "playing".equals(st) ? "Bermain" : ("waiting".equals(st) ? "Menunggu" : "Selesai");
            String type = r.optString("table_type"), sub;
            if ("umum".equals(type)) sub = "Latihan vs bot";
            else sub = typeLabel(type);
            // A JSON null rental time adds nothing; zero or less shows the lease as expired.
            // Example: minutes_left 75 appends " · sisa 1 jam 15 mnt".
            if (!r.isNull("minutes_left")) { int m = r.optInt("minutes_left"); sub += m > 0 ? " · sisa " + duration(m) : " · sewa habis"; }
            addRow(listMine, r.optString("code"), r.optString("name"), sub, label,
                v -> openTable(r.optString("code")));
        }
    }

    /**
     * Each public row shows owner, table label and remaining time, with a badge of seated players
     * out of four. Tapping a row goes through join, so the code is validated like typed input. A
     * missing minutes_left reads as 0 and shows "sisa 0 mnt".
     */
    private void renderPublic(JSONArray arr) {
        listPublic.removeAllViews();
        int n = arr == null ? 0 : arr.length();
        tvNoPublic.setVisibility(n == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < n; i++) {
            JSONObject r = arr.optJSONObject(i);
            addRow(listPublic, r.optString("code"), r.optString("name"),
                "oleh " + r.optString("owner") + " · " + r.optString("table_label")
                    + " · sisa " + duration(r.optInt("minutes_left")),
                r.optInt("seated") + "/4",
                v -> join(r.optString("code")));
        }
    }

    private void addRow(LinearLayout parent, String code, String name, String sub, String badge,
            View.OnClickListener click) {
        // Inflating against the parent without attaching gives the row the parent's layout params;
        // it is then added explicitly below.
        View row = LayoutInflater.from(this).inflate(R.layout.item_room, parent, false);
        ((TextView) row.findViewById(R.id.tvCode)).setText(code);
        ((TextView) row.findViewById(R.id.tvName)).setText(name);
        ((TextView) row.findViewById(R.id.tvSub)).setText(sub);
        ((TextView) row.findViewById(R.id.tvBadge)).setText(badge);
        row.setOnClickListener(click);
        parent.addView(row);
    }

    /**
     * Converts minutes to text. Examples: 45 gives "45 mnt", 60 gives "1 jam", 135 gives "2 jam 15
     * mnt".
     */
    private static String duration(int m) { return m >= 60 ? (m/60) + " jam" + (m%60 > 0 ? " " + (m%60) + " mnt" : "") : m + " mnt"; }

    /**
     * Looks up the display label of a table type in the cached wallet tables; with no cache or no
     * matching id it returns the id itself.
     */
    private String typeLabel(String id) {
        JSONArray t = walletData != null ? walletData.optJSONArray("tables") : null;
        for (int i = 0; t != null && i < t.length(); i++)
            if (id.equals(t.optJSONObject(i).optString("id"))) return t.optJSONObject(i).optString("label");
        return id;
    }

    /** Latihan instan vs 3 bot — tanpa daftar meja. */
    private void quickPlay() {
        // This private preference file remembers the last practice level and hint switch, so the
        // dialog opens with the previous choice.
        SharedPreferences pref = getSharedPreferences("mj_lobby", MODE_PRIVATE);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_practice, null);
        RadioGroup rg = v.findViewById(R.id.rgLevel);
        SwitchMaterial swHints = v.findViewById(R.id.swHints);
        String last = pref.getString("practice_level", "pemula");
        // Any stored value other than mahir or normal selects the beginner level.
        rg.check("mahir".equals(last) ? R.id.rbMahir : "normal".equals(last) ? R.id.rbNormal : R.id.rbPemula);
        swHints.setChecked(pref.getBoolean("practice_hints", true));

        new AlertDialog.Builder(this).setTitle("⚡ Latihan vs 3 Bot").setView(v)
            .setNegativeButton("Batal", null)
            .setPositiveButton("Main Sekarang", (d, w) -> {
                int cid = rg.getCheckedRadioButtonId();
                // If nothing is checked the id is -1 and the level falls back to pemula.
                String level = cid == R.id.rbMahir ? "mahir"
                    : cid == R.id.rbNormal ? "normal" : "pemula";
                pref.edit().putString("practice_level", level)
                    .putBoolean("practice_hints", swHints.isChecked()).apply();
                JSONObject body = new JSONObject();
                // Practice always asks for a minimum of 1 fan; a JSON exception is ignored and the
                // request goes out with whatever was built.
                try { JSONObject s = new JSONObject();
                    s.put("min_fan", 1); s.put("bot_level", level); s.put("hints", swHints.isChecked());
                    body.put("settings", s); } catch (Exception ignored) {}
                api.post("room_quick", body, roomCallback());
            }).show();
    }

    // ================= Create room dialog =================

    /** Isi spinner dengan opsi [value,label] yang ada di vals; pilih defVal bila ada, selain itu item pertama. Mengembalikan daftar value sesuai urutan spinner. */
    private List<String> fill(Spinner sp, String[][] all, JSONArray vals, String defVal) {
        // Options come out in the order of the all table, not the order of vals, and values the
        // client does not know are dropped. Example: FAN with vals ["3","0"] gives ids ["0","3"];
        // default "1" is absent, indexOf returns -1 and position 0 ("0") is chosen.
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        for (String[] o : all) for (int i = 0; vals != null && i < vals.length(); i++)
            if (o[0].equals(vals.optString(i))) { ids.add(o[0]); labels.add(o[1]); }
        sp.setAdapter(adapter(labels.toArray(new String[0])));
        int idx = ids.indexOf(defVal);
        sp.setSelection(Math.max(0, idx));
        return ids;
    }

    /**
     * In each pair the first string is the value sent to the server and the second the label shown
     * in the spinner.
     */
    private static final String[][] FAN = {{"0", "0 (bebas)"}, {"1", "1"}, {"3", "3 (standar HK)"}};
    private static final String[][] ROUNDS = {{"1", "1 putaran (Timur)"}, {"2", "2 putaran"}, {"4", "4 putaran (penuh)"}};
    private static final String[][] TURN = {{"15", "15 detik"}, {"25", "25 detik"}, {"40", "40 detik"}, {"60", "60 detik"}};
    /**
     * Bot level ids and labels are parallel arrays, matched by spinner position; position 1 is the
     * normal level.
     */
    private static final String[] BOT_LEVEL_IDS = {"pemula", "normal", "mahir"};
    private static final String[] BOT_LEVEL_LABELS = {"Pemula (santai, cocok belajar)", "Normal", "Mahir (menantang)"};

    private void showCreateDialog() {
        // The dialog needs the cached wallet for tables and themes; when it is missing, a refresh
        // starts and the player has to tap again.
        if (walletData == null) { Toast.makeText(this, "Memuat data… coba lagi.", Toast.LENGTH_SHORT).show(); refresh(); return; }
        JSONObject w = walletData.optJSONObject("wallet");
        JSONArray tables = walletData.optJSONArray("tables");
        JSONObject themes = walletData.optJSONObject("themes");
        // A missing wallet object is treated as zero tickets and no VIP.
        int tickets = w != null ? w.optInt("tickets") : 0;
        boolean vip = w != null && w.optBoolean("vip");

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_create, null);
        TextView tvBalance = v.findViewById(R.id.tvBalance), tvFeatures = v.findViewById(R.id.tvFeatures);
        RadioGroup rg = v.findViewById(R.id.rgType);
        EditText etName = v.findViewById(R.id.etRoomName);
        SwitchMaterial swPrivate = v.findViewById(R.id.swPrivate);
        Spinner spTheme = v.findViewById(R.id.spTheme), spFan = v.findViewById(R.id.spMinFan);
        Spinner spRounds = v.findViewById(R.id.spRounds), spTurn = v.findViewById(R.id.spTurn);
        Spinner spBotLevel = v.findViewById(R.id.spBotLevel);
        SwitchMaterial swHints = v.findViewById(R.id.swHints);
        spBotLevel.setAdapter(adapter(BOT_LEVEL_LABELS));
        spBotLevel.setSelection(1); // default Normal
        tvBalance.setText("Saldo Anda: 🎫 " + tickets + " tiket" + (vip ? " · 👑 VIP aktif" : ""));

        // Urutan list: 0=tema, 1=fan, 2=putaran, 3=timer (indeks konstan utk render ulang).
        List<List<String>> cur = new ArrayList<>();
        // A one-element array lets the render lambda update the chosen table id; it starts as
        // "standar" even if no such table was sent.
        final String[] sel = {"standar"};
        for (int i = 0; tables != null && i < tables.length(); i++) {
            JSONObject t = tables.optJSONObject(i);
            // A generated id lets getCheckedRadioButtonId and findViewById locate each dynamically
            // added button.
            RadioButton rb = new RadioButton(this); rb.setId(View.generateViewId());
            boolean vipOnly = t.optBoolean("vip_only");
            rb.setText(t.optString("label") + " — " + (vipOnly ? "👑 khusus VIP" : "🎫 " + t.optInt("tickets") + " tiket")
                + " · " + duration(t.optInt("minutes")));
            // VIP-only tables stay visible but disabled for non-VIP players; the tag carries the
            // table's JSON for render to read.
            rb.setEnabled(!vipOnly || vip); rb.setTag(t); rg.addView(rb);
            // The standard table is checked before the change listener exists, so render is called
            // once by hand after the listener is set.
            if ("standar".equals(t.optString("id"))) rb.setChecked(true);
        }
        // Rebuilds the feature list and all four spinners for the checked table, replacing cur in
        // the fixed order that the Sewa button relies on.
        final Runnable render = () -> {
            RadioButton rb = v.findViewById(rg.getCheckedRadioButtonId());
            // With no checked table nothing is rendered and cur stays as it was, empty on first
            // open.
            if (rb == null) return;
            JSONObject t = (JSONObject) rb.getTag(); sel[0] = t.optString("id");
            StringBuilder f = new StringBuilder();
            JSONArray fe = t.optJSONArray("features");
            for (int i = 0; fe != null && i < fe.length(); i++) f.append("✔ ").append(fe.optString(i)).append('\n');
            tvFeatures.setText(f.toString().trim());
            JSONArray th = t.optJSONArray("themes");
            // Theme values come from the table, labels from the global themes map with the id as
            // fallback. Example: table themes ["klasik"] with map {"klasik":"Klasik"} gives the
            // pair ["klasik","Klasik"].
            String[][] topt = new String[th != null ? th.length() : 0][2];
            for (int i = 0; th != null && i < th.length(); i++) { topt[i][0] = th.optString(i);
                topt[i][1] = themes != null ? themes.optString(th.optString(i), th.optString(i)) : th.optString(i); }
            JSONObject st = t.optJSONObject("settings");
            cur.clear();
            cur.add(fill(spTheme, topt, th, "klasik"));
            cur.add(fill(spFan, FAN, st != null ? st.optJSONArray("min_fan") : null, "1"));
            cur.add(fill(spRounds, ROUNDS, st != null ? st.optJSONArray("rounds") : null, "1"));
            cur.add(fill(spTurn, TURN, st != null ? st.optJSONArray("turn_time") : null, "25"));
        };
        rg.setOnCheckedChangeListener((g, id) -> render.run());
        render.run();

        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("🀄 Sewa Meja").setView(v);
        b.setPositiveButton("Sewa", (d, i) -> {
            JSONObject body = new JSONObject();
            try {
                JSONObject s = new JSONObject();
                // Spinner positions index the cur lists built by the last render. If any step
                // throws (no table checked or an empty list), nothing is posted.
                s.put("min_fan", Integer.parseInt(cur.get(1).get(spFan.getSelectedItemPosition())));
                s.put("rounds", Integer.parseInt(cur.get(2).get(spRounds.getSelectedItemPosition())));
                s.put("turn_time", Integer.parseInt(cur.get(3).get(spTurn.getSelectedItemPosition())));
                // The bot level spinner has no cur list; Math.max turns a missing selection (-1)
                // into index 0.
                s.put("bot_level", BOT_LEVEL_IDS[Math.max(0, spBotLevel.getSelectedItemPosition())]);
                s.put("hints", swHints.isChecked());
                body.put("settings", s);
                // The room name is trimmed and may be sent empty.
                body.put("name", etName.getText().toString().trim());
                body.put("private", swPrivate.isChecked());
                body.put("table_type", sel[0]);
                body.put("theme", cur.get(0).get(spTheme.getSelectedItemPosition()));
            } catch (Exception e) { toast("Pilih meja dan pengaturannya terlebih dahulu."); return; }
            api.post("room_create", body, roomCallback());
        }).setNegativeButton("Batal", null).show();
    }

    /**
     * Builds a plain string adapter with the platform's standard spinner and dropdown row layouts.
     */
    private ArrayAdapter<String> adapter(String[] items) {
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    /**
     * Normalises the code before checking it. Example: " ab12cd " becomes "AB12CD" and passes,
     * while five or seven characters or any punctuation are rejected locally without a request.
     */
    private void join(String code) {
        code = code.trim().toUpperCase();
        if (!code.matches("[A-Z0-9]{6}")) { Toast.makeText(this, "Kode meja harus 6 karakter.", Toast.LENGTH_SHORT).show(); return; }
        JSONObject body = new JSONObject();
        try { body.put("code", code); } catch (Exception ignored) {}
        api.post("room_join", body, roomCallback());
    }

    /**
     * Shared by quick play, create and join. On success the server's code opens the table. Errors
     * are sorted by message text: one mentioning a ticket shortage or VIP offers the shop, and
     * anything else goes to handleError.
     */
    private ApiClient.Callback roomCallback() {
        return new ApiClient.Callback() {
            public void onSuccess(JSONObject j) { openTable(j.optString("code")); }
            public void onError(String m, int c) {
                if (m.contains("Tiket tidak cukup") || m.contains("VIP")) {
                    new AlertDialog.Builder(LobbyActivity.this).setTitle("Tiket belum cukup")
                        .setMessage(m + "\n\nAmbil tiket gratis dari misi harian/iklan, atau beli paket tiket di Toko.")
                        .setPositiveButton("Buka Toko", (d, w) -> startActivity(new Intent(LobbyActivity.this, ShopActivity.class)))
                        .setNegativeButton("Nanti", null).show();
                } else handleError(m, c);
            }
        };
    }

    /**
     * The room code reaches the table screen as an intent extra; the lobby stays on the back
     * stack.
     */
    private void openTable(String code) {
        Intent i = new Intent(this, TableActivity.class); i.putExtra(TableActivity.EXTRA_CODE, code); startActivity(i);
    }

    private void openStats(String mode) {
        Intent i = new Intent(this, StatsActivity.class); i.putExtra(StatsActivity.EXTRA_MODE, mode); startActivity(i);
    }

    /**
     * The ids 1 to 4 given to the items are the ones the switch below dispatches on; the order
     * argument sets their display order.
     */
    private void showMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 0, "Syarat & Ketentuan");
        pm.getMenu().add(0, 2, 1, "Kebijakan Privasi");
        pm.getMenu().add(0, 3, 2, "Hapus Akun");
        pm.getMenu().add(0, 4, 3, "Keluar");
        pm.setOnMenuItemClickListener(mi -> {
            switch (mi.getItemId()) {
                case 1: Legal.open(this, Legal.TERMS); return true;
                case 2: Legal.open(this, Legal.PRIVACY); return true;
                case 3: confirmDeleteAccount(); return true;
                case 4: logout(); return true;
                default: return false;
            }
        });
        pm.show();
    }

    private void confirmDeleteAccount() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels. Example: at density 2.0, pad is 40 px on the sides and 20 px
        // on top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText etPass = new EditText(this);
        etPass.setHint("Password");
        etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText etConfirm = new EditText(this);
        etConfirm.setHint("Ketik HAPUS");
        box.addView(etPass);
        box.addView(etConfirm);

        new AlertDialog.Builder(this)
            .setTitle("Hapus Akun Permanen")
            .setMessage("Profil, Tiket Meja, Poin Prestasi, status VIP, dan riwayat Anda akan dihapus permanen. Langganan Google Play harus dibatalkan terpisah di aplikasi Play Store.")
            .setView(box)
            .setPositiveButton("Hapus", (d, w) -> {
                JSONObject body = new JSONObject();
                try {
                    // The password is sent as typed; only the confirmation word is trimmed, and
                    // the server decides whether both are accepted.
                    body.put("password", etPass.getText().toString());
                    body.put("confirm", etConfirm.getText().toString().trim());
                } catch (Exception ignored) {}
                api.post("account_delete", body, new ApiClient.Callback() {
                    public void onSuccess(JSONObject j) {
                        // The local session is cleared only after the server confirms deletion;
                        // finish keeps Back from returning to the lobby.
                        store.clearSession();
                        Toast.makeText(LobbyActivity.this, "Akun telah dihapus.", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(LobbyActivity.this, LoginActivity.class)); finish();
                    }
                    // Delete errors, including a 401, are shown as a toast here and do not go
                    // through handleError.
                    public void onError(String m, int c) { toast(m); }
                });
            })
            .setNegativeButton("Batal", null)
            .show();
    }

    private void handleError(String msg, int code) {
        // A 401 status clears the session and returns to login. Every other error is shown as a
        // toast.
        // Parallel requests can all answer 401; only the first one leaves the lobby.
        if (code == 401) { if (isFinishing()) return; store.clearSession(); toast("Sesi berakhir, silakan login kembali.");
            // Finishing the lobby after starting login keeps Back from returning to an
            // unauthenticated lobby.
            startActivity(new Intent(this, LoginActivity.class)); finish(); }
        else toast(msg);
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Both callbacks call done, so the local session is cleared and the login screen opens whether
     * or not the server's logout succeeds.
     */
    private void logout() {
        new AlertDialog.Builder(this).setMessage("Keluar dari akun ini?")
            .setPositiveButton("Keluar", (d, w) -> api.post("logout", new JSONObject(), new ApiClient.Callback() {
                public void onSuccess(JSONObject j) { done(); }
                public void onError(String m, int c) { done(); }
                private void done() { store.clearSession();
                    startActivity(new Intent(LobbyActivity.this, LoginActivity.class)); finish(); }
            })).setNegativeButton("Batal", null).show();
    }
}
