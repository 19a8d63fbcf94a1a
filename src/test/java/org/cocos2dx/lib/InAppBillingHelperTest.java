/*
 * Tests InAppBillingHelper's static calls against an in-memory billing store under Robolectric. A
 * shadow turns each native callback into a text entry in sNative, so tests compare the exact calls
 * sent to native code and their order. setUp empties the store, puts a fresh helper into the
 * private singleton by reflection, installs the Play store package and only then builds
 * AppActivity. Setup, inventory and consume answers are posted to the main looper, so tests idle
 * before checking.
 */
package org.cocos2dx.lib;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.boon.android.trivialdrivesample.util.IabHelper;
import com.boon.android.trivialdrivesample.util.IabStoreActivity;

import ie.velnozo.puzzlegods.AppActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBillingHelperTest.ShadowBilling.class)
public class InAppBillingHelperTest {

    /**
     * Filled by ShadowBilling and read after idle; each test that checks it clears it first.
     */
    static final List<String> sNative = new ArrayList<>();

    /**
     * Each native method becomes an entry naming the call and its arguments, for example "check
     * a,b" or "price gems $0.99".
     */
    @Implements(InAppBillingHelper.class)
    public static class ShadowBilling {
        @Implementation protected static void nativeCheckPurchasedIds(String[] ids) { sNative.add("check " + String.join(",", ids)); }
        @Implementation protected static void nativeConsumptionFinished() { sNative.add("consumed"); }
        @Implementation protected static void nativeDisableStoreButtons() { sNative.add("disable"); }
        @Implementation protected static void nativeEnableStoreButtons() { sNative.add("enable"); }
        /**
         * The entry puts the id before the price, the reverse of the argument order.
         */
        @Implementation protected static void nativeGotPriceForIdentifier(String price, String id) { sNative.add("price " + id + " " + price); }
        @Implementation protected static void nativeProductPurchased(String id) { sNative.add("purchased " + id); }
        /**
         * An unpaid purchase gives "failed " with nothing after the space, so the id passed then
         * is empty.
         */
        @Implementation protected static void nativePurchaseFailed(String id) { sNative.add("failed " + id); }
    }

    private AppActivity mActivity;

    @Before
    public void setUp() throws Exception {
        sNative.clear();
        // The store's products, owned and paid sets are static and outlive each test, so they are
        // emptied here.
        IabHelper.reset();
        Constructor<InAppBillingHelper> fresh = InAppBillingHelper.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        Field shared = InAppBillingHelper.class.getDeclaredField("sharedInAppBillingHelper");
        shared.setAccessible(true);
        // Swapping in a new instance from the private constructor drops product ids and setup
        // state left by earlier tests.
        shared.set(null, fresh.newInstance());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Makes the Play store app present on the device; the first test expects the Google
        // marketplace.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        // Built after the new singleton is in place, so it is this helper that the activity links
        // to; storeAppStartsGooglePlayBilling checks that link.
        mActivity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the object's own class, not its superclasses, and throws
        // if the name is absent.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String msg) {
        // Matches the whole message exactly, and only under the tag GooglePlayHelper.
        return ShadowLog.getLogsForTag("GooglePlayHelper").stream().anyMatch(l -> l.msg.equals(msg));
    }

    private static void setup(String... ids) {
        for (String id : ids) InAppBillingHelper.addProductId(id);
        InAppBillingHelper.startSetup("yek");
        // Runs the posted setup and first inventory answers, then clears the list so a test sees
        // only its own calls.
        idle();
        sNative.clear();
    }

    /** Buys on the store screen and hands its result to AppActivity.onActivityResult. */
    private void buy(String id) {
        sNative.clear();
        InAppBillingHelper.buyProduct(id);
        ShadowActivity app = shadowOf(mActivity);
        // buyProduct must have started the store screen for result; otherwise this is null and the
        // next line fails.
        ShadowActivity.IntentForResult started = app.getNextStartedActivityForResult();
        // Creating the store activity runs its onCreate, which sets RESULT_OK or RESULT_CANCELED
        // and finishes.
        ShadowActivity store = shadowOf(Robolectric.buildActivity(IabStoreActivity.class, started.intent).create().get());
        // Hands the store's result back with the original request, as the system would on return.
        app.receiveResult(started.intent, store.getResultCode(), store.getResultIntent());
        idle();
    }

