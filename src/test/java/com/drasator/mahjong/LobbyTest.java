/*
 * Tests the lobby and the screens reached from it, each test signed in through signIn, so the
 * lobby opens without the login UI. Other players' moves (making tables, quick practice, whole
 * games) are made with call against the same server, then the lobby is refreshed or relaunched to
 * show them. When the lobby opens a table, the test takes the "code" extra from the started
 * TableActivity intent and asks the server's state action about that code to check what was sent.
 */
package com.drasator.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

/** Lobby overview, practice, rent, join, menu, stats, sound settings, music. */
public class LobbyTest extends JobTest {

    private LobbyActivity lobby() {
        LobbyActivity l = launch(LobbyActivity.class);
        // The first load is done once the swipe layout has stopped refreshing and the wallet text
        // is filled in.
        await(() -> !((SwipeRefreshLayout) l.findViewById(R.id.swipe)).isRefreshing() && text(l, R.id.tvWallet).length() > 0);
        return l;
    }

    private String open(Intent i) {
        // Fails unless the intent targets TableActivity, then returns the table code it carries.
        assertEquals(TableActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("code");
    }

    /** Waits for the server's answer to open the table, and returns the table's code. */
    private String openedTable() {
        // A one-element array lets the lambda keep the intent it popped, since nextStarted
        // consumes it.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);
        return open(started[0]);
    }

    /**
     * A fresh account shows zero stats, 5 tickets, level 1, one mission reward, no own tables and
     * the empty public-list note.
     */
    @Test public void overviewShowsWalletTablesAndRefreshes() throws Exception {
        String token = signIn("ani");
        LobbyActivity l = lobby();
        assertEquals("Halo, Ibu ani 👋", text(l, R.id.tvHello));
        await(() -> text(l, R.id.tvStats).equals("Main 0 · Juara 0 · Hu 0 · Fan max 0"));
        assertEquals("🎫 5 Tiket Meja", text(l, R.id.tvWallet));
        assertEquals("🏆 0 Poin Prestasi · Lv 1 Pemula", text(l, R.id.tvLevel));
        assertEquals("🎁 1 hadiah misi siap diambil di Toko", text(l, R.id.tvMissionHint));
        assertEquals(View.GONE, l.findViewById(R.id.cardMine).getVisibility());
        assertEquals(View.VISIBLE, l.findViewById(R.id.tvNoPublic).getVisibility());

        String other = register("bayu", "rahasia123");
        call("room_create", other, new JSONObject().put("table_type", "standar").put("name", "Meja Bayu")
                .put("theme", "klasik").put("settings", new JSONObject().put("min_fan", 1).put("rounds", 1).put("turn_time", 25)));
        call("room_quick", token, new JSONObject());
        // The refresh listener is reached through SwipeRefreshLayout's private field and called
        // directly, because setRefreshing does not call onRefresh.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(l.findViewById(R.id.swipe))).onRefresh();
        LinearLayout pub = l.findViewById(R.id.listPublic), mine = l.findViewById(R.id.listMine);
        // One public table from the other player and one practice table of this player's own.
        await(() -> pub.getChildCount() == 1 && mine.getChildCount() == 1);
        assertEquals(View.GONE, l.findViewById(R.id.tvNoPublic).getVisibility());
        assertEquals("Meja Bayu", ((TextView) pub.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // The sub line joins the owner's display name, the table type and the time left; the badge
        // counts taken seats out of 4.
        assertEquals("oleh Ibu bayu · Meja Standar · sisa 1 jam",
                ((TextView) pub.getChildAt(0).findViewById(R.id.tvSub)).getText().toString());
        assertEquals("1/4", ((TextView) pub.getChildAt(0).findViewById(R.id.tvBadge)).getText().toString());
        assertEquals("Latihan vs bot", ((TextView) mine.getChildAt(0).findViewById(R.id.tvSub)).getText().toString());
        assertEquals("Bermain", ((TextView) mine.getChildAt(0).findViewById(R.id.tvBadge)).getText().toString());
    }

    @Test public void expiredSessionReturnsToLogin() throws Exception {
        // The token is ended on the server before the lobby opens, so its first request is
        // refused; the lobby then clears the token, toasts, starts the login screen and finishes.
        call("logout", signIn("ani"), new JSONObject());
        LobbyActivity l = launch(LobbyActivity.class);
        await(l::isFinishing);
        assertEquals("Sesi berakhir, silakan login kembali.", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(new SecureStore(app).getToken());
    }

    /**
     * The practice dialog starts at the beginner level; the level and hints chosen reach the
     * room's settings, and reopening the dialog shows the last choices.
     */
    @Test public void quickPracticeRemembersTheDialogAndOpensTheTable() throws Exception {
        String token = signIn("ani");
        LobbyActivity l = lobby();
        click(l, R.id.btnQuick);
        AlertDialog d = dialog();
        assertTrue(((RadioButton) d.findViewById(R.id.rbPemula)).isChecked());
        ((RadioGroup) d.findViewById(R.id.rgLevel)).check(R.id.rbMahir);
        ((SwitchMaterial) d.findViewById(R.id.swHints)).setChecked(false);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The code is appended to the action, giving the query "state&code=" plus the table code.
        JSONObject settings = call("state&code=" + openedTable(), token, null).getJSONObject("room").getJSONObject("settings");
        assertEquals("mahir", settings.getString("bot_level"));
        assertFalse(settings.getBoolean("hints"));

        click(l, R.id.btnQuick);
        assertTrue(((RadioButton) dialog().findViewById(R.id.rbMahir)).isChecked());
        assertFalse(((SwitchMaterial) dialog().findViewById(R.id.swHints)).isChecked());
    }

    /**
     * The first type offers two round options; picking the second type rebuilds the lists to three
     * options, with full four rounds and the Merah Imlek theme at index 2.
     */
    @Test public void rentDialogFollowsTheChosenTableAndSendsItsSettings() throws Exception {
        String token = signIn("ani");
        LobbyActivity l = lobby();
        click(l, R.id.btnCreate);
        AlertDialog d = dialog();
        RadioGroup rg = d.findViewById(R.id.rgType);
        assertEquals(3, rg.getChildCount());
        assertFalse(rg.getChildAt(2).isEnabled()); // VIP-only, and this player is no VIP
        assertEquals(2, ((Spinner) d.findViewById(R.id.spRounds)).getCount());
        ((RadioButton) rg.getChildAt(1)).setChecked(true);
        Spinner rounds = d.findViewById(R.id.spRounds), theme = d.findViewById(R.id.spTheme);
        assertEquals(3, rounds.getCount());
        assertEquals("4 putaran (penuh)", rounds.getItemAtPosition(2));
        assertEquals("Merah Imlek", theme.getItemAtPosition(2));
        rounds.setSelection(2);
        theme.setSelection(2);
        ((EditText) d.findViewById(R.id.etRoomName)).setText("Arisan");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The room state on the server shows what the dialog sent: name, type, theme, four rounds
        // and a 25-second turn.
        JSONObject room = call("state&code=" + openedTable(), token, null).getJSONObject("room");
        assertEquals("Arisan", room.getString("name"));
        assertEquals("keluarga", room.getString("table_type"));
        assertEquals("merah", room.getString("theme"));
        assertEquals(4, room.getJSONObject("settings").getInt("rounds"));
        assertEquals(25, room.getJSONObject("settings").getInt("turn_time"));
    }

    /**
     * Five tables made over HTTP spend all five starting tickets, so renting one more is refused
     * with a need of 1 and a balance of 0, and the dialog's positive button leads to ShopActivity.
     */
    @Test public void tooFewTicketsOffersTheShop() throws Exception {
        String token = signIn("ani");
        for (int i = 0; i < 5; i++)
            call("room_create", token, new JSONObject().put("table_type", "standar").put("theme", "klasik")
                    .put("settings", new JSONObject().put("min_fan", 0).put("rounds", 1).put("turn_time", 15)));
        LobbyActivity l = lobby();
        click(l, R.id.btnCreate);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message(dialog()).startsWith("Tiket tidak cukup: perlu 1, saldo 0."));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ShopActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * A 4-character code is rejected locally; a lower-case code opens the same table, and joining
     * puts this player in seat 1 of the other player's table.
     */
    @Test public void joinByCodePublicTableOrOwnTable() throws Exception {
        String token = signIn("ani"), other = register("bayu", "rahasia123");
        String code = call("room_create", other, new JSONObject().put("table_type", "standar").put("theme", "klasik")
                .put("settings", new JSONObject().put("min_fan", 1).put("rounds", 1).put("turn_time", 25))).getString("code");
        String practice = call("room_quick", token, new JSONObject()).getString("code");
        LobbyActivity l = lobby();
        type(l, R.id.etCode, "AB12");
        click(l, R.id.btnJoin);
        assertEquals("Kode meja harus 6 karakter.", toast());
        type(l, R.id.etCode, code.toLowerCase());
        click(l, R.id.btnJoin);
        assertEquals(code, openedTable());
        assertEquals(1, call("state&code=" + code, token, null).getInt("me"));

        LinearLayout pub = l.findViewById(R.id.listPublic), mine = l.findViewById(R.id.listMine);
        // Own tables are only required to be non-empty, since after joining, the joined table may
        // be listed there too.
        await(() -> pub.getChildCount() == 1 && mine.getChildCount() > 0);
        pub.getChildAt(0).performClick();
        assertEquals(code, openedTable());
        mine.getChildAt(0).performClick();
        // No await here, so tapping an own table starts TableActivity at once, without a server
        // round trip.
        assertEquals(practice, open(nextStarted()));
    }

    /**
     * Opens the popup menu and calls its listener for the item whose title matches exactly; an
     * unknown title does nothing.
     */
    private void menu(LobbyActivity l, String item) {
        click(l, R.id.btnMenu);
        android.widget.PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++)
            if (pm.getMenu().getItem(i).getTitle().toString().equals(item))
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
    }

    /**
     * Logging out ends the session on the server too, so "me" answers not ok. In the
     * delete-account dialog the password field comes first and the confirm word second, both under
     * one LinearLayout.
     */
    @Test public void menuLogoutAndDeleteAccountReturnToLogin() throws Exception {
        String token = signIn("ani");
        LobbyActivity l = lobby();
        menu(l, "Syarat & Ketentuan");
        assertEquals(server.base() + "syarat-ketentuan", nextStarted().getDataString());
        menu(l, "Keluar");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(l::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(new SecureStore(app).getToken());
        assertFalse(call("me", token, null).getBoolean("ok"));

        signIn("budi");
        LobbyActivity l2 = lobby();
        menu(l2, "Hapus Akun");
        AlertDialog d = dialog();
        LinearLayout box = (LinearLayout) find(d.getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) box.getChildAt(0)).setText("salah123");
        ((EditText) box.getChildAt(1)).setText("HAPUS");
        press(d, DialogInterface.BUTTON_POSITIVE);
        await(() -> "Password salah.".equals(toast()));
        menu(l2, "Hapus Akun");
        d = dialog();
        box = (LinearLayout) find(d.getWindow().getDecorView(), EditText.class).getParent();
        ((EditText) box.getChildAt(0)).setText("rahasia123");
        ((EditText) box.getChildAt(1)).setText(" HAPUS ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        await(l2::isFinishing);
        assertEquals("Akun telah dihapus.", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(new SecureStore(app).getToken());
    }

    /** Plays a practice table to its end, as the table page would. */
    private void playPractice(String token) throws Exception {
        // Plays by polling state up to 300 times and returns once the room is no longer "playing":
        // it declares hu when offered, otherwise draws, otherwise discards.
        String code = call("room_quick", token, new JSONObject()).getString("code");
        for (int i = 0; i < 300; i++) {
            JSONObject st = call("state&code=" + code, token, null);
            if (!"playing".equals(st.getJSONObject("room").getString("status"))) return;
            String acts = st.getJSONArray("actions").toString();
            JSONArray hand = st.getJSONArray("hand");
            JSONObject move = new JSONObject().put("code", code).put("type",
                    acts.contains("hu") ? "hu" : acts.contains("draw") ? "draw" : "discard");
            // Only a discard carries a tile: the server's hint when there is one, otherwise the
            // last tile in the hand.
            if (acts.contains("\"discard\"") && !acts.contains("hu"))
                move.put("tile", st.isNull("hint") ? hand.getString(hand.length() - 1) : st.getString("hint"));
            call("act", token, move);
        }
        throw new AssertionError("the practice game did not end");
    }

    /**
     * Two players each finish one practice game; the leaderboard's two rows are checked against
     * the server's own leaderboard order and values, with the signed-in player's row marked.
     */
    @Test public void statsShowLeaderboardAndHistory() throws Exception {
        String token = signIn("ani");
        playPractice(token);
        playPractice(register("bayu", "rahasia123"));
        StatsActivity s = launch(StatsActivity.class, new Intent(app, StatsActivity.class).putExtra("mode", "leaderboard"));
        ListView list = s.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("🏆 Papan Peringkat", text(s, R.id.tvTitle));
        assertEquals("Peringkat berdasarkan total poin", text(s, R.id.tvSummary));
        JSONArray rows = call("leaderboard", token, null).getJSONArray("rows");
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            JSONObject r = rows.getJSONObject(i);
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.tvRank)).getText().toString());
            assertEquals(r.getString("name") + ("ani".equals(r.getString("username")) ? "  (Anda)" : ""),
                    ((TextView) row.findViewById(R.id.tvMain)).getText().toString());
            scoreShown(row, r.getInt("total_score"));
        }

        StatsActivity h = launch(StatsActivity.class, new Intent(app, StatsActivity.class).putExtra("mode", "history"));
        ListView hl = h.findViewById(R.id.list);
        await(() -> hl.getAdapter().getCount() == 1);
        JSONObject mine = call("history", token, null);
        JSONObject st = mine.getJSONObject("stats"), r = mine.getJSONArray("rows").getJSONObject(0);
        assertEquals("Main 1 · Juara " + st.getInt("wins") + " · Hu " + st.getInt("hu") + " · Total poin "
                + st.getInt("total_score"), text(h, R.id.tvSummary));
        View row = hl.getAdapter().getView(0, null, hl);
        // The array is indexed by rank_pos, so 1 to 3 show medals and 4 shows the digit; for
        // example, rank_pos 2 picks the second medal, and index 0 is never used.
        assertEquals(new String[]{"", "🥇", "🥈", "🥉", "4"}[r.getInt("rank_pos")],
                ((TextView) row.findViewById(R.id.tvRank)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvSub)).getText().toString().contains("1 ronde"));
        scoreShown(row, r.getInt("score"));
    }

