/*
 * Bridges Unity calls to PurchaseService and reports results back through UnitySendMessage.
 * getProductList parses the product JSON, creates the shared static service on first use and asks
 * it to load products on the UI thread. resumePendingList, create and finishTransaction reuse that
 * service without creating it, so getProductList has to run first. Purchase outcomes reach Unity
 * through UnityPurchaseHandler, which create's flow gets by handing the service to
 * PurchaseActivity.
 */
package jp.cyriria.sdkcore.unity.services;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.unity.activities.PurchaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseUnityService {
    /**
     * Only getProductList creates this, so the productKey passed on its first call is the one kept
     * for all later calls.
     */
    static PurchaseService service;
    /**
     * Unity GameObject name passed as the first argument of every UnitySendMessage call in this
     * class.
     */
    public static String HANDLER = "PurchaseHandler";

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static void getProductList(String strJson,String productKey) {
        if (service == null) {
            service = new PurchaseService(UnityPlayer.currentActivity.getBaseContext(),productKey);
        }

        JSONArray productArray = null;
        try {
            // strJson is read as a JSON array of product objects; a parse failure is only printed,
            // leaving productArray null.
            productArray = new JSONArray(strJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keyed by product_id, so a repeated id keeps only the last entry; two items with id "a"
        // leave one Product.
        final HashMap<String, Product> list = new HashMap<String, Product>();
        for (int i = 0; i < productArray.length(); i++) {
            // Each element has its own try, so an element missing a field or with a non-integer
            // payment or currency is skipped while the others still load.
            try {
                JSONObject json = productArray.getJSONObject(i);
                Product p = new Product();
                p.name = json.getString("name");
                p.productId = json.getString("product_id");
                p.type = json.getString("type");
                p.payment = json.getInt("payment");
                p.currency = json.getInt("currency");
                p.purchaseType = json.getString("purchase_type");
                list.put(p.productId, p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The context is set on every call, not only when the service is created, so it follows
        // the current activity.
        service.setContext(UnityPlayer.currentActivity.getBaseContext());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                service.setProductList(list);

                // Unity gets product ids only, not names or prices; three loaded products give a
                // list of three ids and total_count 3.
                service.getProductList(new IPurchaseService.LoadProductsHandler() {
                    @Override
                    public void onSuccess(HashMap<String, Product> productList) {
                        JSONObject json = new JSONObject();
                        JSONArray arr = new JSONArray();

                        // Ids come out in HashMap iteration order, which need not match the order
                        // in strJson.
                        for (Product p : productList.values()) {
                            arr.put(p.productId);
                        }
                        try {
                            json.put("list", arr);
                            json.put("total_count", productList.values().size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        UnityPlayer.UnitySendMessage(HANDLER, "DidGetProductList", json.toString());
                    }

                    @Override
                    public void onFailure(SYError error) {
                        UnityPlayer.UnitySendMessage(HANDLER, "DidFail", error.toString());
                    }
                });
            }
        });
    }

    public static void resumePendingList() {
        // Pending purchases found during the resume are reported through a new
        // UnityPurchaseHandler each call.
        service.setContext(UnityPlayer.currentActivity.getBaseContext());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                service.resumePendingList(new UnityPurchaseHandler());
            }
        });
    }

    /**
     * Tells Unity how a purchase went: DidCreate with the purchase, DidFail with the error and
     * DidResumeComplete when a resume has ended. PurchaseActivity uses it for the buy flow too.
     */
    public static class UnityPurchaseHandler implements IPurchaseService.PurchaseCreateHandler {
        @Override
        public void onSuccess(boolean isPending, Purchase purchaseInfo,
                              String depositId, String localPaymentCurrency, String localPaymentTotal) {
            JSONObject json = new JSONObject();
            try {
                // The product id is read from the store's original purchase JSON under the key
                // productId; if that JSON fails to parse, the catch below applies.
                json.put("product_id", new JSONObject(purchaseInfo.getOriginalJson()).get("productId"));
                json.put("order_id", purchaseInfo.getOrderId());
                json.put("deposit_id", depositId);
                json.put("receipt", purchaseInfo.getOriginalJson());
                // Local price fields are added only when currency and total are both present, so
                // Unity sees both or neither.
                if (localPaymentCurrency != null && localPaymentTotal != null) {
                    json.put("local_money_type", localPaymentCurrency);
                    json.put("quantity_in_local_money", localPaymentTotal);
                }
                json.put("signature", purchaseInfo.getSignature());
                json.put("payload", purchaseInfo.getDeveloperPayload());
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returns without sending anything, so a purchase whose JSON cannot be built
                // produces neither DidCreate nor DidFail.
                return;
            }

            UnityPlayer.UnitySendMessage(HANDLER, "DidCreate", json.toString());
        }

        @Override
        public void onFinish() {
            UnityPlayer.UnitySendMessage(HANDLER, "DidResumeComplete", "{}");
        }

        /**
         * A cancel sends no message to Unity.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure(SYError error) {
            UnityPlayer.UnitySendMessage(HANDLER, "DidFail", error.toString());
        }
    }

    public static void create(String depositId, String productId) {
        Activity activity = UnityPlayer.currentActivity;
        // PurchaseActivity reads the service from this static field, which is set before the
        // activity starts; productId and depositId travel as intent extras.
        PurchaseActivity.service = service;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent proxyStarter = new Intent(activity, PurchaseActivity.class);
                proxyStarter.putExtra("productId", productId);
                proxyStarter.putExtra("depositId", depositId);
                activity.startActivity(proxyStarter);
            }
        });
    }

    /**
     * Rebuilds the Purchase from the receipt JSON and signature Unity sends back, always typed as
     * ITEM_TYPE_INAPP; if construction throws, it is printed and the service is not called.
     */
    public static void finishTransaction(String json, final String signature) {
        service.setContext(UnityPlayer.currentActivity.getBaseContext());
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Purchase purchaseInfo = new Purchase(ITEM_TYPE_INAPP,json,signature);
                    service.finishTransaction(purchaseInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
