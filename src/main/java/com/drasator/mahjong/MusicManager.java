/*
 * Plays one looping background track for the whole app, held in a lazily created singleton tied to
 * the application context. apply combines three inputs (the foreground flag, the saved music
 * volume and whether audio focus was lost) to decide between starting or retargeting playback and
 * fading out. Volume changes run through fadeStep on the main looper, which moves the level 0.04
 * every 40 ms. Once both current and target reach zero, fadeStep pauses the player and gives up
 * focus. Focus callbacks set focusLost, pause or duck the player directly, and call apply again
 * when focus returns.
 */
package com.drasator.mahjong;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * BGM untuk seluruh aplikasi:
 *  - Dimainkan hanya saat aplikasi di layar depan; saat ke latar belakang musik
 *    dipudarkan lalu dijeda.
 *  - Mengikuti audio focus: dijeda saat fokus hilang, diredam saat diminta meredam,
 *    dilanjutkan saat fokus kembali. Memakai AudioFocusRequest pada API 26+.
 */
public final class MusicManager implements AudioManager.OnAudioFocusChangeListener {

    private static MusicManager instance;

    /**
     * Keeping the application context stops the singleton from holding on to whichever activity
     * first called get.
     */
    private final Context app;
    private final AudioManager am;
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private Object focusRequest;       // android.media.AudioFocusRequest (API26+), disimpan sebagai Object
    private boolean foreground = false; // app sedang di layar depan (diatur MahjongApp lifecycle)
    private boolean focusLost = false;
    /**
     * current is the volume last applied to the player, and target is the level fadeStep moves it
     * toward.
     */
    private float current = 0f, target = 0f;

    private MusicManager(Context ctx) {
        this.app = ctx.getApplicationContext();
        this.am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized MusicManager get(Context ctx) {
        if (instance == null) instance = new MusicManager(ctx);
        return instance;
    }

    /** Dipanggil saat aplikasi masuk (true) atau keluar (false) dari layar depan. */
    public void setForeground(boolean fg) {
        foreground = fg;
        if (fg) focusLost = false; // kembali ke depan → coba pakai audio lagi
        apply();
    }

    /** Terapkan setelan volume + posisi app + fokus. */
    public void apply() {
        AudioPrefs p = AudioPrefs.load(app);
        target = p.musicVolume();
        // Musik hanya boleh main saat app di depan; selain itu dipudarkan lalu dijeda.
        boolean want = foreground && target > 0f && !focusLost;
        if (want) {
            ensurePlayer();
            // ensurePlayer leaves player null when the track cannot be prepared, so the app stays
            // silent instead of failing.
            if (player == null) return;
            // A stopped player restarts from silence and fades up. With a target of 0.5 that takes
            // 13 steps of 0.04, the last one only 0.02, for about half a second.
            if (!player.isPlaying()) {
                requestFocus();
                current = 0f;
                player.setVolume(0f, 0f);
                player.start();
            }
            fade();
        } else if (player != null && player.isPlaying()) {
            // target is forced to 0 here, overriding the saved volume, so the fade ends in a
            // pause.
            target = 0f;
            fade(); // pudar lalu pause (tanpa klik)
        }
    }

    private void ensurePlayer() {
        if (player != null) return;
        MediaPlayer mp = new MediaPlayer();
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.bgm)) {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            // prepare runs synchronously on the calling thread before the player is kept.
            mp.prepare();
            player = mp;
        } catch (Exception e) {
            mp.release();
            player = null; // audio opsional; gagal diabaikan
        }
    }

    private final Runnable fadeStep = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            float step = 0.04f;
            // Snaps to target once it is within one step, so the fade settles instead of
            // overshooting back and forth.
            if (Math.abs(target - current) <= step) current = target;
            else current += (target > current) ? step : -step;
            // A player in an invalid state ends the fade quietly instead of throwing on the main
            // thread.
            try {
                player.setVolume(current, current);
                if (current <= 0f && target <= 0f) {
                    if (player.isPlaying()) player.pause();   // berhenti TANPA klik
                    abandonFocus();
                    return;
                }
            } catch (IllegalStateException ise) { return; }
            // Reposts only while the target is not yet reached, so a finished fade leaves nothing
            // queued.
            if (current != target) main.postDelayed(this, 40);
        }
    };

    /**
     * Removing any queued step first keeps a single fade chain running, so calling fade repeatedly
     * never speeds it up.
     */
    private void fade() { main.removeCallbacks(fadeStep); main.post(fadeStep); }

    @SuppressWarnings("deprecation")
    private void requestFocus() {
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and reused, so abandonAudioFocusRequest releases the same
            // request that was granted; its callbacks arrive on the main handler.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(this, main)
                        .build();
            }
            am.requestAudioFocus((AudioFocusRequest) focusRequest);
        } else {
            am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonFocus() {
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) am.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
        } else {
            am.abandonAudioFocus(this);
        }
    }

    @Override public void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                // Loss pauses immediately without a fade. focusLost keeps apply from restarting
                // playback until focus returns or the app comes back to the foreground.
                focusLost = true;
                if (player != null && player.isPlaying()) player.pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusLost = false;
                // Restores the level that a duck lowered before apply resumes playback or fades
                // again.
                if (player != null) player.setVolume(current, current);
                apply();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking scales the current level to 30%, so a volume of 0.5 plays at 0.15 until
                // focus is regained.
                if (player != null) player.setVolume(current * 0.3f, current * 0.3f); // sementara diredam
                break;
        }
    }
}
