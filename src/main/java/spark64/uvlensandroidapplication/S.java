/*
 * Holds the app's shared constants and static lookup tables, and tracks version codes in the
 * default shared preferences. initialise must run before any of the five static maps is read,
 * because each map is null until that method creates it. Version tracking is done in two steps:
 * initialise stores the installed code as pending, and a later initialise call or finaliseUpdate
 * confirms it. justUpdated compares the installed code against the confirmed one.
 * coordinatesToAddress does reverse geocoding on a background thread and passes a display label to
 * a listener.
 */
package spark64.uvlensandroidapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import spark64.uvlensandroidapplication.Activities.AppWidget;
import spark64.uvlensandroidapplication.Activities.MainActivity;

/**
 * Only static members are declared, so every table is shared across the whole process and built
 * from whichever Context initialise last received.
 */
public class S {

    // Activity TAGS
    public static final String ACTIVITY_TAG = MainActivity.class.getSimpleName();
    public static final String WIDGET_TAG = AppWidget.class.getSimpleName();

    // Named Constants
    public static final int BURN_TIME_REFRESH_RATE = 60*1000;
    public static final int WIDGET_REFRESH_RATE = 120;

    // API Keys
    public static final String apiKey = "YOUR_API_KEY";

    // Shared Preferences Names
    public static final class Names {
        /**
         * These strings act both as preference keys and as the keys of imageComponents,
         * imageLayers, imageComponentColourIds and spinnerOptions, so renaming one changes every
         * table that uses it.
         */
        public static final String TEMP_IN_F = "temp_in_fahrenheit";
        public static final String SKIN = "skin";
        public static final String HAIR = "hair";
        public static final String SHIRT = "shirt";
        public static final String EYES = "eyes";
        public static final String BROWS = "brows";
        public static final String FRECKLES = "freckles";
        public static final String SUNSCREEN_ICON = "sunscreen";
        public static final String HAIRTIE = "girl_hairtie";
        public static final String BASE = "base";
        public static final String GENDER = "gender_quiz";
        public static final String TAN_DEPTH = "tan_depth";
        public static final String TAN_FREQUENCY = "tan_frequency";
        public static final String SKIN_RESPONSE = "skin_response";
        public static final String FACE_SENSITIVITY = "face_sensitivity";
        public static final String SPF = "spf";
        public static final String WATER_RESISTANCE = "water_resistance";
        public static final String ACTIVITY = "activity";
        public static final String REMINDER = "reminder";
        public static final String SUNSCREEN_TIME = "sunscreen_time";
        public static final String SUNSCREEN_MAX = "sunscreen_max";
        public static final String SHOW_UV_INDEX = "show_uv_index";
        public static final String ACCEPTED_PRIVACY = "accepted_privacy";
    }

    /**
     * complete receives null when the geocoder throws IOException or returns no address; otherwise
     * it receives a non-null label.
     */
    public interface OnGeocodingCompleteListener {
        void complete(String result);
    }

