/*
 * Static access to the billing bridge held by the application loader instance; isAvailable() also
 * requires the BuildVars store-app check, and tryPurchaseConsumable() forwards a purchase only
 * when a bridge exists.
 */
package org.telegram.messenger.billing;

import android.app.Activity;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.tgnet.TLRPC;

public final class StoreBilling {

	private StoreBilling() {
	}

	public static StoreBillingBridge get() {
		return ApplicationLoader.applicationLoaderInstance.getStoreBillingBridge();
	}

	public static boolean isAvailable() {
		return get() != null && BuildVars.isBazaarAppInstalled();
	}

	public static boolean tryPurchaseConsumable(Activity activity, int account, TLRPC.InputStorePaymentPurpose purpose, String storeProductId, StoreBillingBridge.Callback callback) {
		StoreBillingBridge b = get();
		if (b == null) {
			return false;
		}
		b.purchaseConsumable(activity, account, purpose, storeProductId, callback);
		// True only means the request reached the bridge, not that the purchase succeeded.
		return true;
	}
}
