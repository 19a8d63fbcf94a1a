/*
 * Gathers one analytics event's string attributes and its integer and double metrics in three
 * separate maps, which AWSMobileAnalyticsImpl reads back to fill the event. Adding a key that is
 * already present replaces its value. The getters return the live maps, so changes made through
 * them alter the container.
 */
package ie.velnozo.amazon;

import java.util.HashMap;
import java.util.Map;

public class AWSMobileAnalyticsContainer {
    private Map<String,String> mAttributesMap;
    /**
     * Integer metrics are stored apart from doubles and converted only when the event is built.
     */
    private Map<String,Integer> mMetricsInt;
    private Map<String,Double> mMetricsDouble;

    public AWSMobileAnalyticsContainer()
    {
        mAttributesMap = new HashMap<String, String>();
        mMetricsInt = new HashMap<String, Integer>();
        mMetricsDouble = new HashMap<String, Double>();
    }

    public void addAttribute(String key, String value)
    {
        mAttributesMap.put(key, value);
    }

    public void addMetricDouble(String key, double value)
    {
        mMetricsDouble.put(key, value);
    }

    public void addMetricInt(String key, int value)
    {
        mMetricsInt.put(key, value);
    }

    public Map<String,String> getAttributesMap()
    {
        return mAttributesMap;
    }

    public Map<String,Double> getDoubleMetricsMap()
    {
        return mMetricsDouble;
    }

    public Map<String,Integer> getIntegerMetricsMap()
    {
        return mMetricsInt;
    }

}
