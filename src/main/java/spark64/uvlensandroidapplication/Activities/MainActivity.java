/*
 * Hosts the app's main screen, where a bottom navigation bar swaps a home, skin or settings page
 * into one content container; until the stored SetupDone flag is set, a start page takes their
 * place. The chosen place is kept in default shared preferences as a name plus latitude and
 * longitude, with separate start_ keys during setup. It is filled either from a Places
 * autocomplete screen or from a low-power fused location stream run through a GoogleApiClient. The
 * auto_location_active and location_permission_granted flags decide across launches whether
 * onStart and onResume reconnect that client; location menu actions that stop it clear the first
 * flag, while pausing or stopping only disconnects. Permission requests, settings resolution and
 * autocomplete all return through request codes handled in onRequestPermissionsResult and
 * onActivityResult, and the activity also migrates old profile preferences, guesses the country,
 * logs analytics and gates use on a privacy prompt.
 */
package spark64.uvlensandroidapplication.Activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.quanoro.uvlensuicomponents.Fragments.UVDialFragment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import spark64.uvlensandroidapplication.Fragments.HomeFragment;
import spark64.uvlensandroidapplication.Fragments.LocationBottomSheetFragment;
import spark64.uvlensandroidapplication.Fragments.MySkinFragment;
import spark64.uvlensandroidapplication.Fragments.SettingsOuterFragment;
import spark64.uvlensandroidapplication.Fragments.StartFragment;
import spark64.uvlensandroidapplication.HelperClasses.BackStack;
import spark64.uvlensandroidapplication.HelperClasses.BackStackInterface;
import spark64.uvlensandroidapplication.HelperClasses.OnUserActionCompleteListener;
import spark64.uvlensandroidapplication.HelperClasses.UVLensUser;
import spark64.uvlensandroidapplication.HelperClasses.UserManager;
import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;
import spark64.uvlensandroidapplication.Services.NotificationReceiverService;

/**
 * Registers itself as the client's connection callbacks, failure listener, settings-result
 * callback and location listener, so all location events arrive on the methods below.
 */
