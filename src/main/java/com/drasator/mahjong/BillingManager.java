/*
 * Wraps a Play Billing client for one activity. connect() builds the client; once setup reports OK
 * it runs restore() and the caller's onReady. buy() looks up product details and opens the
 * purchase sheet with the account id attached; results return through onPurchasesUpdated, which
 * passes each purchase to handle(). handle() sends product id and purchase token to the server's
 * play_verify action and only after success acknowledges a subscription or consumes a one-time
 * item, so a purchase the server did not verify stays open for restore() to send again. Listener
 * calls always go through runOnUiThread.
 */
package com.drasator.mahjong;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Google Play Billing for native in-app purchases. Handles price lookup, purchase flow,
 * acknowledgement/consumption, restore and server verification.
 */
public final class BillingManager implements PurchasesUpdatedListener {

    public interface Listener {
        void onMessage(String text);
        void onVerified(JSONObject serverResponse);
    }

    public interface PriceListener { void onPrices(Map<String, String> idToFormattedPrice); }

    private final Activity activity;
    private final ApiClient api;
    private final String accountId;     // passed to Play as the obfuscated account id
    private final Listener listener;
    /**
     * Null until connect(); end() and restore() check for that.
     */
    private BillingClient client;
    /**
     * Set when setup finishes and cleared on disconnect; buy() and queryPrices() refuse to work
     * while it is false.
     */
    private boolean ready = false;

    public BillingManager(Activity activity, ApiClient api, String accountId, Listener listener) {
        this.activity = activity;
        this.api = api;
        this.accountId = accountId;
        this.listener = listener;
    }

