/*
 * Keeps the login session and the server settings in two private SharedPreferences files.
 * saveSession encrypts the token with an AES-GCM key held in the Android Keystore and stores it in
 * the secure file, while username and display name go to the plain file. getToken reverses this
 * and wipes the session when decryption fails. Server URL, timeouts and environment mode live in
 * the plain file, but getServer only honours a stored URL in debuggable builds.
 */
package com.drasator.mahjong;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Penyimpanan lokal — TOKEN dienkripsi dengan Android Keystore (AES-GCM).
 *
 * Catatan keamanan: aplikasi Android tidak bisa benar-benar "sembunyi" dari
 * pengguna yang root, tapi kunci ini dipakai langsung (di dalam aplikasi),
 * sehingga dump SharedPreferences biasa TIDAK membocorkan token.
 */
public final class SecureStore {

    private static final String PREFS_PLAIN = "mahjong_prefs"; // server url, nama tampil (bukan rahasia)
    private static final String PREFS  = "mahjong_secure";   // token dienkripsi
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "mahjong_token_key_v1";

    // ── Preset environment (URL saja) ──
    public static final String PRESET_EMULATOR  = "http://10.0.2.2:8080/mahjong/";
    public static final String PRESET_LAN       = "https://mahjong.app.example/";
    public static final String PRESET_STAGING    = "https://mahjong.app.example/";
    public static final String PRESET_PRODUCTION = "https://mahjong.app.example/";

    public static final String DEFAULT_SERVER = PRESET_LAN;

    private final SharedPreferences secure;
    private final SharedPreferences plain;
    private final boolean debugBuild;

    public SecureStore(Context ctx) {
        this.secure = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.plain  = ctx.getSharedPreferences(PREFS_PLAIN, Context.MODE_PRIVATE);
        // Read once from FLAG_DEBUGGABLE; getServer depends on this flag to decide whether a
        // stored URL may override DEFAULT_SERVER.
        this.debugBuild = (ctx.getApplicationInfo().flags
            & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** true hanya di APK debug. Release selalu false. */
    public boolean isDebugBuild() { return debugBuild; }

    // ── Kunci di Keystore ──────────────────────────────────────
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The AndroidKeyStore provider must be loaded with a null parameter before it can be
        // queried.
        ks.load(null);
        // The key is looked up by alias so every call reuses the same key. Only the first call
        // generates a 256-bit AES key, restricted to GCM with no padding to match the
        // "AES/GCM/NoPadding" transformation used in encrypt and decrypt.
        if (ks.containsAlias(ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();

        KeyGenerator kg = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return kg.generateKey();
    }

    private String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the provider picks a fresh one per encryption. It is read back with
        // getIV so it can be stored next to the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = c.getIV();
        byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout is one length byte, then the IV, then the ciphertext with its GCM tag. For
        // example, a 12-byte IV and a 5-byte token with a 16-byte tag give 1 + 12 + 21 = 34 bytes
        // before Base64.
        ByteBuffer buf = ByteBuffer.allocate(1 + iv.length + enc.length);
        buf.put((byte) iv.length).put(iv).put(enc);
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP);
    }

    private String decrypt(String encoded) throws Exception {
        byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
        ByteBuffer buf = ByteBuffer.wrap(all);
        int ivLen = buf.get();
        byte[] iv = new byte[ivLen]; buf.get(iv);
        byte[] enc = new byte[buf.remaining()]; buf.get(enc);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the default used when encrypting. doFinal throws if
        // the data was altered or the key changed, and getToken turns that into a cleared session.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(enc), StandardCharsets.UTF_8);
    }

    // ── API publik ─────────────────────────────────────────────
    public void saveSession(String token, String username, String display) {
        try {
            secure.edit().putString("token", encrypt(token)).apply();
        } catch (Exception e) {
            // Jika enkripsi gagal, JANGAN simpan token plaintext ke prefs biasa.
            secure.edit().remove("token").apply();
        }
        // The names are written even when encryption failed and no token was stored.
        plain.edit()
            .putString("username", username)
            .putString("display_name", display)
            .apply();
    }

    /** Token plaintext (didekripsi di memori). null bila belum login. */
    public String getToken() {
        String enc = secure.getString("token", null);
        // A missing entry means no session was saved or it was cleared.
        if (enc == null) return null;
        try {
            return decrypt(enc);
        } catch (Exception e) {
            // Jika token terenkripsi tidak bisa dibaca (ganti kunci/korup), bersihkan sesi.
            clearSession();
            return null;
        }
    }

    public String getDisplayName() { return plain.getString("display_name", ""); }
    public String getUsername()    { return plain.getString("username", ""); }

    public void clearSession() {
        secure.edit().remove("token").apply();
        plain.edit().remove("display_name").apply();
    }

    // ── Server URL ─────────────────────────────────────────────
    /** Di release build SELALU pakai DEFAULT_SERVER (abaikan konfigurasi). */
    public String getServer() {
        // In release builds any URL written by setServer is ignored.
        if (!debugBuild) return DEFAULT_SERVER;
        return plain.getString("server", DEFAULT_SERVER);
    }

    public void setServer(String url) {
        String u = url.trim();
        if (!u.endsWith("/")) u += "/";
        plain.edit().putString("server", u).apply();
    }

    public int getConnectTimeout() {
        return plain.getInt("connect_timeout", 10);
    }

    public void setConnectTimeout(int sec) {
        // Values are clamped to at least one second, so 0 or -5 is stored as 1. The getter falls
        // back to 10 when nothing is stored.
        plain.edit().putInt("connect_timeout", Math.max(1, sec)).apply();
    }

    public int getReadTimeout() {
        return plain.getInt("read_timeout", 15);
    }

    public void setReadTimeout(int sec) {
        plain.edit().putInt("read_timeout", Math.max(1, sec)).apply();
    }

    public String getEnvMode() {
        return plain.getString("env_mode", "DEV_EMU");
    }

    public void setEnvMode(String env) {
        plain.edit().putString("env_mode", env).apply();
    }

    /**
     * Writes the same defaults the getters fall back to, in a single edit.
     */
    public void resetServerConfig() {
        plain.edit()
            .putString("server", DEFAULT_SERVER)
            .putInt("connect_timeout", 10)
            .putInt("read_timeout", 15)
            .putString("env_mode", "DEV_EMU")
            .apply();
    }
}
