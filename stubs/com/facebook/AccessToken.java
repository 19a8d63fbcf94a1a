// Stand-in for the Facebook Android SDK's AccessToken: a signed-in user's token, its granted
// permissions and expiry, and the one current token.
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static volatile AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final long mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, long expiresMillis) {
        mToken = token;
        mUserId = userId;
        mPermissions = new HashSet<>(permissions);
        mExpires = expiresMillis;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpires;
    }

    @Override
    public String toString() {
        // The token string is left out of logs.
        return "{AccessToken userId: " + mUserId + ", permissions: " + mPermissions + ", expires: " + mExpires + "}";
    }
}
