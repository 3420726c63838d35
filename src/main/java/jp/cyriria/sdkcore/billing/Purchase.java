/*
 * Holds one store purchase: the signed JSON receipt, the signature and the item type, plus the
 * order id, product id, token and payload read out of the JSON. IabHelper builds it only after
 * verifyPurchase has passed, and consumeAsync later reads its token and product id.
 */
package jp.cyriria.sdkcore.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store signs it: its JSON receipt and the signature over it.
 */
public class Purchase {
    String itemType;
    /**
     * Kept unchanged, because the signature is over this exact text.
     */
    String originalJson;
    String signature;
    String orderId;
    String sku;
    String token;
    String developerPayload;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = json;
        this.signature = signature;
        // Only text that is not a JSON object throws. Absent keys do not, because optString is
        // used for every field.
        JSONObject o = new JSONObject(json);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "):" + originalJson;
    }
}
