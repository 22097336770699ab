/*
 * Stand-in for Play Billing's connection listener (not the real library): a(result) when setup
 * finished, b() when the service disconnected.
 */
package x0;

public interface c_2 {
    void a(com.android.billingclient.api.d_2 result);

    void b();
}
