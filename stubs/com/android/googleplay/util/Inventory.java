// Stand-in for the IAB helper's Inventory: the purchases the account owns, by SKU.
package com.android.googleplay.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no product details, unlike the sample Inventory, which also offers getSkuDetails.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    Inventory() {
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }
}
