/*
 * Stand-in for Play Billing's purchase (not the real library), read from the purchase's JSON;
 * the purchase state is 1 purchased, 2 pending. The billing stand-in owns no purchases and never makes one.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject fields;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.fields = new JSONObject(json);
    }

    public String getOrderId() {
        return fields.optString("orderId");
    }

    public String getOriginalJson() {
        return json;
    }

    /**
     * Only the productIds array is read; Play Billing also falls back to a single productId field.
     */
    public List<String> getProducts() {
        List<String> ids = new ArrayList<>();
        JSONArray array = fields.optJSONArray("productIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

    /**
     * The stored number is returned as it is; Play Billing reports 2 for a stored 4 and 1
     * otherwise.
     */
    public int getPurchaseState() {
        return fields.optInt("purchaseState", 1);
    }

    public String getPurchaseToken() {
        return fields.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return fields.optBoolean("acknowledged");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Purchase && json.equals(((Purchase) other).json) && String.valueOf(signature).equals(String.valueOf(((Purchase) other).signature));
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }
}
