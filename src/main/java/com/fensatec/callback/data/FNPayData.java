package com.fensatec.callback.data;

/**
 * Purchase reported by the game through FNSdk.ReportPay. Plain holder filled by the game; the pay
 * report sends its toString. No caller in the sources names the fields, so this is a small set.
 */
public class FNPayData {
    private String orderId;    // order id of the purchase
    private String productId;    // game product id
    private String storeProductId;    // store product id
    private int amount;    // price in cents
    private String currency;    // currency code
    private int payType;    // pay channel type

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getStoreProductId() {
        return storeProductId;
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public int getPayType() {
        return payType;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setStoreProductId(String storeProductId) {
        this.storeProductId = storeProductId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    @Override
    public String toString() {
        return "FNPayData{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", storeProductId='" + storeProductId + '\'' +
                ", amount=" + amount +
                ", currency='" + currency + '\'' +
                ", payType=" + payType +
                '}';
    }
}
