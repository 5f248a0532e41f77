// Stand-in for Google Play Billing's price details, under the names its callers use.
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
    private final String productId;
    private final long priceMicros;

    SkuDetails(String productId, long priceMicros) {
        this.productId = productId;
        this.priceMicros = priceMicros;
    }

    public String a() { return productId; }

    /**
     * Always US dollars, where Play Billing formats the price in the store's currency.
     */
    public String b() { return String.format(Locale.US, "$%.2f", priceMicros / 1e6); }

    public long c() { return priceMicros; }
}
