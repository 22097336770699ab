/*
 * Stand-in for Play Billing's acknowledge listener (not the real library).
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
