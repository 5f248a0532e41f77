// Stand-in for Google Play Billing's bought purchase.
package com.android.billingclient.api;

public class Purchase {
    private final String purchaseToken;
    private final String sku;

    /**
     * Play Billing's Purchase instead parses these from the purchase JSON.
     */
    public Purchase(String purchaseToken, String sku) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }

    public String getPurchaseToken() { return purchaseToken; }

    public String getSku() { return sku; }
}
