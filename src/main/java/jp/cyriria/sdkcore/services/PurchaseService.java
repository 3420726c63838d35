/*
 * Implements IPurchaseService by passing every call unchanged to a GooglePlay store that the
 * constructor creates. The static helpers work on SharedPreferences directly: the key names the
 * preferences file, and the order id is the entry inside it. saveTransaction stores a payment id
 * as a string, while markPurchaseAsCompleted and isPurchaseCompleted store and read a boolean
 * flag.
 */
package jp.cyriria.sdkcore.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.services.purchase.GooglePlay;

/**
 * The store front that Unity's purchase calls reach. Each call is handed to the Google Play
 * store made with the app's public key. The static methods keep the deposit log and the ids of
 * completed orders in SharedPreferences, one file a key.
 */
public class PurchaseService implements IPurchaseService {
    /**
     * Every interface method forwards to this one store, so its behaviour is the service's
     * behaviour.
     */
    private final IPurchaseService store;

    public PurchaseService(Context context, String publicKey) {
        store = new GooglePlay(context, publicKey);
    }

    public static void saveTransaction(Context context, String key, String orderId, String paymentId) {
        // commit writes synchronously, so the entry is on disk before the method returns.
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(orderId, paymentId).commit();
    }

    public static boolean isPurchaseCompleted(Context context, String key, String orderId) {
        // If the order has never been marked in that file, the answer is false.
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(orderId, false);
    }

    public static void markPurchaseAsCompleted(Context context, String key, String orderId) {
        // Also written with commit, so a later isPurchaseCompleted call sees true.
        context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(orderId, true).commit();
    }

    @Override
    public void setContext(Context context) {
        store.setContext(context);
    }

    @Override
    public void setProductList(HashMap<String, Product> products) {
        store.setProductList(products);
    }

    @Override
    public void getProductList(LoadProductsHandler handler) {
        store.getProductList(handler);
    }

    @Override
    public void create(Activity activity, String productId, String paymentId, PurchaseCreateHandler handler) {
        store.create(activity, productId, paymentId, handler);
    }

    @Override
    public void onDestroy() {
        store.onDestroy();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return store.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resumePendingList(PurchaseCreateHandler handler) {
        store.resumePendingList(handler);
    }

    @Override
    public void finishTransaction(Purchase purchaseInfo) {
        store.finishTransaction(purchaseInfo);
    }
}
