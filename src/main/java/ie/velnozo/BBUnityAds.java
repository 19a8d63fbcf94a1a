/*
 * Connects Unity Ads to native game code. Static methods forward to one shared instance, which
 * initialises the SDK, checks readiness and shows ads against a weakly held Cocos2dx activity. An
 * inner listener passes SDK events on to the native callbacks. setCocos2dxActivity must run before
 * initialiseSDK or showUnityAds, since both dereference the weak reference.
 */
package ie.velnozo;

import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BBUnityAds {
	
	
	protected static final String TAG = BBUnityAds.class.getSimpleName();
	
	private static BBUnityAds sharedBBUnityAdsImpl = new BBUnityAds();
	/**
	 * Held weakly so this bridge does not keep the activity alive. get() returns null once the
	 * activity is collected.
	 */
	private WeakReference<Cocos2dxActivity> mCocos2dxActivity;
	
	public static void initialiseSDK(String gameID, boolean isTest)
	{
		sharedBBUnityAdsImpl.instance_initialiseSDK(gameID, isTest);
	}
	
	public static void setCocos2dxActivity(Cocos2dxActivity activity)
	{
		sharedBBUnityAdsImpl.mCocos2dxActivity = new WeakReference<Cocos2dxActivity>(activity);
	}
	
	
	public static boolean isUnityAdAvailable(String adName)
	{
		return sharedBBUnityAdsImpl.instance_isUnityAdAvailable(adName);
	}
	
	public static void showUnityAds(String adName, String placementID)
	{
		sharedBBUnityAdsImpl.instance_showUnityAds(adName, placementID);
	}
	
	private void instance_initialiseSDK(String gameID, boolean isTest)
	{
		UnityAds.initialize(this.mCocos2dxActivity.get(), gameID, new UnityAdsListener(), isTest);
	}
	
	private boolean instance_isUnityAdAvailable(String adName)
	{
		// This asks the SDK directly and keeps no local state about readiness.
		return UnityAds.isReady(adName);
	}
	
	private void instance_showUnityAds(String adName, String placementID)
	{
		UnityAds.show(this.mCocos2dxActivity.get(), adName);
	}	
	
	/**
	 * Implemented in native code. These calls are how SDK events reach the game.
	 */
	private static native void nativeOnVideoAdvertsReady();  
	private static native void nativeOnVideoStarted(String placementId);  
	private static native void nativeOnVideoSkipped(String placementId);  
	private static native void nativeOnVideoCompleted(String placementId, String key);  
	private static native void nativeOnVideoAdvertsError(String errorMessage);  
	
	
	private class UnityAdsListener implements IUnityAdsListener {

		@Override
		public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
			Log.d(TAG, message);
			BBUnityAds.nativeOnVideoAdvertsError(message);
		}
		
		@Override
		public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
			Log.d(TAG, placementId);
			// There is no default branch, so any other finish state produces no native callback.
			switch (result)
			{
				case COMPLETED:
					// Completion is reported with an empty key.
					BBUnityAds.nativeOnVideoCompleted(placementId,  "");
					break;
				case SKIPPED:
					BBUnityAds.nativeOnVideoSkipped(placementId);
					break;
				case ERROR:
					// A failed finish goes to the same native error callback as SDK errors, with
					// the placement id in place of a message.
					BBUnityAds.nativeOnVideoAdvertsError(placementId);
					break;
			}
		}

		@Override
		public void onUnityAdsReady(String placementId) {
			Log.d(TAG, placementId);
			// The placement id is dropped, so the native side learns only that some placement
			// became ready.
			BBUnityAds.nativeOnVideoAdvertsReady();
		}

		@Override
		public void onUnityAdsStart(String placementId) {
			Log.d(TAG, placementId);
			BBUnityAds.nativeOnVideoStarted(placementId);
		}

	}
}
