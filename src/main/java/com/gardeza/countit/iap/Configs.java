/*
 * Holds the purchasable product identifiers that purchase checks and store screens look up, plus a
 * key string.
 */
package com.gardeza.countit.iap;

public class Configs {

    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    public static final String RECURRENCE_SKU = "recurrent";
    public static final String DONATE_SKU = "donative";
    public static final String LIMITS_SKU = "limits";
    public static final String CATEGORIES_SKU = "categories";
}
