/*
 * Stand-in for Play Billing's result (not the real library): c() is the response code
 * (0 OK, 1 user canceled, 2 service unavailable, 4 item unavailable, 7 already owned,
 * 8 not owned); d() builder, d(code), a().
 */
package com.android.billingclient.api;

public class d_2 {

    public static class Builder {
        private int responseCode;

        public Builder d(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public d_2 a() {
            return new d_2(responseCode);
        }
    }

    private final int responseCode;

    private d_2(int responseCode) {
        this.responseCode = responseCode;
    }

    public static Builder d() {
        return new Builder();
    }

    public int c() {
        return responseCode;
    }
}
