/*
 * Runs the My Skin quiz end to end in a live MainActivity against a local UV server. The stored
 * location is latitude 0 at TestSupport.noonLongitude(). The test moves through the ViewAnimator's
 * pages (0 start, 2 quiz, 4 register, 1 main) and answers the quiz through each ListPreference's
 * change listener. It checks the summary, the character tint and the extra-questions toggle. The
 * main page's burn time and protection list are compared with values recomputed from the server's
 * own forecast for skin type 1. choose is shared with SunscreenTest, which answers the sunscreen
 * page the same way.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.idleUntil;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import weatherdata.UVServer;

/** The My Skin quiz, from the start page to the burn time of the resulting skin type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RealViewAnimator.class)
public class MySkinTest {

    @Test
    public void quizGivesSkinTypeAndItsBurnTime() throws Exception {
        // Started first so the activity's forecast request has a server to reach, and stopped in
        // the finally block whatever the outcome.
        UVServer server = new UVServer(TestSupport.PORT);
        server.start();
        try {
            float longitude = TestSupport.noonLongitude();
            TestSupport.storeLocation(RuntimeEnvironment.getApplication(), "Equator", 0f, longitude);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            activity.findViewById(R.id.tab_my_skin).performClick();
            idle();
            ViewAnimator pages = activity.findViewById(R.id.mySkinViewAnimator);
            assertEquals(0, pages.getDisplayedChild());

            activity.findViewById(R.id.mySkinStartButton).performClick();
            idle();
            assertEquals(2, pages.getDisplayedChild());
            PreferenceFragment quiz = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.mySkinQuizPrefsContainer);
            // Answers giving skin type 1: skin 1, hair 1, eyes 1 and freckles 4 score 1 of 4 questions.
            choose(quiz, "gender_quiz", 1);
            choose(quiz, "skin", 1);
            choose(quiz, "hair", 1);
            choose(quiz, "eyes", 1);
            choose(quiz, "freckles", 4);
            ListPreference skin = (ListPreference) quiz.findPreference("skin");
            // The chosen entry becomes the summary, and the body layer of the character image is
            // tinted by multiplying with skin colour 1 from the skin_colors array.
            assertEquals(skin.getEntries()[1], skin.getSummary());
            LayerDrawable character = (LayerDrawable) ((ImageView) activity.findViewById(R.id.mySkinQuizImage)).getDrawable();
            int skinColour = activity.getResources().obtainTypedArray(R.array.skin_colors).getColor(1, 0);
            assertEquals(new PorterDuffColorFilter(skinColour, PorterDuff.Mode.MULTIPLY),
                    character.findDrawableByLayerId(R.id.girl_body).getColorFilter());

            Preference more = quiz.findPreference("additional_info_button");
            // Showing the extra questions swaps the show button for a hide button and adds
            // tan_depth; hiding reverses both.
            more.getOnPreferenceClickListener().onPreferenceClick(more);
            assertNotNull(quiz.findPreference("tan_depth"));
            assertNull(quiz.findPreference("additional_info_button"));
            Preference less = quiz.findPreference("additional_info_hide_button");
            less.getOnPreferenceClickListener().onPreferenceClick(less);
            assertNull(quiz.findPreference("tan_depth"));
            assertNotNull(quiz.findPreference("additional_info_button"));

            // Saving the quiz leads to the register page (child 4), and skipping registration
            // lands on the main page (child 1).
            activity.findViewById(R.id.mySkinQuizToolbarSave).performClick();
            idle();
            assertEquals(4, pages.getDisplayedChild());
            activity.findViewById(R.id.mySkinRegisterSkipButton).performClick();
            idle();
            assertEquals(1, pages.getDisplayedChild());

            TextView burnTime = activity.findViewById(R.id.mySkinMainBurntime);
            // The text is empty until the forecast arrives, so any text at all means it has been
            // filled.
            idleUntil(() -> burnTime.getText().length() > 0);
            // The same request with skinType=1 gives the forecast the screen should be using, so
            // the expected value is derived from the server rather than hard-coded.
            JSONObject today = TestSupport.get("/api/Forecast?longitude=" + longitude + "&latitude=0.0&skinType=1&key=k")
                    .getJSONArray("DailyForecasts").getJSONObject(0);
            JSONArray burn = today.getJSONArray("BurntimeForecast");
            JSONArray uv = today.getJSONArray("UVForecast");
            float index = TimeManager.getDecimalIndex();
            int i = (int) index;
            // Linear interpolation between the two hourly entries around the decimal index, for
            // example index 12.25 with entries 20 and 24 gives 20 + 4 * 0.25 = 21. The screen
            // shows an integer, hence the tolerance of 1.
            float expected = (float) (burn.getDouble(i) + (burn.getDouble(i + 1) - burn.getDouble(i)) * (index % 1));
            assertEquals(expected, Integer.parseInt(burnTime.getText().toString()), 1);
            float uvNow = (float) (uv.getDouble(i) + (uv.getDouble(i + 1) - uv.getDouble(i)) * (index % 1));
            LinearLayout protection = activity.findViewById(R.id.mySkinMainProtectionList);
            // The protection list has one row per protection string for the interpolated UV value,
            // and there is at least one.
            assertEquals(UVInterpreter.getProtectionStrings(uvNow, activity.getResources()).size(), protection.getChildCount());
            assertTrue(protection.getChildCount() > 0);
        } finally {
            server.stop();
        }
    }

    /** What the list dialog does with the user's choice. */
    static void choose(PreferenceFragment screen, String key, int index) {
        ListPreference preference = (ListPreference) screen.findPreference(key);
        // The listener sees the value as a string, and the value is stored only if the listener
        // accepts it, as the list dialog would do.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "" + index))
            preference.setValue("" + index);
        idle();
    }
}
