package com.gardeza.iap.iap.utils;

/**
 * Store details of one product.
 */
public class SkuDetails {

    private String sku;
    private String title;
    private String price;

    public SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
