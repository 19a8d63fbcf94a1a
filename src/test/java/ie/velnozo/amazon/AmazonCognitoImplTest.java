/*
 * Runs AmazonCognitoImpl against AwsStandInServer, with shadows that record each native callback
 * in got. Tests log players in through the backend, read identities and drive dataset syncs. They
 * then wait until the expected event appears, while running the main looper where callbacks are
 * delivered. The program's static state persists across tests, so start resets it through the same
 * calls the game uses and clears got afterwards.
 */
package ie.velnozo.amazon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.mobile.AWSMobileClient;

import ie.velnozo.puzzlegods.AppActivity;
import ie.velnozo.util.ConflictListContainer;
import ie.velnozo.util.ConflictPayload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.AndroidKeyStoreStandIn;
import standin.AwsStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AmazonCognitoImplTest.ShadowCognito.class)
public class AmazonCognitoImplTest {

    static final String POOL = "us-east-1:0a1b2c3d-0000-4000-8000-000000000001";
    /**
     * Synchronized because callbacks can be recorded from worker threads while the test thread
     * reads the list.
     */
    static final List<String> got = Collections.synchronizedList(new ArrayList<>());
    static ConflictPayload[] conflicts;

    @Implements(AmazonCognitoImpl.class)
    public static class ShadowCognito {
        @Implementation protected static void nativeOnCognitoAuthenticationStatusChanged(boolean b) { got.add("auth " + b); }
        @Implementation protected static void nativeOnCognitoCredentialsCleared() { got.add("cleared"); }
        @Implementation protected static void nativeOnConflictToHandle(ConflictListContainer c) { conflicts = c.getConflicts(); got.add("conflict"); }
        @Implementation protected static void nativeOnSaveFileSyncFailed() { got.add("failed"); }
        /**
         * A TreeMap sorts the keys, so contents always print in the same order, as {gems=2,
         * gold=5}.
         */
        @Implementation protected static void nativeOnSaveFileSynced(DatasetContainer c) { got.add("synced " + new TreeMap<>(c.getContentsMap())); }
        @Implementation protected static void nativeSetSyncingEnabled(boolean b) { }
    }

    @BeforeClass
    public static void keyStore() {
        // The key store is installed once for the whole class.
        AndroidKeyStoreStandIn.install();
    }

    /** A fresh stand-in and app; the program's static state is reset as the game can: pool, clear, dataset name. */
    @Before
    public void start() throws Exception {
        AwsStandInServer.start();
        Robolectric.buildActivity(AppActivity.class).setup();
        AmazonCognitoImpl.static_setPoolAndRegionId(POOL, "us-east-1");
        AmazonCognitoImpl.static_clearCredentials();
        AmazonCognitoImpl.static_setRemoteDatasetName("remote_save");
        // Callbacks from the reset are run and then discarded by clearing got.
        shadowOf(Looper.getMainLooper()).idle();
        got.clear();
    }

    @After
    public void stop() {
        AwsStandInServer.stop();
    }

    /** Runs the GL queue (the main looper) until the condition holds, for up to 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        // At most 1000 rounds of 10 ms; each round idles the main looper so results posted by
        // worker threads get delivered.
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The events seen are the failure message.
        assertTrue(got.toString(), ok);
    }

    static void await(String event) throws InterruptedException {
        await(() -> got.contains(event));
    }

    static DatasetContainer data(String... kv) {
        DatasetContainer c = new DatasetContainer();
        // Arguments are taken in key-value pairs; an odd count would index past the end.
        for (int i = 0; i < kv.length; i += 2) {
            c.addStringValue(kv[i], kv[i + 1]);
        }
        return c;
    }

    static String remote(String id, String dataset) {
        return new TreeMap<>(AwsStandInServer.records(id, dataset)).toString();
    }

    static String login(String who) throws InterruptedException {
        // Cleared so an earlier "auth true" cannot satisfy the wait.
        got.clear();
        AmazonCognitoImpl.static_completePlayerLogin(who);
        await("auth true");
        return AmazonCognitoImpl.static_getCognitoIdentity();
    }

    /** Logs in and syncs once, which opens the dataset (the read that allows writes) and enables syncing. */
    static String loginAndSync(String who) throws InterruptedException {
        String id = login(who);
        AmazonCognitoImpl.static_syncSaveFileRemotely();
        await("synced {}");
        return id;
    }

    @Test
    public void poolAndRegionBuildClientAndSyncManager() {
        // Setting the pool also builds the default mobile client and the sync manager.
        AmazonCognitoImpl.static_setPoolAndRegionId(POOL, "us-east-1");
        AWSMobileClient client = AWSMobileClient.defaultMobileClient();
        assertEquals(POOL, client.getIdentityManager().getCredentialsProvider().getIdentityPoolId());
        Object impl = ReflectionHelpers.getStaticField(AmazonCognitoImpl.class, "sharedInstance");
        assertNotNull(ReflectionHelpers.getField(impl, "mSyncManager"));
        assertEquals(POOL, AmazonCognitoImpl.static_getPoolId());
    }

