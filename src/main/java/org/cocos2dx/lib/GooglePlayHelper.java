package org.cocos2dx.lib;

import android.content.Intent;
import android.util.Log;

import com.boon.android.trivialdrivesample.util.IabHelper;
import com.boon.android.trivialdrivesample.util.IabResult;
import com.boon.android.trivialdrivesample.util.Inventory;
import com.boon.android.trivialdrivesample.util.Purchase;
import com.boon.android.trivialdrivesample.util.SkuDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Wrapper around the IabHelper object for Google Play in-app billing.
public class GooglePlayHelper {
	// Debug tag, for logging
	protected static final String TAG = GooglePlayHelper.class.getSimpleName();

	private WeakReference<Cocos2dxActivity> mMainActivity;

	// The helper object
	IabHelper mHelper;

	// Array of product identifiers
	private List<String> mProductIds = new ArrayList<String>();
	// The product identifiers the current consumption is for
	private List<String> mConsumeIds = mProductIds;
    private boolean mConsumingAll = false;
    
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

	// We need to cache this product id
	private String mCachedProductId = "";

	/******************************************************
	 * 
	 * initGooglePlayHelper
	 * 
	 * 
	 *******************************************************/
	void initGooglePlayHelper(Cocos2dxActivity mainActivity) {
		mMainActivity = new WeakReference<Cocos2dxActivity>(mainActivity);
	}

	/******************************************************
	 * 
	 * addProductId
	 * 
	 * 
	 *******************************************************/
    void addProductId(String productId) 
    {
    	if (!mProductIds.contains(productId)) {
    		mProductIds.add(productId);
    	}
    }
    
	/******************************************************
	 * 
	 * startSetup
	 * 
	 * This is where we set up the inventory and call complete
	 * 
	 *******************************************************/
    void startSetup(String base64EncodedPublicKey) 
  {
    	// If the helper is already created, then bail
		if (mHelper != null)
		{
			return;
		}
		
		// Create the helper, passing it our context and the public key to
		// verify signatures with (the key arrives reversed)
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(mMainActivity.get(), (new StringBuffer(base64EncodedPublicKey)).reverse().toString());

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		
		// Begin the startup process.  
		setWaitScreen(true);
		
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		 {
			public void onIabSetupFinished(IabResult result) 
			{
				Log.d(TAG, "Setup finished.");
				
				// Just in case we need to set this
				setWaitScreen(false);
				
				if (!result.isSuccess()) 
				{
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// Really get the inventory now for this user
				setWaitScreen(true);
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(true, mProductIds, mGotInventoryListener);
			}
		 });
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	 {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");

			Log.d(TAG, "mProductIds = " + mProductIds.toString());

			if (inventory == null) 
			{
				complain("Failed to query inventory");
				return;
			}
			
			// Loop through available products
			for (String productId : mProductIds) 
			{
				// Find our sku details
				SkuDetails details = inventory.getSkuDetails(productId);
				if (details != null)
				{
					String price = details.getPrice();
					Log.d(TAG, "Got price (" + price + ") for productId: " + productId);
					InAppBillingHelper.gotPriceForIdentifier(price, productId);
				}
				else
				{
					Log.d(TAG, "Failed to find sku for id " + productId);					
				}
			}

			// Just in case we need to set this
			setWaitScreen(false);
			
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) 
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
			
			// Loop through available products
			for (String productId : mProductIds) 
			{
				boolean purchased = false;
				
				// Do we have the product?
				Purchase purchase = inventory.getPurchase(productId);				
				if (purchase != null && verifyDeveloperPayload(purchase)) 
				{
					purchased = true;
				}
				
				Log.d(TAG, "productId: " + productId);
				if (purchased == true)
				{
					if (mConsumingAll == false)
					{
						// Notify instance that we purchased
						InAppBillingHelper.productPurchased(productId);
					}
					else
					{
						purchasesToConsume.add(purchase);
					}
				}
			}
			
            if (mConsumingAll == true)
            {
				Log.d(TAG, "Consuming purchases for testing...");
				mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);            	
            }

