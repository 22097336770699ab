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

public class a_2 {

    public static class Builder {
        private x0.i_2 listener;

        public Builder c(x0.i_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b(e_2 pendingPurchases) {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    private final x0.i_2 purchasesListener;
    private boolean ready;

    private a_2(x0.i_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    private static d_2 result(int code) {
        return d_2.d().d(code).a();
    }

    public void i(x0.c_2 listener) {
        ready = true;
        listener.a(result(0));
    }

    public boolean d() {
        return ready;
    }

    public void c() {
        ready = false;
    }

    public void g(g_2 query, x0.h_2 listener) {
        Properties catalog = new Properties();
        String path = System.getProperty("billing.catalog");
        if (path != null && !path.isEmpty()) {
            try (FileInputStream in = new FileInputStream(path)) {
                catalog.load(in);
            } catch (IOException e) {
                Log.e("Billing", "Can't read the catalog " + path + ": " + e);
                listener.a(result(6), new h_2(Collections.emptyList()));
                return;
            }
        }
        List<f_2> details = new ArrayList<>();
        for (g_2.b_2 product : query.products) {
            String entry = catalog.getProperty(product.productId);
            if (entry != null) {
                String[] parts = entry.split("\\|", -1);
                details.add(new f_2(product.productId, parts[0], parts[1],
                        new f_2.b_2(parts[2], Long.parseLong(parts[3].trim()), parts[4].trim())));
            }
        }
        listener.a(result(0), new h_2(details));
    }

    public void h(x0.k_2 query, x0.j_2 listener) {
        listener.b(result(0), new ArrayList());
    }

    public d_2 e(Activity activity, c_2 flow) {
        Log.i("Billing", "Purchase screen for " + flow.products.get(0).details.d() + ": left without paying.");
        new Handler(Looper.getMainLooper()).post(() -> purchasesListener.a(result(1), null));
        return result(0);
    }

    public void b(x0.d_2 consume, x0.e_2 listener) {
        listener.a(result(8), consume.purchaseToken);
    }

    public void a(x0.a_2 acknowledge, x0.b_2 listener) {
        listener.a(result(8));
    }
}
