/*
 * Robolectric tests of the app's configuration, keychain, local-notification and GPU helpers, each
 * run after AppActivity has been built so its onCreate has passed the activity to the helpers.
 * Each test checks one helper through its static calls: country lookup, install id and UUIDs, key
 * storage, the schedule-fire-cancel cycle of notifications, and the mapping of GPU model names to
 * performance categories.
 */
package ie.velnozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import ie.velnozo.puzzlegods.AppActivity;
import ie.velnozo.puzzlegods.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    private AppActivity activity;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so every helper has been
        // started before a test runs.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryFromSimThenLocale() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country is used first and upper-cased, "ie" giving "IE"; when it is empty the
        // locale country from the fr-rFR qualifier is used.
        shadowOf(tm).setSimCountryIso("ie");
        assertEquals("IE", BBAppConfigurationImpl.getCountry());
        shadowOf(tm).setSimCountryIso("");
        assertEquals("FR", BBAppConfigurationImpl.getCountry()); // two letters, like the SIM's
    }

    @Test
    public void installIdAndUuids() throws Exception {
        // The install id does not change between calls.
        assertEquals(BBAppConfigurationImpl.getInstallId(), BBAppConfigurationImpl.getInstallId());
        String random = BBAppConfigurationImpl.getRandomUUID();
        assertEquals(random.toUpperCase(), random);
        // getRandomUUID gives upper-case text and a new value on each call.
        assertNotEquals(random, BBAppConfigurationImpl.getRandomUUID());

        String[] found = new String[2];
        // Off the main thread getUUID answers the upper-cased advertising id; AdvertisingIdClient
        // must not be called on the main thread, so both reads run here.
        Thread background = new Thread(() -> {
            found[0] = BBAppConfigurationImpl.getUUID();
            found[1] = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        });
        background.start();
        background.join(5000);
        assertEquals(found[1].toUpperCase(), found[0]);
        // On the main thread getUUID answers a fresh random upper-case id on each call instead of
        // the advertising id.
        String onMain = BBAppConfigurationImpl.getUUID();
        assertEquals(onMain.toUpperCase(), onMain);
        assertNotEquals(found[0], onMain);
        assertNotEquals(onMain, BBAppConfigurationImpl.getUUID());
    }

    @Test
    public void keychainSetGetRemove() {
        // A missing key reads as the empty string, before setting and after removal.
        assertEquals("", BBKeychainImpl.getStringForKey("player"));
        assertTrue(BBKeychainImpl.setStringForKey("player", "p1"));
        assertEquals("p1", BBKeychainImpl.getStringForKey("player"));
        assertTrue(BBKeychainImpl.removeStringForKey("player"));
        assertEquals("", BBKeychainImpl.getStringForKey("player"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real BitmapFactory: an unknown resource decodes to null
    public void notificationsScheduleShowAndCancel() throws Exception {
        BBLocalNotification.cancelNotifications(); // the request code is static and outlives a test
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        long now = System.currentTimeMillis();
        BBLocalNotification.registerNotification("Lives are full", "Puzzle Gods", 60);
        BBLocalNotification.registerNotification("Come back", "Gods", 120);
        List<ScheduledAlarm> list = alarms.getScheduledAlarms();
        assertEquals(2, list.size());
        // Request codes start at 1000000 and go up by one per registration, in the order the
        // alarms were set.
        assertEquals(1000000, shadowOf(list.get(0).operation).getRequestCode());
        assertEquals(1000001, shadowOf(list.get(1).operation).getRequestCode());
        // The delay is in seconds: 60 becomes now plus 60000 ms, within 1000 ms of slack.
        assertEquals(now + 60000, list.get(0).getTriggerAtMs(), 1000);
        Field code = BBLocalNotification.class.getDeclaredField("sRequestCode");
        code.setAccessible(true);
        code.setInt(null, 1000000); // a new process: the class starts over, the saved codes remain
        BBLocalNotification.registerNotification("Later", "Gods", 180);
        assertEquals(3, alarms.getScheduledAlarms().size());
        // After the counter restarts at 1000000 the next code is 1000002, so codes still held from
        // earlier registrations are skipped, not reused.
        assertEquals(1000002, shadowOf(alarms.getScheduledAlarms().get(2).operation).getRequestCode());

        // Firing sends the broadcast; idling the main looper runs the receiver that posts the
        // notification.
        alarms.fireAlarm(list.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification's id is the alarm's request code.
        Notification n = shown.getNotification(1000000);
        assertEquals("Puzzle Gods", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lives are full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, shadowOf(n.contentIntent).getFlags());
        // The notification's channel must exist on the notification manager.
        assertNotNull(((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));

        BBLocalNotification.cancelNotifications();
        // Cancelling removes both the pending alarms and the notifications already shown.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shown.getAllNotifications().isEmpty());
        BBLocalNotification.registerNotification("Again", "Gods", 2592000f); // 30 days
        // With nothing held after cancelling, codes start again at 1000000.
        assertEquals(1000000, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
        // 2592000 s times 1000 is 2592000000 ms, above the int maximum of 2147483647, so the
        // trigger time must be computed as a long.
        assertEquals(now + 2592000000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 1000);
    }

    @Test
    public void gpuModelsCategorise() {
        String[][] cases = {
            {"Adreno (TM) 320", "Low"}, {"Adreno (TM) 330", "High"},
            {"PowerVR SGX 544MP", "Low"}, {"PowerVR Rogue GX6250", "Low"}, {"PowerVR Rogue GT7600", "High"},
            {"PowerVR Series 8XE", "High"}, {"PowerVR Rogue Han", "Low"}, {"PowerVR Rogue Hood", "Low"},
            {"Mali-G72", "High"}, {"Mali-T628", "Low"}, {"Mali-T760", "High"}, {"Vivante GC1000", "NotSet"}};
        for (String[] c : cases) {
            // The model name is the failure message, so a wrong category names the case that
            // failed.
            assertEquals(c[0], c[1], BBGPUPerformanceCategorisation.categoriseBasedOnGPUModel(c[0]).name());
        }
    }
}
