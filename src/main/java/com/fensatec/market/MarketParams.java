/*
 * Immutable store-page request: Builder collects the store and an optional package name, and
 * build() copies both into a new MarketParams, so later Builder calls do not change params already
 * built.
 */
package com.fensatec.market;

/**
 * App market request built through Builder: which store to open and, optionally, the package to
 * show (the app itself when unset).
 */
public class MarketParams {
    private final MarketType marketType;
    private final String packageName;

    private MarketParams(Builder builder) {
        this.marketType = builder.marketType;
        this.packageName = builder.packageName;
    }

    public MarketType getMarketType() {
        return marketType;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return "MarketParams{marketType=" + marketType + ", packageName='" + packageName + "'}";
    }

    public enum MarketType {
        GOOGLE_PLAY
    }

    public static class Builder {
        /**
         * Defaults to GOOGLE_PLAY, the enum's only value; setMarketType does not reject null.
         */
        private MarketType marketType = MarketType.GOOGLE_PLAY;
        /**
         * Stays null unless set; GooglePlayMarket then uses the activity's own package.
         */
        private String packageName;

        public Builder setMarketType(MarketType marketType) {
            this.marketType = marketType;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public MarketParams build() {
            return new MarketParams(this);
        }
    }
}
