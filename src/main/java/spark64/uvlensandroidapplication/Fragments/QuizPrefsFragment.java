/*
 * Preference screen for the skin quiz: it shows each list answer's chosen entry as its summary and
 * lets the user show or hide a category of additional questions. In onCreate, every list
 * preference in both categories gets a relay listener from initPref, which passes each change on
 * to the listeners in listenerList. The first listener in that list updates the summary.
 * loadQuizInfo then reads the stored answers into tempQuizAnswers, and the four additional answers
 * decide whether the extra category starts out visible. After onCreate, and after each button
 * click, exactly one of the show and hide buttons is on the screen.
 */
package spark64.uvlensandroidapplication.Fragments;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.HelperClasses.UserManager;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

public class QuizPrefsFragment extends PreferenceFragment {

    /**
     * Quiz answers keyed by their preference key and parsed to ints; 0 is the default for a key
     * that has never been saved.
     */
    private HashMap<String, Integer> tempQuizAnswers = new HashMap<>();
    /**
     * Listeners that every list preference's relay calls in the order they were added; outside
     * code can join through addDataChangeListener.
     */
    private ArrayList<Preference.OnPreferenceChangeListener> listenerList = new ArrayList<>();

    private PreferenceCategory basicCat;
    private PreferenceCategory additionalCat;
    private Preference additionalInfoButton;
    private Preference additionalInfoHideButton;

    private PreferenceScreen prefs;

    /**
     * Answers are stored as strings holding an index, so a missing key yields 0, while a stored
     * non-numeric string throws NumberFormatException.
     */
    private int getAsInt(SharedPreferences prefs, String key) {
        return Integer.parseInt(prefs.getString(key, "0"));
    }

    public static QuizPrefsFragment newInstance(){
        return new QuizPrefsFragment();
    }

    /**
     * Listeners added here run on every later answer change in either category, after the summary
     * updater.
     */
    public void addDataChangeListener(Preference.OnPreferenceChangeListener newListener){
        listenerList.add(newListener);
    }

    public void removeDataChangeListener(Preference.OnPreferenceChangeListener oldListener){
        listenerList.remove(oldListener);
    }

    FirebaseAnalytics firebaseAnalytics;


