/*
 * Wraps a BillingClient for the shop. Construction asks for the given products' details, keeps
 * them by id for purchase(), and passes the list on unless pause() came first. Each purchase
 * reported back is held by token and sent to the server as purchase_exists_request. The shop then
 * calls handleExistingPurchase to consume it and report purchase_consumed_request, and
 * finishPurchase to drop it.
 */
package com.eltavel.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.eltavel.MainActivity;
import com.eltavel.shop.ShopFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.function.Consumer;

import org.json.JSONObject;

/**
 * Sells the shop's coin packs. A bought purchase stays pending until the server has checked it
 * and, if it knows it, it has been consumed.
 */
public class BillingManager implements BillingClient.PurchasesUpdatedListener {
    private final MainActivity activity;
    private final ShopFragment.RequestSender sender;
    private final BillingClient client;
    private final Map<String, SkuDetails> detailsById = new HashMap<>();
    private final Map<String, Purchase> pending = new HashMap<>();
    /**
     * Never cleared; it only keeps a late details answer from reaching the listener.
     */
    private boolean paused;

    public BillingManager(MainActivity activity, List<String> productIds, Consumer<List<SkuDetails>> listener,
                          ShopFragment.RequestSender sender) {
        this.activity = activity;
        this.sender = sender;
        client = new BillingClient(this);
        client.querySkuDetailsAsync(productIds, skuDetails -> {
            for (SkuDetails details : skuDetails) {
                // a() gives the product id; purchase() finds the details only once this answer has
                // arrived.
                detailsById.put(details.a(), details);
            }
            if (!paused) listener.accept(skuDetails);
        });
    }

    public void purchase(String productId) { client.launchBillingFlow(activity, detailsById.get(productId)); }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Held by token because the shop's later calls carry only the token; a repeated token
            // replaces the earlier entry.
            pending.put(purchase.getPurchaseToken(), purchase);
            send("purchase_exists_request", purchase);
        }
    }

    public void handleExistingPurchase(String token) {
        Purchase purchase = pending.get(token);
        // The purchase is looked up before consuming so that the report can still name its
        // product.
        client.consumeAsync(token, () -> send("purchase_consumed_request", purchase));
    }

    public void finishPurchase(String token) { pending.remove(token); }

    public void pause() { paused = true; }

    public void destroy() { client.endConnection(); }

    private void send(String event, Purchase purchase) {
        Map<String, String> data = new HashMap<>();
        data.put("purchaseToken", purchase.getPurchaseToken());
        data.put("productId", purchase.getSku());
        sender.sendRequest(event, new JSONObject(data).toString());
    }
}
