/*
 * Stand-in for the Play Billing client (not the real service): a store that serves product
 * details from the catalog file that the setting billing.catalog names (Java properties, one line
 * per product: productId=title|description|price text|price in micros|currency code) and answers
 * unpaid: a purchase flow is shown and the user leaves it without paying (response 1), no purchase
 * is ever owned, and consuming or acknowledging answers "not owned" (8).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class BillingClient {

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams pendingPurchases) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * The listener is called at once with OK, and this stub never reports a disconnect; the Play
     * client binds to its service and answers later.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(0));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams query, ProductDetailsResponseListener listener) {
        Properties catalog = new Properties();
        String path = System.getProperty("billing.catalog");
        if (path != null && !path.isEmpty()) {
            try (FileInputStream in = new FileInputStream(path)) {
                catalog.load(in);
            } catch (IOException e) {
                Log.e("Billing", "Can't read the catalog " + path + ": " + e);
                listener.onProductDetailsResponse(result(6), new QueryProductDetailsResult(Collections.emptyList()));
                return;
            }
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : query.products) {
            String entry = catalog.getProperty(product.productId);
            if (entry != null) {
                String[] parts = entry.split("\\|", -1);
                details.add(new ProductDetails(product.productId, parts[0], parts[1],
                        new ProductDetails.OneTimePurchaseOfferDetails(parts[2], Long.parseLong(parts[3].trim()), parts[4].trim())));
            }
        }
        listener.onProductDetailsResponse(result(0), new QueryProductDetailsResult(details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams query, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(0), new ArrayList<>());
    }

    /**
     * No screen is shown: the stub posts response 1 with null purchases to the main looper and
     * returns OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams flow) {
        Log.i("Billing", "Purchase screen for " + flow.products.get(0).details.getProductId() + ": left without paying.");
        new Handler(Looper.getMainLooper()).post(() -> purchasesListener.onPurchasesUpdated(result(1), null));
        return result(0);
    }

    /**
     * Consume and acknowledge always answer 8, whatever the token.
     */
    public void consumeAsync(ConsumeParams consume, ConsumeResponseListener listener) {
        listener.onConsumeResponse(result(8), consume.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledge, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(result(8));
    }
}
