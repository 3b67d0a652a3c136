package com.gardeza.iap.iap.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Product details and owned purchases, keyed by sku.
 */
public class Inventory {

    private Map<String, SkuDetails> skuDetails = new HashMap<>();
    private Set<String> purchases = new HashSet<>();

    public boolean hasDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    public void addPurchase(String sku) {
        purchases.add(sku);
    }
}
