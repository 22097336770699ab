/*
 * Stand-in for the Identity API's entry point (not the real library): hands out the authorization
 * client stand-in.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public class Identity {
    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
