// Stand-in for Google Play billing (the Play Store's in-app purchase service). It answers product
// details from its own list and answers every purchase unpaid. Nothing under src/main or stubs/
// makes a purchase paid: only the tests' helper (src/test, same package) does.
package com.android.vending.billing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayBilling {

    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_UNPAID = 1;

    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_SKU = "sku";

    public static final class Product {

        public final String sku;
        public final String title;
        public final String price;

        Product(String sku, String title, String price) {
            this.sku = sku;
            this.title = title;
            this.price = price;
        }
    }

    private static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();
    /**
     * Skus bought; nothing here adds to it, so every purchase answers unpaid. Only the tests'
     * helper in this package (src/test) fills it.
     */
    static final Set<String> PAID = new HashSet<>();

    static {
        add("recurrent", "Automatic recurrence", "$1.49");
        add("donative", "Donation", "$0.99");
        add("limits", "Limits and decimals", "$1.99");
        add("categories", "Categories and images", "$1.99");
    }

    private PlayBilling() {
    }

    private static void add(String sku, String title, String price) {
        PRODUCTS.put(sku, new Product(sku, title, price));
    }

    /**
     * Null for a sku that is not in the product list.
     */
    public static Product getProduct(String sku) {
        return PRODUCTS.get(sku);
    }

    public static List<String> getPurchases() {
        return new ArrayList<>(PAID);
    }

    /**
     * The answer of the purchase screen: the response code and the sku.
     */
    public static Intent purchase(String sku) {
        Intent data = new Intent();
        data.putExtra(EXTRA_SKU, sku);
        data.putExtra(EXTRA_RESPONSE_CODE, PAID.contains(sku) ? RESPONSE_OK : RESPONSE_UNPAID);
        return data;
    }
}
