// Stand-in for the Facebook Android SDK's GameRequestContent: what a game request dialog sends.
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent {

    private String mTitle;
    private String mMessage;
    private String mData;
    private List<String> mRecipients;

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getData() {
        return mData;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }

    public static class Builder {
        private final GameRequestContent mContent = new GameRequestContent();

        public Builder setTitle(String title) {
            mContent.mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mContent.mMessage = message;
            return this;
        }

        public Builder setData(String data) {
            mContent.mData = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mContent.mRecipients = recipients;
            return this;
        }

        /**
         * Hands out the builder's own instance, so later setter calls change content already
         * built; the SDK's build makes a new object.
         */
        public GameRequestContent build() {
            return mContent;
        }
    }
}
