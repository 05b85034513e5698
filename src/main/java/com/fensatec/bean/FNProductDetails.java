/*
 * Plain holder for one product's id, integer price, micros amount, currency code and display
 * price, filled only through setters.
 */
package com.fensatec.bean;

public class FNProductDetails {
    /**
     * Every field stays null or 0 until its setter runs; no value is checked or derived from
     * another.
     */
    private String productId;
    private int price;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String formattedPrice;

    @Override
    public String toString() {
        return "FNProductDetails{" +
                "productId='" + productId + '\'' +
                ", price=" + price +
                ", priceAmountMicros=" + priceAmountMicros +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", formattedPrice='" + formattedPrice + '\'' +
                '}';
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public int getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
