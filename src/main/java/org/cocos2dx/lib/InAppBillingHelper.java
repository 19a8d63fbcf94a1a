/*
 * Gives the game one store-neutral entry point for in-app billing, built on a single shared
 * instance. Each public static method forwards to an instance method, and that method passes the
 * call to GooglePlayHelper only when the chosen marketplace is Google. The Amazon branches do
 * nothing, except that product ids are recorded in SKUS. Results come back from GooglePlayHelper
 * through the static callbacks, which post each event to the GL thread before calling the matching
 * native method. initInAppBillingHelper should run first, since it picks the marketplace and hands
 * the activity to GooglePlayHelper; product ids should be added before startSetup, because setup
 * queries the inventory for the ids collected so far.
 */
package org.cocos2dx.lib;

import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/******************************************************************
* 
* InAppBillingHelper Class
* 
* 
* 
*******************************************************************/

public class InAppBillingHelper 
{
	// Debug tag, for logging
	protected static final String TAG = InAppBillingHelper.class.getSimpleName();

	// Keys
	public static Set<String> SKUS = new HashSet<String>();
	
	/**
	 * Chooses which store the instance sends calls to; initInAppBillingHelper only ever assigns
	 * Amazon or Google.
	 */
	enum Marketplace
	{
		Amazon,
		Google,
		None,
	}
	
	/**
	 * Held weakly so this long-lived singleton does not keep a destroyed activity from being
	 * garbage collected.
	 */
	private WeakReference<Cocos2dxActivity> mMainActivity;

  // Helper object
	private GooglePlayHelper mGooglePlayHelper = new GooglePlayHelper();

	// Used for determining marketplace
	private Marketplace mMarketplace = Marketplace.Google;

	// Singleton
	private static InAppBillingHelper sharedInAppBillingHelper = new InAppBillingHelper();

	// Prevent anyone else from constructing this
	private InAppBillingHelper()
	{
		
	}
	
	/******************************************************
	 * 
	 * addProductId
	 * 
	 * 
	 *******************************************************/
    public static void addProductId(String productId)
    {
		Log.d(TAG, "addProductId called with: " + productId);
		sharedInAppBillingHelper.instanceAddProductId(productId);
    }
    
    void instanceAddProductId(String productId)
    {
    	// On Google the id joins GooglePlayHelper's list, which skips duplicates and is queried
    	// for prices and owned items at setup. On Amazon it goes into the static set, which also
    	// drops duplicates. Under any other marketplace the id is ignored.
    	if (mMarketplace == Marketplace.Google)
		{
    		mGooglePlayHelper.addProductId(productId);
		}
		else if (mMarketplace == Marketplace.Amazon)
		{
			// Track the SKU for Amazon
			SKUS.add(productId);
		}
    }
    
	/******************************************************
	 * 
	 * buyProduct
	 * 
	 * 
	 *******************************************************/
    public static void buyProduct(String productId)
    {
		sharedInAppBillingHelper.instanceBuyProduct(productId);
    }

    public void instanceBuyProduct(String productId)
    {
		Log.d(TAG, "instanceBuyProduct: productId = " + productId
    			+  ", mMarketplace = " + mMarketplace.toString());
    	// Under Amazon or any other non-Google marketplace the request is dropped silently, so the
    	// native side never receives a purchased or failed callback for it.
    	if (mMarketplace == Marketplace.Google)
		{
			mGooglePlayHelper.buyProduct(productId);
		}
		else if (mMarketplace == Marketplace.Amazon)
		{
		}
    }

	/******************************************************
	 * 
	 * checkPurchasedIds
	 * 
	 * 
	 *******************************************************/
    public static void checkPurchasedIds(final String[] productIds)
    {
    	// Logged at error level whatever the size; a null array throws NullPointerException here,
    	// before anything is posted.
    	Log.e(TAG, "productIds size(): " + productIds.length);
    	// The runnable keeps a reference to the caller's array, so the native call receives
    	// whatever that array holds when the GL thread runs it.
    	Cocos2dxHelper.runOnGLThread(new Runnable() {
           public void run() {
				nativeCheckPurchasedIds(productIds);
			}        
        });
    }

	/******************************************************
	 * 
	 * consumePurchase
	 * 
	 * 
	 *******************************************************/
    public static void consumePurchase(String productId)
    {
    	sharedInAppBillingHelper.instanceConsumePurchase(productId);
    }

    void instanceConsumePurchase(String productId)
    {
    	if (mMarketplace == Marketplace.Google)
		{
    		// GooglePlayHelper queries the inventory for this single id, then consumes it if it is
    		// owned; nativeConsumptionFinished follows once the consume completes.
    		mGooglePlayHelper.consumePurchase(productId);
		}
		else if (mMarketplace == Marketplace.Amazon)
		{
		}
    }
    
