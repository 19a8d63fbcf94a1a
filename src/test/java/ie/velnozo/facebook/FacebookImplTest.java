/*
 * Exercises the Facebook bridge with every native callback shadowed so that it appends a line to
 * got, then checks the exact order of those lines. Login goes through an activity result:
 * onClickLogin starts the com.facebook.LOGIN activity for result, and receiveResult hands back a
 * token, an expiry and the granted permissions. Graph responses are seeded per path with
 * GraphRequest.put, so each test sets up the nodes its bridge calls will read before it makes
 * them. Tests idle the main looper before reading got so that queued callbacks have run.
 */
package ie.velnozo.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.sun.net.httpserver.HttpServer;

import ie.velnozo.puzzlegods.AppActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookImplTest.ShadowFacebookImpl.class)
public class FacebookImplTest {

    /**
     * Static and synchronized, shared by the shadow callbacks and the test thread; emptied in
     * reset.
     */
    static final List<String> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the bytes from the last thumbnail callback so they can be decoded and checked as an
     * image.
     */
    static byte[] thumb;

    @Implements(FacebookImpl.class)
    public static class ShadowFacebookImpl {
        @Implementation protected static void nativeHandleError(String m) { got.add("error " + m); }
        @Implementation protected static void nativeOnBatchDeleteRequestConsumed(String[] p) { got.add("deleted " + Arrays.toString(p)); }
        @Implementation protected static void nativeOnFriendsListReceived(String[] f) { got.add("friends " + Arrays.toString(f)); }
        @Implementation protected static void nativeOnInviteActionComplete(boolean s, boolean c) { got.add("invite " + s + " " + c); }
        @Implementation protected static void nativeOnLoggedIn() { got.add("loggedIn"); }
        @Implementation protected static void nativeOnLoggedOut() { got.add("loggedOut"); }
        @Implementation protected static void nativeOnOpenSession() { got.add("openSession"); }
        @Implementation protected static void nativeOnOpenURLHandled(String u) { got.add("url " + u); }
        @Implementation protected static void nativeOnOutstandingRequestsReceived(String r) { got.add("requests " + r); }
        /**
         * Joins id, name, email, picture URL and the extra-fields JSON with spaces; an empty email
         * leaves two spaces in a row, as in the second ownId entry.
         */
        @Implementation protected static void nativeOnOwnIdReceived(String id, String n, String e, String t, String x) { got.add(String.join(" ", "ownId", id, n, e, t, x)); }
        @Implementation protected static void nativeOnThumbnailDataReceived(String t, byte[] b, int s, String id) { thumb = b; got.add("thumb " + t + " " + s + " " + id); }
    }

    @Before
    public void reset() {
        // got, the current access token and the logged app events all outlive a single test, so
        // all three are reset.
        got.clear();
        AccessToken.setCurrentAccessToken(null);
        AppEventsLogger.getLoggedEvents().clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts AppActivity and logs in through the login activity's OK result, with "email" granted. */
    private AppActivity login(long expires) {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        FacebookImpl.onClickLogin();
        // The login request is read from the activity's started-for-result queue; receiveResult
        // later needs this same intent.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LOGIN", req.getAction());
        // The result grants only "email" with token "tok"; getAccessToken and hasPermission read
        // these values back later.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("expires", expires)
                .putStringArrayListExtra("permissions", new ArrayList<>(Arrays.asList("email"))));
        idle();
        // A successful result reports loggedIn exactly once.
        assertEquals(Arrays.asList("loggedIn"), got);
        got.clear();
        return a;
    }

    @Test
    public void loginTokenPermissionLogout() {
        // A Long.MAX_VALUE expiry keeps the token valid for every check that follows.
        login(Long.MAX_VALUE);
        assertEquals("tok", FacebookImpl.getAccessToken());
        assertTrue(FacebookImpl.hasPermission("email"));
        assertFalse(FacebookImpl.hasPermission("user_friends"));
        FacebookImpl.onClickLogout();
        idle();
        assertEquals(Arrays.asList("loggedOut"), got);
        // After logout getAccessToken returns an empty string rather than null.
        assertEquals("", FacebookImpl.getAccessToken());
    }

