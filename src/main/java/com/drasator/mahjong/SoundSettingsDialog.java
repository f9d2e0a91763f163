/*
 * Shows a sound settings dialog whose switches and sliders edit one AudioPrefs loaded when it
 * opens. Each change saves it, has MusicManager apply it, updates which controls are enabled, and
 * notifies the optional callback. The reset button saves a fresh default AudioPrefs instead of the
 * edited one. icon reads the saved preferences to choose a muted or sounding symbol.
 */
package com.drasator.mahjong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Dialog pengaturan suara dengan slider & saklar. Menyimpan via {@link AudioPrefs}
 * + menerapkan ke {@link MusicManager}.
 */
public final class SoundSettingsDialog {
    /**
     * Receives the saved preferences after every change, or the new defaults after a reset.
     */
    public interface OnChanged { void changed(AudioPrefs p); }

    public static void show(Context ctx, OnChanged cb){
        final AudioPrefs p = AudioPrefs.load(ctx);
        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_sound, null);
        SwitchMaterial swMaster = v.findViewById(R.id.swMaster);
        SwitchMaterial swMusic = v.findViewById(R.id.swMusic);
        SwitchMaterial swSfx = v.findViewById(R.id.swSfx);
        SeekBar sbMusic = v.findViewById(R.id.sbMusic);
        SeekBar sbSfx = v.findViewById(R.id.sbSfx);
        TextView tvMusic = v.findViewById(R.id.tvMusicVol);
        TextView tvSfx = v.findViewById(R.id.tvSfxVol);

        // The widgets are filled before listeners are attached, so these starting values do not
        // trigger a save.
        swMaster.setChecked(p.master);
        swMusic.setChecked(p.music);
        swSfx.setChecked(p.sfx);
        sbMusic.setProgress(p.musicVol);
        sbSfx.setProgress(p.sfxVol);
        tvMusic.setText(p.musicVol + "%");
        tvSfx.setText(p.sfxVol + "%");

        // With master off, both switches and sliders are disabled and both groups are dimmed to
        // 0.45 alpha. Each slider also needs its own switch on.
        Runnable refresh = () -> {
            swMusic.setEnabled(p.master);
            swSfx.setEnabled(p.master);
            sbMusic.setEnabled(p.master && p.music);
            sbSfx.setEnabled(p.master && p.sfx);
            float a = p.master ? 1f : 0.45f;
            v.findViewById(R.id.groupMusic).setAlpha(a);
            v.findViewById(R.id.groupSfx).setAlpha(a);
        };
        // Order: save, apply to music, update enabled states, then notify. The callback therefore
        // sees preferences that are already stored.
        Runnable commit = () -> {
            p.save(ctx);
            MusicManager.get(ctx).apply();
            refresh.run();
            if (cb != null) cb.changed(p);
        };
        refresh.run();

        swMaster.setOnCheckedChangeListener((b, c) -> { p.master = c; commit.run(); });
        swMusic.setOnCheckedChangeListener((b, c) -> { p.music = c; commit.run(); });
        swSfx.setOnCheckedChangeListener((b, c) -> { p.sfx = c; commit.run(); });
        sbMusic.setOnSeekBarChangeListener(new SimpleSeek(val -> { p.musicVol = val; tvMusic.setText(val + "%"); commit.run(); }));
        sbSfx.setOnSeekBarChangeListener(new SimpleSeek(val -> { p.sfxVol = val; tvSfx.setText(val + "%"); commit.run(); }));

        new AlertDialog.Builder(ctx)
            .setTitle("⚙ Pengaturan Suara")
            .setView(v)
            .setPositiveButton("Selesai", null)
            .setNeutralButton("Atur ulang", (d, w) -> {
                // Reset saves a new default instance rather than p and passes that instance to the
                // callback.
                AudioPrefs def = new AudioPrefs(); def.save(ctx);
                MusicManager.get(ctx).apply();
                if (cb != null) cb.changed(def);
            })
            .show();
    }

    /** Ikon singkat status suara, mis. "🔊". */
    public static String icon(Context ctx){
        AudioPrefs p = AudioPrefs.load(ctx);
        // Muted when master is off or when both music and effects are off; volume levels are not
        // considered.
        return (!p.master || (!p.music && !p.sfx)) ? "🔇" : "🔊";
    }

    private interface IntCb { void on(int v); }

    private static final class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        private final IntCb cb;
        SimpleSeek(IntCb cb){ this.cb = cb; }
        /**
         * Only drags by the user are forwarded, so a programmatic setProgress does not save or
         * notify.
         */
        @Override public void onProgressChanged(SeekBar s, int val, boolean fromUser){ if (fromUser) cb.on(val); }
        @Override public void onStartTrackingTouch(SeekBar s){}
        @Override public void onStopTrackingTouch(SeekBar s){}
    }
}
