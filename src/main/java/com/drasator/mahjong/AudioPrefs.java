/*
 * Keeps audio settings (master switch, music and effect toggles, and two 0..100 volumes) as one
 * JSON string under a single key in private shared preferences. load() and saveRaw() parse that
 * JSON with the same defaults and clamping, save() writes toJson() back, and musicVolume() turns
 * the settings into a playback amplitude.
 */
package com.drasator.mahjong;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Persisted audio settings, stored as JSON in shared preferences.
 */
public final class AudioPrefs {

    private static final String PREFS = "mahjong_prefs";
    private static final String KEY = "audio";

    public boolean master = true;
    public boolean music = true;
    public boolean sfx = true;
    public int musicVol = 40; // 0..100 (perceived; converted to a squared amplitude factor)
    public int sfxVol = 80;   // 0..100

    /**
     * A missing or unparsable stored value gives all defaults; a missing key falls back to its own
     * default, and out-of-range volumes are clamped, e.g. 150 becomes 100.
     */
    public static AudioPrefs load(Context ctx) {
        AudioPrefs p = new AudioPrefs();
        String raw = prefs(ctx).getString(KEY, null);
        if (raw != null) {
            try {
                JSONObject o = new JSONObject(raw);
                p.master = o.optBoolean("master", true);
                p.music = o.optBoolean("music", true);
                p.sfx = o.optBoolean("sfx", true);
                p.musicVol = clamp(o.optInt("musicVol", 40));
                p.sfxVol = clamp(o.optInt("sfxVol", 80));
            } catch (Exception ignored) { /* use defaults */ }
        }
        return p;
    }

    public void save(Context ctx) {
        // apply() writes to disk asynchronously; the in-memory preferences update right away.
        prefs(ctx).edit().putString(KEY, toJson()).apply();
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("master", master);
            o.put("music", music);
            o.put("sfx", sfx);
            o.put("musicVol", musicVol);
            o.put("sfxVol", sfxVol);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Validate + persist settings given as raw JSON. Returns true if accepted. */
    public static boolean saveRaw(Context ctx, String raw) {
        // Input over 500 characters or invalid JSON is rejected. Keys absent from the input reset
        // to defaults rather than keeping the currently stored values.
        if (raw == null || raw.length() > 500) return false;
        try {
            JSONObject o = new JSONObject(raw);
            AudioPrefs p = new AudioPrefs();
            p.master = o.optBoolean("master", true);
            p.music = o.optBoolean("music", true);
            p.sfx = o.optBoolean("sfx", true);
            p.musicVol = clamp(o.optInt("musicVol", 40));
            p.sfxVol = clamp(o.optInt("sfxVol", 80));
            p.save(ctx);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Music amplitude (0..1): perceived volume squared for a smoother fade curve. */
    public float musicVolume() {
        // Either switch off gives silence whatever the volume. Example: musicVol 40 gives 0.4,
        // squared to 0.16.
        if (!master || !music) return 0f;
        float v = musicVol / 100f;
        return v * v;
    }

    private static int clamp(int v) { return Math.max(0, Math.min(100, v)); }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
