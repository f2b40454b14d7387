/*
 * Drives the home screen around a UV dial child fragment. A seek bar shifts the dial's time offset
 * in steps of 12, and broadcasts trigger repainting of labels, weather, background and status bar.
 * onCreate builds the dial once; onResume attaches it, syncs the seek bar and registers three
 * receivers plus a user-settings listener, which onPause unregisters before detaching the dial. A
 * "DATA RECEIVED" broadcast, sent by the seek bar and by the "Dial Created" receiver, drives the
 * main redraw. Location requests made while the dial is not attached wait in requireLocationUpdate
 * until the dial reports it was created.
 */
package spark64.uvlensandroidapplication.Fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanoro.uvlensuicomponents.Fragments.UVDialFragment;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;

import java.util.Calendar;

import spark64.uvlensandroidapplication.Activities.MainActivity;
import spark64.uvlensandroidapplication.HelperClasses.UVLensUser;
import spark64.uvlensandroidapplication.HelperClasses.UserManager;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/**
 * The fragment is its own seek bar listener; only onProgressChanged does any work, and the two
 * touch-tracking callbacks are empty.
 */
public class HomeFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Created once in onCreate and reused across pause and resume, being detached in onPause and
     * re-added in onResume. Most methods dereference it without a null check, so onCreate must
     * have run before any of them.
     */
    public UVDialFragment uvDialFragment;

    private FragmentManager fragmentManager;
    private BroadcastReceiver forecastUpdateBroadcastReceiver;
    private BroadcastReceiver dataUpdateBroadcastReceiver;
    private BroadcastReceiver dialCreatedBroadcastReceiver;
    /**
     * Set by updateLocation when the dial is not attached yet. The "Dial Created" receiver
     * consumes it by calling setLocation, which clears it again.
     */
    private boolean requireLocationUpdate = false;
    private int seekBarLocation = 0;

    private FirebaseAnalytics mFirebaseAnalytics;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Pushes the stored coordinates and label to the dial and the location view. It only does so
     * when both coordinates differ from the -999 default and the label is not the unknown-location
     * string. The flag is cleared in every case, so a deferred request runs at most once.
     */
    private void setLocation()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float lat = settings.getFloat("latitude", -999);
        float lon = settings.getFloat("longitude", -999);
        String locationLabel = settings.getString("location", getString(R.string.en_location_unknown));
        // Exact float equality works here because getFloat hands back the -999 default unchanged
        // when the key is absent.
        if (lat != -999 && lon != -999 && !locationLabel.equals(getString(R.string.en_location_unknown))) {
            uvDialFragment.setLocation(lat, lon);
            ((TextView) getActivity().findViewById(R.id.location)).setText(locationLabel);
        }
        requireLocationUpdate = false;
    }

    /**
     * Builds the temperature text from the dial's values, joining them with " / " and appending
     * the unit letter after the last one. For example, Celsius [20.0, 25.5] gives "20° / 25.5°C",
     * and a single [20.0] gives "20 °C" because one value gets a leading space before the degree
     * sign. A null array leaves the view empty.
     */
    private void updateTemperature()
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        TextView weather_temp = getActivity().findViewById(R.id.weather_temperature);
        float[] temperature = uvDialFragment.getTemperature();
        String temp_string = "";
        if (temperature != null) {
            for (int i = 0; i < temperature.length; i++) {
                if (settings.getBoolean(S.Names.TEMP_IN_F, false)) {
                    // Converts each element of the returned array to Fahrenheit. For example, 21.5
                    // becomes 21.5 * 1.8 + 32 = 70.7, and 20 becomes exactly 68.
                    temperature[i] *= 1.8f;
                    temperature[i] += 32.0f;
                    String temp_fmt = String.format("%.1f", temperature[i]);
                    String degrees_string = (temperature.length == 1 ? " " : "") + "\u00B0";

                    // A zero remainder modulo 1 means a whole number, so 68.0 prints as "68°"
                    // through the int cast instead of "68.0°".
                    if (temperature[i] % 1 == 0)
                        temp_string += (int)temperature[i] + degrees_string;
                    else
                        temp_string += temp_fmt + degrees_string;

                    // Only the last value gets the unit letter; earlier values are followed by the
                    // separator.
                    if(i != temperature.length-1)
                        temp_string+=" / ";
                    else
                        temp_string+="F";
                }
                else {
                    String degrees_string = (temperature.length == 1 ? " " : "") + "\u00B0";
                    // The Celsius branch uses Float.toString instead of one-decimal formatting, so
                    // 25.25 shows as "25.25°", while Fahrenheit values are rounded to one decimal.
                    temp_string += ((temperature[i] % 1 == 0) ? (int)temperature[i] : Float.toString(temperature[i])) + degrees_string;
                    if(i != temperature.length-1)
                        temp_string+=" / ";
                    else
                        temp_string+="C";
                }
            }
        }
        weather_temp.setText(temp_string);
    }

    /**
     * Copies the show-UV-index preference, false when unset, into the dial. It runs on each dial
     * creation and on each user settings update.
     */
    private void updateUVIndexState() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showUVIndex = settings.getBoolean(S.Names.SHOW_UV_INDEX, false);
        uvDialFragment.setShowUVIndex(showUVIndex);
    }

    /**
     * Registered in onResume and removed in onPause. Both refreshes re-read preferences, so a
     * settings change such as switching temperature units shows up at once.
     */
    private UserManager.OnUserSettingsUpdatedListener userUpdateListener = new UserManager.OnUserSettingsUpdatedListener() {
            @Override
            public void onUpdate(UVLensUser user) {
                updateTemperature();
                updateUVIndexState();
            }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics= FirebaseAnalytics.getInstance(getActivity());

        // The null check keeps an existing dial instance. While getting started, with both start
        // coordinates stored, the dial is seeded with them; otherwise it is built without
        // coordinates.
        if(uvDialFragment == null) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            float lat = settings.getFloat("start_latitude", -999);
            float lon = settings.getFloat("start_longitude", -999);
            boolean gettingStarted = settings.getBoolean("getting_started", false);

            if (lat != -999 && lon != -999 && gettingStarted)
                uvDialFragment = UVDialFragment.newInstance(getActivity(), "b4d487de-8987-4851-b61b-d1f6c870718a", S.getLastVersion(getActivity()), lat, lon);
            else
                uvDialFragment = UVDialFragment.newInstance(getActivity(), "b4d487de-8987-4851-b61b-d1f6c870718a", S.getLastVersion(getActivity()));
        }

        S.finaliseUpdate(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_home, container, false);

        //Get background and title bar if they exist already
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Restores the background and status bar colour that the data receiver last persisted, so
        // the screen opens in its last look before any broadcast arrives.
        int background = settings.getInt("background", R.drawable.background_home_day);
        int titleBarColor = settings.getInt("titleBar", ContextCompat.getColor(getActivity(), R.color.title_bar_day));

        //Set title bar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(titleBarColor);
        }

        int hexTextColor = ContextCompat.getColor(getActivity(), R.color.uvlens_primary);
        // Text turns white for dusk, night and dawn. This check runs before validation, so an
        // unrecognised stored value keeps the primary colour and also falls back to the day
        // background.
        if(background == R.drawable.background_home_dusk || background == R.drawable.background_home_night || background == R.drawable.background_home_dawn)
            hexTextColor = Color.WHITE;

        //Validate background
        if(background != R.drawable.background_home_day
                && background != R.drawable.background_home_dusk
                && background != R.drawable.background_home_dawn
                && background != R.drawable.background_home_night)
            background = R.drawable.background_home_day;

        ((TextView) layout.findViewById(R.id.safe_after_ampm)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.safe_after_time)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.safe_before_ampm)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.safe_before_time)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.warning_label)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.hyphen)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.in)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.weather_temperature)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.todayText)).setTextColor(hexTextColor);
        ((TextView) layout.findViewById(R.id.tomorrowText)).setTextColor(hexTextColor);

        // Uses the validated background, so a stale or unknown stored id always ends up as the day
        // image.
        layout.findViewById(R.id.homeOuterLayout).setBackground(ResourcesCompat.getDrawable(getResources(), background, null));
        // The dial is put into non-premium mode each time the view is created.
        uvDialFragment.setPremiumMode(false);

        ((SeekBar)layout.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);

        return layout;
    }

    /**
     * Unregisters the three receivers and the settings listener added in onResume. Each receiver
     * is recreated on every resume, so these fields always hold the ones currently registered.
     * Removing the dial afterwards is what makes the isAdded check in onResume add it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(dataUpdateBroadcastReceiver);
        getActivity().unregisterReceiver(dialCreatedBroadcastReceiver);
        getActivity().unregisterReceiver(forecastUpdateBroadcastReceiver);
        UserManager.getInstance((MainActivity)getActivity()).removeOnUpdateListener(userUpdateListener);
        fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(uvDialFragment);
        transaction.commit();
    }

    /**
     * Only user-driven changes act, so the setProgress calls in the receivers don't set the offset
     * again or send a new broadcast. Progress times 12 gives the dial offset, for example progress
     * 2 sets offset 24. The "DATA RECEIVED" broadcast then makes the data receiver redraw the
     * labels for that offset.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            uvDialFragment.setDialOffset(progress * 12);
            Intent intent = new Intent("DATA RECEIVED");
            getActivity().sendBroadcast(intent);

            Bundle bundle = new Bundle();
            // The offset is logged as both the item name and id, for example "offset_24".
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "offset_" + progress*12);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "offset_" + progress*12);
            mFirebaseAnalytics.logEvent(S.UVLensFirebase.Event.DIAL_OFFSET, bundle);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The dial is added into R.id.container before super.onResume. After that, the seek bar
     * position is restored from its offset.
     */
    @Override
    public void onResume() {
        if(!uvDialFragment.isAdded()) {
            fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, uvDialFragment);
            transaction.commit();
        }


        super.onResume();

        int offset = uvDialFragment.getTimeOffset();
        SeekBar seekbar = getActivity().findViewById(R.id.seekBar);
        // Dividing by 12 inverts onProgressChanged; integer division truncates, so an offset of 30
        // would show as progress 2.
        seekbar.setProgress(offset / 12);

        IntentFilter dataFilt = new IntentFilter("FORECAST RECEIVED");
        // A new forecast may change the dial's offset, so this receiver only re-syncs the seek bar
        // position from it.
        forecastUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Update the seek bar from the time offset
                int offset = uvDialFragment.getTimeOffset();
                SeekBar seekbar = getActivity().findViewById(R.id.seekBar);
                seekbar.setProgress(offset / 12);
            }
        };
        getActivity().registerReceiver(forecastUpdateBroadcastReceiver, dataFilt);

        IntentFilter updateFilt = new IntentFilter("DATA RECEIVED");
        // Main redraw. It sets the period labels, the warning or safety text, weather,
        // temperature, location, background, status bar and text colours, then refreshes the
        // widget.
        dataUpdateBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Update the warning times
                TextView beforeTime = getActivity().findViewById(R.id.safe_before_time);
                TextView beforeAMPM = getActivity().findViewById(R.id.safe_before_ampm);
                TextView afterTime = getActivity().findViewById(R.id.safe_after_time);
                TextView afterAMPM = getActivity().findViewById(R.id.safe_after_ampm);
                TextView hyphen = getActivity().findViewById(R.id.hyphen);
                TextView warningLabel = getActivity().findViewById(R.id.warning_label);


                TextView today = getActivity().findViewById(R.id.todayText);
                TextView tomorrow = getActivity().findViewById(R.id.tomorrowText);

                // The offset is read once and used for every choice below, so all of them agree on
                // the period being viewed.
                int offset = uvDialFragment.getTimeOffset();
                Calendar currTime = TimeManager.getUTCTime();
                boolean night = false, yesterday = false;
                // If the time zone is not set, the exception is ignored and both flags stay false,
                // giving the plain today/tomorrow labels.
                try {
                    night = TimeManager.isNightMode(currTime);
                    yesterday = TimeManager.isDayAfterForecast(currTime);
                } catch(TimeManager.TimeZoneNotSetException ignored) {}

                // Maps the two flags to label pairs. For example, night alone gives
                // earlier/tomorrow, and after-forecast alone gives yesterday/today.
                if(night && yesterday) {
                    today.setText(R.string.yesterday);
                    tomorrow.setText(R.string.later);
                } else if(night) {
                    today.setText(R.string.earlier);
                    tomorrow.setText(R.string.tomorrow);
                } else if(yesterday) {
                    today.setText(R.string.yesterday);
                    tomorrow.setText(R.string.today);
                } else {
                    today.setText(R.string.today);
                    tomorrow.setText(R.string.tomorrow);
                }

                String[] warnings = uvDialFragment.getTimeWarnings();
                // Two warnings mean a time window, shown as "before - after" with am/pm suffixes.
                // Any other count hides those views and reuses the before-time view for a safety
                // message.
                if(warnings.length == 2) {
                    beforeAMPM.setVisibility(View.VISIBLE);
                    afterTime.setVisibility(View.VISIBLE);
                    afterAMPM.setVisibility(View.VISIBLE);
                    hyphen.setVisibility(View.VISIBLE);

                    // If either warning is empty, the time views keep their previous text, but the
                    // warning label below is still updated.
                    if(!warnings[0].equals("") && !warnings[1].equals("")) {
                        // Each non-empty warning is expected to end in a two-character suffix.
                        // "10:30am" splits into "10:30" and "am", and a non-empty string shorter
                        // than two characters would throw. warnings[0] goes to the safe_before_*
                        // views and warnings[1] to the safe_after_* views.
                        String time = warnings[0].substring(0, warnings[0].length() - 2);
                        String ampm = warnings[0].substring(warnings[0].length() - 2);
                        beforeTime.setText(time);
                        beforeAMPM.setText(ampm);

                        time = warnings[1].substring(0, warnings[1].length() - 2);
                        ampm = warnings[1].substring(warnings[1].length() - 2);
                        afterTime.setText(time);
                        afterAMPM.setText(ampm);
                    }

                    String warningMessage;
                    // For example, after the forecast day during daytime with an offset other than
                    // tomorrow, the message is take_care_yesterday; at night or with the tomorrow
                    // offset it is take_care_today.
                    if(yesterday) {
                        if(offset == UVDialFragment.OFFSET_TOMORROW || night)
                            warningMessage = getString(R.string.take_care_today);
                        else
                            warningMessage = getString(R.string.take_care_yesterday);
                    } else {
                        if(offset == UVDialFragment.OFFSET_TOMORROW)
                            warningMessage = getString(R.string.take_care_tomorrow);
                        else
                            warningMessage = getString(R.string.take_care_today);
                    }

                    warningLabel.setText(warningMessage);
                } else {
                    beforeAMPM.setVisibility(View.GONE);
                    afterTime.setVisibility(View.GONE);
                    afterAMPM.setVisibility(View.GONE);
                    hyphen.setVisibility(View.GONE);

                    String safetyMessage;
                    String label;
                    // Any offset other than today or night, including tomorrow, falls to the "you
                    // will" branch. For example, the night offset after the forecast day gives
                    // safe_now.
                    if(offset == UVDialFragment.OFFSET_TODAY) {
                        if(night) {
                            label = getString(R.string.you_were);
                            if(yesterday)
                                safetyMessage = getString(R.string.safe_yesterday);
                            else
                                safetyMessage = getString(R.string.safe_earlier);
                        } else {
                            label = getString(R.string.you_are);
                            safetyMessage = getString(R.string.safe_today);
                        }
                    } else if(offset == UVDialFragment.OFFSET_NIGHT) {
                        label = getString(R.string.you_are);
                        if(yesterday)
                            safetyMessage = getString(R.string.safe_now);
                        else
                            safetyMessage = getString(R.string.safe_tonight);
                    } else {
                        label = getString(R.string.you_will);
                        if(yesterday)
                            safetyMessage = getString(R.string.safe_later);
                        else
                            safetyMessage = getString(R.string.safe_tomorrow);
                    }

                    warningLabel.setText(label);
                    beforeTime.setText(safetyMessage);
                }

                //Check background, title bar, and label positioning
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                ImageView weatherIcon = getActivity().findViewById(R.id.weather_icon);
                weatherIcon.setImageDrawable(uvDialFragment.getWeatherIcon());

                updateTemperature();

                final TextView location = getActivity().findViewById(R.id.location);
                // Falls back to a fixed place label when no location has been stored.
                location.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("location", "Auckland, New Zealand."));
                // The cycle starts from the current UTC time and is then overridden by the offset,
                // so the background matches the period being viewed. For example, the night offset
                // during daytime forces the night background.
                int cycle = TimeManager.getBackgroundState(TimeManager.getUTCTime());

                int textColor = ContextCompat.getColor(context, R.color.uvlens_primary);
                ContextCompat.getColor(context, R.color.colorPrimaryDark);

                // Looking at today while it is already night, or after the forecast day, shows the
                // day background instead of the clock-based one.
                if(offset == UVDialFragment.OFFSET_TODAY && (yesterday || night)) {
                    cycle = TimeManager.BACKGROUND_DAY;
                }

                if(offset == UVDialFragment.OFFSET_NIGHT && !night) {
                    cycle = TimeManager.BACKGROUND_NIGHT;
                } else if(offset == UVDialFragment.OFFSET_TOMORROW && (night || !yesterday)) {
                    cycle = TimeManager.BACKGROUND_DAY;
                }

                //Check for changes in the background cycle (1 dawn, 3 dusk, 4 night, anything else day)
                int cBground = R.drawable.background_home_day;
                int cStatusBar;
                // The status bar colour always follows the chosen cycle, and the day case keeps
                // the primary text colour set above.
                if (cycle == TimeManager.BACKGROUND_DUSK) {
                    cBground = R.drawable.background_home_dusk;
                    cStatusBar = ContextCompat.getColor(context, R.color.title_bar_dusk);
                    textColor = Color.WHITE;
                } else if (cycle == TimeManager.BACKGROUND_NIGHT) {
                    cBground = R.drawable.background_home_night;
                    cStatusBar = ContextCompat.getColor(context, R.color.title_bar_night);
                    textColor = Color.WHITE;
                } else if (cycle == TimeManager.BACKGROUND_DAWN) {
                    cBground = R.drawable.background_home_dawn;
                    cStatusBar = ContextCompat.getColor(context, R.color.title_bar_dawn);
                    textColor = Color.WHITE;
                } else {
                    cStatusBar = ContextCompat.getColor(context, R.color.title_bar_day);
                }

                // Compares with the persisted background; with nothing stored, the -1 default
                // always differs, so the first redraw writes one. An unchanged background skips
                // the fade and the status bar animation.
                int prevBgResId = settings.getInt("background", -1);
                if(prevBgResId != cBground) {
                    // Cross-fades from the current background drawable to the new one;
                    // startTransition below runs it over 200 ms.
                    TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                            getActivity().findViewById(R.id.homeOuterLayout).getBackground(),
                            ResourcesCompat.getDrawable(getResources(), cBground, null) });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Window window = getActivity().getWindow();
                        // Animates the status bar from its current colour to the target over 200
                        // ms. The listener checks isAdded because the fragment may detach
                        // mid-animation, when getActivity would no longer be usable.
                        final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), window.getStatusBarColor(), cStatusBar);
                        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isAdded()) {
                                    Window window = getActivity().getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor((Integer) animator.getAnimatedValue());
                                }
                            }
                        });
                        colorAnim.setDuration(200);
                        colorAnim.setStartDelay(0);
                        colorAnim.start();
                    }

                    // Persisting both values lets onCreateView restore the same look next time.
                    // The status bar colour is saved even on versions where it is not applied.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("background", cBground);
                    editor.putInt("titleBar", cStatusBar);
                    editor.apply();

                    getActivity().findViewById(R.id.homeOuterLayout).setBackground(transition);
                    transition.startTransition(200);
                }

                // Runs on every broadcast, animating from the today label's current colour to the
                // target. When the colours already match, nothing visibly changes.
                final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), today.getTextColors().getDefaultColor(), textColor);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // The isAdded check stops updates after the fragment has left its activity
                        // during the 200 ms run.
                        if(isAdded()) {
                            ((TextView) getActivity().findViewById(R.id.safe_after_ampm)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.safe_after_time)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.safe_before_ampm)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.safe_before_time)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.warning_label)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.hyphen)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.in)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.weather_temperature)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.todayText)).setTextColor((Integer) animator.getAnimatedValue());
                            ((TextView) getActivity().findViewById(R.id.tomorrowText)).setTextColor((Integer) animator.getAnimatedValue());
                        }
                    }
                });
                animator.setDuration(200);
                animator.setStartDelay(0);
                animator.start();

                //Update widget
                ((MainActivity)getActivity()).updateWidgetData();
            }
        };
        // Registered before the "Dial Created" receiver, which sends this same action once the
        // dial exists.
        getActivity().registerReceiver(dataUpdateBroadcastReceiver, updateFilt);

        IntentFilter locUpdateFilt = new IntentFilter("Dial Created");
        // On dial creation during getting started, it shows the stored start label and clears the
        // flag once the start coordinates and label are valid. Otherwise it applies any deferred
        // location request. Either way it then syncs the seek bar and triggers a full redraw.
        dialCreatedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //On dial created, update location
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                if(settings.getBoolean("getting_started", false)) {
                    //Check if start location has been set
                    float startLat = settings.getFloat("start_latitude", -999);
                    float startLon = settings.getFloat("start_longitude", -999);
                    String startLocationLabel = settings.getString("start_location", getString(R.string.en_location_unknown));
                    // The start coordinates and label use the same -999 and unknown-label checks
                    // as setLocation; if any check fails, getting_started stays true for the next
                    // dial creation.
                    if (startLat != -999 && startLon != -999 && !startLocationLabel.equals(getString(R.string.en_location_unknown))) {
                        //Set label to start location
                        ((TextView) getActivity().findViewById(R.id.location)).setText(startLocationLabel);

                        //Set getting started to false
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("getting_started", false);
                        editor.apply();
                    }
                } else {
                    //Else set our current location if an update was requested
                    if (requireLocationUpdate) {
                        setLocation();
                    }
                }

                //Set the time offset and data
                int offset = uvDialFragment.getTimeOffset();
                SeekBar seekbar = getActivity().findViewById(R.id.seekBar);
                // Same offset-to-progress mapping as in onResume, dividing by 12.
                seekbar.setProgress(offset / 12);

                // Sends the action the data receiver listens for, so the labels, background and
                // widget reflect the new dial.
                Intent intent2 = new Intent("DATA RECEIVED");
                getActivity().sendBroadcast(intent2);

                // The UV index setting is applied to the new dial after the redraw broadcast has
                // been sent.
                updateUVIndexState();
            }
        };
        getActivity().registerReceiver(dialCreatedBroadcastReceiver, locUpdateFilt);


        // Paired with removeOnUpdateListener in onPause, so settings updates reach the screen only
        // while it is resumed.
        UserManager.getInstance((MainActivity)getActivity()).addOnUpdateListener(userUpdateListener);
    }

    /**
     * Applies a location change at once when the dial is attached. Otherwise, including while
     * paused after onPause removed it, the change waits for the next "Dial Created" broadcast.
     */
    public void updateLocation() {
        if(uvDialFragment != null && uvDialFragment.isAdded())
            setLocation();
        else
            requireLocationUpdate = true;
    }
}
