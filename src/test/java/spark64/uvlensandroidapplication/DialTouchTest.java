/*
 * Runs UVServer on TestSupport.PORT and stores an equator location at a longitude from
 * noonLongitude, then launches MainActivity and waits for the warning and temperature text. It
 * then drives the circular slider with synthetic touches and the seek bar with D-pad key presses.
 * After each step it checks dialInfo's private _time and _uvString through reflection, along with
 * Home's labels.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quanoro.uvlensuicomponents.Fragments.UVDialFragment;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/** Dragging the thumb and moving the seek bar change what the dial and Home show. */
@RunWith(RobolectricTestRunner.class)
public class DialTouchTest {

    @Test
    public void dragAndSeekBarChangeTimeAndLabels() throws Exception {
        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            float longitude = TestSupport.noonLongitude();
            TestSupport.storeLocation(RuntimeEnvironment.getApplication(), "Equator", 0f, longitude);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView warning = activity.findViewById(R.id.warning_label);
            idleUntil(() -> warning.getText().length() > 0
                    && ((TextView) activity.findViewById(R.id.weather_temperature)).getText().length() > 0);
            Resources res = activity.getResources();
            JSONObject today = TestSupport.get("/api/Forecast?longitude=" + longitude + "&latitude=0.0&skinType=0&key=k")
                    .getJSONArray("DailyForecasts").getJSONObject(0);

            // The thumb rests on the live marker, near 12 o'clock at local noon; drag it to 3 o'clock.
            View slider = activity.findViewById(R.id.circularSlider);
            View info = activity.findViewById(R.id.dialInfo);
            // Touches are placed at 40% of the width from the centre. Screen y grows downward, so
            // the sine is subtracted to turn a dial angle into a touch point.
            float cx = slider.getWidth() / 2f, cy = slider.getHeight() / 2f, r = slider.getWidth() * 0.4f;
            double live = TimeManager.getAngleForTime(TimeManager.getUTCTime());
            touch(slider, MotionEvent.ACTION_DOWN, cx + r * (float) Math.cos(live), cy - r * (float) Math.sin(live));
            // Pressing at the live angle grabs the thumb without moving it in time, so the label
            // still reads UVLens_now.
            assertEquals(res.getString(com.quanoro.uvlensuicomponents.R.string.UVLens_now), ReflectionHelpers.getField(info, "_time"));
            // The point (cx + r, cy) is angle 0, the 3 o'clock position, and it gives "3:00PM".
            // Its UV comes from UVForecast index 9, because index 0 is 06:00 and 6 + 9 = 15.
            touch(slider, MotionEvent.ACTION_MOVE, cx + r, cy);
            touch(slider, MotionEvent.ACTION_UP, cx + r, cy);
            assertEquals("3:00PM", ReflectionHelpers.getField(info, "_time"));
            float uvAtThree = (float) today.getJSONArray("UVForecast").getDouble(9);
            assertEquals(UVInterpreter.getUVLevel(uvAtThree, res), ReflectionHelpers.getField(info, "_uvString"));

            SeekBar seekBar = activity.findViewById(R.id.seekBar);
            UVDialFragment dial = (UVDialFragment) activity.getFragmentManager().findFragmentById(R.id.container);
            // At offset 0 the warning reads take_care_today.
            assertEquals(activity.getString(R.string.take_care_today), warning.getText().toString());

            // Each D-pad step moves the offset by 12 hours. At 12 the labels switch to you_are and
            // safe_tonight, and at 24 they switch to take_care_tomorrow and the today/tomorrow day
            // labels.
            step(seekBar);
            assertEquals(12, dial.getTimeOffset());
            assertEquals(activity.getString(R.string.you_are), warning.getText().toString());
            assertEquals(activity.getString(R.string.safe_tonight), ((TextView) activity.findViewById(R.id.safe_before_time)).getText().toString());

            step(seekBar);
            assertEquals(24, dial.getTimeOffset());
            assertEquals(activity.getString(R.string.take_care_tomorrow), warning.getText().toString());
            assertEquals(activity.getString(R.string.today), ((TextView) activity.findViewById(R.id.todayText)).getText().toString());
            assertEquals(activity.getString(R.string.tomorrow), ((TextView) activity.findViewById(R.id.tomorrowText)).getText().toString());
        } finally {
            server.stop();
        }
    }

    private static void step(SeekBar seekBar) {
        // The key goes straight to the seek bar's onKeyDown, without focus handling. Idling
        // afterwards lets the listeners update the labels before they are read.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        TestSupport.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes the event from a pool with meta state 0. It is recycled only
        // after dispatchTouchEvent returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
