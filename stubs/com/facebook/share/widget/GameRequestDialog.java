// Stand-in for the Facebook Android SDK's GameRequestDialog: show starts
// com.facebook.FacebookActivity for result with the request (extras listed there); the result,
// back through the CallbackManager, reaches the callback registered on any GameRequestDialog.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    private static final int REQUEST_CODE = 0xface + 2;

    public static class Result {
    }

    public GameRequestDialog(Activity activity) {
    }

    public static void show(Activity activity, GameRequestContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction("com.facebook.GAME_REQUEST");
        intent.putExtra("title", content.getTitle()).putExtra("message", content.getMessage()).putExtra("data", content.getData());
        List<String> recipients = content.getRecipients();
        intent.putStringArrayListExtra("recipients", recipients == null ? null : new ArrayList<>(recipients));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result());
    }
}
