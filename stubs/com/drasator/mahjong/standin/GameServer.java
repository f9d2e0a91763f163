/*
 * Requests under /api/ go to exchange, which reads the query string and any POST JSON body. It
 * answers 426 with update info when the X-App-Version-Code header is below a nonzero min code.
 * Otherwise it takes the session token from X-Auth-Token or a Bearer Authorization header and runs
 * handle while holding the server's lock, so one request at a time touches the in-memory maps and
 * rooms. handle routes actions that need no session, then actions that need a user, then actions
 * that need a room code, after advance has played any overdue turns. A Fail gives its own status
 * and message, and any other exception gives 400.
 */
package com.drasator.mahjong.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the game API server, which can't be had here; a game's server is not rebuilt.
 * One plain HTTP server (com.sun.net.httpserver) on 127.0.0.1 with in-memory state, so that the
 * app's own code runs: {@code {base}api/?action=NAME}, GET or POST with a JSON body, answers
 * {@code {"ok":true,...}} with 2xx or {@code {"ok":false,"error":"..."}} with 4xx. Every answer is
 * computed from what was sent and what is held (users, sessions, captchas, wallets, ledger,
 * missions, orders, rooms, seats, bots, hands, chat, voice clips). Google Play can't be asked, so
 * play_verify refuses unless the test's own in-process call {@link #markPlayPaid} marked the token.
 * Password reset codes are "mailed" by printing them on the console.
 *
 * Start options: --port N (8080), --payment demo|web|live (demo), --ad-seconds N (15),
 * --latest-code N (1), --latest-name S (1.0), --min-code N (0), --notes S ("").
 *
 * Table state ({@code action=state&code=XXXXXX}), the fields the table page reads:
 * <pre>
 * room    {code, name, status (waiting|playing|finished), table_type, table_label, theme,
 *          theme_label, private, minutes_left (null for practice), hand_no, hands_total,
 *          settings{min_fan, rounds, turn_time, bot_level, hints}}
 * me      own seat 0..3, or -1 when not seated
 * owner   true when the viewer owns the table (room_bot, room_kick, room_start, room_extend)
 * seats   [{seat, wind, empty} or {seat, wind, name, bot, owner, tiles, discards[], score}]
 * turn    seat whose turn it is; phase "draw" or "discard" (null while not playing)
 * wall    tiles left in the wall
 * hand    own tiles, sorted; drawn: the tile just drawn or null
 * actions the moves the state offers the viewer now: "draw", "discard", "hu"
 * hint    a tile to discard, when the table's hints are on and a discard is due, else null
 * chat    [{id, seat, name, text, at}]; voice: [{id, seat, name, seconds, at}]
 * result  the last hand's {winner (seat or -1), name, fan, text}, or null
 * invite  the invitation text
 * </pre>
 * Tiles are m1..m9 (karakter), p1..p9 (bulatan), s1..s9 (bambu), z1..z7 (Timur, Selatan, Barat,
 * Utara, Merah, Hijau, Putih). room_start deals 13 each; a turn is draw then discard; bots play at
 * once; "hu" ends the hand when the 14 tiles are four sets and a pair; an empty wall ends it as a
 * draw. After settings.rounds hands the game's result feeds history, stats, leaderboard, prestige
 * and missions, and the table waits for the next start.
 */
public final class GameServer {

    public static final class Options {
        public int port = 8080;
        public String paymentMode = "demo";
        public int adSeconds = 15;
        public int latestCode = 1;
        public String latestName = "1.0";
        public int minCode = 0;
        public String notes = "";
    }

    /** An answer with a 4xx status. */
    static final class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final class User {
        String username, password, display, email, accountId;
        int tickets, prestige, games, wins, hu, bestFan, totalScore;
        LocalDate vipUntil;
        final List<JSONObject> history = new ArrayList<>(), ledger = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        String day = "";
        int dayGames, dayHu;
        final Map<String, Integer> claims = new HashMap<>();
        boolean vip() { return vipUntil != null && !vipUntil.isBefore(LocalDate.now()); }
    }

    static final class Order {
        String code, product, productName, status, created;
        int amount;
        User user;
    }

    static final class Seat {
        String username, name;
        boolean bot;
        final List<String> hand = new ArrayList<>(), discards = new ArrayList<>();
        String drawn;
        int score, handsWon, bestFan;
    }

    static final class Room {
        String code, name, owner, tableType, theme;
        boolean priv;
        long expiresAt; // 0 = practice, no rent
        JSONObject settings;
        String status = "waiting", phase;
        final Seat[] seats = new Seat[4];
        final List<String> wall = new ArrayList<>();
        int turn, handNo, nextId;
        long turnStart;
        JSONObject result;
        final List<JSONObject> chat = new ArrayList<>(), voice = new ArrayList<>();
        final Map<Integer, String> clips = new HashMap<>();
    }

    private static final String[] WINDS = {"Timur", "Selatan", "Barat", "Utara"};
    private static final String[] BOTS = {"Bot Ani", "Bot Budi", "Bot Citra", "Bot Dewi"};
    private static final String[] TITLES = {"Pemula", "Pemain", "Mahir", "Master", "Grandmaster"};
    private static final DateTimeFormatter AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Options opt;
    private final PrintStream console;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String[]> resetCodes = new HashMap<>(); // email -> {code, expiry ms}
    private final Map<String, Object[]> ads = new HashMap<>();        // nonce -> {username, ready ms}
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Set<String> playPaid = new HashSet<>(), playUsed = new HashSet<>();
    private int captchaCount, orderCount;
    private HttpServer http;

    public GameServer(Options opt, PrintStream console) {
        this.opt = opt;
        this.console = console;
    }

