/*
 * Runs in-app purchases through the Poolakey Payment client and hands the results to the server.
 * Each public purchase method checks the activity, serialises a purpose as the payload, and then
 * defers to ensureConnected, which connects once and starts a subscribe or one-time purchase flow.
 * A successful purchase goes to onPurchaseSucceed, which builds receipt JSON and sends
 * assignBazaarTransaction. An Updates reply is applied, with consumables consumed afterwards; any
 * other reply puts the receipt in BazaarReceiptQueue. The connected flag is the only mutable state
 * shared across calls, and PaymentRequestHolder carries each purchase's data into the asynchronous
 * callbacks.
 */
package org.telegram.messenger.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultRegistry;

import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.callback.ConnectionCallback;
import ir.cafebazaar.poolakey.callback.ConsumeCallback;
import ir.cafebazaar.poolakey.callback.PurchaseCallback;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.utils.BillingUtilities;
import org.telegram.tgnet.TLRPC;

/**
 * Bazaar in-app billing via Poolakey. Buys a Bazaar product, then hands the
 * receipt to assignBazaarTransaction; receipts that fail to be assigned are
 * queued in {@link BazaarReceiptQueue}.
 */
public class BazaarBillingBridge implements StoreBillingBridge {

    /**
     * Public key given to SecurityCheck.Enable; only if this were empty would the constructor
     * disable the security check.
     */
    private static final String BAZAAR_RSA_PUBLIC_KEY = "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwDYzR6TTCgSHqc4XnwB1b0uWUn5/3ek/z1P+qiYYs2e0davkBFXlDIMzZx+qRTsZDNWhdyceDsGUgTCDQBXvF+GoKK/uysaN+uDx6xYKkYNFXngUfNW2OEAYYApbSMTOqV0ZkuayKsquEcPrrUj0nULwQve+JV6bA7gDXbvDyzDG0UdlXvI7GBVXHOFsLVDuuAJgkhiXi795D/BSoFqZwwCe8n+YsnIqUFvP30Y6i8CAwEAAQ==";

    /**
     * Fallback Bazaar product IDs for the premium tiers, used when the option
     * carries no store product.
     */
    public static final String SKU_PREMIUM_MONTHLY = "thecat_premium_monthly";
    public static final String SKU_PREMIUM_YEARLY  = "thecat_premium_yearly";

    /**
     * One client, created in the constructor and shared by the connect, purchase, subscribe and
     * consume calls.
     */
    private final Payment payment;

    /**
     * Volatile because it is set from a Poolakey callback and read by callers; it becomes true
     * only on connectionSucceed and nothing here resets it.
     */
    private volatile boolean connected;

    public BazaarBillingBridge(Context context) {
        SecurityCheck securityCheck = TextUtils.isEmpty(BAZAAR_RSA_PUBLIC_KEY)
                ? SecurityCheck.Disable.INSTANCE
                : new SecurityCheck.Enable(BAZAAR_RSA_PUBLIC_KEY);
        PaymentConfiguration config = new PaymentConfiguration(securityCheck, true);
        payment = new Payment(context, config);
        // Gives consumeQuietly to BazaarReceiptQueue through a static setter, so the queue's
        // consume handler uses this instance's Payment.
        BazaarReceiptQueue.setConsumeHandler(this::consumeQuietly);
    }

    @Override
    public boolean isReady() {
        // Stays false until some purchase has triggered a successful connect, even if the store
        // could be reached.
        return connected;
    }

    public Payment getPaymentForDebug() {
        return payment;
    }

