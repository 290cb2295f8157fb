// Stand-in for the Bazaar billing library (Poolakey), which no registry serves: a purchase the store returned.
package ir.cafebazaar.poolakey.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    private final String orderId;
    private final String purchaseToken;
    private final String payload;
    private final String packageName;
    private final int purchaseState;
    private final long purchaseTime;
    private final String productId;
    private final String originalJson;
    private final String dataSignature;

    /** Reads the store's purchase data; a purchase without token or product is refused. */
    public PurchaseInfo(String originalJson, String dataSignature) throws JSONException {
        JSONObject data = new JSONObject(originalJson);
        purchaseToken = data.getString("purchaseToken");
        productId = data.getString("productId");
        // A missing optional key gives null here, and a missing purchaseState or purchaseTime
        // gives 0.
        orderId = data.optString("orderId", null);
        payload = data.optString("developerPayload", null);
        packageName = data.optString("packageName", null);
        purchaseState = data.optInt("purchaseState", 0);
        purchaseTime = data.optLong("purchaseTime", 0L);
        this.originalJson = originalJson;
        this.dataSignature = dataSignature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getPayload() {
        return payload;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getProductId() {
        return productId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getDataSignature() {
        return dataSignature;
    }
}
