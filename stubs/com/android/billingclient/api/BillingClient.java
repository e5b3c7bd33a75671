/*
 * Answers at once, inside each call, and needs no connection, unlike the Play Billing Library,
 * which needs startConnection and answers later; launchBillingFlow here shows nothing and always
 * reports USER_CANCELED with no purchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's billing client: every purchase is answered unpaid, and only what a test
 * records with recordPurchase is owned.
 */
public class BillingClient {
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;

	public interface PurchasesUpdatedListener {
		void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
	}

	public interface ProductDetailsResponseListener {
		void onProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList);
	}

	private final Context context;
	private final PurchasesUpdatedListener listener;

	public BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> productDetailsList = new ArrayList<ProductDetails>();
		for (String productId : productIds) {
			productDetailsList.add(new ProductDetails());
		}
		responseListener.onProductDetailsResponse(OK, productDetailsList);
	}

	public void launchBillingFlow(Activity activity, ProductDetails productDetails) {
		listener.onPurchasesUpdated(USER_CANCELED, null);
	}

	public void queryPurchasesAsync(PurchasesUpdatedListener responseListener) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		for (String productId : owned(context).getAll().keySet()) {
			purchases.add(new Purchase(productId));
		}
		responseListener.onPurchasesUpdated(OK, purchases);
	}

	// For tests only.
	public static void recordPurchase(Context context, String productId) {
		owned(context).edit().putBoolean(productId, true).commit();
	}

	private static SharedPreferences owned(Context context) {
		return context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE);
	}
}
