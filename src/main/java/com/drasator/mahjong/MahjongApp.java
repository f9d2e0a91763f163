package com.drasator.mahjong;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Musik dikendalikan lewat ActivityLifecycleCallbacks untuk seluruh Activity: dimainkan
 * hanya saat aplikasi di layar depan, dipudarkan lalu dijeda saat masuk latar belakang
 * (MusicManager.setForeground).
 */
public class MahjongApp extends Application {

    private int started = 0; // jumlah Activity yang sedang tampil (>0 = foreground)

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) {
                // Music is switched on only on the 0 to 1 transition, so moving between activities
                // does not restart it.
                if (started++ == 0) MusicManager.get(MahjongApp.this).setForeground(true);
            }
            @Override public void onActivityStopped(Activity a) {
                // The count is clamped at 0 so an unmatched stop cannot drive it negative.
                if (--started <= 0) {
                    started = 0;
                    // Pergantian konfigurasi (mis. rotasi) bukan keluar dari layar depan.
                    if (!a.isChangingConfigurations()) MusicManager.get(MahjongApp.this).setForeground(false);
                }
            }
            // UpdateChecker is told about every resume and pause of any activity.
            @Override public void onActivityResumed(Activity a) { UpdateChecker.onResumed(a); }
            @Override public void onActivityPaused(Activity a) { UpdateChecker.onPaused(a); }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }
}
