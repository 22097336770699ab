/*
 * Stand-in for Play Billing's product-details listener (not the real library).
 */
package x0;

public interface h_2 {
    void a(com.android.billingclient.api.d_2 result, com.android.billingclient.api.h_2 details);
}
