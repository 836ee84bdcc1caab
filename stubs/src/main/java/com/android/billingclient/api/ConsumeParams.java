/*
 * Stand-in for the Play Billing Library's ConsumeParams: the purchase token to consume.
 */
package com.android.billingclient.api;

public final class ConsumeParams {
    String purchaseToken;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the Play Billing Library, which throws when no purchase token was set, this stub
         * builds anyway.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
