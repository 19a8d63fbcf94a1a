package ie.velnozo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * AdMob rewarded video bridge.
 * Static entry points forward to a single shared instance.
 */
public class BBAdMobImpl
{
    /**
     * TAG for logging.
     */
    protected static final String TAG = "BBAdMobImpl";

    /**
     * The only shared instance of the BBAdMobImpl.
     */
    private static BBAdMobImpl sharedBBAdMobImpl = new BBAdMobImpl();

    /**
     * A weak reference to the Cocos2dxActivity.
     */
    private WeakReference<Cocos2dxActivity> mCocos2dxActivity;

    /**
     * Currently active advert unit ID.
     */
    private String mCurrentAdvertUnitId;

    /**
     * A map of onetime use adverts.
     */
    private Map<String, RewardedVideoAd> mRewardedVideoAdMap = new HashMap<String, RewardedVideoAd>();

    /**
     * Currently active advert object.
     */
    private RewardedVideoAd mRewardedVideoAd = null;

    /**
     * Constructor.
     */
    public BBAdMobImpl()
    {

    }

    /**
     * Display advert.
     */
    public static void displayAdvert(String advertUnitId)
    {
        // Every static entry point forwards to this one eagerly created instance, so all callers
        // share one advert map and one current unit ID.
        sharedBBAdMobImpl.instance_displayAdvert(advertUnitId);
    }

    /**
     * On Destroy event.
     */
    public static void handleOnDestroy()
    {
        sharedBBAdMobImpl.instance_onDestroy();
    }

    /**
     * On Paused Event.
     */
    public static void handleOnPaused()
    {
        sharedBBAdMobImpl.instance_onPause();
    }

    /**
     * On Resume Event.
     */
    public static void handleOnResume()
    {
        sharedBBAdMobImpl.instance_onResume();
    }

    /**
     * Initialise the Ad Mob SDK.
     */
    public static void initialiseSDK(String appId)
    {
        sharedBBAdMobImpl.instance_initialiseSDK(appId);
    }

    /**
     * Instance object version of displayAdvert.
     */
    private void instance_displayAdvert(String advertUnitId)
    {
        // Only unit IDs passed to prefetchAdverts are in the map. Any other ID returns null, and
        // the call then does nothing and raises no callback.
        RewardedVideoAd videoAd = mRewardedVideoAdMap.get(advertUnitId);

        // setCocos2dxActivity must have been called before this point, or the weak reference is
        // still null.
        if (videoAd != null)
        {
            // this is the current advert unit Id
            mCurrentAdvertUnitId = advertUnitId;

            // we must run this on the UI thread because of the activity usage
            mCocos2dxActivity.get().runOnUiThread(new Runnable()
            {
                /**
                 * Run.
                 */
                public void run()
                {
                    // The ad loads asynchronously, so a display request made before loading
                    // finishes is dropped without a callback.
                    if (videoAd.isLoaded())
                    {
                        videoAd.show();
                    } // if()
                } // run()
            });
        }// if (videoAd != null)
    }

    /**
     * Instance implementation of initialiseSDK.
     */
    private void instance_initialiseSDK(String appId)
    {
        // Initialise the adverts
        MobileAds.initialize(mCocos2dxActivity.get(), appId);
    }

    /**
     * Instance implementation of onDestroy.
     */
    private void instance_onDestroy()
    {
        // destroy all the adverts
        for (Map.Entry<String, RewardedVideoAd> entry: mRewardedVideoAdMap.entrySet())
        {
            // Uses the activity from the weak reference, which may already be cleared if the
            // activity has been collected.
            entry.getValue().destroy(mCocos2dxActivity.get());
        } // for (Map.Entry<String, RewardedVideo
    }

    /**
     * Instance implementation of onPause.
     */
    private void instance_onPause()
    {
        // pause all the adverts
        for (Map.Entry<String, RewardedVideoAd> entry: mRewardedVideoAdMap.entrySet())
        {
            entry.getValue().pause(mCocos2dxActivity.get());
        } // for (Map.Entry<String, RewardedVideo
    }

    /**
     * Instance implementation of onResume.
     */
    private void instance_onResume()
    {
        // resume all the adverts
        for (Map.Entry<String, RewardedVideoAd> entry: mRewardedVideoAdMap.entrySet())
        {
            entry.getValue().resume(mCocos2dxActivity.get());
        } // for (Map.Entry<String, RewardedVideo
    }

