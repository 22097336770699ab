/*
 * Stand-in for Play Billing's pending-purchases parameters (not the real library).
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
