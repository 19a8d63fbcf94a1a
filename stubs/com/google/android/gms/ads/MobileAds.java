// Stand-in for the Google Mobile Ads SDK's MobileAds: remembers that the SDK was initialised (ads load
// only after that) and hands out rewarded video ads, one new ad per call.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    private static boolean sInitialized;

    public static void initialize(Context context, String applicationCode) {
        sInitialized = true;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /** Back to not initialised. */
    public static void reset() {
        sInitialized = false;
    }
}
