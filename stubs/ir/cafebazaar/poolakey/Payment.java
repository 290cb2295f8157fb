// Stand-in for the Bazaar billing library (Poolakey), which no registry serves. It answers unpaid:
// connecting fails without the Bazaar app, and a purchase succeeds only when the store's purchase
// screen, opened through the caller's ActivityResultRegistry, returns purchase data.
package ir.cafebazaar.poolakey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import ir.cafebazaar.poolakey.callback.ConnectionCallback;
import ir.cafebazaar.poolakey.callback.ConsumeCallback;
import ir.cafebazaar.poolakey.callback.PurchaseCallback;
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

    private static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    /** The request to the store's purchase screen: sku, payload and kind as extras. */
    private static final String ACTION_PURCHASE = "com.farsitel.bazaar.purchase";
    /** What the store's purchase screen returns with RESULT_OK: the purchase JSON and its signature. */
    private static final String EXTRA_PURCHASE_DATA = "purchaseData";
    private static final String EXTRA_SIGNATURE = "signature";
    /** Purchases this stand-in delivered, kept as a JSON array. */
    private static final String PREFS_NAME = "poolakey_stand_in";
    private static final String KEY_DELIVERED = "delivered";

    private static final AtomicInteger launches = new AtomicInteger();

    private final Context context;
    /**
     * Kept but never read in this stub, so no purchase signature is checked against the configured
     * key. Poolakey, by contrast, verifies purchases with the RSA public key when its security
     * check is enabled.
     */
    private final PaymentConfiguration configuration;

    public Payment(Context context, PaymentConfiguration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public void connect(Function1<? super ConnectionCallback, Unit> block) {
        ConnectionCallback callback = new ConnectionCallback();
        block.invoke(callback);
        // Only checks that the Bazaar package is installed and binds no billing service, unlike
        // Poolakey, which connects to the Bazaar app's billing service.
        if (isBazaarInstalled()) {
            callback.succeed();
        } else {
            callback.fail(new IllegalStateException("Bazaar is not installed"));
        }
    }

    public void purchaseProduct(ActivityResultRegistry registry, PurchaseRequest request, Function1<? super PurchaseCallback, Unit> block) {
        launchPurchase(registry, request, false, block);
    }

    public void subscribeProduct(ActivityResultRegistry registry, PurchaseRequest request, Function1<? super PurchaseCallback, Unit> block) {
        launchPurchase(registry, request, true, block);
    }

    /** Succeeds once for each token this stand-in delivered. */
    public void consumeProduct(String purchaseToken, Function1<? super ConsumeCallback, Unit> block) {
        ConsumeCallback callback = new ConsumeCallback();
        block.invoke(callback);
        boolean consumed = false;
        synchronized (Payment.class) {
            // Only purchases this stub recorded in its own preferences can be consumed; Poolakey
            // sends the consume request to Bazaar instead.
            JSONArray delivered = delivered();
            for (int i = 0; i < delivered.length() && !consumed; i++) {
                JSONObject item = delivered.optJSONObject(i);
                if (item.optString("token").equals(purchaseToken) && !item.optBoolean("consumed")) {
                    try {
                        item.put("consumed", true);
                    } catch (JSONException ignore) {
                    }
                    prefs().edit().putString(KEY_DELIVERED, delivered.toString()).apply();
                    consumed = true;
                }
            }
        }
        if (consumed) {
            callback.succeed();
        } else {
            callback.fail(new IllegalStateException("No unconsumed purchase with token " + purchaseToken));
        }
    }

    /** Lists the subscriptions this stand-in delivered. */
    public void getSubscribedProducts(Function1<? super PurchaseQueryCallback, Unit> block) {
        PurchaseQueryCallback callback = new PurchaseQueryCallback();
        block.invoke(callback);
        if (!isBazaarInstalled()) {
            callback.fail(new IllegalStateException("Bazaar is not installed"));
            return;
        }
        // Subscriptions come from this stub's stored list, not from a query to Bazaar as in
        // Poolakey.
        List<PurchaseInfo> purchases = new ArrayList<>();
        try {
            JSONArray delivered;
            synchronized (Payment.class) {
                delivered = delivered();
            }
            for (int i = 0; i < delivered.length(); i++) {
                JSONObject item = delivered.getJSONObject(i);
                if (item.optBoolean("subscription")) {
                    purchases.add(new PurchaseInfo(item.getString("data"), item.optString("signature", null)));
                }
            }
        } catch (JSONException e) {
            callback.fail(e);
            return;
        }
        callback.succeed(purchases);
    }

    private void launchPurchase(ActivityResultRegistry registry, PurchaseRequest request, boolean subscription, Function1<? super PurchaseCallback, Unit> block) {
        PurchaseCallback callback = new PurchaseCallback();
        block.invoke(callback);
        Intent intent = new Intent(ACTION_PURCHASE)
                .setPackage(BAZAAR_PACKAGE)
                .putExtra("sku", request.productId)
                .putExtra("payload", request.payload)
                .putExtra("dynamicPriceToken", request.dynamicPriceToken)
                .putExtra("type", subscription ? "subs" : "inapp");
        AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
        try {
            launcher.set(registry.register("poolakey_purchase_" + launches.incrementAndGet(),
                    new ActivityResultContracts.StartActivityForResult(), result -> {
                        launcher.get().unregister();
                        onPurchaseResult(result, subscription, callback);
                    }));
            launcher.get().launch(intent);
        } catch (Exception e) {
            if (launcher.get() != null) {
                launcher.get().unregister();
            }
            callback.failToBegin(e);
        }
    }

    private void onPurchaseResult(ActivityResult result, boolean subscription, PurchaseCallback callback) {
        Intent data = result.getData();
        String purchaseData = data == null ? null : data.getStringExtra(EXTRA_PURCHASE_DATA);
        if (result.getResultCode() != Activity.RESULT_OK || purchaseData == null) {
            callback.cancel();
            return;
        }
        PurchaseInfo info;
        try {
            info = new PurchaseInfo(purchaseData, data.getStringExtra(EXTRA_SIGNATURE));
            JSONObject item = new JSONObject();
            item.put("token", info.getPurchaseToken());
            item.put("data", purchaseData);
            item.put("signature", info.getDataSignature() == null ? "" : info.getDataSignature());
            item.put("subscription", subscription);
            item.put("consumed", false);
            synchronized (Payment.class) {
                JSONArray delivered = delivered();
                delivered.put(item);
                prefs().edit().putString(KEY_DELIVERED, delivered.toString()).apply();
            }
        } catch (JSONException e) {
            callback.fail(e);
            return;
        }
        callback.succeed(info);
    }

    private boolean isBazaarInstalled() {
        try {
            context.getPackageManager().getPackageInfo(BAZAAR_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONArray delivered() {
        try {
            return new JSONArray(prefs().getString(KEY_DELIVERED, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
