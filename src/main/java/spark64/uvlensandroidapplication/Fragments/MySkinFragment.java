/*
 * Runs a screen of five pages held in one ViewAnimator: a start page, a skin-type quiz, a register
 * page, a sunscreen form and a main page that shows minutes until sunburn. Each page begins as an
 * empty Space placeholder. switchView inflates a page the first time it is shown and swaps it back
 * to a Space when it is left, and every Button and ImageButton on a page sends its clicks to
 * onClick. Quiz answers and sunscreen settings live in two maps that are mirrored to the default
 * SharedPreferences, and the answers feed calculateSkinType, whose result selects the forecast
 * burn time that updateBurnTime shows. A Timer refreshes that display while the main page is up,
 * and two broadcast receivers rerun it when sunscreen or forecast data arrive; applying sunscreen
 * stores an expiry, schedules a reminder and updates the home-screen widgets.
 */
package spark64.uvlensandroidapplication.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.crashlytics.android.Crashlytics;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVDataManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import spark64.uvlensandroidapplication.Activities.AppWidget;
import spark64.uvlensandroidapplication.Activities.AppWidgetSmall;
import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.HelperClasses.BackStack;
import spark64.uvlensandroidapplication.HelperClasses.BackStackInterface;
import spark64.uvlensandroidapplication.HelperClasses.NotificationHandler;
import spark64.uvlensandroidapplication.HelperClasses.OnUserActionCompleteListener;
import spark64.uvlensandroidapplication.HelperClasses.UVLensUser;
import spark64.uvlensandroidapplication.HelperClasses.UserManager;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/**
 * Acts as its own click listener and back-stack owner; the page numbers pushed onto backStack are
 * ViewAnimator child indexes, and goBack restores them.
 */
public class MySkinFragment extends Fragment implements View.OnClickListener, BackStackInterface {
    private UVDataManager uvDataManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ViewAnimator viewAnimator;
    /**
     * Holds raw answer indexes keyed by question name. It is refilled from preferences or replaced
     * by a signed-in user's stored results, and calculateSkinType is the only place that turns it
     * into scores.
     */
    private HashMap<String, Integer> tempQuizAnswers = new HashMap<>();
    /**
     * Values are spinner indexes, except the reminder flag, which is stored as 1 or 0, and the
     * maximum, which is a duration in minutes used as the maximum of the countdown ring.
     */
    private HashMap<String, Integer> tempSunscreenInfo = new HashMap<>(); //spf, activity, water_resistance, reminder, sunscreen_max
    /**
     * Stays 0 until updateSkinType succeeds. calculateSkinType never returns less than 1, so 0 can
     * only mean not yet computed, and the low-SPF check leaves it out.
     */
    private int skinType = 0;
    /**
     * Expiry of the applied sunscreen in epoch milliseconds. Any value that is not after the
     * current time, including the -1 written on removal, means no sunscreen is active.
     */
    private long sunscreenExpiry = 0;
    private UserManager mUserManager;
    private BackStack backStack = new BackStack(this);
    private NotificationHandler notificationHandler = new NotificationHandler();
    /**
     * True while the periodic refresh should run. onPause cancels the Timer and records this in
     * pausedRefreshingBurnTime so that onResume can restart it.
     */
    private boolean refreshingBurnTime = false;
    private boolean pausedRefreshingBurnTime = false;
    private UserManager.OnUserSettingsUpdatedListener userUpdateListener;
    /**
     * Set while burnTimeRetryReceiver is registered. Checking this flag before registering or
     * unregistering keeps the receiver from being registered twice, or unregistered when it is not
     * registered, which would throw IllegalArgumentException.
     */
    private boolean waitingForBurnTime = false;
    /**
     * Holds the last forecast burn time in minutes. updateBurnTime treats -2 as no forecast yet:
     * it shows the loader and waits for the forecast broadcast.
     */
    private int burnTime = -2;
    private int pressCount = 0;

