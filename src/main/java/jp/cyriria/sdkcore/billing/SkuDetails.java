package jp.cyriria.sdkcore.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store returns them. toString gives "SkuDetails:" and the JSON.
 */
public class SkuDetails {
    String json;
    String sku;
    String price;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
