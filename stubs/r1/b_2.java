/*
 * Stand-in for the Identity API's authorization result (not the real library): p0() tells whether
 * consent is needed, m0() is the consent screen, k0() the access token.
 */
package r1;

import android.app.PendingIntent;

public class b_2 {
    private final PendingIntent consent;
    private final String token;

    b_2(PendingIntent consent, String token) {
        this.consent = consent;
        this.token = token;
    }

    public boolean p0() {
        return consent != null;
    }

    public PendingIntent m0() {
        return consent;
    }

    public String k0() {
        return token;
    }
}
