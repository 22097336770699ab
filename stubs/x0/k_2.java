/*
 * Stand-in for Play Billing's purchases-query parameters (not the real library): b() builder,
 * b(productType), a().
 */
package x0;

public class k_2 {

    public static class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public k_2 a() {
            return new k_2(productType);
        }
    }

    public final String productType;

    private k_2(String productType) {
        this.productType = productType;
    }

    public static Builder b() {
        return new Builder();
    }
}
