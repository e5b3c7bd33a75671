/*
 * Keeps one billing client for the whole app and turns its purchase answers into the stored
 * "remove_ads" flag. onCreate asks for the one product's details, buyInApp buys the first of them,
 * and runOnResume asks what is already owned. Both kinds of answer pass through purchasesListener,
 * which sets the flag and then calls the one registered OnPurchaseUpdated.
 */
package com.girls.games.nose.editor;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zentenia.lib.SettingsHelper;

import java.util.Collections;
import java.util.List;

public class MyApplication extends Application {
	public static final String PRODUCT_REMOVE_ADS = "remove_ads";

	public List<ProductDetails> productDetailsInAppList;
	private BillingClient billingClient;
	private OnPurchaseUpdated onPurchaseUpdated;

	public interface OnPurchaseUpdated {
		void update();
	}

	/**
	 * Only ever sets the flag to true. An answer without the product, a null list or a failed
	 * response code leaves an earlier true in place, and the callback runs after every answer,
	 * paid or not.
	 */
	private final BillingClient.PurchasesUpdatedListener purchasesListener = new BillingClient.PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					if (purchase.getProducts().contains(PRODUCT_REMOVE_ADS)) {
						SettingsHelper.setBoolean(MyApplication.this, "remove_ads", true);
					}
				}
			}
			if (onPurchaseUpdated != null) {
				onPurchaseUpdated.update();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		billingClient = new BillingClient(this, purchasesListener);
		billingClient.queryProductDetailsAsync(Collections.singletonList(PRODUCT_REMOVE_ADS),
				new BillingClient.ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList) {
						productDetailsInAppList = productDetailsList;
					}
				});
	}

	public void buyInApp(Activity activity) {
		// Needs onCreate's product query to have answered with at least one product first; the
		// first entry is the one bought.
		billingClient.launchBillingFlow(activity, productDetailsInAppList.get(0));
	}

	public void setOnPurchaseUpdated(OnPurchaseUpdated onPurchaseUpdated) {
		this.onPurchaseUpdated = onPurchaseUpdated;
	}

	public void runOnResume() {
		billingClient.queryPurchasesAsync(purchasesListener);
	}
}
