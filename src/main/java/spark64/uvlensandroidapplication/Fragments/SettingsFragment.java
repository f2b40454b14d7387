/*
 * Settings screen built from the preferences XML: it shows login or logout entries by sign-in
 * state, opens web pages for FAQ, terms, privacy and contributing, switches language by restarting
 * the activity, and loads the signed-in user's photo as a round icon. preparePage looks up the
 * preferences and wires every listener; it runs from onCreate and again, after the screen is
 * rebuilt, when login or logout completes, so the fields always point at the current preference
 * objects. clickCount is shared by three handlers: version taps raise it, a terms tap at exactly
 * seven sets it to -1 instead of opening the page, and a privacy tap at -1 calls runTest instead
 * of opening the privacy page.
 */
package spark64.uvlensandroidapplication.Fragments;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.HelperClasses.OnUserActionCompleteListener;
import spark64.uvlensandroidapplication.HelperClasses.UserManager;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/**
 * Settings in the app
 */

public class SettingsFragment extends PreferenceFragment {
    /**
     * The firebase analytics
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * These fields are reassigned on every preparePage call, because a screen rebuild creates new
     * preference objects.
     */
    private PreferenceCategory accountCat;
    private Preference usernameText;
    private Preference loginButton;
    private Preference logoutButton;
    private Preference indexSwitch;

