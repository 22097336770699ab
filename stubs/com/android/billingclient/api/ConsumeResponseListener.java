/*
 * Stand-in for Play Billing's consume listener (not the real library).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
