// Stand-in for the Facebook Android SDK's GraphResponse: a Graph request's JSON answer, or its
// error (then the JSON is null).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest mRequest;
    private final JSONObject mJSONObject;
    private final FacebookRequestError mError;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        mRequest = request;
        mJSONObject = jsonObject;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public GraphRequest getRequest() {
        return mRequest;
    }

    @Override
    public String toString() {
        return "{Response: " + (mError != null ? mError : mJSONObject) + "}";
    }
}
