/*
 * Stand-in for Play Billing's consume listener (not the real library).
 */
package x0;

public interface e_2 {
    void a(com.android.billingclient.api.d_2 result, String purchaseToken);
}
