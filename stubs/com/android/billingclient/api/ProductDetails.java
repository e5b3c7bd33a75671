package com.android.billingclient.api;

/**
 * Stand-in for the billing library's product details (see BillingClient).
 */
public class ProductDetails {
	private final String productId;

	ProductDetails(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}
}
