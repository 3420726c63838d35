/*
 * Follows in-app purchases from Unity's calls to the store and back. start binds a billing binder
 * to the store's bind intent, starts RootActivity and asks for the product list; load also waits
 * until a reply reaches the Unity log. buy asks PurchaseUnityService to create a purchase and runs
 * the PurchaseActivity that RootActivity started, and told reads the last JSON reply given to a
 * PurchaseHandler method. PaidStore signs receipts with its own RSA key, keeps owned receipts in a
 * list and drops them on consume, so tests can follow a purchase through report, finish and
 * resume, and the refusals along the way.
 */
package jp.cyriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.unity.activities.PurchaseActivity;
import jp.cyriria.sdkcore.unity.activities.RootActivity;
import jp.cyriria.sdkcore.unity.services.PurchaseUnityService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Product list, purchase, resume and finish, through the store the device has. */
public class PurchaseTest extends AppTestBase {
    /**
     * Three consumables, one non-consumable and an entry with only a product_id; which of them
     * survive into the product list depends on what the store knows.
     */
    private static final String PRODUCTS = "[" + product("gem_100", "consumable") + "," + product("gem_900", "consumable") + ","
            + product("gem_500", "consumable") + "," + product("vip", "non-consumable") + ",{\"product_id\":\"broken\"}]";
    private RootActivity root;

    private static String product(String id, String type) {
        return "{\"name\":\"" + id + "\",\"product_id\":\"" + id + "\",\"type\":\"" + type
                + "\",\"payment\":1,\"currency\":1,\"purchase_type\":\"inapp\"}";
    }

    /**
     * price_amount_micros of 1990000 divided by a million gives the 1.99 that DidCreate reports as
     * quantity_in_local_money, and price_currency_code becomes local_money_type.
     */
    private static String sku(String id) {
        return "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";
    }