    @Override
    public void purchasePremiumSubscription(Activity activity, int currentAccount, TLRPC.TL_premiumSubscriptionOption option, String storeProductId, boolean upgrade, Callback callback) {
        if (activity == null) {
            callback.onError("Unable to start payment: no active screen.");
            return;
        }

        if (!(activity instanceof ComponentActivity)) {
            callback.onError("Unable to start payment: unsupported screen.");
            return;
        }

        // Poolakey starts its flow through the activity's ActivityResultRegistry, so
        // non-ComponentActivity screens are rejected above; the registry is captured now because
        // the flow starts only after the asynchronous connect.
        ActivityResultRegistry registry = ((ComponentActivity) activity).getActivityResultRegistry();
        // The product is chosen from the option by skuForOption.
        String sku = skuForOption(option);
        AccountInstance accountInstance = AccountInstance.getInstance(currentAccount);

        TLRPC.InputStorePaymentPurpose purpose;
        // The purpose is a premium subscription with restore off; only upgrade comes from the
        // caller.
        TLRPC.TL_inputStorePaymentPremiumSubscription subPurpose = new TLRPC.TL_inputStorePaymentPremiumSubscription();
        subPurpose.restore = false;
        subPurpose.upgrade = upgrade;
        purpose = subPurpose;
        // The serialised purpose is the developer payload of the PurchaseRequest and is also
        // stored with a queued receipt if assignment fails.
        String payload = BillingUtilities.savePurpose(purpose);

        // The flow starts only once connected; if the connection fails, the callback gets onError
        // and the flow never starts.
        ensureConnected(new Runnable() {
            @Override
            public void run() {
                PaymentRequestHolder holder = new PaymentRequestHolder(sku, payload, accountInstance, purpose, callback, false);
                startSubscribe(registry, holder);
            }
        }, callback);
    }

    /**
     * Unlike the subscription path, the caller supplies the sku, and a null or empty sku is
     * rejected. The holder is marked consumable, so the product is consumed once the server
     * accepts the receipt.
     */
    @Override
    public void purchaseConsumable(Activity activity, int currentAccount, TLRPC.InputStorePaymentPurpose purpose, String sku, Callback callback) {
        // These early errors reach the callback directly on the caller's thread, not through
        // runOnUIThread.
        if (activity == null) {
            callback.onError("Unable to start payment: no active screen.");
            return;
        }
        if (!(activity instanceof ComponentActivity)) {
            callback.onError("Unable to start payment: unsupported screen.");
            return;
        }
        if (TextUtils.isEmpty(sku)) {
            callback.onError("This item is not available for purchase yet.");
            return;
        }
        ActivityResultRegistry registry = ((ComponentActivity) activity).getActivityResultRegistry();
        final AccountInstance accountInstance = AccountInstance.getInstance(currentAccount);
        String payload = BillingUtilities.savePurpose(purpose);
        ensureConnected(new Runnable() {
            @Override
            public void run() {
                PaymentRequestHolder holder = new PaymentRequestHolder(sku, payload, accountInstance, purpose, callback, true);
                startConsumable(registry, holder);
            }
        }, callback);
    }

    // --- internals ---

    private static final class PaymentRequestHolder {
        /**
         * Per-purchase data captured for the asynchronous callbacks; consumable decides whether
         * the token is consumed after assignment and is stored with a queued receipt.
         */
        final String sku;
        final String payload;
        final AccountInstance accountInstance;
        final TLRPC.InputStorePaymentPurpose purpose;
        final Callback callback;
        final boolean consumable;

        PaymentRequestHolder(String sku, String payload, AccountInstance accountInstance, TLRPC.InputStorePaymentPurpose purpose, Callback callback, boolean consumable) {
            this.sku = sku;
            this.payload = payload;
            this.accountInstance = accountInstance;
            this.purpose = purpose;
            this.callback = callback;
            this.consumable = consumable;
        }
    }

