// Stand-in for the Facebook Android SDK's AppEventsLogger: sends nothing, keeps every logged
// event in order (its parameters, and its name under "_eventName") for getLoggedEvents.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    private static final List<Bundle> sLoggedEvents = Collections.synchronizedList(new ArrayList<>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static List<Bundle> getLoggedEvents() {
        return sLoggedEvents;
    }

    public void logEvent(String eventName, Bundle parameters) {
        Bundle event = new Bundle(parameters);
        event.putString("_eventName", eventName);
        sLoggedEvents.add(event);
    }
}
