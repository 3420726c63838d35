/*
 * Declares the billing operations that a store implementation provides, plus the two callback
 * interfaces that results come back through. As GooglePlay uses it, the order is setContext,
 * setProductList, then getProductList, followed by create or resumePendingList, with
 * finishTransaction consuming each reported purchase.
 */
package jp.cyriria.sdkcore.services.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.Product;
import jp.cyriria.sdkcore.models.SYError;

public interface IPurchaseService 
{
	public abstract void setContext(Context context);
	public abstract void setProductList(HashMap<String, Product> products);
	public abstract void getProductList(LoadProductsHandler handler);
	public abstract void create(Activity activity, String productId, String paymentId, PurchaseCreateHandler handler);
	public abstract void onDestroy();
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void resumePendingList(PurchaseCreateHandler handler);
	public abstract void finishTransaction(Purchase purchaseInfo);
	
	interface LoadProductsHandler
	{
		void onSuccess(HashMap<String, Product> products);
		void onFailure(SYError error);
	}
	
	interface PurchaseCreateHandler
	{
		/**
		 * GooglePlay passes isPending true for a new purchase from create and false for a resumed
		 * one; requestId is the payment id, and the local currency and price are null if the
		 * details cannot be parsed.
		 */
		void onSuccess(boolean isPending, Purchase purchaseInfo, String requestId, String localCurrencyType, String localPrice);
		void onFailure(SYError error);
		void onCancel();
		void onFinish(); // 무언가에 대한 종료 처리
	}
}
