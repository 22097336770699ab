/*
 * Stand-in for Play Billing's purchases-updated listener (not the real library).
 */
package x0;

import java.util.List;

public interface i_2 {
    void a(com.android.billingclient.api.d_2 result, List purchases);
}
