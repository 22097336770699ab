/*
 * Stand-in for Play Billing's product-details result (not the real library): a() the list of f_2.
 */
package com.android.billingclient.api;

import java.util.List;

public class h_2 {
    private final List<f_2> details;

    public h_2(List<f_2> details) {
        this.details = details;
    }

    public List<f_2> a() {
        return details;
    }
}
