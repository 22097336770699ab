/*
 * Stand-in for Play Billing's product details (not the real library): d id, g title,
 * a description, b() the one-time offer (b_2: a formatted price, c price in micros, d currency).
 */
package com.android.billingclient.api;

public class f_2 {

    public static class b_2 {
        private final String formattedPrice;
        private final long priceMicros;
        private final String currencyCode;

        public b_2(String formattedPrice, long priceMicros, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long c() {
            return priceMicros;
        }

        public String d() {
            return currencyCode;
        }
    }

    private final String productId;
    private final String title;
    private final String description;
    private final b_2 offer;

    public f_2(String productId, String title, String description, b_2 offer) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offer = offer;
    }

    public String d() {
        return productId;
    }

    public String g() {
        return title;
    }

    public String a() {
        return description;
    }

    public b_2 b() {
        return offer;
    }
}
