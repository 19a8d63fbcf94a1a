/*
 * Schedules local notifications as wake-up alarms that send broadcasts to
 * BBLocalNotificationReceiver, and cancels every one it scheduled. Each alarm gets its own request
 * code from a static counter starting at 1000000. The highest code handed out is saved in the
 * default preferences, so cancelNotifications can rebuild each matching PendingIntent after a
 * restart, and a new process can keep numbering from there.
 */
package ie.velnozo;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class BBLocalNotification {

    protected static final String TAG = BBLocalNotification.class.getSimpleName();

    /**
     * First code handed out and the low end of the range that cancelNotifications walks.
     */
    private static final int sInitialRequestCode = 1000000;

    /**
     * Next code to hand out. It rises by one per registration and drops back to the initial code
     * on cancel.
     */
    private static int sRequestCode = sInitialRequestCode;

    private static final String MAX_NOTIFICATION_REQUEST_CODE = "MAX_NOTIFICATION_REQUEST_CODE";

    private static BBLocalNotification sharedLocalNotificationImpl = new BBLocalNotification();
    private static final int REQUEST_CODE = 347220394;

    public static void registerNotification(String message, String title, float time)
    {
        sharedLocalNotificationImpl.instanceRegisterNotification(message, title, time);
    }

    public static void cancelNotifications()
    {
        final Context context = Cocos2dxHelper.getContext();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // With no saved value, the range is just the initial code, so the loop below still runs
        // once.
        int nMaxNotificationRequestCode = sharedPreferences.getInt(MAX_NOTIFICATION_REQUEST_CODE, sInitialRequestCode);

        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This clears notifications already on screen. The loop below stops alarms that have not
        // fired yet.
        nMgr.cancelAll();

        // Extras are left off because PendingIntent matching ignores them. The receiver class plus
        // each request code is enough to find the scheduled alarm.
        Intent localNotificationIntent = new Intent(context, BBLocalNotificationReceiver.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // For example, after four registrations the saved maximum is 1000003, so codes 1000000 to
        // 1000003 are cancelled.
        for (int i = sInitialRequestCode; i <= nMaxNotificationRequestCode; i++)
        {
            PendingIntent pi = PendingIntent.getBroadcast(context, i, localNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pi);
        }

        // The counter is reset and the saved maximum removed, so the next registration starts
        // again at 1000000.
        sRequestCode = sInitialRequestCode;
        editor.remove(MAX_NOTIFICATION_REQUEST_CODE);
        editor.commit();
    }

    private void instanceRegisterNotification(String message, String title, float time)
    {

        Log.i(TAG, "instanceRegisterNotification, message = " + message + ", time = " + time);

        final Context context = Cocos2dxHelper.getContext();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A new process starts the counter at the initial code again, so it continues after the
        // highest code saved instead of reusing the code of a pending alarm.
        if (sRequestCode == sInitialRequestCode && sharedPreferences.contains(MAX_NOTIFICATION_REQUEST_CODE))
        {
            sRequestCode = sharedPreferences.getInt(MAX_NOTIFICATION_REQUEST_CODE, sInitialRequestCode) + 1;
        }

        // The code is saved before the alarm is set, so a cancel made afterwards always covers it.
        editor.putInt(MAX_NOTIFICATION_REQUEST_CODE, sRequestCode);
        editor.commit();

        Intent localNotificationIntent = new Intent(context, BBLocalNotificationReceiver.class);
        localNotificationIntent.putExtra("title", title);
        localNotificationIntent.putExtra("message", message);
        // The receiver uses this code as the notification id, so alarms with different codes show
        // side by side instead of replacing each other.
        localNotificationIntent.putExtra("requestCode", sRequestCode);
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists for this code has its
        // extras replaced by the new title and message.
        PendingIntent pi = PendingIntent.getBroadcast(context,  sRequestCode, localNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fractions of a second are dropped, so 2.7 becomes 2000 ms.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (((long) time) * 1000), pi);

        // Incremented only after use, so the saved maximum always equals the last code scheduled.
        sRequestCode++;
    }
}
