/*
 * Checks the AdMob and Unity Ads helpers by replacing their native callbacks with shadows that
 * record each call as text in sNative. Each test resets the ad SDK state and both helpers' shared
 * instances before building AppActivity. It then calls the helpers' static methods and idles the
 * main looper so posted callbacks run. Finally it compares the recorded sequence, or the
 * rewarded-video calls, with the expected ones.
 */
package ie.velnozo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.unity3d.ads.UnityAds;

import ie.velnozo.puzzlegods.AppActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BBAdvertsTest.ShadowAdMob.class, BBAdvertsTest.ShadowUnity.class})
public class BBAdvertsTest {

    // Static because the shadow methods are static; cleared before each test and after each stage
    // a test has checked.
    static final List<String> sNative = new ArrayList<>();

    @Implements(BBAdMobImpl.class)
    public static class ShadowAdMob {
        @Implementation protected static void nativeOnVideoAdvertClosed(String unit) { sNative.add("closed " + unit); }
        @Implementation protected static void nativeOnVideoAdvertsError(String message) { sNative.add(message); }
        @Implementation protected static void nativeOnVideoAdvertsReady() { sNative.add("ready"); }
        @Implementation protected static void nativeOnVideoStarted(String unit) { sNative.add("started " + unit); }
        @Implementation protected static void nativeOnVideoCompleted(String unit, String reward) { sNative.add("completed " + unit + " " + reward); }
    }

    @Implements(BBUnityAds.class)
    public static class ShadowUnity {
        @Implementation protected static void nativeOnVideoAdvertsReady() { sNative.add("unity ready"); }
        @Implementation protected static void nativeOnVideoStarted(String placement) { sNative.add("unity started " + placement); }
        @Implementation protected static void nativeOnVideoCompleted(String placement, String key) { sNative.add("unity completed " + placement + " '" + key + "'"); }
        /**
         * The message is dropped, so Unity errors all record the same text.
         */
        @Implementation protected static void nativeOnVideoAdvertsError(String message) { sNative.add("unity error"); }
    }

    private ActivityController<AppActivity> mController;

    @Before
    public void setUp() throws Exception {
        sNative.clear();
        MobileAds.reset();
        RewardedVideoAd.calls().clear();
        UnityAds.reset();
        // The shared instances are replaced before the activity is built, so onCreate and the
        // tests work on new objects; a no-argument constructor is required.
        fresh(BBAdMobImpl.class, "sharedBBAdMobImpl");
        fresh(BBUnityAds.class, "sharedBBUnityAdsImpl");
        mController = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static void fresh(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible lets the private static field be written.
        f.setAccessible(true);
        f.set(null, c.getDeclaredConstructor().newInstance());
    }

    private static void idle() {
        // Helper callbacks posted to the main looper run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adMobPrefetchThenDisplay() {
        BBAdMobImpl.initialiseSDK("app");
        BBAdMobImpl.prefetchAdverts(new String[] {"unitA", "unitB"});
        idle();
        // One ready callback per prefetched unit.
        assertEquals(asList("ready", "ready"), sNative);
        sNative.clear();
        BBAdMobImpl.displayAdvert("unitB");
        idle();
        // A shown advert reports started, then completed with its reward name, then closed, all
        // for the same unit.
        assertEquals(asList("started unitB", "completed unitB Reward", "closed unitB"), sNative);
        sNative.clear();
        BBAdMobImpl.displayAdvert("never");
        idle();
        // A unit that was never prefetched reports nothing.
        assertTrue(sNative.isEmpty());
    }

    @Test
    public void adMobLoadBeforeInitialiseGivesError() {
        BBAdMobImpl.prefetchAdverts(new String[] {"unitA"});
        idle();
        // Loading before initialiseSDK reports an error text built from the code 0.
        assertEquals(asList("Error: 0"), sNative);
    }

    @Test
    public void adMobFollowsActivityLifecycle() {
        BBAdMobImpl.initialiseSDK("app");
        BBAdMobImpl.prefetchAdverts(new String[] {"unitA", "unitB"});
        idle();
        // Setup already resumed, so only the later pause, resume and pause reach the ads, then
        // destroy: four calls for each of two units make 8, of which 6 differ; stop calls nothing.
        mController.pause().resume().pause().stop().destroy();
        assertEquals(new HashSet<>(asList("pause unitA", "pause unitB", "resume unitA", "resume unitB",
                "destroy unitA", "destroy unitB")), new HashSet<>(RewardedVideoAd.calls()));
        assertEquals(8, RewardedVideoAd.calls().size());
    }

    @Test
    public void unityAdsAvailableAfterInitialiseAndShown() {
        assertFalse(BBUnityAds.isUnityAdAvailable("rewardedVideo"));
        BBUnityAds.initialiseSDK("1234567", true);
        idle();
        // The test-mode flag given to initialiseSDK reaches UnityAds.
        assertTrue(UnityAds.isTestMode());
        assertTrue(BBUnityAds.isUnityAdAvailable("rewardedVideo"));
        sNative.clear();
        BBUnityAds.showUnityAds("rewardedVideo", "rewardedVideo");
        idle();
        // The completion callback gets an empty key.
        assertEquals(asList("unity started rewardedVideo", "unity completed rewardedVideo ''"), sNative);
    }

    @Test
    public void unityAdsEmptyGameIdGivesError() {
        BBUnityAds.initialiseSDK("", true);
        idle();
        // An empty game id gives a single error, and no placement becomes available.
        assertEquals(asList("unity error"), sNative);
        assertFalse(BBUnityAds.isUnityAdAvailable("video"));
    }
}
