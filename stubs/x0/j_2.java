/*
 * Stand-in for Play Billing's purchases-query listener (not the real library).
 */
package x0;

import java.util.List;

public interface j_2 {
    void b(com.android.billingclient.api.d_2 result, List purchases);
}