public class MainActivity extends AppCompatActivity implements
        BackStackInterface,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>,
        LocationListener {

    /**
     * Intent extra key read in onResume after setup; its int value is an index into
     * S.AppTab.values(), and the extra is removed after use so later resumes don't navigate again.
     */
    public static final String START_TAB = "app_start_tab";
    /**
     * The pages are created once in onCreate and reused on every tab switch; isAdded checks on
     * these same instances decide whether a switch is needed.
     */
    private HomeFragment homeFragment;
    private StartFragment startFragment;
    private MySkinFragment mySkinFragment;
    private SettingsOuterFragment settingsFragment;
    /**
     * Shown through the support fragment manager, unlike the content pages, which go through the
     * platform fragment manager.
     */
    private LocationBottomSheetFragment myLocationBottomSheet;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Built once in onCreate; connected from onStart, onResume, permission grants and settings or
     * resolution results, and disconnected in onPause, onStop, onDestroy and the location menu
     * actions.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set in onCreate and shared by the settings check in onConnected and the update requests.
     */
    private LocationRequest mLocationRequest;
    /**
     * playServicesDialog also holds the location-unknown alert from onGetStartedClick, so onPause
     * dismisses either; privacyDialog is replaced by the decline notice after a refused privacy
     * prompt.
     */
    Dialog playServicesDialog, privacyDialog;
    /**
     * Set in onPause when the privacy dialog was open, so onResume can show it again after it was
     * dismissed on pause.
     */
    boolean privacyDialogWasShowing = false;

    // Activity context
    private MainActivity mActivity;
    private BottomNavigationView bottomNavigationView;

    private UserManager mUserManager;

    /**
     * Created with this activity at field initialisation; tab selections push the previously
     * selected item id onto it and onBackPressed pops it.
     */
    private BackStack backStack = new BackStack(this);

    /**
     * Gives the home page its open transition only the first time the Home branch of the tab
     * listener runs through; that branch clears it.
     */
    private boolean coldStart = true;

    /**
     * True between onStop and the next onStart; the tab listener and onGetStartedClick skip
     * fragment transactions while it is set, since committing after state is saved throws an
     * IllegalStateException.
     */
    public boolean stopping = false;

    /*
        Stuff that is initialised at every startup (non persistent)
     */
    public static SharedPreferences sharedPreferences;

    @Override
    public BackStack getBackStack() {
        return backStack;
    }

    @Override
    public BackStackInterface getCurrentChild() {
        // Returns whatever fragment occupies the content container when it implements
        // BackStackInterface, and null otherwise, including when the container is empty.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.contentContainer);

        if (fragment instanceof BackStackInterface) {
            return (BackStackInterface) fragment;
        }
        return null;
    }

    @Override
    public void goBack(int tabid) {
        // Selecting the item runs the navigation listener as a tap would, so its isAdded checks,
        // setup check and back stack push all apply.
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setSelectedItemId(tabid);
    }

    @Override
    public void superBackPressed() {
        // Gives BackStack a way to reach the default back behaviour, which onBackPressed below no
        // longer calls.
        super.onBackPressed();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first, for every request code, so the user manager sees its own results; the
        // location codes below are then matched independently.
        mUserManager.onActivityResult(requestCode, resultCode, data);

        LatLng latLng;
        // Request code 9000 is the resolution started from onConnectionFailed.
        if (requestCode == S.LocationRequestCodes.CONNECTION_FAILURE_RESOLUTION && resultCode == RESULT_OK)
            mGoogleApiClient.connect();

        // Answer to the settings resolution dialog started in onResult.
        if (requestCode == S.LocationRequestCodes.LOCATION_SETTINGS) {
            if (resultCode == RESULT_OK) {
                // Location services are enabled
                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    // Now connect to API
                    mGoogleApiClient.connect();
                }
                Toast.makeText(getApplicationContext(), "GPS enabled", Toast.LENGTH_LONG).show();
            } else {
                // Not enabled
                // Disconnect
                mGoogleApiClient.disconnect();
                // A refusal turns auto location off so onStart and onResume stop reconnecting.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("auto_location_active", false);
                editor.apply();
                Toast.makeText(getApplicationContext(), "GPS is not enabled", Toast.LENGTH_LONG).show();
            }
        }

        // Place chosen by search from the location menu or a Location start tab; it becomes the
        // home location.
        if (requestCode == S.LocationRequestCodes.HOME_PLACE_AUTOCOMPLETE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);

                latLng = place.getLatLng();

                // Cast to float for the float preferences, keeping only about seven significant
                // digits; a longitude of 151.20929997 is stored as roughly 151.2093.
                final float latitude = (float) latLng.latitude;
                final float longitude = (float) latLng.longitude;

                // The dial shows a loading overlay until the geocoding callback has stored the new
                // place.
                if(homeFragment != null && homeFragment.uvDialFragment != null)
                    homeFragment.uvDialFragment.setOverlay(UVDialFragment.FORECAST_LOADING);
                S.coordinatesToAddress(getBaseContext(), latitude, longitude, new S.OnGeocodingCompleteListener() {
                    @Override
                    public void complete(String address) {
                        String name;
                        // A null address from the geocoder falls back to the place's own name; an
                        // empty name from either source leaves the stored location unchanged.
                        if (address == null)
                            name = place.getName().toString();
                        else
                            name = address;
                        if (name != null && !name.equals("")) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("location", name);
                            editor.putFloat("latitude", latitude);
                            editor.putFloat("longitude", longitude);
                            editor.apply();
                            if(homeFragment != null && homeFragment.uvDialFragment != null)
                                homeFragment.uvDialFragment.setOverlay(UVDialFragment.FORECAST_CONNECTED);
                            // The home page reloads from the preferences written just above, so
                            // this must follow apply.
                            if(homeFragment != null)
                                homeFragment.updateLocation();
                        }
                    }
                });
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(this, data);
            }
        }
        // Place chosen on the start page during setup; it fills the start_ keys and sets
        // start_location_set, which onGetStartedClick requires, and also sets location so the home
        // page has a name.
        if (requestCode == S.LocationRequestCodes.START_PLACE_AUTOCOMPLETE) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);

                latLng = place.getLatLng();

                final float latitude = (float) latLng.latitude;
                final float longitude = (float) latLng.longitude;

                // Looked up before the asynchronous geocoding so the callback writes into the
                // start page's text view.
                final TextView start = findViewById(R.id.location_start);
                S.coordinatesToAddress(getBaseContext(), latitude, longitude, new S.OnGeocodingCompleteListener() {
                    @Override
                    public void complete(String address) {
                        String name;
                        if (address == null)
                            name = place.getName().toString();
                        else
                            name = address;
                        if (name != null && !name.equals("")) {
                            start.setText(name);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putFloat("start_latitude", latitude);
                            editor.putFloat("start_longitude", longitude);
                            editor.putBoolean("start_location_set", true);
                            editor.putString("location", name);
                            editor.putString("start_location", name);
                            editor.apply();
                        }
                    }
                });
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                PlaceAutocomplete.getStatus(this, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled entirely by BackStack rather than by the default activity behaviour.
        getBackStack().pop();
    }

    /**
     * Location menu action for picking a place by search; it first stops automatic updates so a
     * later location reading can't overwrite the chosen place, and clears auto_location_active so
     * a restart doesn't resume them.
     */
    public void onChangeLocationClick(View view) {
        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.LOCATION_MENU, S.UVLensFirebase.Names.CHANGE_LOCATION);
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("auto_location_active", false);
            editor.apply();
        }

        myLocationBottomSheet.dismiss();

        // If Play services can't provide the autocomplete screen, the exception is caught and
        // nothing is launched.
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .build(this);
            startActivityForResult(intent, S.LocationRequestCodes.HOME_PLACE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException
                | GooglePlayServicesNotAvailableException e) {
        }
    }

    /**
     * Start page counterpart: clears the flag whether or not the client is connected, disconnects,
     * then opens the same search with the start request code so the result fills the start_ keys.
     */
    public void onChangeLocationStart(View view) {
        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.START_PAGE_BUTTON, S.UVLensFirebase.Names.START_CHANGE_LOCATION);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("auto_location_active", false);
        editor.apply();
        if(mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        try {
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .build(this);
            startActivityForResult(intent, S.LocationRequestCodes.START_PLACE_AUTOCOMPLETE);
        } catch (GooglePlayServicesRepairableException
                | GooglePlayServicesNotAvailableException e) {
        }
    }

    /**
     * Stores a country in the country preference, trying in order the mobile network's ISO code,
     * the reverse-geocoded last known location and finally the system locale. Only the first step
     * runs synchronously; the others complete in the fused client's listeners.
     */
    private void checkCountry() {
        TelephonyManager tm;

        String country = null;

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            country = tm.getNetworkCountryIso();
            if (country != null && !country.isEmpty()) {
                System.out.println("telephony country: " + country);
                sharedPreferences.edit().putString("country", country).apply();
            }
        }

        // Reached when there is no telephony service or the network reports no code.
        if(country == null || country.isEmpty()) {
            final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // A SecurityException here ends the lookup with no country stored.
            try {
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // The last known location can be null.
                                if (location != null) {

                                    Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
                                    List<Address> addresses;
                                    try {
                                        // Asks for at most one address; getFromLocation does
                                        // network I/O and reports failure as IOException.
                                        addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                        // An address without a country code (e.g. at sea) falls
                                        // back to the locale, as does no address or an error.
                                        if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null) {
                                            // Lowercased to match the telephony value, which
                                            // Android gives as a lowercase ISO code such as "au",
                                            // while Address gives "AU".
                                            String gps_country = addresses.get(0).getCountryCode().toLowerCase();
                                            if (!gps_country.isEmpty()) {
                                                System.out.println("gps country: " + gps_country);
                                                sharedPreferences.edit().putString("country", gps_country).apply();
                                            }
                                        } else {
                                            checkLocaleCountry();
                                        }
                                    } catch (IOException e) {
                                        checkLocaleCountry();
                                    }

                                } else {
                                    checkLocaleCountry();
                                }
                            }
                        })
                        .addOnFailureListener(this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Any failure of the last-location task falls back to the locale
                                // too.
                                checkLocaleCountry();
                            }
                        });
            } catch (SecurityException e) {

            }
        }
    }

    /**
     * Last fallback for the country. Unlike the other two sources it stores the country's display
     * name, e.g. "Australia" rather than "au", written in the default locale that onCreate set
     * from the language preference.
     */
    private void checkLocaleCountry() {
        String country;
        Locale loc;
        // The device's own locale (onCreate replaces the activity's with a language-only one).
        // From API 24 the first entry of the locale list is used; older versions only have the
        // single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            loc = Resources.getSystem().getConfiguration().locale;
        }
        country = loc.getDisplayCountry();
        // A locale without a country part, such as plain "en", gives an empty name and nothing is
        // stored.
        if(!country.isEmpty()) {
            System.out.println("locale country: " + country);
            sharedPreferences.edit().putString("country", country).apply();
        }
    }

    /**
     * Runs once the client connects. It starts a settings check whose outcome arrives in onResult,
     * then, only when a location permission is held, marks auto location active and starts
     * updates.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // Asks for the settings dialog to be shown without a "never" choice when resolution is
        // needed.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());


        result.setResultCallback(this);

        // Either the fine or the coarse permission is enough.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("auto_location_active", true);
            editor.apply();
            // During setup the last known location, which may be null, seeds the start location at
            // once instead of waiting up to two minutes for the first update.
            if(!sharedPreferences.getBoolean("SetupDone", false)) {
                handleNewLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }

    /**
     * Failures with a resolution launch the Play services resolution screen, and its OK result
     * reconnects in onActivityResult. Other failures turn auto location off and only log the error
     * code.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, S.LocationRequestCodes.CONNECTION_FAILURE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("auto_location_active", false);
            editor.apply();
            Log.i(S.ACTIVITY_TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }

    }

    /**
     * A suspended connection turns auto location off, so onStart and onResume won't reconnect on
     * their own until the user enables it again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("auto_location_active", false);
        editor.apply();
    }

    /**
     * Sets up locale, preferences, analytics, the user manager, pages, the location client and tab
     * navigation in that order; sharedPreferences must be assigned first because nearly everything
     * later, including the country lookup and the tab listener, reads it.
     */
    @SuppressLint({"SetTextI18n", "ApplySharedPref"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Language code from settings, defaulting to English; it becomes the process default
        // locale and the resources' configuration locale, so strings loaded below resolve in it.
        String language = sharedPreferences.getString("language", "en");

        Locale myLocale = new Locale(language);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = new Configuration(getResources().getConfiguration());
        Locale.setDefault(myLocale);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            conf.setLocale(myLocale);
        else
            conf.locale = myLocale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
        else
            res.updateConfiguration(conf, dm);

        S.initialise(this);

        int lastVersion;

        // A missing or unreadable last version (any exception from getLastVersion) and a last
        // version below 200038 both land in the catch, which runs the migration.
        try {
            lastVersion = S.getLastVersion(this);
            if (lastVersion < 200038)
                throw new Exception();
        } catch (Exception e) {
            // Old profiles stored their answers as ints; only when the gender key is present are
            // all thirteen keys rewritten. Each int goes back as its decimal string under the same
            // key, so a stored skin 3 becomes "3", except the reminder, which becomes a boolean
            // where 1 gives true and anything else false.
            if (sharedPreferences.contains(S.Names.GENDER)) {
                int genderQuiz = sharedPreferences.getInt(S.Names.GENDER, 0);
                int skin = sharedPreferences.getInt(S.Names.SKIN, 0);
                int hair = sharedPreferences.getInt(S.Names.HAIR, 0);
                int eyes = sharedPreferences.getInt(S.Names.EYES, 0);
                int freckles = sharedPreferences.getInt(S.Names.FRECKLES, 0);
                int skinResponse = sharedPreferences.getInt(S.Names.SKIN_RESPONSE, 0);
                int tanFrequency = sharedPreferences.getInt(S.Names.TAN_FREQUENCY, 0);
                int tanDepth = sharedPreferences.getInt(S.Names.TAN_DEPTH, 0);
                int sensitivity = sharedPreferences.getInt(S.Names.FACE_SENSITIVITY, 0);
                int activity = sharedPreferences.getInt(S.Names.ACTIVITY, 0);
                // Defaults for absent keys differ: water resistance 1, SPF 2 and reminder 1, every
                // other answer 0.
                int waterResistance = sharedPreferences.getInt(S.Names.WATER_RESISTANCE, 1);
                int spf = sharedPreferences.getInt(S.Names.SPF, 2);
                int reminder = sharedPreferences.getInt(S.Names.REMINDER, 1);
                // A negative water resistance such as -1 is saved as "0".
                if (waterResistance < 0)
                    waterResistance = 0;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(S.Names.GENDER);
                editor.remove(S.Names.SKIN);
                editor.remove(S.Names.HAIR);
                editor.remove(S.Names.EYES);
                editor.remove(S.Names.FRECKLES);
                editor.remove(S.Names.SKIN_RESPONSE);
                editor.remove(S.Names.TAN_FREQUENCY);
                editor.remove(S.Names.TAN_DEPTH);
                editor.remove(S.Names.FACE_SENSITIVITY);
                editor.remove(S.Names.ACTIVITY);
                editor.remove(S.Names.WATER_RESISTANCE);
                editor.remove(S.Names.SPF);
                editor.remove(S.Names.REMINDER);
                editor.putString(S.Names.GENDER, "" + genderQuiz);
                editor.putString(S.Names.SKIN, "" + skin);
                editor.putString(S.Names.HAIR, "" + hair);
                editor.putString(S.Names.EYES, "" + eyes);
                editor.putString(S.Names.FRECKLES, "" + freckles);
                editor.putString(S.Names.SKIN_RESPONSE, "" + skinResponse);
                editor.putString(S.Names.TAN_FREQUENCY, "" + tanFrequency);
                editor.putString(S.Names.TAN_DEPTH, "" + tanDepth);
                editor.putString(S.Names.FACE_SENSITIVITY, "" + sensitivity);
                editor.putString(S.Names.ACTIVITY, "" + activity);
                editor.putString(S.Names.WATER_RESISTANCE, "" + waterResistance);
                editor.putString(S.Names.SPF, "" + spf);
                editor.putBoolean(S.Names.REMINDER, reminder == 1);
                // commit writes synchronously, so the converted values are stored before onCreate
                // continues.
                editor.commit();
            }
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_main);

        mUserManager = UserManager.getInstance(this);

        // Each time the user manager reports settings, a user who hasn't accepted the privacy
        // terms gets the privacy popup; a null user is ignored.
        mUserManager.addOnUpdateListener(new UserManager.OnUserSettingsUpdatedListener() {
            @Override
            public void onUpdate(UVLensUser user) {
                if(user != null) {
                    if (!user.accepted_privacy) {
                        openPrivacyPopup();
                    }
                }
            }
        });

        checkCountry();

        // "First Run!" is the default for no stored location yet; it picks which app-open event
        // name is logged, and a real location is attached to the event only when one exists.
        String location = sharedPreferences.getString("location", "First Run!");

        String item_name;
        Bundle bundle = new Bundle();
        if(!location.equals("First Run!")) {
            bundle.putString("location", location);
            item_name = S.UVLensFirebase.Names.APP_OPEN;
        }
        else
            item_name = S.UVLensFirebase.Names.APP_OPEN_FIRST;
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        Intent service = new Intent(this, NotificationReceiverService.class);
        startService(service);

        mActivity = this;
        homeFragment = HomeFragment.newInstance();
        startFragment = StartFragment.newInstance();
        mySkinFragment = MySkinFragment.newInstance();
        settingsFragment = SettingsOuterFragment.newInstance();
        myLocationBottomSheet = LocationBottomSheetFragment.newInstance();

        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        // Exact match, so only API 16 gets an explicit white bar background.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
            bottomNavigationView.setBackgroundColor(Color.WHITE);

        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            // Built only if not already present; this activity receives connection and failure
            // callbacks, and the location API is the only one added.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addConnectionCallbacks(mActivity)
                    .addOnConnectionFailedListener(mActivity)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Low power with the same normal and fastest interval, 2 × 60 × 1000 = 120000 ms, so
        // updates arrive no more often than every two minutes.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(2 * 60 * 1000)
                .setFastestInterval(2 * 60 * 1000);

        final FragmentManager fragmentManager = getFragmentManager();
        // The icon size for this call is given in pixels.
        bottomNavigationView.setItemIconSize(64);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // While stopped, the selection is refused and no transaction is committed.
                if (stopping)
                    return false;
                // Home shows the home page after setup, or the start page with the bar hidden
                // before it.
                if (item.getItemId() == R.id.tab_home) {

                    boolean setupDone = sharedPreferences.getBoolean("SetupDone", false);
                    if (setupDone) {
                        bottomNavigationView.setVisibility(BottomNavigationView.VISIBLE);
                        // Reselecting the page already shown is accepted without a push or
                        // transaction.
                        if(homeFragment.isAdded())
                            return true;
                        // Pushes the item selected before this one, since the selected id changes
                        // only after the listener returns true.
                        getBackStack().push(bottomNavigationView.getSelectedItemId());
                        fragmentManager.beginTransaction()
                                .setTransition(coldStart ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : 0)
                                .replace(R.id.contentContainer, homeFragment)
                                .commit();
                        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.TAB, S.UVLensFirebase.Names.HOME_TAB);
                    } else {
                        bottomNavigationView.setVisibility(BottomNavigationView.GONE);
                        // With the start page already showing, returning false leaves the
                        // selection as it was.
                        if(!startFragment.isAdded()) {
                            // From API 21 the status bar takes the splash colour while the start
                            // page shows.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.splashStatusBarColor, null));
                            }
                            getBackStack().push(bottomNavigationView.getSelectedItemId());
                            fragmentManager.beginTransaction()
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                    .replace(R.id.contentContainer, startFragment)
                                    .commit();
                            // Without either permission the request goes out and
                            // onRequestPermissionsResult connects later; holding either, the
                            // client connects now and the grant is recorded.
                            if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, S.LocationRequestCodes.PERMISSION_LOCATION);
                            } else {
                                mGoogleApiClient.connect();
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("location_permission_granted", true);
                                editor.apply();
                            }
                        }
                        else {
                            return false;
                        }
                    }
                    // Later Home switches replace the content without a transition.
                    coldStart = false;

                } else if (item.getItemId() == R.id.tab_my_skin) {
                    // My Skin and Settings follow one pattern: skip if already shown, close the
                    // location sheet if open, log the tab, push the previous item and replace the
                    // content.
                    if(mySkinFragment.isAdded())
                        return true;
                    if(myLocationBottomSheet.isAdded())
                        myLocationBottomSheet.dismiss();
                    sendFirebaseContentSelect(S.UVLensFirebase.ContentType.TAB, S.UVLensFirebase.Names.MY_SKIN_TAB);
                    getBackStack().push(bottomNavigationView.getSelectedItemId());
                    fragmentManager.beginTransaction()
                            .replace(R.id.contentContainer, mySkinFragment)
                            .commit();
                } else if (item.getItemId() == R.id.tab_settings) {
                    if(settingsFragment.isAdded())
                        return true;
                    if(myLocationBottomSheet.isAdded())
                        myLocationBottomSheet.dismiss();
                    sendFirebaseContentSelect(S.UVLensFirebase.ContentType.TAB, S.UVLensFirebase.Names.SETTINGS_TAB);
                    getBackStack().push(bottomNavigationView.getSelectedItemId());
                    fragmentManager.beginTransaction()
                            .replace(R.id.contentContainer, settingsFragment)
                            .commit();
                }

                return true;
            }
        });

        // This must come after the listener is set. Selecting Home here fires the listener, which
        // shows either the home page or the start page depending on SetupDone. What it pushes is
        // cleared, so back at launch leaves the app.
        bottomNavigationView.setSelectedItemId(R.id.tab_home);
        getBackStack().clear();
    }

    @Override
    protected void onDestroy() {
        // Stops updates and disconnects if the client is still connected; onStop normally has done
        // this already.
        super.onDestroy();
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Toggles automatic location from the location menu: a connected client is stopped and auto
     * location turned off; otherwise it asks for permission or connects, and onConnected later
     * sets auto_location_active. The sheet closes either way.
     */
    public void onGPSClicked(View view) {
        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.LOCATION_MENU, S.UVLensFirebase.Names.ENABLE_GPS);
        SharedPreferences.Editor editor;
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
            editor = sharedPreferences.edit();
            editor.putBoolean("auto_location_active", false);
            editor.apply();
        }
        else {
            // Missing both permissions triggers the request; holding either connects directly.
            if (ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, S.LocationRequestCodes.PERMISSION_LOCATION);
            } else {
                mGoogleApiClient.connect();
                editor = sharedPreferences.edit();
                editor.putBoolean("location_permission_granted", true);
                editor.apply();
            }
        }
        myLocationBottomSheet.dismiss();
    }

    /**
     * Finishes setup only once a start location has been stored, by search or by the first
     * location reading; otherwise an alert asks the user to set one.
     */
    public void onGetStartedClick(View view) {

        boolean startLocationSet = sharedPreferences.getBoolean("start_location_set", false);

        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.START_PAGE_BUTTON, S.UVLensFirebase.Names.GET_STARTED);

        if(startLocationSet) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("SetupDone", true);
            editor.apply();
            FragmentManager fragmentManager = getFragmentManager();
            // SetupDone is saved even when the transaction is skipped because the activity is
            // stopping.
            if (stopping)
                return;
            // The home page goes in directly rather than through the tab listener, so nothing is
            // pushed on the back stack.
            fragmentManager.beginTransaction()
                    .replace(R.id.contentContainer, homeFragment)
                    .commit();
            bottomNavigationView.setVisibility(BottomNavigationView.VISIBLE);

            Bundle bundle2 = new Bundle();
            bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, S.UVLensFirebase.Names.COMPLETED_START);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle2);
            // The widget user property starts as "Never Added" when setup completes.
            mFirebaseAnalytics.setUserProperty(S.UVLensFirebase.UserProperty.WIDGET, "Never Added");
        }
        else {
            // Kept in playServicesDialog so onPause dismisses it.
            playServicesDialog = new AlertDialog.Builder(this).create();
            ((AlertDialog) playServicesDialog).setTitle(getString(R.string.en_location_unknown));
            ((AlertDialog) playServicesDialog).setMessage(getString(R.string.en_please_set_location));
            ((AlertDialog) playServicesDialog).setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            playServicesDialog.show();
        }
        // Recorded on every tap, whether or not setup finished.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("getting_started", true);
        editor.apply();
    }

    public void onLocationCancel(View view) {
        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.LOCATION_MENU, S.UVLensFirebase.Names.CANCEL_LOCATION);
        myLocationBottomSheet.dismiss();
    }

    /**
     * Each fused update: before setup it becomes the start location through handleNewLocation;
     * after setup it becomes the home location, named by reverse geocoding or by the
     * current-location string when geocoding gives null.
     */
    @Override
    public void onLocationChanged(Location location) {

        if(!sharedPreferences.getBoolean("SetupDone", false)) {
            handleNewLocation(location);
        }
        else {
            final float latitude = (float) location.getLatitude();
            final float longitude = (float) location.getLongitude();

            if(homeFragment != null && homeFragment.uvDialFragment != null)
                homeFragment.uvDialFragment.setOverlay(UVDialFragment.FORECAST_LOADING);
            S.coordinatesToAddress(getBaseContext(), latitude, longitude, new S.OnGeocodingCompleteListener() {
                @Override
                public void complete(String address) {

                    String name;
                    if (address == null)
                        name = getString(R.string.current_location);
                    else
                        name = address;

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putFloat("latitude", latitude);
                    editor.putFloat("longitude", longitude);
                    editor.putString("location", name);
                    editor.apply();
                    if(homeFragment != null && homeFragment.uvDialFragment != null)
                        homeFragment.uvDialFragment.setOverlay(UVDialFragment.FORECAST_CONNECTED);
                    homeFragment.updateLocation();
                }
            });
        }
    }

    public void onLocationClick(View view) {
        // Shows the sheet only when it isn't already added, since adding the same fragment
        // instance twice throws.
        if(!myLocationBottomSheet.isAdded())
            myLocationBottomSheet.show(getSupportFragmentManager(), myLocationBottomSheet.getTag());
        sendFirebaseContentSelect(S.UVLensFirebase.ContentType.HOME_SCREEN_BUTTON, S.UVLensFirebase.Names.LOCATION_TEXT);
    }

    /**
     * Dismisses open dialogs, remembering whether the privacy one was open, then stops location
     * updates and pauses the user manager. auto_location_active is left as it was, so onResume
     * reconnects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (playServicesDialog != null && playServicesDialog.isShowing())
            playServicesDialog.dismiss();
        if (privacyDialog != null) {
            if (privacyDialog.isShowing()) {
                privacyDialogWasShowing = true;
                privacyDialog.dismiss();
            } else
                privacyDialogWasShowing = false;
        }
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        mUserManager.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Bundle bundle;
        // Only the location request code is handled. grantResults[0] is the coarse permission, the
        // first one asked for, so a coarse grant alone connects; a denial or a cancelled request
        // with empty results turns both flags off.
        switch (requestCode) {
            case S.LocationRequestCodes.PERMISSION_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Location permission was granted
                    mGoogleApiClient.connect();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("location_permission_granted", true);
                    editor.apply();
                    bundle = new Bundle();
                    bundle.putString(S.UVLensFirebase.Param.PERMISSION_STATE, S.UVLensFirebase.Names.GIVE_PERM);
                    mFirebaseAnalytics.logEvent(S.UVLensFirebase.Event.PERMISSIONS, bundle);
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("location_permission_granted", false);
                    editor.putBoolean("auto_location_active", false);
                    editor.apply();
                    bundle = new Bundle();
                    bundle.putString(S.UVLensFirebase.Param.PERMISSION_STATE, S.UVLensFirebase.Names.NO_PERM);
                    mFirebaseAnalytics.logEvent(S.UVLensFirebase.Event.PERMISSIONS, bundle);
                }
            }
        }
    }

    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        // Outcome of the settings check started in onConnected.
        final Status status = locationSettingsResult.getStatus();

        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can
                // initialize location
                // requests here.
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed
                // by showing the user
                // a dialog.
                try {
                    // The dialog is offered only while GPS_enabled is true, its default when never
                    // set; the user's answer returns to onActivityResult under the settings
                    // request code.
                    if(sharedPreferences.getBoolean("GPS_enabled", true))
                        status.startResolutionForResult(this, S.LocationRequestCodes.LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have
                // no way
                // to fix the settings so we won't show the dialog.
                break;
        }
    }

    @Override
    protected void onResume() {
        // Checks Play services, follows a START_TAB extra, reopens the privacy dialog, resumes the
        // user manager and reconnects location when both flags allow it.
        super.onResume();

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        // Missing, outdated or unavailable Play services replace any open dialog with the
        // library's error dialog; any other result, success included, shows nothing.
        switch (result) {
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.API_UNAVAILABLE:
                if (playServicesDialog != null && playServicesDialog.isShowing())
                    playServicesDialog.dismiss();
                playServicesDialog = apiAvailability.getErrorDialog(this, result, 0);
                playServicesDialog.show();
        }

        if (getIntent().hasExtra(START_TAB)) {
            // Before setup the extra stays on the intent, so a later resume honours it once setup
            // is done.
            if(sharedPreferences.getBoolean("SetupDone", false)) {
                int tab = getIntent().getIntExtra(START_TAB, -1);

                S.AppTab toTab = S.AppTab.None;

                // Out-of-range values, such as the -1 default when the extra holds no int, keep
                // None.
                if (tab >= 0 && tab < S.AppTab.values().length)
                    toTab = S.AppTab.values()[tab];

                int tabid;
                switch (toTab) {
                    case Home:
                        tabid = R.id.tab_home;
                        // switchTab goes through the tab listener, so the usual back stack push
                        // and isAdded checks apply.
                        switchTab(tabid);
                        break;
                    case MySkin:
                        tabid = R.id.tab_my_skin;
                        switchTab(tabid);
                        break;
                    // Location opens the search screen with the home request code, so the pick
                    // replaces the home location.
                    case Location:
                        try {
                            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                    .build(this);
                            startActivityForResult(intent, S.LocationRequestCodes.HOME_PLACE_AUTOCOMPLETE);
                        } catch (Exception e) {
                        }
                        break;
                    case None:
                        // Do nothing
                        break;
                }
                getIntent().removeExtra(START_TAB);
            }
        }

        // Shows again the same dialog instance that onPause dismissed.
        if(privacyDialogWasShowing)
            privacyDialog.show();

        mUserManager.resume();

        boolean locationPermission = sharedPreferences.getBoolean("location_permission_granted", false);
        boolean location = sharedPreferences.getBoolean("auto_location_active", false);
        // Reconnects only when a permission grant was recorded and auto location was left on.
        if(locationPermission && location)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the stopping flag before any tab can be selected again, then reconnects under the
        // same two flags as onResume.
        stopping = false;
        boolean locationPermission = sharedPreferences.getBoolean("location_permission_granted", false);
        boolean location = sharedPreferences.getBoolean("auto_location_active", false);
        if(locationPermission && location)
            mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sets stopping so later tab selections and the Get started button skip fragment
        // transactions, then stops updates.
        stopping = true;
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    public void sendFirebaseContentSelect(String type, String id) {
        // Logs a SELECT_CONTENT event with the id used as both item name and item id.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void switchTab(int id) {
        // Public entry for tab navigation, used by onResume's START_TAB handling.
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.setSelectedItemId(id);
    }

    /**
     * True when either the GPS or the network provider is enabled; a provider whose check throws
     * counts as disabled.
     */
    private boolean checkIfLocationServicesON() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    /**
     * Stores a location as the start location during setup. A null one, possible from
     * getLastLocation in onConnected, is ignored. The geocoded name or the current-location string
     * is written with the start_ keys, start_location_set and location, then shown in the start
     * page text view when that view is present.
     */
    private void handleNewLocation(Location location) {
        if (location == null)
            return;
        final float latitude = (float) location.getLatitude();
        final float longitude = (float) location.getLongitude();

        S.coordinatesToAddress(getBaseContext(), latitude, longitude, new S.OnGeocodingCompleteListener() {
            @Override
            public void complete(String address) {
                String name;
                if (address == null)
                    name = getString(R.string.current_location);
                else
                    name = address;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("start_latitude", latitude);
                editor.putFloat("start_longitude", longitude);
                editor.putBoolean("start_location_set", true);
                editor.putString("location", name);
                editor.putString("start_location", name);
                editor.apply();
                TextView startText = findViewById(R.id.location_start);
                if (startText != null)
                    startText.setText(name);
            }
        });
    }

    /**
     * Shows a terms and privacy prompt that neither back nor an outside tap can close. Accepting
     * stores ACCEPTED_PRIVACY; declining logs the user out and then shows a short decline notice
     * held in the same field, while a failed logout shows the prompt again.
     */
    private void openPrivacyPopup() {
        View dialog = getLayoutInflater().inflate(R.layout.tos_privacy_popup, null);

        privacyDialog = new AlertDialog.Builder(this)
                .setView(dialog)
                .setCancelable(false)
                .setNegativeButton(R.string.privacy_tos_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUserManager.doLogout(new OnUserActionCompleteListener() {
                            @Override
                            public void actionComplete(FirebaseUser user, int actionType) {
                                if(privacyDialog.isShowing())
                                    privacyDialog.dismiss();
                                privacyDialog = new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.privacy_decline_title)
                                        .setMessage(R.string.privacy_decline_message)
                                        .setNeutralButton("Ok", null)
                                        .create();
                                privacyDialog.show();
                            }

                            @Override
                            public void actionFailed(int actionType, int errorCode) {
                                openPrivacyPopup();
                            }
                        });
                    }
                })
                .setPositiveButton(R.string.privacy_tos_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sharedPreferences.edit().putBoolean(S.Names.ACCEPTED_PRIVACY, true).apply();
                    }
                })
                .create();
        privacyDialog.setCanceledOnTouchOutside(false);

        privacyDialog.show();

        // Looked up after show, once the dialog's content view exists; LinkMovementMethod makes
        // links in the description respond to taps.
        TextView description = privacyDialog.findViewById(R.id.tos_privacy_popup_description);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        privacyDialog.show();
    }

    /**
     * Sends the refresh action as explicit broadcasts to both widget providers, large and small,
     * so each refreshes from the stored data.
     */
    public void updateWidgetData() {
        // Update the widget if it exists
        Intent updateIntent = new Intent(this, AppWidget.class);
        updateIntent.setAction(S.ActionStrings.WIDGET_REFRESH);
        sendBroadcast(updateIntent);

        updateIntent = new Intent(this, AppWidgetSmall.class);
        updateIntent.setAction(S.ActionStrings.WIDGET_REFRESH);
        sendBroadcast(updateIntent);
    }
}
