// Stand-in for the Cocos2d-x engine's Cocos2dxHelper: only the members the project calls, each
// computed from the device. The main looper stands for the engine's GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

public class Cocos2dxHelper {

    private static Activity sActivity;
    private static final Handler sGLThread = new Handler(Looper.getMainLooper());

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Context getContext() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        sGLThread.post(runnable);
    }

    /**
     * The larger of the screen's horizontal and vertical densities, in dots per inch.
     */
    public static float getMaxDPIValue() {
        DisplayMetrics metrics = sActivity.getResources().getDisplayMetrics();
        return Math.max(metrics.xdpi, metrics.ydpi);
    }

    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("KF");
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            sActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
