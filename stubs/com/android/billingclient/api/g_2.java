/*
 * Stand-in for Play Billing's product-details query (not the real library): a() builder a_2 with
 * b(products) and a(); products are built with b_2.a(), b(productId), c(productType), a().
 */
package com.android.billingclient.api;

import java.util.List;

public class g_2 {

    public static class a_2 {
        private List<b_2> products;

        public a_2 b(List<b_2> products) {
            this.products = products;
            return this;
        }

        public g_2 a() {
            return new g_2(products);
        }
    }

    public static class b_2 {

        public static class Builder {
            private String productId;
            private String productType;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            public b_2 a() {
                return new b_2(productId, productType);
            }
        }

        public final String productId;
        public final String productType;

        private b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a() {
            return new Builder();
        }
    }

    public final List<b_2> products;

    private g_2(List<b_2> products) {
        this.products = products;
    }

    public static a_2 a() {
        return new a_2();
    }
}
