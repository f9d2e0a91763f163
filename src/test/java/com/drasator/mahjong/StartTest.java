/*
 * Checks under Robolectric that the launcher intent resolves to LoginActivity and that the login
 * form first shows the login fields and a captcha. It then checks that, once signIn has stored a
 * session, a new LoginActivity finishes itself and starts LobbyActivity.
 */
package com.drasator.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app starts on the login form; a stored session goes straight to the lobby. */
public class StartTest extends JobTest {

    @Test public void launcherOpensLoginFormAndStoredSessionOpensLobby() throws Exception {
        assertTrue(app instanceof MahjongApp);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), ri.activityInfo.name);

        LoginActivity login = launch(LoginActivity.class);
        assertEquals("Masuk", text(login, R.id.tvTitle));
        assertEquals(View.GONE, login.findViewById(R.id.tilEmail).getVisibility());
        assertNotNull(login.findViewById(R.id.etCaptcha));
        // A captcha comes either as a text question or as an image, so either view being shown
        // means one has loaded.
        await(() -> login.findViewById(R.id.tvCaptchaQ).getVisibility() == View.VISIBLE
                || login.findViewById(R.id.ivCaptcha).getVisibility() == View.VISIBLE);

        signIn("ani");
        // finish() in onCreate: Android runs no further lifecycle steps, so only create it.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(LobbyActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
