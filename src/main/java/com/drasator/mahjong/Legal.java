package com.drasator.mahjong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Tautan halaman legal &amp; penghapusan akun yang disajikan server yang dituju pemain ini;
 * alamatnya adalah alamat server ditambah nama halaman per topik.
 */
public final class Legal {
    public static final String PRIVACY = "kebijakan-privasi";
    public static final String TERMS   = "syarat-ketentuan";

    /** Halaman hapus-akun &amp; data. */
    public static final String DELETE  = "hapus-akun";

    private Legal() {}

    /** Buka halaman (per topik) di browser eksternal; tanpa browser, tampilkan pesan berisi alamatnya. */
    public static void open(Context ctx, String page) {
        // No separator is added, so the server address must end with "/" for the page to become a
        // path.
        String url = new SecureStore(ctx).getServer() + page;
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Toast.makeText(ctx, "Tidak ada browser untuk membuka " + url, Toast.LENGTH_LONG).show();
        }
    }
}
