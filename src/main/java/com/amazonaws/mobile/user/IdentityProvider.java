package com.amazonaws.mobile.user;

/**
 * A sign-in provider whose token Cognito takes as a login.
 */
public interface IdentityProvider {

    String getDisplayName();

    /** The key of this provider's entry in the Cognito logins map. */
    String getCognitoLoginKey();

    String getToken();
}
