package com.quanoro.uvlensuicomponents.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quanoro.uvlensuicomponents.DialComponents.CircularSlider;
import com.quanoro.uvlensuicomponents.DialComponents.ClockTicksView;
import com.quanoro.uvlensuicomponents.DialComponents.DialBezelView;
import com.quanoro.uvlensuicomponents.DialComponents.DialGradientView;
import com.quanoro.uvlensuicomponents.DialComponents.InformationView;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVDataManager;
import com.quanoro.uvlensuicomponents.R;

import java.util.ArrayList;

/**
 * CLASS FOR UV DIAL FRAGMENT CODE
 */

public class UVDialFragment extends Fragment implements View.OnClickListener {
    // Variables that determine the offset status
    public static final int OFFSET_TODAY = 0;
    public static final int OFFSET_NIGHT = 12;
    public static final int OFFSET_TOMORROW = 24;

    // Variables that determine the forecast status
    public static final int FORECAST_NOT_STARTED=0;
    public static final int FORECAST_LOADING=1;
    public static final int FORECAST_CONNECTED=2;
    public static final int FORECAST_FAILED=-1;

    // Variables that determine the weather forecast status
    public static final int WEATHER_NOT_STARTED=0;
    public static final int WEATHER_LOADING=1;
    public static final int WEATHER_CONNECTED=2;
    public static final int WEATHER_FAILED=-1;

    // Initialise components

    private View rootView;
    private ImageButton refreshButton;
    private RelativeLayout connectionErrorView;

    private String apiKey;
    private UVDataManager _uvDataManager;
    /**
     * This is static, so every instance shares it, and the most recently prepared fragment's
     * preferences replace the earlier ones.
     */
    public static SharedPreferences sharedPreferences;

    private DialGradientView gradientView;
    private DialBezelView dialBezelView;
    private ClockTicksView clockTicksView;
    private InformationView informationView;
    private CircularSlider circularSlider;
    private ProgressBar progressBar;
    private DialBezelView progressDim;

    // Other private variables
    int pendingOverlay = -999;
    private int timeOffset = 0;
    private boolean initialising = true;
    /**
     * Integer.MAX_VALUE disables the version check in onCreateView.
     */
    private int lastVersion = Integer.MAX_VALUE;

    /**
     * FACTORY FUNCTIONS
     */

    public static UVDialFragment newInstance(Context context, String apiKey) {
        return UVDialFragment.newInstance(context, apiKey, Integer.MAX_VALUE);
    }

    public static UVDialFragment newInstance(Context context, String apiKey, float latitude, float longitude) {
        UVDialFragment fragment = UVDialFragment.newInstance(context, apiKey, Integer.MAX_VALUE);
        fragment.storeLocation(latitude, longitude);

        return fragment;
    }

    /**
     * _uvDataManager is set here, or in onCreate when the system rebuilds the fragment. Every other
     * method dereferences the manager.
     */
    public static UVDialFragment newInstance(Context context, String apiKey, final int lastVersion) {
        UVDialFragment fragment = new UVDialFragment();
        Bundle args = new Bundle();
        args.putString("apiKey", apiKey);
        fragment.setArguments(args);
        fragment.prepareDataManager(context, apiKey);
        fragment.lastVersion = lastVersion;
        return fragment;
    }

    public static UVDialFragment newInstance(Context context, String apiKey, final int lastVersion, float latitude, float longitude) {
        UVDialFragment fragment = UVDialFragment.newInstance(context, apiKey, lastVersion);
        fragment.storeLocation(latitude, longitude);
        return fragment;
    }

    /**
     * FUNCTION TO PREPARE DATA MANAGER
     */

    private void prepareDataManager(Context context, String apiKey) {
        _uvDataManager = new UVDataManager(context, apiKey);
        // Registers this fragment with the manager.
        _uvDataManager.addDial(this);
        sharedPreferences = _uvDataManager.getSharedPreferences();
    }

    /**
     * FUNCTIONS TO CALL API FOR FORECAST, LIVE AND WEATHER DATA
     */

    public void callAPIForForecast() {
        _uvDataManager.callAPIForForecast();
    }

    public void callAPIForLive() {
        _uvDataManager.callAPIForLive();
    }

    public void callAPIForWeather() {
        _uvDataManager.callAPIForWeather();
    }

    /**
     * GETTER FOR BURN TIME
     */

    public int getBurnTime(int spf) {
        return _uvDataManager.getBurnTime(spf);
    }

    /**
     * GETTER FUNCTIONS
     */

