// Stand-in for the Unity Ads SDK's UnityAds: initialising with a game id makes the game's placements
// ready and reports each to the listener (an empty id reports an error instead); showing a ready
// placement reports start, then finish COMPLETED. Callbacks run on the main looper. It keeps the test
// mode it was initialised with.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }

    // The placements a new game gets in the Unity Ads dashboard.
    private static final String[] PLACEMENTS = { "video", "rewardedVideo" };
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sReady = new HashSet<>();
    private static IUnityAdsListener sListener;
    private static boolean sTestMode;

    public static void initialize(Activity activity, String gameId, final IUnityAdsListener listener, boolean testMode) {
        sListener = listener;
        sTestMode = testMode;
        if (gameId == null || gameId.isEmpty()) {
            sHandler.post(() -> listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Unity Ads init failed: empty game id"));
            return;
        }
        sHandler.post(() -> {
            for (String placement : PLACEMENTS) {
                sReady.add(placement);
                listener.onUnityAdsReady(placement);
            }
        });
    }

    public static boolean isReady(String placementId) {
        return sReady.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsListener listener = sListener;
        if (listener == null) return;
        if (!sReady.contains(placementId)) {
            sHandler.post(() -> listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready"));
            return;
        }
        sHandler.post(() -> {
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }

    /** Whether the last initialise asked for test ads. */
    public static boolean isTestMode() {
        return sTestMode;
    }

    /** Back to not initialised: no listener, nothing ready, not in test mode. */
    public static void reset() {
        sReady.clear();
        sListener = null;
        sTestMode = false;
    }
}
