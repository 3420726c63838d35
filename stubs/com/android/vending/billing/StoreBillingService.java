package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service on a device. It knows the catalogue it is made
 * with (one SKU details JSON a product) and sells nothing: a buy answers as the user cancelling,
 * no purchase is owned and none can be consumed. Whoever installs it (the start example, a test)
 * binds it for the billing intent.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

    private final ArrayList<String> catalogue = new ArrayList<String>();

    public StoreBillingService(String... skuDetailsJson) {
        for (String json : skuDetailsJson) {
            catalogue.add(json);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> asked = skusBundle.getStringArrayList(ITEM_ID_LIST);
        ArrayList<String> details = new ArrayList<String>();
        for (String json : catalogue) {
            try {
                if (asked != null && asked.contains(new JSONObject(json).getString("productId"))) {
                    details.add(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }
}