    /**
     * Positive scores get a "+" and negatives keep their own minus; only scores below zero are
     * red. For example, 0 shows as "0" in green.
     */
    private static void scoreShown(View row, int pts) {
        TextView score = row.findViewById(R.id.tvScore);
        assertEquals((pts > 0 ? "+" : "") + pts, score.getText().toString());
        assertEquals(Color.parseColor(pts < 0 ? "#FF9A9A" : "#7EE2B0"), score.getCurrentTextColor());
    }

    /**
     * Every change in the sound dialog is saved at once: sfx off from the login screen, the music
     * slider at 70, and master off, which also disables the music switch and mutes the lobby icon.
     */
    @Test public void soundSettingsSaveAtOnceAndTheLobbyIconFollows() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tvSound);
        ((SwitchMaterial) dialog().findViewById(R.id.swSfx)).setChecked(false);
        assertFalse(AudioPrefs.load(app).sfx);
        signIn("ani");
        LobbyActivity l = lobby();
        assertEquals("🔊", ((TextView) l.findViewById(R.id.btnSound)).getText().toString());
        click(l, R.id.btnSound);
        AlertDialog d = dialog();
        SeekBar music = d.findViewById(R.id.sbMusic);
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, 70, true);
        assertEquals("70%", ((TextView) d.findViewById(R.id.tvMusicVol)).getText().toString());
        assertEquals(70, AudioPrefs.load(app).musicVol);
        ((SwitchMaterial) d.findViewById(R.id.swMaster)).setChecked(false);
        assertFalse(AudioPrefs.load(app).master);
        assertFalse(d.findViewById(R.id.swMusic).isEnabled());
        assertEquals("🔇", ((TextView) l.findViewById(R.id.btnSound)).getText().toString());
        // The neutral button restores the defaults, with master on and music at 40, and the lobby
        // icon follows.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        AudioPrefs p = AudioPrefs.load(app);
        assertTrue(p.master);
        assertEquals(40, p.musicVol);
        assertEquals("🔊", ((TextView) l.findViewById(R.id.btnSound)).getText().toString());
    }

    private MediaPlayer player() throws Exception {
        // Reads the private player field of the MusicManager singleton.
        Field f = MusicManager.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(MusicManager.get(app));
    }

    @Test public void musicPlaysInFrontFadesAndFollowsFocus() throws Exception {
        // Gives every media source a 1000 ms length so the shadow player can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        Looper main = Looper.getMainLooper();
        // Two seconds of looper time let the fade-in finish, leaving the left volume at 0.16.
        shadowOf(main).idleFor(Duration.ofSeconds(2));
        MediaPlayer mp = player();
        assertTrue(mp.isPlaying());
        assertEquals(0.16f, shadowOf(mp).getLeftVolume(), 0.001f);

        MusicManager.get(app).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking drops the volume to 0.048, which is 0.3 times the 0.16 level.
        assertEquals(0.048f, shadowOf(mp).getLeftVolume(), 0.001f);
        MusicManager.get(app).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(mp.isPlaying());
        // After a full loss paused it, regaining focus resumes play once the looper runs.
        MusicManager.get(app).onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(main).idleFor(Duration.ofSeconds(2));
        assertTrue(mp.isPlaying());

        c.pause().stop();
        // Stopping the activity fades the volume to 0 and pauses the player; starting it again
        // resumes play.
        shadowOf(main).idleFor(Duration.ofSeconds(2));
        assertFalse(mp.isPlaying());
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0.001f);
        c.start();
        shadowOf(main).idleFor(Duration.ofSeconds(2));
        assertTrue(mp.isPlaying());
    }
}
