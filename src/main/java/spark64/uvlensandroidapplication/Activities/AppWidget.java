package spark64.uvlensandroidapplication.Activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanoro.uvlensuicomponents.HelperClasses.TimeManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVDataManager;
import com.quanoro.uvlensuicomponents.HelperClasses.UVInterpreter;

import java.util.Calendar;

import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * These are static because a new provider instance handles each broadcast; the state lasts
     * only while the process lives.
     */
    protected static UVDataManager uvDataManager;
    protected static boolean alarmScheduled = false;
    protected static long sunscreenTime = -1;
    protected static GoogleApiClient googleApiClient;
    protected static LocationRequest locationRequest;
    protected static int[] appWidgetIds;

    /**
     * This is set in onUpdate and read by the Play services and location callbacks registered with
     * this instance.
     */
    protected Context context;

    /**
     * This builds one widget's views from preferences, the UV data manager and the static
     * sunscreenTime. A location equal to the placeholder string means no location has been set
     * yet.
     */
    static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, UVDataManager uvDataManager) {
        //Construct the RemoteViews object
        String location = PreferenceManager.getDefaultSharedPreferences(context).getString("location", context.getString(R.string.widget_set_location));
        Intent mainIntent = new Intent(context, MainActivity.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        float uvIndex = uvDataManager.getCurrentUVI();
        boolean showUVIndex = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(S.Names.SHOW_UV_INDEX, false);
        //If the location has been set
        if (!location.equals(context.getString(R.string.widget_set_location))) {
            //Set the UV level
            String uvLevel = UVInterpreter.getUVLevel(uvIndex, context.getResources());
            //If the user hasn't selected to show the UV index
            if (!showUVIndex) {
                //Get the number of flames to display and set the image view
                int flames = UVInterpreter.getUVFlamesCount(uvIndex);
                BitmapDrawable drawable;
                // Flame counts 0 to 5 map to drawables; any other count falls back to the logo.
                switch (flames) {
                    case 0:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.widget_flames_none);
                        break;
                    case 1:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.widget_flames_low);
                        break;
                    case 2:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.widget_flames_moderate);
                        break;
                    case 3:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.widget_flames_high);
                        break;
                    case 4:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.widget_flames_veryhigh);
                        break;
                    case 5:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.widget_flames_extreme);
                        break;
                    default:
                        drawable = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.logo_colour);
                        break;
                }
                //Set the flames icon
                views.setImageViewBitmap(R.id.widgetFlames, drawable.getBitmap());
                //Hide the UV index text view and show the flames icon
                views.setViewVisibility(R.id.widgetFlames, View.VISIBLE);
                views.setViewVisibility(R.id.widgetIndexText, View.INVISIBLE);
            } else {
                //Set the UV index text
                views.setTextViewText(R.id.widgetIndexText, uvDataManager.getResources().getString(R.string.widget_index_start) + " " + ((uvIndex < 1) ? Math.round(uvIndex) : ((int) uvIndex)));
                //Hide the flames icon and show the UV index text view
                views.setViewVisibility(R.id.widgetFlames, View.INVISIBLE);
                views.setViewVisibility(R.id.widgetIndexText, View.VISIBLE);
            }

            //Set the UV level text
            views.setTextColor(R.id.widgetUVText, UVInterpreter.getUVColor(uvIndex, uvDataManager.getResources()));
            views.setTextViewText(R.id.widgetUVText, uvLevel);

            //Set the location text
            views.setTextViewText(R.id.widgetLocationText, location);
        } else {
            //Show an open app message
            views.setTextViewText(R.id.widgetUVText, context.getString(R.string.widget_open_app_location_text));
            views.setTextColor(R.id.widgetBurnTime, ContextCompat.getColor(context, R.color.colorPrimary));

            views.setTextViewText(R.id.widgetLocationText, "");
        }

        //Set the intent for opening the app
        views.setOnClickPendingIntent(R.id.widgetLocationText, PendingIntent.getActivity(context,
                S.IntentId.OPEN_HOME, mainIntent, 0));
        views.setOnClickPendingIntent(R.id.widgetUVText, PendingIntent.getActivity(context,
                S.IntentId.OPEN_HOME, mainIntent, 0));
        views.setOnClickPendingIntent(R.id.widgetIndexText, PendingIntent.getActivity(context,
                S.IntentId.OPEN_HOME, mainIntent, 0));
        views.setOnClickPendingIntent(R.id.widgetFlames, PendingIntent.getActivity(context,
                S.IntentId.OPEN_HOME, mainIntent, 0));

        //Get the skin type
        int skinType = uvDataManager.getSkinType();
        //If the user hasn't entered a skin type
        if (skinType == 0) {
            //Show a no skin type message
            views.setTextViewText(R.id.widgetBurnTime, context.getString(R.string.widget_no_skin_type_text));
            views.setTextColor(R.id.widgetBurnTime, ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            //Get the current time and burn time
            Calendar currentTime = TimeManager.getUTCTime();
            int minBurnTime = uvDataManager.getBurnTime(skinType);
            Calendar[] safeTimes = null;
            try {
                safeTimes = uvDataManager.getSafeTimes(currentTime);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            //Work out if we are in a safe time window
            boolean inSafeWindow = safeTimes != null && safeTimes[1].after(safeTimes[0]) && currentTime.after(safeTimes[0]) && currentTime.before(safeTimes[1]);
            //Work out if we need to display a safe message instead of a burn time
            boolean showSafeMessage = sunscreenTime <= currentTime.getTimeInMillis() && (minBurnTime > 120 || !inSafeWindow);
            if (!showSafeMessage) {
                int burnTime = -1;
                int displayTime;
                int burnTimeTextId;
                //If we have a sunscreen time
                if (sunscreenTime != -1 && sunscreenTime >= currentTime.getTimeInMillis()) {
                    //Display the sunscreen time
                    burnTime = Math.round((sunscreenTime - currentTime.getTimeInMillis()) / 60000f);
                    // Countdowns over 90 minutes are shown in whole hours, e.g. 100 minutes gives
                    // round(1.67) = 2 hours and 95 minutes also gives 2.
                    displayTime = (burnTime > 90) ? Math.round(burnTime / 60f) : burnTime;
                    burnTimeTextId = (burnTime > 120) ? R.string.widget_burn_time_sunscreen_text_plus : R.string.widget_burn_time_sunscreen_text;
                } else {
                    //Display the burn time
                    displayTime = (minBurnTime > 90) ? Math.round(minBurnTime / 60f) : minBurnTime;
                    burnTimeTextId = R.string.widget_burn_time_text;
                }

                //If we have no time
                if (minBurnTime < 0 && burnTime < 0) {
                    views.setTextViewText(R.id.widgetBurnTime, "");
                } else {
                    //Times over 90 minutes are shown in hours
                    boolean inHours = (burnTime >= 0) ? burnTime > 90 : minBurnTime > 90;
                    String unit = context.getResources().getQuantityString(inHours ? R.plurals.hour_plural : R.plurals.minute_plural, displayTime);
                    //Write the burn time string
                    views.setTextViewText(R.id.widgetBurnTime, context.getString(burnTimeTextId, displayTime, unit));
                }
                views.setTextColor(R.id.widgetBurnTime, S.getColourForBurnTime(context, (burnTime >= 0) ? burnTime : minBurnTime));
            } else {
                // 9999 is passed as the burn time for the safe message colour.
                views.setTextColor(R.id.widgetBurnTime, S.getColourForBurnTime(context, 9999));
                //Show a safe message
                if (safeTimes == null || safeTimes[1].before(safeTimes[0])) {
                    //If we can't calculate safe times then show all day
                    views.setTextViewText(R.id.widgetBurnTime, context.getString(R.string.widget_safe_message_all_day));
                } else {
                    if (currentTime.before(safeTimes[0])) {
                        // If formatting fails, the exception is logged and the burn time text is
                        // not updated.
                        try {
                            //Show a message with the start of the safe times
                            views.setTextViewText(R.id.widgetBurnTime, context.getString(R.string.widget_safe_message_before,
                                    TimeManager.formatTime(safeTimes[0])));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    } else if (currentTime.after(safeTimes[1])) {
                        //Show a safe for the day message
                        views.setTextViewText(R.id.widgetBurnTime, context.getString(R.string.widget_safe_message_after));
                    } else {
                        //Show a safe for two hours message
                        views.setTextViewText(R.id.widgetBurnTime, context.getString(R.string.widget_safe_message_2_hours));
                    }
                }
            }
        }
        views.setOnClickPendingIntent(R.id.widgetBurnTime, PendingIntent.getActivity(context,
                S.IntentId.OPEN_HOME, mainIntent, 0));

        //Set the refresh pending intent
        Intent refreshIntent = new Intent(context, AppWidget.class);
        // This action must match the string checked in onReceive.
        refreshIntent.setAction(S.ActionStrings.WIDGET_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        views.setOnClickPendingIntent(R.id.widgetIcon, PendingIntent.getBroadcast(context,
                S.IntentId.REFRESH_WIDGET, refreshIntent, 0));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //Check location settings
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(
                googleApiClient, builder.build());
        //Subscribe to location updates
        try {
            // A SecurityException is thrown without location permission; it is swallowed, so no
            // updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException ignore) {
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Clearing auto_location_active stops onUpdate from building a new client while the
        // preference stays false.
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEdit.putBoolean("auto_location_active", false);
        prefsEdit.apply();
        Log.i(S.WIDGET_TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefsEdit.putBoolean("auto_location_active", false);
        prefsEdit.apply();
    }


    /**
     * This runs when the last widget is removed. The refresh alarm is cancelled, and the client is
     * disconnected but kept, so onEnabled can reconnect it.
     */
    @Override
    public void onDisabled(Context context) {
        //If Google Play services is connected or connecting
        if (googleApiClient != null) {
            //Remove the location update request subscription
            if (googleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            //Disconnect Google Play services
            googleApiClient.disconnect();
        }
        // The same PendingIntent as the one onUpdate schedules; the next onUpdate schedules it again.
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, S.IntentId.REFRESH_WIDGET,
                new Intent(context, AppWidget.class).setAction(S.ActionStrings.WIDGET_REFRESH), 0));
        alarmScheduled = false;
    }

    @Override
    public void onEnabled(Context context) {
        // This only reconnects an existing client; onUpdate is what creates it.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The values are narrowed to float because they are stored with putFloat.
        final float latitude = (float) location.getLatitude();
        final float longitude = (float) location.getLongitude();
        S.coordinatesToAddress(context, latitude, longitude, new S.OnGeocodingCompleteListener() {
            @Override
            public void complete(String address) {
                //If the geocoder returned nothing
                if (address == null) {
                    // This fallback label is used when geocoding yields no address.
                    address = context.getString(R.string.current_location);
                }
                //Edit the preferences
                SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                prefsEdit.putFloat("latitude", latitude);
                prefsEdit.putFloat("longitude", longitude);
                prefsEdit.putString("location", address);
                prefsEdit.apply();
                //Set the location in the UV data manager
                uvDataManager.setLocation(latitude, longitude);
                //Update widget data
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //If we need to do a data refresh
        if (intent.getAction().equals(S.ActionStrings.WIDGET_REFRESH)) {
            // Ids come from AppWidgetManager rather than the intent extra, so every widget
            // currently placed is refreshed.
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidget.class));
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else if (intent.getAction().equals(S.ActionStrings.WIDGET_SET_SUNSCREEN)) {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidget.class));
            sunscreenTime = intent.getLongExtra(S.Names.SUNSCREEN_TIME, -1);
            onUpdate(context, AppWidgetManager.getInstance(context), ids);
        } else {
            if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
                FirebaseAnalytics.getInstance(context).setUserProperty(S.UVLensFirebase.UserProperty.WIDGET, "Yes!");
            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
                FirebaseAnalytics.getInstance(context).setUserProperty(S.UVLensFirebase.UserProperty.WIDGET, "Removed :(");
            }
            // super dispatches the enabled, disabled and update broadcasts to onEnabled,
            // onDisabled and onUpdate.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //We can't update the widget if we got no widget IDs
        if (appWidgetIds.length == 0) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        //Store data that we will need for later
        AppWidget.appWidgetIds = appWidgetIds;
        this.context = context;
        //If we haven't set up a UV data manager
        if (uvDataManager == null) {
            //Create a UV data manager using the context passed to the App Widget and the API key
            uvDataManager = new UVDataManager(context, "YOUR_UV_API_KEY");
            //Make the widget aware that it doesn't have premium functionality
            uvDataManager.setPremiumMode(false);
            //Make the widget aware that it does not need to perform weather updates
            uvDataManager.setUpdateWeather(false);
            // The data manager is created once per process, with premium mode and weather updates
            // turned off before initData.
            uvDataManager.initData();
        }
        //If Google Play services exists and the user has location services disabled
        if (googleApiClient != null && !prefs.getBoolean("auto_location_active", false)) {
            //Remove the location update request subscription
            if (googleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            //Disconnect Google Play services
            googleApiClient.disconnect();
            // Nulling the client lets a later update rebuild it when auto location is turned back
            // on.
            googleApiClient = null;
        } else if (googleApiClient == null && prefs.getBoolean("auto_location_active", false)) {
            //Build the Google Play services client
            googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).
                    addOnConnectionFailedListener(this).
                    addApi(LocationServices.API).build();
            //Build the location request object
            locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(120000L).setFastestInterval(120000L);
            //Connect Google Play services
            googleApiClient.connect();
        }
        //If the Google Play services client exists but is neither connected nor connecting
        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            //Connect Google Play services
            googleApiClient.connect();
        }
        //Set up the UV data refresh alarm
        if (!alarmScheduled) {
            //Create the refresh pending intent
            Intent refreshIntent = new Intent(context, AppWidget.class);
            refreshIntent.setAction(S.ActionStrings.WIDGET_REFRESH);
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // The request code 712 and action match the widget icon's refresh intent, so both
            // resolve to the same PendingIntent. With flag 0, an existing PendingIntent keeps its
            // original extras.
            PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, S.IntentId.REFRESH_WIDGET, refreshIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //Set a recurring repeat for refreshing the widget
            alarmManager.cancel(refreshPendingIntent);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 120000, refreshPendingIntent);
            alarmScheduled = true;
        }

        // This is reloaded from preferences on every update; -1 means no sunscreen time is stored.
        sunscreenTime = prefs.getLong(S.Names.SUNSCREEN_TIME, -1);
        for (int appWidgetId : appWidgetIds) {
            updateWidgetViews(context, appWidgetManager, appWidgetId, uvDataManager);
        }
    }
}
