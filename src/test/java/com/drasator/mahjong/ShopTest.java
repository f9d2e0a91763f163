/*
 * Drives ShopActivity under Robolectric against the GameServer held by JobTest, signing in a new
 * user and checking what the wallet, mission, product, VIP and history views show. Each test
 * builds the activity through shop(), which waits until the first wallet answer has filled the
 * screen. Tests then click rows or dialog buttons and wait on toasts and texts, because server
 * calls answer asynchronously. The controller field links shop() to closeShop(), so every activity
 * a test builds is torn down afterwards. serve(...) lambdas set GameServer.Options fields before
 * sign-in, and the live-mode test reaches into the activity's billing manager to feed Play
 * purchases by hand.
 */
package com.drasator.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Shop overview, mission claim, reward ad, buying in each payment mode, history. */
public class ShopTest extends JobTest {

    /**
     * Holds the activity built last by shop(), so closeShop() can take it through pause, stop and
     * destroy; it stays null in a test that never opens the shop.
     */
    private ActivityController<ShopActivity> controller;

    /** Destroying the shop ends its billing connection, so no reconnect outlives the test. */
    @After public void closeShop() { if (controller != null) controller.pause().stop().destroy(); }

    private ShopActivity shop() {
        controller = Robolectric.buildActivity(ShopActivity.class).setup();
        ShopActivity s = controller.get();
        // Both conditions are needed: the refresh spinner stopping and the ticket count being
        // written together show that the first wallet answer has reached the views, so the asserts
        // that follow don't race the network call.
        await(() -> !((SwipeRefreshLayout) s.findViewById(R.id.swipe)).isRefreshing() && text(s, R.id.tvTickets).length() > 0);
        return s;
    }

    /**
     * Child i of the LinearLayout with id list, one per mission, product or VIP entry; rows are
     * read by position, so the asserts rely on the server's list order.
     */
    private static View row(ShopActivity s, int list, int i) { return ((LinearLayout) s.findViewById(list)).getChildAt(i); }

    private static String rowText(ShopActivity s, int list, int i, int id) {
        return ((TextView) row(s, list, i).findViewById(id)).getText().toString();
    }

    @Test public void overviewShowsWalletMissionsProductsAndVip() throws Exception {
        signIn("ani");
        ShopActivity s = shop();
        // A new account holds the 5 tickets of the sign-up bonus and 0 prestige; level = min(5,
        // 0/100 + 1) = 1, the first title, with level_pct 0, hence a progress bar at 0.
        assertEquals("🎫 5", text(s, R.id.tvTickets));
        assertEquals("🏆 0 Poin Prestasi · Lv 1 Pemula", text(s, R.id.tvPrestige));
        assertEquals(0, ((ProgressBar) s.findViewById(R.id.pbLevel)).getProgress());
        assertEquals("VIP Keluarga: tidak aktif", text(s, R.id.tvVip));
        assertEquals(View.VISIBLE, s.findViewById(R.id.tvDemo).getVisibility());
        assertEquals("▶ Tonton Iklan (+1 🎫) · 0/3", text(s, R.id.btnAd));
        // The wallet sends four missions, but only three rows are expected; the ad mission, with
        // max 3 claims, is counted on btnAd as 0/3 instead.
        assertEquals(3, ((LinearLayout) s.findViewById(R.id.listMissions)).getChildCount());
        assertEquals("Masuk hari ini", rowText(s, R.id.listMissions, 0, R.id.tvTitle));
        assertEquals("Hadiah +1 🎫 · 1/1", rowText(s, R.id.listMissions, 0, R.id.tvSub));
        // login_daily always has progress 1 against a target of 1, so it is full and claimable on
        // the first day; play_games needs 3 finished games, so it shows Belum and is disabled.
        assertEquals(100, ((ProgressBar) row(s, R.id.listMissions, 0).findViewById(R.id.pb)).getProgress());
        assertEquals("Ambil", rowText(s, R.id.listMissions, 0, R.id.btnAction));
        assertEquals("Belum", rowText(s, R.id.listMissions, 1, R.id.btnAction));
        assertFalse(row(s, R.id.listMissions, 1).findViewById(R.id.btnAction).isEnabled());
        assertEquals("🎫 10 Tiket Meja", rowText(s, R.id.listProducts, 0, R.id.tvTitle));
        // The per-ticket price is price / tickets: 10000 / 10 = 1000 here, and 40000 / 50 = 800
        // for the 50 pack, which is shown with its badge.
        assertEquals("1000 rupiah/tiket", rowText(s, R.id.listProducts, 0, R.id.tvSub));
        assertEquals("Rp10.000", rowText(s, R.id.listProducts, 0, R.id.btnAction));
        assertEquals("800 rupiah/tiket · Hemat 20%", rowText(s, R.id.listProducts, 1, R.id.tvSub));
        assertEquals("👑 VIP Keluarga 30 hari", rowText(s, R.id.listVip, 0, R.id.tvTitle));
        assertTrue(text(s, R.id.tvVipFeatures).startsWith("✔ Sewa tanpa tiket\n✔ Tema Emas eksklusif"));
    }