    /**
     * Starts a one-time purchase through purchaseProduct and registers the four outcomes. Success
     * goes to onPurchaseSucceed; cancel, failure and failure to open the flow are posted to the UI
     * thread as onCanceled or onError.
     */
    private void startConsumable(ActivityResultRegistry registry, PaymentRequestHolder holder) {
        PurchaseRequest request = new PurchaseRequest(holder.sku, holder.payload, null);
        payment.purchaseProduct(registry, request, new Function1<PurchaseCallback, Unit>() {
            @Override
            public Unit invoke(PurchaseCallback callback) {
                callback.purchaseSucceed(new Function1<PurchaseInfo, Unit>() {
                    @Override
                    public Unit invoke(PurchaseInfo info) {
                        onPurchaseSucceed(holder, info);
                        return Unit.INSTANCE;
                    }
                });
                callback.purchaseCanceled(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        AndroidUtilities.runOnUIThread(holder.callback::onCanceled);
                        return Unit.INSTANCE;
                    }
                });
                callback.purchaseFailed(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable t) {
                        FileLog.e("Bazaar billing: consumable purchase failed", t);
                        AndroidUtilities.runOnUIThread(() -> holder.callback.onError("Payment failed: " + t.getMessage()));
                        return Unit.INSTANCE;
                    }
                });
                // Raised when the payment screen could not be opened at all, which is separate
                // from a purchase that fails after it has started.
                callback.failedToBeginFlow(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable t) {
                        FileLog.e("Bazaar billing: failed to begin consumable flow", t);
                        AndroidUtilities.runOnUIThread(() -> holder.callback.onError("Could not open Bazaar payment: " + t.getMessage()));
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Serialises the purchase into the receipt JSON sent to the server; falls
     * back to the original purchase JSON if that fails.
     */
    private String buildReceiptJson(PurchaseInfo info) {
        // Null payload, original JSON and signature become empty strings so that every key is
        // present. If building the JSON throws, the original purchase JSON is returned, or "{}"
        // when that is null.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productId", info.getProductId());
            jsonObject.put("orderId", info.getOrderId());
            jsonObject.put("purchaseToken", info.getPurchaseToken());
            jsonObject.put("packageName", info.getPackageName());
            jsonObject.put("purchaseTime", info.getPurchaseTime());
            // The state is sent as a string, not a number.
            jsonObject.put("purchaseState", String.valueOf(info.getPurchaseState()));
            jsonObject.put("payload", info.getPayload() == null ? "" : info.getPayload());
            jsonObject.put("dataJson", info.getOriginalJson() == null ? "" : info.getOriginalJson());
            jsonObject.put("signature", info.getDataSignature() != null ? info.getDataSignature() : "");
            return jsonObject.toString();
        } catch (Exception e) {
            FileLog.e("Bazaar billing: failed to build receipt", e);
            return info.getOriginalJson() == null ? "{}" : info.getOriginalJson();
        }
    }

