/*
 * Wraps Amazon Mobile Analytics behind static calls. static_Initialise creates the manager. The
 * logging and global-value calls each start a new thread that uses the manager. The lifecycle
 * methods on the shared instance pause or resume the session. Each of these methods catches
 * exceptions and only logs them, so a call made before initialisation, while the manager is still
 * null, fails with just a log entry. The threads are not ordered against one another, so events
 * and global values sent close together may be applied in any order.
 */
package ie.velnozo.amazon;

import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AWSMobileAnalyticsImpl {

    protected static final String TAG = AWSMobileAnalyticsImpl.class.getSimpleName();

    private static AWSMobileAnalyticsImpl sharedInstance = new AWSMobileAnalyticsImpl();

    /**
     * Null until static_Initialise succeeds. A failed initialisation leaves the earlier value in
     * place.
     */
    private static MobileAnalyticsManager sAnalyticsInstance;


    /**
     * Private, so the only instance is the shared one used for lifecycle calls.
     */
    private AWSMobileAnalyticsImpl()
    {
    }

    public static AWSMobileAnalyticsImpl getSharedInstance()
    {
        return sharedInstance;
    }

    /**
     * Does nothing. The session follows onApplicationPaused and onApplicationResumed instead.
     */
    public static void static_StartSession()
    {
    }

    public static void static_EndSession()
    {
    }

    public static void static_Initialise(String appID, String identityPoolID)
    {
        Log.d(TAG, "AWSMobileAnalyticsImpl - static_Initialise");
        try
        {
            // The manager is created against the Cocos2dx context, so that context must exist when
            // this runs.
            sAnalyticsInstance = MobileAnalyticsManager.getOrCreateInstance(
                    Cocos2dxHelper.getContext(),
                    appID, //Amazon Mobile Analytics App ID
                    identityPoolID //Amazon Cognito Identity Pool ID
            );

            Log.d(TAG, "MobileAnalyticsManager initialised");
        }
        catch (InitializationException ex)
        {
            Log.e(AWSMobileAnalyticsImpl.TAG, "Failed to initialize Amazon Mobile Analytics", ex);
        }
    }

    public static void static_LogEvent(final String eventName)
    {
        // Work runs off the calling thread, so the caller never waits on the analytics client.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(AWSMobileAnalyticsImpl.TAG, "AWSMobileAnalyticsImpl - static_LogEvent eventName = " + eventName);
                    // If the manager was never created, this throws and the catch below logs it.
                    final EventClient eventClient = sAnalyticsInstance.getEventClient();
                    final AnalyticsEvent event = eventClient.createEvent(eventName);
                    eventClient.recordEvent(event);
                }
                catch (Exception exception)
                {
                    Log.e(AWSMobileAnalyticsImpl.TAG, "static_LogEvent, exception", exception);
                }
            }
        }).start();
    }

    public static void static_LogEventWithParams(final String eventName, final AWSMobileAnalyticsContainer container)
    {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The container is read on this worker thread, so the caller should not change
                    // it after handing it over.
                    Log.d(AWSMobileAnalyticsImpl.TAG, "AWSMobileAnalyticsImpl - static_LogEvent eventName = " + eventName + " AWSMobileAnalyticsContainer =  " + container.getAttributesMap().toString() + ", " + container.getIntegerMetricsMap().toString() + ", " + container.getDoubleMetricsMap().toString());
                    final EventClient eventClient = sAnalyticsInstance.getEventClient();
                    final AnalyticsEvent event = eventClient.createEvent(eventName);

                    for (Map.Entry<String, String> entry : container.getAttributesMap().entrySet())
                        event.addAttribute(entry.getKey(), entry.getValue());

                    // addMetric takes a Double, so each int is widened first; for example, 5
                    // becomes 5.0.
                    for (Map.Entry<String, Integer> entry : container.getIntegerMetricsMap().entrySet())
                        event.addMetric(entry.getKey(), Double.valueOf(entry.getValue().intValue()));

                    // Double metrics are added after integer ones.
                    for (Map.Entry<String, Double> entry : container.getDoubleMetricsMap().entrySet())
                        event.addMetric(entry.getKey(), entry.getValue());

                    eventClient.recordEvent(event);
                }
                catch (Exception exception)
                {
                    Log.e(AWSMobileAnalyticsImpl.TAG, "static_LogEventWithParams, exception", exception);
                }
            }
        }).start();
    }

    public static void static_SetGlobalAttribute(final String key, final String value)
    {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(AWSMobileAnalyticsImpl.TAG, "AWSMobileAnalyticsImpl - static_SetGlobalAttribute key = " + key + " value = " + value);
                    // A global attribute is held by the event client and added to the events it
                    // records after this point.
                    AWSMobileAnalyticsImpl.sAnalyticsInstance.getEventClient().addGlobalAttribute(key, value);
                }
                catch (Exception exception)
                {
                    Log.e(AWSMobileAnalyticsImpl.TAG, "static_SetGlobalAttribute, exception", exception);
                }
            }
        }).start();
    }

    public static void static_SetGlobalMetricWithInteger(final String key, final int value)
    {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(AWSMobileAnalyticsImpl.TAG, "AWSMobileAnalyticsImpl - static_SetGlobalMetricWithInteger key = " + key + " value = " + value);
                    // The int is widened to a Double, as global metrics take doubles.
                    AWSMobileAnalyticsImpl.sAnalyticsInstance.getEventClient().addGlobalMetric(key,  Double.valueOf(value));
                }
                catch (Exception exception)
                {
                    Log.e(AWSMobileAnalyticsImpl.TAG, "static_SetGlobalMetricWithInteger, exception", exception);
                }
            }
        }).start();
    }

    /**
     * Unlike the static calls, this runs on the caller's thread. The null check skips the work
     * before initialisation, and queued events are submitted after the session is paused.
     */
    public void onApplicationPaused()
    {
        try
        {
            Log.d(AWSMobileAnalyticsImpl.TAG, "AWSMobileAnalyticsImpl - onApplicationPaused");
            if (AWSMobileAnalyticsImpl.sAnalyticsInstance != null)
            {
                AWSMobileAnalyticsImpl.sAnalyticsInstance.getSessionClient().pauseSession();
                AWSMobileAnalyticsImpl.sAnalyticsInstance.getEventClient().submitEvents();
            }
        }
        catch (Exception exception)
        {
            Log.e(AWSMobileAnalyticsImpl.TAG, "onApplicationPaused, exception", exception);
        }
    }

    public void onApplicationResumed()
    {
        try
        {
            Log.d(AWSMobileAnalyticsImpl.TAG, "AWSMobileAnalyticsImpl - onApplicationResumed");
            if (AWSMobileAnalyticsImpl.sAnalyticsInstance != null)
            {
                // Only the session is resumed here. Events are submitted on pause.
                AWSMobileAnalyticsImpl.sAnalyticsInstance.getSessionClient().resumeSession();
            }
        }
        catch (Exception exception)
        {
            Log.e(AWSMobileAnalyticsImpl.TAG, "onApplicationResumed, exception", exception);
        }
    }
}
