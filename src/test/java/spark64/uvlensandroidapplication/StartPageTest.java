/*
 * Covers the first launch of MainActivity on empty preferences and the upgrade of older stored
 * preferences. The first test keeps the tabs hidden while the start page asks for location
 * permission, shows an unknown-location alert if the user presses get started too early, takes a
 * place from the picker and then reveals Home. The second seeds integer answers under an older
 * version code and checks that setup leaves them as strings and the reminder as a boolean.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;
import static spark64.uvlensandroidapplication.TestSupport.withText;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import spark64.uvlensandroidapplication.Activities.MainActivity;

/** The first run, from the start page to Home, and the migration of older installs. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    @Test
    public void firstRunPicksStartPlaceThenShowsHome() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        View tabs = activity.findViewById(R.id.bottomNavigationView);
        // On a fresh install the bottom tabs stay hidden, the start page's location label exists,
        // and location permission is requested at once with code 10.
        assertEquals(View.GONE, tabs.getVisibility());
        assertNotNull(activity.findViewById(R.id.location_start));
        assertEquals(10, shadow.getLastRequestedPermission().requestCode);

        // Pressing get started without a place only raises the location-unknown alert, and the
        // tabs remain hidden.
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.get_started)).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNotNull(withText(alert.getWindow().getDecorView(), activity.getString(R.string.en_location_unknown)));
        assertEquals(View.GONE, tabs.getVisibility());

        withText(activity.getWindow().getDecorView(), activity.getString(R.string.change_location)).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // Request code 2 marks the start page's picker.
        assertEquals(2, picker.requestCode);
        TestSupport.pickPlace(activity, picker, "Auckland", "-36.85", "174.76");
        final TextView start = activity.findViewById(R.id.location_start);
        // This class uses no geocoder shadow, and the label is expected to show the picked name
        // "Auckland" exactly as given.
        idleUntil(() -> "Auckland".equals(start.getText().toString()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Auckland", prefs.getString("start_location", null));
        assertEquals(-36.85f, prefs.getFloat("start_latitude", 0), 1e-4);
        assertEquals(174.76f, prefs.getFloat("start_longitude", 0), 1e-4);

        // Now that a start place is stored, get started marks SetupDone, shows the tabs and loads
        // Home.
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.get_started)).performClick();
        idle();
        assertTrue(prefs.getBoolean("SetupDone", false));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertNotNull(activity.findViewById(R.id.homeOuterLayout));
    }

    @Test
    public void olderInstallGetsStringAnswersAndBooleanReminder() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Version code 200030 with integer answers; setup is expected to rewrite each as a string
        // and the reminder as a boolean.
        prefs.edit().putInt("uvlens_version_code", 200030).putInt("gender_quiz", 1).putInt("skin", 3)
                .putInt("water_resistance", -1).putInt("spf", 4).putInt("reminder", 0).commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("1", prefs.getString("gender_quiz", null));
        assertEquals("3", prefs.getString("skin", null));
        // A stored -1 for water resistance comes back as "0", while the other answers keep their
        // numbers as strings.
        assertEquals("0", prefs.getString("water_resistance", null));
        assertEquals("4", prefs.getString("spf", null));
        // Read with a default of true, so only a stored false passes.
        assertFalse(prefs.getBoolean("reminder", true));
    }
}
