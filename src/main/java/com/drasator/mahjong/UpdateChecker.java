/*
 * Asks the server whether a newer app build exists and shows an optional or mandatory update
 * dialog. Static state is shared across activities: isChecked limits plain check calls to one
 * successful response per process, and isForceShowing stops onServerForce from stacking a second
 * forced dialog. currentActivityRef tracks the foreground activity and stays correct only if
 * activities call onResumed and onPaused. check compares the installed versionCode with the
 * server's fields, onServerForce handles a forced-update payload passed in from elsewhere, and
 * both end in showDialog.
 */
package com.drasator.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Pemeriksa pembaruan aplikasi dan dialog pembaruan (opsional / wajib).
 */
public final class UpdateChecker {

    /**
     * Set only after a response whose ok flag is not false; failed or rejected checks leave it
     * false so a later check tries again.
     */
    private static boolean isChecked = false;
    private static boolean isForceShowing = false;
    /**
     * Weak, so the registered activity can still be collected after it is gone.
     */
    private static WeakReference<Activity> currentActivityRef;

    /** Ambil versionCode aplikasi dari manifest. */
    public static int versionCode(Context ctx) {
        // A null context or a failed package lookup both give 1.
        if (ctx == null) return 1;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // On Android 9 and later the long version code is cast to int, keeping its low 32
            // bits; older versions read the deprecated int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) pInfo.getLongVersionCode()
                    : pInfo.versionCode;
        } catch (Exception e) {
            return 1;
        }
    }

    /** Ambil versionName aplikasi dari manifest. */
    public static String versionName(Context ctx) {
        if (ctx == null) return "1.0";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionName != null ? pInfo.versionName : "1.0";
        } catch (Exception e) {
            return "1.0";
        }
    }

    /** Mendaftarkan Activity yang sedang aktif untuk menampilkan dialog pembaruan wajib. */
    public static void onResumed(Activity activity) {
        if (activity == null) return;
        // Each resume replaces the previous registration.
        currentActivityRef = new WeakReference<>(activity);
    }

    /** Melepaskan referensi Activity yang dijeda. */
    public static void onPaused(Activity activity) {
        // Clears only if the paused activity is the one registered, so if B resumes before A
        // pauses, A's pause leaves B in place.
        if (currentActivityRef != null && currentActivityRef.get() == activity) {
            currentActivityRef.clear();
        }
    }

    /** Mendapatkan Activity yang sedang aktif di layar (foreground). */
    public static Activity getCurrentActivity() {
        return currentActivityRef != null ? currentActivityRef.get() : null;
    }

    /** Menampilkan dialog pembaruan wajib atas perintah server di Activity yang sedang aktif. */
    public static void onServerForce(JSONObject j) {
        Activity act = getCurrentActivity();
        // With no live foreground activity, or while a forced dialog is up, the request is
        // dropped, not queued.
        if (act == null || act.isFinishing() || isForceShowing) return;

        act.runOnUiThread(() -> {
            String latestName = j.optString("latest_name", "terbaru");
            // Notes fall back to the server's error text, then to a fixed message.
            String notes = j.optString("notes", j.optString("error", "Versi aplikasi Anda sudah tidak didukung."));
            String downloadUrl = j.optString("download_url", "https://download.example/");
            showDialog(act, true, latestName, notes, downloadUrl);
        });
    }

    /** Memanggil endpoint update_check dari server (sekali saja). */
    public static void check(Activity activity, ApiClient api) {
        check(activity, api, false);
    }

    /** Memanggil endpoint update_check; forceRecheck melewati penjaga pengecekan sekali. */
    public static void check(Activity activity, ApiClient api, boolean forceRecheck) {
        if (activity == null || activity.isFinishing()) return;
        // forceRecheck skips the one-check guard; without it, a check after a successful response
        // does nothing.
        if (isChecked && !forceRecheck) return;

        // Read once before the request and captured by the callback for comparison.
        final int myCode = versionCode(activity);
        final String myName = versionName(activity);

        api.get("action=update_check", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject j) {
                // The activity may have finished while the request was in flight.
                if (activity.isFinishing()) return;
                // A missing ok field is treated as true.
                if (!j.optBoolean("ok", true)) return;

                isChecked = true;

                // Missing fields default to the installed values, so absent data never signals an
                // update.
                int latestCode = j.optInt("latest_code", myCode);
                String latestName = j.optString("latest_name", myName);
                int minCode = j.optInt("min_code", 0);
                String notes = j.optString("notes", "");
                String updateType = j.optString("update", "none");
                String downloadUrl = j.optString("download_url", "https://download.example/");

                // Wajib bila server memaksa atau versi ini di bawah min_code.
                boolean isForce = "force".equalsIgnoreCase(updateType) || (minCode > 0 && myCode < minCode);
                // Example: latest_code 6 over installed 5 makes it optional; force is tested
                // first, so it takes precedence.
                boolean isOptional = "optional".equalsIgnoreCase(updateType) || latestCode > myCode;

                if (isForce) {
                    showDialog(activity, true, latestName, notes, downloadUrl);
                } else if (isOptional) {
                    showDialog(activity, false, latestName, notes, downloadUrl);
                }
            }

            @Override
            public void onError(String message, int status) {
                // Gagal memeriksa: abaikan.
            }
        });
    }

    /** Menampilkan dialog pembaruan; bila force, dialog tidak bisa dibatalkan. */
    public static void showDialog(Activity activity, boolean force, String latestName, String notes, String downloadUrl) {
        if (activity == null || activity.isFinishing()) return;
        if (force) {
            // Set before showing and reset when the dialog is dismissed, so onServerForce will
            // not stack a second forced dialog.
            isForceShowing = true;
        }

        String title = force ? "🚀 Pembaruan Wajib Diperlukan" : "🎉 Pembaruan Aplikasi Tersedia";
        StringBuilder msg = new StringBuilder();
        msg.append("Tersedia versi aplikasi terbaru (v").append(latestName).append(").\n");
        // Null or blank notes leave out the notes section entirely.
        if (notes != null && !notes.trim().isEmpty()) {
            msg.append("\nCatatan Pembaruan:\n").append(notes.trim()).append("\n");
        }
        msg.append("\nSilakan unduh pembaruan untuk melanjutkan.");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg.toString())
                .setCancelable(!force) // tidak bisa dibatalkan bila mode force
                .setPositiveButton("📥 Unduh Pembaruan", (d, w) -> {
                    try {
                        // An empty or null URL falls back to the default download page; if no app
                        // can open it, the exception becomes a toast.
                        String url = (downloadUrl != null && !downloadUrl.isEmpty())
                                ? downloadUrl
                                : "https://download.example/";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Gagal membuka browser.", Toast.LENGTH_SHORT).show();
                    }
                    if (force) {
                        // Runs after the open attempt even if opening the URL failed.
                        activity.finish(); // tutup Activity pada pembaruan wajib
                    }
                });

        if (!force) {
            // Optional dialogs get a dismiss button and never touch isForceShowing.
            builder.setNegativeButton("Nanti Saja", null);
        } else {
            builder.setOnDismissListener(d -> isForceShowing = false);
        }

        builder.show();
    }
}
