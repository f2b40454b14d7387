/*
 * Robolectric tests that drive MainActivity through its settings preferences, the sign-in screen
 * launched for a result, and the privacy dialog. Before each test, freshProcess clears the
 * UserManager singleton, signs out, deletes the users node and stores a location. Each test then
 * checks the outcome in two places: the default SharedPreferences and the users/<uid> record,
 * which read() fetches with a one-shot listener.
 */
package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spark64.uvlensandroidapplication.TestSupport.idle;
import static spark64.uvlensandroidapplication.TestSupport.withHint;
import static spark64.uvlensandroidapplication.TestSupport.withText;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.HelperClasses.UVLensUser;
import spark64.uvlensandroidapplication.HelperClasses.UserManager;

/** Signing in through the stand-in screen, the account's data, the privacy popup and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * This field is used only by freshProcess, which stores the location every launch starts with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each launch is a new process on a device: no user manager, nobody signed in, no accounts. */
    @Before
    public void freshProcess() {
        // Nulling the static "instance" field makes the next MainActivity build a new UserManager
        // instead of reusing one bound to an earlier test's user.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
        FirebaseAuth.getInstance().signOut();
        // Removing the whole users node means read() sees only what the current test wrote.
        users().removeValue();
        TestSupport.storeLocation(app, "Auckland", -36.85f, 174.76f);
    }

    @Test
    public void signInLoadsAccountWritesChangesAndLogsOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        PreferenceFragment settings = SettingsTest.openSettings(activity);

        SettingsTest.click(settings.findPreference("login_button"));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The login preference starts sign-in for a result with request code 2595, and the result
        // is later handed back through that same intent.
        assertEquals(2595, signIn.requestCode);
        // A cancelled result must leave nobody signed in and must keep login_button in the
        // settings.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNotNull(settings.findPreference("login_button"));

        SettingsTest.click(settings.findPreference("login_button"));
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in intent is copied to build the sign-in screen, whose fields are found by
        // their hint text and filled before Sign in is clicked.
        StandInSignInActivity screen = Robolectric.buildActivity(StandInSignInActivity.class, new Intent(signIn.intent)).setup().get();
        View form = screen.getWindow().getDecorView();
        ((EditText) withHint(form, "Name")).setText("Ann");
        ((EditText) withHint(form, "E-mail")).setText("ann@example.com");
        withText(form, "Sign in").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The record is written under the new uid before MainActivity sees the result, so the
        // account load finds quizResults.skin as the Integer 3 and temp_in_fahrenheit as true.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> quiz = new HashMap<>();
        quiz.put("skin", 3);
        Map<String, Object> saved = new HashMap<>();
        saved.put("quizResults", quiz);
        saved.put("temp_in_fahrenheit", true);
        users().child(uid).setValue(saved);

        // After RESULT_OK the record is expected to hold accepted_privacy true and the preferences
        // to hold skin as the String "3". The settings shown now differ from the earlier screen:
        // they carry the name and no longer have login_button.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        idle();
        UVLensUser stored = read(uid);
        assertTrue(stored.accepted_privacy);
        assertEquals("3", prefs.getString("skin", null));
        assertTrue(prefs.getBoolean("temp_in_fahrenheit", false));
        settings = SettingsTest.shownSettings(activity);
        assertEquals("Ann", settings.findPreference("username_text").getSummary());
        assertNull(settings.findPreference("login_button"));

        // Only the preferences are committed here, with no explicit save, yet the record must
        // change. Hair comes back as the Integer 2, so the string preference is stored as a
        // number.
        prefs.edit().putString("hair", "2").putBoolean("show_uv_index", true).commit();
        stored = read(uid);
        assertEquals(Integer.valueOf(2), stored.getQuizResults().get("hair"));
        assertTrue(stored.show_uv_index);

        // Logging out must clear the current user, remove the copied skin preference and show the
        // logged_out toast.
        SettingsTest.click(settings.findPreference("logout_button"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(prefs.contains("skin"));
        assertEquals(activity.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptingThePrivacyPopupIsStored() {
        String uid = signedInWithoutPrivacy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The user is signed in and the record holds accepted_privacy false, so launching must
        // show the privacy dialog. Its positive button sets the flag both in the preferences and
        // in the record.
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("accepted_privacy", false));
        assertTrue(read(uid).accepted_privacy);
    }

    @Test
    public void decliningThePrivacyPopupSignsOut() {
        signedInWithoutPrivacy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertNotNull(withText(explanation.getWindow().getDecorView(), activity.getString(R.string.privacy_decline_message)));
    }

    /** A user who signed in on an earlier run and never accepted the privacy policy. */
    private String signedInWithoutPrivacy() {
        // Signing in directly skips the sign-in screen, so only the record written below decides
        // whether the privacy dialog appears.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("u-1", "Bo", null, false));
        Map<String, Object> saved = new HashMap<>();
        saved.put("accepted_privacy", false);
        users().child("u-1").setValue(saved);
        return "u-1";
    }

    private static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference().child("users");
    }

    private static UVLensUser read(String uid) {
        // A one-element array lets the anonymous listener hand its value back, because the inner
        // class can only capture final locals.
        UVLensUser[] user = new UVLensUser[1];
        users().child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                user[0] = snapshot.getValue(UVLensUser.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // user[0] is set only once idle() has delivered the callback. onCancelled leaves it null,
        // and a missing record also gives null.
        idle();
        return user[0];
    }
}
