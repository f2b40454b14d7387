/*
 * Each test sets one country source and launches MainActivity as a returning user. The sources are
 * the telephony network ISO, a last known GPS location resolved through the FixedGeocoder shadow,
 * and the device locale. Each test then checks the stored "country" preference and whether
 * SkinVision appears, both as My Skin's bar and as the settings' skinvision_link. The stored form
 * depends on the source: "us" from the network, "nz" from the geocoded code, and the display name
 * "United States" from the locale. SkinVision is hidden for the US values and shown for "nz".
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import spark64.uvlensandroidapplication.Activities.MainActivity;

/** The country decides whether My Skin and Settings offer SkinVision. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class CountryTest {

    @Test
    public void usNetworkHidesSkinVision() {
        Application app = RuntimeEnvironment.getApplication();
        // The network ISO is set before launch and read during it, so "country" is checked right
        // after launch with no waiting.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        MainActivity activity = launchReturningUser(app);
        assertEquals("us", PreferenceManager.getDefaultSharedPreferences(app).getString("country", null));

        assertEquals(View.GONE, skinVisionBar(activity).getVisibility());
        assertNull(settings(activity).findPreference("skinvision_link"));
    }

    @Test
    public void lastFixCountryShowsSkinVision() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location permission is granted so that the last known location can be read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = TestSupport.fix(-36.85, 174.76);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The geocoder answers with the upper-case code "NZ", which is stored as "nz". This lookup
        // finishes later than launch, so the test waits on the preference.
        TestSupport.geocodeTo("Auckland", "New Zealand", "NZ");

        MainActivity activity = launchReturningUser(app);
        idleUntil(() -> "nz".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("country", null)));

        assertEquals(View.VISIBLE, skinVisionBar(activity).getVisibility());
        // The info button opens a DialogFragment tagged "skinvision_my_skin". Pending transactions
        // are executed so that findFragmentByTag can find it.
        activity.findViewById(R.id.mySkinMainSkinVisionInfoButton).performClick();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment about = (DialogFragment) activity.getFragmentManager().findFragmentByTag("skinvision_my_skin");
        // The check-skin button must start an activity whose data URI equals the
        // skinvision_deeplink_my_skin string.
        about.getView().findViewById(R.id.aboutSkinVisionCheckSkinButton).performClick();
        assertEquals(activity.getString(R.string.skinvision_deeplink_my_skin),
                shadowOf(activity).getNextStartedActivity().getData().toString());
        about.dismiss();
        assertNotNull(settings(activity).findPreference("skinvision_link"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void deviceLocaleGivesCountryWithoutNetworkOrFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity activity = launchReturningUser(app);
        idleUntil(() -> "United States".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("country", null)));

        assertEquals(View.GONE, skinVisionBar(activity).getVisibility());
        assertNull(settings(activity).findPreference("skinvision_link"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void fixAtSeaGivesTheDeviceLocaleCountry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.fix(-30, -140));
        // The geocoder gives no country code here, only a place name. The country falls back to
        // the en-US locale's "United States".
        TestSupport.geocodeTo(null, "Pacific Ocean", null);

        launchReturningUser(app);
        idleUntil(() -> "United States".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("country", null)));
    }

    private static MainActivity launchReturningUser(Application app) {
        TestSupport.storeLocation(app, "Auckland", -36.85f, 174.76f);
        // Marking the My Skin start page as done makes the tab open on the main page that holds
        // the SkinVision layout.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("completed_my_skin_start_page", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View skinVisionBar(MainActivity activity) {
        // This helper switches to the My Skin tab as a side effect, so callers read the bar's
        // visibility after the tab change.
        activity.findViewById(R.id.tab_my_skin).performClick();
        idle();
        return activity.findViewById(R.id.mySkinMainSkinVisionLayout);
    }

    private static PreferenceFragment settings(MainActivity activity) {
        // Settings are opened after the My Skin checks in every test that uses both.
        return SettingsTest.openSettings(activity);
    }
}