    /**
     * A new AsyncTask is built on each call because a task instance can only be executed once. The
     * float coordinates are widened to double when they are passed to Geocoder.getFromLocation.
     */
    public static void coordinatesToAddress(final Context context, final float latitude, final float longitude, final OnGeocodingCompleteListener listener) {

        AsyncTask<Object, Void, String> convertLocationsTask = new AsyncTask<Object, Void, String>() {

            @Override
            protected String doInBackground(Object... params) {

                // Locale.getDefault() makes the returned place names follow the device language.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String locality = null;
                String locationResult = null;
                String country = null;
                String subLocality = null;

                try {
                    // Only the first and best match is requested, and only that one is read.
                    List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if(null!=listAddresses&&!listAddresses.isEmpty()){
                        locality = listAddresses.get(0).getLocality();
                        country = listAddresses.get(0).getCountryName();
                        subLocality = listAddresses.get(0).getSubLocality();
                        // The label tries the most specific pair first and skips any pair whose
                        // two parts are equal, which avoids output such as "Rivertown, Rivertown".
                        // For example, subLocality "Northside" with locality "Rivertown" gives
                        // "Northside, Rivertown". With no subLocality, locality "Rivertown" and
                        // country "Freedonia", the first two branches are skipped and the result
                        // is "Rivertown, Freedonia".
                        if (subLocality != null && locality != null && !subLocality.equals(locality)) {
                            locationResult = subLocality + ", " + locality;
                        }
                        else if (subLocality != null && country != null && !subLocality.equals(country)) {
                            locationResult = subLocality + ", " + country;
                        }
                        else if (locality != null && country != null && !locality.equals(country)) {
                            locationResult = locality + ", " + country;
                        }
                        else if (subLocality != null) {
                            locationResult = subLocality;
                        }
                        else if (locality != null) {
                            locationResult = locality;
                        }
                        else if (country != null) {
                            locationResult = country;
                        } else {
                            // This is reached only when all three fields are null. An empty or
                            // null address list skips this block, so the result stays null.
                            locationResult = "Location Unknown";
                        }
                    }
                } catch (IOException ex) {
                    // After the stack trace is printed, locationResult is still null, so the
                    // listener is called with null rather than with an error.
                    ex.printStackTrace();
                }
                return locationResult;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the listener may update views
                // directly.
                listener.complete(result);
            }
        };

        convertLocationsTask.execute();
    }

    public enum AppTab {
        None, Home, MySkin, Location
    }

    /**
     * Version bookkeeping comes first, then the lookup tables are rebuilt. Calling this again
     * replaces every map with a new instance.
     */
    public static void initialise(Context context) {
        // Update the version code
        try {
            int lastVersion = getLastVersion(context);
            int version = getVersionCode(context);

            // Worked example: stored confirmed code 200024, installed 200030. On the first launch,
            // pending is -1, so 200030 is stored as pending. On the second launch, pending equals
            // 200030, so it becomes the confirmed code. On later launches lastVersion equals
            // version and nothing is written.
            if (lastVersion != version) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int pending = prefs.getInt("uvlens_pending_version_code", -1);

                if (pending == version) {
                    // Previous version launched successfully, update it
                    prefs.edit().putInt("uvlens_version_code", pending).apply();
                } else {
                    // Update to new pending version
                    prefs.edit().putInt("uvlens_pending_version_code", version).apply();
                }
            }

        } catch (Exception ex) {
            // A failure such as NameNotFoundException is only logged, and the table setup below
            // still runs.
            Crashlytics.logException(ex);
        }

