// Stand-in for the in-app billing helper (IabHelper of Google's TrivialDrive sample) that
// GooglePlayHelper drives. No Play store here: the store's products and what the user owns are kept
// in memory, empty until a test's own static calls add them. A purchase starts IabStoreActivity for
// result and answers unpaid unless a test's own call set that product paid.
package com.boon.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

    static final int OK = 0;
    static final int NOT_PAID = 1;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    static final String EXTRA_SKU = "sku";
    private static final String TAG = "IabHelper";

    // The store: product id -> price, purchases the user owns, products the user pays for.
    private static final Map<String, String> sProducts = new HashMap<>();
    private static final Map<String, Purchase> sOwned = new HashMap<>();
    private static final Set<String> sPaid = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebug;
    private boolean mSetupDone;
    private int mRequestCode;
    private String mPurchaseSku;
    private String mPurchasePayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** A test's own call: the store sells this product at this price. */
    public static void addStoreProduct(String sku, String price) {
        sProducts.put(sku, price);
    }

    /** A test's own call: the user already owns this product. */
    public static void setOwned(String sku) {
        sOwned.put(sku, new Purchase(sku, ""));
    }

    /** A test's own call: the user pays when buying this store product. */
    public static void setPaid(String sku) {
        sPaid.add(sku);
    }

    public static boolean isOwned(String sku) {
        return sOwned.containsKey(sku);
    }

    /** Empties the store, what the user owns and pays for. */
    public static void reset() {
        sProducts.clear();
        sOwned.clear();
        sPaid.clear();
    }

    static boolean pays(String sku) {
        return sProducts.containsKey(sku) && sPaid.contains(sku);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Setup always succeeds; the listener runs on the main looper. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(() -> {
            mSetupDone = true;
            listener.onIabSetupFinished(new IabResult(OK, "Setup successful."));
        });
    }

    /** Ends this helper: it is no longer set up, and a pending purchase is not answered. */
    public void dispose() {
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /** Answers, on the main looper, everything owned and the store's details of owned and asked-for skus. */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final List<String> skus = moreSkus == null ? new ArrayList<>() : new ArrayList<>(moreSkus);
        mHandler.post(() -> {
            Inventory inventory = new Inventory();
            inventory.mPurchaseMap.putAll(sOwned);
            if (querySkuDetails) {
                skus.addAll(sOwned.keySet());
                for (String sku : skus) {
                    if (sProducts.containsKey(sku)) {
                        inventory.mSkuMap.put(sku, new SkuDetails(sku, sProducts.get(sku)));
                    }
                }
            }
            listener.onQueryInventoryFinished(new IabResult(OK, "Inventory refresh successful."), inventory);
        });
    }

    /** Consumes each purchase the user owns; a purchase not owned fails. Reports on the main looper. */
    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        final List<Purchase> list = new ArrayList<>(purchases);
        mHandler.post(() -> {
            List<IabResult> results = new ArrayList<>();
            for (Purchase p : list) {
                results.add(sOwned.remove(p.getSku()) != null
                        ? new IabResult(OK, "Consumed " + p.getSku())
                        : new IabResult(ITEM_NOT_OWNED, "Not owned: " + p.getSku()));
            }
            listener.onConsumeMultiFinished(list, results);
        });
    }

    /** Starts the store's activity for result; handleActivityResult gives the answer. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        if (mDebug) Log.d(TAG, "Buying " + sku + ", request code " + requestCode);
        mRequestCode = requestCode;
        mPurchaseSku = sku;
        mPurchasePayload = extraData;
        mPurchaseListener = listener;
        activity.startActivityForResult(new Intent(activity, IabStoreActivity.class).putExtra(EXTRA_SKU, sku), requestCode);
    }

    /** Answers the pending purchase: already owned (7), paid (now owned) only if set paid, else unpaid. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (sOwned.containsKey(mPurchaseSku)) {
            listener.onIabPurchaseFinished(new IabResult(ITEM_ALREADY_OWNED, "Item already owned: " + mPurchaseSku), null);
        } else if (resultCode == Activity.RESULT_OK && pays(mPurchaseSku)) {
            Purchase purchase = new Purchase(mPurchaseSku, mPurchasePayload);
            sOwned.put(mPurchaseSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(NOT_PAID, "Purchase not paid: " + mPurchaseSku), null);
        }
        return true;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper not set up, cannot " + operation);
    }
}
