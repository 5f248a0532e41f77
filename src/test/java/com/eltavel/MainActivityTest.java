/*
 * Each test starts a GameServer at the config's server address with a given balance, sets up
 * MainActivity through Robolectric and drives it by tapping list rows. Answers travel over real
 * HTTP on the MessageBus thread, so await alternates advancing the main looper with short real
 * sleeps until a condition holds. PaidBilling replaces the billing flow in some tests so that a
 * purchase is reported; the others keep the plain flow, which reports none. After each test the
 * activity is destroyed and the server stopped.
 */
package com.eltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.eltavel.luckywheel.LuckyWheelFragment;
import com.eltavel.shop.ShopFragment;

import gameserver.GameServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rubikstudio.library.a.a_2;

/**
 * Starts the game server stand-in and MainActivity as a user would, taps, and waits on answers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    GameServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Billing as test code alone makes it: the flow pays for the pack, or for product if set. */
    @Implements(BillingClient.class)
    public static class PaidBilling {
        /**
         * Static so a test can set it before the activity builds its client; null pays for the
         * pack the shop asked for.
         */
        static String product;
        /**
         * Set when any client ends, so tests clear it just before the step they check.
         */
        static boolean ended;
        @RealObject BillingClient real;

        @Implementation
        protected void launchBillingFlow(Activity activity, SkuDetails details) {
            // The listener the client was built with, so the report reaches the BillingManager
            // that launched the flow.
            BillingClient.PurchasesUpdatedListener listener = ReflectionHelpers.getField(real, "listener");
            // Reported at once rather than posted, so the purchase is already pending when the tap
            // returns.
            listener.onPurchasesUpdated(Collections.singletonList(new Purchase("token", product == null ? details.a() : product)));
        }

        @Implementation
        protected void endConnection() { ended = true; }
    }

    void start(int coins) throws Exception {
        ShadowChoreographer.setPaused(true);
        server = new GameServer(coins);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Both the server's balance and the wheel's button rows must be in place before a test
        // taps.
        await(() -> coins() == coins && list(R.id.lucky_wheel_recycler).getChildCount() > 0);
    }

    /** Reaches the shop as a user does: the wheel's button costs more than the 50 coins. */
    void openShop() throws Exception {
        start(50);
        tap(R.id.lucky_wheel_recycler, 0);
        await(() -> page() instanceof ShopFragment && list(R.id.shopRecyclerView).getChildCount() == 3);
    }

    @After
    public void stop() {
        // Destroying the activity unregisters its CoinManager from the static MessageBus list, and
        // stopping the server frees its port for the next test's GameServer.
        controller.pause().stop().destroy();
        server.stop();
    }

    int coins() { return activity.getCoinManager().getCoins(); }

    Fragment page() { return activity.getSupportFragmentManager().findFragmentById(R.id.container); }

    RecyclerView list(int id) { return activity.findViewById(id); }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, which is why
     * tests wait for rows before tapping.
     */
    View row(int list, int position) { return list(list).findViewHolderForAdapterPosition(position).itemView; }

    String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    void tap(int list, int position) { row(list, position).performClick(); }

    /**
     * Reads the shop page's purchaseManager and its pending map by reflection, so it works only
     * while the shop is the current page.
     */
    Map<?, ?> pending() { return ReflectionHelpers.getField(ReflectionHelpers.getField(page(), "purchaseManager"), "pending"); }

    /**
     * Advances the main looper's clock, running the posted and delayed tasks that fall due.
     */
    void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Runs the main thread, its clock and the wheel's spin forward until done holds. */
    void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, which is 30 s of looper time with 10 ms of real sleep in each round.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            // Real time for the MessageBus thread and the server to answer, so the reply is posted
            // before the next idle.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startShowsWheelSlicesAndButtonsWithServerCoins() throws Exception {
        start(1000);
        assertTrue(page() instanceof LuckyWheelFragment);
        List<a_2> slices = ReflectionHelpers.getField(activity.findViewById(R.id.luckyWheel), "items");
        assertEquals(4, slices.size());
        assertEquals("50", slices.get(1).a);
        assertEquals(0xFF43A047, slices.get(1).c);
        assertEquals("5", text(row(R.id.lucky_wheel_recycler, 1), R.id.lucky_wheel_attempt));
        assertEquals("450", text(row(R.id.lucky_wheel_recycler, 1), R.id.lucky_wheel_price));
    }

    @Test
    public void spinTakesPriceOnceAndCreditsTheWonReward() throws Exception {
        start(1000);
        tap(R.id.lucky_wheel_recycler, 0);
        // A second tap during the spin must not start another. With 1000 coins and a price of 100,
        // the reward is the balance minus 900.
        tap(R.id.lucky_wheel_recycler, 0);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You won " + (coins() - 900) + " coins", ShadowToast.getTextOfLatestToast());
        int balance = coins();
        tap(R.id.lucky_wheel_recycler, 0);
        // A new spin takes only its price until it ends.
        await(() -> coins() == balance - 100);
    }

    @Test
    public void refusedStartShowsMessageAndFreesButtons() throws Exception {
        start(1000);
        // The next start_spin_request is refused, and its answer carries the server's 0 coins.
        server.coins = 0;
        tap(R.id.lucky_wheel_recycler, 0);
        await(() -> coins() == 0);
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        // As in openShop, a tap the balance cannot pay for opens the shop, which shows the buttons
        // were freed.
        tap(R.id.lucky_wheel_recycler, 0);
        await(() -> page() instanceof ShopFragment);
    }

    @Test
    public void pauseStopsTheSpinAndResumeReplaysIt() throws Exception {
        start(1000);
        tap(R.id.lucky_wheel_recycler, 0);
        await(() -> coins() == 900);
        controller.pause();
        // While paused, 5 s of looper time and half a second of real time pass, longer than the
        // 3000 ms spin, yet no reward is credited.
        idle(5000);
        Thread.sleep(500);
        idle(0);
        assertEquals(900, coins());
        // Resuming must replay the spin, whose end brings the message.
        controller.resume();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void shopListsPricedPacksThenVideoAndUnpaidFlowCreditsNothing() throws Exception {
        openShop();
        assertEquals("+100", text(row(R.id.shopRecyclerView, 0), R.id.shop_count));
        assertEquals("$0.99", text(row(R.id.shopRecyclerView, 0), R.id.shop_price));
        assertEquals("+1000", text(row(R.id.shopRecyclerView, 1), R.id.shop_count));
        assertNotNull(row(R.id.shopRecyclerView, 2).findViewById(R.id.shop_video_button));
        tap(R.id.shopRecyclerView, 0);
        // The plain flow posts an empty purchase list, so nothing becomes pending.
        idle(0);
        assertTrue(pending().isEmpty());
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void paidPurchaseIsConsumedCreditedAndFinished() throws Exception {
        PaidBilling.product = null;
        openShop();
        tap(R.id.shopRecyclerView, 1);
        assertEquals(1, pending().size());
        // 50 at the start plus the 1000 of the pack in row 1, credited after consumption.
        await(() -> coins() == 1050);
        assertTrue(pending().isEmpty());
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void purchaseUnknownToServerIsFinishedWithoutCredit() throws Exception {
        // The server finds no pack with this id and answers purchaseExists false; the purchase
        // must still be dropped.
        PaidBilling.product = "coins_unknown";
        openShop();
        tap(R.id.shopRecyclerView, 0);
        await(() -> pending().isEmpty());
        assertEquals(50, coins());
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void recreatedShopViewListsPacksOnceAndEndsOldBilling() throws Exception {
        openShop();
        Fragment shop = page();
        PaidBilling.ended = false;
        // Detaching and reattaching the shop rebuilds its view.
        activity.getSupportFragmentManager().beginTransaction().detach(shop).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(shop).commitNow();
        await(() -> list(R.id.shopRecyclerView).getChildCount() > 0);
        // Three, not six: the rebuilt list does not repeat the packs.
        assertEquals(3, list(R.id.shopRecyclerView).getAdapter().getItemCount());
        assertTrue(PaidBilling.ended);
    }

    @Test
    @Config(shadows = PaidBilling.class)
    public void leavingShopPausesAndDestroysBillingManager() throws Exception {
        start(50);
        tap(R.id.lucky_wheel_recycler, 0);
        // openPage only queues its commit, so this runs it now and the shop's list exists before
        // back is pressed.
        activity.getSupportFragmentManager().executePendingTransactions();
        RecyclerView shop = list(R.id.shopRecyclerView);
        PaidBilling.ended = false;
        activity.onBackPressed();
        await(() -> page() instanceof LuckyWheelFragment);
        assertNull(shop.getAdapter());
        assertTrue(PaidBilling.ended);
    }
}