        // Each entry lists the boy drawables before the girl drawables. Index i of a drawable
        // array lines up with index i of the same key in imageLayers for SKIN, HAIR, SHIRT, EYES,
        // BROWS, FRECKLES and HAIRTIE. BASE (one null against two IDs) and SUNSCREEN_ICON (one
        // drawable against two IDs) have fewer drawables than layer IDs.
        imageComponents = new HashMap<>();
        imageComponents.put(Names.BASE, new Drawable[]{
                null
        });
        // Six drawables here match the six SKIN view IDs: body, neck and ear for the boy, then the
        // same three for the girl.
        imageComponents.put(Names.SKIN, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_1body),
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_4neck),
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_7ear),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_1body),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_4neck),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_7ear)
        });
        imageComponents.put(Names.HAIR, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_2hair),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_2hair)
        });
        imageComponents.put(Names.SHIRT, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_3shirt),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_3blouse)
        });
        imageComponents.put(Names.EYES, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_6eyes),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_6eyes)
        });
        imageComponents.put(Names.BROWS, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_8brows),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_8brows)
        });
        imageComponents.put(Names.FRECKLES, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_boy_freckles_selected),
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_freckles_selected)
        });
        imageComponents.put(Names.HAIRTIE, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_girl_9hairtie)
        });
        imageComponents.put(Names.SUNSCREEN_ICON, new Drawable[]{
                ContextCompat.getDrawable(context, R.drawable.quiz_shield)
        });

        // Each array lists view IDs in the same boy-then-girl order as imageComponents, so a
        // drawable can be placed on its matching layer by index.
        imageLayers = new HashMap<>();
        imageLayers.put(Names.SKIN, new Integer[]{
                R.id.boy_body,
                R.id.boy_neck,
                R.id.boy_ear,
                R.id.girl_body,
                R.id.girl_neck,
                R.id.girl_ear
        });
        imageLayers.put(Names.HAIR, new Integer[]{
                R.id.boy_hair,
                R.id.girl_hair
        });
        imageLayers.put(Names.EYES, new Integer[]{
                R.id.boy_eyes,
                R.id.girl_eyes
        });
        imageLayers.put(Names.SHIRT, new Integer[]{
                R.id.boy_shirt,
                R.id.girl_shirt
        });
        imageLayers.put(Names.BROWS, new Integer[]{
                R.id.boy_brows,
                R.id.girl_brows
        });
        imageLayers.put(Names.FRECKLES, new Integer[]{
                R.id.boy_freckles,
                R.id.girl_freckles
        });
        imageLayers.put(Names.HAIRTIE, new Integer[]{
                R.id.girl_hairtie
        });
        imageLayers.put(Names.BASE, new Integer[]{
                R.id.boy_base,
                R.id.girl_base
        });
        imageLayers.put(Names.SUNSCREEN_ICON, new Integer[]{
                R.id.boy_sunscreen,
                R.id.girl_sunscreen
        });

        // A value of -1 marks a component that has no recolour palette; the other values are array
        // resources of colours. SUNSCREEN_ICON has no entry, so looking it up returns null rather
        // than -1, and unboxing that null into an int would throw.
        imageComponentColourIds = new HashMap<>();
        imageComponentColourIds.put(Names.BASE, -1);
        imageComponentColourIds.put(Names.SKIN, R.array.skin_colors);
        imageComponentColourIds.put(Names.HAIR, R.array.hair_colors);
        imageComponentColourIds.put(Names.SHIRT, -1);
        imageComponentColourIds.put(Names.EYES, R.array.eye_colors);
        imageComponentColourIds.put(Names.BROWS, R.array.brow_colors);
        imageComponentColourIds.put(Names.FRECKLES, -1);
        imageComponentColourIds.put(Names.HAIRTIE, -1);

        // Entries are keyed by the MySkinViews state numbers. REGISTER's pair (fade in, fade out)
        // shows that index 0 is the entry animation and index 1 the exit animation. A null at
        // index 0 means the view appears without animating.
        viewAnimations = new SparseArray<>();
        // The same Animation objects are reused under several keys: outFade for MAIN, START and
        // REGISTER; inFade for QUIZ_FIRST_RUN_ANIM and REGISTER; goRight for QUIZ and
        // QUIZ_FIRST_RUN_ANIM. A change made to one of these objects therefore affects every view
        // that uses it.
        final Animation outFade = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation inFade = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        final Animation goLeft = AnimationUtils.loadAnimation(context, R.anim.slide_left);
        final Animation goRight = AnimationUtils.loadAnimation(context, R.anim.slide_right);
        final Animation goUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        final Animation goDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        viewAnimations.put(MySkinViews.MAIN, new Animation[]{null, outFade});
        viewAnimations.put(MySkinViews.QUIZ, new Animation[]{goLeft, goRight});
        viewAnimations.put(MySkinViews.SUNSCREEN, new Animation[]{goUp, goDown});
        viewAnimations.put(MySkinViews.START, new Animation[]{null, outFade});
        // The key here is -2, not QUIZ, so the first run of the quiz fades in instead of sliding
        // left. Both QUIZ and this key leave by sliding right.
        viewAnimations.put(MySkinViews.QUIZ_FIRST_RUN_ANIM, new Animation[]{inFade, goRight});
        viewAnimations.put(MySkinViews.REGISTER, new Animation[]{inFade, outFade});

        // Maps each quiz question key to the array resource that holds its spinner choices. This
        // map also covers questions such as TAN_DEPTH and SPF, which have no drawable layers.
        spinnerOptions = new HashMap<>();
        spinnerOptions.put(Names.GENDER, R.array.gender_options);
        spinnerOptions.put(Names.SKIN, R.array.skin_options);
        spinnerOptions.put(Names.HAIR, R.array.hair_options);
        spinnerOptions.put(Names.EYES, R.array.eye_options);
        spinnerOptions.put(Names.FRECKLES, R.array.freckle_options);
        spinnerOptions.put(Names.TAN_DEPTH, R.array.tan_depth_options);
        spinnerOptions.put(Names.TAN_FREQUENCY, R.array.tan_frequency_options);
        spinnerOptions.put(Names.SKIN_RESPONSE, R.array.skin_response_options);
        spinnerOptions.put(Names.FACE_SENSITIVITY, R.array.face_sensitivity_options);
        spinnerOptions.put(Names.SPF, R.array.spf_options);
        spinnerOptions.put(Names.WATER_RESISTANCE, R.array.water_resistance_options);
        spinnerOptions.put(Names.ACTIVITY, R.array.activity_options);
        spinnerOptions.put(Names.REMINDER, R.array.reminder_options);
    }

    /**
     * When no confirmed code has been stored, 200024 is returned, so a first install with a higher
     * version code counts as an update.
     */
    public static int getLastVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("uvlens_version_code", 200024);
    }

    /**
     * Reads versionCode from this app's own PackageInfo, requested with no flags. The checked
     * exception is passed to the caller.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return pInfo.versionCode;
    }

    /**
     * The comparison is strictly greater, so a reinstall of the same code or a downgrade returns
     * false. It keeps returning true until the confirmed code catches up, either through a second
     * initialise with the same version or through finaliseUpdate.
     */
    public static boolean justUpdated(Context context) throws PackageManager.NameNotFoundException {
        int lastVersion = getLastVersion(context);
        int version = getVersionCode(context);
        return version > lastVersion;
    }

    /**
     * Copies the pending code into the confirmed key without comparing it to the installed
     * version. If no pending code was ever stored, -1 is written, and after that justUpdated is
     * true for any positive version code.
     */
    public static void finaliseUpdate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pending = prefs.getInt("uvlens_pending_version_code", -1);
        // Previous version launched successfully, update it
        prefs.edit().putInt("uvlens_version_code", pending).apply();
    }

    /**
     * The bands are 15 or less for the high colour, 16 to 45 for the mid colour, and above 45 for
     * the low colour. For example, 30 fails the first test and passes the second, so it gets the
     * mid colour. Zero and negative values get the high colour.
     */
    public static int getColourForBurnTime(Context context, int burnTime) {
        if (burnTime <= 15) {
            return ContextCompat.getColor(context, R.color.burn_time_text_high);
        }
        if (burnTime <= 45) {
            return ContextCompat.getColor(context, R.color.burn_time_text_mid);
        }
        return ContextCompat.getColor(context, R.color.burn_time_text_low);
    }

    // Used for storing the States of the My Skin activity views
    public static final class MySkinViews {
        /**
         * These numbers are the keys of viewAnimations, so any new state needs a matching entry
         * there, or looking it up will return null.
         */
        public static final int MAIN = 1;
        public static final int QUIZ = 2;
        public static final int SUNSCREEN = 3;
        public static final int START = 0;
        public static final int REGISTER = 4;
        // -2+QUIZ is the first time the quiz is run (fade in + slide right animations called)
        public static final int QUIZ_FIRST_RUN_ANIM = -2;
    }

    // Generated Spinner options for the quiz
    public static HashMap<String, Integer> spinnerOptions;

    // Activities
    public enum Activity {Swimming, Sports, Running, Walking, Relaxing, Sunbathing}

    // Generated animations for the My Skin activity views
    public static SparseArray<Animation[]> viewAnimations;

    // Arrays for Layering drawables
    public static HashMap<String, Drawable[]> imageComponents;
    /**
     * Like the other maps declared here, this stays null until initialise assigns it.
     */
    public static HashMap<String, Integer[]> imageLayers;

    //Arrays for Recolouring Components
    public static HashMap<String, Integer> imageComponentColourIds;

    // Other Request Codes
    public static final class LocationRequestCodes {
        /**
         * These request codes are all different from each other, so a single result or permission
         * callback can tell the requests apart by code alone.
         */
        public static final int HOME_PLACE_AUTOCOMPLETE = 1;
        public static final int START_PLACE_AUTOCOMPLETE = 2;
        public static final int CONNECTION_FAILURE_RESOLUTION = 9000;
        // Location Permission Requested
        public static final int PERMISSION_LOCATION = 10;
        // Location Settings Resolution
        public static final int LOCATION_SETTINGS = 100;
    }

    // General Intent Codes
    public static final class IntentId {
        /**
         * Every code in this class has a different value, so the codes stay distinguishable when
         * they are compared against one another.
         */
        public static final int OPEN_MY_SKIN = 91;
        public static final int OPEN_HOME = 92;
        public static final int OPEN_LOCATION = 93;
        public static final int NOTIFY_SUNSCREEN = 3301;
        public static final int REFRESH_WIDGET = 712;
        public static final int FIREBASE_UI_SIGN_IN = 2595;
    }

    // Action Intent Strings
    public static final class ActionStrings {
        /**
         * Each action string has its own value, so comparing an incoming intent's action against
         * these strings selects exactly one case.
         */
        public static final String NOTIFICATION_ALARM = "uvlens.NotificationReceiverService.RECEIVE_NOTIFICATION";
        public static final String SUNSCREEN_NOTIFICATION_REAPPLY = "uvlens.REAPPLY_SUNSCREEN";
        public static final String REFRESH_SUNSCREEN = "uvlens.REFRESH_SUNSCREEN";
        public static final String WIDGET_REFRESH = "uvlens.appwidget.REFRESH";
        public static final String WIDGET_SET_SUNSCREEN = "uvlens.appwidget.SET_SUNSCREEN";
    }

    // Types of Notifications sent
    public static final class Notifications {
        /**
         * All five values are plain strings, and two of them (TYPE_ALARM and TYPE_ACTION) must
         * differ for comparisons against them to tell the cases apart.
         */
        public static final String ID_FIELD = "notification-id";
        public static final String NOTIFICATION_FIELD = "notification";
        public static final String BROADCAST_TYPE = "b_type";
        public static final String TYPE_ALARM = "alarm";
        public static final String TYPE_ACTION = "action";
    }

    // Named Constants for Firebase
    public static final class UVLensFirebase {

        // Event Names
        public static final class Event {
            /**
             * Two Event strings here and the Names strings below are separate sets of values:
             * Event.DIAL_OFFSET is "dial_offset_set", while Names.DIAL_OFFSET is "offset".
             */
            public static final String PERMISSIONS = "permissions";
            public static final String SUNSCREEN_APPLIED = "sunscreen_applied";
            public static final String SUNSCREEN_REMOVED = "sunscreen_removed";
            public static final String NOTIFICATION = "notification_sent";
            public static final String NOTIFICATION_ACTION = "notification_reapply_pressed";
            public static final String DIAL_OFFSET = "dial_offset_set";
        }

        // Content Names
        public static final class Names {
            /**
             * This nested Names is separate from S.Names, so inside S an unqualified Names refers
             * to the preference keys; use UVLensFirebase.Names to reach these strings.
             */
            public static final String ENABLE_GPS = "enable_gps";
            public static final String GIVE_PERM = "gave_GPS";
            public static final String NO_PERM = "denied_GPS";
            public static final String CHANGE_LOCATION = "change_location";
            public static final String CANCEL_LOCATION = "cancel_location";
            public static final String LOCATION_TEXT = "location_text";
            public static final String START_CHANGE_LOCATION = "change_location_on_start";
            public static final String TEMP_CHANGE = "change_temperature";
            public static final String TEMP_CANCEL = "cancel_temperature";
            public static final String TEMP_TEXT = "temperature_text";
            public static final String DIAL_OFFSET = "offset";
            public static final String MY_SKIN_IMAGE = "edit_my_skin_image";
            public static final String MY_SKIN_EDIT = "edit_my_skin";
            public static final String QUIZ_BACK = "back_quiz";
            public static final String QUIZ_SAVE = "save_quiz";
            public static final String QUIZ_ADDITIONAL_INFO = "additional_info";
            public static final String CLOSE_ADDITIONAL_INFO = "additional_info_closed";
            public static final String MY_SKIN_CANCEL_SUNSCREEN = "cancel_sunscreen";
            public static final String MY_SKIN_APPLY_SUNSCREEN = "apply_sunscreen";
            public static final String SUNSCREEN_BACK = "quit_sunscreen";
            public static final String SUNSCREEN_SAVE = "save_sunscreen";
            public static final String HOME_TAB = "home_tab";
            public static final String MY_SKIN_TAB = "my_skin_tab";
            public static final String MY_SKIN_START = "my_skin_start";
            public static final String MY_SKIN_START_CANCEL = "my_skin_start_cancel";
            public static final String APP_OPEN = "app_opened";
            public static final String APP_OPEN_FIRST = "app_opened_first_time";
            public static final String SIGN_IN = "sign_in";
            public static final String SETTINGS_TAB = "settings_tab";
            public static final String MY_SKIN_SKINVISION_LINK = "my_skin_skinvision_link";
            public static final String SETTINGS_SKINVISION_LINK = "settings_skinvision_link";
            public static final String COMPLETED_START = "completed_start";
            public static final String GET_STARTED = "get_started_button";
        }

        // Parameters for Content / Events
        public static final class Param {
            /**
             * These are parameter keys attached to the events and content names above, not event
             * names themselves.
             */
            public static final String BURN_TIME = "burn_time";
            public static final String TIME_REMAINING = "sunscreen_time_remaining";
            public static final String TIME = "time_of_day";
            public static final String PERMISSION_STATE = "permissions_result";
        }

        public static final class ContentType {
            public static final String HOME_SCREEN_BUTTON = "home_screen_text_buttons";
            public static final String LOCATION_MENU = "location_bottom_sheet_menu";
            public static final String TEMPERATURE_MENU = "temperature_bottom_sheet_menu";
            public static final String MY_SKIN_MAIN_BUTTON = "my_skin_main";
            public static final String MY_SKIN_QUIZ_BUTTON = "my_skin_quiz";
            public static final String MY_SKIN_START_BUTTON = "my_skin_start";
            public static final String MY_SKIN_SUNSCREEN_BUTTON = "my_skin_sunscreen";
            public static final String MY_SKIN_SKINVISION_BUTTON = "my_skin_skinvision";
            public static final String START_PAGE_BUTTON = "start_page_buttons";
            public static final String TAB = "bottom_tab";
            public static final String SETTINGS_SKINVISION_BUTTON = "settings_skinvision";
        }

        // User Property Names
        public static class UserProperty {
            /**
             * ADDITIONAL_INFO here has the same string value as Names.QUIZ_ADDITIONAL_INFO, but
             * the two constants live in different classes.
             */
            public static final String WIDGET = "widget_state";
            public static final String SKIN_TYPE = "skin_type";
            public static final String ADDITIONAL_INFO = "additional_info";
        }
        
        // Database Names
        public static class DB {
            /**
             * These strings name database locations, not analytics values, even though they are
             * grouped under the same Firebase class.
             */
            public static final String USER_TABLE = "users";
            public static final String SKIN_INFO = "quizResults";
        }
    }
}
