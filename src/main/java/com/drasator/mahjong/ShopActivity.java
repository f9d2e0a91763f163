/*
 * Fetches the wallet JSON from the server and renders it: tickets, prestige, VIP status, missions,
 * products and VIP table features. It also turns taps into server calls (mission claims,
 * rewarded-ad start and claim, demo orders) or into Google Play purchases. The field data holds
 * the last wallet response, and it drives both rendering and the payment path through isDemo,
 * priceLabel and buy. Most successful actions end by calling load, which fetches and renders
 * again. A BillingManager is created only after a live-mode response arrives. Its store prices are
 * cached in playPrices and are used before the server's price labels.
 */
package com.drasator.mahjong;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopActivity extends AppCompatActivity {
    private ApiClient api;
    private BillingManager billing;
    /**
     * Last wallet response. It stays null until the first successful load, and isDemo treats null
     * as demo mode.
     */
    private JSONObject data;
    private SwipeRefreshLayout swipe;
    private LinearLayout listMissions, listProducts, listVip;
    private TextView tvTickets, tvPrestige, tvVip, tvDemo, tvVipFeatures;
    private ProgressBar pbLevel;
    private MaterialButton btnAd;
    /**
     * Maps product id to the price text returned by the store. fetchPlayPrices only adds to it and
     * nothing clears it, so a fetched price stays in use across reloads.
     */
    private final Map<String,String> playPrices = new HashMap<>();

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_shop);
        api = new ApiClient(this);
        swipe = findViewById(R.id.swipe);
        listMissions = findViewById(R.id.listMissions);
        listProducts = findViewById(R.id.listProducts);
        listVip = findViewById(R.id.listVip);
        tvTickets = findViewById(R.id.tvTickets);
        tvPrestige = findViewById(R.id.tvPrestige);
        tvVip = findViewById(R.id.tvVip);
        tvDemo = findViewById(R.id.tvDemo);
        tvVipFeatures = findViewById(R.id.tvVipFeatures);
        pbLevel = findViewById(R.id.pbLevel);
        btnAd = findViewById(R.id.btnAd);
        swipe.setOnRefreshListener(this::load);
        btnAd.setOnClickListener(v -> watchAd());
        findViewById(R.id.btnHistory).setOnClickListener(v -> showHistory());
        findViewById(R.id.tvTerms).setOnClickListener(v -> Legal.open(this, Legal.TERMS));
        load();
    }

    /**
     * Ends the billing connection before the activity goes away. billing is still null if no
     * live-mode response ever arrived.
     */
    @Override protected void onDestroy(){ if (billing!=null) billing.end(); super.onDestroy(); }

    /**
     * Any payment_mode other than exactly "live" counts as demo here, including "web" and a
     * missing response. buy checks for web mode first, so web mode never reaches the demo order
     * path.
     */
    private boolean isDemo(){ return data == null || !"live".equals(data.optString("payment_mode")); }

    /**
     * The refresh spinner stays on until either callback clears it.
     */
    private void load(){
        swipe.setRefreshing(true);
        api.get("action=wallet", new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject j){
                swipe.setRefreshing(false); data = j; render();
                // Billing is built once per activity, on the first live response, and it fetches
                // prices after it connects. Later reloads fetch prices again only when it is
                // ready; until then the connect callback does it.
                if (!isDemo() && billing==null){
                    billing = new BillingManager(ShopActivity.this, api, j.optString("account_id"),
                        new BillingManager.Listener(){
                            @Override public void onVerified(JSONObject res){
                                JSONObject o = res.optJSONObject("order");
                                // Uses the order's product name when there is one, otherwise a
                                // generic word, then reloads so the new balance shows.
                                toast("✔ " + (o!=null ? o.optString("product_name") : "Pembelian") + " berhasil masuk ke akun.");
                                load();
                            }
                            @Override public void onMessage(String m){ toast(m); }
                        });
                    billing.connect(() -> fetchPlayPrices());
                } else if (billing!=null && billing.isReady()){
                    fetchPlayPrices();
                }
            }
            @Override public void onError(String m, int st){ swipe.setRefreshing(false); toast(m); }
        });
    }

    /** Ambil harga resmi dari Google Play untuk semua item (tiket + VIP). */
    private void fetchPlayPrices(){
        // Does nothing before billing exists or before any wallet data has arrived.
        if (billing==null || data==null) return;
        List<String> inapp = new ArrayList<>(), subs = new ArrayList<>();
        JSONArray ps = data.optJSONArray("products");
        // Product ids are split by the subscription flag because queryPrices takes in-app items
        // and subscriptions as separate lists.
        for (int i=0;ps!=null && i<ps.length();i++){
            JSONObject p = ps.optJSONObject(i);
            (p.optBoolean("subscription") ? subs : inapp).add(p.optString("id"));
        }
        billing.queryPrices(inapp, subs, prices -> {
            // Merges new prices into the cache and renders again so priceLabel picks them up,
            // unless the activity is finishing.
            playPrices.putAll(prices);
            if (!isFinishing()) render();
        });
    }

    /**
     * Fallback order: demo mode uses price_label; live mode uses the store price, then
     * price_play_label, then price_label.
     */
    private String priceLabel(JSONObject p){
        if (isDemo()) return p.optString("price_label");
        String gp = playPrices.get(p.optString("id"));
        return gp!=null ? gp : p.optString("price_play_label", p.optString("price_label"));
    }

    private void render(){
        // Without a wallet object nothing is rebuilt, and the views keep their previous contents.
        JSONObject w = data.optJSONObject("wallet"); if (w==null) return;
        tvTickets.setText("🎫 " + w.optInt("tickets"));
        tvPrestige.setText("🏆 " + w.optInt("prestige") + " Poin Prestasi · Lv " + w.optInt("level") + " " + w.optString("title"));
        pbLevel.setProgress(w.optInt("level_pct"));
        // Only the first ten characters of vip_until are shown.
        tvVip.setText(w.optBoolean("vip")
            ? "👑 VIP Keluarga aktif s/d " + w.optString("vip_until").substring(0,10)
            : "VIP Keluarga: tidak aktif");
        tvDemo.setVisibility(isDemo() ? View.VISIBLE : View.GONE);

        // Each list is cleared before it is rebuilt, so repeated renders do not add duplicate
        // rows.
        listMissions.removeAllViews();
        JSONArray ms = data.optJSONArray("missions");
        boolean adDone = false;
        for (int i=0;ms!=null && i<ms.length();i++){
            JSONObject m = ms.optJSONObject(i);
            // The watch_ad mission gets no row; it sets btnAd's text and done state instead. If it
            // is absent, adDone stays false and the button is enabled; if several match, the last
            // one wins.
            if ("watch_ad".equals(m.optString("key"))){
                adDone = m.optBoolean("done");
                btnAd.setText(adDone
                    ? "Iklan hari ini selesai (" + m.optInt("claimed") + "/" + m.optInt("max_claims") + ")"
                    : "▶ Tonton Iklan (+1 🎫) · " + m.optInt("claimed") + "/" + m.optInt("max_claims"));
            } else {
                View row = row(listMissions, m.optString("label"), "Hadiah +" + m.optInt("reward") + " 🎫 · "
                    + m.optInt("progress") + "/" + m.optInt("target"));
                ProgressBar pb = row.findViewById(R.id.pb);
                pb.setVisibility(View.VISIBLE);
                // Integer percent with the target floored at 1 to avoid dividing by zero. For
                // example, progress 2 of target 3 gives 200/3 = 66, and a missing target with
                // progress 0 gives 0.
                pb.setProgress(m.optInt("progress") * 100 / Math.max(1, m.optInt("target")));
                Button b = row.findViewById(R.id.btnAction);
                // The button claims only when the server says can_claim. Otherwise it is disabled
                // and shows either a check mark or a not-yet label.
                if (m.optBoolean("can_claim")){ b.setText("Ambil"); b.setOnClickListener(v -> claim(m.optString("key"))); }
                else { b.setText(m.optBoolean("done") ? "✔" : "Belum"); b.setEnabled(false); }
            }
        }
        // Set after the loop so that the last watch_ad state decides it.
        btnAd.setEnabled(!adDone);

        listProducts.removeAllViews(); listVip.removeAllViews();
        JSONArray ps = data.optJSONArray("products");
        for (int i=0;ps!=null && i<ps.length();i++){
            JSONObject p = ps.optJSONObject(i);
            boolean sub = p.optBoolean("subscription");
            String badge = p.optString("badge");
            // Price per ticket: demo uses price, live uses price_play falling back to price, and
            // the result is divided by tickets floored at 1. For example, 10000 for 12 tickets
            // gives 833, because integer division truncates.
            String subline = sub ? "Langganan bulanan · batalkan kapan saja di Google Play"
                : (p.optInt(isDemo()?"price":"price_play", p.optInt("price"))/Math.max(1,p.optInt("tickets")))
                    + " rupiah/tiket" + (badge.isEmpty()?"":" · "+badge);
            // Subscriptions go to the VIP list with a crown; all other products go to the ticket
            // list.
            View row = row(sub?listVip:listProducts, (sub?"👑 ":"🎫 ")+p.optString("name"), subline);
            Button b = row.findViewById(R.id.btnAction);
            b.setText(priceLabel(p));
            b.setOnClickListener(v -> buy(p));
        }
        StringBuilder f = new StringBuilder();
        JSONArray tables = data.optJSONArray("tables");
        for (int i=0;tables!=null && i<tables.length();i++){
            JSONObject t = tables.optJSONObject(i);
            // Only tables flagged vip_only add features. trim drops the final newline, and the
            // text is empty when none match.
            if (t.optBoolean("vip_only")){
                JSONArray feats = t.optJSONArray("features");
                for (int k=0;feats!=null && k<feats.length();k++) f.append("✔ ").append(feats.optString(k)).append('\n');
            }
        }
        tvVipFeatures.setText(f.toString().trim());
    }

    /**
     * Inflates without attaching, then adds the row explicitly and returns it so callers can find
     * its progress bar and action button.
     */
    private View row(LinearLayout parent, String title, String sub){
        View row = LayoutInflater.from(this).inflate(R.layout.item_shop, parent, false);
        ((TextView) row.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) row.findViewById(R.id.tvSub)).setText(sub);
        parent.addView(row);
        return row;
    }

    // ===== Misi (gratis) =====
    private void claim(String key){
        // A put with a string key on a fresh object, so the swallowed exception is not expected
        // here.
        JSONObject body = new JSONObject(); try{ body.put("mission", key);}catch(Exception ignored){}
        api.post("mission_claim", body, new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject j){ toast("🎁 +1 Tiket Meja! Saldo: " + j.optInt("tickets")); load(); }
            @Override public void onError(String m,int st){ toast(m); }
        });
    }

    // ===== Iklan reward (hitung mundur, bawaan 15 detik) =====
    private void watchAd(){
        // Disabled at once so the flow cannot start twice. It comes back through Close, or through
        // load and render after a claim or an error.
        btnAd.setEnabled(false);
        api.post("ad_start", new JSONObject(), new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject j){
                final String nonce = j.optString("nonce");
                // The countdown length comes from the server, with 15 seconds when absent.
                final int seconds = j.optInt("seconds", 15);
                final AlertDialog dlg = new AlertDialog.Builder(ShopActivity.this)
                    .setTitle("IKLAN · contoh")
                    .setMessage("🍵 Teh Melati Nusantara\nTeman santai main Mahjong bersama keluarga.\n\n(Ruang iklan — di produksi diisi Google AdMob)\n\nSisa: " + seconds + " detik")
                    .setCancelable(false)
                    .setPositiveButton("Ambil +1 🎫", null)
                    .setNegativeButton("Tutup", (d,w)-> btnAd.setEnabled(true))
                    .create();
                dlg.show();
                // The positive button was given a null listener and is fetched after show, because
                // getButton needs the shown dialog. The direct click listener set below also keeps
                // the dialog from closing on tap.
                final Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setEnabled(false);
                // The long multiply keeps large second counts from overflowing int. The tick text
                // rounds up: 14300 ms left shows 15.
                final CountDownTimer timer = new CountDownTimer(seconds*1000L, 1000){
                    @Override public void onTick(long ms){
                        dlg.setMessage("🍵 Teh Melati Nusantara\nTeman santai main Mahjong bersama keluarga.\n\n(Ruang iklan — di produksi diisi Google AdMob)\n\nSisa: " + (ms/1000+1) + " detik");
                    }
                    @Override public void onFinish(){
                        dlg.setMessage("✔ Iklan selesai. Ambil hadiah Anda.");
                        // The claim button becomes usable only after the full countdown.
                        ok.setEnabled(true);
                    }
                }.start();
                // Closing or claiming dismisses the dialog, which stops the countdown.
                dlg.setOnDismissListener(d -> timer.cancel());
                ok.setOnClickListener(v -> {
                    // Disabled during the request to block a double claim. The nonce from ad_start
                    // ties this claim to that start.
                    ok.setEnabled(false);
                    JSONObject body = new JSONObject(); try{ body.put("nonce", nonce);}catch(Exception ignored){}
                    api.post("ad_claim", body, new ApiClient.Callback(){
                        @Override public void onSuccess(JSONObject r){ dlg.dismiss(); toast("📺 +1 Tiket Meja! Saldo: " + r.optInt("tickets")); load(); }
                        // Even on failure the dialog closes and the screen reloads, so btnAd's
                        // state is taken again from the mission data.
                        @Override public void onError(String m,int st){ dlg.dismiss(); toast(m); load(); }
                    });
                });
            }
            // Reloading after a failed start restores btnAd, which was disabled above.
            @Override public void onError(String m,int st){ toast(m); load(); }
        });
    }

    // ===== Beli (website, Google Play, atau DEMO) =====
    
    private void showWebPurchaseDialog(String webUrl) {
        // Falls back to the built-in address when the given URL is null or empty.
        String targetUrl = (webUrl != null && !webUrl.isEmpty()) ? webUrl : "https://mahjong.example/";
        new AlertDialog.Builder(this)
            .setTitle("🎫 Pembelian Tiket & VIP")
            .setMessage("Selama masa publikasi Google Play, pembelian tiket dan VIP dilakukan melalui website resmi kami (transfer bank) menggunakan akun yang sama.\n\nTiket dan VIP akan otomatis langsung masuk ke akun Anda di aplikasi ini.\n\nKunjungi Website Resmi:\n" + targetUrl)
            .setPositiveButton("🌐 Buka Website", (d,w) -> {
                // startActivity throws when no app can handle the view intent; that case shows a
                // toast instead of crashing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    toast("Gagal membuka browser.");
                }
            })
            .setNegativeButton("Tutup", null)
            .show();
    }

    private void buy(JSONObject p){
        // Chooses the purchase path: web or website mode (any case) opens the web dialog; live
        // mode buys through the store if billing is ready, otherwise the web dialog; every other
        // mode creates a server demo order.
        String mode = data != null ? data.optString("payment_mode", "demo") : "demo";
        if ("web".equalsIgnoreCase(mode) || "website".equalsIgnoreCase(mode)) {
            showWebPurchaseDialog(data != null ? data.optString("web_url", "https://mahjong.example/") : "https://mahjong.example/");
            return;
        }

        if (!isDemo()){
            if (billing!=null && billing.isReady()) billing.buy(p.optString("id"), p.optBoolean("subscription"));
            else showWebPurchaseDialog(data != null ? data.optString("web_url", "https://mahjong.example/") : "https://mahjong.example/");
            return;
        }
        JSONObject body = new JSONObject(); try{ body.put("product", p.optString("id"));}catch(Exception ignored){}
        api.post("order_create", body, new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject j){
                // A response without an order shows nothing.
                final JSONObject o = j.optJSONObject("order"); if (o==null) return;
                // Dialog pembayaran (demo).
                new AlertDialog.Builder(ShopActivity.this)
                    .setTitle("Pembayaran DEMO")
                    .setMessage(o.optString("product_name") + "\nTotal: " + o.optString("amount_label")
                        + "\nNo. pesanan: " + o.optString("order_code")
                        + "\n\nMode demo — tidak ada uang yang ditarik. Di versi rilis, langkah ini memakai Google Play.")
                    .setPositiveButton("✔ Simulasikan Bayar", (d,w)-> payDemo(o.optString("order_code")))
                    .setNegativeButton("Batal", (d,w)-> cancelOrder(o.optString("order_code")))
                    .show();
            }
            // A failed demo order opens the web purchase dialog instead of showing the error text.
            @Override public void onError(String m,int st){ 
                showWebPurchaseDialog(data != null ? data.optString("web_url", "https://mahjong.example/") : "https://mahjong.example/");
            }
        });
    }

    private void payDemo(String code){
        JSONObject body = new JSONObject(); try{ body.put("order", code);}catch(Exception ignored){}
        api.post("order_demo_pay", body, new ApiClient.Callback(){
            // The product name falls back to empty text when the response has no order.
            @Override public void onSuccess(JSONObject j){ JSONObject o = j.optJSONObject("order");
                toast("✔ " + (o!=null?o.optString("product_name"):"") + " berhasil (DEMO)."); load(); }
            @Override public void onError(String m,int st){ toast(m); }
        });
    }
    private void cancelOrder(String code){
        JSONObject body = new JSONObject(); try{ body.put("order", code);}catch(Exception ignored){}
        // Both results are ignored and nothing is reloaded after a cancel.
        api.post("order_cancel", body, new ApiClient.Callback(){ @Override public void onSuccess(JSONObject j){} @Override public void onError(String m,int st){} });
    }

    // ===== Riwayat (pembelian + buku besar saldo) =====
    private void showHistory(){
        api.get("action=wallet_history", new ApiClient.Callback(){
            @Override public void onSuccess(JSONObject j){
                StringBuilder sb = new StringBuilder("PEMBELIAN\n");
                JSONArray os = j.optJSONArray("orders");
                // A placeholder line appears when there are no orders, and the ledger section
                // follows either way.
                if (os==null || os.length()==0) sb.append("— belum ada —\n");
                for (int i=0;os!=null && i<os.length();i++){ JSONObject o = os.optJSONObject(i);
                    sb.append(o.optString("created")).append("  ").append(o.optString("product_name"))
                      .append("  Rp").append(String.format(Locale.ROOT,"%,d",o.optInt("amount")).replace(',','.'))
                      .append("  [").append(o.optString("status")).append("]\n"); }
                sb.append("\nRIWAYAT SALDO\n");
                JSONArray ls = j.optJSONArray("ledger");
                for (int i=0;ls!=null && i<ls.length();i++){ JSONObject l = ls.optJSONObject(i);
                    // Positive deltas get an explicit plus sign, negatives keep their own minus,
                    // and zero has no sign. The icon is a ticket only for currency "ticket"; every
                    // other currency gets the trophy.
                    int d = l.optInt("delta");
                    sb.append(l.optString("at")).append("  ").append(d>0?"+":"").append(d)
                      .append("ticket".equals(l.optString("currency"))?" 🎫  ":" 🏆  ")
                      .append(l.optString("note")).append('\n'); }
                new AlertDialog.Builder(ShopActivity.this).setTitle("📒 Riwayat").setMessage(sb.toString())
                    .setPositiveButton("Tutup", null).show();
            }
            @Override public void onError(String m,int st){ toast(m); }
        });
    }

    /**
     * Every message uses the long toast duration.
     */
    private void toast(String m){ Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
