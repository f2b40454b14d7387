/*
 * The first test launches with no server running, so the first fetch fails and connectionFailed is
 * shown. It then starts UVServer on TestSupport.PORT, clicks refresh, and compares the dial's
 * colour map, now label, safe times, temperature and weather icon with the same server's JSON. The
 * second test creates UVDialFragment through Fragment.instantiate with only an apiKey argument and
 * checks that it becomes active.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.quanoro.uvlensuicomponents.Fragments.UVDialFragment;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/** Home's dial fetches the forecast and weather from the server, and recovers after a failure. */
@RunWith(RobolectricTestRunner.class)
public class HomeDialTest {

    @Test
    public void dialShowsServerForecastAndWeather() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        float longitude = TestSupport.noonLongitude();
        TestSupport.storeLocation(context, "Equator", 0f, longitude);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View failed = activity.findViewById(R.id.connectionFailed);
        // The server starts only after launch, so the test proves that refresh recovers from the
        // earlier failure.
        idleUntil(() -> failed.getVisibility() == View.VISIBLE);

        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            activity.findViewById(R.id.refreshButton).performClick();
            TextView temperature = activity.findViewById(R.id.weather_temperature);
            idleUntil(() -> failed.getVisibility() == View.GONE && temperature.getText().length() > 0);

            String query = "?longitude=" + longitude + "&latitude=0.0&skinType=0&key=k";
            JSONObject forecast = TestSupport.get("/api/Forecast" + query);
            JSONObject weather = TestSupport.get("/api/CurrentConditions/Weather" + query);
            Resources res = activity.getResources();

            // Day d's value i goes to slot d * 24 + i, so two days of 25 values fill 49 slots. Day
            // 1's first value is written into slot 24 over day 0's last value.
            float[] uv = new float[49];
            for (int day = 0; day < 2; day++) {
                JSONArray values = forecast.getJSONArray("DailyForecasts").getJSONObject(day).getJSONArray("UVForecast");
                for (int i = 0; i < values.length(); i++) uv[day * 24 + i] = (float) values.getDouble(i);
            }
            // The dial is expected to show 13 hourly colours, from the offset through offset + 12;
            // for example, offset 6 covers slots 6 to 18.
            int offset = TimeManager.getDialOffset(TimeManager.getUTCTime());
            int[] colours = new int[13];
            for (int i = 0; i < 13; i++) colours[i] = UVInterpreter.getUVColor(uv[offset + i], res);
            assertArrayEquals(colours, (int[]) ReflectionHelpers.getField(activity.findViewById(R.id.dialGradient), "_colorMap"));

            View info = activity.findViewById(R.id.dialInfo);
            float now = TimeManager.getDecimalIndex();
            // The current UV is interpolated linearly between the neighbouring hours. For an index
            // of 3.25 it is uv[3] + (uv[4] - uv[3]) * 0.25.
            float uvNow = uv[(int) now] + (uv[(int) now + 1] - uv[(int) now]) * (now % 1);
            assertEquals(res.getString(com.quanoro.uvlensuicomponents.R.string.UVLens_now), ReflectionHelpers.getField(info, "_time"));
            assertEquals(UVInterpreter.getUVLevel(uvNow, res), ReflectionHelpers.getField(info, "_uvString"));

            JSONObject today = forecast.getJSONArray("DailyForecasts").getJSONObject(0);
            assertEquals(TimeManager.formatTime(TimeManager.convertStampToCalendar(today.getString("SafeBefore"))),
                    text(activity, R.id.safe_before_time) + text(activity, R.id.safe_before_ampm));
            assertEquals(TimeManager.formatTime(TimeManager.convertStampToCalendar(today.getString("SafeAfter"))),
                    text(activity, R.id.safe_after_time) + text(activity, R.id.safe_after_ampm));

            float celsius = (float) weather.getDouble("Temperature");
            // A whole-number temperature is shown without decimals, for example "25 °C". Otherwise
            // Float.toString is used, for example "25.5 °C".
            assertEquals((celsius % 1 == 0 ? "" + (int) celsius : Float.toString(celsius)) + " \u00B0C", temperature.getText().toString());
            ImageView icon = activity.findViewById(R.id.weather_icon);
            // The icon must be the drawable resource named "weather_" followed by the server's
            // Icon value.
            assertEquals(res.getIdentifier("weather_" + weather.getString("Icon"), "drawable", activity.getPackageName()),
                    shadowOf(icon.getDrawable()).getCreatedFromResId());

            // After the fahrenheit preference is committed, the "DATA RECEIVED" broadcast followed
            // by idle must switch the displayed unit to °F.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("temp_in_fahrenheit", true).commit();
            activity.sendBroadcast(new Intent("DATA RECEIVED"));
            TestSupport.idle();
            assertTrue(temperature.getText().toString().endsWith("\u00B0F"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dialRebuiltBySystemWorks() {
        TestSupport.storeLocation(RuntimeEnvironment.getApplication(), "Equator", 0f, TestSupport.noonLongitude());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("apiKey", "k");
        // Fragment.instantiate builds the fragment from its class name with only the argument
        // bundle. commitNow adds it at once, so isActive can be checked on the next line.
        UVDialFragment dial = (UVDialFragment) Fragment.instantiate(host, UVDialFragment.class.getName(), args);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, dial).commitNow();
        assertTrue(dial.isActive());
    }

    private static String text(MainActivity activity, int id) {
        // The safe-time checks join each time's digits view and AM/PM view before comparing with
        // formatTime.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
