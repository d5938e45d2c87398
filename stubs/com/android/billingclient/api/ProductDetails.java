/*
 * Stand-in for Play Billing's product details: a product with no price the stand-in knows (the library is not served).
 */
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return productId;
    }

    /**
     * Both offer getters give null here, whereas the real library gives one of them for each
     * product type.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return null;
    }

    public static class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return "";
        }
    }

    public static class SubscriptionOfferDetails {
        public String getOfferToken() {
            return "";
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases();
        }
    }

    public static class PricingPhases {
        public List<PricingPhase> getPricingPhaseList() {
            return java.util.Collections.emptyList();
        }
    }

    public static class PricingPhase {
        public long getPriceAmountMicros() {
            return 0;
        }

        public String getFormattedPrice() {
            return "";
        }

        public String getBillingPeriod() {
            return "";
        }
    }
}