    /**
     * Binds the given binder to the Play Store's billing intent; until this runs, the app finds no
     * store to bind.
     */
    private void install(IBinder store) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "billing"), store);
    }

    /** Puts the store on the device, starts the game and asks for the product list, as Unity does. */
    private void start(IBinder store, String publicKey) {
        // A null store binds nothing, which is the device without billing.
        if (store != null) {
            install(store);
        }
        root = startGame(null);
        PurchaseUnityService.getProductList(PRODUCTS, publicKey);
    }

    private void load(IBinder store, String publicKey) throws Exception {
        start(store, publicKey);
        await(() -> !unity().isEmpty());
    }

    private PurchaseActivity buy(String depositId, String productId) {
        PurchaseUnityService.create(depositId, productId);
        // PurchaseActivity is built from the intent RootActivity started, so the extras set by
        // create reach it as they would on a device.
        return Robolectric.buildActivity(PurchaseActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
    }

    /** What Unity was last told by method, as JSON. */
    private static JSONObject told(String method) throws Exception {
        String said = null;
        for (String message : unity()) {
            if (message.startsWith("PurchaseHandler." + method + ": ")) {
                // "PurchaseHandler." and ": " together are 18 characters, so for "DidFail" the
                // text starts at 7 + 18 = 25, just after the prefix; the loop keeps the last
                // matching message.
                said = message.substring(method.length() + 18);
            }
        }
        return new JSONObject(said);
    }

    @Test
    public void productListKeepsWhatTheStoreKnows() throws Exception {
        // The store knows gem_100, vip and other, and only the two also in the catalogue are kept,
        // so total_count is 2; a set is compared because the order is not fixed.
        load(new StoreBillingService(sku("gem_100"), sku("vip"), sku("other")), "key");
        JSONObject list = told("DidGetProductList");
        assertEquals(2, list.getInt("total_count"));
        assertEquals(new HashSet<>(Arrays.asList("gem_100", "vip")),
                new HashSet<>(Arrays.asList(list.getJSONArray("list").getString(0), list.getJSONArray("list").getString(1))));
    }

    @Test
    public void noStoreFailsTheProductListUntilOneIsThere() throws Exception {
        load(null, "key");
        // With no store bound, the list request fails with code 1001.
        assertEquals(1001, told("DidFail").getInt("code"));
        assertEquals("In-app billing is not available", told("DidFail").getString("message"));

        // Once a store is bound, the same request succeeds, so the earlier failure is not kept;
        // the await waits for this second message after the failure.
        install(new StoreBillingService(sku("gem_100")));
        PurchaseUnityService.getProductList(PRODUCTS, "key");
        await(() -> unity().size() == 2);
        assertEquals(1, told("DidGetProductList").getInt("total_count"));
    }

    @Test
    public void resumeBeforeALoadFailsToItsHandler() throws Exception {
        // No product list has been loaded into this PurchaseService, so resume fails with 1003
        // through the handler.
        new PurchaseService(app, "key").resumePendingList(new PurchaseUnityService.UnityPurchaseHandler());
        assertEquals(1003, told("DidFail").getInt("code"));
    }

    @Test
    public void purchaseRefusals() throws Exception {
        // start, not load, so the first purchase is made before the list reply arrives; it fails
        // with 1003 and finishes, and the list reply then comes as the second message.
        start(new StoreBillingService(sku("gem_100"), sku("vip")), "key");
        assertTrue(buy("d0", "gem_100").isFinishing());
        assertEquals(1003, told("DidFail").getInt("code"));
        await(() -> unity().size() == 2);

        // gem_900 is in the catalogue but not the store (1004), and vip is refused as
        // non-consumable; gem_100 then fails with 1002 against this plain StoreBillingService,
        // which lacks PaidStore's getBuyIntent, and its activity finishes.
        buy("d1", "gem_900");
        assertEquals(1004, told("DidFail").getInt("code"));
        buy("d2", "vip");
        assertTrue(told("DidFail").getString("message").endsWith("isnon-consumable"));
        PurchaseActivity unpaid = buy("d3", "gem_100");
        assertEquals(1002, told("DidFail").getInt("code"));
        assertTrue(unpaid.isFinishing());
    }

    @Test
    public void paidPurchaseIsReportedThenFinishedOnce() throws Exception {
        PaidStore store = new PaidStore();
        // The store's own public key is passed, so signatures on its receipts verify.
        load(store, store.publicKey());
        PurchaseActivity activity = buy("dep1", "gem_100");
        Intent result = store.bought("order1", "dep1");
        // Request code 1 with RESULT_OK and the signed receipt is the answer the buy screen gives.
        activity.onActivityResult(1, Activity.RESULT_OK, result);
        assertTrue(activity.isFinishing());
        JSONObject created = told("DidCreate");
        assertEquals("gem_100", created.getString("product_id"));
        assertEquals("order1", created.getString("order_id"));
        assertEquals("dep1", created.getString("deposit_id"));
        // The deposit id is sent as the developer payload, so deposit_id and payload agree.
        assertEquals("dep1", created.getString("payload"));
        assertEquals("USD", created.getString("local_money_type"));
        assertEquals("1.99", created.getString("quantity_in_local_money"));
        assertEquals(result.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE), created.getString("signature"));

        // Finishing consumes the purchase, emptying owned, and marks order1 completed under
        // "purchase_completed"; both happen off the main thread, hence the two awaits.
        PurchaseUnityService.finishTransaction(created.getString("receipt"), created.getString("signature"));
        await(() -> store.owned.isEmpty());
        await(() -> PurchaseService.isPurchaseCompleted(app, "purchase_completed", "order1"));
        // Nothing is owned any more, so resume only sends DidResumeComplete, giving three
        // messages: the list, DidCreate and the resume end.
        PurchaseUnityService.resumePendingList();
        await(() -> unity().get(unity().size() - 1).endsWith("DidResumeComplete: {}"));
        assertEquals(3, unity().size());
    }

    @Test
    public void paidFlowRefusals() throws Exception {
        PaidStore store = new PaidStore();
        load(store, store.publicKey());
        PurchaseActivity activity = buy("dep1", "gem_100");
        // A payload other than the deposit id is refused with a message naming the payload.
        activity.onActivityResult(1, Activity.RESULT_OK, store.bought("order1", "another"));
        assertTrue(told("DidFail").getString("message").contains("payload"));

        // The signature is valid for "{}" but not for this receipt, so verification fails.
        Intent forged = store.bought("order2", "dep2").putExtra(IInAppBillingService.INAPP_DATA_SIGNATURE, store.sign("{}"));
        buy("dep2", "gem_100").onActivityResult(1, Activity.RESULT_OK, forged);
        assertEquals("Signature verification failed", told("DidFail").getString("message"));

        activity = buy("dep3", "gem_100");
        int told = unity().size();
        // Request code 2 is not the purchase request and is ignored, with nothing reported and the
        // activity open; the cancel on code 1 then adds exactly one message, a 1002 failure.
        activity.onActivityResult(2, Activity.RESULT_OK, store.bought("order3", "dep3"));
        assertEquals(told, unity().size());
        assertFalse(activity.isFinishing());
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent());
        assertEquals(told + 1, unity().size());
        assertEquals(1002, told("DidFail").getInt("code"));
    }

    @Test
    public void resumeReportsOwnedAndConsumesCompleted() throws Exception {
        PaidStore store = new PaidStore();
        // order3 is marked completed before loading, so resume consumes it without a report and
        // reports only order2, leaving order2 owned; three messages in all: list, one DidCreate
        // and DidResumeComplete.
        store.owned.add(PaidStore.receipt("order2", "gem_100", "dep2"));
        store.owned.add(PaidStore.receipt("order3", "gem_500", "dep3"));
        PurchaseService.markPurchaseAsCompleted(app, "purchase_completed", "order3");
        load(store, store.publicKey());
        PurchaseUnityService.resumePendingList();
        await(() -> unity().get(unity().size() - 1).endsWith("DidResumeComplete: {}"));
        assertEquals(3, unity().size());
        assertEquals("dep2", told("DidCreate").getString("deposit_id"));
        assertEquals(Collections.singletonList(PaidStore.receipt("order2", "gem_100", "dep2")), store.owned);
    }

    @Test
    public void failedConsumeIsNotMarkedCompleted() throws Exception {
        PaidStore store = new PaidStore();
        load(store, store.publicKey());
        String receipt = PaidStore.receipt("order9", "gem_100", "dep9");
        // The receipt is signed but never added to owned, so consumePurchase returns 8; the error
        // is logged under GooglePlay and order9 must stay uncompleted.
        PurchaseUnityService.finishTransaction(receipt, store.sign(receipt));
        await(() -> messages("GooglePlay").stream().anyMatch(m -> m.startsWith("Error while consuming")));
        assertFalse(PurchaseService.isPurchaseCompleted(app, "purchase_completed", "order9"));
    }

    /** A paid store, as the tests alone have it: it sells, owns and consumes purchases signed by a key of its own. */
    static class PaidStore extends StoreBillingService {
        final KeyPair keys;
        final ArrayList<String> owned = new ArrayList<String>();

        /**
         * Each store makes its own 1024-bit RSA pair, so its signatures verify only against its
         * own public key.
         */
        PaidStore() throws Exception {
            super(sku("gem_100"), sku("gem_500"), sku("vip"));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }

        String publicKey() {
            // The encoded public key as Base64 without line breaks, the form start passes to the
            // app.
            return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        }

        String sign(String json) throws Exception {
            // SHA1withRSA over the UTF-8 bytes, Base64 without line breaks, the same encoding as
            // the public key.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }

        static String receipt(String order, String product, String payload) {
            // purchaseToken is "token-" plus the order id, which consumePurchase looks for in
            // quotes.
            return "{\"orderId\":\"" + order + "\",\"productId\":\"" + product + "\",\"purchaseToken\":\"token-" + order + "\",\"developerPayload\":\"" + payload + "\"}";
        }

        /** The buy flow's answer for a purchase that the store now owns. */
        Intent bought(String order, String payload) throws Exception {
            String receipt = receipt(order, "gem_100", payload);
            // The receipt is recorded as owned before the answer is built, so a later finish or
            // resume finds it.
            owned.add(receipt);
            return new Intent().putExtra(RESPONSE_CODE, 0).putExtra(INAPP_PURCHASE_DATA, receipt).putExtra(INAPP_DATA_SIGNATURE, sign(receipt));
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, 0);
            // Response 0 with a pending intent lets the app go on to the buy screen; the tests
            // never read the intent back.
            answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            // Each owned receipt is signed in the same order, so the data and signature lists line
            // up by index; a signing failure is rethrown as IllegalStateException.
            ArrayList<String> signatures = new ArrayList<String>();
            try {
                for (String json : owned) {
                    signatures.add(sign(json));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // A copy of owned is handed out, so later consumes do not change lists the app already
            // holds.
            answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(owned));
            answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // The token is matched with its quotes, so "token-order1" does not match
            // "token-order10"; 0 means consumed and 8 means nothing owned matched.
            return owned.removeIf(json -> json.contains("\"" + purchaseToken + "\"")) ? 0 : 8;
        }
    }
}
