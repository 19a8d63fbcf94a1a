// Stand-in for the Facebook Android SDK's GraphRequest: answers from in-memory JSON nodes keyed by
// graph path ("me", "me/friends", "me/apprequests", an id) that a test or a try sets with put and
// remove. GET: a copy of the node, cut to the "fields" parameter if set (a list node, with
// "data", comes whole). DELETE: removes the node, answers {"success":true}. A missing node, or a
// token not current or expired: a FacebookRequestError. executeAsync answers on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final Map<String, JSONObject> sGraph = new ConcurrentHashMap<>();

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final boolean mDelete;
    private final Callback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mDelete = delete;
        mCallback = callback;
    }

    public static void put(String graphPath, JSONObject node) {
        sGraph.put(graphPath, node);
    }

    public static void remove(String graphPath) {
        sGraph.remove(graphPath);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, true, callback);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, false, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", false, response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", false, response -> {
            JSONObject object = response.getJSONObject();
            callback.onCompleted(object == null ? null : object.optJSONArray("data"), response);
        });
    }

    public static GraphResponse executeAndWait(GraphRequest request) {
        GraphResponse response = request.answer();
        request.deliver(response);
        return response;
    }

    public void executeAsync() {
        // Unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask and does its work
        // off the main thread, this one returns nothing and builds the answer on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> deliver(answer()));
    }

    public String getGraphPath() {
        return mGraphPath;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    void deliver(GraphResponse response) {
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
    }

    GraphResponse answer() {
        JSONObject node = sGraph.get(mGraphPath);
        String fields = mParameters.getString("fields");
        if (mAccessToken == null || mAccessToken != AccessToken.getCurrentAccessToken() || mAccessToken.isExpired()) {
            return new GraphResponse(this, null, new FacebookRequestError(190, "Access token is not current"));
        } else if (node == null) {
            return new GraphResponse(this, null, new FacebookRequestError(100, "No node at " + mGraphPath));
        } else if (mDelete) {
            sGraph.remove(mGraphPath);
            node = new JSONObject(Collections.singletonMap("success", true));
        }
        try {
            JSONObject answer = new JSONObject(node.toString());
            if (fields != null && !answer.has("data")) {
                JSONObject all = answer;
                answer = new JSONObject();
                for (String field : fields.split(",")) {
                    answer.putOpt(field, all.opt(field));
                }
            }
            return new GraphResponse(this, answer, null);
        } catch (JSONException e) {
            return new GraphResponse(this, null, new FacebookRequestError(100, e.toString()));
        }
    }
}
