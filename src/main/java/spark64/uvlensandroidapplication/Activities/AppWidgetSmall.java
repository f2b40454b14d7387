/*
 * Runs a home-screen widget that shows the current UV level, as a flame icon or as an index
 * number, and a burn-time, sunscreen or safe-time message. It refreshes from a two-minute
 * repeating alarm and, when automatic location is on, from fused location updates. Every path ends
 * in onUpdate: system widget broadcasts, the refresh and sunscreen broadcasts, and geocoded
 * location changes all lead there. onUpdate sets up the shared UV data manager, matches the
 * location client to the auto_location_active preference, schedules the alarm and reloads the
 * sunscreen time, then calls updateWidget for each widget id. Static fields keep this state across
 * the separate receiver instances that handle each broadcast within one process.
 */
package spark64.uvlensandroidapplication.Activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
 * Acts as the widget's broadcast receiver and as the Play services connection and location
 * listener, so the same class both draws the widget and feeds it coordinates.
 */
public class AppWidgetSmall
        extends AppWidgetProvider
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Created once in onUpdate and then reused by every update and location callback in the
     * process.
     */
    protected static UVDataManager dataManager;
    /**
     * Epoch milliseconds until which sunscreen protection lasts, or -1 when none is tracked;
     * onUpdate reloads it from preferences before each redraw.
     */
    protected static long sunscreenTime = -1;
    protected static GoogleApiClient apiClient;
    protected static LocationRequest locationRequest;
    /**
     * Saved by onUpdate so refresh intents and the location callback can redraw the same widgets.
     */
    protected static int[] appWidgetIds;
    /**
     * Instance field set only in onUpdate; the connection and location callbacks read it, so they
     * depend on onUpdate having run on this instance first.
     */
    protected Context context;
    /**
     * Guards against scheduling the refresh alarm again on every update; onDisabled clears it.
     */
    protected static boolean alarmScheduled;

    static void updateWidget (Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId, UVDataManager dataManager)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The "set location" string doubles as the default, so a stored value equal to it means no
        // location has been chosen yet.
        String locationText = sp.getString("location", context.getString(R.string.widget_set_location));

        // first set it to launch MainActivity on pressing the widget
        Intent appIntent = new Intent(context, MainActivity.class);
        // A new RemoteViews is built on every call, so each view property the widget needs must be
        // set again here.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_small);
        float uvi = dataManager.getCurrentUVI();

        // are we using flames instead of index?
        boolean showIndex = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(S.Names.SHOW_UV_INDEX, false);
        // is a location set?
        if (!locationText.equals(context.getString(R.string.widget_set_location))) {
            // display the index or flames
            UVInterpreter.getUVLevel(uvi, context.getResources());
            // With the flag off, the flame image is shown; with it on, the index text shows uvi
            // rounded when below 1 and truncated otherwise, so 0.6 shows 1, 0.4 shows 0 and 5.8
            // shows 5.
            if (!showIndex) {
                // get the number of flames for the UVI
                int flames = UVInterpreter.getUVFlamesCount(uvi);
                // Stays the fallback image when the flame count is outside 0 to 5.
                int drawableId = R.drawable.logo_colour;

                switch (flames) {
                    case 0:
                        drawableId = R.drawable.widget_flames_none;
                        break;
                    case 1:
                        drawableId = R.drawable.widget_flames_low;
                        break;
                    case 2:
                        drawableId = R.drawable.widget_flames_moderate;
                        break;
                    case 3:
                        drawableId = R.drawable.widget_flames_high;
                        break;
                    case 4:
                        drawableId = R.drawable.widget_flames_veryhigh;
                        break;
                    case 5:
                        drawableId = R.drawable.widget_flames_extreme;
                        break;
                }

                // we need to draw an image into a bitmap for the ImageView
                Drawable flamesDrawable = ContextCompat.getDrawable(context, drawableId);
                // The flame resources must be bitmap drawables, because RemoteViews gets a Bitmap
                // here and the cast fails for other Drawable kinds.
                BitmapDrawable convert = (BitmapDrawable) flamesDrawable;
                Bitmap bm = convert.getBitmap();
                views.setImageViewBitmap(R.id.widgetFlames, bm);
                views.setViewVisibility(R.id.widgetFlames, View.VISIBLE);
                views.setViewVisibility(R.id.widgetIndexText, View.INVISIBLE);
            }
            else {
                // a location is set, display the UV index
                views.setTextViewText(R.id.widgetIndexText,
                        dataManager.getResources().getString(R.string.widget_index_start) + " " +
                                ((uvi < 1) ? Math.round(uvi) : (int) uvi));
                views.setViewVisibility(R.id.widgetFlames, View.INVISIBLE);
                views.setViewVisibility(R.id.widgetIndexText, View.VISIBLE);
            }
        }
        else {
            // no location is specified, use the primary colour for the burn time text
            views.setTextColor(R.id.widgetBurnTime, ContextCompat.getColor(context, R.color.colorPrimary));
        }

        // set the pending intent for the flames/index and launch the intent on tapping
        views.setOnClickPendingIntent(R.id.widgetIndexText,
                PendingIntent.getActivity(context, S.IntentId.OPEN_HOME, appIntent, 0));
        // Same request code, intent and flags as the call above, so both views share one
        // PendingIntent that opens MainActivity.
        views.setOnClickPendingIntent(R.id.widgetFlames,
                PendingIntent.getActivity(context, S.IntentId.OPEN_HOME, appIntent, 0));

        // set the burn time / missing skin type text/warning
        int burn_time = -1;
        // A skin type of 0 means none has been chosen, so a prompt replaces any burn time.
        int skinType = dataManager.getSkinType();
        int display_time = -2;
        if (skinType == 0) {
            views.setTextViewText(R.id.widgetBurnTime, context.getString(R.string.widget_no_skin_type_text));
            views.setTextColor(R.id.widgetBurnTime, ContextCompat.getColor(context, R.color.colorPrimary));
        }
        else {
            // getTimeInMillis on this Calendar is epoch time, which is what the sunscreenTime
            // comparisons below need.
            Calendar now = TimeManager.getUTCTime();
            burn_time = dataManager.getBurnTime(skinType);
            boolean inside_safe_window = false;
            // without safe times the whole day is treated as safe
            boolean safe_all_day = true;
            Calendar[] times = null;
            try {
                // If fetching the safe times throws, the error is logged and times stays null, so
                // the code below treats the whole day as safe.
                times = dataManager.getSafeTimes(now);
            }
            catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (times != null) {
                // Counts as inside only when the window runs forward and now lies strictly between
                // start and end; a window whose end is not after its start never counts.
                inside_safe_window = (times[1].after(times[0]) && now.after(times[0]) && now.before(times[1]));
                // An end before the start means the day is treated as safe throughout; equal start
                // and end leave both flags false.
                safe_all_day = times[1].before(times[0]);
            }
            // Safe-time messages win when any tracked sunscreen time has passed (or none is set,
            // since -1 is below any real time) and either the burn time exceeds 120 minutes or now
            // is outside the safe window. For example, a burn time of 150 shows a safe message,
            // while 60 minutes inside the window falls through to the burn-time text.
            if ((now.getTimeInMillis()) >= sunscreenTime && (burn_time > 120 || !inside_safe_window)) {
                views.setTextColor(R.id.widgetBurnTime, S.getColourForBurnTime(context, 9999));
                if (!safe_all_day) {
                    // times is non-null here because safe_all_day can only be false after it was
                    // assigned. Before the window the message includes the formatted start time.
                    // Otherwise, which includes now inside the window with a burn time over 120,
                    // the two-hours message is shown.
                    if (now.before(times[0])) {
                        try {
                            views.setTextViewText(R.id.widgetBurnTime,
                                    context.getString(R.string.small_widget_safe_message_before, TimeManager.formatTime(times[0])));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    } else if (now.after(times[1])) {
                        views.setTextViewText(R.id.widgetBurnTime,
                                context.getString(R.string.small_widget_safe_message_after));
                    } else {
                        views.setTextViewText(R.id.widgetBurnTime,
                                context.getString(R.string.small_widget_safe_message_2_hours));
                    }
                } else {
                    views.setTextViewText(R.id.widgetBurnTime,
                            context.getString(R.string.small_widget_safe_message_all_day));
                }
            }
            else {
                // Stays -2 unless a sunscreen time still lies ahead. Then it holds the remaining
                // minutes: a sunscreenTime 10,800,000 ms ahead gives 180 minutes, shown as 3
                // hours. 100 minutes shows round(1.67) = 2 hours. A plain burn time of 45 shows 45
                // minutes.
                int sunscreen_time = -2;
                // has sunscreen been tracked and is its time still ahead?
                if (sunscreenTime != -1 && sunscreenTime >= now.getTimeInMillis()) {
                    // sunscreen has been tracked
                    // get minutes between now and the sunscreen time
                    sunscreen_time = Math.round((float) (sunscreenTime - now.getTimeInMillis()) / 60000.0F);
                    // if sunscreen_time is displayed in hours
                    if (sunscreen_time > 90)
                        display_time = Math.round((float) sunscreen_time / (float) 60);
                    else
                        display_time = sunscreen_time;
                } else if (burn_time > 90)
                    // if the burn_time is displayed in hours
                    display_time = Math.round((float) burn_time / (float) 60);
                else
                    display_time = burn_time;
                // if the burn time is negative and no sunscreen time is in use
                if (burn_time < 0 && (sunscreen_time < 0 || sunscreen_time < -1))
                    // nothing to show, leave the text empty
                    views.setTextViewText(R.id.widgetBurnTime,
                            "");
                else {
                    // calculate the burn time

                    String timeMin = (sunscreen_time >= 0) ?
                            ((sunscreen_time > 90) ?
                                    context.getResources().getQuantityString(R.plurals.hour_plural, display_time) :
                                    context.getResources().getQuantityString(R.plurals.minute_plural, display_time)) :
                            ((burn_time > 90) ? context.getResources().getQuantityString(R.plurals.hour_plural, display_time) :
                                    context.getResources().getQuantityString(R.plurals.minute_plural, display_time));

                    // get the correct string resource for the burn time or sunscreen time
                    int currentBurnTimeStringId = R.string.small_widget_burn_time_text;
                    // The sunscreen wording is used whenever a countdown is active, and the "plus"
                    // variant once it exceeds 120 minutes. So 180 minutes uses the plus text,
                    // while 100 minutes, though shown in hours, uses the plain one.
                    if (sunscreen_time >= 0) {
                        // This 120-minute cut-off is separate from the 90-minute switch to hours,
                        // so values from 91 to 120 show hours with the non-plus string.
                        if (sunscreen_time > 120)
                            currentBurnTimeStringId = R.string.widget_burn_time_sunscreen_text_plus;
                        else
                            currentBurnTimeStringId = R.string.widget_burn_time_sunscreen_text;
                    }

                    // The chosen string is formatted with the number and the matching minute or
                    // hour plural, in that order.
                    views.setTextViewText(R.id.widgetBurnTime, context.getString(currentBurnTimeStringId, display_time, timeMin));
                }
                // Colour follows the same number the text is based on: the remaining sunscreen
                // minutes when counting down, else the raw burn time.
                views.setTextColor(R.id.widgetBurnTime, S.getColourForBurnTime(context,
                        (sunscreen_time >= 0) ? sunscreen_time : burn_time));
            }
        }



        // intent for text or background
        views.setOnClickPendingIntent(R.id.widgetBurnTime, PendingIntent.getActivity(context, S.IntentId.OPEN_HOME, appIntent, 0));

        //intent to refresh the widget
        Intent buttonIntent = new Intent(context, AppWidgetSmall.class);
        // The refresh broadcast carries the saved ids, though onReceive looks the ids up again
        // from AppWidgetManager before updating.
        buttonIntent.setAction(S.ActionStrings.WIDGET_REFRESH);
        buttonIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Tapping the icon sends the refresh broadcast to this provider instead of opening the
        // app.
        views.setOnClickPendingIntent(R.id.widgetIcon,
                PendingIntent.getBroadcast(context, S.IntentId.REFRESH_WIDGET,
                        buttonIntent, 0));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // setAlwaysShow asks the settings check to show its dialog every time, and the result of
        // the check is not read here.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

        try {
            // Updates arrive on onLocationChanged of this instance. If location permission is
            // missing the request throws, the exception is dropped and no updates follow.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                    locationRequest, this);
        }
        catch (SecurityException e) {}
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Clearing the preference makes the next onUpdate disconnect the client and set it to
        // null, so automatic location stays off until the preference is enabled again.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("auto_location_active", false);
        e.apply();
        Log.i(S.WIDGET_TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Same effect as a failed connection: the next onUpdate drops the client.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("auto_location_active", false);
        e.apply();
    }

    @Override
    public void onDisabled(Context context)
    {
        // stop the location services if they're connected or connecting
        if (apiClient != null) {
            // Removing updates needs a connected client, so it is skipped while the client is
            // still connecting; disconnect runs either way.
            if (apiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        // stop the refresh alarm; the next onUpdate schedules it again
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, S.IntentId.REFRESH_WIDGET,
                new Intent(context, AppWidgetSmall.class).setAction(S.ActionStrings.WIDGET_REFRESH), 0));
        // The cancel above builds an intent with the same request code, class and action as the
        // scheduled one, so it matches that alarm even without the ids extra.
        alarmScheduled = false;
    }

    @Override
    public void onEnabled(Context context)
    {
        // No client is created here; one exists only if onUpdate has already built it for
        // automatic location.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(final Location location)
    {
        // Narrowed to float because the coordinates are stored with putFloat and passed to
        // setLocation as floats.
        final float latitude = (float)location.getLatitude();
        final float longitude = (float)location.getLongitude();
        // automatic location is specified, find the address for it (note listener is defined below)
        S.coordinatesToAddress(context, latitude, longitude,
                new S.OnGeocodingCompleteListener() {
                    @Override
                    public void complete(String address) {
                        // if no address found, just use the text "Current location"
                        String loc = address;
                        // Geocoding may yield no address; the generic "current location" label is
                        // saved instead, which also differs from the "set location" default, so
                        // updateWidget treats a location as set.
                        if (loc == null) loc = context.getString(R.string.current_location);
                        // save all the location data to SharedPreferences
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor e = sp.edit();
                        e.putFloat("latitude", latitude);
                        e.putFloat("longitude", longitude);
                        e.putString("location", loc);
                        e.apply();
                        // The data manager gets the new coordinates before the redraw, so the
                        // widget reflects them at once.
                        dataManager.setLocation(latitude, longitude);
                        // Redraws with the ids saved by the last onUpdate.
                        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    }
                });
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Refresh broadcasts from the alarm or icon ignore the ids extra and redraw every widget
        // of this provider that currently exists.
        if (intent.getAction().equals(S.ActionStrings.WIDGET_REFRESH))
        {
            onUpdate(context, AppWidgetManager.getInstance(context),
                    AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidgetSmall.class)));
        }
        else if (intent.getAction().equals(S.ActionStrings.WIDGET_SET_SUNSCREEN)) {
            // The extra defaults to -1, but onUpdate replaces sunscreenTime with the stored
            // preference value before drawing.
            sunscreenTime = intent.getLongExtra(S.Names.SUNSCREEN_TIME, -1);
            onUpdate(context, AppWidgetManager.getInstance(context),
                    AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidgetSmall.class)));
        }
        else {
            if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
                // Records whether the user has the widget as an analytics user property.
                FirebaseAnalytics.getInstance(context).setUserProperty(S.UVLensFirebase.UserProperty.WIDGET, "Yes!");
            }
            else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED)) {
                FirebaseAnalytics.getInstance(context).setUserProperty(S.UVLensFirebase.UserProperty.WIDGET, "Removed :(");
            }
            // The base receiver turns the standard widget broadcasts into calls to onUpdate,
            // onEnabled and onDisabled.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds)
    {
        // With no widgets nothing is stored or scheduled, so saved ids and context keep their
        // previous values.
        if (appWidgetIds.length == 0) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes the shared static through this instance, so every later refresh intent and
        // location callback uses these ids.
        this.appWidgetIds = appWidgetIds;

        this.context = context;

        // The data manager is built once with premium mode and weather updates off, then
        // initialised before its first use in updateWidget.
        if (dataManager == null) {
            dataManager = new UVDataManager(context, "YOUR_UV_API_KEY");
            dataManager.setPremiumMode(false);
            dataManager.setUpdateWeather(false);
            dataManager.initData();
        }

        // Matches the location client to the preference: an existing client is torn down when
        // automatic location is off, and a new one is built when it is on and none exists.
        if (apiClient != null && !sp.getBoolean("auto_location_active", false)) {
            // user doesn't want automatic location, disconnect the location services API
            if (apiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
            apiClient = null;
        }
        else if (apiClient == null && sp.getBoolean("auto_location_active", false)) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Asks for balanced-power fixes every 120000 ms, two minutes, matching the refresh
            // alarm period.
            locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(120000)
                    .setFastestInterval(120000);

            apiClient.connect();
        }

        // Reconnects a client that exists but has dropped, such as after a suspension or a
        // disconnect elsewhere.
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting())
            apiClient.connect();

        if (!alarmScheduled) {
            // refresh the widget every two minutes
            Intent intent = new Intent(context, AppWidgetSmall.class);
            intent.setAction(S.ActionStrings.WIDGET_REFRESH);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Uses the same request code as the icon's refresh intent, so the system treats them
            // as one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, S.IntentId.REFRESH_WIDGET, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first replaces any matching alarm left from earlier in the process.
            // ELAPSED_REALTIME first fires now and then every 120000 ms, without waking a sleeping
            // device.
            alarmManager.cancel(pendingIntent);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), 1000 * 60 * 2, pendingIntent);
            alarmScheduled = true;
        }

        // Loaded after the alarm setup and before drawing, so updateWidget always uses the stored
        // sunscreen time.
        sunscreenTime = sp.getLong(S.Names.SUNSCREEN_TIME, -1);

        // Each widget id gets the same content, drawn from the shared data manager.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, dataManager);
        }
    }
}
