/*
 * Stand-in for the Identity API's authorization client (not the real service). It refuses while
 * no account is signed in, answers the first request for an account with a consent screen, and
 * grants an access token on the requests after it. What was asked is kept in the app's private
 * storage.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

import signin.GoogleSignInAccount;
import signin.GoogleSignInProvider;

public class AuthorizationClient {
    private final Activity activity;

    AuthorizationClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        GoogleSignInAccount account = GoogleSignInProvider.rememberedAccount(activity);
        if (account == null) {
            return Task.failed(new Exception("Authorization refused: no account is signed in"));
        }
        SharedPreferences prefs = activity.getSharedPreferences("authorization", Activity.MODE_PRIVATE);
        String key = "consent_" + account.getEmail();
        if (!prefs.getBoolean(key, false)) {
            prefs.edit().putBoolean(key, true).commit();
            Intent consentScreen = new Intent("com.google.android.gms.auth.CONSENT").setPackage(activity.getPackageName());
            return Task.succeeded(new AuthorizationResult(PendingIntent.getActivity(activity, 0, consentScreen, PendingIntent.FLAG_IMMUTABLE), null));
        }
        return Task.succeeded(new AuthorizationResult(null, "token-" + UUID.randomUUID()));
    }
}
