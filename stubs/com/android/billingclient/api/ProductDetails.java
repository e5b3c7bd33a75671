package com.android.billingclient.api;

/**
 * Stand-in for the billing library's product details (see BillingClient).
 */
public class ProductDetails {
}
