// Stand-in for the Facebook Android SDK's LoginManager: starts com.facebook.FacebookActivity for
// result; the result, back through the CallbackManager, makes its token current. The intents and
// extras are listed in FacebookActivity.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            if (data.getStringExtra("access_token") == null) {
                throw new FacebookException("No access token in the result");
            }
            ArrayList<String> permissions = data.getStringArrayListExtra("permissions");
            AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
                    permissions == null ? new ArrayList<>() : permissions, data.getLongExtra("expires", Long.MAX_VALUE)));
            return new LoginResult();
        });
    }

    /**
     * No check is made on the permissions here, unlike the SDK, which throws a FacebookException
     * when a publish or manage permission is asked for in a read login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction("com.facebook.LOGIN");
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the current token is cleared; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
