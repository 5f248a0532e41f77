/*
 * Lists coin packs from the config's "prices.coins" entries, in config order, followed by one
 * video row, and routes purchases through a BillingManager. onViewCreated loads the product ids,
 * then creates the manager with those ids, a callback that receives SkuDetails and builds the
 * list, and a callback that forwards its events through sendRequest. Server replies on the
 * MessageBus about a purchase token decide whether the manager handles an existing purchase or
 * finishes it. productIds and productsById are filled by loadPrices and read by updateProducts and
 * showProducts, and the adapter reads productList, which showProducts sets.
 */
package com.eltavel.shop;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import com.android.billingclient.api.SkuDetails;
import com.eltavel.BaseListFragment;
import com.eltavel.R;
import com.eltavel.SpacingDecoration;
import com.eltavel.billing.BillingManager;
import com.messaging.MessageBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopFragment extends BaseListFragment implements MessageBus.Listener {
    /**
     * Null until showProducts runs; the adapter reads it for counts, view types and binding.
     */
    private List<ProductInfo> productList;
    /**
     * View type for product rows; the video row uses 1.
     */
    private final int itemType = 0;
    private List<String> productIds;
    private Map<String, ProductInfo> productsById;
    /**
     * Replaced on every onViewCreated, and the old instance is destroyed first.
     */
    private BillingManager purchaseManager;

    /**
     * price and priceMicros stay unset until a matching SkuDetails arrives in updateProducts.
     */
    private static class ProductInfo {
        String productId;
        int coinCount;
        String price;
        long priceMicros;

        /**
         * Missing keys give an empty id and a count of 0.
         */
        ProductInfo(JSONObject productJson) {
            productId = productJson.optString("product_id");
            coinCount = productJson.optInt("count");
        }
    }

    public interface RequestSender {
        void sendRequest(String event, String data);
    }

    /**
     * The collections are made here so loadPrices can refill them whenever the view is created.
     */
    public ShopFragment() {
        productIds = new ArrayList<>();
        productsById = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_fragment, container, false);
    }

    /**
     * Refills the lists made in the constructor. A repeated id keeps the last config entry in
     * the map but appears twice in productIds.
     */
    private void loadPrices() {
        // Only the id list is emptied; map entries from an earlier load stay, but showProducts
        // looks products up through productIds, so entries no longer listed are not shown.
        productIds.clear();
        JSONObject prices = getConfig().optJSONObject("prices");
        JSONArray coins = prices.optJSONArray("coins");
        for (int i = 0; i < coins.length(); i++) {
            JSONObject productJson = coins.optJSONObject(i);
            ShopFragment.ProductInfo product = new ShopFragment.ProductInfo(productJson);
            productIds.add(product.productId);
            productsById.put(product.productId, product);
        }
    }

    private void updateProducts(List<SkuDetails> skuDetails) {
        // Each details entry is matched to a stored product by its a() value, and its b() and c()
        // values become that product's price and priceMicros; products with no matching entry keep
        // a null price.
        for (SkuDetails details : skuDetails) {
            ProductInfo product = productsById.get(details.a());
            product.price = details.b();
            product.priceMicros = details.c();
        }
    }

    private void showProducts(View view, List<SkuDetails> skuDetails) {
        // Stops when the callback comes with no view or after the fragment is detached.
        if (view == null || !isAdded()) return;
        updateProducts(skuDetails);
        // keeps the configured order and drops products without price details
        productList = StreamSupport.stream(productIds).map(productsById::get)
                .filter(product -> product != null && product.price != null)
                .collect(Collectors.toList());

        // Example: with ids a, b, c where only a and c got details, productList is a, c and the
        // adapter shows three rows, the last being the video row.
        RecyclerView shopList = view.findViewById(R.id.shopRecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        shopList.setLayoutManager(manager);

        JSONObject videos = getConfig().optJSONObject("rewardedVideo");
        String appName = getString(R.string.app_name);
        // The rewardedVideo object is narrowed to the entry keyed by this app's name string.
        videos = videos.optJSONObject(appName);

        ShopAdapter adapter = new ShopAdapter(videos);
        shopList.setAdapter(adapter);
        int horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.shop_horizontal_spacing);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.shop_vertical_spacing);
        SpacingDecoration spacing = new SpacingDecoration(horizontalSpacing, verticalSpacing);
        shopList.addItemDecoration(spacing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadPrices();

        // Destroying the previous manager keeps one manager live when the view is created again.
        if (purchaseManager != null) {
            purchaseManager.destroy();
        }
        purchaseManager = new BillingManager(getMainActivity(), productIds,
                skuDetails -> showProducts(view, skuDetails),
                (event, data) -> sendRequest(event, data));
    }

    @Override
    public void onResume() {
        // Unlike the spin screen, registration happens before super.onResume runs.
        MessageBus.register(this);
        super.onResume();
        setHasOptionsMenu(false);
        setMenuVisibility(true);
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();

        // Leaving the page pauses billing but keeps the manager; only onDestroy destroys it.
        if (purchaseManager != null) {
            purchaseManager.pause();
        }
        setActive(false);
    }

    @Override
    public void onPause() {
        MessageBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (purchaseManager != null) {
            purchaseManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onMessage(String event, JSONObject data) {
        // A missing token becomes an empty string; an existing purchase goes to
        // handleExistingPurchase and any other case finishes the purchase.
        if (event.equals("purchase_exists_response")) {
            String purchaseToken = data.optString("purchaseToken");
            if (data.optBoolean("purchaseExists")) {
                purchaseManager.handleExistingPurchase(purchaseToken);
            } else {
                purchaseManager.finishPurchase(purchaseToken);
            }
        } else if (event.equals("purchase_consumed_response")) {
            String purchaseToken = data.optString("purchaseToken");
            // When purchaseConsumed is false or missing, nothing is finished here.
            if (data.optBoolean("purchaseConsumed")) {
                purchaseManager.finishPurchase(purchaseToken);
            }
        }
    }

    /**
     * Its views are never bound here, so the video row keeps what its layout sets.
     */
    private class VideoButtonHolder extends RecyclerView.ViewHolder {
        public View videoButton;
        public TextView videoCount;

        private VideoButtonHolder(View view) {
            super(view);

            videoButton = view.findViewById(R.id.shop_video_button);
            videoCount = view.findViewById(R.id.shop_video_count);
        }
    }

    private class ShopButtonHolder extends RecyclerView.ViewHolder {
        public View shopButton;
        public TextView countView;
        public TextView priceView;
        /**
         * Stored at bind time so the click listener buys the product the row shows now.
         */
        public String productId;

        private ShopButtonHolder(View view) {
            super(view);

            shopButton = view.findViewById(R.id.shop_button);
            countView = view.findViewById(R.id.shop_count);
            priceView = view.findViewById(R.id.shop_price);
        }
    }

    public class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final JSONObject videoJson;

        ShopAdapter(JSONObject videos) {
            videoJson = videos;
        }

        // the row after the products is the video button
        @Override
        public int getItemViewType(int position) { return position < productList.size() ? itemType : 1; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view;
            if (type == itemType) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.shop_button, parent, false);
                return new ShopButtonHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.video_button, parent, false);
                return new VideoButtonHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Video rows and null holders return here unbound.
            if (viewHolder == null || !isAdded() || !(viewHolder instanceof ShopButtonHolder)) return;

            final ShopButtonHolder holder = (ShopButtonHolder) viewHolder;
            // Reached only for product view types, so the position is below productList.size().
            ProductInfo product = productList.get(position);
            holder.productId= product.productId;

            holder.priceView.setText(product.price);

            // A coin count of 500 is shown as "+500".
            String coins = String.format(Locale.getDefault(), "+%d", product.coinCount);
            holder.countView.setText(coins);

            holder.shopButton.setOnClickListener(view -> purchaseManager.purchase(holder.productId));
        }

        @Override
        public int getItemCount() { return productList.size() + 1; }
    }
}
