/*
 * Stand-in for Play Billing's flow parameters (not the real library): b() builder, b(list of
 * b_2), a(); b_2 wraps one product's details (b_2.b() builder, b(details), a()).
 */
package com.android.billingclient.api;

import java.util.List;

public class c_2 {

    public static class Builder {
        private List<b_2> products;

        public Builder b(List<b_2> products) {
            this.products = products;
            return this;
        }

        public c_2 a() {
            return new c_2(products);
        }
    }

    public static class b_2 {

        public static class Builder {
            private f_2 details;

            public Builder b(f_2 details) {
                this.details = details;
                return this;
            }

            public b_2 a() {
                return new b_2(details);
            }
        }

        public final f_2 details;

        private b_2(f_2 details) {
            this.details = details;
        }

        public static Builder b() {
            return new Builder();
        }
    }

    public final List<b_2> products;

    private c_2(List<b_2> products) {
        this.products = products;
    }

    public static Builder b() {
        return new Builder();
    }
}
