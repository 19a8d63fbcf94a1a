// Stand-in for the AWS Mobile Analytics SDK's EventClient: records events, adds the global values
// to each one as it is recorded, and hands recorded events on to the submitted list in submitEvents.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventClient {

    private final Map<String, String> globalAttributes = new HashMap<String, String>();
    private final Map<String, Double> globalMetrics = new HashMap<String, Double>();
    private final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();
    private final List<AnalyticsEvent> submitted = new ArrayList<AnalyticsEvent>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void addGlobalAttribute(String name, String value) {
        globalAttributes.put(name, value);
    }

    public synchronized void addGlobalMetric(String name, Double value) {
        globalMetrics.put(name, value);
    }

    /** Global values fill in what the event does not set itself. */
    public synchronized void recordEvent(AnalyticsEvent event) {
        for (Map.Entry<String, String> e : globalAttributes.entrySet()) {
            if (!event.getAllAttributes().containsKey(e.getKey())) {
                event.addAttribute(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Double> e : globalMetrics.entrySet()) {
            if (!event.getAllMetrics().containsKey(e.getKey())) {
                event.addMetric(e.getKey(), e.getValue());
            }
        }
        recorded.add(event);
    }

    public synchronized void submitEvents() {
        submitted.addAll(recorded);
        recorded.clear();
    }

    /** Events handed on by submitEvents, oldest first. */
    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<AnalyticsEvent>(submitted);
    }
}
