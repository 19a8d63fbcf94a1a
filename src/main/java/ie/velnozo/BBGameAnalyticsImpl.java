/*
 * Static analytics entry points for resource, business, progression and custom events, and for
 * session start, session end and initialisation with currency and item types. Each method here
 * returns without doing anything, so callers get no result and no state changes. No method reads
 * or changes any field.
 */
package ie.velnozo;

public class BBGameAnalyticsImpl
{
    /**
     * TAG specific to this class.
     */
    protected static final String TAG = "BBGameAnalyticsImpl";

    /**
     * A single instance, created when the class loads and kept in a package-private static field.
     */
    static BBGameAnalyticsImpl sharedGameAnalyticsImpl = new BBGameAnalyticsImpl();

    public static void addResourceEventWithFlowTypeSink(String currency, float amount, String itemType, String item_)
    {

    }
    public static void addResourceEventWithFlowTypeSource(String currency, float amount, String itemType, String item_)
    {

    }
    public static void endSession()
    {

    }

    private void initialise(String gameKey, String secretKey)
    {

    }

    /**
     * The currencies and itemTypes arrays are accepted here but not stored.
     */
    public static void initialiseWithCurrencyAndItemTypes(String gameKey, String secretKey, String build, String currencies[], String itemTypes[])
    {

    }

    public static void logBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType)
    {

    }

    public static void logEvent(String eventId)
    {

    }

    public static void logProgressionEventComplete(String progression, String world, String level, int score)
    {

    }

    public static void logProgressionEventFail(String progression, String world, String level, int score)
    {

    }

    public static void logProgressionEventStart(String progression, String world, String level)
    {

    }

    public static void startSession()
    {



    }

} // class BBGameAnalyticsImpl
