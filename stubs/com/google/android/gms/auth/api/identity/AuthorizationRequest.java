/*
 * Stand-in for the Identity API's authorization request (not the real library): builder(),
 * setRequestedScopes(scopes), build().
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {

    public static class Builder {
        private List<Scope> scopes;

        /**
         * Takes null or empty scopes, which the Play services builder rejects with
         * IllegalArgumentException.
         */
        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(scopes);
        }
    }

    public final List<Scope> scopes;

    private AuthorizationRequest(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }
}
