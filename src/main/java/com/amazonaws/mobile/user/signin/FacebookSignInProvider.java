package com.amazonaws.mobile.user.signin;

import android.content.Context;

import com.amazonaws.mobile.user.IdentityProvider;

/**
 * Hands a Facebook access token, got by the Facebook login, to Cognito.
 */
public class FacebookSignInProvider implements IdentityProvider {

    private static final String COGNITO_LOGIN_KEY_FACEBOOK = "graph.facebook.com";

    private String accessToken;

    /** The context is not needed: the token comes from the caller. */
    public FacebookSignInProvider(Context context) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    @Override
    public String getDisplayName() {
        return "Facebook";
    }

    @Override
    public String getCognitoLoginKey() {
        return COGNITO_LOGIN_KEY_FACEBOOK;
    }

    @Override
    public String getToken() {
        return accessToken;
    }
}
