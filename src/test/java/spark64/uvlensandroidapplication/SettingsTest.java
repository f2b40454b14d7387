/*
 * Exercises the Settings tab of a live MainActivity with the network country set to "nz" and a
 * local UV server running. The first test checks the temperature unit and UV-index switches on
 * Home, the view intents for four links, the about dialog's get-app button, the hidden sequence on
 * the about screen, and a language change that finishes and restarts the activity. The second
 * recreates the activity with settings open and checks that no stale settings page is left.
 * Settings are reached through openSettings and shownSettings, and preference taps go straight to
 * click listeners.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.app.Application;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/** The Settings tab's switches, languages, links, SkinVision dialog and hidden spin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RealViewAnimator.class)
public class SettingsTest {

    @Test
    public void settingsChangeHomeAndOpenPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("nz");
        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            TestSupport.storeLocation(app, "Auckland", -36.85f, 174.76f);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("completed_my_skin_start_page", true).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView temperature = activity.findViewById(R.id.weather_temperature);
            // Home must first show a Celsius temperature, so the later Fahrenheit check shows a
            // change rather than a default.
            idleUntil(() -> temperature.getText().toString().endsWith("C"));

            PreferenceFragment settings = openSettings(activity);
            ((SwitchPreference) settings.findPreference("temp_in_fahrenheit")).setChecked(true);
            SwitchPreference index = (SwitchPreference) settings.findPreference("show_uv_index");
            shadowOf(app).clearBroadcastIntents();
            // Broadcasts are cleared first so the widget refresh sent by the UV-index listener is
            // the first one recorded; the switch is set only if the listener accepts, as a real
            // tap would do.
            if (index.getOnPreferenceChangeListener().onPreferenceChange(index, true)) index.setChecked(true);
            assertEquals("uvlens.appwidget.REFRESH", shadowOf(app).getBroadcastIntents().get(0).getAction());
            activity.findViewById(R.id.tab_home).performClick();
            idle();
            idleUntil(() -> ((TextView) activity.findViewById(R.id.weather_temperature)).getText().toString().endsWith("\u00B0F"));
            // The reflected showUVIndex field on the dial view confirms that Home picked up the
            // switch after returning to the tab.
            assertEquals(true, ReflectionHelpers.getField(activity.findViewById(R.id.dialInfo), "showUVIndex"));

            settings = openSettings(activity);
            assertView(activity, settings, "faq_button", "https://www.sunindex.example/faq?ref=app");
            assertView(activity, settings, "tos_link", "https://www.sunindex.example/license.html");
            assertView(activity, settings, "privacy_pol_link", "https://www.sunindex.example/privacy.html");
            assertView(activity, settings, "contribute_button", "https://www.sunindex.example/supportus?ref=app");

            // Opening the dialog is a fragment transaction, so it runs before the fragment is
            // looked up by its tag.
            click(settings.findPreference("skinvision_link"));
            settings.getFragmentManager().executePendingTransactions();
            DialogFragment about = (DialogFragment) settings.getFragmentManager().findFragmentByTag("skinvision_settings");
            about.getView().findViewById(R.id.aboutSkinVisionGetAppButton).performClick();
            assertEquals(activity.getString(R.string.skinvision_deeplink_settings),
                    shadowOf(activity).getNextStartedActivity().getData().toString());
            about.dismiss();
            idle();

            // Seven taps on the version, then terms, then privacy: the about screen spins instead.
            PreferenceScreen aboutScreen = (PreferenceScreen) settings.findPreference("about");
            // The nested about screen is opened by invoking its private onClick, and focus is
            // given to its dialog before the taps.
            ReflectionHelpers.callInstanceMethod(aboutScreen, "onClick");
            idle();
            aboutScreen.getDialog().getWindow().getDecorView().requestFocus();
            // After this sequence neither link starts an activity; a toast is shown instead.
            for (int i = 0; i < 7; i++) click(settings.findPreference("version"));
            click(settings.findPreference("tos_link"));
            click(settings.findPreference("privacy_pol_link"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(ShadowToast.showedToast("OH NO, WHAT HAVE YOU DONE"));
            aboutScreen.getDialog().dismiss();

            // English stores "en"; German stores "de", finishes the activity and starts a
            // replacement.
            click(settings.findPreference("lang_en-us"));
            assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
            click(settings.findPreference("lang_de"));
            assertEquals("de", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
            assertTrue(activity.isFinishing());
            Intent restart = shadowOf(activity).getNextStartedActivity();
            // The restart intent is used to build a fresh activity, whose configuration's first
            // locale must be German.
            MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            server.stop();
        }
    }

    @Test
    public void rotationLeavesNoStraySettingsPage() {
        TestSupport.storeLocation(RuntimeEnvironment.getApplication(), "Auckland", -36.85f, 174.76f);
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        openSettings(launch.get());
        // After recreation the activity's own fragment manager holds no settings page, yet opening
        // the tab again still yields a working page with login_button.
        MainActivity rotated = launch.recreate().get();
        idle();
        assertNull(rotated.getFragmentManager().findFragmentById(R.id.settingsFragmentContent));
        assertNotNull(openSettings(rotated).findPreference("login_button"));
    }

    /**
     * Taps the Settings tab, idles, runs pending transactions so the outer fragment is attached,
     * then fetches the inner page.
     */
    static PreferenceFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.tab_settings).performClick();
        idle();
        activity.getFragmentManager().executePendingTransactions();
        return shownSettings(activity);
    }

    /** The settings page inside the Settings tab's outer fragment. */
    static PreferenceFragment shownSettings(MainActivity activity) {
        // The settings page lives in the child fragment manager of whatever fragment is in
        // contentContainer, so that manager's pending transactions are run before the lookup.
        FragmentManager inner = activity.getFragmentManager().findFragmentById(R.id.contentContainer).getChildFragmentManager();
        inner.executePendingTransactions();
        return (PreferenceFragment) inner.findFragmentById(R.id.settingsFragmentContent);
    }

    /** What a tap on the entry does. */
    static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    /**
     * A link tap must start exactly an ACTION_VIEW intent whose data equals the given address.
     */
    private static void assertView(MainActivity activity, PreferenceFragment settings, String key, String address) {
        click(settings.findPreference(key));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(address, started.getData().toString());
    }
}
