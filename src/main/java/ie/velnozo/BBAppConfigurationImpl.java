package ie.velnozo;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * This class implements the contract for requesting
 * app specific information.
 */
public class BBAppConfigurationImpl
{
    /**
     * TAG for logging purposes specific to this class.
     */
    protected static final String TAG = "BBAppConfigurationImpl";

    /**
     * Returns the upper-case country code based on this device's SIM information,
     * falling back to the default locale's two-letter country.
     */
    public static String getCountry()
    {
        // get a context for this function
        Context context = Cocos2dxHelper.getContext();
        // Starts empty, so when there is no context the locale fallback below is used.
        String countryCode = "";

        if(context != null)
        {
            // obtain a telephone manager object
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            // get the ISO country code
            countryCode = telephonyManager.getSimCountryIso();
        }

        // getSimCountryIso returns a two-letter code such as "ie", or an empty string when no SIM
        // is present.
        Log.i(TAG,"TelephonyManager - countryCode = " + countryCode);

        if (countryCode.length() == 0)
        {
            // Two letters, like the SIM's code (for example "IE").
            countryCode = Locale.getDefault().getCountry();
        }

        Log.i(TAG,"countryCode = " + countryCode);

        return countryCode.toUpperCase();
    }

    // Returns a unique ID string for this app installation.
    public static String getInstallId()
    {
        return Installation.id(Cocos2dxHelper.getContext());
    }

    /**
     * Return a randomly generated UUID without using the device's IFA
     *
     * @return a randomly generated UUID without using the device's IFA
     */
    public static String getRandomUUID()
    {
        // A new value on every call, so it cannot serve as a stable device or install identifier.
        return UUID.randomUUID().toString().toUpperCase();
    }

    // Returns advertising id for this device (IFA)
    public static String getUUID()
    {
        // get a context for this function
        Context context = Cocos2dxHelper.getContext();
        AdvertisingIdClient.Info adInfo = null;

        try
        {
            // The advertising ID lookup blocks and throws when called on the main thread. Any
            // exception lands in the catch below.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        }
        catch (Exception e)
        {
            // advertising id unavailable; fall back to a random UUID below
        }

        String uuid = "";

        if (adInfo != null)
        {
            Log.i(TAG,"Using AdvertisingIdClient");
            uuid = adInfo.getId().toUpperCase();

        }
        else
        {
            Log.i(TAG,"Using randomUUID");
            // Because this fallback is random, callers get a different ID on every call when the
            // advertising ID is unavailable.
            uuid = BBAppConfigurationImpl.getRandomUUID();
        }

        return uuid;
    }

} // class BBAppConfigurationImpl