    @Test
    public void openSessionOnlyWithValidToken() {
        login(Long.MAX_VALUE);
        FacebookImpl.openSession();
        idle();
        // With a valid token, openSession reports openSession followed by loggedIn.
        assertEquals(Arrays.asList("openSession", "loggedIn"), got);
        got.clear();
        // With expiry 1, the first openSession adds nothing to got, and after logout the second
        // adds nothing either; only loggedOut is seen.
        login(1);
        FacebookImpl.openSession();
        FacebookImpl.onClickLogout();
        FacebookImpl.openSession();
        idle();
        assertEquals(Arrays.asList("loggedOut"), got);
    }

    @Test
    public void ownIdAndGraphError() throws Exception {
        login(Long.MAX_VALUE);
        // The node has email, birthday and picture.data.url; only birthday is requested as an
        // extra field, so it is the only key in the trailing JSON.
        GraphRequest.put("me", new JSONObject("{id:'1',name:'Ann',email:'a@x.ie',gender:'f',birthday:'2000-02-01',picture:{data:{url:'http://p'}}}"));
        FacebookImpl.getOwnId(new String[]{"birthday"});
        idle();
        // This response lacks email and birthday: email becomes an empty string and the extras
        // object is {}.
        GraphRequest.put("me", new JSONObject("{id:'1',name:'Ann',picture:{data:{url:'http://p'}}}"));
        FacebookImpl.getOwnId(new String[0]);
        idle();
        // With no node at "me", the Graph error is passed to nativeHandleError as "{errorCode:
        // 100, errorMessage: ...}".
        GraphRequest.remove("me");
        FacebookImpl.getOwnId(new String[0]);
        idle();
        assertEquals(Arrays.asList("ownId 1 Ann a@x.ie http://p {\"birthday\":\"2000-02-01\"}", "ownId 1 Ann  http://p {}",
                "error {errorCode: 100, errorMessage: No node at me}"), got);
    }

    @Test
    public void friendsAndOutstandingRequests() throws Exception {
        login(Long.MAX_VALUE);
        GraphRequest.put("me/friends", new JSONObject("{data:[{id:'2',name:'Bo'},{id:'3',name:'Cy'}]}"));
        GraphRequest.put("me/apprequests", new JSONObject("{data:[{id:'r1'}]}"));
        FacebookImpl.queryFriendsList();
        FacebookImpl.queryOutstandingRequests();
        idle();
        // Each entry of the data arrays is reported as JSON, in response order.
        assertEquals(Arrays.asList("friends [{\"id\":\"2\",\"name\":\"Bo\"}, {\"id\":\"3\",\"name\":\"Cy\"}]",
                "requests [{\"id\":\"r1\"}]"), got);
    }