    /**
     * Switches the app to the given locale, stores its language and restarts the activity
     * @param appLoc the locale to switch to
     */
    private void changeLanguage(Locale appLoc) {
        Locale prevLoc = getResources().getConfiguration().locale;
        System.out.println("previous locale: " + prevLoc);
        // Works on a copy, so the live configuration changes only through updateConfiguration
        // below.
        Configuration config = new Configuration(getResources().getConfiguration());
        // Also sets the JVM default, so Locale-dependent formatting follows the chosen language.
        Locale.setDefault(appLoc);

        // setLocale exists from API 17; older releases assign the public field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(appLoc);
        } else {
            config.locale = appLoc;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getContext().getResources().updateConfiguration(config, getContext().getResources().getDisplayMetrics());
        } else {
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the language code is stored, taken from the updated configuration, so picking
        // Locale("en", "US") saves "en" and the country part is lost.
        mPrefs.edit().putString("language", getResources().getConfiguration().locale.getLanguage()).apply();

        System.out.println("prefs are:");
        System.out.println(mPrefs.getAll());

        // Finishing and restarting the same intent rebuilds the activity with the new resources,
        // and the zero transitions keep the swap from animating.
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        getActivity().startActivity(getActivity().getIntent());
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Creates the settings fragment
     * @return the settings fragment
     */
    public static SettingsFragment newInstance() {
        SettingsFragment settings = new SettingsFragment();

        return settings;
    }

    /**
     * Looks up the preferences, shows the account entries that fit the login state and sets the click listeners
     */
    private void preparePage() {
        // Final so that the login and logout listeners below can capture it.
        final UserManager userManager = UserManager.getInstance((MainActivity)getActivity());
        indexSwitch = findPreference(S.Names.SHOW_UV_INDEX);
        accountCat = (PreferenceCategory)findPreference("account_settings");
        usernameText = findPreference("username_text");
        loginButton = findPreference("login_button");
        logoutButton = findPreference("logout_button");
        Preference versionText = findPreference("version");

        // A signed-in user sees the username and logout entries, and anyone else sees only login;
        // removed entries stay referenced by the fields, so their listeners are still set below.
        if(userManager != null && userManager.isLoggedIn()) {
            accountCat.removePreference(loginButton);
            updateUsername(userManager.getUser());
        } else {
            accountCat.removePreference(logoutButton);
            accountCat.removePreference(usernameText);
        }
        // Opens the FAQ page in whatever app handles a web view intent.
        findPreference("faq_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sunindex.example/faq?ref=app"));
                startActivity(myIntent);
                return true;
            }

        });

        findPreference("tos_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                // With exactly seven version taps counted, this tap arms the privacy link by
                // setting -1 and skips the terms page; at eight or more taps it no longer arms,
                // since only onCreate and runTest reset the count.
                if(clickCount == 7) {
                    clickCount = -1;
                    return true;
                }
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sunindex.example/license.html"));
                startActivity(myIntent);
                return true;
            }

        });

        findPreference("privacy_pol_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                // Armed state: for example, seven version taps, then a terms tap, then this tap
                // runs runTest instead of opening the privacy page.
                if(clickCount == -1) {
                    runTest();
                    return true;
                }
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sunindex.example/privacy.html"));
                startActivity(myIntent);
                return true;
            }

        });

        findPreference("contribute_button").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

            @Override
            public boolean onPreferenceClick(Preference preference){
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sunindex.example/supportus?ref=app"));
                startActivity(myIntent);
                return true;
            }

        });

        // Each language entry calls changeLanguage with its own Locale; only lang_en-us also
        // carries a country.
        findPreference("lang_en").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("en"));
                                return true;
                            }
                        }
                );

        findPreference("lang_en-us").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("en", "US"));
                                return true;
                            }
                        }
                );

        findPreference("lang_de").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("de"));
                                return true;
                            }
                        }
                );

        findPreference("lang_es").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("es"));
                                return true;
                            }
                        }
                );

        findPreference("lang_fr").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("fr"));
                                return true;
                            }
                        }
                );

        findPreference("lang_it").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("it"));
                                return true;
                            }
                        }
                );

        findPreference("lang_ja").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("ja"));
                                return true;
                            }
                        }
                );

        findPreference("lang_ko").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("ko"));
                                return true;
                            }
                        }
                );

        findPreference("lang_pt").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("pt"));
                                return true;
                            }
                        }
                );

        findPreference("lang_ru").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("ru"));
                                return true;
                            }
                        }
                );

        findPreference("lang_zh").
                setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                changeLanguage(new Locale("zh"));
                                return true;
                            }
                        }
                );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A missing country reads as the unknown-location string, which is not one of the excluded
        // values, so the SkinVision link stays in that case.
        String loc = prefs.getString("country", getString(R.string.en_location_unknown));
        // An empty country or one equal to "us" or "United States" removes the SkinVision entry
        // from the other-settings category.
        if(loc == null || loc.isEmpty() || loc.equals("us") || loc.equals("United States")) {
            PreferenceCategory otherSettingsCat = (PreferenceCategory) findPreference("other_settings");
            otherSettingsCat.removePreference(findPreference("skinvision_link"));
        } else {
            // Any other country keeps the entry and opens the about dialog when it is tapped.
            findPreference("skinvision_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SkinVisionAboutDialogFragment dialogFragment = SkinVisionAboutDialogFragment.newInstance();

                    dialogFragment.show(getFragmentManager(), "skinvision_settings");
                    return true;
                }
            });
        }

        // After login completes and while the fragment is still attached, the whole screen is
        // rebuilt for the new state; a failed login leaves the screen as it is.
        loginButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                userManager.doLogin(
                    new OnUserActionCompleteListener() {
                        @Override
                        public void actionComplete(FirebaseUser u, int actionType) {
                            if(!isAdded()) {
                                return;
                            }
                            // addPreferencesFromResource merges into the current screen, so
                            // clearing it first keeps every entry from appearing twice.
                            setPreferenceScreen(null);
                            addPreferencesFromResource(R.xml.preferences);
                            preparePage();
                        }

                        @Override
                        public void actionFailed(int actionType, int errorCode) {

                        }
                    }
                );
                return true;
            }
        });

        // Logout mirrors login: on completion, the screen is rebuilt so that the login entry
        // returns.
        logoutButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                userManager.doLogout(
                    new OnUserActionCompleteListener() {
                        @Override
                        public void actionComplete(FirebaseUser u, int actionType) {
                            if(!isAdded()) {
                                return;
                            }
                            setPreferenceScreen(null);
                            addPreferencesFromResource(R.xml.preferences);
                            preparePage();
                        }

                        @Override
                        public void actionFailed(int actionType, int errorCode) {

                        }
                    }
                );
                return true;
            }
        });

        // Refreshes the widget when the UV index switch changes; returning true lets the new value
        // be saved.
        indexSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (isAdded()) {
                    ((MainActivity)getActivity()).updateWidgetData();
                }
                return true;
            }
        });

        // Each tap on the version entry counts toward the seven taps that the terms link checks
        // for.
        versionText.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clickCount++;
                return true;
            }
        });
    }
    /**
     * Counts version taps; -1 means the privacy link is armed to run runTest.
     */
    int clickCount = 0;

    /**
     * Spins the focused view of the about screen while cycling its background color
     */
    private void runTest() {
        // Stops any animation already running on the fragment's view before starting this one.
        if(this.getView() != null && this.getView().getAnimation() != null) {
            this.getView().clearAnimation();
        }
        // Animates from 0 to 720 degrees over 4000 ms, which is two full turns.
        ValueAnimator vAnimator = ValueAnimator.ofObject(new FloatEvaluator(), 0.0f, 720.0f);

        vAnimator.setDuration(4000);
        // The target is the view that has focus in the dialog of the about sub-screen.
        final View focusedView = ((PreferenceScreen) findPreference("about")).getDialog().getCurrentFocus();
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if(!isAdded()){
                    return;
                }
                float newRotation = (Float)animation.getAnimatedValue();

                // The colour follows the sine of the angle: at 90° red is 255 and blue is 50, at
                // 270° red is 50 and blue is 255, and at 0° both are 50, so every channel stays
                // within 0–255.
                double angle = newRotation * Math.PI / 180.0;
                int red = (int)(Math.max(Math.sin(angle), 0.0) * 205.0) + 50;
                int green = 80;
                int blue = (int)(Math.max(-Math.sin(angle), 0.0) * 205.0) + 50;

                focusedView.setBackgroundColor(Color.rgb(red, green, blue));

                // Uses the same animated value in degrees as the rotation.
                focusedView.setRotation((Float)animation.getAnimatedValue());
                focusedView.invalidate();
            }
        });

        vAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Toast.makeText(getActivity(), "OH NO, WHAT HAVE YOU DONE", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restores the normal background when the animation ends.
                focusedView.setBackgroundResource(R.color.uvlens_background);
                Toast.makeText(getActivity(), "Good job, you did a thing!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                focusedView.setBackgroundResource(R.color.uvlens_background);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Resets the counter, so running it again takes the full tap sequence again.
        clickCount = 0;
        vAnimator.start();
    }

    /**
     * Updates the username to current user
     */
    private void updateUsername(final FirebaseUser user) {
        // A null or empty display name shows as "Anonymous".
        if(user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
            usernameText.setSummary(user.getDisplayName());
        } else {
            usernameText.setSummary("Anonymous");
        }

        // The photo is fetched on a background thread because network reads are not allowed on the
        // main thread; onPostExecute then sets the icon on the main thread.
        AsyncTask at = new AsyncTask() {
            @Override
            protected BitmapDrawable doInBackground(Object[] params) {
                try {
                    if(user.getPhotoUrl() != null) {
                        URL url = new URL(user.getPhotoUrl().toString());
                        InputStream photoStream = url.openConnection().getInputStream();
                        Bitmap mBitmap = BitmapFactory.decodeStream(photoStream);
                        photoStream.close();

                        int width = mBitmap.getWidth();
                        int height = mBitmap.getHeight();

                        // Creates an ARGB_8888 output bitmap, so that the pixels outside the
                        // circle can be transparent.
                        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(output);

                        final int color = 0xff424242;
                        final Paint paint = new Paint();
                        final Rect rect = new Rect(0, 0, width, height);

                        paint.setAntiAlias(true);
                        // Clears the canvas to fully transparent before the mask is drawn.
                        canvas.drawARGB(0, 0, 0, 0);
                        paint.setColor(color);
                        // crop the photo to a circle
                        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
                        // With SRC_IN, the photo is kept only where the circle was drawn, which
                        // gives the round crop.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                        canvas.drawBitmap(mBitmap, rect, rect, paint);
                        BitmapDrawable ret =  new BitmapDrawable(getResources(), output);
                        return ret;
                    }
                } catch (Exception e) { }
                return null;
            }

            @Override
            protected void onPostExecute(Object res) {
                // A null result, from no photo URL or any exception, shows the plain face icon.
                if(res != null) {
                    usernameText.setIcon((BitmapDrawable)res);
                } else {
                    usernameText.setIcon(R.drawable.ic_face_black_24dp);
                }
            }
        }.execute(new Object[]{null});
    }

    /**
     * Creates the fragment
     * @param savedInstanceState previous saved fragment if applicable
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before preparePage, because preparePage looks up these
        // preferences by key.
        addPreferencesFromResource(R.xml.preferences);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
        }

        preparePage();
        // Every new creation starts the tap counter over from zero.
        clickCount = 0;
    }
}
