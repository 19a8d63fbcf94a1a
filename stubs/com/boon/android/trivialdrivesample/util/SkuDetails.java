// Stand-in for the in-app billing helper's SkuDetails: a store product and its price.
package com.boon.android.trivialdrivesample.util;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mSku + ", " + mPrice + ")";
    }
}