    /** Connect to Play Billing; on success restores any pending purchases, then runs onReady. */
    public void connect(final Runnable onReady) {
        // Pending purchases are enabled for one-time products, so such purchases can arrive in
        // PENDING state and are handled in handle().
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                ready = r.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (ready) {
                    // restore() starts its queries before onReady is posted, so purchases left
                    // open from earlier sessions go to verification as soon as billing is
                    // available.
                    restore();
                    if (onReady != null) ui(onReady);
                } else {
                    msg("Google Play Billing tidak tersedia (" + r.getDebugMessage() + ").");
                }
            }
            @Override public void onBillingServiceDisconnected() { ready = false; }
        });
    }

    public boolean isReady() { return ready; }

    public void end() { if (client != null) client.endConnection(); }

    /** Look up formatted catalog prices from Google Play (id -> price). */
    public void queryPrices(List<String> inappIds, List<String> subsIds, final PriceListener out) {
        // Returns with no callback at all when billing is not ready.
        if (!ready || client == null) return;
        // Two separate queries: the listener can be called twice, each time with only that type's
        // prices, and not at all for a type whose query fails or finds no price.
        queryPricesOfType(inappIds, BillingClient.ProductType.INAPP, out);
        queryPricesOfType(subsIds, BillingClient.ProductType.SUBS, out);
    }

    private void queryPricesOfType(List<String> ids, final String type, final PriceListener out) {
        if (ids == null || ids.isEmpty()) return;
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (String id : ids) {
            list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id).setProductType(type).build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (r, result) -> {
                    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    List<ProductDetails> details = result.getProductDetailsList();
                    if (details == null) return;
                    Map<String, String> prices = new HashMap<>();
                    for (ProductDetails d : details) {
                        String price = null;
                        if (BillingClient.ProductType.INAPP.equals(type)) {
                            List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                                    d.getOneTimePurchaseOfferDetailsList();
                            if (offers != null && !offers.isEmpty())
                                price = offers.get(0).getFormattedPrice();
                        } else {
                            List<ProductDetails.SubscriptionOfferDetails> offers =
                                    d.getSubscriptionOfferDetails();
                            if (offers != null && !offers.isEmpty()) {
                                // The last pricing phase of the first offer is used, since earlier
                                // phases in the list can be trial or introductory phases and the
                                // last one is the recurring price.
                                List<ProductDetails.PricingPhase> phases =
                                        offers.get(0).getPricingPhases().getPricingPhaseList();
                                if (!phases.isEmpty())
                                    price = phases.get(phases.size() - 1).getFormattedPrice();
                            }
                        }
                        if (price != null) prices.put(d.getProductId(), price);
                    }
                    // The map is filled on the billing callback thread and handed to the UI
                    // thread.
                    if (!prices.isEmpty()) ui(() -> out.onPrices(prices));
                });
    }

    /** Launch the native Google Play purchase sheet for one catalog item. */
    public void buy(final String productId, final boolean subscription) {
        if (!ready) { msg("Google Play belum siap. Coba lagi sebentar."); return; }
        String type = subscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId).setProductType(type).build()))
                .build();
        client.queryProductDetailsAsync(params, (billingResult, result) -> {
            // The list is read before the status check; a failed query, null list and empty list
            // all lead to the same message.
            List<ProductDetails> list = result.getProductDetailsList();
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || list == null || list.isEmpty()) {
                msg("Produk \"" + productId + "\" belum tersedia di Google Play Console.");
                return;
            }
            ProductDetails details = list.get(0);
            BillingFlowParams.ProductDetailsParams.Builder pd =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            // A subscription needs an offer token, and the first offer is used; one-time products
            // need none.
            if (subscription) {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                if (offers == null || offers.isEmpty()) {
                    msg("Paket langganan belum dikonfigurasi.");
                    return;
                }
                pd.setOfferToken(offers.get(0).getOfferToken());
            }
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(pd.build()))
                    .setObfuscatedAccountId(accountId)
                    .build();
            // launchBillingFlow is called on the UI thread.
            ui(() -> client.launchBillingFlow(activity, flow));
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK code with a null purchase list falls through to the failure message with the debug
        // text.
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase p : purchases) handle(p);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            msg("Pembelian dibatalkan.");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // restore() re-sends only unacknowledged purchases, so an owned item that was already
            // acknowledged produces no further action.
            restore();   // already owned -> restore it
        } else {
            msg("Pembelian gagal: " + result.getDebugMessage());
        }
    }

    /** Re-deliver unacknowledged purchases for server verification. */
    public void restore() {
        // Runs the INAPP and SUBS queries independently; their callbacks may arrive in either
        // order.
        if (client == null) return;
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build(), (r, list) -> {
                    if (list != null) for (Purchase p : list) if (!p.isAcknowledged()) handle(p);
                });
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(), (r, list) -> {
                    if (list != null) for (Purchase p : list) if (!p.isAcknowledged()) handle(p);
                });
    }

    private void handle(final Purchase p) {
        // Pending purchases are not sent for verification; only a purchase in PURCHASED state goes
        // on to the server.
        if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            msg("Pembayaran sedang diproses (tertunda). Tiket masuk otomatis setelah lunas.");
            return;
        }
        // Any other state, or a purchase with no product ids, is ignored; only the first product
        // id is used.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || p.getProducts().isEmpty()) return;
        final String productId = p.getProducts().get(0);
        // Subscription is decided by a vip prefix on the product id, not by the type it was bought
        // as, so this choice also picks acknowledge versus consume below.
        final boolean subscription = productId.startsWith("vip");

        JSONObject body = new JSONObject();
        try {
            body.put("product", productId);
            body.put("token", p.getPurchaseToken());
        } catch (Exception ignored) {}

        // ApiClient delivers these callbacks on the main thread, so onVerified is called directly
        // without ui().
        api.post("play_verify", body, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                if (subscription) {
                    // Acknowledgement and consumption results are ignored; the listener is told of
                    // success as soon as the server verifies.
                    if (!p.isAcknowledged())
                        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken()).build(), r -> { });
                } else {
                    // Consume so it can be bought again.
                    client.consumeAsync(ConsumeParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken()).build(), (r, token) -> { });
                }
                listener.onVerified(json);
            }
            @Override public void onError(String message, int status) {
                // Left unacknowledged/unconsumed, so restore() delivers it again.
                msg("Verifikasi pembelian gagal: " + message + " — akan dicoba lagi otomatis.");
            }
        });
    }

    /**
     * Every listener message is posted to the UI thread, whichever billing thread reports it.
     */
    private void msg(String m) { ui(() -> listener.onMessage(m)); }
    private void ui(Runnable r) { activity.runOnUiThread(r); }
}