    @Test
    public void playerLoginAsksBackendAndAnswersItsIdentity() throws Exception {
        String id = login("player-1");
        assertTrue(id, id.startsWith("us-east-1:"));
        // The backend was asked only with the player's login.
        assertEquals(Collections.singleton("player-1"), new HashSet<>(AwsStandInServer.logins()));
        AmazonCognitoImpl.static_clearCredentials();
        // After clearing, the same login gives back the same identity.
        assertEquals(id, login("player-1"));
        // The backend keys identities by pool and login: another pool, another identity.
        AmazonCognitoImpl.static_clearCredentials();
        AmazonCognitoImpl.static_setPoolAndRegionId("us-east-1:0a1b2c3d-0000-4000-8000-000000000002", "us-east-1");
        assertNotEquals(id, login("player-1"));
    }

    @Test
    public void stalledOrDownBackendStoresNoIdentityAndALaterAskGetsOne() throws Exception {
        Thread login = new Thread(() -> AmazonCognitoImpl.static_completePlayerLogin("player-1"));
        // Holding the class lock while the login runs keeps AwsStandInServer from answering;
        // waiting 12 s covers the 10 s read timeout.
        synchronized (AwsStandInServer.class) { // the stand-in takes the request and answers nothing
            login.start();
            login.join(12000);
            assertFalse("the login waited past the backend's 10 s read timeout", login.isAlive());
        }
        AwsStandInServer.stop();
        // With no backend reachable the identity reads as empty.
        assertEquals("", AmazonCognitoImpl.static_getCognitoIdentity());
        AwsStandInServer.start();
        // Asking again once the backend is up fetches an identity.
        assertTrue(AmazonCognitoImpl.static_getCognitoIdentity().startsWith("us-east-1:"));
    }

    @Test
    public void facebookLoginReportsThroughResultsHandler() throws Exception {
        // With no player login the backend is asked with "null", which gives a new identity on each ask; the SDK
        // asks twice, so the token it sends is not the identity's and the stand-in refuses it.
        AmazonCognitoImpl.static_completeFacebookLogin("fb-token");
        await("auth false");
        String id = login("player-1");
        AmazonCognitoImpl.static_completeFacebookLogin("fb-token");
        await("auth true");
        assertEquals(id, AmazonCognitoImpl.static_getCognitoIdentity());
    }

    @Test
    public void clearCredentialsReportsAndDropsTheClient() throws Exception {
        login("player-1");
        AWSMobileClient before = AmazonCognitoImpl.getDefaultMobileClient();
        AmazonCognitoImpl.static_clearCredentials();
        await("cleared");
        // Clearing builds a new default client in place of the old one.
        assertNotSame(before, AmazonCognitoImpl.getDefaultMobileClient());
    }

    @Test
    public void syncWritesOnlyAfterARead() throws Exception {
        String id = login("player-1");
        AwsStandInServer.putRecord(id, "remote_save", "gold", "5");
        // On this first sync the remote gold=5 replaces the local gems=1, which is not written.
        AmazonCognitoImpl.static_syncSaveFileOnLogin(id, data("gems", "1"));
        await("synced {gold=5}");
        assertEquals("{gold=5}", remote(id, "remote_save"));
        assertEquals("{gold=5}", AmazonCognitoImpl.static_queryDataset().getContentsMap().toString());
        // Once the dataset has been read, local writes are merged with remote records and pushed.
        AmazonCognitoImpl.static_writeDataset(data("gems", "2"));
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced {gems=2, gold=5}");
        assertEquals("{gems=2, gold=5}", remote(id, "remote_save"));
        AmazonCognitoImpl.static_syncSaveFileOnLogin(id, data("gems", "3"));
        await("synced {gems=3, gold=5}");
        // A remote change is pulled by the next remote sync and kept on the server.
        AwsStandInServer.putRecord(id, "remote_save", "gold", "6");
        AmazonCognitoImpl.static_syncSaveFileRemotely();
        await("synced {gems=3, gold=6}");
        assertEquals("{gems=3, gold=6}", remote(id, "remote_save"));
        AmazonCognitoImpl.static_setRemoteDatasetName("save2");
        // A new dataset name syncs into its own dataset and leaves the old one untouched.
        AmazonCognitoImpl.static_syncSaveFileOnLogin(id, data("gems", "4"));
        await("synced {gems=4}");
        assertEquals("{gems=4}", remote(id, "save2"));
        assertEquals("{gems=3, gold=6}", remote(id, "remote_save"));
    }