    @Override
    public void onCreate(Bundle savedInstanceLiteralState){
        super.onCreate(savedInstanceLiteralState);
        addPreferencesFromResource(R.xml.quiz_preferences);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // The status bar colour API exists only from Lollipop on, so older devices keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        }

        // The cast requires the host activity to be MainActivity.
        UserManager myUser = UserManager.getInstance((MainActivity)getActivity());

        additionalInfoButton = findPreference("additional_info_button");
        additionalInfoHideButton = findPreference("additional_info_hide_button");
        basicCat = (PreferenceCategory)findPreference("basic_info_cat");
        additionalCat = (PreferenceCategory)findPreference("additional_info_cat");

        // Root screen that the show and hide handlers add children to and remove them from.
        prefs = this.getPreferenceScreen();

        // The new value is the chosen entry's value string, used as an index into the entries, so
        // a value of "2" shows entries[2] as the summary; this relies on the values being 0, 1, 2
        // and so on.
        Preference.OnPreferenceChangeListener displayData = new Preference.OnPreferenceChangeListener(){
            @Override
            public boolean onPreferenceChange(Preference preference, Object newVal){
                // Once the fragment is detached, the summary is left alone, but the change is
                // still accepted.
                if(!isAdded()){
                    return true;
                }
                ((ListPreference)preference).setSummary(((ListPreference)preference).getEntries()[Integer.parseInt((String)newVal)]);
                return true;
            }
        };

        // Added first, so the summary updates before any listener added from outside runs.
        addDataChangeListener(displayData);

        //Sets the on change listener for the list preference
        for(int i = 0; i < basicCat.getPreferenceCount(); i++){
            // The cast requires every child of the category to be a ListPreference, or a
            // ClassCastException is thrown here.
            initPref((ListPreference)(basicCat.getPreference(i)));
        }

        //Sets the on change listener for the list preference
        for(int i = 0; i < additionalCat.getPreferenceCount(); i++){
            initPref((ListPreference)(additionalCat.getPreference(i)));
        }

        //This stores the quiz responses to tempQuizAnswers
        loadQuizInfo();


        //This makes the top-level categories (basic and additional won't appear at once
        prefs.removePreference(additionalInfoHideButton);
        /**
         * THIS CHECKS ALL OF THE ADDITIONAL ANSWERS. If they are all unanswered (0), the additional category is hidden
         * and the additional info button stays visible. If any one of them is answered, the hide button shows instead.
         */

        if(tempQuizAnswers.get(S.Names.SKIN_RESPONSE) == 0 && tempQuizAnswers.get(S.Names.FACE_SENSITIVITY) == 0
                && tempQuizAnswers.get(S.Names.TAN_FREQUENCY) == 0 && tempQuizAnswers.get(S.Names.TAN_DEPTH) == 0){
            // All four additional answers are at 0, so only the show button remains, since the
            // hide button was already removed above.
            prefs.removePreference(additionalCat);
        } else{
            // At least one additional answer is set, so the category stays open and the show
            // button gives way to the hide button.
            prefs.removePreference(additionalInfoButton);
            prefs.addPreference(additionalInfoHideButton);
        }

        // Showing the extra questions logs the selection, marks the user property, and swaps the
        // show button for the category plus the hide button.
        additionalInfoButton.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        //Firebase analytics events
                        ((MainActivity)getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_QUIZ_BUTTON, S.UVLensFirebase.Names.QUIZ_ADDITIONAL_INFO);
                        firebaseAnalytics.setUserProperty(S.UVLensFirebase.UserProperty.ADDITIONAL_INFO, "Yes!");

                        prefs.removePreference(additionalInfoButton);
                        prefs.addPreference(additionalCat);
                        prefs.addPreference(additionalInfoHideButton);
                        return true;
                    }
                }
        );

        // Hiding reverses the show handler, leaving only the show button; the stored answers in
        // the category are not touched.
        additionalInfoHideButton.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        //Firebase analytics events
                        ((MainActivity)getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_QUIZ_BUTTON, S.UVLensFirebase.Names.CLOSE_ADDITIONAL_INFO);

                        prefs.removePreference(additionalCat);
                        prefs.removePreference(additionalInfoHideButton);
                        prefs.addPreference(additionalInfoButton);
                        return true;
                    }
                }
        );

    }

    /**
     * Sets the starting summary from the current entry and installs the relay; returning true from
     * the relay lets the new value be saved.
     */
    private void initPref(ListPreference prefToInit){
        prefToInit.setSummary(prefToInit.getEntry());
        prefToInit.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener(){
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal) {
                        if(!isAdded()){
                            return true;
                        }
                        // Each listener's return value is ignored, so no listener can block the
                        // change from being saved.
                        for(Preference.OnPreferenceChangeListener listener :listenerList){
                            listener.onPreferenceChange(preference, newVal);
                        }
                        return true;
                    }

                }
        );

    }

    /**
     * Clearing first drops stale values on a reload; onCreate unboxes the four additional keys, so
     * they must be put here, or get returns null and unboxing throws.
     */
    private void loadQuizInfo(){
        tempQuizAnswers.clear();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        tempQuizAnswers.put(S.Names.GENDER, getAsInt(prefs, S.Names.GENDER));
        tempQuizAnswers.put(S.Names.EYES, getAsInt(prefs, S.Names.EYES));
        tempQuizAnswers.put(S.Names.SKIN, getAsInt(prefs, S.Names.SKIN));
        tempQuizAnswers.put(S.Names.HAIR, getAsInt(prefs, S.Names.HAIR));
        tempQuizAnswers.put(S.Names.FRECKLES, getAsInt(prefs, S.Names.FRECKLES));

        tempQuizAnswers.put(S.Names.SKIN_RESPONSE, getAsInt(prefs,S.Names.SKIN_RESPONSE));
        tempQuizAnswers.put(S.Names.TAN_FREQUENCY, getAsInt(prefs,S.Names.TAN_FREQUENCY));
        tempQuizAnswers.put(S.Names.TAN_DEPTH, getAsInt(prefs,S.Names.TAN_DEPTH));
        tempQuizAnswers.put(S.Names.FACE_SENSITIVITY, getAsInt(prefs,S.Names.FACE_SENSITIVITY));
    }
}