    @Test
    public void storeAppStartsGooglePlayBilling() throws Exception {
        Object billing = InAppBillingHelper.getSharedInAppBillingHelper();
        assertEquals("Google", field(billing, "mMarketplace").toString());
        assertSame(mActivity, ((WeakReference<?>) field(field(billing, "mGooglePlayHelper"), "mMainActivity")).get());
    }

    @Test
    public void setupGivesPricesOfListedAndOwnedProducts() {
        IabHelper.addStoreProduct("gems", "$0.99");
        IabHelper.addStoreProduct("coins", "$1.99");
        IabHelper.setOwned("coins");
        InAppBillingHelper.addProductId("gems");
        InAppBillingHelper.addProductId("gems");
        InAppBillingHelper.addProductId("coins");
        InAppBillingHelper.addProductId("hat");
        InAppBillingHelper.startSetup("yek");
        idle();
        // The duplicate gems yields one price, hat has no store price and gets none, and owned
        // coins is also reported as purchased. The disable and enable entries bracket each stage.
        assertEquals(asList("disable", "enable", "disable", "price gems $0.99", "price coins $1.99",
                "enable", "purchased coins", "enable"), sNative);
    }

    @Test
    public void buyGivesFailedUnpaidAndPurchasedPaidOrOwned() {
        IabHelper.addStoreProduct("gems", "$0.99");
        InAppBillingHelper.addProductId("gems");
        InAppBillingHelper.startSetup("yek");
        // Setup is only posted, not run, so this buy is refused with a log message and starts
        // nothing.
        InAppBillingHelper.buyProduct("gems");
        assertTrue(logged("Setup not completed. Have you added a valid account to this device?"));
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
        idle();

        // gems is not set paid, so the store screen answers RESULT_CANCELED and native code gets a
        // failure.
        buy("gems");
        assertEquals(asList("disable", "enable", "failed "), sNative);
        IabHelper.setPaid("gems");
        // Once set paid, the purchase succeeds and gems becomes owned.
        buy("gems");
        assertEquals(asList("disable", "enable", "purchased gems"), sNative);
        assertTrue(IabHelper.isOwned("gems"));
        // Buying an already owned product (response 7) is still reported to native code as
        // purchased.
        buy("gems");
        assertEquals(asList("disable", "enable", "purchased gems"), sNative);
    }

    @Test
    public void consumeOneThenAll() {
        IabHelper.setOwned("gems");
        IabHelper.setOwned("coins");
        IabHelper.setOwned("hat");
        setup("gems", "coins", "hat");
        // Consuming one id removes only that purchase; coins stays owned.
        InAppBillingHelper.consumePurchase("gems");
        idle();
        assertFalse(IabHelper.isOwned("gems"));
        assertTrue(IabHelper.isOwned("coins"));
        assertTrue(sNative.contains("consumed"));
        sNative.clear();
        // Consuming all removes every remaining owned purchase.
        InAppBillingHelper.consumePurchases();
        idle();
        assertFalse(IabHelper.isOwned("coins") || IabHelper.isOwned("hat"));
        assertTrue(sNative.contains("consumed"));
    }

    @Test
    public void restoreCheckAndTearDown() {
        IabHelper.addStoreProduct("gems", "$0.99");
        IabHelper.setOwned("gems");
        IabHelper.setOwned("coins");
        InAppBillingHelper.addProductId("gems");
        InAppBillingHelper.addProductId("coins");
        InAppBillingHelper.addProductId("hat");
        InAppBillingHelper.startSetup("yek");
        InAppBillingHelper.restoreAllPurchases(); // before setup has finished: refused
        assertTrue(logged("Setup not completed. Have you added a valid account to this device?"));
        idle();
        sNative.clear();
        InAppBillingHelper.restoreAllPurchases();
        idle();
        // Only owned products are restored: hat is not owned, and the order follows the order the
        // ids were added.
        assertEquals(asList("purchased gems", "purchased coins"), sNative);
        sNative.clear();
        InAppBillingHelper.checkPurchasedIds(new String[] {"gems", "coins"});
        idle();
        // The ids pass through to native code in a single call, in the order given.
        assertEquals(asList("check gems,coins"), sNative);

        // After teardown a new setup runs normally and reports prices again.
        InAppBillingHelper.tearDownInAppBillingHelper();
        sNative.clear();
        InAppBillingHelper.startSetup("yek");
        idle();
        assertTrue(sNative.contains("price gems $0.99"));
    }
}
