/*
 * Mutable bean joining a game item id with a store product id and the store's price and currency
 * text; every field starts null and changes only through its setter.
 */
package com.fensatec.purchase;

/**
 * A game product with its store product id and the store's localized price and currency.
 */
public class LocalProduct {
    private String productId;
    /**
     * Price is kept as a string; nothing here parses or formats it.
     */
    private String price;
    private String currency;
    /**
     * itemId is the game's own id, kept apart from the store's productId.
     */
    private String itemId;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public String toString() {
        return "LocalProduct{itemId=" + itemId + ", productId=" + productId + ", price=" + price + ", currency=" + currency + '}';
    }
}