    @Test
    public void batchDeleteRequests() throws Exception {
        login(Long.MAX_VALUE);
        GraphRequest.put("r1", new JSONObject("{id:'r1'}"));
        GraphRequest.put("r2", new JSONObject("{id:'r2'}"));
        FacebookImpl.batchDeleteRequests(new String[]{"r1", "r2"});
        idle();
        // Both ids are reported in one callback, in the order they were passed.
        assertEquals(Arrays.asList("deleted [r1, r2]"), got);
        // The nodes were really removed: reading r1 now returns an error.
        assertNotNull(GraphRequest.executeAndWait(GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "r1", null)).getError());
        FacebookImpl.onClickLogout();
        FacebookImpl.batchDeleteRequests(new String[]{"r2"});
        idle();
        // After logout the delete reports nothing; the only new entry is the loggedOut from
        // onClickLogout.
        assertEquals(Arrays.asList("deleted [r1, r2]", "loggedOut"), got);
    }

    @Test
    public void processIncomingRequestReadsNode() throws Exception {
        login(Long.MAX_VALUE);
        GraphRequest.put("r5", new JSONObject("{id:'r5',data:'gift'}"));
        FacebookImpl.processIncomingRequest("r5");
        // The response is checked in the log under the FacebookImpl tag; no got entry is expected,
        // so the test does not idle.
        assertTrue(ShadowLog.getLogsForTag("FacebookImpl").stream().anyMatch(
                l -> l.msg.equals("instanceProcessIncomingRequest: {Response: {\"id\":\"r5\",\"data\":\"gift\"}}")));
    }

    @Test
    public void thumbnailsFromLoopbackServer() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only /a.png is served; any other path gets a 404 with no body (length -1).
            boolean ok = x.getRequestURI().getPath().equals("/a.png");
            x.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
            if (ok) x.getResponseBody().write(png.toByteArray());
            x.close();
            // served counts the requests handled, so the wait loop knows when both URLs have been
            // fetched.
            served.incrementAndGet();
        });
        server.start();
        try {
            FacebookThumbnailContainer[] nodes = {new FacebookThumbnailContainer(), new FacebookThumbnailContainer()};
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            nodes[0].setFacebookID("7");
            nodes[0].setThumbnailURL(base + "/a.png");
            nodes[1].setFacebookID("8");
            nodes[1].setThumbnailURL(base + "/gone.png");
            // 64 is passed through as the size and comes back as the s argument of the callback.
            FacebookImpl.getThumbnails("t1", nodes, 64);
            // Polls for up to 5000 ms until both requests reach the server and at least one
            // callback arrives, idling the looper each round so posted callbacks run.
            for (long end = System.currentTimeMillis() + 5000; (served.get() < 2 || got.isEmpty()) && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(10);
            }
            // An extra pause and idle give any late callback for the 404 node time to appear
            // before the test asserts there is none.
            Thread.sleep(50);
            idle();
        } finally {
            server.stop(0);
        }
        // Only node 7 is reported; the failed download for node 8 produces no callback.
        assertEquals(Arrays.asList("thumb t1 64 7"), got);
        // The bytes decode to a 3x2 image, the size that was served.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumb));
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
    }

    @Test
    public void postMessageStartsShareDialog() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        FacebookShareContainer share = new FacebookShareContainer();
        share.setLinkURL("https://velnozo.ie/p");
        share.setDescription("Beat me");
        // postMessage starts the share activity directly, not for result; the link arrives as a
        // Uri extra and the description as "quote".
        FacebookImpl.postMessage(share);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.facebook.SHARE", i.getAction());
        assertEquals(Uri.parse("https://velnozo.ie/p"), i.getParcelableExtra("link"));
        assertEquals("Beat me", i.getStringExtra("quote"));
    }

    @Test
    public void sendRequestShowsDialogAndReportsResult() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Arguments are data, title, message and recipient ids; the intent carries them under
        // title, message, data and recipients.
        FacebookImpl.sendRequest("{\"lives\":1}", "Help", "Send a life", new String[]{"5", "6"});
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.GAME_REQUEST", i.getAction());
        assertEquals("Help Send a life {\"lives\":1} [5, 6]", String.join(" ", i.getStringExtra("title"), i.getStringExtra("message"),
                i.getStringExtra("data"), i.getStringArrayListExtra("recipients").toString()));
        // Three results for one request, reported in order: OK with no error means sent, OK with
        // an error means neither sent nor cancelled, and CANCELED means cancelled.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent());
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("error", "failed"));
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("invite true false", "invite false false", "invite false true"), got);
    }

    @Test
    public void cancelledOrFailedLoginIsLoggedOut() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        FacebookImpl.onClickLogin();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancel, an error and an OK result with no token each report loggedOut, and no token is
        // kept afterwards.
        shadowOf(a).receiveResult(req, Activity.RESULT_CANCELED, null);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(Arrays.asList("loggedOut", "loggedOut", "loggedOut"), got);
        assertEquals("", FacebookImpl.getAccessToken());
    }

    @Test
    public void appEventsLogged() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The level is passed as a string and logged under fb_level.
        FacebookImpl.eventAchievedLevel("12");
        // The success flag is logged in fb_success as "1" or "0", and the tutorial name as
        // fb_content_id.
        FacebookImpl.eventCompletedTutorial("intro", true);
        FacebookImpl.eventCompletedTutorial("shop", false);
        List<String> events = new ArrayList<>();
        for (Bundle b : AppEventsLogger.getLoggedEvents()) {
            events.add(b.getString("_eventName") + " " + b.getString("fb_level") + " " + b.getString("fb_content_id") + " " + b.getString("fb_success"));
        }
        assertEquals(Arrays.asList("fb_mobile_level_achieved 12 null null", "fb_mobile_tutorial_completion null intro 1",
                "fb_mobile_tutorial_completion null shop 0"), events);
    }

    @Test
    public void resumeWithDeepLinkHandsUrl() {
        // The data URI of the launch intent reaches nativeOnOpenURLHandled as a string once the
        // looper has run.
        Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("puzzlegods://open?level=3"))).setup();
        idle();
        assertEquals(Arrays.asList("url puzzlegods://open?level=3"), got);
    }
}
