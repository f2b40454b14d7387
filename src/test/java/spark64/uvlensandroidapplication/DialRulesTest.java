/*
 * Checks three areas: TimeManager's conversions and offsets, UVInterpreter's band names, and how
 * the app stores a forecast. The storage test takes one valid forecast from UVServer on a free
 * port and builds mutated copies. It serves those copies from a JDK HttpServer on TestSupport.PORT
 * and swaps the response body between launch and refresh through a shared array. It then reads the
 * uvLens_data_store preferences to see what was committed.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVDataManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/** The rules under the dial: TimeManager, the UV bands and the forecast parser's error paths. */
@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

    @Test
    public void timeManagerStampsFormatsAndIndexes() throws Exception {
        // The stamp must round-trip unchanged. A stamp with "PM" in the seconds field parses to
        // hour 15, which is 03 plus 12.
        Calendar stamp = TimeManager.convertStampToCalendar("2026-12-17T05:07:00");
        assertEquals("2026-12-17T05:07:00", TimeManager.convertCalendarToStamp(stamp));
        assertEquals(15, TimeManager.convertStampToCalendar("2026-12-17T03:15:PM").get(Calendar.HOUR_OF_DAY));

        // With a +13 h offset, 05:07 UTC is 18:07, shown as "6:07PM". 11:05 UTC becomes 00:05
        // local, shown as "12:05AM", and 23:05 UTC becomes 12:05, shown as "12:05PM". The format
        // uses a 12-hour clock with no leading zero and no space.
        TimeManager.setUTCOffset(13 * 3600000);
        assertEquals("6:07PM", TimeManager.formatTime(stamp));
        assertEquals("12:05AM", TimeManager.formatTime(TimeManager.convertStampToCalendar("2026-12-17T11:05:00")));
        assertEquals("12:05PM", TimeManager.formatTime(TimeManager.convertStampToCalendar("2026-12-16T23:05:00")));

        // Once the forecast time is anchored at the stamp, the test expects a dial offset of 24
        // for a time 25 hours later and -12 for a time 13 hours earlier.
        TimeManager.setForecastTime(stamp);
        Calendar later = TimeManager.addOffset(stamp, 25);
        assertEquals(24, TimeManager.getDialOffset(later));
        assertEquals(-12, TimeManager.getDialOffset(TimeManager.addOffset(stamp, -13)));

        // Local 06:00 is index 0 of the forecast arrays.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset is chosen so that the local hour is 06 right now; for example, 20:xx UTC
        // gives -14 h. Minutes still pass within the hour, so the index only has to fall in [0,
        // 1).
        TimeManager.setUTCOffset((6 - utc.get(Calendar.HOUR_OF_DAY)) * 3600000);
        float index = TimeManager.getDecimalIndex();
        assertTrue(index >= 0 && index < 1);
    }

    @Test
    public void uvBandsFollowTheIndex() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The expected band edges are 0.4 "No UV", 2.9 "Low", 3 "Moderate", 7.9 "High", 8 "Very
        // high" and 11 "Extreme", and a negative value gives "Error". These English strings come
        // from the app's resources.
        assertEquals("No UV", UVInterpreter.getUVLevel(0.4f, res));
        assertEquals("Low", UVInterpreter.getUVLevel(2.9f, res));
        assertEquals("Moderate", UVInterpreter.getUVLevel(3f, res));
        assertEquals("High", UVInterpreter.getUVLevel(7.9f, res));
        assertEquals("Very high", UVInterpreter.getUVLevel(8f, res));
        assertEquals("Extreme", UVInterpreter.getUVLevel(11f, res));
        assertEquals("Error", UVInterpreter.getUVLevel(-1f, res));
        // At UV 4, the icon list's size must equal the count returned by getHowManyIconsToDisplay.
        assertEquals(UVInterpreter.getProtectionIcons(4f, res).size(), UVInterpreter.getHowManyIconsToDisplay(4f));
    }

    @Test
    public void badForecastsCommitNothingAndNullBurnTimesKeepStoredOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UVServer real = new UVServer(0);
        real.start();
        JSONObject good = TestSupport.getFrom("http://127.0.0.1:" + real.getPort(),
                "/api/Forecast?longitude=174.76&latitude=-36.85&skinType=0&key=k");
        real.stop();

        // Each copy is parsed from good's text, so the mutations below never change good, which
        // stays the reference for the later asserts.
        JSONObject shortDay = new JSONObject(good.toString());
        // shortDay removes entry 24 from day 1's UVForecast, leaving one value fewer. nullBurn
        // keeps every UV value but sets BurntimeForecast to JSON null on both days.
        shortDay.getJSONArray("DailyForecasts").getJSONObject(1).getJSONArray("UVForecast").remove(24);
        JSONObject nullBurn = new JSONObject(good.toString());
        nullBurn.getJSONArray("DailyForecasts").getJSONObject(0).put("BurntimeForecast", JSONObject.NULL);
        nullBurn.getJSONArray("DailyForecasts").getJSONObject(1).put("BurntimeForecast", JSONObject.NULL);

        // The handler lambda reads body[0] on each request, so the test can swap the response
        // without restarting the server.
        final String[] body = {shortDay.toString()};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", TestSupport.PORT), 0);
        server.createContext("/api/Forecast", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            TestSupport.storeLocation(context, "Auckland", -36.85f, 174.76f);
            SharedPreferences store = context.getSharedPreferences("uvLens_data_store", Context.MODE_PRIVATE);
            // Both burn times are seeded to 42 so the null-burn refresh can show whether they are
            // kept. Key 48 is day 1's entry 24, from day * 24 + index = 24 + 24.
            store.edit().putFloat("uvlens_burntime_0", 42f).putFloat("uvlens_burntime_48", 42f).commit();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View failed = activity.findViewById(R.id.connectionFailed);
            // The short day must show connectionFailed and write neither uvlens_last_updated nor
            // any forecast value. With nothing stored and offset 0, getCurrentUVI is expected to
            // return -2.
            idleUntil(() -> failed.getVisibility() == View.VISIBLE);
            assertFalse(store.contains("uvlens_last_updated"));
            assertFalse(store.contains("uvlens_forecast_0"));
            TimeManager.setUTCOffset(0);
            assertEquals(-2f, new UVDataManager(context, "k").getCurrentUVI(), 0);

            body[0] = nullBurn.toString();
            // Refreshing with nullBurn must hide the failure view and commit StartTime and the UV
            // values, for example day 1's entry 24 under key 48. The burn times seeded at 42 must
            // stay.
            activity.findViewById(R.id.refreshButton).performClick();
            idleUntil(() -> failed.getVisibility() == View.GONE);
            assertEquals(good.getString("StartTime"), store.getString("uvlens_last_updated", null));
            assertEquals((float) good.getJSONArray("DailyForecasts").getJSONObject(1).getJSONArray("UVForecast").getDouble(24),
                    store.getFloat("uvlens_forecast_48", -1), 1e-4);
            assertEquals(42f, store.getFloat("uvlens_burntime_0", -1), 0);
            assertEquals(42f, store.getFloat("uvlens_burntime_48", -1), 0);
        } finally {
            // stop(0) closes the server without a delay, so TestSupport.PORT is released at once.
            server.stop(0);
        }
    }
}
