/*
 * Implements IPurchaseService on top of IabHelper. getProductList sets the helper up once, queries
 * the inventory for the configured product ids, attaches SkuDetails, drops products without
 * details and marks the inventory as loaded. create checks the request and launches the purchase
 * flow with the payment id as developer payload; the result, delivered through onActivityResult,
 * reaches OnIabPurchaseResponse, which verifies the payload and reports consumable purchases
 * through deposit. resumePendingList reports owned purchases not yet marked completed and consumes
 * those that are. The async callbacks report to whichever handler was stored last.
 */
package jp.cyriria.sdkcore.services.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.cyriria.sdkcore.billing.IabHelper;
import jp.cyriria.sdkcore.billing.IabResult;
import jp.cyriria.sdkcore.billing.Inventory;
import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.billing.SkuDetails;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.internal.ApplicationError;
import jp.cyriria.sdkcore.services.PurchaseService;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay implements IPurchaseService
{
	private final String TAG = "GooglePlay";
	protected Context context;
	/**
	 * Set to null by onDestroy; every method that uses it checks for null first.
	 */
	IabHelper iabHelper;
	/**
	 * Keyed by product id; loadSKProducts removes entries that have no store details.
	 */
	HashMap<String, Product> products;
	
	/**
	 * Set by a successful inventory query; create is refused until then.
	 */
	boolean inventoryIsLoaded = false;
	boolean isSetup = false;
	
	/**
	 * The host activity must pass this same code to onActivityResult for handleActivityResult to
	 * match the purchase.
	 */
	int requestCode = 1;
	
	/**
	 * Replaced by each call to create or resumePendingList; pending async callbacks report to the
	 * current value.
	 */
	private PurchaseCreateHandler pcHandler;
	private LoadProductsHandler lpHandler;
	/**
	 * COMPLETED_PURCHASE_KEY stores order ids that were consumed successfully, and
	 * CONSUMABLE_DEPOSIT_LOG maps order id to payment id when a purchase arrives.
	 */
	private static final String COMPLETED_PURCHASE_KEY = "purchase_completed";
	private static final String CONSUMABLE_DEPOSIT_LOG = "consumable_deposit_log";
	
	/**
	 * Null until a query succeeds.
	 */
	Inventory inventory;
	
	/**
	 * The context is not stored here; setContext is still required because purchase records are
	 * saved through it.
	 */
	public GooglePlay(Context _context, String publicKey)
	{
		iabHelper = new IabHelper(_context, publicKey);
	}
	
	public void setContext(Context _context)
	{
		context = _context;
	}
	public void setProductList(HashMap<String, Product> _products)
	{
		products = _products;
	}

	@Override
	public void getProductList(LoadProductsHandler handler) 
	{
		if (products == null)
		{
			handler.onFailure(ApplicationError.queryInventoryError("did not set products"));
			return;
		}

		// Stored so the setup and query callbacks can report to it.
		lpHandler = handler;
			
		if (isSetup)
		{
			loadSKProducts();
		}
		else
		{
			// Setup runs until it succeeds, and a failure goes to the load handler. Later loads go
			// straight to the inventory query.
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if (result.isFailure())
					{
						lpHandler.onFailure(ApplicationError.queryInventoryError(result.getMessage()));
						return;
					}
					isSetup = true;
					loadSKProducts();
				}
			});
		}
	}
	
	private void loadSKProducts()
	{
		if (iabHelper != null)
		{		
			final ArrayList<String> productIdList = new ArrayList<String>();
			
			Set<String> productIds = products.keySet();
			
			Iterator<String> it = productIds.iterator();
			while (it.hasNext())
			{
				String productId = it.next();
				productIdList.add(productId);
			}
			
			// Passing true asks for product details as well as owned purchases.
			iabHelper.queryInventoryAsync(true, productIdList, new IabHelper.QueryInventoryFinishedListener() 
			{														
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) 
				{		      
		            if (result.isFailure()) 
		            {
		            	if (lpHandler != null)
		            	{
		            		lpHandler.onFailure(ApplicationError.queryInventoryError(result.getMessage()));
		            	}
		                return;
		            }
		            
		            inventory = inv;
		            
					// Iterate over a copy because products without details are removed from the map
					Set<String> productIds = new HashSet<String>(products.keySet());
					
					Iterator<String> it = productIds.iterator();
					while (it.hasNext())
					{
						String productId = it.next();
						// Never null, since each id comes from the map's own keys.
						Product p = products.get(productId);
						
						if (inventory.hasDetails(productId))
						{
							SkuDetails details = inventory.getSkuDetails(productId);
							p.skuDetails = details;
	
							Log.d(TAG, "Found sku details for " + productId + " with price " + details.getPrice());
						}
						else
						{
							// For example, with products "a" and "b" where only "a" has details,
							// the handler receives just "a", and a later create for "b" fails as
							// an invalid product.
							products.remove(productId);
							Log.w(TAG, "Sku details not found for " + productId);
						}
					}
			
					// Set even when every product was removed.
					inventoryIsLoaded = true;
 	
		            if (lpHandler != null)
		            {
		            	lpHandler.onSuccess(products);
		            }
				}
			});		
		}
		else
		{
			Log.w(TAG, "IAB Helper has been disposed");
		}

	}

	@Override
	public void create(Activity activity, String productId, final String paymentId, final PurchaseCreateHandler handler) 
	{
		pcHandler = handler;

		// canRequest has already reported the reason to the handler.
		if ( canRequest(productId, true) == false )
		{
			return;
		}

		// The payment id becomes the developer payload, which is compared with the purchase when
		// it returns.
		final String payload = paymentId;
       
        iabHelper.launchPurchaseFlow(activity, productId, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            	
            	OnIabPurchaseResponse(paymentId, result, purchase, payload);
                
            }
        },  payload);
	}

	
	
	/**
	 * Reports success only for products of type "consumable"; other types get no callback here.
	 */
	private void OnIabPurchaseResponse(String paymentId, IabResult result, Purchase purchase, String payload) {
	
		Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
		
	    if (result.isFailure()) 
	    {
	    	pcHandler.onFailure(ApplicationError.purchaseFlowError(result.getMessage()));
	        return;
	    }
	    
	    // A purchase whose payload differs from the one sent is treated as a failure and not
	    // recorded.
	    if (!payload.equals(purchase.getDeveloperPayload()))
	    {
	    	pcHandler.onFailure(ApplicationError.purchaseFlowError("Authenticity verification failed, the payload you set (" + payload + ") is different with the value fetched by Purchase#getDeveloperPayload(" + purchase.getDeveloperPayload() +  ")"));
	        return;
	    }
	    
        // Added so that later consumption and resumePendingList can find it.
        inventory.addPurchase(purchase);
        String productId = purchase.getSku();
        
		if (products.containsKey(productId) == true )
		{
			Product product = products.get(productId);
			
			if (product.type.equals("consumable"))
			{
				String orderId = purchase.getOrderId();
				// When the order id is empty, the token is used instead, the same rule as in
				// resume and consume, so stored keys line up.
				if (orderId == null || orderId.length() == 0)
				{
					orderId = purchase.getToken();
				}
				
				// The record is saved before the handler is called.
				PurchaseService.saveTransaction(context, CONSUMABLE_DEPOSIT_LOG, orderId, paymentId);

				deposit(purchase, paymentId, true);
			}
		}
	}
	
	private boolean canRequest(String productId, boolean notify) 
	{
		// Checks run in order (loaded, listed, not non-consumable, helper present); the first that
		// fails decides the error.
		if (inventoryIsLoaded == false)
		{
			if (notify && pcHandler != null)
			{
				pcHandler.onFailure(ApplicationError.notLoadedYetError());
			}
			
			return false;
		}

		if (products.containsKey(productId) == false )
		{
			if (notify && pcHandler != null)
			{
				pcHandler.onFailure(ApplicationError.invalidProductError("Product: " + productId + " is not in product list."));
			}
			
			return false;
		}
		
		Product product = products.get(productId);
		
		if ("non-consumable".equals(product.type))
		{
			if (notify && pcHandler != null)
			{
				JSONObject userInfo = new JSONObject();
				
				try 
				{
					userInfo.put("productId", "Product: " + productId + " isnon-consumable");
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				pcHandler.onFailure(ApplicationError.invalidProductError("Product: " + productId + " isnon-consumable"));
			}
			
			return false;
		}

		// A disposed helper refuses the request without notifying the handler.
		if (iabHelper == null) return false;

		return true;
	}

	@Override
	public void onDestroy()
	{	
		if (iabHelper != null) iabHelper.dispose();
		iabHelper = null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		
        if (iabHelper == null) 
        {
            Log.w(TAG, "onActivityResult : IAB Helper has been disposed");
            return false;
        }
 	
        // Returns true only when the helper recognised this result as its purchase flow.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data))         
        {
            return true;
        }
    
        return false;
	}

	@Override
	public void resumePendingList(PurchaseCreateHandler handler) 
	{
		// inventory stays null until a query succeeds. This failure goes to the handler passed in.
		if (inventory == null)
		{
			handler.onFailure(ApplicationError.notLoadedYetError());
			return;
		}
		
		pcHandler = handler;
		
		List<Purchase> purchaseList = inventory.getAllPurchases();
		List<Purchase> purchaseListToConsume = new ArrayList<Purchase>();
		
		Log.d(TAG, "Resume " + purchaseList.size() + " pending purchases");
		
		for(Purchase pendingPurchase : purchaseList)
		{       
			// Purchases of products missing from the map are skipped entirely.
			if (canResume(pendingPurchase) == false) 
			{
				continue;
			}
			
			String orderId = pendingPurchase.getOrderId();
			if (orderId == null || orderId.length() == 0)
			{
				orderId = pendingPurchase.getToken();
			}
			
			// An order already marked completed is consumed again without being reported; any
			// other purchase is reported with its payload as the payment id.
			if ( PurchaseService.isPurchaseCompleted(context,  COMPLETED_PURCHASE_KEY, orderId) )
			{
				purchaseListToConsume.add(pendingPurchase);
			}
			else
			{
				deposit(pendingPurchase, pendingPurchase.getDeveloperPayload(), false);
			}
		}
		
		// onFinish is called here only when nothing needs consuming; otherwise the multi-consume
		// callback calls it once every result is in.
		if (purchaseListToConsume.size() > 0)
		{
			Log.d(TAG, "Consume " + purchaseList.size() + " already completed purchases");
			consume(purchaseListToConsume);
		}
		else
		{
			pcHandler.onFinish();
		}
	}

	private boolean canResume(Purchase purchase)
	{	
		String productId = purchase.getSku();
		
		if (products.containsKey(productId) == false )
		{
			return false;
		}

		return true;
	}

	/**
	 * Reads the currency and price from the product's details by stripping the "SkuDetails:"
	 * prefix from their string form and parsing the rest as JSON; if parsing fails, both values
	 * stay null.
	 */
	private void deposit(Purchase purchase, String paymentId, boolean isPending)
	{
		String localCurrencyType = null;
		String localPrice = null;
		
		Product product = products.get(purchase.getSku());
		
		if (product != null)
		{
			String skuDetails = product.skuDetails.toString();
		
			try 
			{
				String removeTag = skuDetails.replace("SkuDetails:", "");
				
				JSONObject json = new JSONObject(removeTag);
				localCurrencyType = json.getString("price_currency_code");
				
				Double d = Double.valueOf(json.getString("price_amount_micros"));
				
				// Micros become units: for example, 1990000 gives 1.99, and localPrice becomes
				// "1.99".
				d = d/(1000*1000);
					
				localPrice = String.valueOf(d);
				localPrice.substring(1);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}			
		}
	
		Log.d(TAG, "deposit!!!");
		pcHandler.onSuccess(isPending, purchase, paymentId, localCurrencyType, localPrice);
	}
	
	@Override
	public void finishTransaction(Purchase purchaseInfo) {
		// Consuming is what marks the order as completed, so a purchase reported through onSuccess
		// stays pending until this is called.
		consume(purchaseInfo);
	}
	
	private void consume(Purchase purchase) 
	{
		Log.d(TAG, "consume : "+purchase.getSku());

        if (iabHelper == null) 
        {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }

        iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                GooglePlay.this.onConsumeFinished(purchase, result);
            }
        });      
		return;
	}
	
	private void consume(List<Purchase> purchaseList) 
	{
		Iterator<Purchase> it = purchaseList.iterator();
		while ( it.hasNext() )
			{
				Purchase purchase = it.next();
				
				Log.d(TAG, "consume : "+purchase.getSku());
			}

        if (iabHelper == null) 
        {
            Log.w(TAG, "IAB Helper has been disposed");
            return;
        }

        iabHelper.consumeAsync(purchaseList, new IabHelper.OnConsumeMultiFinishedListener() 
        {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
            {
        		// Results line up with purchases by index.
        		int countOfPurchases = purchases.size();
        		
        		for (int i = 0; i < countOfPurchases; ++i) 
        		{
        			Purchase purchase = purchases.get(i);
        			IabResult result = results.get(i);
        			
                    GooglePlay.this.onConsumeFinished(purchase, result);
        		}
        		
                pcHandler.onFinish();
            }
        });      
		return;
	}	
	


    private void onConsumeFinished(Purchase purchase, IabResult result) 
    {
        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

        // On success the purchase leaves the inventory and its order is marked completed; on
        // failure it stays owned and is reported again by the next resumePendingList.
        if (result.isSuccess()) 
        {
    		String orderId = purchase.getOrderId();
    		if (orderId == null || orderId.length() == 0)
    		{
    			orderId = purchase.getToken();
    		}
    		
    		inventory.erasePurchase(purchase.getSku());
    		
    		PurchaseService.markPurchaseAsCompleted(context, COMPLETED_PURCHASE_KEY, orderId);

    		Log.d(TAG, "Consume succeed! " + result);
        }
        else 
        {
            Log.e(TAG, "Error while consuming: " + result);
        }
    }
}
