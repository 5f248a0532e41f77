// Stand-in for Google Play Billing, which cannot be had here: a fixed catalogue that prices some
// packs, and a billing flow that always answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.function.Consumer;

public class BillingClient {
    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private static final Map<String, Long> CATALOGUE = new HashMap<>();
    static {
        CATALOGUE.put("coins_100", 990000L);
        CATALOGUE.put("coins_1000", 7990000L);
    }

    final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public void querySkuDetailsAsync(List<String> productIds, Consumer<List<SkuDetails>> answer) {
        List<SkuDetails> found = new ArrayList<>();
        for (String id : productIds) {
            if (CATALOGUE.containsKey(id)) found.add(new SkuDetails(id, CATALOGUE.get(id)));
        }
        handler.post(() -> answer.accept(found));
    }

    public void launchBillingFlow(Activity activity, SkuDetails details) {
        handler.post(() -> listener.onPurchasesUpdated(Collections.<Purchase>emptyList()));
    }

    /**
     * Reports any token as consumed, where Play Billing asks its service and can answer with an
     * error.
     */
    public void consumeAsync(String purchaseToken, Runnable consumed) { handler.post(consumed); }

    /**
     * Empty here, where Play Billing closes its service connection.
     */
    public void endConnection() {}
}