			updateUi();
			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};


    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) 
            {
            	return;
            }

            if (result.isSuccess()) 
            {
                // successfully consumed, so we apply the effects of the item
                Log.d(TAG, "Consumption successful. Provisioning.");
                
                // Save data
                saveData();
            }
            else 
            {
                complain("Error while consuming: " + result);
            }

            updateUi();
            setWaitScreen(false);
            Log.d(TAG, "End consumption flow.");
        }
    };
	
    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
    {
        public void onConsumeMultiFinished(List<Purchase> purchaseList, List<IabResult> resultList) 
        {
            Log.d(TAG, "Consumption of purchases finished. Results:");

            // Loop through all the purchases
            for(Purchase purchase : purchaseList)
            {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase);            	
            }

            // Loop through all the results
            for(IabResult result : resultList)
            {
                Log.d(TAG, "Result is: " + result);            	
            }

            setWaitScreen(false);
            
            InAppBillingHelper.consumptionFinished();
        }
    };
	
    public void updateUi() 
    {
    }
    
    // Product is already purchased, so ask the property interface to consume it or whatnot
    IabHelper.QueryInventoryFinishedListener mQueryForConsumeListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");

			if (inventory == null) 
			{
				complain("Failed to query inventory");
				return;
			}
			
			// Just in case we need to set this
			setWaitScreen(false);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) 
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
			
			// Loop through the products being consumed
			for (String productId : mConsumeIds) 
			{
				boolean purchased = false;
				
				// Do we have the product?
				Purchase purchase = inventory.getPurchase(productId);
				if (purchase != null && verifyDeveloperPayload(purchase)) 
				{
					purchased = true;
				}
				
				Log.d(TAG, "productId: " + productId);
				if (purchased == true)
				{
					purchasesToConsume.add(purchase);
				}
			}
			
			Log.d(TAG, "Consuming purchases for testing...");
			mHelper.consumeAsync(purchasesToConsume, mConsumeMultiFinishedListener);            	

			updateUi();
			setWaitScreen(false);
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	/******************************************************
	 * 
	 * buyProduct
	 * 
	 * 
	 *******************************************************/
	public void buyProduct(String productId) 
	{
		Log.d(TAG, "instanceBuyProduct called.");
		
		// Is the helper set-up?
		if (!mHelper.isSetupDone())
		{
			complain("Setup not completed. Have you added a valid account to this device?");
			return;
		}
		
		setWaitScreen(true);
		
		Log.d(TAG, "Launching purchase flow for: " + productId);
		
		// Keep the identifier in case we need it
		mCachedProductId = productId;

		// Empty developer payload
	    String payload = "";

		mHelper.launchPurchaseFlow(mMainActivity.get(), productId, RC_REQUEST, mPurchaseFinishedListener, payload);
	}

	/******************************************************
	 * 
	 * consumePurchase
	 * 
	 * 
	 *******************************************************/
    void consumePurchase(String productId)
    {
		// Is the helper set-up?
		if (!mHelper.isSetupDone())
		{
			complain("Setup not completed. Have you added a valid account to this device?");
			return;
		}
        final List<String> toConsume = new ArrayList<String>();
        toConsume.add(productId);
        mConsumeIds = toConsume;
        
        mMainActivity.get().runOnUiThread(new Runnable( ) {
        public void run( ) {
				mHelper.queryInventoryAsync(true, toConsume, mQueryForConsumeListener);
		}});
    }

	/******************************************************
	 * 
	 * consumePurchases
	 * 
	 * 
	 *******************************************************/
    void consumePurchases()
    {
		// Is the helper set-up?
		if (!mHelper.isSetupDone())
		{
			complain("Setup not completed. Have you added a valid account to this device?");
			return;
		}
		mConsumeIds = mProductIds;
        mMainActivity.get().runOnUiThread(new Runnable( ) {
        public void run( ) {
        		// Let's do everything!
				mHelper.queryInventoryAsync(true, mProductIds, mQueryForConsumeListener);
        }});
    }
    
	/******************************************************
	 * 
	 * complain
	 * 
	 * 
	 *******************************************************/
	void complain(String message) 
	{
		Log.e(TAG, message);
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
		Log.d(TAG, "Showing alert dialog: " + message);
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
	 * handleActivityResult
	 * 
	 * 
	 *******************************************************/
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Is the helper setup?
		if (mHelper == null) return false;

		// Will this be handled by the IABUtil class?
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			return false;
		}
		
		Log.d(TAG, "onActivityResult handled by IABUtil.");
		return true;
	}

	/******************************************************
	 * 
	 * handleOnResume
	 * 
	 *******************************************************/

    void handleOnResume() 
	{
		
	}
    
	/******************************************************
	 * 
	 * verifyDeveloperPayload
	 * 
	 * 
	 *******************************************************/
	/** Accepts every purchase; the developer payload is read but not checked. */
	boolean verifyDeveloperPayload(Purchase p) 
	{
		p.getDeveloperPayload();
		
		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */
		// Nothing for now
		return true;
	}

	/******************************************************
	 * 
	 * tearDownGooglePlayHelper
	 * 
	 *******************************************************/
	public void tearDownGooglePlayHelper() 
	{
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Were we already purchased?
            boolean alreadyOwned = (result.getResponse() == 7);
            
            // If we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            String productIdentifier;
            
            // Are we already purchased?
            if (alreadyOwned)
            {
            	// We already own the property
            	productIdentifier = mCachedProductId;
            	mCachedProductId = "";
            }
            else if (result.isFailure()) 
            {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                mCachedProductId = "";
                InAppBillingHelper.purchaseFailed("");
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) 
            {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                mCachedProductId = "";
                InAppBillingHelper.purchaseFailed("");
                return;
            }
            else
            {
            	productIdentifier = purchase.getSku();
            }

            // Hide the wait screen
            setWaitScreen(false);
            Log.d(TAG, "Purchase successful.");

            InAppBillingHelper.productPurchased(productIdentifier);
            mCachedProductId = "";
        }
    };
    
	/******************************************************
	 * 
	 * restoreAllPurchases
	 * 
	 *******************************************************/
	void restoreAllPurchases() 
	{
		// Is the helper set-up?
		if (!mHelper.isSetupDone())
		{
			complain("Setup not completed. Have you added a valid account to this device?");
			return;
		}
        mMainActivity.get().runOnUiThread(new Runnable( ) {
        public void run( ) {
				mHelper.queryInventoryAsync(true, mProductIds, mRestoreAllPurchasesListener);
		}});
	}

    void setWaitScreen(boolean set) 
    {
    	if (set)
    	{
    		InAppBillingHelper.disableStoreButtons();
    	}
    	else
    	{
    		InAppBillingHelper.enableStoreButtons();	
    	}
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mRestoreAllPurchasesListener = new IabHelper.QueryInventoryFinishedListener()
	 {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");

			System.out.println(inventory.mSkuMap.toString());
			System.out.println(inventory.mPurchaseMap.toString());
			
			// Is it a failure?
			if (result.isFailure()) 
			{
				return;
			}
			Log.d(TAG, "Query successful.");

			// Notify instance of each product we own
			for (String productId : mProductIds) 
			{
				Purchase purchase = inventory.getPurchase(productId);
				if (purchase != null && verifyDeveloperPayload(purchase)) 
				{
					InAppBillingHelper.productPurchased(productId);
				}
			}
		}
	};
	
}
