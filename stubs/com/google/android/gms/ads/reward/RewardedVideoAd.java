// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: loads (fails before MobileAds.initialize)
// and shows a video, reporting to its listener on the main looper; pause, resume and destroy are
// recorded in calls() as "pause <ad unit id>" and so on.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class RewardedVideoAd {

    private static final int ERROR_CODE_INTERNAL_ERROR = 0;
    // The reward an ad unit grants, as configured for the unit in the AdMob console.
    private static final String REWARD_TYPE = "Reward";
    private static final int REWARD_AMOUNT = 1;
    private static final List<String> sCalls = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener mListener;
    private String mAdUnitId;
    private boolean mLoaded;

    /** Every pause, resume and destroy so far, oldest first, as "call adUnitId". */
    public static List<String> calls() {
        return sCalls;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        mAdUnitId = adUnitId;
        final boolean initialized = MobileAds.isInitialized();
        mHandler.post(() -> {
            mLoaded = initialized;
            if (mListener == null) return;
            if (initialized) {
                mListener.onRewardedVideoAdLoaded();
            } else {
                mListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** Plays a loaded video once, to the end: opened, started, rewarded, completed, closed. */
    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        final RewardedVideoAdListener listener = mListener;
        if (listener == null) return;
        mHandler.post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            listener.onRewarded(new RewardItem(REWARD_TYPE, REWARD_AMOUNT));
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoAdClosed();
        });
    }

    public void pause(Context context) {
        sCalls.add("pause " + mAdUnitId);
    }

    public void resume(Context context) {
        sCalls.add("resume " + mAdUnitId);
    }

    public void destroy(Context context) {
        sCalls.add("destroy " + mAdUnitId);
        mListener = null;
        mLoaded = false;
    }
}
