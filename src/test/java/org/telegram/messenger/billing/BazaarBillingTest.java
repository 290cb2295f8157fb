package org.telegram.messenger.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.TestApplication;
import org.telegram.messenger.utils.BillingUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.thecat.TheCatServers;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.ScreenTests;

/** Purchases in the started app, with the test playing the Bazaar store, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BazaarBillingTest {

    static LaunchActivity activity;
    /**
     * Holds outcome labels in callback order. Tests compare the whole list, so any extra callback
     * fails them. JUnit makes a new instance per test, so the list starts empty each time.
     */
    final List<String> outcomes = new ArrayList<>();
    final StoreBillingBridge.Callback callback = new StoreBillingBridge.Callback() {
        public void onQueued() { outcomes.add("queued"); }
        public void onSuccess() { outcomes.add("success"); }
        public void onCanceled() { outcomes.add("canceled"); }
        public void onError(String message) { outcomes.add("error: " + message); }
    };

    /** The started app with a logged-in account 0 on the server stand-in. */
    @Before
    public void startApp() throws Exception {
        TestApplication.awaitResolved();
        TheCatServers.applyServerToAccount(TheCatServers.thecatServer(), 0);
        activity = ScreenTests.launch(true);
    }

    /**
     * Registers a package under the store's package name so the app sees Bazaar as installed.
     * Without it a purchase fails with "Bazaar is not installed".
     */
    static void installBazaar() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.farsitel.bazaar";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * A premium-subscription purpose with default fields. The queue tests compare stored hex
     * against savePurpose of this value.
     */
    static TLRPC.InputStorePaymentPurpose purpose() {
        return new TLRPC.TL_inputStorePaymentPremiumSubscription();
    }

    /**
     * Builds the receipt JSON kept in the queue for a token, always for product stars_100.
     */
    static String receipt(String token) throws Exception {
        return new JSONObject().put("productId", "stars_100").put("purchaseToken", token).toString();
    }

    /** The store's purchase screen answers the last request paid (the test alone plays the store); returns its sku. */
    static String pay(String token) throws Exception {
        // A purchase must have been started first. Otherwise request is null and the next line
        // throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = request.intent;
        assertEquals("com.farsitel.bazaar", intent.getPackage());
        // The answer echoes the request's sku and payload extras. It uses "order-" plus the token
        // as orderId, which the pending-purchases screen shows later.
        JSONObject data = new JSONObject().put("purchaseToken", token).put("orderId", "order-" + token)
                .put("productId", intent.getStringExtra("sku")).put("packageName", activity.getPackageName())
                .put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", intent.getStringExtra("payload"));
        // Dispatching through the registry delivers the result to whichever launcher is registered
        // under that request code, as a real store return would.
        activity.getActivityResultRegistry().dispatchResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("purchaseData", data.toString()).putExtra("signature", "c2ln"));
        return intent.getStringExtra("sku");
    }

    /**
     * Answers the next request as canceled with no data and returns its sku, so tests can check
     * which product was asked for.
     */
    static String cancel() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        activity.getActivityResultRegistry().dispatchResult(request.requestCode, Activity.RESULT_CANCELED, null);
        return request.intent.getStringExtra("sku");
    }

    /**
     * Polls up to 1000 times at 10 ms each, about 10 s, and runs pending main-looper tasks every
     * round so posted callbacks can fire. The final idle flushes work posted after the condition
     * became true. A timeout does not fail here; the caller's next assertion does.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the store to consume a token: "consumed" only if it was delivered and not consumed yet. */
    static String consume(String token) {
        // A one-element array lets the lambdas set the result. It stays null if neither callback
        // has run by the time consumeProduct returns, since nothing waits.
        String[] result = new String[1];
        ApplicationLoader.applicationLoaderInstance.getStoreBillingBridge().getPaymentForDebug().consumeProduct(token, cb -> {
            cb.consumeSucceed(() -> { result[0] = "consumed"; return Unit.INSTANCE; });
            cb.consumeFailed(t -> { result[0] = "failed"; return Unit.INSTANCE; });
            return Unit.INSTANCE;
        });
        return result[0];
    }

    @Test
    public void consumableFailsWithoutBazaarOrWithoutSku() throws Exception {
        // Without Bazaar installed the call still returns true, but the outcome is a connect
        // error.
        assertTrue(StoreBilling.tryPurchaseConsumable(activity, 0, purpose(), "stars_100", callback));
        await(() -> outcomes.size() == 1);
        installBazaar();
        // Refused at once, before any connect.
        StoreBilling.tryPurchaseConsumable(activity, 0, purpose(), "", callback);
        assertEquals(List.of("error: Could not connect to Bazaar: Bazaar is not installed",
                "error: This item is not available for purchase yet."), outcomes);
        // Neither attempt made the bridge ready or opened a store screen.
        assertFalse(StoreBilling.get().isReady());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void paidConsumableIsAssignedAndConsumedAndARefusedOneIsQueued() throws Exception {
        installBazaar();
        String token = "tok-" + System.nanoTime();
        StoreBilling.tryPurchaseConsumable(activity, 0, purpose(), "stars_100", callback);
        assertEquals("stars_100", pay(token));
        await(() -> outcomes.size() == 1);
        assertEquals(List.of("success"), outcomes);
        assertTrue(TestApplication.server.assignedTokens().contains(token));
        // "failed" shows the app already consumed the token once the server assigned it.
        assertEquals("failed", consume(token));

        // The store hands the same purchase over again: the server refuses it, so it waits unconsumed.
        StoreBilling.tryPurchaseConsumable(activity, 0, purpose(), "stars_100", callback);
        pay(token);
        await(() -> outcomes.size() == 2);
        assertEquals("queued", outcomes.get(1));
        // The refused receipt is queued under its token, with the purpose hex, the consumable flag
        // and the server's error. The final "consumed" shows the store still held it.
        BazaarReceiptQueue.QueuedReceipt queued = BazaarReceiptQueue.snapshot().get(0);
        assertEquals(token, queued.key);
        assertEquals(BillingUtilities.savePurpose(purpose()), queued.purposeHex);
        assertTrue(queued.consumable);
        assertEquals("RECEIPT_ALREADY_ASSIGNED", queued.lastError);
        assertEquals("consumed", consume(token));
    }

    @Test
    public void subscriptionPicksItsSkuAndIsNotConsumed() throws Exception {
        installBazaar();
        BazaarBillingBridge bridge = ApplicationLoader.applicationLoaderInstance.getStoreBillingBridge();
        TLRPC.TL_premiumSubscriptionOption option = new TLRPC.TL_premiumSubscriptionOption();
        option.store_product = "cat_gold";
        option.months = 1;
        // An explicit store_product is used as the sku unchanged.
        bridge.purchasePremiumSubscription(activity, 0, option, null, false, callback);
        assertEquals("cat_gold", cancel());
        // With no store_product the sku follows months: 12 picks the yearly sku, and 6, in the
        // paid case below, the monthly one.
        option.store_product = null;
        option.months = 12;
        bridge.purchasePremiumSubscription(activity, 0, option, null, false, callback);
        assertEquals(BazaarBillingBridge.SKU_PREMIUM_YEARLY, cancel());
        option.months = 6;
        bridge.purchasePremiumSubscription(activity, 0, option, null, false, callback);
        String token = "sub-" + System.nanoTime();
        assertEquals(BazaarBillingBridge.SKU_PREMIUM_MONTHLY, pay(token));
        await(() -> outcomes.size() == 3);
        assertEquals(List.of("canceled", "canceled", "success"), outcomes);
        // The subscription is assigned yet not consumed by the app, so the store can still consume
        // it here.
        assertTrue(TestApplication.server.assignedTokens().contains(token));
        assertEquals("consumed", consume(token));
    }
}
