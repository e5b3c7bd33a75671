/*
 * Built from one product id, unlike the library's, which is made from purchase JSON and a
 * signature.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the billing library's purchase (see BillingClient).
 */
public class Purchase {
	private final List<String> products;

	Purchase(String productId) {
		products = Collections.singletonList(productId);
	}

	public List<String> getProducts() {
		return products;
	}
}
