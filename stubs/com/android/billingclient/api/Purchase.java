/*
 * Stand-in for Play Billing's purchase: an owned product (the library is not served).
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /**
     * Always true here; a real purchase can be unacknowledged.
     */
    public boolean isAcknowledged() {
        return true;
    }

    public String getPurchaseToken() {
        return "token-" + productId;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + productId + "\"}";
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
