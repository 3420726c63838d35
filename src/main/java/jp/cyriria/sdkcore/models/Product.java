package jp.cyriria.sdkcore.models;

import jp.cyriria.sdkcore.billing.SkuDetails;

/**
 * A product of Unity's list. skuDetails is set once the store has returned its details.
 */
public class Product {
    public String name;
    public String productId;
    public String type;
    public int payment;
    public int currency;
    public String purchaseType;
    public SkuDetails skuDetails;
}