    /**
     * Same as startConsumable except that it uses subscribeProduct; the holders built for
     * subscriptions have consumable false, so their tokens are never consumed.
     */
    private void startSubscribe(ActivityResultRegistry registry, PaymentRequestHolder holder) {
        PurchaseRequest request = new PurchaseRequest(holder.sku, holder.payload, null);
        payment.subscribeProduct(registry, request, new Function1<PurchaseCallback, Unit>() {
            @Override
            public Unit invoke(PurchaseCallback callback) {
                callback.purchaseSucceed(new Function1<PurchaseInfo, Unit>() {
                    @Override
                    public Unit invoke(PurchaseInfo info) {
                        onPurchaseSucceed(holder, info);
                        return Unit.INSTANCE;
                    }
                });
                callback.purchaseCanceled(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        AndroidUtilities.runOnUIThread(holder.callback::onCanceled);
                        return Unit.INSTANCE;
                    }
                });
                callback.purchaseFailed(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable t) {
                        FileLog.e("Bazaar billing: purchase failed", t);
                        AndroidUtilities.runOnUIThread(() -> holder.callback.onError("Payment failed: " + t.getMessage()));
                        return Unit.INSTANCE;
                    }
                });
                callback.failedToBeginFlow(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable t) {
                        FileLog.e("Bazaar billing: failed to begin flow", t);
                        AndroidUtilities.runOnUIThread(() -> holder.callback.onError("Could not open Bazaar payment: " + t.getMessage()));
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Reports the purchase to the server; the reply is handled on the UI thread, and the caller
     * gets onSuccess or onQueued, never onError, from this path.
     */
    private void onPurchaseSucceed(PaymentRequestHolder holder, PurchaseInfo purchaseInfo) {
        String receiptData = buildReceiptJson(purchaseInfo);
        // Only a null token falls back to the order id, for example a purchase with no token but
        // an order id is consumed and queued under that order id; an empty token is kept and
        // consumeQuietly then skips it.
        String purchaseToken = purchaseInfo.getPurchaseToken() != null ? purchaseInfo.getPurchaseToken() : purchaseInfo.getOrderId();

        TLRPC.TL_payments_assignBazaarTransaction request = new TLRPC.TL_payments_assignBazaarTransaction();
        request.receipt = new TLRPC.TL_dataJSON();
        request.receipt.data = receiptData;
        request.purpose = holder.purpose;

        holder.accountInstance.getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Any reply other than Updates, including a null response with an error, takes the
            // queue branch.
            if (response instanceof TLRPC.Updates) {
                holder.accountInstance.getMessagesController().processUpdates((TLRPC.Updates) response, false);
                // Consuming only after the server accepted the receipt means a purchase whose
                // assignment failed is not consumed here.
                if (holder.consumable) {
                    consumeQuietly(purchaseToken);
                }
                holder.callback.onSuccess();
            } else {
                // When no error object came back, "no response" is used as the error text for the
                // log and the queue.
                String errString = error == null ? "no response" : error.text;
                FileLog.e("Bazaar billing: assignBazaarTransaction failed (" + errString + "), queueing receipt " + purchaseToken);
                // The queue gets the account, receipt, payload, token, error text and consumable
                // flag; the caller is told the purchase is queued, not failed.
                BazaarReceiptQueue.enqueue(holder.accountInstance.getCurrentAccount(), receiptData, holder.payload, purchaseToken, errString, holder.consumable);
                holder.callback.onQueued();
            }
        }), 66);
    }

    /** Consumes the purchase with the given token; failures are only logged. */
    private void consumeQuietly(String purchaseToken) {
        // Null or empty tokens are ignored, so there is no consume call for them.
        if (TextUtils.isEmpty(purchaseToken)) {
            return;
        }
        // The outcome is only logged; no caller callback is involved, so a failed consume is not
        // reported further.
        payment.consumeProduct(purchaseToken, new Function1<ConsumeCallback, Unit>() {
            @Override
            public Unit invoke(ConsumeCallback consumeCallback) {
                consumeCallback.consumeSucceed(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        FileLog.d("Bazaar billing: consumed " + purchaseToken);
                        return Unit.INSTANCE;
                    }
                });
                consumeCallback.consumeFailed(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable t) {
                        FileLog.e("Bazaar billing: consume failed for " + purchaseToken, t);
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * If already connected, onConnected runs at once on the calling thread. Otherwise it runs from
     * the connectionSucceed callback. Calls made before the first success each start their own
     * connect. On failure only the given callback hears of it, via runOnUIThread.
     */
    private void ensureConnected(Runnable onConnected, Callback callback) {
        if (connected) {
            onConnected.run();
            return;
        }
        payment.connect(new Function1<ConnectionCallback, Unit>() {
            @Override
            public Unit invoke(ConnectionCallback connectionCallback) {
                connectionCallback.connectionSucceed(new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        // Set before running the action so that later purchases skip the connect
                        // step.
                        connected = true;
                        onConnected.run();
                        return Unit.INSTANCE;
                    }
                });
                connectionCallback.connectionFailed(new Function1<Throwable, Unit>() {
                    @Override
                    public Unit invoke(Throwable t) {
                        FileLog.e("Bazaar billing: connection failed", t);
                        AndroidUtilities.runOnUIThread(() -> callback.onError("Could not connect to Bazaar: " + t.getMessage()));
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Picks the product: the option's store_product if non-empty, else yearly for 12 or more
     * months, else monthly. For example, 12 months with no store product gives the yearly sku, 6
     * months gives the monthly sku, and a null option also gives the monthly sku.
     */
    private String skuForOption(TLRPC.TL_premiumSubscriptionOption option) {
        if (option != null && !TextUtils.isEmpty(option.store_product)) {
            // The option names the product to buy.
            return option.store_product;
        }
        // Otherwise pick a built-in product by subscription length.
        if (option != null && option.months >= 12) {
            return SKU_PREMIUM_YEARLY;
        }
        return SKU_PREMIUM_MONTHLY;
    }
}
