// Stand-in for the billing helper's inventory: the owned, unconsumed purchases by SKU (see IabHelper).
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * The real method takes only a SKU.
     */
    boolean erasePurchase(Purchase purchase) {
        return purchases.remove(purchase.getSku(), purchase);
    }
}
