/*
 * Tests, under Robolectric, the static calls GameActivity offers, each acting on an AppActivity
 * built fresh before every test. A shadow swaps GameActivity.onConnectionStateChanged for one that
 * appends to the shared states list, so network and reachability reports can be read back in
 * order. Other tests fake device facts through Robolectric shadows (build, SIM, screen qualifiers,
 * GL, audio, package manager). They then check the values the statics return, the intents they
 * start and the views they change. Work the code posts to the main looper only runs when a test
 * calls idle.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import ie.velnozo.puzzlegods.AppActivity;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.ShadowGameActivity.class)
public class GameActivityTest {

    /**
     * Reports can arrive while reach polls from the test thread, so a thread-safe list is used;
     * start empties it before each test.
     */
    static final List<String> states = new CopyOnWriteArrayList<>();

    /**
     * Extends ShadowActivity so every other Activity behaviour stays Robolectric's and only the
     * connection report is replaced.
     */
    @Implements(GameActivity.class)
    public static class ShadowGameActivity extends ShadowActivity {
        @Implementation
        protected static void onConnectionStateChanged(String state) {
            states.add(state);
        }
    }

    private AppActivity activity;
    private ShadowConnectivityManager net;

    @Before
    public void start() {
        states.clear();
        // setup() takes the activity through create, start and resume; the orientation and
        // started-intent checks below show the statics act on this activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Lets tests replace the active network that the code under test reads.
        net = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Runs everything queued on the main looper, such as broadcast delivery and posted view
     * changes, so assertions see their effects.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangeReportsActiveNetwork() {
        // Robolectric's default active network counts as connected, so this first broadcast gives
        // kReachable.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // A network that is present but DISCONNECTED (available true, connected false) still gives
        // kNotReachable, so the network must be connected.
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // No active network at all also gives kNotReachable.
        net.setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // One report per broadcast, in broadcast order.
        assertEquals(Arrays.asList("kReachable", "kNotReachable", "kNotReachable"), states);
    }

    @Test
    public void reachabilityNeedsHttp200AndANetwork() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only the path /ok gets 200; every other path gets 404, and length -1 sends no body.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            reach(base + "/ok", "kReachable");
            reach(base + "/missing", "kNotReachable");
            reach("no scheme", "kNotReachable");
            // With the network removed, even the URL that answers 200 must report kNotReachable.
            net.setActiveNetworkInfo(null);
            reach(base + "/ok", "kNotReachable");
        } finally {
            // stop(0) closes the server without waiting, so later requests to that port are
            // refused.
            server.stop(0);
        }
        // A connected network is put back, so the last failure can only come from the refused
        // connection and not from a missing network.
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        reach(base + "/ok", "kNotReachable"); // connection refused
    }

    /**
     * Waits up to 500 × 10 ms = 5 s for the first report. It then requires exactly one report
     * equal to expected, so an empty list after the wait also fails.
     */
    private void reach(String url, String expected) throws InterruptedException {
        states.clear();
        GameActivity.static_reachabilityWithHostName(url);
        for (int i = 0; i < 500 && states.isEmpty(); i++) Thread.sleep(10);
        assertEquals(Collections.singletonList(expected), states);
    }

    /** The device's GL driver: Robolectric has none, so its GLES10 natives report nothing. */
    @Implements(GLES10.class)
    public static class ShadowGLES10 {
        @Implementation
        protected static void glGetIntegerv(int name, int[] params, int offset) {
            // Only GL_MAX_TEXTURE_SIZE gets a value (4096); any other query writes 0 at the given
            // offset.
            params[offset] = name == GLES10.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
        }
    }

    @Test
    @Config(qualifiers = "fr-rFR-w360dp-h640dp-xhdpi", shadows = ShadowGLES10.class)
    public void deviceFactsComeFromTheDevice() {
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Pixel 9");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ie");
        assertEquals("15", GameActivity.static_getOSVersion());
        assertEquals("Pixel 9", GameActivity.static_getDeviceModel());
        assertEquals(320f, GameActivity.static_getDeviceDPI(), 0);
        assertEquals("fr", GameActivity.static_getDeviceLanguage());
        // The locale comes from the SIM country ("ie") and not from the configured region FR,
        // while the language comes from the configured locale ("fr").
        assertEquals("ie", GameActivity.static_getDeviceLocale());
        assertArrayEquals(new int[] {720, 1280}, GameActivity.static_getScreenBounds());
        assertEquals(4096, GameActivity.static_getMaxSupportedTextureSize());
    }

    @Test
    public void orientationQuitAndStorePage() {
        // Locking gives SCREEN_ORIENTATION_LOCKED and unlocking gives UNSPECIFIED, both read from
        // the activity itself.
        GameActivity.static_lockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        GameActivity.static_unlockAndUpdateOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // getNextStartedActivity takes started intents one at a time, oldest first, so each check
        // below reads the intent of the call just made.
        ShadowActivity started = shadowOf(activity);
        GameActivity.static_quitGame();
        Intent home = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        GameActivity.static_openGooglePlayStoreWithAppId("ie.x");
        // With no activity checks on, the market: URI is started as it is.
        assertEquals("market://details?id=ie.x", started.getNextStartedActivity().getDataString());
        String web = "https://play.google.com/store/apps/details?id=ie.x";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checks on, starting an intent that no activity resolves throws. Only the
        // web URL has a resolver, so the second call must fall back to the web store page.
        shadowOf(activity.getApplication()).checkActivities(true);
        GameActivity.static_openGooglePlayStoreWithAppId("ie.x");
        assertEquals(web, started.getNextStartedActivity().getDataString());
    }

    @Test
    public void otherAudioFollowsFocus() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // Music turned on after setup does not count as other audio; the answer follows focus
        // changes and the state at start-up.
        audio.setIsMusicActive(true);
        assertFalse(GameActivity.static_isOtherAudioPlaying());
        // The listener the activity passed with its audio focus request during setup.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss and a permanent loss both mean other audio plays, and a gain clears it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(GameActivity.static_isOtherAudioPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(GameActivity.static_isOtherAudioPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(GameActivity.static_isOtherAudioPlaying());
        // After the permanent loss, focus was abandoned with the same listener.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void musicPlayingAtStartIsOtherAudio() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getApplication().getSystemService(Context.AUDIO_SERVICE));
        audio.setIsMusicActive(true);
        // Remembered so the next line can show that building a second activity makes no new focus
        // request.
        Object request = audio.getLastAudioFocusRequest();
        Robolectric.buildActivity(AppActivity.class).setup();
        // Music already playing when the activity is built counts as other audio at once.
        assertTrue(GameActivity.static_isOtherAudioPlaying());
        assertSame(request, audio.getLastAudioFocusRequest());
    }

    @Test
    public void spinnerAndProgressBarFollowTheGame() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The spinner must be the first child of the content view and the progress bar the second,
        // or these casts fail.
        ProgressBar spinner = (ProgressBar) content.getChildAt(0);
        ProgressBar bar = (ProgressBar) content.getChildAt(1);
        // Plain show and hide take effect at once, with no looper pass.
        GameActivity.static_showSpinner();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        GameActivity.static_hideSpinner();
        assertEquals(View.GONE, spinner.getVisibility());
        GameActivity.static_showSpinnerWithPosition(100, 200);
        // The positioned show is only checked after a looper pass, once layout has run.
        idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // A zero width would make the centre checks pass from left and top alone.
        assertTrue(spinner.getWidth() > 0);
        // The spinner's centre, left + width / 2, must land on the requested x of 100; the next
        // line checks y = 200 the same way.
        assertEquals(100, spinner.getLeft() + spinner.getWidth() / 2);
        assertEquals(200, spinner.getTop() + spinner.getHeight() / 2);
        GameActivity.static_hideSpinner();
        GameActivity.static_showSpinner();
        idle();
        // After a positioned show, a plain show centres the spinner in the content view again; the
        // delta of 1 allows for integer halving.
        assertEquals(content.getWidth() / 2, spinner.getLeft() + spinner.getWidth() / 2, 1);
        assertEquals(content.getHeight() / 2, spinner.getTop() + spinner.getHeight() / 2, 1);

        GameActivity.static_showProgressBar();
        assertEquals(View.VISIBLE, bar.getVisibility());
        GameActivity.static_updateProgressBarPercentage(42.6f);
        // 42.6 becomes 43, so the percentage is rounded, not truncated.
        assertEquals(43, bar.getProgress());
        GameActivity.static_resetProgressBar();
        assertEquals(0, bar.getProgress());
        GameActivity.static_hideProgressBar();
        assertEquals(View.GONE, bar.getVisibility());
    }
}
