/*
 * Contract that a store billing backend implements to buy premium subscriptions and consumable
 * items for an account; each purchase reports back through one Callback.
 */
package org.telegram.messenger.billing;

import android.app.Activity;

import org.telegram.tgnet.TLRPC;

/**
 * Bridge for store-based in-app purchases: subscriptions and consumables.
 */
public interface StoreBillingBridge {

    interface Callback {
        void onQueued();
        void onSuccess();
        void onCanceled();
        void onError(String message);
    }

    boolean isReady();

    void purchasePremiumSubscription(Activity activity, int account, TLRPC.TL_premiumSubscriptionOption option, String storeProductId, boolean upgrade, Callback callback);

    void purchaseConsumable(Activity activity, int account, TLRPC.InputStorePaymentPurpose purpose, String storeProductId, Callback callback);
}
