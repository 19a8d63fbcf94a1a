/*
 * Drives the Amazon bridge classes the way native game code would, and checks what they report
 * back. The four shadow classes replace the native callbacks so that each one appends a line to
 * the shared got list, and each test compares that list with the exact order of results it
 * expects. login runs before every test: it starts AwsStandInServer, launches AppActivity,
 * completes a Cognito player login and empties got, so each test begins signed in with an empty
 * log. call waits for the worker threads a bridge call starts, then idles the main looper so
 * queued callbacks have run before the assertions.
 */
package ie.velnozo.amazon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import ie.velnozo.puzzlegods.AppActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import standin.AndroidKeyStoreStandIn;
import standin.AwsStandInServer;

/** DynamoDB, S3, SNS and Mobile Analytics jobs, with credentials got through the game's own Cognito login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AmazonServicesTest.ShadowCognito.class, AmazonServicesTest.ShadowDB.class,
        AmazonServicesTest.ShadowS3.class, AmazonServicesTest.ShadowSNS.class})
public class AmazonServicesTest {

    // Written by the shadows' static callbacks and read by the test thread; it is synchronized
    // because callbacks may run on worker threads. It is static, so it outlives each test and must
    // be cleared in login.
    static final List<String> got = Collections.synchronizedList(new ArrayList<>());
    static final String BUCKET = "standin-bucket";
    // Kept so that analyticsEventsSubmittedOnPause can pause and resume the same activity that
    // login launched.
    ActivityController<AppActivity> app;

    // Syncing changes are ignored; only the authentication status is recorded, and login expects
    // exactly one "auth true".
    @Implements(AmazonCognitoImpl.class)
    public static class ShadowCognito {
        @Implementation protected static void nativeSetSyncingEnabled(boolean b) { }
        @Implementation protected static void nativeOnCognitoAuthenticationStatusChanged(boolean b) { got.add("auth " + b); }
    }

    @Implements(AmazonDBImpl.class)
    public static class ShadowDB {
        @Implementation protected static void onDynamoObjectSaveComplete() { got.add("saved"); }
        @Implementation protected static void onDynamoObjectDeleteComplete() { got.add("deleted"); }
        /**
         * t is the request type the caller put in the DynamoContainer, so a reply can be matched
         * to its request, e.g. type 7 comes back as "read 7 ...".
         */
        @Implementation protected static void onDynamoObjectReadComplete(int t, DynamoSaveData d) { got.add("read " + t + " " + d.getFacebookId() + "=" + d.getSaveData()); }
        /**
         * Entries are appended in array order; a key with no stored row still appears with null
         * data, as fb2=null shows in dynamoSaveReadBatchDelete.
         */
        @Implementation protected static void onDynamoBatchObjectReadComplete(int t, DynamoSaveData[] ds) {
            StringBuilder s = new StringBuilder("batch " + t);
            for (DynamoSaveData d : ds) s.append(" ").append(d.getFacebookId()).append("=").append(d.getSaveData());
            got.add(s.toString());
        }
    }

    @Implements(AmazonS3Impl.class)
    public static class ShadowS3 {
        /**
         * t is the timestamp string the bridge reports along with the object's content.
         */
        @Implementation protected static void onConfigRetreived(String t, String data) { got.add("config " + t + " " + data); }
    }

    @Implements(AmazonSNSImpl.class)
    public static class ShadowSNS {
        @Implementation protected static void onRegistrationComplete(String arn) { got.add("registered " + arn); }
    }

    /** Launches the app and signs the player in as the game does, against a fresh server. */
    @Before
    public void login() throws Exception {
        // Cleared first because entries from the previous test are still in the static list.
        got.clear();
        // The key store and the server are both in place before the activity is built and the
        // login runs.
        AndroidKeyStoreStandIn.install();
        AwsStandInServer.start();
        app = Robolectric.buildActivity(AppActivity.class).setup();
        // The pool and region are supplied before the player login, in the order the game makes
        // these calls.
        AmazonCognitoImpl.static_setPoolAndRegionId("us-east-1:pool-4b", "us-east-1");
        AmazonCognitoImpl.static_completePlayerLogin("player-4b");
        // Idled before the check so that the queued auth callback has run.
        idle();
        // Exactly one successful auth; got is then cleared so each test sees only its own
        // callbacks.
        assertEquals(Arrays.asList("auth true"), got);
        got.clear();
    }

    @After
    public void stop() {
        // Stopped after every test so that the next login starts a new server.
        AwsStandInServer.stop();
    }

    static void idle() {
        // Runs, on the test thread, the tasks already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the native side's call, waits (up to 5 s) for the worker threads it started, then runs the GL queue. */
    static void call(Runnable r) throws InterruptedException {
        // Snapshot of live threads, so the threads the call starts can be told apart afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        r.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default "Thread-" names are joined, each for at most 5000
            // ms; a thread still running after that is no longer waited for and the test goes on.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        }
        // Idled after the joins so that callbacks posted by the workers run before returning.
        idle();
    }

    /** What escaped the worker threads that the call started (on a device, a crash). */
    static List<Throwable> uncaught(Runnable r) throws InterruptedException {
        List<Throwable> escaped = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is replaced only for this call and restored in finally, even if call
        // throws, so later tests keep the usual handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> escaped.add(e));
        try {
            call(r);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list means no worker thread threw.
        return escaped;
    }

    // Builds a request on table "saves": type is echoed back in read callbacks, key is the hash
    // key, and batch keys are added in the order given; a null key or null data is passed through
    // as it is.
    static DynamoContainer row(int type, String key, String data, String... batch) {
        DynamoContainer c = new DynamoContainer();
        c.setTableName("saves");
        c.setRequestType(type);
        c.setHashKeyValue(key);
        c.setData(data);
        for (String b : batch) c.addBatchKey(b);
        return c;
    }

    @Test
    public void dynamoSaveReadBatchDelete() throws Exception {
        // The hash key attribute is facebookId, the same key the read callbacks report through
        // getFacebookId.
        AwsStandInServer.createTable("saves", "facebookId");
        call(() -> AmazonDBImpl.static_SaveObject(row(0, "fb1", "level=3")));
        assertEquals("level=3", AwsStandInServer.item("saves", "fb1").get("data"));
        // Type 7 reads the row saved above; type 8 reads fb2, which was never saved, and adds
        // nothing to got, since the expected list has no "read 8" entry.
        call(() -> AmazonDBImpl.static_ReadObject(row(7, "fb1", null)));
        call(() -> AmazonDBImpl.static_ReadObject(row(8, "fb2", null)));
        call(() -> AmazonDBImpl.static_BatchRead(row(9, null, null, "fb1", "fb2")));
        call(() -> AmazonDBImpl.static_DeleteObject(row(0, "fb1", null)));
        // Save, read and delete each report once, and the batch lists fb1 then fb2 in the order
        // the keys were added.
        assertEquals(Arrays.asList("saved", "read 7 fb1=level=3", "batch 9 fb1=level=3 fb2=null", "deleted"), got);
        assertNull(AwsStandInServer.item("saves", "fb1"));
    }

    @Test
    public void s3ConfigFetchHonoursTimestamp() throws Exception {
        // The object's time is 1500000000000 ms, which is 1500000000 s, the timestamp string that
        // each config callback carries.
        AwsStandInServer.putObject(BUCKET, "config.json", "{\"v\":2}", new Date(1500000000000L));
        // Only the first two fetches produce callbacks: an empty timestamp and one equal to the
        // object's time both deliver the content, while "soon" and a missing key deliver nothing.
        call(() -> AmazonS3Impl.fetchConfigFile(BUCKET, "config.json", ""));
        call(() -> AmazonS3Impl.fetchConfigFile(BUCKET, "config.json", "1500000000"));
        call(() -> AmazonS3Impl.fetchConfigFile(BUCKET, "config.json", "soon"));
        call(() -> AmazonS3Impl.fetchConfigFile(BUCKET, "missing.json", ""));
        assertEquals(Arrays.asList("config 1500000000 {\"v\":2}", "config 1500000000 {\"v\":2}"), got);
        AwsStandInServer.stop(); // no network: the fetch fails with no callback and no crash
        // uncaught collects what escaped the worker threads; an empty list means the failed fetch
        // raised nothing.
        assertEquals(Collections.emptyList(), uncaught(() -> AmazonS3Impl.fetchConfigFile(BUCKET, "config.json", "")));
        assertEquals(2, got.size());
    }

    @Test
    public void snsRegisterAndSend() throws Exception {
        // The platform application ARN; the endpoint ARN returned by registration is built from
        // it.
        String app = "arn:aws:sns:us-east-1:123456789012:app/GCM/puzzlegods";
        call(() -> AmazonSNSImpl.initSNSWithToken("device-1", app));
        // Registering the same device token twice yields the same endpoint ARN both times.
        call(() -> AmazonSNSImpl.initSNSWithToken("device-1", app));
        assertEquals(2, got.size());
        assertEquals(got.get(0), got.get(1));
        String arn = got.get(0).substring("registered ".length());
        // The endpoint ARN is the application ARN with "app" replaced by "endpoint", followed by
        // an id.
        assertTrue(arn.startsWith("arn:aws:sns:us-east-1:123456789012:endpoint/GCM/puzzlegods/"));
        call(() -> AmazonSNSImpl.sendPushNotification(arn, "Your lives are full"));
        // Publishing to an endpoint that does not exist stores no message and reports nothing to
        // got.
        call(() -> AmazonSNSImpl.sendPushNotification(arn + "-gone", "lost"));
        assertEquals(Arrays.asList("Your lives are full"), AwsStandInServer.messages(arn));
        assertEquals(Collections.emptyList(), AwsStandInServer.messages(arn + "-gone"));
        AwsStandInServer.stop(); // no network: both fail with no callback and no crash
        assertEquals(Collections.emptyList(), uncaught(() -> {
            AmazonSNSImpl.initSNSWithToken("device-2", app);
            AmazonSNSImpl.sendPushNotification(arn, "lost");
        }));
        assertEquals(2, got.size());
    }

    @Test
    public void analyticsEventsSubmittedOnPause() throws Exception {
        // Logging before static_Initialise does not throw out of the bridge; the bridge logs
        // "static_LogEvent, exception" under its own tag instead.
        call(() -> AWSMobileAnalyticsImpl.static_LogEvent("early"));
        assertTrue(ShadowLog.getLogsForTag("AWSMobileAnalyticsImpl").stream().anyMatch(l -> l.msg.equals("static_LogEvent, exception")));
        // The same app id and pool are used by getOrCreateInstance below, so the manager checked
        // there is the one the bridge writes to.
        call(() -> AWSMobileAnalyticsImpl.static_Initialise("app-4b", "us-east-1:pool-4b"));
        call(() -> AWSMobileAnalyticsImpl.static_SetGlobalAttribute("tier", "gold"));
        call(() -> AWSMobileAnalyticsImpl.static_SetGlobalMetricWithInteger("coins", 3));
        call(() -> AWSMobileAnalyticsImpl.static_LogEvent("start"));
        AWSMobileAnalyticsContainer c = new AWSMobileAnalyticsContainer();
        c.addAttribute("mode", "hard");
        c.addMetricInt("score", 5);
        c.addMetricDouble("time", 1.5);
        call(() -> AWSMobileAnalyticsImpl.static_LogEventWithParams("level", c));
        MobileAnalyticsManager m = MobileAnalyticsManager.getOrCreateInstance(app.get(), "app-4b", "us-east-1:pool-4b");
        // Logged events are held back; nothing is submitted while the activity is running.
        assertTrue(m.getEventClient().getSubmittedEvents().isEmpty());

        // Pausing the activity pauses the analytics session and submits the events held so far.
        app.pause();
        assertTrue(m.getSessionClient().isPaused());
        List<AnalyticsEvent> ev = m.getEventClient().getSubmittedEvents();
        // Two events: "early" was logged before initialisation and is not among them.
        assertEquals(2, ev.size());
        assertEquals("start", ev.get(0).getEventType());
        // Global attributes and metrics set earlier are merged into each event, and integer
        // metrics come back as doubles, so coins 3 reads 3.0.
        assertEquals(map("tier", "gold"), ev.get(0).getAllAttributes());
        assertEquals(map("coins", 3.0), ev.get(0).getAllMetrics());
        assertEquals("level", ev.get(1).getEventType());
        assertEquals(map("mode", "hard", "tier", "gold"), ev.get(1).getAllAttributes());
        // The level event keeps its own score and time and also carries the global coins.
        assertEquals(map("score", 5.0, "time", 1.5, "coins", 3.0), ev.get(1).getAllMetrics());
        app.resume();
        assertFalse(m.getSessionClient().isPaused());
    }

    // Builds a HashMap from alternating keys and values; map equality ignores order, so the pairs
    // may be listed in any order.
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