    public int getForecastState() {
        return _uvDataManager.getForecastState();
    }
    public float getMaxUVI() {
        return _uvDataManager.getMaxUVI();
    }
    public String getMaxUVString() {
        return _uvDataManager.getMaxUVString();
    }
    public ArrayList<Drawable> getProtectionIcons() {
        return _uvDataManager.getProtectionIcons();
    }
    public ArrayList<LinearLayout> getProtectionList() {
        return _uvDataManager.getProtectionList();
    }
    public float[] getTemperature() {
        return _uvDataManager.getTemperature();
    }
    public int getTimeOffset() {
        return timeOffset;
    }
    public String[] getTimeWarnings() {
        return _uvDataManager.getTimeWarnings();
    }
    public Drawable getWeatherIcon() {
        return _uvDataManager.getWeatherIcon();
    }
    public int getWeatherState() {
        return _uvDataManager.getWeatherState();
    }

    /**
     * FUNCTION TO INITIALISE THE DATA
     */

    public void initData() {
        _uvDataManager.initData();
    }

    /**
     * FUNCTION TO CHECK IF THE DIAL IS ACTIVE
     */

    public boolean isActive() {
        // This is true only after onCreateView has found every view that setOverlay touches.
        return !(gradientView == null || circularSlider == null || clockTicksView == null || informationView == null || dialBezelView == null || progressBar == null || progressDim == null);
    }

    /**
     * FUNCTION FOR ON-CLICK LISTENER
     */

