/*
 * Launches MainActivity with a stored location and checks that each back press undoes one step.
 * Back from a My Skin subpage returns to its main page, back from the My Skin tab selects Home,
 * and only a back press on Home finishes the activity. Both tests use the same back helper, which
 * idles after each press.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static spark64.uvlensandroidapplication.TestSupport.idle;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ViewAnimator;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import spark64.uvlensandroidapplication.Activities.MainActivity;

/** Back leaves My Skin's pages, then the tab, then the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RealViewAnimator.class)
public class BackNavigationTest {

    @Test
    public void backReturnsThroughPagesAndTabs() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeLocation(app, "Auckland", -36.85f, 174.76f);
        // With the start page marked as done, My Skin opens on its main page. Back returns to that
        // page at animator child 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("completed_my_skin_start_page", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BottomNavigationView tabs = activity.findViewById(R.id.bottomNavigationView);
        activity.findViewById(R.id.tab_my_skin).performClick();
        idle();
        ViewAnimator pages = activity.findViewById(R.id.mySkinViewAnimator);

        activity.findViewById(R.id.mySkinMainToolbarEdit).performClick();
        idle();
        // Edit shows child 2 and the sunscreen button shows child 3. Back from either returns to
        // child 1, not to the previously shown child.
        assertEquals(2, pages.getDisplayedChild());
        back(activity);
        assertEquals(1, pages.getDisplayedChild());

        activity.findViewById(R.id.mySkinMainSunscreenActionButton).performClick();
        idle();
        assertEquals(3, pages.getDisplayedChild());
        back(activity);
        assertEquals(1, pages.getDisplayedChild());

        // Back from the My Skin main page only switches the selected tab to Home. The activity
        // must still be running until the next back press.
        back(activity);
        assertEquals(R.id.tab_home, tabs.getSelectedItemId());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAtLaunchLeaves() {
        TestSupport.storeLocation(RuntimeEnvironment.getApplication(), "Auckland", -36.85f, 174.76f);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // On a fresh launch Home is already selected, so a single back press finishes the
        // activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    private static void back(MainActivity activity) {
        // Idling after onBackPressed lets the tab and page changes settle before the caller's
        // assertions.
        activity.onBackPressed();
        idle();
    }
}
