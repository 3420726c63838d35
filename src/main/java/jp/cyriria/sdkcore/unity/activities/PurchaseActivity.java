package jp.cyriria.sdkcore.unity.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.cyriria.sdkcore.billing.Purchase;
import jp.cyriria.sdkcore.models.SYError;
import jp.cyriria.sdkcore.services.interfaces.IPurchaseService;
import jp.cyriria.sdkcore.unity.services.PurchaseUnityService;

/**
 * Runs one buy flow of the store for Unity: the product and deposit ids come as extras, the
 * service through the static field that PurchaseUnityService.create sets. It finishes once the
 * flow has ended.
 */
public class PurchaseActivity extends Activity {
	public static IPurchaseService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		service.create(this, intent.getStringExtra("productId"), intent.getStringExtra("depositId"),
				new PurchaseUnityService.UnityPurchaseHandler() {
			@Override
			public void onSuccess(boolean isPending, Purchase purchaseInfo, String requestId, String localCurrencyType, String localPrice) {
				super.onSuccess(isPending, purchaseInfo, requestId, localCurrencyType, localPrice);
				finish();
			}

			@Override
			public void onFailure(SYError error) {
				super.onFailure(error);
				finish();
			}

			@Override
			public void onCancel() {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!service.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
