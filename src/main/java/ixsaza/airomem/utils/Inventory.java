package ixsaza.airomem.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that the store reports as owned, by product id.
 */
public class Inventory {

    /**
     * Filled by IabHelper, and a repeated product id keeps the last purchase.
     */
    final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Null when the product is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
