/*
 * Drives the home screen's location sheet and the first-run auto-location path through a live
 * MainActivity under Robolectric, with the geocoder replaced by the fixed shadow named in the
 * class config. The first test starts a local UV server, stores Auckland, then changes place
 * through the picker, cancels the sheet, turns on auto location, feeds a GPS fix and turns it off
 * again. Each step is checked against the location label, the default preferences and the forecast
 * latitude in the separate data store. The second test plants a last known fix before setup so the
 * start page fills itself in.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;
import static spark64.uvlensandroidapplication.TestSupport.withText;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;


import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/** The location sheet, the place picker and automatic location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class LocationTest {
    /**
     * Both location permissions; the same array is granted to the application and echoed to the
     * activity's permission callback with two grant codes, so the two calls agree.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void sheetPicksPlacesAndFollowsFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server must be running before the activity is built so its first forecast request is
        // answered; the finally block stops it even when an assertion fails.
        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            TestSupport.storeLocation(app, "Auckland", -36.85f, 174.76f);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // A private store apart from the default preferences; forecastLatitude is read from it
            // with a default of 0, so a zero means no forecast has been written yet.
            SharedPreferences dial = app.getSharedPreferences("uvLens_data_store", Context.MODE_PRIVATE);
            TextView label = activity.findViewById(R.id.location);
            // The initial Auckland forecast is waited for first, so the later latitude checks can
            // only pass once a new forecast for the new place is stored.
            idleUntil(() -> dial.getFloat("forecastLatitude", 0) != 0);

            // Change location: the picked place gets its geocoded name.
            Dialog sheet = openSheet(activity, label);
            assertTrue(withText(sheet.getWindow().getDecorView(), "Enable Auto Location") != null);
            withText(sheet.getWindow().getDecorView(), activity.getString(R.string.change_location)).performClick();
            // Request code 1 is the sheet's picker; the start page's picker uses 2, as
            // StartPageTest asserts.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(1, picker.requestCode);
            // The geocoder answer is set before the pick, so the label must show the geocoded
            // "Wellington, New Zealand" rather than the picked "Wellington Central".
            TestSupport.geocodeTo("Wellington", "New Zealand", "NZ");
            TestSupport.pickPlace(activity, picker, "Wellington Central", "-41.29", "174.78");
            // Both conditions must hold together: for example -41.29f + 41.29f is within 1e-3 of 0
            // only after the Wellington forecast is stored.
            idleUntil(() -> "Wellington, New Zealand".equals(label.getText().toString())
                    && Math.abs(dial.getFloat("forecastLatitude", 0) + 41.29f) < 1e-3);
            assertEquals("Wellington, New Zealand", prefs.getString("location", null));
            assertEquals(174.78f, prefs.getFloat("longitude", 0), 1e-4);

            sheet = openSheet(activity, label);
            // Cancel must close the sheet without changing anything, which the isShowing check
            // after idle confirms.
            withText(sheet.getWindow().getDecorView(), activity.getString(R.string.cancel)).performClick();
            idle();
            assertFalse(sheet.isShowing());

            // Enable Auto Location: first it asks for permission, then it follows the fixes.
            withText(openSheet(activity, label).getWindow().getDecorView(), "Enable Auto Location").performClick();
            // The toggle does not switch on at once; it first asks for permission with request
            // code 10.
            assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(LOCATION);
            // The callback is invoked by hand after the grant, and only after it does
            // auto_location_active read true.
            activity.onRequestPermissionsResult(10, LOCATION,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            idle();
            assertTrue(prefs.getBoolean("auto_location_active", false));

            // With the geocoder returning nothing for the fix, the label is expected to fall back
            // to the current_location string instead of a place name.
            TestSupport.geocodeTo(null, null, null);
            Location fix = TestSupport.fix(-45.87, 170.50);
            ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
            // The fix goes through the shadow location manager, so it reaches whatever listener
            // the activity registered once auto location was on.
            locationManager.simulateLocation(fix);
            String current = activity.getString(R.string.current_location);
            idleUntil(() -> current.equals(label.getText().toString())
                    && Math.abs(dial.getFloat("forecastLatitude", 0) + 45.87f) < 1e-3);
            assertEquals(-45.87f, prefs.getFloat("latitude", 0), 1e-4);

            // The same sheet now offers "Disable Auto Location", and the flag is read with a
            // default of true so a missing key would fail.
            withText(openSheet(activity, label).getWindow().getDecorView(), "Disable Auto Location").performClick();
            idle();
            assertFalse(prefs.getBoolean("auto_location_active", true));
        } finally {
            server.stop();
        }
    }

    @Test
    public void fixBeforeSetupFillsStartLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        Location fix = TestSupport.fix(-36.85, 174.76);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        TestSupport.geocodeTo("Auckland", "New Zealand", "NZ");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView start = activity.findViewById(R.id.location_start);
        idleUntil(() -> "Auckland, New Zealand".equals(start.getText().toString()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The start place counts as set, and its latitude is the fix's -36.85 within 1e-4.
        assertTrue(prefs.getBoolean("start_location_set", false));
        assertEquals(-36.85f, prefs.getFloat("start_latitude", 0), 1e-4);
    }

    /**
     * Clicks the label, runs pending fragment transactions so the sheet attaches, idles, and
     * returns the newest dialog, which is taken to be the sheet.
     */
    private static Dialog openSheet(MainActivity activity, TextView label) {
        label.performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
