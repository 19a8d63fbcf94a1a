// Stand-in for the Facebook Android SDK's ShareLinkContent: a link and a quote to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    private Uri mContentUrl;
    private String mQuote;

    public Uri getContentUrl() {
        return mContentUrl;
    }

    public String getQuote() {
        return mQuote;
    }

    public static class Builder {
        private final ShareLinkContent mContent = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            mContent.mContentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            mContent.mQuote = quote;
            return this;
        }

        /**
         * Returns the builder's own instance, unlike the SDK, which builds a new object.
         */
        public ShareLinkContent build() {
            return mContent;
        }
    }
}
