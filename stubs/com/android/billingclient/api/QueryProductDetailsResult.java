/*
 * Stand-in for Play Billing's product-details result (not the real library).
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    public QueryProductDetailsResult(List<ProductDetails> details) {
        this.details = details;
    }

    public List<ProductDetails> getProductDetailsList() {
        return details;
    }
}
