// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: the engine and the game's native code are
// not rebuilt here, so this is a plain Activity that loads no native library and draws nothing.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