    /**
     * Registered in onCreate for the refresh-sunscreen action. It reloads the settings and expiry
     * from preferences, redraws the main page, pushes the expiry to the widgets and writes the
     * expiry back.
     */
    private BroadcastReceiver sunscreenRefresher = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSunscreenInfo();
            updateBurnTime();
            setWidgetSunscreen(sunscreenExpiry);
            saveSunscreenExpiry();
        }
    };

    IntentFilter forecastReceivedFilter = new IntentFilter("FORECAST RECEIVED");
    /**
     * Registered only while a forecast is awaited. The nested updateBurnTime still sees
     * waitingForBurnTime set, so a forecast that again yields -2 does not register the receiver a
     * second time. Either way the receiver is dropped after its first broadcast and the loader is
     * hidden.
     */
    private BroadcastReceiver burnTimeRetryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded() && waitingForBurnTime) {
                updateBurnTime();
            }

            setBurnTimeLoadAnim(false);
            if (waitingForBurnTime) {
                waitingForBurnTime = false;
                getActivity().unregisterReceiver(burnTimeRetryReceiver);
            }
        }
    };



    /**
     * A new Timer replaces this one each time refreshing starts, because a cancelled Timer cannot
     * schedule further tasks.
     */
    Timer burnTimeTimer = new Timer();
    /**
     * Values passed to updateCharacterImage to pick which page's character ImageView gets redrawn.
     */
    int quizImageTarget = 0, mainImageTarget = 1, registerImageTarget = 2;

    public MySkinFragment() {
        // Required empty public constructor
    }

    /**
     * Supplies an empty argument Bundle; nothing in this class reads the arguments.
     */
    public static MySkinFragment newInstance() {
        MySkinFragment fragment = new MySkinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data manager answers burn times, safe windows and protection lists for the current
        // forecast. updateBurnTime and updateProtectionIcons both depend on it.
        uvDataManager = new UVDataManager(getActivity(), "YOUR_UV_DATA_API_KEY");
        uvDataManager.setPremiumMode(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mUserManager = UserManager.getInstance((MainActivity) getActivity());

        //Load saved data
        loadQuizInfo();
        loadSunscreenInfo();

        // Registered for the fragment's whole life and unregistered only in onDestroy, so refresh
        // broadcasts are handled even while the fragment is paused.
        IntentFilter filter = new IntentFilter(S.ActionStrings.REFRESH_SUNSCREEN);
        getActivity().registerReceiver(sunscreenRefresher, filter);

        //Initialise statusbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        }

        // Added in onResume and removed in onPause, so user updates apply only while the screen is
        // visible. It prefers the loaded user's quiz results over local preferences, then redraws
        // both character images, recomputes the skin type and burn time, and saves the answers
        // locally, and also remotely when signed in.
        userUpdateListener = new UserManager.OnUserSettingsUpdatedListener() {
            @Override
            public void onUpdate(UVLensUser loadedUser) {
                if (loadedUser == null) {
                    return;
                }

                if (loadedUser.getQuizResults() != null) {
                    tempQuizAnswers = loadedUser.getQuizResults();
                } else {
                    loadQuizInfo();
                }

                updateCharacterImage(mainImageTarget);
                updateCharacterImage(quizImageTarget);

                // The skin type must be recomputed before the burn time, because the burn time is
                // looked up by skinType.
                updateSkinType();
                updateBurnTime();
                saveQuizInfo();
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_skin, container, false);
        viewAnimator = rootView.findViewById(R.id.mySkinViewAnimator);
        // Must run after viewAnimator is assigned. It fills every page slot with a Space and then
        // shows either the start page or the main page.
        prepareViewAnimator();

        // The country comes from default preferences, with the unknown-location string as the
        // fallback. Only the two listed values hide the bar, and the null check allows layouts
        // that lack it.
        String userLoc = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("country", getString(R.string.en_location_unknown));
        if (userLoc.equals("us") || userLoc.equals("United States")) {
            LinearLayout skinVisionBar = rootView.findViewById(R.id.mySkinMainSkinVisionLayout);
            if (skinVisionBar != null) {
                skinVisionBar.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. The timer is cancelled so that no refresh task
        // posts work to a destroyed fragment.
        getActivity().unregisterReceiver(sunscreenRefresher);
        if (refreshingBurnTime) {
            refreshingBurnTime = false;
            burnTimeTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh while the screen is hidden and remembers to restart it. A
        // pending forecast wait is abandoned as well; because the flag is cleared here, the retry
        // receiver will not try to unregister a second time.
        if (refreshingBurnTime) {
            burnTimeTimer.cancel();
            pausedRefreshingBurnTime = true;
        }
        if (waitingForBurnTime) {
            waitingForBurnTime = false;
            getActivity().unregisterReceiver(burnTimeRetryReceiver);
        }
        mUserManager.removeOnUpdateListener(userUpdateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting recomputes at once, because the new Timer's first run has zero delay.
        if (pausedRefreshingBurnTime) {
            updateAndStartRefreshingBurnTime();
            pausedRefreshingBurnTime = false;
        }
        mUserManager.addOnUpdateListener(userUpdateListener);
    }

    private void prepareViewAnimator() {
        // Replaces the child at each page index with an empty Space, so no page layout is inflated
        // until switchView first shows it.
        swapInSpace(S.MySkinViews.MAIN, getActivity());
        swapInSpace(S.MySkinViews.QUIZ, getActivity());
        swapInSpace(S.MySkinViews.START, getActivity());
        swapInSpace(S.MySkinViews.SUNSCREEN, getActivity());
        swapInSpace(S.MySkinViews.REGISTER, getActivity());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is set when the quiz is first saved, or when a signed-in user already has saved
        // quiz data. Until then the start page comes first. Neither switch pushes onto the back
        // stack.
        if (prefs.getBoolean("completed_my_skin_start_page", false)) {
            switchView(S.MySkinViews.MAIN, false);
        } else {
            switchView(S.MySkinViews.START, false);
        }
    }

    void showQuizPage() {
        // Skips inflation when the activity reports that it is stopping.
        if (((MainActivity) getActivity()).stopping) {
            return;
        }
        setPageLayout(S.MySkinViews.QUIZ, R.layout.layout_my_skin_quiz, getActivity());
        // When the sunscreen page is already loaded, the animator first moves to the main page,
        // without a back-stack entry, before the quiz fragment is attached.
        if (isPageLoaded(S.MySkinViews.SUNSCREEN)) {
            switchView(S.MySkinViews.MAIN, false);
        }

        QuizPrefsFragment f = QuizPrefsFragment.newInstance();
        // Each preference change is stored in tempQuizAnswers and drawn on the quiz image straight
        // away. The values arrive as strings and are parsed as ints, and returning true lets the
        // preference keep the new value.
        f.addDataChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setQuizAnswer(preference.getKey(), Integer.parseInt((String) newValue));
                if (isAdded()) {
                    updateQuizImageAttribute(preference.getKey(),
                            Integer.parseInt((String) newValue),
                            (ImageView) viewAnimator.findViewById(R.id.mySkinQuizImage));
                }
                return true;
            }
        });

        // The preference fragment goes into the container of the quiz layout that was just
        // inflated and is kept off the fragment back stack; back navigation goes through this
        // fragment's own BackStack.
        getFragmentManager().beginTransaction()
                .disallowAddToBackStack()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.mySkinQuizPrefsContainer, f).commit();
        // Draws the character from the current answers, including those loaded before the quiz was
        // opened.
        updateCharacterImage(quizImageTarget);
    }

    void showMainPage() {
        // Inflates the main page, computes the skin type before the burn time because
        // getUvBurnTime looks up by skinType, and starts the refresh Timer.
        setPageLayout(S.MySkinViews.MAIN, R.layout.layout_my_skin_main, getActivity());
        updateSkinType();
        updateAndStartRefreshingBurnTime();
        updateCharacterImage(mainImageTarget);
    }

    void showRegisterPage() {
        setPageLayout(S.MySkinViews.REGISTER, R.layout.layout_my_skin_register, getActivity());
        updateCharacterImage(registerImageTarget);
    }

    void showSunscreenPage() {
        // Skips inflation when the activity reports that it is stopping.
        if (((MainActivity) getActivity()).stopping) {
            return;
        }
        setPageLayout(S.MySkinViews.SUNSCREEN, R.layout.layout_my_skin_sunscreen, getActivity());
        // Mirrors showQuizPage: a loaded quiz page makes the animator move to the main page first,
        // without a back-stack entry.
        if (isPageLoaded(S.MySkinViews.QUIZ)) {
            switchView(S.MySkinViews.MAIN, false);
        }

        // A fresh sunscreen preference fragment is placed in the new page's container each time
        // the page is inflated.
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.mySkinSunscreenPrefsContainer, SunscreenPrefsFragment.newInstance()).commit();
    }

    void showStartPage() {
        setPageLayout(S.MySkinViews.START, R.layout.layout_my_skin_start, getActivity());

        // For a signed-in user the login button is hidden but keeps its space. The message changes
        // only when a gender answer has been saved to preferences.
        if (mUserManager.isLoggedIn()) {
            viewAnimator.findViewById(R.id.mySkinStartLogin).setVisibility(View.INVISIBLE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (prefs.contains(S.Names.GENDER)) {
                ((TextView)viewAnimator.findViewById(R.id.mySkinStartText))
                        .setText(getString(R.string.my_skin_start_message_logged_in));
            }
        }
    }

    /**
     * Runs when the quiz page is left. It rereads the answers from preferences, recomputes the
     * skin type and burn time, redraws the main character and swaps the quiz page back to a Space.
     */
    void refreshMainPage() {
        loadQuizInfo();
        updateSkinType();
        updateBurnTime();
        updateCharacterImage(mainImageTarget);
        swapInSpace(S.MySkinViews.QUIZ, getActivity());
    }

    void clearStartPage() {
        swapInSpace(S.MySkinViews.START, getActivity());
    }

    void clearRegisterPage() {
        swapInSpace(S.MySkinViews.REGISTER, getActivity());
    }

    void clearSunscreenPage() {
        // Settings are reread from preferences before the page is dropped, so tempSunscreenInfo
        // matches what is stored.
        loadSunscreenInfo();
        swapInSpace(S.MySkinViews.SUNSCREEN, getActivity());
    }

    /**
     * A Space marks an unloaded page; both isPageLoaded and switchView test for it.
     */
    void swapInSpace(int pageNumber, Context context) {
        Space space = new Space((context));
        swapView(pageNumber, space);
    }

    boolean isPageLoaded(int index) {
        // A missing child and a Space placeholder both count as not loaded.
        return viewAnimator.getChildAt(index) != null && !(viewAnimator.getChildAt(index) instanceof Space);
    }

    void setPageLayout(final int index, final int layoutID, Context context) {
        // The animator is passed as parent only for layout parameters; swapView attaches the view.
        // Click wiring goes through runOnUiThread, which runs at once when the caller is already
        // on the UI thread.
        final View layout = LayoutInflater.from(context).inflate(layoutID, viewAnimator, false);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initialiseAllListeners((ViewGroup) layout);
            }
        });

        swapView(index, layout);
    }

    private void swapView(int index, View view) {
        //Hack-y crap to make index swap not switch page
        boolean showLast = viewAnimator.getDisplayedChild() >= viewAnimator.getChildCount() - 1;
        viewAnimator.removeViewAt(index);
        viewAnimator.addView(view, index);
        // Inserting a child at or before the displayed index makes ViewAnimator advance its
        // displayed child by one, and this step undoes that shift so the visible page stays the
        // same. Example: with page 3 showing and index 1 swapped, the insert moves the display to
        // 4 and this sets it back to 3.
        if (index >= 0 && viewAnimator.getDisplayedChild() >= index) {
            viewAnimator.setDisplayedChild(viewAnimator.getDisplayedChild() - 1);
        }
        if (showLast) {
            viewAnimator.setDisplayedChild(viewAnimator.getDisplayedChild() + 1);
        }
    }

    private void recolourFromArray(Drawable drawable, int id, int index) {
        // The colour comes from a typed-array resource indexed by the quiz answer, and a missing
        // entry yields 0. MULTIPLY tints the layer by that colour, and recycle returns the
        // TypedArray as the API requires.
        TypedArray colours = getResources().obtainTypedArray(id);
        drawable.setColorFilter(
                colours.getColor(index, 0),
                PorterDuff.Mode.MULTIPLY);
        colours.recycle();
    }

    /**
     * Walks the view tree depth first so every Button and ImageButton on a page sends its clicks
     * to onClick. Empty groups are not descended into.
     */
    private void initialiseAllListeners(final ViewGroup container) {
        int size = container.getChildCount();

        for (int i = 0; i < size; i++) {
            View child = container.getChildAt(i);
            if (child instanceof Button || child instanceof ImageButton) {
                child.setOnClickListener(this);
            } else if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                initialiseAllListeners((ViewGroup) child);
            }
        }
    }

    /**
     * List preferences store numbers as strings, so the value is read as a string and parsed, and
     * the default is turned into a string first. A stored value that is not numeric makes parseInt
     * throw NumberFormatException.
     */
    private int getAsInt(SharedPreferences sp, String key, int defaultValue) {
        return Integer.parseInt(sp.getString(key, defaultValue + ""));
    }

    private void loadQuizInfo() {
        // Every quiz key gets a value, defaulting to answer index 0, so the unboxing in
        // updateSkinType finds all eight scored keys plus gender.
        tempQuizAnswers.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tempQuizAnswers.put(S.Names.GENDER, getAsInt(prefs,S.Names.GENDER, 0));
        tempQuizAnswers.put(S.Names.EYES, getAsInt(prefs, S.Names.EYES,0));
        tempQuizAnswers.put(S.Names.SKIN, getAsInt(prefs, S.Names.SKIN,0));
        tempQuizAnswers.put(S.Names.HAIR, getAsInt(prefs, S.Names.HAIR,0));
        tempQuizAnswers.put(S.Names.FRECKLES, getAsInt(prefs, S.Names.FRECKLES,0));
        tempQuizAnswers.put(S.Names.SKIN_RESPONSE, getAsInt(prefs, S.Names.SKIN_RESPONSE,0));
        tempQuizAnswers.put(S.Names.TAN_FREQUENCY, getAsInt(prefs, S.Names.TAN_FREQUENCY,0));
        tempQuizAnswers.put(S.Names.TAN_DEPTH, getAsInt(prefs, S.Names.TAN_DEPTH,0));
        tempQuizAnswers.put(S.Names.FACE_SENSITIVITY, getAsInt(prefs, S.Names.FACE_SENSITIVITY,0));
    }

    private void loadSunscreenInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults when nothing is saved: SPF index 2 (30 through interpretSunscreenResponse),
        // activity 0, water-resistance index 1 (80 minutes), reminder on, maximum 1.
        tempSunscreenInfo.clear();
        tempSunscreenInfo.put(S.Names.SPF, getAsInt(prefs, S.Names.SPF, 2));
        tempSunscreenInfo.put(S.Names.ACTIVITY, getAsInt(prefs, S.Names.ACTIVITY,0));
        tempSunscreenInfo.put(S.Names.WATER_RESISTANCE, getAsInt(prefs, S.Names.WATER_RESISTANCE,1));
        // A stored water-resistance index of 3 or more is reset to 1, so only indexes 0 to 2
        // remain, mapping to 40, 80 and 120 minutes.
        if (tempSunscreenInfo.get(S.Names.WATER_RESISTANCE) >= 3) {
            tempSunscreenInfo.put(S.Names.WATER_RESISTANCE, 1);
        }
        tempSunscreenInfo.put(S.Names.REMINDER, prefs.getBoolean(S.Names.REMINDER, true) ? 1 : 0);
        tempSunscreenInfo.put(S.Names.SUNSCREEN_MAX, prefs.getInt(S.Names.SUNSCREEN_MAX, 1));

        // A saved expiry that is absent reads as -1, which means no sunscreen.
        sunscreenExpiry = prefs.getLong(S.Names.SUNSCREEN_TIME, -1);
    }


    private void setQuizAnswer(String questionID, int answer) {
        tempQuizAnswers.put(questionID, answer);
    }

    private void removeSunscreen() {
        // The logged minutes use integer division, so 150 seconds left logs 2, and an expiry that
        // has already passed logs a negative value.
        long previousExpiry = sunscreenExpiry;
        sunscreenExpiry = -1;
        tempSunscreenInfo.put(S.Names.SUNSCREEN_MAX, 1);

        Bundle b = new Bundle();

        Calendar c = Calendar.getInstance();
        long minLeft = (previousExpiry - c.getTimeInMillis()) / 60000;
        b.putInt(S.UVLensFirebase.Param.TIME_REMAINING, ((int) minLeft));
        mFirebaseAnalytics.logEvent(S.UVLensFirebase.Event.SUNSCREEN_REMOVED, b);

        // Cancels the scheduled reminder and sends -1 to the widgets before the cleared state is
        // written to preferences.
        NotificationHandler.unsetAlarm(getActivity(), S.IntentId.NOTIFY_SUNSCREEN);
        setWidgetSunscreen(-1);

        saveSunscreenExpiry();
    }

    /**
     * Sends the expiry as an explicit broadcast to each widget provider, then asks the activity to
     * refresh the widget data. -1 is sent when sunscreen is removed.
     */
    public void setWidgetSunscreen(long expiry) {
        Intent widgetIntent = new Intent(getActivity(), AppWidget.class);
        widgetIntent.setAction(S.ActionStrings.WIDGET_SET_SUNSCREEN);
        widgetIntent.putExtra(S.Names.SUNSCREEN_TIME, expiry);
        getActivity().sendBroadcast(widgetIntent);

        Intent smallWidgetIntent = new Intent(getActivity(), AppWidgetSmall.class);
        smallWidgetIntent.setAction(S.ActionStrings.WIDGET_SET_SUNSCREEN);
        smallWidgetIntent.putExtra(S.Names.SUNSCREEN_TIME, expiry);
        getActivity().sendBroadcast(smallWidgetIntent);

        ((MainActivity) getActivity()).updateWidgetData();
    }

    private void applySunscreen() {
        Bundle b = new Bundle();
        Resources r = getResources();
        // Turns each stored setting index into its spinner label for the analytics event. A key
        // with no spinner array, or an index outside the array, throws and is left out of the
        // bundle.
        for (HashMap.Entry<String, Integer> i : tempSunscreenInfo.entrySet()) {
            try {
                String value = r.getStringArray(S.spinnerOptions.get(i.getKey()))[i.getValue()];
                b.putString(i.getKey(), value);
            } catch (Exception e) {
            }
        }

        // If the time zone is not set yet the event is not logged, but the sunscreen is still
        // applied below.
        try {
            b.putString(S.UVLensFirebase.Param.TIME, TimeManager.formatTime(TimeManager.getUTCTime()) + "");
            b.putInt(S.UVLensFirebase.Param.BURN_TIME, burnTime);
            mFirebaseAnalytics.logEvent(S.UVLensFirebase.Event.SUNSCREEN_APPLIED, b);
        } catch (TimeManager.TimeZoneNotSetException e) {
        }

        Calendar c = Calendar.getInstance();
        long timeInMillis = c.getTimeInMillis();

        // Example: water-resistance index 1 gives 80 minutes, and an activity other than swimming,
        // sports or running raises this to 120, so the expiry is the current time plus 7,200,000
        // ms.
        int timeLimit = calculateSunscreenTime(tempSunscreenInfo.get(S.Names.SPF),
                tempSunscreenInfo.get(S.Names.WATER_RESISTANCE),
                tempSunscreenInfo.get(S.Names.ACTIVITY));

        sunscreenExpiry = timeInMillis + (timeLimit * 60 * 1000);

        setWidgetSunscreen(sunscreenExpiry);

        // The full duration is stored as SUNSCREEN_MAX so the countdown ring can show the share of
        // time left.
        tempSunscreenInfo.put(S.Names.SUNSCREEN_MAX, timeLimit);

        // The reminder fires after the same number of minutes as the expiry. With reminders off,
        // only the expiry is saved.
        if (tempSunscreenInfo.get(S.Names.REMINDER) == 1) {
            prepareSunscreenNotification(timeLimit);
        }

        saveSunscreenExpiry();

    }

    private void prepareSunscreenNotification(final int timeLimit) {

        // Durations above 90 minutes are shown in rounded whole hours, so 120 becomes 2 hours
        // while 80 stays 80 minutes. The plural resource uses the same number, so the suffix
        // agrees.
        int time = timeLimit > 90 ? Math.round((float)timeLimit / 60) : timeLimit;
        String timeSuffix = timeLimit > 90 ? getResources().getQuantityString(R.plurals.hour_plural, Math.round((float)timeLimit / 60)) : getResources().getQuantityString(R.plurals.minute_plural, timeLimit);
        String actionLabel = getString(R.string.sunscreen_notification_reapply, time, timeSuffix);

        // A new handler is built for each reminder. The notification is delayed by the full
        // duration and carries a reapply action whose extras hold that duration in minutes.
        notificationHandler = new NotificationHandler();
        Bundle broadcastExtras = new Bundle();
        broadcastExtras.putInt(S.Names.SUNSCREEN_TIME, timeLimit);
        notificationHandler.build(getActivity(), getString(R.string.sunscreen_notification_title), getString(R.string.sunscreen_notification_body), S.IntentId.NOTIFY_SUNSCREEN)
                .delay(timeLimit * 60 * 1000)
                .addAction(R.drawable.sunscreen, actionLabel, S.ActionStrings.SUNSCREEN_NOTIFICATION_REAPPLY, broadcastExtras)
                .send();
    }

    /**
     * The water-resistance index sets the base time as (index + 1) * 40 minutes. For swimming,
     * sports or running that base is returned as it is; any other activity gets at least 120
     * minutes. Example: index 0 gives 40 when running but 120 otherwise, and index 2 gives 120
     * either way.
     */
    private int calculateSunscreenTime(int spf, int waterResistanceType, int activityType) {
        int waterResistance = interpretSunscreenResponse(S.Names.WATER_RESISTANCE, waterResistanceType);
        // The activity answer indexes straight into the S.Activity constants, because
        // interpretSunscreenResponse leaves non-negative activity values unchanged.
        S.Activity activity = S.Activity.values()[interpretSunscreenResponse(S.Names.ACTIVITY, activityType)];

        int sunscreenTime = waterResistance;
        if (sunscreenTime <= 120) {
            sunscreenTime = 120;
        }

        switch (activity) {
            case Swimming:
            case Sports:
            case Running:
                return waterResistance;
            default:
                return sunscreenTime;
        }
    }

    private void saveSunscreenExpiry() {
        // Only the expiry and the maximum are saved here; loadSunscreenInfo reads the other
        // sunscreen settings from preferences.
        SharedPreferences.Editor edity = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edity.putLong(S.Names.SUNSCREEN_TIME, sunscreenExpiry);
        edity.putInt(S.Names.SUNSCREEN_MAX, tempSunscreenInfo.get(S.Names.SUNSCREEN_MAX));
        edity.apply();
    }

    private void saveQuizInfo() {
        // Answers are stored as strings to match how getAsInt reads them back. When the user is
        // signed in, the whole map is also written under the user's id, and the current skinType
        // is recorded as an analytics user property.
        SharedPreferences.Editor edity = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        Resources r = getResources();
        for (HashMap.Entry<String, Integer> i : tempQuizAnswers.entrySet()) {
            edity.putString(i.getKey(), i.getValue() + "");
            String value = r.getStringArray(S.spinnerOptions.get(i.getKey()))[i.getValue()];
        }

        if (mUserManager.isLoggedIn()) {
            mUserManager.writeQuizInfo(mUserManager.getUser().getUid(), tempQuizAnswers);
        }

        mFirebaseAnalytics.setUserProperty(S.UVLensFirebase.UserProperty.SKIN_TYPE, skinType + "");
        edity.apply();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // The ids come from whichever page layouts are inflated; any id not listed here is
        // ignored.
        switch (v.getId()) {
            case R.id.mySkinMainToolbarEdit:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_MAIN_BUTTON, S.UVLensFirebase.Names.MY_SKIN_EDIT);
                switchView(S.MySkinViews.QUIZ);
                break;
            case R.id.mySkinSunscreenToolbarSet:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_SUNSCREEN_BUTTON, S.UVLensFirebase.Names.SUNSCREEN_SAVE);
                // The back stack is popped before the new expiry is computed, and only then are
                // the burn time and character redrawn with it.
                getBackStack().pop();
                applySunscreen();
                updateBurnTime();
                updateCharacterImage(mainImageTarget);
                break;
            case R.id.mySkinQuizToolbarSave:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_QUIZ_BUTTON, S.UVLensFirebase.Names.QUIZ_SAVE);
                // The first save completes onboarding: the flag is stored, and the user goes to
                // the main page if signed in or to the register page otherwise, with no back-stack
                // entry in either case. Later saves pop the back stack instead.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (!prefs.getBoolean("completed_my_skin_start_page", false)) {
                    SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("completed_my_skin_start_page", true);
                    editor.apply();
                    if (mUserManager.isLoggedIn()) {
                        switchView(S.MySkinViews.MAIN, false);
                    } else {
                        switchView(S.MySkinViews.REGISTER, false);
                    }
                } else {
                    getBackStack().pop();
                }
                break;
            case R.id.mySkinStartButton:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_START_BUTTON, S.UVLensFirebase.Names.MY_SKIN_START);
                final SharedPreferences startPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // For a signed-in user, saved quiz data is checked asynchronously. If data exists
                // the quiz is skipped and onboarding is marked complete; if not, the first-run
                // quiz page is shown, the same page guests get.
                if (mUserManager.isLoggedIn()) {
                    mUserManager.checkUserHasDataSaved(new UserManager.OnCheckedUserHasDataListener() {
                        @Override
                        public void onComplete(boolean completedQuiz) {
                            if (completedQuiz) {
                                switchView(S.MySkinViews.MAIN, false);
                                SharedPreferences.Editor  editor = startPrefs.edit();
                                editor.putBoolean("completed_my_skin_start_page", true);
                                editor.apply();
                            } else {
                                switchView(S.MySkinViews.QUIZ_FIRST_RUN_ANIM, false);
                            }
                        }
                    });
                } else {
                    switchView(S.MySkinViews.QUIZ_FIRST_RUN_ANIM, false);
                }
                break;
            case R.id.mySkinStartLogin:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_START_BUTTON, S.UVLensFirebase.Names.SIGN_IN);
                mUserManager.doLogin(new OnUserActionCompleteListener() {
                    @Override
                    public void actionComplete(FirebaseUser loadedUser, int actionType) {
                        // The activity is captured before the asynchronous check, so the flag can
                        // be written through it when the callback arrives.
                        final Activity activity1 = getActivity();
                        mUserManager.checkUserHasDataSaved(new UserManager.OnCheckedUserHasDataListener() {
                            @Override
                            public void onComplete(boolean completedQuiz) {
                                if (completedQuiz) {
                                    switchView(S.MySkinViews.MAIN, false);
                                    SharedPreferences.Editor  editor = PreferenceManager.getDefaultSharedPreferences(activity1).edit();
                                    editor.putBoolean("completed_my_skin_start_page", true);
                                    editor.apply();
                                } else {
                                    switchView(S.MySkinViews.QUIZ_FIRST_RUN_ANIM, false);
                                }
                            }
                        });
                    }

                    @Override
                    public void actionFailed(int actionType, int errorCode) {

                    }
                });
                break;
            case R.id.mySkinRegisterButton:
                // After a successful sign-in the main page is shown whatever the data check
                // reports. A failed sign-in leaves the page unchanged.
                mUserManager.doLogin(new OnUserActionCompleteListener() {
                    @Override
                    public void actionComplete(FirebaseUser loadedUser, int actionType) {
                        mUserManager.checkUserHasDataSaved(new UserManager.OnCheckedUserHasDataListener() {
                            @Override
                            public void onComplete(boolean completedQuiz) {
                                switchView(S.MySkinViews.MAIN, false);
                            }
                        });
                    }

                    @Override
                    public void actionFailed(int actionType, int errorCode) {

                    }
                });
                break;
            case R.id.mySkinRegisterSkipButton:
                switchView(S.MySkinViews.MAIN, false);
                break;
            case R.id.mySkinMainSunscreenActionButton:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_SUNSCREEN_BUTTON, S.UVLensFirebase.Names.MY_SKIN_APPLY_SUNSCREEN);
                switchView(S.MySkinViews.SUNSCREEN);
                break;
            case R.id.mySkinMainSunscreenCancelButton:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_SUNSCREEN_BUTTON, S.UVLensFirebase.Names.MY_SKIN_CANCEL_SUNSCREEN);
                // Clears the expiry and the reminder, then redraws the main page in forecast mode.
                removeSunscreen();
                updateBurnTime();
                updateCharacterImage(mainImageTarget);
                break;
            case R.id.mySkinMainImage:
                ((MainActivity) getActivity()).sendFirebaseContentSelect(S.UVLensFirebase.ContentType.MY_SKIN_MAIN_BUTTON, S.UVLensFirebase.Names.MY_SKIN_IMAGE);
                switchView(S.MySkinViews.QUIZ);
                break;
            case R.id.mySkinMainSkinVisionInfoButton:
                SkinVisionAboutDialogFragment.newInstance().show(getFragmentManager(), "skinvision_my_skin");
                break;
        }
    }

    private void updateAndStartRefreshingBurnTime() {
        // Marking refreshing lets onPause and onDestroy know that a Timer needs cancelling.
        refreshingBurnTime = true;
        // A fresh Timer is needed because the previous one may have been cancelled; a running one
        // is stopped first. The task runs at once and then every 60000 ms, which is once a minute.
        burnTimeTimer.cancel();
        burnTimeTimer = new Timer();
        burnTimeTimer.schedule(new RefreshBurnTimeTask(), 0, S.BURN_TIME_REFRESH_RATE);
    }

    /**
     * Runs on the Timer's background thread. The UI update is posted to the main thread, and
     * attachment is checked again there because the fragment can be detached between the two
     * checks.
     */
    private class RefreshBurnTimeTask extends TimerTask {
        public void run() {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            updateBurnTime();
                        }
                    }
                });
            }
        }
    }

    /**
     * Forecast burn time in minutes for the computed skinType; updateBurnTime treats -2 as not yet
     * available.
     */
    private int getUvBurnTime() {
        return uvDataManager.getBurnTime(skinType);
    }


    /**
     * The loader exists only in the main layout, so a missing view is ignored.
     */
    private void setBurnTimeLoadAnim(boolean visible) {
        ProgressBar p = viewAnimator.findViewById(R.id.mySkinMainBurntimeLoader);

        if (visible) {
            if (p != null) {
                p.setVisibility(View.VISIBLE);
            }
        } else {
            if (p != null) {
                p.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateBurnTime() {
        // Every view used below lives in the main layout, so nothing happens until that page is
        // inflated.
        if (!isPageLoaded(S.MySkinViews.MAIN)) {
            return;
        }

        long current = Calendar.getInstance().getTimeInMillis();
        int sunscreenMinutesLeft;
        int displayedBurnTime;

        //Sunscreen applied
        if (sunscreenExpiry > current) {
            // Remaining time is rounded to the nearest minute, so 90 seconds left gives 2.
            sunscreenMinutesLeft = Math.round((sunscreenExpiry - current) / 60000.0F); //Time in minutes
            //Show sunscreen on the character image
            updateQuizImageAttribute(S.Names.SUNSCREEN_ICON, 1,
                    (ImageButton) viewAnimator.findViewById(R.id.mySkinMainImage));
            ((TextView)viewAnimator.findViewById(R.id.mySkinMainBurntimeHeader))
                    .setText(R.string.burn_time_header_sunscreen);
            ((TextView)viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                    .setText(R.string.apply_sunscreen_message_applied);

            // The reminder line follows the same over-90 rule as the notification, so 150 minutes
            // left reads as 3 hours.
            if (tempSunscreenInfo.get(S.Names.REMINDER) == 1) {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenReminderMessage))
                        .setText(getString(R.string.apply_sunscreen_message_applied_reminder,
                                sunscreenMinutesLeft > 90 ? Math.round((float)sunscreenMinutesLeft / 60) : sunscreenMinutesLeft,
                                sunscreenMinutesLeft > 90 ? getResources().getQuantityString(R.plurals.hour_plural, Math.round((float)sunscreenMinutesLeft / 60)) : getResources().getQuantityString(R.plurals.minute_plural, sunscreenMinutesLeft)));
                viewAnimator.findViewById(R.id.mySkinMainSunscreenReminderMessage).setVisibility(View.VISIBLE);
            } else {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenReminderMessage)).setText("");
                viewAnimator.findViewById(R.id.mySkinMainSunscreenReminderMessage).setVisibility(View.GONE);
            }

            viewAnimator.findViewById(R.id.mySkinMainSunscreenActionButton).setVisibility(View.GONE);
            viewAnimator.findViewById(R.id.mySkinMainSunscreenCancelButton).setVisibility(View.VISIBLE);

            ((Button)viewAnimator.findViewById(R.id.mySkinMainSunscreenCancelButton)).setText(getString(R.string.cancel_reminder_button));

            // The ring's maximum is the full duration saved when the sunscreen was applied, so the
            // fill is the share left: 60 of 120 minutes fills half.
            CircleProgressBar burntimeProgressBar = viewAnimator.findViewById(R.id.mySkinMainBurntimeCountdown);
            burntimeProgressBar.setMax(tempSunscreenInfo.get(S.Names.SUNSCREEN_MAX));
            burntimeProgressBar.setProgress(sunscreenMinutesLeft);
            burntimeProgressBar.setProgressStartColor(S.getColourForBurnTime(getActivity(), sunscreenMinutesLeft));
            burntimeProgressBar.setProgressEndColor(S.getColourForBurnTime(getActivity(), sunscreenMinutesLeft));
            burntimeProgressBar.setVisibility(View.VISIBLE);

            setBurnTimeLoadAnim(false);
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime)).setTextColor(ContextCompat.getColor(getActivity(), android.R.color.primary_text_light));
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);

            // The SPF index is converted to its number first. An SPF of 10 always warns, and 15
            // also warns for skin types 1 to 3; type 0, which means not yet computed, does not.
            int spf = interpretSunscreenResponse(S.Names.SPF, tempSunscreenInfo.get(S.Names.SPF));
            if (spf <= 10 || ((spf <= 15) && (skinType <= 3 && skinType != 0))) {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                        .setText(R.string.low_spf_warning);
            }

            // Above 90 minutes the figure switches to rounded hours, and the footer below picks
            // the matching unit.
            displayedBurnTime = sunscreenMinutesLeft;
            if (displayedBurnTime > 90) {
                displayedBurnTime = Math.round((float)displayedBurnTime / 60);
            }
        } else {
            //Show the burn time from the UV forecast
            burnTime = getUvBurnTime();
            ((CircleProgressBar) viewAnimator.findViewById(R.id.mySkinMainBurntimeCountdown)).setVisibility(View.INVISIBLE);

            // With no forecast yet, the loader is shown and burnTimeRetryReceiver waits for the
            // forecast broadcast. The flag prevents a second registration on later refreshes.
            if (burnTime == -2 && !waitingForBurnTime) {
                waitingForBurnTime = true;
                getActivity().registerReceiver(burnTimeRetryReceiver, forecastReceivedFilter);
                setBurnTimeLoadAnim(true);
            }

            updateQuizImageAttribute(S.Names.SUNSCREEN_ICON, 0,
                    (ImageButton) viewAnimator.findViewById(R.id.mySkinMainImage));
            ((TextView)viewAnimator.findViewById(R.id.mySkinMainBurntimeHeader))
                    .setText(R.string.burn_time_header);
            ((TextView)viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                    .setText(R.string.apply_sunscreen_message);

            viewAnimator.findViewById(R.id.mySkinMainSunscreenActionButton).setVisibility(View.VISIBLE);
            viewAnimator.findViewById(R.id.mySkinMainSunscreenCancelButton).setVisibility(View.GONE);
            viewAnimator.findViewById(R.id.mySkinMainSunscreenReminderMessage).setVisibility(View.GONE);

            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime)).setTextColor(S.getColourForBurnTime(getActivity(),
                    burnTime));
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 53);

            displayedBurnTime = burnTime; //Time in minutes

            if (displayedBurnTime > 90) {
                displayedBurnTime = Math.round((float)displayedBurnTime / 60);
            }
            sunscreenMinutesLeft = 0;
        }


        // Zero or negative values show as 1. For the -2 sentinel the text is blanked again at the
        // end of this method.
        displayedBurnTime = displayedBurnTime > 0 ? displayedBurnTime : 1;

        Calendar currentDate = TimeManager.getUTCTime();

        Calendar[] windowTimes = null;
        try {
            // A failure to get the safe window is logged to Crashlytics and treated as having no
            // window.
            windowTimes = uvDataManager.getSafeTimes(currentDate);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Counts as inside the safe window only when a window exists, its end is after its start
        // and it strictly contains the current UTC time.
        boolean inSafeWindow = windowTimes != null
                && windowTimes[1].after(windowTimes[0])
                && currentDate.after(windowTimes[0])
                && currentDate.before(windowTimes[1]);

        // A number is shown when sunscreen is active, or when the forecast burn time is 120
        // minutes or less and the current time falls inside the window; otherwise the screen
        // reports that it is safe.
        if ((sunscreenExpiry > current || (burnTime <= 120 && inSafeWindow))) {
            // Values above 120 minutes show the plus text instead of a number. Example: sunscreen
            // with 150 minutes left shows the plus text, while 100 minutes left shows 2 with the
            // hour plural.
            if (sunscreenMinutesLeft <= 120 && (sunscreenMinutesLeft != 0 || burnTime <= 120)) {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime))
                        .setText(getString(R.string.burn_time, displayedBurnTime));
            } else {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime))
                        .setText(R.string.burn_time_plus);
            }

            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntimeFooter))
                    .setText(R.string.burn_time_header);

            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntimeFooter)).setText(
                    getResources().getQuantityString(
                            ((sunscreenMinutesLeft != 0 && sunscreenMinutesLeft <= 90)
                            || (sunscreenMinutesLeft == 0 && burnTime <= 90))
                                    ? R.plurals.minute_plural
                                    : R.plurals.hour_plural,
                            displayedBurnTime));
        } else {
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime))
                    .setText(R.string.burn_time_safe);
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime))
                    .setTextColor(S.getColourForBurnTime(getActivity(), 9999));

            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntimeFooter))
                    .setText(R.string.burn_time_footer_safe);
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntimeHeader))
                    .setText(R.string.burn_time_header_safe);

            // The message gives the reason it is safe: no valid window means all day, before the
            // window shows its start time, after the window has its own message, and inside the
            // window it can only mean the burn time exceeds 120 minutes.
            if (windowTimes == null || windowTimes[1].before(windowTimes[0])) {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                        .setText(R.string.safe_message_all_day);
            } else if (currentDate.before(windowTimes[0])) {
                // Formatting the start time can throw; the exception is logged and the previous
                // message stays.
                try {
                    String dateText = getString(R.string.safe_message_before, TimeManager.formatTime(windowTimes[0]));
                    ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                            .setText(dateText);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else if (currentDate.after(windowTimes[1])) {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                        .setText(R.string.safe_message_after);
            } else {
                ((TextView) viewAnimator.findViewById(R.id.mySkinMainSunscreenMessage))
                        .setText(R.string.safe_message_2_hours);
            }
        }

        // While the first forecast is awaited, the burn-time number is blanked so the loader shows
        // alone.
        if (sunscreenMinutesLeft == 0 && burnTime == -2) {
            ((TextView) viewAnimator.findViewById(R.id.mySkinMainBurntime))
                    .setText("");
        }

        // Runs last so it sees the burnTime and expiry that were just used.
        updateProtectionIcons();
    }

    /**
     * Shows the forecast's list of protection advice, and hides it when the list is empty, when
     * sunscreen is active or when the burn time exceeds 120 minutes.
     */
    private void updateProtectionIcons() {
        LinearLayout layout = viewAnimator.findViewById(R.id.mySkinMainProtectionList);
        View protectionHeader = viewAnimator.findViewById(R.id.mySkinMainProtectionRequired);
        View scrollView = viewAnimator.findViewById(R.id.mySkinMainProtectionListScroll);

        ArrayList<LinearLayout> pList= uvDataManager.getProtectionList();
        // Children are replaced only when the count changes; otherwise the views already shown are
        // kept.
        if (pList.size() != layout.getChildCount()) {
            layout.removeAllViews();
            for (LinearLayout item : pList) {
                layout.addView(item);
            }
        }

        int visibility;
        long current = Calendar.getInstance().getTimeInMillis();
        //Hide if empty, if sunscreen active, or if safe
        if (pList.size() == 0 || (sunscreenExpiry > current) || burnTime> 120) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        scrollView.setVisibility(visibility);
        protectionHeader.setVisibility(visibility);
    }


    /**
     * Maps a raw answer index to a score, and negative input scores 0. Freckles are reversed as 4
     * - v, so 1 gives 3. Hair drops by one, except 0. The four sun-reaction answers drop by one,
     * so index 0 gives -1, which calculateSkinType counts as unanswered. Eyes: 0 to 2 give 0, 3
     * and 4 give 1, 8 gives 4, and other values give v - 3, so 5 gives 2. Skin, gender and any
     * other key pass through unchanged.
     */
    public int interpretQuizResponse(String inputID, int inputValue) {
        if (inputValue < 0) { //If invalid
            return 0;
        }
        int returnValue = inputValue;

        switch (inputID) {
            case S.Names.FRECKLES:
                returnValue = 4 - inputValue;
                break;
            case S.Names.HAIR:
                returnValue = inputValue == 0 ? 0 : inputValue - 1;
                break;
            case S.Names.SKIN_RESPONSE:
            case S.Names.TAN_FREQUENCY:
            case S.Names.TAN_DEPTH:
            case S.Names.FACE_SENSITIVITY:
                returnValue = inputValue - 1;
                break;
            case S.Names.EYES:
                switch (inputValue) {
                    case 0:
                    case 1:
                    case 2:
                        returnValue = 0;
                        break;
                    case 3:
                    case 4:
                        returnValue = 1;
                        break;
                    case 8:
                        returnValue = 4;
                        break;
                    default:
                        returnValue = inputValue - 3;
                }
                break;
        }
        return returnValue;
    }

    /**
     * Adds up the non-negative scores, divides by 6, scales by 8 over the number of answered
     * questions and rounds up, with a floor of 1. Eyes, skin and hair never score below 0, so at
     * least three answers count and the divisor is never zero. Example: all answers 0 give scores
     * 0, 0, 0, 4 and four -1s, so (4 / 6) * (8 / 4) = 1.33, which rounds up to 2.
     */
    public int calculateSkinType(int eyes, int skin, int hair, int freckles, int skinResponse, int tanFrequency, int tanDepth, int faceSensitivity) {
        int e = interpretQuizResponse(S.Names.EYES, eyes);
        int s = interpretQuizResponse(S.Names.SKIN, skin);
        int h = interpretQuizResponse(S.Names.HAIR, hair);
        int f = interpretQuizResponse(S.Names.FRECKLES, freckles);
        int sR = interpretQuizResponse(S.Names.SKIN_RESPONSE, skinResponse);
        int tF = interpretQuizResponse(S.Names.TAN_FREQUENCY, tanFrequency);
        int tD = interpretQuizResponse(S.Names.TAN_DEPTH, tanDepth);
        int sens = interpretQuizResponse(S.Names.FACE_SENSITIVITY, faceSensitivity);

        int total = (e >= 0 ? 1 : 0) + (s >= 0 ? 1 : 0) + (h >= 0 ? 1 : 0) + (f >=0 ? 1 : 0)
                + (sR >= 0 ? 1 : 0) + (tF >= 0 ? 1 : 0) + (tD >= 0 ? 1 : 0)
                + (sens >= 0 ? 1 : 0);

        //Divide the score by 6, scaled up as if all 8 questions were answered
        int result = (int) Math.ceil((((e < 0 ? 0 : e) + (s < 0 ? 0 : s) + (h < 0 ? 0 : h) + (f < 0 ? 0 : f)
                + (sR < 0 ? 0: sR) + (tF < 0 ? 0 : tF) + (tD < 0 ? 0 : tD) + (sens < 0 ? 0: sens)) / 6.0) * (8.0 / total));

        return result > 0 ? result : 1;
    }

    /**
     * SPF index v becomes 15 * v, with 10 added at 0 and 5 at 3, giving 10, 15, 30 and 50. Water
     * resistance becomes (v + 1) * 40 minutes. Other keys pass through unchanged, and negative
     * input returns -1.
     */
    public int interpretSunscreenResponse(String inputID, int inputValue) {
        if (inputValue < 0) {
            return -1;
        }
        int returnValue = inputValue;
        switch (inputID) {
            case S.Names.SPF:
                returnValue = 15 * inputValue;
                returnValue += inputValue == 0 ? 10 : 0;
                returnValue += inputValue == 3 ? 5 : 0; //So 50+ doesn't count as 50..
                break;
            case S.Names.WATER_RESISTANCE:
                returnValue = inputValue + 1;
                returnValue *= 40;
                break;

        }
        return returnValue;
    }

    /**
     * A missing answer makes the unboxing throw NullPointerException, which is caught and leaves
     * the previous skinType. On success the widgets are refreshed.
     */
    public void updateSkinType() {
        try {
            skinType = calculateSkinType(tempQuizAnswers.get(S.Names.EYES),
                    tempQuizAnswers.get(S.Names.SKIN),
                    tempQuizAnswers.get(S.Names.HAIR),
                    tempQuizAnswers.get(S.Names.FRECKLES),
                    tempQuizAnswers.get(S.Names.SKIN_RESPONSE),
                    tempQuizAnswers.get(S.Names.TAN_FREQUENCY),
                    tempQuizAnswers.get(S.Names.TAN_DEPTH),
                    tempQuizAnswers.get(S.Names.FACE_SENSITIVITY));

            ((MainActivity) getActivity()).updateWidgetData();

        } catch (NullPointerException e) {
        }
    }

    /**
     * Applies eyes, skin (and with it brows), hair, freckles and the sunscreen badge to an image
     * whose base drawable the gender step has just set. It stops at the first missing answer.
     */
    private void updateCharacterAttributes(ImageView target) {
        try {

            updateQuizImageAttribute(S.Names.EYES, tempQuizAnswers.get(S.Names.EYES), target);
            updateQuizImageAttribute(S.Names.SKIN, tempQuizAnswers.get(S.Names.SKIN), target);
            updateQuizImageAttribute(S.Names.HAIR, tempQuizAnswers.get(S.Names.HAIR), target);
            updateQuizImageAttribute(S.Names.FRECKLES, tempQuizAnswers.get(S.Names.FRECKLES), target);

            updateQuizImageAttribute(S.Names.SUNSCREEN_ICON, sunscreenExpiry > Calendar.getInstance().getTimeInMillis() ? 1 : 0, target);

        } catch (NullPointerException e) {
        }
    }

    /**
     * Redraws one page's character by resetting its base drawable from the gender answer, which
     * cascades to every other attribute. An unknown target breaks out of the labelled block, and a
     * page that is not inflated gives a null view, which the attribute code skips.
     */
    private void updateCharacterImage(int target) {
        if (viewAnimator == null || tempQuizAnswers == null || !isAdded()) {
            return;
        }
        updateImage:

        try {
            ImageView imageView = null;
            if (target == quizImageTarget) {
                imageView = viewAnimator.findViewById(R.id.mySkinQuizImage);
            } else if (target == mainImageTarget) {
                imageView = viewAnimator.findViewById(R.id.mySkinMainImage);
            } else if (target == registerImageTarget) {
                imageView = viewAnimator.findViewById(R.id.mySkinRegisterImage);
            } else {
                break updateImage;
            }

            int genderID = tempQuizAnswers.get(S.Names.GENDER);

            updateQuizImageAttribute(S.Names.GENDER, genderID, imageView);

        } catch (NullPointerException e) {
        }
    }

    /**
     * Dispatches on the attribute. Gender swaps the base drawable and redraws the other
     * attributes; hair, eyes, skin and brows tint the listed layers of a LayerDrawable; freckles
     * set the drawable level; the sunscreen badge sets the alpha of a drawable held in S.
     */
    private void updateQuizImageAttribute(String inputID, int inputValue, ImageView imageView) {
        switch (inputID) {
            case S.Names.GENDER:
                if (imageView != null) {
                    // The old bitmap is recycled before the image is replaced; a drawable that is
                    // not a bitmap throws, and that step is skipped.
                    try {
                        ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                    } catch (Exception e) {
                    }
                }
                if (inputValue == 1) {
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.quiz_girl);
                    }
                } else {
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.quiz_boy);
                    }
                }
                updateCharacterAttributes(imageView);
                break;
            case S.Names.HAIR:
            case S.Names.EYES:
            case S.Names.SKIN:
            case S.Names.BROWS:
                // An id of -1 means the attribute has no colour array, so nothing is tinted.
                int id = S.imageComponentColourIds.get(inputID);
                if (id == -1) {
                    return;
                }

                LayerDrawable layeredDrawable = null;
                if (imageView != null) {
                    layeredDrawable = (LayerDrawable) imageView.getDrawable();
                }
                if (layeredDrawable != null) {
                    // Each layer id listed for the attribute is tinted with the colour at the
                    // answer's index; layers that the drawable lacks are skipped.
                    for (int layer : S.imageLayers.get(inputID)) {
                        Drawable eyesDrawable = layeredDrawable.findDrawableByLayerId(layer);
                        if (eyesDrawable != null) {
                            recolourFromArray(eyesDrawable, id, inputValue);
                        }
                    }
                }
                break;
            case S.Names.FRECKLES:
                if (imageView != null) {
                    imageView.setImageLevel(inputValue);
                }
                break;
            case S.Names.SUNSCREEN_ICON:
                // This acts on a drawable from S rather than on imageView, so every call affects
                // the same drawable whichever image is passed. 255 * value makes it fully opaque
                // for 1 and transparent for 0.
                S.imageComponents.get(inputID)[0].setAlpha(255 * inputValue);
                break;
        }
        // Brows take the skin answer as their colour index.
        if (inputID.equals(S.Names.SKIN)) {
            updateQuizImageAttribute(S.Names.BROWS, inputValue, imageView);
        }

        if (imageView != null) {
            imageView.invalidate();
        }
    }

    @Override
    public void superBackPressed() {

    }

    @Override
    public BackStack getBackStack() {
        return backStack;
    }

    /**
     * There is no nested back-stack child, so back handling ends at this fragment's own stack.
     */
    @Override
    public BackStackInterface getCurrentChild() {
        return null;
    }

    /**
     * Switches without pushing, so returning to a page adds no new back-stack entry.
     */
    @Override
    public void goBack(int viewID) {
        switchView(viewID, false);
    }

    private void switchView(int newPageNumber) {
        switchView(newPageNumber, true);
    }

    /**
     * Steps: return if detached or already shown, push the current page when going back is
     * allowed, inflate the target if it is a Space, set the animations, display the target, then
     * clear the page that was left.
     */
    private void switchView(int newPageNumber, boolean canGoBack) {
        if (!isAdded()) {
            return;
        }

        int curPageNum = viewAnimator.getDisplayedChild();
        //Don't switch to the page that is already shown
        if (newPageNumber == curPageNum && newPageNumber != 0) {
            return;
        }
        //Remember my page
        if (canGoBack) {
            getBackStack().push(viewAnimator.getDisplayedChild());
        }
        View curPage = viewAnimator.getChildAt(curPageNum);

        Animation enterSlide;
        Animation exitSlide;

        //If page isn't loaded, initialise it
        View nextPage = viewAnimator.getChildAt(Math.abs(newPageNumber));
        if (nextPage instanceof Space) {
            switch (newPageNumber) {
                case S.MySkinViews.START:
                    showStartPage();
                    break;
                case S.MySkinViews.QUIZ_FIRST_RUN_ANIM:
                case S.MySkinViews.QUIZ:
                    showQuizPage();
                    break;
                case S.MySkinViews.SUNSCREEN:
                    showSunscreenPage();
                    break;
                case S.MySkinViews.REGISTER:
                    showRegisterPage();
                    break;
                case S.MySkinViews.MAIN:
                    showMainPage();
                    break;
            }
        }

        // The enter animation is looked up by the raw id and the exit animation by the displayed
        // index, so each page keeps its own pair.
        enterSlide = S.viewAnimations.get(newPageNumber)[0];
        viewAnimator.setInAnimation(enterSlide);
        exitSlide = S.viewAnimations.get(viewAnimator.getDisplayedChild())[1];
        viewAnimator.setOutAnimation(exitSlide);

        viewAnimator.setDisplayedChild(Math.abs(newPageNumber));
        //Clear the old page
        if (curPageNum != newPageNumber && !(curPage instanceof Space)) {
            switch (curPageNum) {
                case S.MySkinViews.START:
                    clearStartPage();
                    break;
                case S.MySkinViews.REGISTER:
                    clearRegisterPage();
                    break;
                case S.MySkinViews.SUNSCREEN:
                    clearSunscreenPage();
                    break;
                case S.MySkinViews.QUIZ:
                case S.MySkinViews.QUIZ_FIRST_RUN_ANIM:
                    refreshMainPage(); //Used when leaving quiz
                //Fall through
                case S.MySkinViews.MAIN:
                default:
                    break;
            }
        }

    }
}
