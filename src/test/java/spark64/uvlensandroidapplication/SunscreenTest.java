/*
 * Tests the sunscreen timer on My Skin's main page and the reminder that follows it, for a user
 * whose quiz is already answered. openMySkin seeds those answers and opens the tab, and
 * applySunscreen fills in the sunscreen page through MySkinTest.choose and saves it. After saving,
 * the stored expiry, the scheduled alarm with request code 3301, the countdown ring and the
 * broadcasts to both widget classes must all agree. Cancelling clears them. The second test fires
 * the alarm, presses the notification's button as a broadcast and checks that the timer restarts
 * and the notification clears.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import spark64.uvlensandroidapplication.Activities.AppWidget;
import spark64.uvlensandroidapplication.Activities.AppWidgetSmall;
import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.Services.NotificationReceiverService;
import weatherdata.UVServer;

/** Applying sunscreen on My Skin, and the reminder it schedules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RealViewAnimator.class)
public class SunscreenTest {

    @Test
    public void sunscreenCountsDownAndCancels() throws Exception {
        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            MainActivity activity = openMySkin();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            TextView burnTime = activity.findViewById(R.id.mySkinMainBurntime);
            idleUntil(() -> burnTime.getText().length() > 0);
            // The burn time before sunscreen is kept so that after cancelling the screen can be
            // checked against it.
            String uvBurnTime = burnTime.getText().toString();

            long before = System.currentTimeMillis();
            // SPF index 0 is factor 10, which should bring the low-SPF warning; water resistance
            // index 1 is expected to give 80 minutes, the ring's maximum.
            applySunscreen(activity, 0, 1, 2);
            CircleProgressBar ring = activity.findViewById(R.id.mySkinMainBurntimeCountdown);
            assertEquals(View.VISIBLE, ring.getVisibility());
            assertEquals(80, ring.getMax());
            assertEquals(activity.getString(R.string.low_spf_warning),
                    ((TextView) activity.findViewById(R.id.mySkinMainSunscreenMessage)).getText().toString());
            long expiry = prefs.getLong("sunscreen_time", -1);
            // The expiry must be 80 minutes (4,800,000 ms) after a moment between the two clock
            // reads taken around the save.
            assertTrue(expiry >= before + 80 * 60000 && expiry <= System.currentTimeMillis() + 80 * 60000);

            ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(3301, shadowOf(alarm.operation).getRequestCode());
            // The alarm fires at the stored expiry, within one second.
            assertEquals(expiry, alarm.triggerAtTime, 1000);

            List<String> widgets = new ArrayList<>();
            // Only SET_SUNSCREEN broadcasts carrying this exact expiry count, and both widget
            // classes must have received one.
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("uvlens.appwidget.SET_SUNSCREEN".equals(sent.getAction()) && sent.getLongExtra("sunscreen_time", 0) == expiry)
                    widgets.add(sent.getComponent().getClassName());
            assertTrue(widgets.contains(AppWidget.class.getName()) && widgets.contains(AppWidgetSmall.class.getName()));

            activity.findViewById(R.id.mySkinMainSunscreenCancelButton).performClick();
            idle();
            // Cancelling stores -1, removes the alarm, hides the ring and restores the earlier
            // burn time text.
            assertEquals(-1, prefs.getLong("sunscreen_time", 0));
            assertNull(alarms.peekNextScheduledAlarm());
            assertEquals(View.INVISIBLE, ring.getVisibility());
            assertEquals(uvBurnTime, burnTime.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void reminderNotificationReappliesSunscreen() throws Exception {
        // The notification service is created first, before any alarm is fired.
        Robolectric.buildService(NotificationReceiverService.class).create();
        MainActivity activity = openMySkin();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        applySunscreen(activity, 3, 1, 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        // Firing the alarm's pending intent must post notification 3301 with a single action
        // button.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(3301);
        assertNotNull(reminder);
        assertEquals(1, reminder.actions.length);

        long before = System.currentTimeMillis();
        // The system broadcasts the button's intent; the receiver then has no activity at hand.
        RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(reminder.actions[0].actionIntent).getSavedIntent());
        idle();
        // Reapplying restarts the 80-minute timer from now, reschedules the alarm at the new
        // expiry and removes the notification.
        assertTrue(prefs.getLong("sunscreen_time", 0) >= before + 80 * 60000);
        assertEquals(prefs.getLong("sunscreen_time", 0), alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        assertNull(shadowOf(notifications).getNotification(3301));
        boolean refreshed = false;
        // The widgets must be told the new expiry, so a SET_SUNSCREEN broadcast must carry the
        // stored time.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            refreshed |= "uvlens.appwidget.SET_SUNSCREEN".equals(sent.getAction())
                    && sent.getLongExtra("sunscreen_time", 0) == prefs.getLong("sunscreen_time", 0);
        assertTrue(refreshed);

        // On the second firing the notification's own content intent must open MainActivity.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        Intent open = shadowOf(shadowOf(notifications).getNotification(3301).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    /** A returning user whose quiz is done opens My Skin's main page. */
    private static MainActivity openMySkin() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeLocation(app, "Equator", 0f, TestSupport.noonLongitude());
        // Seeds the five quiz answers as strings, matching the skin-type-1 answers in MySkinTest,
        // and marks the start page done so the tab opens on the main page.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("completed_my_skin_start_page", true)
                .putString("gender_quiz", "0").putString("skin", "1").putString("hair", "1")
                .putString("eyes", "1").putString("freckles", "4").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.tab_my_skin).performClick();
        idle();
        return activity;
    }

    /**
     * Opens the sunscreen page, answers the SPF, water resistance and activity questions by index,
     * then saves with the toolbar button.
     */
    private static void applySunscreen(MainActivity activity, int spf, int waterResistance, int sport) {
        activity.findViewById(R.id.mySkinMainSunscreenActionButton).performClick();
        idle();
        PreferenceFragment page = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.mySkinSunscreenPrefsContainer);
        MySkinTest.choose(page, "spf", spf);
        MySkinTest.choose(page, "water_resistance", waterResistance);
        MySkinTest.choose(page, "activity", sport);
        activity.findViewById(R.id.mySkinSunscreenToolbarSet).performClick();
        idle();
    }
}