	/******************************************************
	 * 
	 * consumePurchases
	 * 
	 * 
	 *******************************************************/
    public static void consumePurchases()
    {
    	sharedInAppBillingHelper.instanceConsumePurchases();
    }
    
    void instanceConsumePurchases()
    {
    	if (mMarketplace == Marketplace.Google)
		{
    		mGooglePlayHelper.consumePurchases();
		}
		else if (mMarketplace == Marketplace.Amazon)
		{
		}    	
    }

	/******************************************************
	 * 
	 * consumptionFinished
	 * 
	 *******************************************************/
    public static void consumptionFinished()
    {
		// Reached from GooglePlayHelper's multi-consume listener once consumeAsync finishes,
		// whether or not each individual consume succeeded.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run( ) {
				InAppBillingHelper.nativeConsumptionFinished();
			}    	
    	});
    }

	/******************************************************
	 * 
	 * disableStoreButtons
	 * 
	 *******************************************************/
    public static void disableStoreButtons()
    {
		Log.d(TAG, "disableStoreButtons");

		// GooglePlayHelper.setWaitScreen(true) ends up here, so the store buttons are locked while
		// setup, an inventory query or a purchase flow is in progress.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run( ) {
				InAppBillingHelper.nativeDisableStoreButtons();
			}    	
    	});
    }

	/******************************************************
	 * 
	 * enableStoreButtons
	 * 
	 *******************************************************/
    public static void enableStoreButtons()
    {
		Log.d(TAG, "enableStoreButtons");
    	// setWaitScreen(false) ends up here; several listeners call it more than once per flow, so
    	// the native side may get repeated enable events.
    	Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run( ) {
				InAppBillingHelper.nativeEnableStoreButtons();
			}    	
    	});
    }
    
	/******************************************************
	 * 
	 * getSharedInAppBillingHelper
	 * 
	 * 
	 *******************************************************/
    public static InAppBillingHelper getSharedInAppBillingHelper()
    {
		return sharedInAppBillingHelper;
    }
    
	/******************************************************
	 * 
	 * gotPriceForIdentifier
	 * 
	 * 
	 *******************************************************/
    
    public static void gotPriceForIdentifier(final String price, final String identifier)
    {
    	// The price is the display string from SkuDetails.getPrice, sent once for each registered
    	// id the initial inventory query has details for; ids without details send nothing.
    	Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run( ) {
				Log.d(TAG, "gotPriceForIdentifier");
				InAppBillingHelper.nativeGotPriceForIdentifier(price, identifier);
			}
    	});
    }
    
	/******************************************************
	 * 
	 * handleActivityResult
	 * 
	 * This should be called in :
	 *   protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 * 
	 *******************************************************/
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return sharedInAppBillingHelper.instanceHandleActivityResult(requestCode, resultCode, data);
	}
	
	boolean instanceHandleActivityResult(int requestCode, int resultCode, Intent data)
	{
    	// The result is true only when IabHelper accepts the request code and data, for example
    	// the purchase flow's RC_REQUEST of 10001. A false result tells the activity to handle the
    	// result itself.
    	if (mMarketplace == Marketplace.Google)
		{
    		return mGooglePlayHelper.handleActivityResult(requestCode, resultCode, data);
		}		
    	// Without Google billing nothing here claims activity results.
    	return false;
	}

	/******************************************************
	 * 
	 * handleOnResume
	 * 
	 *******************************************************/
	public static void handleOnResume()
	{
		sharedInAppBillingHelper.instanceHandleOnResume();
	}
	
	void instanceHandleOnResume()
	{
		// The switch has only a default case, so every marketplace currently does nothing on
		// resume.
		switch(mMarketplace)
		{
			default:
				break;
		}
	}
    
	/******************************************************
	 * 
	 * initInAppBillingHelper
	 * 
	 * 
	 *******************************************************/
	public static void initInAppBillingHelper(Cocos2dxActivity mainActivity)
	{
		sharedInAppBillingHelper.instanceInitInAppBillingHelper(mainActivity);
	}
	
	void instanceInitInAppBillingHelper(Cocos2dxActivity mainActivity)
	{
		mMainActivity = new WeakReference<Cocos2dxActivity>(mainActivity);

		// Use Amazon on Kindle devices or when the Amazon store is installed
		if ((Cocos2dxHelper.isKindleFire() || Cocos2dxHelper.isPackageInstalled("com.amazon.venezia")))
		{
			Log.d(TAG, "App will use Amazon marketplace");

			// Set the market
			mMarketplace = Marketplace.Amazon;
			
		}
		
		// This check runs after the Amazon check and can override it. On a Kindle that also has
		// the Play Store package, Google is chosen, so Amazon is kept only when that package is
		// missing. If neither check passes, mMarketplace keeps its earlier value (Google by
		// default), yet GooglePlayHelper receives no activity.
		if (Cocos2dxHelper.isPackageInstalled("com.android.vending"))
		{
			Log.d(TAG, "App will use Google Play");

			// Set the market
			mMarketplace = Marketplace.Google;
	    	
	    	// Set up Google Play
	    	mGooglePlayHelper.initGooglePlayHelper(mainActivity);
		}
	}

	
	/******************************************************
	 * 
	 * nativeCheckPurchasedIds
	 * 
	 * 
	 *******************************************************/

    private static native void nativeCheckPurchasedIds(String[] productIds);

	/******************************************************
	 * 
	 * nativeConsumptionFinished
	 * 
	 * 
	 *******************************************************/

    private static native void nativeConsumptionFinished();

	/******************************************************
	 * 
	 * nativeDisableStoreButtons
	 * 
	 * 
	 *******************************************************/

    private static native void nativeDisableStoreButtons();

	/******************************************************
	 * 
	 * nativeEnableStoreButtons
	 * 
	 * 
	 *******************************************************/

    private static native void nativeEnableStoreButtons();

	/******************************************************
	 * 
	 * nativeGotPriceForIdentifier
	 * 
	 * 
	 *******************************************************/

    private static native void nativeGotPriceForIdentifier(String price, String identifier);
    
    /******************************************************
	 * 
	 * nativeProductPurchased
	 * 
	 * 
	 *******************************************************/

    private static native void nativeProductPurchased(String productIdentifier);
    
	/******************************************************
	 * 
	 * nativePurchaseFailed
	 * 
	 * 
	 *******************************************************/

    private static native void nativePurchaseFailed(String productIdentifier);
    
	/******************************************************
	 * 
	 * productPurchased
	 * 
	 * 
	 *******************************************************/
    
	public static void productPurchased(final String productIdentifier) 
	{
		// Called from the purchase listener, the initial inventory query and the restore query, so
		// the native side can receive the same id more than once and should treat repeats as
		// harmless.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run( ) {
					InAppBillingHelper.nativeProductPurchased(productIdentifier);
			}
		});
	}

	/******************************************************
	 * 
	 * purchaseFailed
	 * 
	 * 
	 *******************************************************/
	public static void purchaseFailed(final String productIdentifier) 
	{
		// GooglePlayHelper always passes an empty string here, so the native side cannot tell
		// which product failed.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			public void run( ) {
					InAppBillingHelper.nativePurchaseFailed(productIdentifier);
			}
		});
	}

	/******************************************************
	 * 
	 * restoreAllPurchases
	 * 
	 * 
	 *******************************************************/
    public static void restoreAllPurchases()
    {
    	sharedInAppBillingHelper.instanceRestoreAllPurchases();
    }

    void instanceRestoreAllPurchases()
    {
    	if (mMarketplace == Marketplace.Google)
		{
    		mGooglePlayHelper.restoreAllPurchases();
		}
		else if (mMarketplace == Marketplace.Amazon)
		{
		}
    }

	/******************************************************
	 * 
	 * startSetup
	 * 
	 * 
	 *******************************************************/
    public static void startSetup(String data)
    {
    	sharedInAppBillingHelper.instanceStartSetup(data);
    }

    void instanceStartSetup(String data)
    {
    	// GooglePlayHelper reverses this string before using it as the public key for signature
    	// checks, and ignores the call once its IabHelper exists. Calling it twice therefore keeps
    	// the first key.
    	if (mMarketplace == Marketplace.Google)
		{
    		mGooglePlayHelper.startSetup(data);
		}
		else if (mMarketplace == Marketplace.Amazon)
		{	
		}    	
    }

	/******************************************************
	 * 
	 * tearDownInAppBillingHelper
	 * 
	 * 
	 *******************************************************/

    public static void tearDownInAppBillingHelper()
    {
    	sharedInAppBillingHelper.instanceTearDownInAppBillingHelper();
    }
    
    void instanceTearDownInAppBillingHelper()
	{
    	if (mMarketplace == Marketplace.Google)
		{
    		// Disposing clears GooglePlayHelper's IabHelper reference, so listeners still pending
    		// return early instead of reporting results.
    		mGooglePlayHelper.tearDownGooglePlayHelper();
		}
		else if (mMarketplace == Marketplace.Amazon)
		{			
		}
	}
	
	/******************************************************
	 * 
	 * complain
	 * 
	 * 
	 *******************************************************/
	void complain(String message) 
	{	
		// Errors are only logged: alert writes a debug log line and shows no dialog.
		Log.e(TAG, "**** Error: " + message);
		alert("Error: " + message);
	}


	/******************************************************
	 * 
	 * alert
	 * 
	 * 
	 *******************************************************/
	void alert(String message) 
	{
		Log.d(TAG, "alert: " + message);
	}

	/******************************************************
	 * 
	 * saveData
	 * 
	 * 
	 *******************************************************/
    void saveData() 
	{
	}

	/******************************************************
	 * 
	 * updateUi
	 * 
	 * 
	 *******************************************************/
    public void updateUi() 
    {
    }    
}