    @Override
    public void onClick(View v) {
        if (v.getId() == refreshButton.getId()){
            // Clear any current animation
            if (v.getAnimation() != null) {
                v.clearAnimation();
            }

            // Start animating the refresh button
            RotateAnimation rotateAnimation = new RotateAnimation(0, -1080, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotateAnimation.setDuration(1500);
            rotateAnimation.setFillAfter(true);
            v.startAnimation(rotateAnimation);

            // Refresh weather forecast
            callAPIForForecast();

            // Update the current UV indices to match
            callAPIForLive();
        }
    }

    /**
     * OVERRIDDEN LIFESPAN FUNCTIONS
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            apiKey = getArguments().getString("apiKey");
        }
        // A dial that the system rebuilt with the default constructor has no manager yet.
        if (_uvDataManager == null) {
            prepareDataManager(getActivity(), apiKey);
        }
        // Broadcast that the dial has been created
        Intent intent = new Intent("Dial Created");
        // Receivers must match this exact action string, and "DATA RECEIVED" below in the same
        // way.
        getActivity().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_uvdial, container, false);

        // Set the overlay progress bar to invisible
        progressBar = rootView.findViewById(R.id.progressBar);
        progressDim = rootView.findViewById(R.id.progressDim);
        progressBar.setVisibility(View.GONE);
        progressDim.setVisibility(View.GONE);

        // Initialise the dial layers
        gradientView = rootView.findViewById(R.id.dialGradient);
        dialBezelView = rootView.findViewById(R.id.dialBezel);
        clockTicksView = rootView.findViewById(R.id.dialTicks);
        informationView = rootView.findViewById(R.id.dialInfo);
        circularSlider = rootView.findViewById(R.id.circularSlider);
        circularSlider.setInformationView(informationView);
        connectionErrorView = rootView.findViewById(R.id.connectionFailed);

        // Enable refresh button
        refreshButton = rootView.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(this);

        // Reset the stored update time if the previous version is older than 200025
        if (lastVersion < 200025) {
            // Clearing the last-updated value makes the check below fail, so the dial is not
            // filled from data stored by an older version. Resetting lastVersion confines this to
            // one pass per instance.
            _uvDataManager.getSharedPreferences().edit().putString(getString(R.string.UVLens_last_updated), null).commit();
            lastVersion = Integer.MAX_VALUE;
        }

        // Initialise the data on start-up
        if (initialising) {
            // initialising stays true until the first onResume, so initData runs only for the
            // first view creation.
            initData();
        }

        // Update dial if data is available
        if (_uvDataManager.getSharedPreferences().getString(getResources().getString(R.string.UVLens_last_updated), null) != null) {
            if (initialising) {
                // Set the starting position to the current time's offset
                resetDialOffset();

                // Broadcast that data has been received
                Intent intent = new Intent("DATA RECEIVED");
                getActivity().sendBroadcast(intent);
            }
            // When the view is recreated later, the previously chosen timeOffset is kept instead
            // of being reset to the current time.
            circularSlider.setDialOffset(timeOffset);
        }

        // Return the rootView
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _uvDataManager.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        _uvDataManager.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        _uvDataManager.resume();

        // Update the dial if it's not on first load
        if (!initialising) {
            // This is skipped on the first resume, because onCreateView has just filled the dial.
            setDialWithStoredData();
            circularSlider.updateLiveAngle();
        }

        // Process any pending overlay action
        if (pendingOverlay != -999) {
            int oldOverlay = pendingOverlay;
            // The field is cleared before the call, but setOverlay stores the value again. The
            // latest overlay is therefore re-applied on every resume.
            pendingOverlay = -999;
            setOverlay(oldOverlay);
        }

        // Indicate that initialisation is finished
        initialising = false;
    }

    /**
     * FUNCTION TO RESET THE DIAL OFFSET
     */

    public void resetDialOffset() {
        // Set the position to the offset of the current time
        timeOffset = TimeManager.getDialOffset(TimeManager.getUTCTime());
        circularSlider.setDialOffset(timeOffset);
        setDialWithStoredData();
    }

    /**
     * FUNCTION TO SET THE DIAL OFFSET
     */

    public void setDialOffset(int offset) {
        timeOffset = offset;
        circularSlider.setDialOffset(offset);
        setDialWithStoredData();
    }

    /**
     * FUNCTION TO SET DIAL
     */

    public void setDialWithStoredData() {
        // Set the forecast colours to match the current time
        float[] arrayToSet = _uvDataManager.getStoredForecast(timeOffset);
        gradientView.setGradientColors(arrayToSet);

        // Update the UV indices to match the current time
        circularSlider.updateLiveAngle();
        circularSlider.setThumbToLive();
        circularSlider.invalidate();

        // Display update
        gradientView.invalidate();

        // Update information
        circularSlider.updateInformation();
    }

    /**
     * SETTER FOR LOCATION
     */

    public void setLocation(float latitude, float longitude) {
        _uvDataManager.setLocation(latitude, longitude);
    }

    /**
     * FUNCTION TO SET OVERLAY
     */

    public void setOverlay(final int overlay) {
        // The value is stored before the check, so a call made while detached or before the views
        // exist takes effect at the next onResume.
        pendingOverlay = overlay;
        if (isAdded() && isActive()) {
            // Posting to the UI thread lets this be called from threads other than the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update the overlay to match the state
                    if (overlay == FORECAST_LOADING) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressDim.setVisibility(View.VISIBLE);
                        progressDim.setAlpha(0.5f);
                        connectionErrorView.setVisibility(View.GONE);
                    } else if (overlay == FORECAST_NOT_STARTED) {
                        progressBar.setVisibility(View.GONE);
                        progressDim.setVisibility(View.VISIBLE);
                        progressDim.setAlpha(0.5f);
                        connectionErrorView.setVisibility(View.GONE);
                    } else if (overlay == FORECAST_FAILED) {
                        progressBar.setVisibility(View.GONE);
                        progressDim.setVisibility(View.VISIBLE);
                        progressDim.setAlpha(0.7f);
                        connectionErrorView.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        progressDim.setVisibility(View.GONE);
                        connectionErrorView.setVisibility(View.GONE);

                        // Allow touch once reconnected to the server
                        circularSlider.enableTouch();
                        return;
                    }

                    // Disable touch
                    circularSlider.disableTouch();
                }
            });
        }
    }

    /**
     * FUNCTION TO TOGGLE PREMIUM MODE
     */

    public void setPremiumMode(boolean isPremiumMode) {
        _uvDataManager.setPremiumMode(isPremiumMode);
    }

    /**
     * SETTER FOR REFRESH RATE
     */

    public void setRefreshRate(int refreshRate) {
        _uvDataManager.setRefreshRate(refreshRate);
    }

    /**
     * SETTER FOR SHOW UV INDEX
     */

    public void setShowUVIndex(boolean showUVIndex) {
        // circularSlider is null before onCreateView, but the manager is updated either way.
        if (circularSlider != null) {
            circularSlider.setShowUVIndex(showUVIndex);
        }
        _uvDataManager.setShowUVIndex(showUVIndex);
    }

    /**
     * SETTER FOR SKIN TYPE
     */

    public void setSkinType(int skinType) {
        _uvDataManager.setSkinType(skinType);
    }

    /**
     * FUNCTION TO STORE LATITUDE AND LONGITUDE
     */

    public void storeLocation(float latitude, float longitude) {
        _uvDataManager.storeLocation(latitude, longitude);
    }

    /**
     * FUNCTION TO UPDATE LIVE INFORMATION
     */

    public void updateLiveInformation() {
        circularSlider.updateLiveAngle();
        circularSlider.updateInformation();
    }
}