    @Test public void claimingAMissionAddsItsReward() throws Exception {
        signIn("ani");
        ShopActivity s = shop();
        // Claiming mission 0 adds its reward of 1, so 5 + 1 = 6 tickets; its claim count reaches
        // max_claims 1, so the row turns done and its button shows ✔, disabled.
        row(s, R.id.listMissions, 0).findViewById(R.id.btnAction).performClick();
        await(() -> "🎁 +1 Tiket Meja! Saldo: 6".equals(toast()));
        await(() -> text(s, R.id.tvTickets).equals("🎫 6"));
        assertEquals("✔", rowText(s, R.id.listMissions, 0, R.id.btnAction));
        assertFalse(row(s, R.id.listMissions, 0).findViewById(R.id.btnAction).isEnabled());
    }

    @Test public void rewardAdCountsDownThenPaysOneTicket() throws Exception {
        // One-second ads keep the test short; GameServer refuses ad_claim until that many
        // wall-clock seconds have passed since ad_start.
        serve(o -> o.adSeconds = 1);
        signIn("ani");
        ShopActivity s = shop();
        click(s, R.id.btnAd);
        assertFalse(s.findViewById(R.id.btnAd).isEnabled());
        await(() -> dialog() != null && dialog().isShowing());
        AlertDialog d = dialog();
        // Cancelling the first ad must give the button back without paying anything.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(s.findViewById(R.id.btnAd).isEnabled());

        click(s, R.id.btnAd);
        await(() -> dialog() != d && dialog().isShowing());
        AlertDialog ad = dialog();
        Button claim = ad.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(claim.isEnabled());
        // The real sleep lets the server's System.currentTimeMillis deadline pass, while idleFor
        // moves Robolectric's main-looper clock so the dialog's countdown ends and enables the
        // claim button. With only one of the two, the claim is either refused by the server or
        // still disabled.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(claim.isEnabled());
        assertEquals("✔ Iklan selesai. Ambil hadiah Anda.", message(ad));
        claim.performClick();
        await(() -> "📺 +1 Tiket Meja! Saldo: 6".equals(toast()));
        assertFalse(ad.isShowing());
        // One ad claimed today moves the counter to 1/3; GameServer stops ad rewards at 3 claims a
        // day.
        await(() -> text(s, R.id.btnAd).equals("▶ Tonton Iklan (+1 🎫) · 1/3"));
    }

    @Test public void demoPaymentCreditsAndCancelCancels() throws Exception {
        signIn("ani");
        ShopActivity s = shop();
        // In demo mode the tap creates an order on the server. Order codes come from the server's
        // running counter, so ORD-00001 holds only if no order was made on this server before.
        row(s, R.id.listProducts, 0).findViewById(R.id.btnAction).performClick();
        await(() -> dialog() != null && dialog().isShowing());
        assertTrue(message(dialog()).startsWith("10 Tiket Meja\nTotal: Rp10.000\nNo. pesanan: ORD-00001"));
        // Confirming calls order_demo_pay, which marks the order lunas and credits 10 tickets: 5 +
        // 10 = 15.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> "✔ 10 Tiket Meja berhasil (DEMO).".equals(toast()));
        await(() -> text(s, R.id.tvTickets).equals("🎫 15"));

        // Each dialog is kept so that the next await can tell a newly opened dialog from the one
        // already showing.
        AlertDialog first = dialog();
        row(s, R.id.listVip, 0).findViewById(R.id.btnAction).performClick();
        await(() -> dialog() != first && dialog().isShowing());
        // Declining the VIP order cancels it on the server, which records it as batal and credits
        // nothing.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);

        AlertDialog second = dialog();
        click(s, R.id.btnHistory);
        await(() -> dialog() != second);
        String h = message(dialog());
        // Both orders appear with their states, and the ledger holds the demo purchase and the
        // sign-up bonus; contains() is used because both lists run newest first and carry
        // timestamps.
        assertTrue(h, h.contains("VIP Keluarga 30 hari  Rp30.000  [batal]\n"));
        assertTrue(h, h.contains("10 Tiket Meja  Rp10.000  [lunas]\n"));
        assertTrue(h, h.contains("+10 🎫  Pembelian 10 Tiket Meja (demo)\n"));
        assertTrue(h, h.contains("+5 🎫  Hadiah pendaftaran"));
    }

