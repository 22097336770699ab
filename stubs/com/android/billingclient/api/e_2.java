/*
 * Stand-in for Play Billing's pending-purchases parameters (not the real library): c() builder,
 * b() enables one-time products, a().
 */
package com.android.billingclient.api;

public class e_2 {

    public static class Builder {
        public Builder b() {
            return this;
        }

        public e_2 a() {
            return new e_2();
        }
    }

    public static Builder c() {
        return new Builder();
    }
}
