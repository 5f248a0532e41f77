/*
 * Loads config.json from assets before any page reads it, registers the shared CoinManager with
 * the MessageBus so every server answer can update the balance, and opens the wheel page.
 * Navigator swaps pages in the container and tells the page it leaves before doing so. Back leaves
 * the activity only from the wheel; from any other page it reopens the wheel.
 */
package com.eltavel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.eltavel.luckywheel.LuckyWheelFragment;
import com.eltavel.shop.ShopFragment;
import com.messaging.MessageBus;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    JSONObject config;
    private final CoinManager coinManager = new CoinManager();
    private final Navigator navigator = new Navigator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        try (InputStream in = getAssets().open("config.json")) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MessageBus.register(coinManager);
        navigator.openPage(1);
    }

    @Override
    protected void onDestroy() {
        // The listener list is static and outlives the activity, so without this an old
        // CoinManager would keep receiving answers.
        MessageBus.unregister(coinManager);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (navigator.currentPage() instanceof LuckyWheelFragment) {
            super.onBackPressed();
        } else {
            navigator.openPage(1);
        }
    }

    public void showMessage(CharSequence text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    public CoinManager getCoinManager() { return coinManager; }

    public Navigator getNavigator() { return navigator; }

    /**
     * Keeps the coin balance that the server last reported.
     */
    public static class CoinManager implements MessageBus.Listener {
        private int coins;

        public int getCoins() { return coins; }

        @Override
        public void onMessage(String event, JSONObject data) { coins = data.optInt("coins", coins); }
    }

    /**
     * Page 1 is the lucky wheel, page 2 the shop.
     */
    public class Navigator {
        BaseFragment currentPage() { return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container); }

        public void openPage(int page) {
            BaseFragment left = currentPage();
            if (left != null) left.onDeactivated();
            // Any number other than 1 opens the shop.
            BaseFragment opened = page == 1 ? new LuckyWheelFragment() : new ShopFragment();
            // commit() runs later on the main thread, so currentPage() still returns the old page
            // right after this call.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, opened).commit();
        }
    }
}
