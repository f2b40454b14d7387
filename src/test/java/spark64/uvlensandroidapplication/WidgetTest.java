/*
 * Runs the same scenario against both widget providers, in an order where each step builds on the
 * preferences the one before left. A local UVServer on TestSupport.PORT answers the forecast
 * requests, and FixedGeocoder's shared address list answers the place-name lookups. The scenario
 * has these steps: place two widgets and check the refresh alarm; wait for the first background
 * update; refresh and compare against the server's own forecast; set a sunscreen time; switch to
 * automatic location with a simulated GPS fix; toggle automatic location and check that a later
 * fix is ignored; disable the provider and check the alarm is cancelled.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import spark64.uvlensandroidapplication.Activities.AppWidget;
import spark64.uvlensandroidapplication.Activities.AppWidgetSmall;
import weatherdata.UVServer;

/** Both home-screen widgets as the launcher places and refreshes them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.FixedGeocoder.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void largeWidgetShowsUvBurnTimeSunscreenAndPlace() throws Exception {
        // The large widget's burn-time text must match this pattern; the small widget uses just
        // "%d minutes".
        exercise(AppWidget.class, R.layout.app_widget, "Burn time %d minutes");
    }

    @Test
    public void smallWidgetShowsUvBurnTimeAndSunscreen() throws Exception {
        exercise(AppWidgetSmall.class, R.layout.app_widget_small, "%d minutes");
    }

    private void exercise(Class<? extends AppWidgetProvider> provider, int layout, String burnFormat) throws Exception {
        // Only the large layout has the UV level and place texts, so those checks depend on this
        // flag.
        boolean large = provider == AppWidget.class;
        // Started before any widget exists, so the first update can reach it; stopped in finally,
        // so the port is freed even when an assertion fails.
        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            // Example: at 09:xx UTC the offset is 3, giving longitude 45, where it is 12:xx local
            // time, so the forecast is read around local midday.
            float longitude = TestSupport.noonLongitude();
            SharedPreferences store = app.getSharedPreferences("uvLens_data_store", Context.MODE_PRIVATE);
            // These values must match the query at 268, so that the test fetches the same forecast
            // the widgets got.
            store.edit().putFloat("latitude", 0f).putFloat("longitude", longitude).putInt("skinType", 1).commit();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // Two instances of the provider, so the loop at 273 checks that every instance is
            // updated; ids[1] is used again for the sunscreen check.
            int[] ids = widgets.createWidgets(provider, layout, 2);
            idle();
            // Right after placement, with no place name in the default settings yet, the large
            // widget shows the open-app prompt in its UV text and the small one has no flame
            // image.
            if (large)
                assertEquals(app.getString(R.string.widget_open_app_location_text), text(widgets.getViewFor(ids[0]), R.id.widgetUVText));
            else
                assertNull(((ImageView) widgets.getViewFor(ids[0]).findViewById(R.id.widgetFlames)).getDrawable());
            assertTrue(refreshAlarmScheduled());

            // The first update runs in the background and writes this key when it finishes;
            // idleUntil keeps running the main looper until it appears, for up to ten seconds.
            idleUntil(() -> store.contains("uvlens_last_updated"));
            // Set only now, so the refresh that follows is the one expected to show "Equator" at
            // 283.
            prefs.edit().putString("location", "Equator").commit();
            broadcast(provider, "uvlens.appwidget.REFRESH");
            JSONObject today = TestSupport.get("/api/Forecast?longitude=" + longitude + "&latitude=0.0&skinType=1&key=k")
                    .getJSONArray("DailyForecasts").getJSONObject(0);
            // Fractional hour index of the current time; at() interpolates the hourly arrays at
            // this index.
            float index = TimeManager.getDecimalIndex();
            int uvi = (int) at(today.getJSONArray("UVForecast"), index);
            int burn = (int) at(today.getJSONArray("BurntimeForecast"), index);
            for (int id : ids) {
                View view = widgets.getViewFor(id);
                assertEquals(View.VISIBLE, view.findViewById(R.id.widgetFlames).getVisibility());
                String burnText = text(view, R.id.widgetBurnTime);
                // Allows one minute either way around the test's own truncated value, because the
                // test computes it at a slightly different instant from the widget.
                assertTrue(burnText, burnText.equals(String.format(burnFormat, burn)) || burnText.equals(String.format(burnFormat, burn + 1))
                        || burnText.equals(String.format(burnFormat, burn - 1)));
                if (large) {
                    TextView level = view.findViewById(R.id.widgetUVText);
                    // Expected level text and colour come from the same UVInterpreter the app
                    // uses, with the same truncated index.
                    assertEquals(UVInterpreter.getUVLevel(uvi, app.getResources()), level.getText().toString());
                    assertEquals(UVInterpreter.getUVColor(uvi, app.getResources()), level.getCurrentTextColor());
                    assertEquals("Equator", text(view, R.id.widgetLocationText));
                }
            }

            // Sunscreen applied until 150 minutes from now, which the widget should show as the
            // "plus" text with 3 hours; show_uv_index switches the widget to the index text
            // checked at 292.
            prefs.edit().putBoolean("show_uv_index", true).putLong("sunscreen_time", System.currentTimeMillis() + 150 * 60000).commit();
            Intent sunscreen = new Intent("uvlens.appwidget.SET_SUNSCREEN").setComponent(new ComponentName(app, provider));
            app.sendBroadcast(sunscreen.putExtra("sunscreen_time", prefs.getLong("sunscreen_time", 0)));
            idle();
            // Only the second instance is checked after the sunscreen broadcast.
            View view = widgets.getViewFor(ids[1]);
            assertEquals(app.getString(R.string.widget_index_start) + " " + uvi, text(view, R.id.widgetIndexText));
            assertEquals(app.getString(R.string.widget_burn_time_sunscreen_text_plus, 3,
                    app.getResources().getQuantityString(R.plurals.hour_plural, 3)), text(view, R.id.widgetBurnTime));

            // Permission and the setting are in place before the refresh, so the refresh starts
            // location updates and the fix simulated afterwards reaches them.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            prefs.edit().putBoolean("auto_location_active", true).commit();
            TestSupport.geocodeTo("Quito", "Ecuador", "EC");
            broadcast(provider, "uvlens.appwidget.REFRESH");
            Location fix = TestSupport.fix(-0.18, -78.47);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // The name comes from the geocoder answer; the latitude must then reach both the
            // default settings and the dial's store.
            idleUntil(() -> "Quito, Ecuador".equals(prefs.getString("location", null)));
            assertEquals(-0.18f, prefs.getFloat("latitude", 0), 1e-4);
            assertEquals(-0.18f, store.getFloat("latitude", 0), 1e-4);
            if (large) assertEquals("Quito, Ecuador", text(widgets.getViewFor(ids[0]), R.id.widgetLocationText));

            // Automatic location turned off again while the widget's new client is still connecting.
            AppWidgetProvider receiver = provider.newInstance();
            // Calls onReceive directly on one receiver, with the setting off, on, then off; the
            // last state is off.
            Intent refresh = new Intent("uvlens.appwidget.REFRESH");
            for (boolean auto : new boolean[]{false, true, false}) {
                prefs.edit().putBoolean("auto_location_active", auto).commit();
                receiver.onReceive(app, refresh);
            }
            // Runs whatever connection the "on" step posted, after automatic location was already
            // turned off again.
            idle();
            TestSupport.geocodeTo("Lima", "Peru", "PE");
            // If any location listener were still active, this fix and the Lima answer would
            // rename the stored place.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(TestSupport.fix(-12.05, -77.04));
            idle();
            assertEquals("Quito, Ecuador", prefs.getString("location", null));

            // Disabling the provider must cancel the refresh alarm that placing the widgets
            // scheduled.
            broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
            assertFalse(refreshAlarmScheduled());
        } finally {
            server.stop();
        }
    }

    /**
     * The refresh alarm is the one repeating every 120000 ms (two minutes) whose PendingIntent has
     * request code 712; any matching scheduled alarm counts.
     */
    private boolean refreshAlarmScheduled() {
        boolean refreshAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            refreshAlarm |= alarm.interval == 120000 && shadowOf(alarm.operation).getRequestCode() == 712;
        return refreshAlarm;
    }

    private void broadcast(Class<? extends AppWidgetProvider> provider, String action) {
        app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider)));
        idle();
    }

    /**
     * Linear interpolation between hours i and i+1. Example: index 12.25 with hourly[12]=8 and
     * hourly[13]=10 gives 8 + 2 × 0.25 = 8.5. i+1 must still be inside the array.
     */
    private static float at(JSONArray hourly, float index) throws Exception {
        int i = (int) index;
        return (float) (hourly.getDouble(i) + (hourly.getDouble(i + 1) - hourly.getDouble(i)) * (index % 1));
    }

    /**
     * Casts the found view to TextView, so the id must name a text view in the widget's layout.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
