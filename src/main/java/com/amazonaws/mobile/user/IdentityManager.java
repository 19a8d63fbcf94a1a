/*
 * Keeps one CognitoCachingCredentialsProvider, built over a BoonAuthenticationProvider for the
 * given pool and region, and changes its logins for each sign-in. loginWithProvider merges the
 * provider's token into the logins already held, refreshes the credentials on a new thread, then
 * posts the outcome to the main looper. There the handler set at that moment is told of success or
 * error. signOut clears the same provider, so later refreshes start with no logins.
 */
package com.amazonaws.mobile.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the Cognito credentials, got through the developer backend, and signs in with providers.
 */
public class IdentityManager {

    /**
     * Told on the main thread how a loginWithProvider call ended.
     */
    public interface SignInResultsHandler {
        void onSuccess(IdentityProvider provider);

        void onCancel(IdentityProvider provider);

        void onError(IdentityProvider provider, Exception ex);
    }

    private final CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Bound to the main looper, so results run on the main thread whichever thread called
     * loginWithProvider.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it may be set on one thread and read on the main thread when a result
     * arrives; a handler set after a login starts still receives that login's result.
     */
    private volatile SignInResultsHandler resultsHandler;

    public IdentityManager(Context context, String identityPoolId, Regions region,
                           ClientConfiguration clientConfiguration) {
        BoonAuthenticationProvider authProvider = new BoonAuthenticationProvider(null, identityPoolId, region);
        credentialsProvider = new CognitoCachingCredentialsProvider(context, authProvider, region, clientConfiguration);
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setResultsHandler(SignInResultsHandler handler) {
        resultsHandler = handler;
    }

    /**
     * Adds the provider's login to those held, then refreshes the credentials on a worker thread.
     */
    public void loginWithProvider(final IdentityProvider provider) {
        // Starts from a copy of the logins already held, so an earlier provider's entry survives;
        // a repeated key, such as a second Facebook token, replaces the old one.
        Map<String, String> logins = new HashMap<String, String>();
        if (credentialsProvider.getLogins() != null) {
            logins.putAll(credentialsProvider.getLogins());
        }
        logins.put(provider.getCognitoLoginKey(), provider.getToken());
        credentialsProvider.setLogins(logins);

        // refresh goes to the network, so it runs off the caller's thread, one new thread per
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    credentialsProvider.refresh();
                } catch (Exception e) {
                    failure = e;
                }
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read once so the null check and the call see the same handler; with none
                        // set, the result is dropped.
                        SignInResultsHandler handler = resultsHandler;
                        if (handler == null) {
                            return;
                        }
                        if (error == null) {
                            handler.onSuccess(provider);
                        } else {
                            handler.onError(provider, error);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Drops the logins, the identity id and the cached credentials.
     */
    public void signOut() {
        credentialsProvider.clear();
    }
}
