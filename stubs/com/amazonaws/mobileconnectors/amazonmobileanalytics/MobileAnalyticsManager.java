// Stand-in for the AWS Mobile Analytics SDK's MobileAnalyticsManager: one manager per app id, each
// with its own event and session clients. It sends nothing over the network.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {

    private static final Map<String, MobileAnalyticsManager> managers = new HashMap<String, MobileAnalyticsManager>();

    private final EventClient eventClient = new EventClient();
    private final SessionClient sessionClient = new SessionClient();

    private MobileAnalyticsManager() {
    }

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            String identityPoolId) throws InitializationException {
        if (context == null || appId == null || appId.isEmpty() || identityPoolId == null || identityPoolId.isEmpty()) {
            throw new InitializationException("A context, an app id and an identity pool id are needed");
        }
        MobileAnalyticsManager manager = managers.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            managers.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