    @Test
    public void refusedSyncReportsFailureAndSyncingStaysPossible() throws Exception {
        String id = loginAndSync("player-1");
        // Restarting AwsStandInServer makes it refuse the keys the program holds, so the sync
        // fails.
        AwsStandInServer.start(); // a fresh stand-in refuses the keys the program holds
        AmazonCognitoImpl.static_writeDataset(data("gems", "1"));
        AmazonCognitoImpl.static_synchronizeDataset();
        await("failed");
        id = login("player-1");
        // After logging in again the pending gems=1 is still written.
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced {gems=1}");
        assertEquals("{gems=1}", remote(id, "remote_save"));
    }

    @Test
    public void syncAskedBeforeThePoolIsSetLeavesSyncingPossible() throws Exception {
        // A sync asked with no pool must not stop later syncs once the pool is set.
        AmazonCognitoImpl.static_setPoolAndRegionId(null, null);
        AmazonCognitoImpl.static_syncSaveFileRemotely();
        AmazonCognitoImpl.static_setPoolAndRegionId(POOL, "us-east-1");
        login("player-1");
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced {}");
    }

    @Test
    public void conflictIsReportedAndItsResolutionStored() throws Exception {
        String id = loginAndSync("player-1");
        AmazonCognitoImpl.static_writeDataset(data("gold", "1"));
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced {gold=1}");
        // Timestamps are compared in whole seconds.
        long t0 = System.currentTimeMillis() / 1000;
        AmazonCognitoImpl.static_writeDataset(data("gold", "2"));
        // Sleeping 1100 ms puts the remote write in a later second than the local one.
        Thread.sleep(1100);
        AwsStandInServer.putRecord(id, "remote_save", "gold", "3");
        AmazonCognitoImpl.static_synchronizeDataset();
        await("conflict");
        ConflictPayload c = conflicts[0];
        assertEquals("gold 2 3", c.getRecordId() + " " + c.getDataLocal() + " " + c.getDataRemote());
        assertTrue(t0 <= c.getTimestampLocal() && c.getTimestampLocal() < c.getTimestampRemote()
                && c.getTimestampRemote() <= System.currentTimeMillis() / 1000);
        // The conflict is first settled with the remote value 3.
        await("synced {gold=3}");
        // The resolution is stored locally at once and pushed by the next sync.
        AmazonCognitoImpl.static_resolveConflicts(new String[] {"gold"}, new String[] {"9"});
        assertEquals("9", AmazonCognitoImpl.static_queryDataset().getValue("gold"));
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced {gold=9}");
        assertEquals("{gold=9}", remote(id, "remote_save"));
    }

    @Test
    public void mergedDatasetIsMergedDeletedAndANewSyncStarted() throws Exception {
        String id = loginAndSync("player-1");
        AmazonCognitoImpl.static_writeDataset(data("coins", "600", "hero", "Athena", "level", "9"));
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced {coins=600, hero=Athena, level=9}");
        // Records for the dataset to be merged; badge and stars exist only there.
        String[] old = {"coins", "50", "hero", "Zeus", "level", "10", "stars", "5", "badge", "ruby"};
        for (int i = 0; i < old.length; i += 2) AwsStandInServer.putRecord(id, "old", old[i], old[i + 1]);
        // Marked as merged so the next sync triggers onDatasetsMerged.
        AwsStandInServer.markMerged(id, "old");
        got.clear();
        AmazonCognitoImpl.static_synchronizeDataset();
        // onDatasetsMerged pulls and merges "old"; the deletion's callback then asks for a new sync, which starts
        // unless the resumed one still runs. Waits (twice, past the guard) until every sync started has ended.
        BooleanSupplier settled = () -> {
            StringBuilder b = new StringBuilder();
            ShadowLog.getLogs().forEach(l -> b.append(l.msg).append('\n'));
            String log = b.toString();
            // Every sync started, logged as "contents before syncing", must have logged an
            // onSuccess too.
            return log.matches("(?s).*merge: remote_save.*merged dataset deleted.*static_synchronizeDataset.*")
                    && log.split("contents before syncing").length == log.split("CognitoSyncCallback::onSuccess").length;
        };
        await(settled);
        Thread.sleep(50);
        await(settled);
        // The merged dataset is emptied after its deletion.
        assertEquals("{}", remote(id, "old"));
        // Keys only in the old dataset are added; for shared keys hero takes the old value while
        // coins and level keep the current ones.
        String merged = "{badge=ruby, coins=600, hero=Zeus, level=9, stars=5}";
        assertEquals(merged, new TreeMap<>(AmazonCognitoImpl.static_queryDataset().getContentsMap()).toString());
        got.clear();
        AmazonCognitoImpl.static_synchronizeDataset();
        await("synced " + merged);
        // The merged contents reach the remote dataset on the next sync.
        assertEquals(merged, remote(id, "remote_save"));
    }
}
