/*
 * Points SecureStore at the loopback server on the port system property, launches whichever
 * activity the launcher intent resolves to, idles its main looper for a while, and prints the
 * visible view tree.
 */
package com.drasator.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasator.mahjong.standin.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not part of the test suite): runs the app in its host, Robolectric, against the game
 * server on this machine, and prints what the first screen shows.
 * {@code mvn -q test -Dtest=StartApp -Dport=8080}
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test public void start() throws Exception {
        // SecureStore keeps its keys in the AndroidKeyStore provider, which must be registered
        // before the first SecureStore is built.
        AndroidKeyStoreStandIn.install();
        MahjongApp app = (MahjongApp) RuntimeEnvironment.getApplication();
        new SecureStore(app).setServer("http://127.0.0.1:" + System.getProperty("port", "8080") + "/");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        Activity a = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class)).setup().get();
        // About two seconds of idling and sleeping, so that replies from the server, which arrive
        // off the main thread, get posted back and drawn before printing.
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("== " + a.getClass().getSimpleName() + " (server " + new SecureStore(app).getServer() + ")");
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // An invisible view hides its whole subtree, so the walk stops here.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is tested before TextView because it is a TextView; it prints its hint and
        // content together.
        if (v instanceof EditText) System.out.println("[" + ((EditText) v).getHint() + ": " + ((EditText) v).getText() + "]");
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) System.out.println("[gambar]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
