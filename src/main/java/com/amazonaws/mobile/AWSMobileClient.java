package com.amazonaws.mobile;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.regions.Regions;

/**
 * The app's single entry to its AWS services: holds the Cognito pool id and region the native side
 * sets, and the identity manager built from them.
 */
public class AWSMobileClient {

    private static String identityPoolId;
    private static String regionId;
    private static AWSMobileClient instance;

    private final IdentityManager identityManager;

    private AWSMobileClient(Context context, String poolId, Regions region) {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setUserAgent(AWSConfiguration.AWS_MOBILEHUB_USER_AGENT);
        identityManager = new IdentityManager(context, poolId, region, clientConfiguration);
    }

    public static synchronized AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public static synchronized void setDefaultMobileClient(AWSMobileClient client) {
        instance = client;
    }

    /**
     * Builds the default client once; the pool id and region must have been set before.
     */
    public static synchronized void initializeMobileClientIfNecessary(Context context) {
        if (instance != null) {
            return;
        }
        if (identityPoolId == null || identityPoolId.isEmpty() || regionId == null) {
            throw new IllegalStateException("Identity pool id and region must be set first");
        }
        instance = new AWSMobileClient(context.getApplicationContext(), identityPoolId, Regions.fromName(regionId));
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public static synchronized String getIdentityPoolId() {
        return identityPoolId;
    }

    public static synchronized void setIdentityPoolId(String poolId) {
        identityPoolId = poolId;
    }

    public static synchronized void setRegionId(String region) {
        regionId = region;
    }
}
