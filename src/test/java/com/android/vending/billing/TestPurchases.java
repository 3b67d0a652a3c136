package com.android.vending.billing;

/**
 * Tests only: makes the billing stand-in answer a sku paid, as a real purchase would.
 */
public final class TestPurchases {

    private TestPurchases() {
    }

    /** A paid sku is listed among the purchases and a purchase of it answers OK. */
    public static void setPaid(String sku) {
        PlayBilling.PAID.add(sku);
    }

    public static void clearPaid() {
        PlayBilling.PAID.clear();
    }
}
