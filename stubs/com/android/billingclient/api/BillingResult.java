/*
 * Stand-in for Play Billing's result (not the real library): the response code is
 * 0 OK, 1 user canceled, 2 service unavailable, 4 item unavailable, 7 already owned, 8 not owned.
 */
package com.android.billingclient.api;

public class BillingResult {

    public static class Builder {
        private int responseCode;

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(responseCode);
        }
    }

    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }
}