    @Test public void historyWithoutOrdersSaysSo() throws Exception {
        String token = signIn("ani");
        // Renting a standard table costs 1 ticket. Each setting and the theme must be a value that
        // table type allows, or the server refuses with 400 and no ledger entry is made.
        call("room_create", token, new JSONObject().put("table_type", "standar").put("theme", "klasik")
                .put("settings", new JSONObject().put("min_fan", 0).put("rounds", 1).put("turn_time", 15)));
        ShopActivity s = shop();
        click(s, R.id.btnHistory);
        await(() -> dialog() != null);
        String h = message(dialog());
        // No order was ever made, so the purchase section is empty while the balance history
        // already holds the rent.
        assertTrue(h, h.startsWith("PEMBELIAN\n— belum ada —\n\nRIWAYAT SALDO\n"));
        assertTrue(h, h.contains("-1 🎫  Sewa Meja Standar\n"));
    }

    @Test public void webModeSendsBuyersToTheWebsite() throws Exception {
        serve(o -> o.paymentMode = "web");
        signIn("ani");
        ShopActivity s = shop();
        // In web mode the server refuses direct orders, so the tap only explains this and offers
        // the wallet's web_url.
        row(s, R.id.listProducts, 0).findViewById(R.id.btnAction).performClick();
        assertTrue(message(dialog()).endsWith("Kunjungi Website Resmi:\nhttps://mahjong.example/beli"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an intent whose data is that URL.
        assertEquals("https://mahjong.example/beli", nextStarted().getDataString());
    }

    /**
     * Builds the Purchase that the billing library would deliver, from the JSON form it parses;
     * only productId and purchaseToken vary between calls.
     */
    private static Purchase purchase(String product, String token) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.0001").put("packageName", "com.drasator.mahjong")
                .put("productId", product).put("purchaseTime", 1).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false).toString(), "sig");
    }

    @Test public void liveModeVerifiesPlayPurchasesWithTheServer() throws Exception {
        serve(o -> o.paymentMode = "live");
        signIn("ani");
        ShopActivity s = shop();
        // Robolectric has no Play billing service, so the connection fails at once and the
        // activity reports it in a toast.
        await(() -> toast() != null);
        assertEquals("Google Play Billing tidak tersedia (Billing service unavailable on device.).", toast());
        assertEquals(View.GONE, s.findViewById(R.id.tvDemo).getVisibility());
        // Live mode shows price_play, 12000 for the 10-ticket pack, in place of the demo price of
        // 10000.
        assertEquals("Rp12.000", rowText(s, R.id.listProducts, 0, R.id.btnAction));
        row(s, R.id.listProducts, 0).findViewById(R.id.btnAction).performClick();
        assertTrue(message(dialog()).startsWith("Selama masa publikasi Google Play"));

        // billing is private, so reflection fetches the activity's BillingManager in order to call
        // onPurchasesUpdated as Play would after a purchase.
        Field f = ShopActivity.class.getDeclaredField("billing");
        f.setAccessible(true);
        BillingManager billing = (BillingManager) f.get(s);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase("tiket_10", "tok-1")));
        // tok-1 is not yet marked paid, so play_verify answers 402 and no tickets are added. The
        // token is also not recorded as used, which lets the same token succeed below.
        await(() -> toast().startsWith("Verifikasi pembelian gagal: Pembayaran Google Play belum terverifikasi."));
        assertEquals("🎫 5", text(s, R.id.tvTickets));

        // Marking both tokens paid at once lets the VIP purchase below verify without another
        // step.
        server.markPlayPaid("tok-1");
        server.markPlayPaid("tok-2");
        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase("tiket_10", "tok-1")));
        // Acknowledging reconnects the billing client, whose "unavailable" toast may follow this one.
        await(() -> ShadowToast.showedToast("✔ 10 Tiket Meja berhasil masuk ke akun."));
        await(() -> text(s, R.id.tvTickets).equals("🎫 15"));
        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase("vip_bulanan", "tok-2")));
        // The VIP product adds 30 days counted from today, because the account had no active VIP.
        await(() -> text(s, R.id.tvVip).startsWith("👑 VIP Keluarga aktif s/d "));
    }
}
