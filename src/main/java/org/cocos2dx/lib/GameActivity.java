/*
 * Android activity that connects the native game engine to platform services. onCreate stores the
 * instance in a static field, hides the system bars, registers a connectivity receiver and, unless
 * music is already playing, requests audio focus; onDestroy undoes those registrations. The
 * static_* methods are entry points for native code, and each one that touches the activity goes
 * through sharedInstance(), so onCreate must have run first. Network state flows back to native
 * code through onConnectionStateChanged as one of two string tokens, while a focus listener keeps
 * the flag read by static_isOtherAudioPlaying up to date.
 */
package org.cocos2dx.lib;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import ie.velnozo.amazon.AWSMobileAnalyticsImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GameActivity extends Cocos2dxActivity {

    /**
     * Holds the most recently created activity and is set at the start of onCreate; every wrapper
     * that dereferences it throws NullPointerException if called before that.
     */
    private static GameActivity sInstance;
    /**
     * True when another app is taken to own the music stream: seeded from isMusicActive in
     * onCreate, cleared when focus is granted or regained, set on transient or permanent focus
     * loss.
     */
    private boolean mIsExternalAppPlayingMusic = false;
    private AudioManager mAudioManager;
    /**
     * Assigned only inside requestAudioFocus, so it stays null when onCreate skips the focus
     * request.
     */
    private ComponentName mRemoteControlResponder;
    private BroadcastReceiver mNetworkReceiver;
    private static final String TAG = "GameActivity";

    /**
     * Only these two tokens are ever passed to onConnectionStateChanged in this class.
     */
    private static final String REACHABILITY_NOT_REACHABLE = "kNotReachable";
    private static final String REACHABILITY_IS_REACHABLE = "kReachable";

    public static GameActivity sharedInstance() {
        return sInstance;
    }

    /**
     * Implemented in native code; it is called both from the connectivity receiver on the main
     * thread and from the reachability worker thread.
     */
    public native static void onConnectionStateChanged(String state);

    //-------------------------------------
    // Setup & Lifecycle
    //-------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.getLogger("com.amazonaws").setLevel(Level.ALL);
        // Assigned before setup so that sharedInstance(), used a few lines below to fetch the
        // AudioManager, already returns this activity.
        sInstance = this;
        hideSystemUI();

        setupAudioListener();
        setupReachability();

        // mAudioManager must exist before requestAudioFocus uses it. Reading isMusicActive first
        // lets music that is already playing keep going: focus is then not requested and the flag
        // stays true.
        mAudioManager = (AudioManager) sharedInstance().getSystemService(Context.AUDIO_SERVICE);
        mIsExternalAppPlayingMusic = mAudioManager.isMusicActive();

        if(!mIsExternalAppPlayingMusic)
        {
            requestAudioFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AWSMobileAnalyticsImpl.getSharedInstance().onApplicationResumed();
        hideSystemUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AWSMobileAnalyticsImpl.getSharedInstance().onApplicationPaused();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from setupReachability and the focus and media-button
        // registrations from requestAudioFocus before the superclass tears down.
        unregisterReceiver(mNetworkReceiver);
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        mAudioManager.abandonAudioFocus(afChangeListener);
        super.onDestroy();
    }

    /**
     * Requests immersive sticky fullscreen with both bars hidden; it is reapplied from onCreate,
     * onResume and every focus change so the bars stay hidden whenever the game returns to the
     * front.
     */
    private void hideSystemUI() {
        // Supported in Android 4.4kitkat+
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // IMMERSIVE_STICKY exists only from API 19, so older devices get no flags at all.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT) {

            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setupAudioListener()
    {
    }

    private void setupReachability()
    {
        // Receives each connectivity broadcast on the main thread and reports the result to native
        // code.
        mNetworkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "android.net.conn.CONNECTIVITY_CHANGE");
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // getActiveNetworkInfo returns null when no network is active; the exception the
                // next line then throws is caught below and reported as not reachable, as is any
                // other failure.
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // isConnectedOrConnecting counts a network that is still connecting as reachable,
                // unlike the stricter isConnected check in static_reachabilityWithHostName.
                boolean isConnected = networkInfo.isConnectedOrConnecting();

                if(isConnected)
                {
                    Log.d(TAG, "android.net.conn.CONNECTIVITY_CHANGE - Reachable");
                    onConnectionStateChanged(REACHABILITY_IS_REACHABLE);
                }
                else
                {
                    Log.d(TAG, "android.net.conn.CONNECTIVITY_CHANGE - Not Reachable");
                    onConnectionStateChanged(REACHABILITY_NOT_REACHABLE);

                }
            }
            catch (Exception e) {
                Log.d(TAG, "android.net.conn.CONNECTIVITY_CHANGE - {Catch} - Not Reachable");
                onConnectionStateChanged(REACHABILITY_NOT_REACHABLE);
            }
            }};

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mNetworkReceiver, filter);

    }

    //-------------------------------------
    // Utility functions exposed to C++
    //-------------------------------------

    public int getNotificationResource()
    {
        return -1;
    }

    public int getWearableBackgroundResource()
    {
        return  -1;
    }

    /**
     * Does not finish the activity: it starts the home screen in a new task, which moves the game
     * to the background while its state remains.
     */
    private void instance_quitGame()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static void static_quitGame()
    {
        sharedInstance().instance_quitGame();
    }

    public static String static_getOSVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String static_getDeviceModel()
    {
        return android.os.Build.MODEL;
    }

    /**
     * glGetIntegerv reads from the GL context that is current on the calling thread, so this must
     * run on the render thread.
     */
    public static int static_getMaxSupportedTextureSize()
    {
        int[] glGetParameter = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glGetParameter, 0);
        Log.i("glinfo", "Max texture size = " + glGetParameter[0]);
        return glGetParameter[0];
    }

    public static float static_getDeviceDPI()
    {
        return Cocos2dxHelper.getMaxDPIValue();
    }

    /**
     * Any failure, including a null instance, is swallowed and 0 returned; static_getVersionName
     * does the same with "0.0.0".
     */
    public static int static_getVersionCode()
    {
        int version = 0;
        try {
            version = sharedInstance().getPackageManager().getPackageInfo(sharedInstance().getPackageName(), 0).versionCode;
        }
        catch(Exception e)
        {

        }
        return version;
    }

    public static String static_getVersionName()
    {
        String version = "0.0.0";
        try {
            version = sharedInstance().getPackageManager().getPackageInfo(sharedInstance().getPackageName(), 0).versionName;
        }
        catch(Exception e)
        {

        }
        return version;
    }

    public static String static_getDeviceLanguage()
    {
        // ISO language code i.e. en, fr, es
        return Locale.getDefault().getLanguage();
    }

    /**
     * Prefers the SIM's country ISO code and falls back to the default locale's country only when
     * no TelephonyManager is available.
     */
    public static String static_getDeviceLocale()
    {
        TelephonyManager telManager = (TelephonyManager) sharedInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {

            return telManager.getSimCountryIso();
        }

        return Locale.getDefault().getCountry();
    }

    public static String static_getIPAddress()
    {
        return "";
    }

    /**
     * Returns {widthPixels, heightPixels}, e.g. {1080, 1920} on a 1080x1920 screen held upright;
     * the order follows the orientation at call time.
     */
    public static int[] static_getScreenBounds()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        sharedInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int[] bounds = new int[2];
        bounds[0] = metrics.widthPixels;
        bounds[1] = metrics.heightPixels;

        return bounds;
    }

    /**
     * appId is concatenated without encoding, so it should be a plain package name such as
     * ie.velnozo.puzzlegods.
     */
    private void instance_openGooglePlayStoreWithAppId(String appId)
    {
        try {

            // Check if Google Play store installed
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException anfe) {

            // If it isn't, open it in a web browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    public static void static_openGooglePlayStoreWithAppId(String appId)
    {
        sharedInstance().instance_openGooglePlayStoreWithAppId(appId);
    }

    public static void static_showProgressBar()
    {
        sharedInstance().showProgressBar();
    }

    public static void static_hideProgressBar()
    {
        sharedInstance().hideProgressBar();
    }
    public static void static_resetProgressBar()
    {
        sharedInstance().resetProgressBar();
    }
    public static void static_updateProgressBarPercentage(float progressPercentage)
    {
        sharedInstance().updateProgressBarPercentage(progressPercentage);
    }

    public static void static_showSpinner()
    {
        sharedInstance().showSpinner();
    }

    public static void static_hideSpinner()
    {
        sharedInstance().hideSpinner();
    }

    public static void static_showSpinnerWithPosition(int x, int y)
    {
        sharedInstance().showSpinnerWithPosition(x, y);
    }

    /**
     * SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has now; the unlock wrapper
     * hands the choice back to the system with UNSPECIFIED.
     */
    public static void static_lockOrientation()
    {
        sharedInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void static_unlockAndUpdateOrientation()
    {
        sharedInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void static_logAnswersEvent(String eventName)
    {
        sharedInstance().answersLogCustomEvent(eventName);
    }

    /**
     * Runs on a new thread because Android forbids network I/O on the main thread; the result is
     * never returned but arrives later through onConnectionStateChanged, called from that worker
     * thread.
     */
    public static void static_reachabilityWithHostName(final String finalHostName)
    {
        Log.i(TAG, "static_reachabilityWithHostName - " + finalHostName);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //check to see if we have connectivity
                ConnectivityManager connMgr = (ConnectivityManager) sharedInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
                // Without an active, fully connected network no request is made and not reachable
                // is reported at once.
                if (activeInfo != null && activeInfo.isConnected())
                {
                    try{

                        // The argument must be a full URL: a bare host name without a scheme makes
                        // new URL throw MalformedURLException, which is reported as not reachable.
                        URL url = new URL(finalHostName);
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        // 30000 ms bounds only the connect phase; reading the response code uses
                        // the platform's default read timeout.
                        urlc.setConnectTimeout(30000);
                        urlc.connect();
                        // Only HTTP 200 counts as reachable; any other status, e.g. 404 or 503,
                        // reports not reachable.
                        if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            Log.i(TAG, "reachabilityWithHostName - sucess");
                            onConnectionStateChanged(REACHABILITY_IS_REACHABLE);
                        } else {
                            Log.i(TAG, "reachabilityWithHostName - failure (Timeout or host not found)");
                            onConnectionStateChanged(GameActivity.REACHABILITY_NOT_REACHABLE);
                        }
                        urlc.disconnect();
                    }
                    catch (MalformedURLException e1) {
                        Log.i(TAG, "reachabilityWithHostName - MalformedURLException");
                        onConnectionStateChanged(REACHABILITY_NOT_REACHABLE);
                    }
                    catch (IOException e) {
                        Log.i(TAG, "reachabilityWithHostName - IOException");
                        onConnectionStateChanged(REACHABILITY_NOT_REACHABLE);
                    }
                }
                else
                {
                    Log.i(TAG, "reachabilityWithHostName - no connection");
                    onConnectionStateChanged(REACHABILITY_NOT_REACHABLE);
                }
            }});
        thread.start();
    }


    /**
     * True only when the music stream is active and the focus flag says another app owns it; e.g.
     * music active while the game holds focus gives false, so the game's own playback is not
     * counted.
     */
    public static boolean static_isOtherAudioPlaying()
    {
        AudioManager audioManager = (AudioManager) sharedInstance().getSystemService(Context.AUDIO_SERVICE);

        return audioManager.isMusicActive() && sharedInstance().IsExternalAppPlayingMusic();
    }

    public static void static_crashlyticsTriggerCrash()
    {
        sharedInstance().crashlyticsTriggerCrash();
    }

    public static void static_crashlyticsLog(String message)
    {
        sharedInstance().crashlyticsLog(message);
    }

    public static void static_crashlyticsSetCustomKey(String key, String value)
    {
        sharedInstance().crashlyticsSetCustomKey(key, value);
    }

    public boolean IsExternalAppPlayingMusic()
    {
        return mIsExternalAppPlayingMusic;
    }

    /**
     * Asks for permanent focus on the music stream. The responder component is built first because
     * the loss handler and onDestroy unregister that same component. On a grant the media-button
     * receiver is registered and the flag cleared; on refusal only a log line is written and the
     * flag keeps its value.
     */
    public void requestAudioFocus()
    {

        mRemoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());

        // Request audio focus for playback
        int result = mAudioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        Log.d(TAG, "requestAudioFocus result: " + result);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Register remote control
            mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

            // Start playback
            Log.d(TAG, "AUDIOFOCUS_REQUEST_GRANTED, Start playback");

            mIsExternalAppPlayingMusic = false;
        }
        else
        {
            Log.d(TAG, "Failed requesting audio focus");
        }
    }

    public void crashlyticsTriggerCrash()
    {
    }

    public void crashlyticsLog(String message)
    {
    }

    public void crashlyticsSetCustomKey(String key, String value)
    {
    }

    public void answersLogCustomEvent(String eventName)
    {
    }

    public void showProgressBar()
    {

    }
    public void hideProgressBar()
    {

    }
    public void resetProgressBar()
    {

    }
    public void updateProgressBarPercentage(float progressPercentage)
    {
    }

    public void showSpinner()
    {

    }

    public void hideSpinner()
    {

    }

    public void showSpinnerWithPosition(int x, int y)
    {

    }

    /**
     * Keeps mIsExternalAppPlayingMusic in step with focus changes; values not tested here, such as
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, change nothing.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d("AudioManagerTest", "onAudioFocusChange  -  " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                Log.d("AudioManagerTest", "onAudioFocusChange  -  AUDIOFOCUS_LOSS_TRANSIENT, Pause playback");
                mIsExternalAppPlayingMusic = true;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback
                Log.d("AudioManagerTest", "onAudioFocusChange  -  AUDIOFOCUS_GAIN, Resume playback");
                mIsExternalAppPlayingMusic = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Permanent loss releases both registrations made in requestAudioFocus; once focus
                // is abandoned, no gain arrives through this listener, so the flag stays true
                // until requestAudioFocus runs again.
                mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
                mAudioManager.abandonAudioFocus(afChangeListener);
                // Stop playback

                Log.d("AudioManagerTest", "onAudioFocusChange  -  AUDIOFOCUS_LOSS, Stop playback");
                mIsExternalAppPlayingMusic = true;
            }
        }
    };

    /**
     * Ignores every action other than ACTION_MEDIA_BUTTON and only writes logs; KEYCODE_MEDIA_PLAY
     * gets one extra line.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AudioManagerTest ", "RemoteControlReceiver::onReceive");
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                // A media-button intent is expected to carry its KeyEvent under EXTRA_KEY_EVENT,
                // which the next line reads.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                Log.d("AudioManagerTest ", "keycode: " + event.getKeyCode());
                if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
                    Log.d("AudioManagerTest ", "KEYCODE_MEDIA_PLAY");
                }
            }
        }
    }

    /**
     * Logs the action and the command, artist, album and track extras; a missing extra prints as
     * null through string concatenation.
     */
    private BroadcastReceiver mReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("mIntentReceiver.onReceive ", intent.getAction() +" / "+intent.getStringExtra("command"));
            Log.d("intent",intent.toString());
            Log.d("Music",intent.getStringExtra("artist")+":"+intent.getStringExtra("album")+":"+intent.getStringExtra("track"));
        }
    };

}
