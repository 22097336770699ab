/*
 * Stand-in for the Identity API's authorization result (not the real library): hasResolution()
 * tells whether consent is needed, getPendingIntent() is the consent screen, getAccessToken() the
 * access token.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class AuthorizationResult {
    private final PendingIntent consent;
    private final String token;

    AuthorizationResult(PendingIntent consent, String token) {
        this.consent = consent;
        this.token = token;
    }

    public boolean hasResolution() {
        return consent != null;
    }

    public PendingIntent getPendingIntent() {
        return consent;
    }

    public String getAccessToken() {
        return token;
    }
}