    /**
     * Instance implementation of prefetchAdverts.
     */
    private void instance_prefetchAdverts(String[] advertUnitIds)
    {
        for (final String advertUnitId : advertUnitIds)
        {
            // Runs on the calling thread. The listener and the load request are set up later on
            // the UI thread.
            final RewardedVideoAd videoAd = MobileAds.getRewardedVideoAdInstance(mCocos2dxActivity.get());

            // we must run this on the UI thread because of the activity usage
            mCocos2dxActivity.get().runOnUiThread(new Runnable()
                                                  {
                                                      /**
                                                       * Run.
                                                       */
                                                      public void run()
                                                      {
                                                          // Every ad gets its own listener, but all of them
                                                          // report through the shared mCurrentAdvertUnitId,
                                                          // not the unit they belong to.
                                                          videoAd.setRewardedVideoAdListener(new AdMobListener());
                                                          videoAd.loadAd(advertUnitId, new AdRequest.Builder().build());
                                                      } // run()
                                                  }
            );

            // Prefetching the same ID again replaces the earlier ad object, so only the newest
            // load can be shown or paused.
            if (mRewardedVideoAdMap.containsKey(advertUnitId))
            {
                // the advert at this key will be no longer accessible
                mRewardedVideoAdMap.remove(advertUnitId);
            }

            mRewardedVideoAdMap.put(advertUnitId, videoAd);
        }
    }

    /**
     * Callbacks into native code.
     */
    private static native void nativeOnVideoAdvertClosed(String advertUnitId);
    /**
     * Gets "Error: " followed by the SDK's integer error code, for example "Error: 3".
     */
    private static native void nativeOnVideoAdvertsError(String errorMessage);
    /**
     * Takes no unit ID, so with several prefetched units the native side cannot tell which one
     * became ready.
     */
    private static native void nativeOnVideoAdvertsReady();
    private static native void nativeOnVideoStarted(String advertUnitId);
    /**
     * rewardType is whatever RewardItem.getType() returns for the rewarded unit.
     */
    private static native void nativeOnVideoCompleted(String advertUnitId, String rewardType);
    private static native void nativeOnVideoSkipped(String advertUnitId);

    /**
     * Pre-fetch adverts.
     */
    public static void prefetchAdverts(String[] advertUnitIds)
    {
        sharedBBAdMobImpl.instance_prefetchAdverts(advertUnitIds);
    }

    /**
     * @brief Set the Cocos2dxActivity for this implementation.
     * @param cocos2dxActivity
     */
    public static void setCocos2dxActivity(Cocos2dxActivity cocos2dxActivity)
    {
        // Held weakly so this static singleton does not keep a finished activity alive.
        sharedBBAdMobImpl.mCocos2dxActivity = new WeakReference<Cocos2dxActivity>(cocos2dxActivity);
    }


    /**
     * This is an inner, non-static class. Each callback reads mCurrentAdvertUnitId when it fires,
     * so the ID reported is the one last passed to displayAdvert.
     */
    class AdMobListener implements RewardedVideoAdListener {

        /**
         * Called when the video starts playing.
         */
        @Override
        public void onRewardedVideoStarted()
        {
            // Reports null if no advert has been displayed yet.
            nativeOnVideoStarted(mCurrentAdvertUnitId);
        }

        /**
         * Called when the user is about to return to the application after clicking on an ad.
         */
        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        /**
         * Called when the reward-based video ad has completed.  In other words, when the video
         * finishes playing.
         */
        @Override
        public void onRewardedVideoCompleted()
        {
        }

        /**
         * Called when the reward-based video ad has rewarded the user. This is called independently from onRewardedVideoCompleted, and will be called even if the user quits the video ad before finishing it.
         *
         * @param reward
         */
        @Override
        public void onRewarded(RewardItem reward)
        {
            // Per the note above, this can fire for a video the user did not watch to the end, so
            // the native side may be told "completed" early.
            nativeOnVideoCompleted(mCurrentAdvertUnitId, reward.getType());
        }

        /**
         * Called when an ad request failed.
         *
         * @param error
         */
        @Override
        public void onRewardedVideoAdFailedToLoad(int error)
        {
            nativeOnVideoAdvertsError("Error: " + error);
        }

        /**
         * Called when a reward-based video ad has been closed.
         */
        @Override
        public void onRewardedVideoAdClosed()
        {
            // Ad callbacks arrive on the UI thread, so this native call runs there too, not on the
            // game thread.
            nativeOnVideoAdvertClosed(mCurrentAdvertUnitId);

        }

        /**
         * Called when an ad request has successfully loaded.
         */
        @Override
        public void onRewardedVideoAdLoaded()
        {
            nativeOnVideoAdvertsReady();

        }

        /**
         * Called when a reward-based video ad is opening and an intent is about to be invoked.
         */
        @Override
        public void onRewardedVideoAdOpened()
        {

        }


    } // class AdMobListener implements RewardedVideoAdListener {


}// class BBAdMobImpl
