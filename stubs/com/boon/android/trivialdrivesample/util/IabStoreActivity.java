// Stand-in for the Play store's purchase screen: the user pays (RESULT_OK) only for a store product a
// test's own call set paid (IabHelper.setPaid); otherwise the screen closes unpaid (RESULT_CANCELED).
package com.boon.android.trivialdrivesample.util;

import android.app.Activity;
import android.os.Bundle;

public class IabStoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(IabHelper.pays(getIntent().getStringExtra(IabHelper.EXTRA_SKU)) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
