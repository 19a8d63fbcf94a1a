// Stand-in for the in-app billing helper's Inventory: the store's details and the user's purchases by sku.
package com.boon.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    public final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    public final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
