// Stand-in for the AWS Mobile Analytics SDK's AnalyticsEvent: a named event with attributes and metrics.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String eventType;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final Map<String, Double> metrics = new HashMap<String, Double>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addMetric(String name, Double value) {
        metrics.put(name, value);
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, String> getAllAttributes() {
        return attributes;
    }

    public Map<String, Double> getAllMetrics() {
        return metrics;
    }
}
