/*
 * Turns an alarm broadcast into a visible notification. It reads the title, message and request
 * code from the extras, builds a notification that opens the activity class held in sClass, and
 * posts it with the request code as its id. Icons come from the running GameActivity instance.
 */
package ie.velnozo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.lib.GameActivity;

public class BBLocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Must be set to an activity class before any alarm fires, because tapping the notification
     * launches this class.
     */
    public static Class sClass;

    protected static final String TAG = BBLocalNotificationReceiver.class.getSimpleName();

    private static final String CHANNEL_ID = "local_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "BBLocalNotificationReceiver::onReceive");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(context, sClass);
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP brings an
        // existing instance forward and closes any activities above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = intent.getExtras();
        String title = bundle.getString("title");
        String message = bundle.getString("message");
        // If the extra is absent, getInt gives 0.
        int requestCode = bundle.getInt("requestCode");

        Log.i(TAG, "Message = " + message + ", Title = " + title);

        // Every notification uses request code 0 and the same target, so they all share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes that shared PendingIntent each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android 8.0 a notification is shown only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves the user's settings for it unchanged,
            // so this runs on every broadcast.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setBackground(BitmapFactory.decodeResource(context.getResources(), GameActivity.sharedInstance().getWearableBackgroundResource()));

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(GameActivity.sharedInstance().getNotificationResource())
                .setContentTitle(title).setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .extend(wearableExtender)
                .getNotification();
        // A later notification with the same request code replaces this one instead of adding a
        // second.
        notificationManager.notify(requestCode, notification);
    }
}
