// Stand-in for the Facebook Android SDK's ShareDialog: show starts com.facebook.FacebookActivity
// with the link and quote (extras listed there); nothing comes back.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public enum Mode {
        AUTOMATIC
    }

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(ShareLinkContent content, Mode mode) {
        mActivity.startActivity(new Intent(mActivity, FacebookActivity.class).setAction("com.facebook.SHARE")
                .putExtra("link", content.getContentUrl()).putExtra("quote", content.getQuote()));
    }
}
