/*
 * Wraps the store's in-app billing service for products of type inapp. startSetup must succeed
 * before the other calls, because it binds the service and sets the shared service field they
 * read. A purchase goes out through launchPurchaseFlow and comes back through
 * handleActivityResult, which the hosting activity has to forward. Queries and consumes run on a
 * new thread per call and post their results to the main thread through mainHandler. Purchase JSON
 * is checked with verifyPurchase before it becomes a Purchase, and getResponseCode reads the
 * store's answer from every returned Bundle.
 */
package jp.cyriria.sdkcore.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Client of the store's in-app billing service (version 3). Queries and consumes run on a thread
 * of their own; every listener is called on the main thread. Each purchase's signature is checked
 * against the app's public key before it is handed on.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Passed as the API version on every service call, so the store answers with its version 3
     * behaviour.
     */
    static final int API_VERSION = 3;
    /**
     * Every service call here passes this type, so subscriptions are never queried, bought or
     * consumed.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failure codes are negative, so an IabResult can tell them apart from the
     * store's non-negative response codes.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_NOT_SET_UP = -1008;

    /**
     * The application context, so the bind and the preferences it reaches are not tied to the
     * lifetime of one activity.
     */
    Context context;
    /**
     * The base64 X.509 public key, decoded again on each verifyPurchase call.
     */
    String signatureBase64;
    /**
     * Null until setup succeeds, and null again after a failed setup, a disconnect or dispose.
     * Callers test it for null to detect the not-set-up state.
     */
    IInAppBillingService service;
    /**
     * Set only while a bind is held, so dispose unbinds at most once. Failed setups clear it
     * themselves.
     */
    ServiceConnection serviceConnection;
    /**
     * Worker threads post every listener call through this handler, so listeners always run on the
     * main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code and listener of the one buy flow in flight. A second launch overwrites them,
     * and only the latest flow can then be answered.
     */
    int requestCode;
    OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Nothing is bound here, and every other call reports not set up until startSetup has
     * connected.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service and asks whether in-app billing is supported. No service,
     * a failed bind or an unsupported answer is a failure result, and the service is left unbound
     * so that setup can be started again.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // ServiceConnection callbacks arrive on the main thread, so the setup listener is called
        // there on this path too.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // The default is the unavailable code, so a binder that yields no interface is
                // reported as a failure.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // On any non-OK answer, the helper unbinds from inside its own callback and clears
                // both fields. That lets dispose skip a second unbind and lets startSetup be
                // called again.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    service = null;
                    context.unbindService(this);
                    serviceConnection = null;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "In-app billing is not available"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        // The intent names the store's package explicitly, because bindService rejects implicit
        // service intents on Android 5 and later.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // bindService returns false when no service matches the intent, and throws
            // SecurityException when the bind is not permitted. Both are reported as unavailable.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "bind refused", e);
        }
        // This failure reaches the listener synchronously, before startSetup returns, whereas
        // success arrives later through onServiceConnected.
        if (!bound) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        // With the listener cleared, a late result of an earlier buy flow makes
        // handleActivityResult return false.
        purchaseListener = null;
    }

    /**
     * Starts the store's buy flow for a result with the given request code. Its answer comes back
     * through handleActivityResult; a refusal reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // This refusal and the others below call the listener synchronously, with a null Purchase.
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        try {
            // extraData is sent as the developer payload, and the store hands it back in the
            // purchase JSON that Purchase reads.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(IInAppBillingService.BUY_INTENT);
            // Both values are stored before the intent is sent, so that handleActivityResult can
            // recognise the result when it arrives.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        } catch (IntentSender.SendIntentException e) {
            // The listener is cleared because no activity result will follow a send that failed.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * False for a result that is not the buy flow's. Otherwise the listener gets a verified
     * purchase or a failure, and this returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is handled only if the request code matches and a flow is pending. A repeated
        // result for a flow that has already been answered returns false.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before it is called, so each flow's listener fires
        // once.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        IabResult failure;
        // Missing data is checked before cancellation, so a cancel that carries no data is
        // reported as a bad response and not as a user cancel.
        if (data == null) {
            failure = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            failure = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
            // If the store's code is OK but the result code is not, the failure gets -1006. For
            // example, resultCode OK with response 7 reports 7, while a non-OK, non-cancel
            // resultCode with response 0 reports -1006.
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, signature)) {
                failure = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    // The Purchase constructor parses the JSON only after the signature has been
                    // checked, and a parse error falls through to the shared failure call below.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                    return true;
                } catch (JSONException e) {
                    failure = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // All failure branches end here, with a null Purchase.
        listener.onIabPurchaseFinished(failure, null);
        return true;
    }

    /**
     * Reads the owned purchases and, when asked, the details of the given product ids.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inventory is passed to the listener even on failure, and may then hold only
                // what was read before the error.
                final Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(inventory);
                    // Product details are asked for only after the owned purchases were read
                    // without error.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * The single-purchase form wraps the purchase in a one-element list and unwraps element 0 of
     * both result lists.
     */
    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                listener.onConsumeFinished(purchases.get(0), results.get(0));
            }
        });
    }

    /**
     * Consumes each purchase by its token; the results are in the purchases' order.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        // Purchases are consumed one after another. A failure is recorded and the loop goes on, so
        // results.get(i) always belongs to purchases.get(i).
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        // If setup has not succeeded, or dispose ran meanwhile, each purchase gets
                        // -1008 without any call to the store.
                        response = service == null ? IABHELPER_NOT_SET_UP
                                : service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        if (service == null) {
            return IABHELPER_NOT_SET_UP;
        }
        String continuationToken = null;
        // The store returns owned purchases in pages. Each page's continuation token is passed to
        // the next request until a page comes back without one.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
            if (dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            // Entry i of the data list is paired with entry i of the signature list. A purchase
            // that fails verification is logged and left out, without failing the query.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    // Inventory keys purchases by product id, so a later purchase of the same
                    // product replaces an earlier one.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not adding item: " + dataList.get(i));
                }
            }
            continuationToken = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
        } while (continuationToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
        // A null or empty list succeeds without asking the store, leaving no details in the
        // inventory.
        if (skus == null || skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // The ids are copied into an ArrayList because Bundle stores only that list type.
        query.putStringArrayList(IInAppBillingService.ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        // An answer without a details list returns the store's code. If that code is OK anyway,
        // the result becomes -1002, so the caller never sees success without details.
        if (!details.containsKey(IInAppBillingService.DETAILS_LIST)) {
            int response = getResponseCode(details);
            return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
        }
        for (String json : details.getStringArrayList(IInAppBillingService.DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * SHA1withRSA over the purchase JSON, with the base64 X.509 public key the app was given. A
     * key or signature that does not decode fails the check.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the JSON's exact UTF-8 bytes, which is why Purchase keeps the
            // original string.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    static int getResponseCode(Bundle bundle) {
        // A missing Bundle, or a missing response key, counts as OK. The value is read as a
        // Number, so an Integer or a Long both work, while any other type throws
        // ClassCastException.
        Object code = bundle == null ? null : bundle.get(IInAppBillingService.RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return ((Number) code).intValue();
    }
}
