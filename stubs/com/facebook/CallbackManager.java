// Stand-in for the Facebook Android SDK's CallbackManager: hands an activity result to the
// callback last registered for its request code. An "error" extra gives onError, a code other
// than RESULT_OK onCancel, else the registrant's reader makes the result (or throws: onError).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, BiConsumer<Integer, Intent>> mHandlers = new HashMap<>();

    public <R> void registerCallback(int requestCode, FacebookCallback<R> callback, Function<Intent, R> reader) {
        mHandlers.put(requestCode, (resultCode, data) -> {
            Intent intent = data == null ? new Intent() : data;
            String error = intent.getStringExtra("error");
            R result = null;
            try {
                result = error == null && resultCode == Activity.RESULT_OK ? reader.apply(intent) : null;
            } catch (FacebookException e) {
                error = e.getMessage();
            }
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else {
                callback.onSuccess(result);
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> handler = mHandlers.get(requestCode);
        if (handler != null) {
            handler.accept(resultCode, data);
        }
        return handler != null;
    }
}