    public static void main(String[] args) throws Exception {
        Options o = new Options();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": o.port = Integer.parseInt(v); break;
                case "--payment": o.paymentMode = v; break;
                case "--ad-seconds": o.adSeconds = Integer.parseInt(v); break;
                case "--latest-code": o.latestCode = Integer.parseInt(v); break;
                case "--latest-name": o.latestName = v; break;
                case "--min-code": o.minCode = Integer.parseInt(v); break;
                case "--notes": o.notes = v; break;
                default: throw new IllegalArgumentException("Opsi tidak dikenal: " + args[i]);
            }
        }
        GameServer s = new GameServer(o, System.out);
        s.start();
        System.out.println("Server game (stand-in) berjalan di " + s.base() + " (payment_mode=" + o.paymentMode + ")");
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), opt.port), 0);
        http.createContext("/api/", this::exchange);
        http.start();
    }

    public void stop() { if (http != null) http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port() + "/"; }

    /** The test's own call: Google Play has taken payment for this purchase token. */
    public synchronized void markPlayPaid(String token) { playPaid.add(token); }

    // ───────────────────────── HTTP ─────────────────────────

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            JSONObject body = new JSONObject();
            if ("POST".equals(ex.getRequestMethod())) {
                String raw = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                if (!raw.trim().isEmpty()) body = new JSONObject(raw);
            }
            String vc = ex.getRequestHeaders().getFirst("X-App-Version-Code");
            int version = vc == null ? 0 : Integer.parseInt(vc.trim());
            if (opt.minCode > 0 && vc != null && version < opt.minCode) {
                status = 426;
                out = updateInfo(version);
                out.put("ok", false).put("error", "Versi aplikasi Anda sudah tidak didukung. Silakan perbarui.");
            } else {
                String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (token == null && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7);
                synchronized (this) {
                    out = handle(q.getOrDefault("action", ""), q, body, token, version);
                }
                out.put("ok", true);
            }
        } catch (Fail f) {
            status = f.status;
            out = err(f.getMessage());
        } catch (Exception e) {
            status = 400;
            out = err("Permintaan tidak valid.");
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    private static JSONObject err(String m) {
        try { return new JSONObject().put("ok", false).put("error", m); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        is.transferTo(bos);
        return bos.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private JSONObject handle(String action, Map<String, String> q, JSONObject b, String token, int version)
            throws Exception {
        switch (action) {
            case "ping": return new JSONObject().put("app", "Mahjong API (stand-in)").put("version", "1.0");
            case "captcha": return captcha();
            case "update_check": return updateInfo(version);
            case "register": return register(b);
            case "login": return login(b);
            case "password_forgot": return passwordForgot(b);
            case "password_reset": return passwordReset(b);
            default: break;
        }
        User u = token == null ? null : users.get(sessions.get(token));
        if (u == null) throw new Fail(401, "Sesi tidak valid. Silakan masuk lagi.");
        daily(u);
        switch (action) {
            case "logout": sessions.remove(token); return new JSONObject();
            case "account_delete": return accountDelete(u, b);
            case "me": return new JSONObject().put("stats", new JSONObject().put("games", u.games)
                    .put("wins", u.wins).put("hu", u.hu).put("best_fan", u.bestFan));
            case "leaderboard": return leaderboard();
            case "history": return history(u);
            case "wallet": return wallet(u);
            case "wallet_history": return walletHistory(u);
            case "mission_claim": return missionClaim(u, b.optString("mission"));
            case "ad_start": return adStart(u);
            case "ad_claim": return adClaim(u, b.optString("nonce"));
            case "order_create": return orderCreate(u, b.optString("product"));
            case "order_demo_pay": return orderDemoPay(u, b.optString("order"));
            case "order_cancel": return orderCancel(u, b.optString("order"));
            case "play_verify": return playVerify(u, b.optString("product"), b.optString("token"));
            case "rooms": return roomsList(u);
            case "room_quick": return roomQuick(u, b.optJSONObject("settings"));
            case "room_create": return roomCreate(u, b);
            case "room_join": return roomJoin(u, b.optString("code"));
            default: break;
        }
        String code = q.containsKey("code") ? q.get("code") : b.optString("code");
        Room r = rooms.get(code.toUpperCase(Locale.ROOT));
        if (r == null) throw new Fail(404, "Meja tidak ditemukan.");
        advance(r);
        switch (action) {
            case "state": return state(r, u);
            case "act": act(r, u, b); return state(r, u);
            case "chat": return chat(r, u, b.optString("text"));
            case "chat_report": return chatReport(r, u, b.optInt("id", -1));
            case "room_bot": roomBot(r, u); return state(r, u);
            case "room_kick": roomKick(r, u, b.optInt("seat", -1)); return state(r, u);
            case "room_start": roomStart(r, u); return state(r, u);
            case "room_extend": return roomExtend(r, u);
            case "room_leave": roomLeave(r, u); return new JSONObject();
            case "voice_send": return voiceSend(r, u, b);
            case "voice_get": return voiceGet(r, q.containsKey("id") ? Integer.parseInt(q.get("id")) : b.optInt("id", -1));
            default: throw new Fail(400, "Aksi tidak dikenal: " + action);
        }
    }

    // ───────────────────────── Akun ─────────────────────────

    private JSONObject captcha() throws Exception {
        String id = Long.toHexString(rnd.nextLong());
        JSONObject o = new JSONObject().put("id", id);
        // Bergantian: soal teks, lalu gambar PNG berisi angka.
        if (captchaCount++ % 2 == 0) {
            int a = 1 + rnd.nextInt(9), b = 1 + rnd.nextInt(9);
            captchas.put(id, String.valueOf(a + b));
            o.put("question", "Berapa " + a + " + " + b + "?");
        } else {
            String digits = String.valueOf(1000 + rnd.nextInt(9000));
            captchas.put(id, digits);
            o.put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(digitsPng(digits)));
        }
        return o;
    }

    /** Every captcha answers once: right or wrong, it is used up. */
    private void checkCaptcha(JSONObject b) throws Fail {
        String want = captchas.remove(b.optString("captcha_id"));
        if (want == null) throw new Fail(400, "Kode keamanan kedaluwarsa. Muat kode baru.");
        if (!want.equals(b.optString("captcha").trim())) throw new Fail(400, "Kode keamanan salah.");
    }

    private JSONObject register(JSONObject b) throws Exception {
        String u = b.optString("username"), p = b.optString("password");
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
        checkCaptcha(b);
        if (!u.matches("[A-Za-z0-9_]{3,20}")) throw new Fail(400, "Username 3-20 karakter: huruf, angka, underscore.");
        checkPassword(p);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Format email tidak valid.");
        if (users.containsKey(u.toLowerCase(Locale.ROOT))) throw new Fail(409, "Username sudah dipakai.");
        for (User o : users.values())
            if (email.equals(o.email)) throw new Fail(409, "Email sudah terdaftar.");
        User n = new User();
        n.username = u;
        n.password = p;
        n.email = email;
        n.display = b.optString("display_name").trim().isEmpty() ? u : b.optString("display_name").trim();
        n.accountId = "akun-" + (users.size() + 1);
        users.put(u.toLowerCase(Locale.ROOT), n);
        ledger(n, 5, "ticket", "Hadiah pendaftaran");
        return session(n);
    }

    private static void checkPassword(String p) throws Fail {
        if (p.length() < 8 || !p.matches(".*[A-Za-z].*") || !p.matches(".*\\d.*"))
            throw new Fail(400, "Password minimal 8 karakter, berisi huruf dan angka.");
    }

    private JSONObject login(JSONObject b) throws Exception {
        checkCaptcha(b);
        User n = users.get(b.optString("username").toLowerCase(Locale.ROOT));
        if (n == null || !n.password.equals(b.optString("password")))
            throw new Fail(403, "Username atau password salah.");
        return session(n);
    }

    private JSONObject session(User n) throws Exception {
        String token = Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong());
        sessions.put(token, n.username.toLowerCase(Locale.ROOT));
        return new JSONObject().put("token", token)
                .put("user", new JSONObject().put("username", n.username).put("display_name", n.display));
    }

    private User byEmail(String email) {
        for (User o : users.values()) if (o.email.equals(email)) return o;
        return null;
    }

    private JSONObject passwordForgot(JSONObject b) throws Exception {
        checkCaptcha(b);
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
        User n = byEmail(email);
        if (n != null) {
            String code = String.format(Locale.ROOT, "%06d", rnd.nextInt(1_000_000));
            resetCodes.put(email, new String[]{code, String.valueOf(System.currentTimeMillis() + 15 * 60_000)});
            console.println("[email ke " + email + "] Kode reset password: " + code);
        }
        return new JSONObject().put("message", "Jika email terdaftar, kode verifikasi 6 angka sudah dikirim.");
    }

    private JSONObject passwordReset(JSONObject b) throws Exception {
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT), p = b.optString("password");
        String[] c = resetCodes.get(email);
        User n = byEmail(email);
        if (c == null || n == null || !c[0].equals(b.optString("code"))
                || System.currentTimeMillis() > Long.parseLong(c[1]))
            throw new Fail(400, "Kode verifikasi salah atau kedaluwarsa.");
        checkPassword(p);
        resetCodes.remove(email);
        n.password = p;
        sessions.values().removeIf(v -> v.equals(n.username.toLowerCase(Locale.ROOT)));
        return new JSONObject().put("message", "Password berhasil diubah. Silakan masuk.");
    }

    private JSONObject accountDelete(User u, JSONObject b) throws Exception {
        if (!"HAPUS".equals(b.optString("confirm"))) throw new Fail(400, "Ketik HAPUS untuk konfirmasi.");
        if (!u.password.equals(b.optString("password"))) throw new Fail(403, "Password salah.");
        String key = u.username.toLowerCase(Locale.ROOT);
        users.remove(key);
        sessions.values().removeIf(v -> v.equals(key));
        return new JSONObject();
    }

    private JSONObject updateInfo(int myCode) throws Exception {
        String update = opt.minCode > 0 && myCode < opt.minCode ? "force"
                : opt.latestCode > myCode ? "optional" : "none";
        return new JSONObject().put("latest_code", opt.latestCode).put("latest_name", opt.latestName)
                .put("min_code", opt.minCode).put("notes", opt.notes).put("update", update)
                .put("download_url", "https://download.example/mahjong.apk");
    }

    // ───────────────────────── Statistik ─────────────────────────

    private JSONObject leaderboard() throws Exception {
        List<User> all = new ArrayList<>(users.values());
        all.sort((a, c) -> c.totalScore - a.totalScore);
        JSONArray rows = new JSONArray();
        for (User n : all) {
            if (n.games == 0) continue;
            rows.put(new JSONObject().put("name", n.display).put("username", n.username).put("games", n.games)
                    .put("wins", n.wins).put("hu", n.hu).put("best_fan", n.bestFan).put("total_score", n.totalScore));
        }
        return new JSONObject().put("rows", rows);
    }

    private JSONObject history(User u) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = u.history.size() - 1; i >= 0; i--) rows.put(u.history.get(i));
        return new JSONObject().put("rows", rows).put("stats", new JSONObject().put("games", u.games)
                .put("wins", u.wins).put("hu", u.hu).put("total_score", u.totalScore));
    }

    // ───────────────────────── Dompet, misi, toko ─────────────────────────

    private static JSONArray arr(Object... v) {
        JSONArray a = new JSONArray();
        for (Object o : v) a.put(o);
        return a;
    }

    private static JSONObject table(String id, String label, int tickets, int minutes, boolean vipOnly,
            JSONArray features, JSONArray themes, JSONArray fan, JSONArray rounds, JSONArray turn) throws Exception {
        return new JSONObject().put("id", id).put("label", label).put("tickets", tickets).put("minutes", minutes)
                .put("vip_only", vipOnly).put("features", features).put("themes", themes)
                .put("settings", new JSONObject().put("min_fan", fan).put("rounds", rounds).put("turn_time", turn));
    }

    private static JSONArray tables() throws Exception {
        return arr(
            table("standar", "Meja Standar", 1, 60, false, arr("4 kursi, bot mengisi kursi kosong", "Obrolan & pesan suara"),
                arr("klasik", "hijau"), arr(0, 1), arr(1, 2), arr(15, 25, 40)),
            table("keluarga", "Meja Keluarga", 2, 180, false, arr("Sewa 3 jam", "Semua pilihan putaran"),
                arr("klasik", "hijau", "merah"), arr(0, 1, 3), arr(1, 2, 4), arr(15, 25, 40)),
            table("vip", "Meja VIP", 0, 360, true, arr("Sewa tanpa tiket", "Tema Emas eksklusif", "Giliran hingga 60 detik"),
                arr("klasik", "emas"), arr(0, 1, 3), arr(1, 2, 4), arr(15, 25, 40, 60)));
    }

    private static JSONObject tableOf(String id) throws Exception {
        JSONArray t = tables();
        for (int i = 0; i < t.length(); i++) if (t.getJSONObject(i).getString("id").equals(id)) return t.getJSONObject(i);
        return null;
    }

    private static JSONObject themes() throws Exception {
        return new JSONObject().put("klasik", "Klasik").put("hijau", "Hijau Beludru")
                .put("merah", "Merah Imlek").put("emas", "Emas VIP");
    }

    /** {id, name, subscription, badge, price, price_play, tickets} */
    private static final Object[][] PRODUCTS = {
        {"tiket_10", "10 Tiket Meja", false, "", 10000, 12000, 10},
        {"tiket_50", "50 Tiket Meja", false, "Hemat 20%", 40000, 48000, 50},
        {"vip_bulanan", "VIP Keluarga 30 hari", true, "", 30000, 35000, 0},
    };

    private static Object[] product(String id) throws Fail {
        for (Object[] p : PRODUCTS) if (p[0].equals(id)) return p;
        throw new Fail(404, "Produk tidak ditemukan.");
    }

    private static String rupiah(int v) {
        return "Rp" + String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    private void daily(User u) {
        String today = LocalDate.now().toString();
        if (!today.equals(u.day)) { u.day = today; u.dayGames = 0; u.dayHu = 0; u.claims.clear(); }
    }

    /** {key, label, reward, target, max_claims}; progress comes from the day's counters. */
    private static final Object[][] MISSIONS = {
        {"login_daily", "Masuk hari ini", 1, 1, 1},
        {"play_games", "Selesaikan 3 permainan", 1, 3, 1},
        {"win_hand", "Menang 1 ronde (Hu)", 2, 1, 1},
        {"watch_ad", "Tonton iklan", 1, 1, 3},
    };

    private JSONArray missions(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Object[] m : MISSIONS) {
            String key = (String) m[0];
            int target = (int) m[3], max = (int) m[4], claimed = u.claims.getOrDefault(key, 0);
            int progress = Math.min(target, "play_games".equals(key) ? u.dayGames : "win_hand".equals(key) ? u.dayHu : 1);
            boolean done = claimed >= max;
            a.put(new JSONObject().put("key", key).put("label", m[1]).put("reward", m[2]).put("progress", progress)
                    .put("target", target).put("claimed", claimed).put("max_claims", max).put("done", done)
                    .put("can_claim", !done && progress >= target && !"watch_ad".equals(key)));
        }
        return a;
    }

    private JSONObject wallet(User u) throws Exception {
        int level = Math.min(TITLES.length, u.prestige / 100 + 1);
        JSONObject w = new JSONObject().put("tickets", u.tickets).put("vip", u.vip())
                .put("vip_until", u.vip() ? u.vipUntil + " 23:59:59" : "").put("prestige", u.prestige)
                .put("level", level).put("title", TITLES[level - 1])
                .put("level_pct", level == TITLES.length ? 100 : u.prestige % 100);
        JSONArray products = new JSONArray();
        for (Object[] p : PRODUCTS)
            products.put(new JSONObject().put("id", p[0]).put("name", p[1]).put("subscription", p[2])
                    .put("badge", p[3]).put("price", p[4]).put("price_play", p[5]).put("tickets", p[6])
                    .put("price_label", rupiah((int) p[4])).put("price_play_label", rupiah((int) p[5])));
        return new JSONObject().put("wallet", w).put("missions", missions(u)).put("tables", tables())
                .put("themes", themes()).put("products", products).put("payment_mode", opt.paymentMode)
                .put("web_url", "https://mahjong.example/beli").put("account_id", u.accountId);
    }

    private void ledger(User u, int delta, String currency, String note) throws Exception {
        if ("ticket".equals(currency)) u.tickets += delta; else u.prestige += delta;
        u.ledger.add(new JSONObject().put("at", LocalDateTime.now().format(AT)).put("delta", delta)
                .put("currency", currency).put("note", note));
    }

    private JSONObject walletHistory(User u) throws Exception {
        JSONArray os = new JSONArray(), ls = new JSONArray();
        for (int i = u.orders.size() - 1; i >= 0; i--) {
            Order o = u.orders.get(i);
            os.put(new JSONObject().put("created", o.created).put("product_name", o.productName)
                    .put("amount", o.amount).put("status", o.status));
        }
        for (int i = u.ledger.size() - 1; i >= 0; i--) ls.put(u.ledger.get(i));
        return new JSONObject().put("orders", os).put("ledger", ls);
    }

    private JSONObject missionClaim(User u, String key) throws Exception {
        JSONArray ms = missions(u);
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            if (!m.getString("key").equals(key)) continue;
            if (!m.getBoolean("can_claim"))
                throw new Fail(409, m.getBoolean("done") ? "Hadiah misi ini sudah diambil." : "Misi belum selesai.");
            u.claims.merge(key, 1, Integer::sum);
            ledger(u, m.getInt("reward"), "ticket", "Misi: " + m.getString("label"));
            return new JSONObject().put("tickets", u.tickets);
        }
        throw new Fail(404, "Misi tidak ditemukan.");
    }

    private JSONObject adStart(User u) throws Exception {
        if (u.claims.getOrDefault("watch_ad", 0) >= 3) throw new Fail(409, "Batas iklan hari ini sudah tercapai.");
        String nonce = Long.toHexString(rnd.nextLong());
        ads.put(nonce, new Object[]{u.username, System.currentTimeMillis() + opt.adSeconds * 1000L});
        return new JSONObject().put("nonce", nonce).put("seconds", opt.adSeconds);
    }

    private JSONObject adClaim(User u, String nonce) throws Exception {
        Object[] ad = ads.get(nonce);
        if (ad == null || !u.username.equals(ad[0])) throw new Fail(400, "Iklan tidak dikenal atau sudah diklaim.");
        if (System.currentTimeMillis() < (long) ad[1]) throw new Fail(400, "Iklan belum selesai ditonton.");
        ads.remove(nonce);
        if (u.claims.getOrDefault("watch_ad", 0) >= 3) throw new Fail(409, "Batas iklan hari ini sudah tercapai.");
        u.claims.merge("watch_ad", 1, Integer::sum);
        ledger(u, 1, "ticket", "Hadiah iklan");
        return new JSONObject().put("tickets", u.tickets);
    }

    /** Credits a paid product: tickets, or 30 more days of VIP. */
    private void credit(User u, Object[] p, String via) throws Exception {
        if ((boolean) p[2]) {
            LocalDate from = u.vip() ? u.vipUntil : LocalDate.now();
            u.vipUntil = from.plusDays(30);
        } else {
            ledger(u, (int) p[6], "ticket", "Pembelian " + p[1] + " (" + via + ")");
        }
    }

    private Order newOrder(User u, Object[] p, int amount, String status) {
        Order o = new Order();
        o.code = String.format(Locale.ROOT, "ORD-%05d", ++orderCount);
        o.product = (String) p[0];
        o.productName = (String) p[1];
        o.amount = amount;
        o.status = status;
        o.created = LocalDateTime.now().format(AT);
        o.user = u;
        orders.put(o.code, o);
        u.orders.add(o);
        return o;
    }

    private JSONObject orderJson(Order o) throws Exception {
        return new JSONObject().put("order", new JSONObject().put("order_code", o.code)
                .put("product_name", o.productName).put("amount_label", rupiah(o.amount)).put("status", o.status));
    }

    private JSONObject orderCreate(User u, String product) throws Exception {
        if (!"demo".equals(opt.paymentMode)) throw new Fail(403, "Pembelian langsung tidak tersedia. Gunakan website resmi.");
        Object[] p = product(product);
        return orderJson(newOrder(u, p, (int) p[4], "menunggu"));
    }

    private Order pendingOrder(User u, String code) throws Fail {
        Order o = orders.get(code);
        if (o == null || o.user != u) throw new Fail(404, "Pesanan tidak ditemukan.");
        if (!"menunggu".equals(o.status)) throw new Fail(409, "Pesanan sudah " + o.status + ".");
        return o;
    }

    private JSONObject orderDemoPay(User u, String code) throws Exception {
        if (!"demo".equals(opt.paymentMode)) throw new Fail(403, "Pembayaran demo tidak aktif.");
        Order o = pendingOrder(u, code);
        o.status = "lunas";
        credit(u, product(o.product), "demo");
        return orderJson(o);
    }

    private JSONObject orderCancel(User u, String code) throws Exception {
        Order o = pendingOrder(u, code);
        o.status = "batal";
        return orderJson(o);
    }

    private JSONObject playVerify(User u, String product, String token) throws Exception {
        Object[] p = product(product);
        if (!playPaid.contains(token)) throw new Fail(402, "Pembayaran Google Play belum terverifikasi.");
        if (!playUsed.add(token)) throw new Fail(409, "Pembelian ini sudah tercatat.");
        Order o = newOrder(u, p, (int) p[5], "lunas");
        credit(u, p, "Google Play");
        return orderJson(o);
    }

    // ───────────────────────── Meja ─────────────────────────

    private Integer minutesLeft(Room r) {
        if (r.expiresAt == 0) return null;
        return (int) Math.ceil((r.expiresAt - System.currentTimeMillis()) / 60000.0);
    }

    private static String tableLabel(Room r) throws Exception {
        JSONObject t = tableOf(r.tableType);
        return t != null ? t.getString("label") : "Latihan";
    }

    private int seatOf(Room r, User u) {
        for (int i = 0; i < 4; i++)
            if (r.seats[i] != null && !r.seats[i].bot && u.username.equals(r.seats[i].username)) return i;
        return -1;
    }

    private int seated(Room r) {
        int n = 0;
        for (Seat s : r.seats) if (s != null) n++;
        return n;
    }

    private JSONObject roomsList(User u) throws Exception {
        JSONArray mine = new JSONArray(), pub = new JSONArray();
        for (Room r : rooms.values()) {
            advance(r);
            Integer left = minutesLeft(r);
            if (seatOf(r, u) >= 0 || u.username.equals(r.owner)) {
                mine.put(new JSONObject().put("code", r.code).put("name", r.name).put("status", r.status)
                        .put("table_type", r.tableType).put("minutes_left", left == null ? JSONObject.NULL : left));
            } else if (!r.priv && !"finished".equals(r.status) && seated(r) < 4) {
                User o = users.get(r.owner.toLowerCase(Locale.ROOT));
                pub.put(new JSONObject().put("code", r.code).put("name", r.name)
                        .put("owner", o != null ? o.display : r.owner).put("table_label", tableLabel(r))
                        .put("minutes_left", left).put("seated", seated(r)));
            }
        }
        return new JSONObject().put("mine", mine).put("public", pub);
    }

    private Seat human(User u) {
        Seat s = new Seat();
        s.username = u.username;
        s.name = u.display;
        return s;
    }

    private Room newRoom(User u, String type, String name, boolean priv, String theme, JSONObject settings) {
        Room r = new Room();
        do {
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < 6; i++) c.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(rnd.nextInt(32)));
            r.code = c.toString();
        } while (rooms.containsKey(r.code));
        r.owner = u.username;
        r.tableType = type;
        r.name = name.isEmpty() ? "Meja " + u.display : name;
        r.priv = priv;
        r.theme = theme;
        r.settings = settings;
        r.seats[0] = human(u);
        rooms.put(r.code, r);
        return r;
    }

    private static boolean allowed(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    private JSONObject roomQuick(User u, JSONObject s) throws Exception {
        s = s != null ? s : new JSONObject();
        String level = s.optString("bot_level", "pemula");
        JSONObject settings = new JSONObject().put("min_fan", s.optInt("min_fan", 1)).put("rounds", 1)
                .put("turn_time", 25).put("bot_level", allowed(arr("pemula", "normal", "mahir"), level) ? level : "pemula")
                .put("hints", s.optBoolean("hints", true));
        Room r = newRoom(u, "umum", "Latihan " + u.display, true, "klasik", settings);
        startGame(r);
        return new JSONObject().put("code", r.code);
    }

    private JSONObject roomCreate(User u, JSONObject b) throws Exception {
        JSONObject t = tableOf(b.optString("table_type"));
        if (t == null) throw new Fail(400, "Jenis meja tidak dikenal.");
        if (t.getBoolean("vip_only") && !u.vip()) throw new Fail(403, "Meja ini khusus VIP. Aktifkan VIP Keluarga di Toko.");
        JSONObject s = b.optJSONObject("settings"), allow = t.getJSONObject("settings");
        if (s == null || !allowed(allow.getJSONArray("min_fan"), s.optString("min_fan"))
                || !allowed(allow.getJSONArray("rounds"), s.optString("rounds"))
                || !allowed(allow.getJSONArray("turn_time"), s.optString("turn_time"))
                || !allowed(t.getJSONArray("themes"), b.optString("theme")))
            throw new Fail(400, "Pengaturan tidak tersedia untuk meja ini.");
        pay(u, t, "Sewa ");
        Room r = newRoom(u, t.getString("id"), b.optString("name").trim(), b.optBoolean("private"), b.optString("theme"), s);
        r.expiresAt = System.currentTimeMillis() + t.getInt("minutes") * 60_000L;
        return new JSONObject().put("code", r.code);
    }

    /** Charges the table's rent in tickets. */
    private void pay(User u, JSONObject t, String note) throws Exception {
        int cost = t.getInt("tickets");
        if (u.tickets < cost) throw new Fail(402, "Tiket tidak cukup: perlu " + cost + ", saldo " + u.tickets + ".");
        if (cost > 0) ledger(u, -cost, "ticket", note + t.getString("label"));
    }

    private JSONObject roomJoin(User u, String code) throws Exception {
        Room r = rooms.get(code.trim().toUpperCase(Locale.ROOT));
        if (r == null) throw new Fail(404, "Meja tidak ditemukan. Periksa kodenya.");
        advance(r);
        if (seatOf(r, u) >= 0) return new JSONObject().put("code", r.code);
        if ("finished".equals(r.status)) throw new Fail(410, "Sewa meja ini sudah habis.");
        for (int i = 0; i < 4; i++)
            if (r.seats[i] == null) { r.seats[i] = human(u); return new JSONObject().put("code", r.code); }
        throw new Fail(409, "Meja sudah penuh.");
    }

    private void owner(Room r, User u) throws Fail {
        if (!u.username.equals(r.owner)) throw new Fail(403, "Hanya pemilik meja yang bisa melakukannya.");
    }

    private void waiting(Room r) throws Fail {
        if (!"waiting".equals(r.status)) throw new Fail(409, "Permainan sedang berjalan atau sewa sudah habis.");
    }

    private Seat bot(int i) {
        Seat s = new Seat();
        s.bot = true;
        s.name = BOTS[i];
        return s;
    }

    private void roomBot(Room r, User u) throws Fail {
        owner(r, u);
        waiting(r);
        for (int i = 0; i < 4; i++) if (r.seats[i] == null) { r.seats[i] = bot(i); return; }
        throw new Fail(409, "Semua kursi sudah terisi.");
    }

    private void roomKick(Room r, User u, int seat) throws Fail {
        owner(r, u);
        waiting(r);
        if (seat < 0 || seat > 3 || r.seats[seat] == null) throw new Fail(400, "Kursi itu kosong.");
        if (u.username.equals(r.seats[seat].username)) throw new Fail(400, "Pemilik tidak bisa dikeluarkan.");
        r.seats[seat] = null;
    }

    private void roomStart(Room r, User u) throws Exception {
        owner(r, u);
        waiting(r);
        startGame(r);
    }

    private JSONObject roomExtend(Room r, User u) throws Exception {
        owner(r, u);
        JSONObject t = tableOf(r.tableType);
        if (t == null) throw new Fail(400, "Meja latihan tidak perlu diperpanjang.");
        pay(u, t, "Perpanjang ");
        r.expiresAt = Math.max(r.expiresAt, System.currentTimeMillis()) + t.getInt("minutes") * 60_000L;
        if ("finished".equals(r.status)) r.status = "waiting";
        return new JSONObject().put("minutes_left", minutesLeft(r));
    }

    private void roomLeave(Room r, User u) {
        int i = seatOf(r, u);
        if (i < 0) return;
        // Di tengah permainan kursinya dimainkan bot sampai permainan selesai.
        if ("playing".equals(r.status)) { r.seats[i].bot = true; r.seats[i].username = null; runBots(r); }
        else r.seats[i] = null;
        if (u.username.equals(r.owner) && r.expiresAt == 0) rooms.remove(r.code);
    }

    private JSONObject chat(Room r, User u, String text) throws Exception {
        text = text.trim();
        if (text.isEmpty() || text.length() > 200) throw new Fail(400, "Pesan kosong atau terlalu panjang.");
        r.chat.add(new JSONObject().put("id", ++r.nextId).put("seat", seatOf(r, u)).put("name", u.display)
                .put("text", text).put("at", LocalDateTime.now().format(AT)));
        if (r.chat.size() > 50) r.chat.remove(0);
        return new JSONObject().put("id", r.nextId);
    }

    private JSONObject chatReport(Room r, User u, int id) throws Exception {
        for (JSONObject c : r.chat)
            if (c.getInt("id") == id) {
                console.println("[laporan] " + u.username + " melaporkan pesan #" + id + " di " + r.code + ": " + c.getString("text"));
                return new JSONObject().put("message", "Laporan terkirim. Terima kasih.");
            }
        throw new Fail(404, "Pesan tidak ditemukan.");
    }

    private JSONObject voiceSend(Room r, User u, JSONObject b) throws Exception {
        String data = b.optString("data");
        if (data.isEmpty() || data.length() > 700_000) throw new Fail(400, "Pesan suara kosong atau terlalu besar.");
        Base64.getDecoder().decode(data);
        int id = ++r.nextId;
        r.clips.put(id, b.optString("mime", "audio/webm") + ";" + data);
        r.voice.add(new JSONObject().put("id", id).put("seat", seatOf(r, u)).put("name", u.display)
                .put("seconds", Math.max(1, Math.min(30, b.optInt("seconds", 1)))).put("at", LocalDateTime.now().format(AT)));
        if (r.voice.size() > 20) r.clips.remove(r.voice.remove(0).getInt("id"));
        return new JSONObject().put("id", id);
    }

    private JSONObject voiceGet(Room r, int id) throws Exception {
        String c = r.clips.get(id);
        if (c == null) throw new Fail(404, "Pesan suara tidak ditemukan.");
        int i = c.lastIndexOf(';');
        return new JSONObject().put("id", id).put("mime", c.substring(0, i)).put("data", c.substring(i + 1));
    }

    private JSONObject state(Room r, User u) throws Exception {
        int me = seatOf(r, u);
        Integer left = minutesLeft(r);
        JSONObject room = new JSONObject().put("code", r.code).put("name", r.name).put("status", r.status)
                .put("table_type", r.tableType).put("table_label", tableLabel(r)).put("theme", r.theme)
                .put("theme_label", themes().optString(r.theme, r.theme)).put("private", r.priv)
                .put("minutes_left", left == null ? JSONObject.NULL : left)
                .put("hand_no", r.handNo).put("hands_total", r.settings.optInt("rounds", 1)).put("settings", r.settings);
        JSONArray seats = new JSONArray();
        for (int i = 0; i < 4; i++) {
            Seat s = r.seats[i];
            JSONObject o = new JSONObject().put("seat", i).put("wind", WINDS[i]).put("empty", s == null);
            if (s != null)
                o.put("name", s.name).put("bot", s.bot).put("owner", r.owner.equals(s.username))
                        .put("tiles", s.hand.size()).put("discards", new JSONArray(s.discards)).put("score", s.score);
            seats.put(o);
        }
        boolean playing = "playing".equals(r.status), myTurn = playing && me >= 0 && r.turn == me;
        Seat mine = me >= 0 ? r.seats[me] : null;
        JSONArray actions = new JSONArray();
        if (myTurn && "draw".equals(r.phase)) actions.put("draw");
        if (myTurn && "discard".equals(r.phase)) {
            actions.put("discard");
            if (isWin(mine.hand)) actions.put("hu");
        }
        boolean hints = r.settings.optBoolean("hints", false);
        return new JSONObject().put("room", room).put("me", me).put("owner", u.username.equals(r.owner))
                .put("seats", seats).put("turn", playing ? r.turn : -1).put("phase", playing ? r.phase : JSONObject.NULL)
                .put("wall", r.wall.size()).put("hand", new JSONArray(mine != null ? mine.hand : List.of()))
                .put("drawn", mine != null && mine.drawn != null ? mine.drawn : JSONObject.NULL).put("actions", actions)
                .put("hint", myTurn && hints && "discard".equals(r.phase) ? pick(mine.hand) : JSONObject.NULL)
                .put("chat", new JSONArray(r.chat)).put("voice", new JSONArray(r.voice))
                .put("result", r.result != null ? r.result : JSONObject.NULL)
                .put("invite", "Ayo main Mahjong bersama! Kode meja: " + r.code);
    }

    // ───────────────────────── Permainan ─────────────────────────

    private void startGame(Room r) throws Exception {
        for (int i = 0; i < 4; i++) {
            if (r.seats[i] == null) r.seats[i] = bot(i);
            r.seats[i].score = 0;
            r.seats[i].handsWon = 0;
            r.seats[i].bestFan = 0;
        }
        r.handNo = 0;
        r.result = null;
        deal(r);
    }

    private void deal(Room r) throws Exception {
        r.wall.clear();
        for (String s : new String[]{"m", "p", "s"})
            for (int n = 1; n <= 9; n++) for (int k = 0; k < 4; k++) r.wall.add(s + n);
        for (int n = 1; n <= 7; n++) for (int k = 0; k < 4; k++) r.wall.add("z" + n);
        Collections.shuffle(r.wall, rnd);
        for (Seat s : r.seats) {
            s.hand.clear();
            s.discards.clear();
            s.drawn = null;
            for (int k = 0; k < 13; k++) s.hand.add(r.wall.remove(r.wall.size() - 1));
            Collections.sort(s.hand, GameServer::byTile);
        }
        r.handNo++;
        r.status = "playing";
        r.turn = 0;
        r.phase = "draw";
        r.turnStart = System.currentTimeMillis();
        runBots(r);
    }

    private static int idx(String t) { return "mpsz".indexOf(t.charAt(0)) * 9 + (t.charAt(1) - '1'); }

    private static int byTile(String a, String b) { return idx(a) - idx(b); }

    private void act(Room r, User u, JSONObject b) throws Exception {
        int me = seatOf(r, u);
        if (!"playing".equals(r.status) || me != r.turn) throw new Fail(409, "Belum giliran Anda.");
        Seat s = r.seats[me];
        String type = b.optString("type");
        if ("draw".equals(type) && "draw".equals(r.phase)) draw(r);
        else if ("discard".equals(type) && "discard".equals(r.phase)) {
            if (!s.hand.contains(b.optString("tile"))) throw new Fail(400, "Kartu itu tidak ada di tangan Anda.");
            discard(r, b.optString("tile"));
        } else if ("hu".equals(type) && "discard".equals(r.phase)) {
            if (!isWin(s.hand)) throw new Fail(400, "Tangan belum lengkap untuk Hu.");
            endHand(r, me);
        } else throw new Fail(400, "Langkah tidak sah saat ini.");
        runBots(r);
    }

    private void draw(Room r) throws Exception {
        if (r.wall.isEmpty()) { endHand(r, -1); return; }
        Seat s = r.seats[r.turn];
        s.drawn = r.wall.remove(r.wall.size() - 1);
        s.hand.add(s.drawn);
        r.phase = "discard";
    }

    private void discard(Room r, String tile) throws Exception {
        Seat s = r.seats[r.turn];
        s.hand.remove(tile);
        Collections.sort(s.hand, GameServer::byTile);
        s.discards.add(tile);
        s.drawn = null;
        r.turn = (r.turn + 1) % 4;
        r.phase = "draw";
        r.turnStart = System.currentTimeMillis();
        if (r.wall.isEmpty()) endHand(r, -1);
    }

    /** Bots play their turns at once. */
    private void runBots(Room r) {
        try {
            while ("playing".equals(r.status) && r.seats[r.turn].bot) autoTurn(r, true);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void autoTurn(Room r, boolean mayHu) throws Exception {
        int handNo = r.handNo;
        if ("draw".equals(r.phase)) draw(r);
        if (!"playing".equals(r.status) || r.handNo != handNo) return;
        Seat s = r.seats[r.turn];
        if (mayHu && isWin(s.hand)) endHand(r, r.turn);
        else discard(r, s.drawn != null ? pick(s.hand) : s.hand.get(s.hand.size() - 1));
    }

    /** A player away past the table's turn time has the turn played for them. */
    private void advance(Room r) throws Exception {
        if (r.expiresAt > 0 && "waiting".equals(r.status) && System.currentTimeMillis() > r.expiresAt) r.status = "finished";
        long limit = r.settings.optInt("turn_time", 25) * 1000L;
        while ("playing".equals(r.status) && !r.seats[r.turn].bot
                && System.currentTimeMillis() - r.turnStart > limit) {
            autoTurn(r, false);
            runBots(r);
        }
    }

    /** The tile with the fewest partners (same tile, or neighbours of the same suit). */
    static String pick(List<String> hand) {
        String best = hand.get(hand.size() - 1);
        int bestScore = Integer.MAX_VALUE;
        for (String t : hand) {
            int score = 0;
            for (String o : hand) {
                if (o == t) continue;
                int d = Math.abs(idx(o) - idx(t));
                boolean sameSuit = o.charAt(0) == t.charAt(0);
                if (d == 0) score += 3;
                else if (sameSuit && t.charAt(0) != 'z' && d <= 2) score += 3 - d;
            }
            if (score <= bestScore) { bestScore = score; best = t; }
        }
        return best;
    }

    /** Four sets (pung or chow) and a pair. */
    static boolean isWin(List<String> hand) {
        if (hand.size() != 14) return false;
        int[] c = new int[34];
        for (String t : hand) c[idx(t)]++;
        for (int i = 0; i < 34; i++) {
            if (c[i] < 2) continue;
            c[i] -= 2;
            boolean ok = sets(c);
            c[i] += 2;
            if (ok) return true;
        }
        return false;
    }

    private static boolean sets(int[] c) {
        int i = 0;
        while (i < 34 && c[i] == 0) i++;
        if (i == 34) return true;
        if (c[i] >= 3) {
            c[i] -= 3;
            boolean ok = sets(c);
            c[i] += 3;
            if (ok) return true;
        }
        if (i < 27 && i % 9 <= 6 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--; c[i + 1]--; c[i + 2]--;
            boolean ok = sets(c);
            c[i]++; c[i + 1]++; c[i + 2]++;
            return ok;
        }
        return false;
    }

    private void endHand(Room r, int winner) throws Exception {
        int fan = 0;
        if (winner >= 0) {
            Seat w = r.seats[winner];
            Set<Character> suits = new HashSet<>();
            for (String t : w.hand) if (t.charAt(0) != 'z') suits.add(t.charAt(0));
            fan = suits.size() <= 1 ? 3 : 1; // satu jenis: 3 fan, selain itu 1
            for (int i = 0; i < 4; i++) r.seats[i].score += i == winner ? 24 * fan : -8 * fan;
            w.handsWon++;
            w.bestFan = Math.max(w.bestFan, fan);
        }
        r.result = new JSONObject().put("winner", winner).put("name", winner >= 0 ? r.seats[winner].name : "")
                .put("fan", fan).put("text", winner >= 0 ? r.seats[winner].name + " Hu! " + fan + " fan"
                        : "Tembok habis: ronde seri.");
        r.phase = null;
        if (r.handNo < r.settings.optInt("rounds", 1)) deal(r);
        else endGame(r);
    }

    private void endGame(Room r) throws Exception {
        r.status = "waiting";
        Integer[] order = {0, 1, 2, 3};
        Arrays.sort(order, (a, b) -> r.seats[b].score - r.seats[a].score);
        String now = LocalDateTime.now().format(AT);
        for (int rank = 0; rank < 4; rank++) {
            Seat s = r.seats[order[rank]];
            User u = s.bot ? null : users.get(s.username.toLowerCase(Locale.ROOT));
            if (u == null) continue;
            daily(u);
            boolean won = rank == 0 && s.score > 0;
            u.games++;
            u.dayGames++;
            if (won) u.wins++;
            u.hu += s.handsWon;
            u.dayHu += s.handsWon;
            u.bestFan = Math.max(u.bestFan, s.bestFan);
            u.totalScore += s.score;
            u.history.add(new JSONObject().put("rank_pos", rank + 1).put("room", r.name).put("played_at", now)
                    .put("hands_played", r.handNo).put("hands_won", s.handsWon).put("best_fan", s.bestFan)
                    .put("score", s.score));
            ledger(u, won ? 30 : 10, "prestige", won ? "Juara di " + r.name : "Main di " + r.name);
        }
        for (Seat s : r.seats) s.drawn = null;
        if (r.expiresAt > 0 && System.currentTimeMillis() > r.expiresAt) r.status = "finished";
    }

    // ───────────────────────── Gambar captcha ─────────────────────────

    /** 3x5 digit glyphs, one row per string. */
    private static final String[] GLYPHS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    };

    /** A grayscale PNG of the digits, dark on light, with a few noise dots. */
    private byte[] digitsPng(String digits) throws IOException {
        int scale = 6, w = digits.length() * 4 * scale + scale, h = 7 * scale;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int gx = x / scale - 1, gy = y / scale - 1, d = gx / 4, col = gx % 4;
                boolean ink = gx >= 0 && gy >= 0 && gy < 5 && d < digits.length() && col < 3
                        && GLYPHS[digits.charAt(d) - '0'].charAt(gy * 3 + col) == '1';
                raw.write(ink ? 0x22 : rnd.nextInt(40) == 0 ? 0x99 : 0xF4);
            }
        }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 0, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int4(data.length));
        out.write(t);
        out.write(data);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) { return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}; }
}
