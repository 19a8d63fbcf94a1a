/*
 * Launches AppActivity once and checks what its setup leaves in place: the shared game activity
 * instance, immersive full-screen flags, a connectivity receiver, an audio focus request, two
 * progress bars in the content view, the notification receiver's activity class and icon, and the
 * version code and name.
 */
package ie.velnozo.puzzlegods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ie.velnozo.BBLocalNotificationReceiver;

import org.cocos2dx.lib.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityLaunchTest {

    @Test
    public void launchRunsGameActivitySetupAndWiring() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertEquals(activity, GameActivity.sharedInstance());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Each flag is masked out and compared on its own, so other visibility flags may also be
        // set.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        Application app = RuntimeEnvironment.getApplication();
        // Checked on the application's registered receivers, so a receiver registered through the
        // application context counts.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds exactly two children, and both must be ProgressBar.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ProgressBar);
        assertTrue(content.getChildAt(1) instanceof ProgressBar);

        // Launching sets the receiver's static sClass to this activity class.
        assertEquals(AppActivity.class, BBLocalNotificationReceiver.sClass);
        assertEquals(R.drawable.notification_icon, activity.getNotificationResource());
        assertEquals(1408, GameActivity.static_getVersionCode());
        assertEquals("1.4.8", GameActivity.static_getVersionName());
    }
}
