/*
 * Stand-in for Play Billing's acknowledge listener (not the real library).
 */
package x0;

public interface b_2 {
    void a(com.android.billingclient.api.d_2 result);
}
