// Stand-in for the Facebook Android SDK's FacebookRequestError: why a Graph request failed.
package com.facebook;

public class FacebookRequestError {

    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{errorCode: " + mErrorCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
