/*
 * Fetches UV forecast, live sensor UV, current weather and a two-day weather forecast from a
 * remote service, and caches the parsed results in the shared preferences that UVDataManager
 * supplies. The public entry points decide from stored flags, timestamps, locations and skin type
 * whether a request is needed. When one is, they build a query URL from the stored latitude,
 * longitude and key and start an AsyncTask. Each task downloads the body on a background thread
 * through its matching read...JSONFeed method, then parses it in onPostExecute. There it writes
 * values back to preferences, sets the manager's connection or weather status and broadcasts a
 * DATA RECEIVED intent, so preferences are the shared state linking the checks, the requests and
 * the readers of the results.
 */
package com.quanoro.uvlensuicomponents.HelperClasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.quanoro.uvlensuicomponents.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloaded data is never kept in fields; every decision and every result goes through the
 * preferences returned by _uvDataManager.
 */
public class APIRequestManager {
    private UVDataManager _uvDataManager;
    private Context _context;

    /**
     * Weather whose stored UTC stamp is more than this many minutes old triggers a new weather
     * request in isWeatherUpdateRequired.
     */
    private static final int WEATHER_MAX_AGE_MINS = 15;
    private static final int WEATHER_MAX_DIST_M = 1000;
    private Resources _resources;

    /**
     * Fallback coordinates and skin type, used whenever preferences hold no latitude, longitude or
     * skinType; in that case they also go into the request URLs, so changing them changes what a
     * first request fetches.
     */
    private float _defaultLatitude, _defaultLongitude;
    private int _defaultSkinType;

    /**
     * Appended as the key parameter to every request URL; it is set once, in the constructor.
     */
    private String API_KEY;
    // The server's base address; the system property uvlens.api points it elsewhere.
    private static final String API_BASE = System.getProperty("uvlens.api", "https://api.weather-data.example");
    /**
     * Each endpoint is built from API_BASE when the class loads, so the uvlens.api property must
     * be set before this class is first used.
     */
    private static final String WEATHER_URL = API_BASE + "/api/CurrentConditions/Weather";
    private static final String LIVE_URL = API_BASE + "/api/CurrentConditions/Sensor";
    private static final String FORECAST_URL = API_BASE + "/api/Forecast";
    private static final String WEATHER_FORECAST_URL = API_BASE + "/api/Forecast/WeatherForecast";

    /**
     * When false, getWeather and getWeatherForecast return at once; the UV forecast and live UV
     * requests do not check it.
     */
    boolean updatesEnabled = true;

    /**
     * Context and resources are read from the manager right away, so uvDataManager must already
     * return a context here.
     */
    public APIRequestManager(UVDataManager uvDataManager, String key){
        _context = uvDataManager.getContext();
        _resources = _context.getResources();
        _uvDataManager = uvDataManager;

        _defaultLatitude = -36.8485f;
        _defaultLongitude = 174.7633f;
        _defaultSkinType = 0;

        API_KEY = key;
    }


    /**
     * Longitude comes before latitude in the query, and both are printed by Float.toString. Skin
     * type is included because the UV forecast depends on it, and isForecastUpdateRequired
     * refetches when it changes.
     */
    private String buildForecastURL(){
        float latitude = _uvDataManager.getSharedPreferences().getFloat("latitude", _defaultLatitude);
        float longitude = _uvDataManager.getSharedPreferences().getFloat("longitude", _defaultLongitude);
        int skin = _uvDataManager.getSharedPreferences().getInt("skinType", _defaultSkinType);
        return FORECAST_URL + "?longitude=" + longitude +
                "&latitude=" + latitude +
                "&skinType=" + skin +
                "&key=" + API_KEY;
    }

    /**
     * Same location lookup as buildForecastURL, but the query carries no skin type.
     */
    private String buildLiveURL(){
        float latitude = _uvDataManager.getSharedPreferences().getFloat("latitude", _defaultLatitude);
        float longitude = _uvDataManager.getSharedPreferences().getFloat("longitude", _defaultLongitude);
        return LIVE_URL + "?longitude=" + longitude +
                "&latitude=" + latitude +
                "&key=" + API_KEY;
    }

    /**
     * Location-only query like buildWeatherURL, aimed at the weather forecast endpoint.
     */
    private String buildWeatherForecastURL(){
        float latitude = _uvDataManager.getSharedPreferences().getFloat("latitude", _defaultLatitude);
        float longitude = _uvDataManager.getSharedPreferences().getFloat("longitude", _defaultLongitude);

        String wcURL = WEATHER_FORECAST_URL + "?longitude=" + longitude +
                "&latitude=" + latitude;

        return wcURL + "&key=" + API_KEY;
    }

    /**
     * Builds the current-weather query from the stored location, or the defaults when none is
     * stored.
     */
    private String buildWeatherURL(){
        float latitude = _uvDataManager.getSharedPreferences().getFloat("latitude", _defaultLatitude);
        float longitude = _uvDataManager.getSharedPreferences().getFloat("longitude", _defaultLongitude);

        String wURL = WEATHER_URL + "?longitude=" + longitude +
                "&latitude=" + latitude;

        return wURL + "&key=" + API_KEY;
    }

    /**
     * Returns true if the forecast location is missing (the -999 sentinel comes back when a key is
     * absent), if no last-updated stamp exists, if TimeManager reports the forecast out of date,
     * or if the skin type has changed. If none of these hold, it falls through to the location
     * test below.
     */
    private boolean isForecastUpdateRequired(){
        SharedPreferences sp = _uvDataManager.getSharedPreferences();
        float lng = sp.getFloat("forecastLongitude", -999);
        float lat = sp.getFloat("forecastLatitude", -999);

        //Has this app forecasted before?
        if(lat == -999 || lng == -999)
            return true;

        //Has this app ever updated a forecast?
        if(_uvDataManager.getSharedPreferences().getString(_uvDataManager.getContext().getString(R.string.UVLens_last_updated), "No Forecast").equals("No Forecast"))
            return true;

        //Is the forecast too old?
        if(TimeManager.isForecastOutOfDate())
            return true;

        //Has the skin type changed?
        int skin = sp.getInt("skinType", _defaultSkinType);
        // forecastSkinType is written only after a successful forecast parse, so changing skinType
        // in preferences forces a refetch here.
        int forecastSkin = sp.getInt("forecastSkinType", _defaultSkinType);
        if(forecastSkin != skin)
            return true;

        //Is the location suitable?
        float curlat = sp.getFloat("latitude", _defaultLatitude);
        float curlng = sp.getFloat("longitude", _defaultLongitude);
        // Test: refetch when the current position is more than minDistance metres closer to some
        // point half a degree north, south, east or west of the forecast point than it is to the
        // forecast point itself. Example: 40000 m to the forecast point and 30000 m to the
        // southern neighbour gives 30000 < 39000, so true. A neighbour at 39500 m gives 39500 <
        // 39000, false.
        float minDistance = 1000;
        float[] dist = new float[1];

        float[] distances = new float[4];
        float[] tDist = new float[1];

        // distanceBetween writes the distance in metres into element 0 of the result array; dist
        // holds the distance to the forecast point itself.
        Location.distanceBetween(curlat, curlng, lat, lng, dist);
        // tDist is reused for each neighbour and copied out straight away, because the next call
        // overwrites it.
        Location.distanceBetween(curlat, curlng, lat-0.5, lng, tDist);
        distances[0] = tDist[0];
        Location.distanceBetween(curlat, curlng, lat+0.5, lng, tDist);
        distances[1] = tDist[0];
        Location.distanceBetween(curlat, curlng, lat, lng-0.5, tDist);
        distances[2] = tDist[0];
        Location.distanceBetween(curlat, curlng, lat, lng+0.5, tDist);
        distances[3] = tDist[0];

        boolean distanceOverMax = false;

        for(int i = 0; i < 4; i++){
            if(distances[i] < dist[0]-minDistance)
                distanceOverMax = true;
        }

        if(distanceOverMax)
            return true;

        return false;
    }

    public float getDefaultLatitude() {
        return _defaultLatitude;
    }

    public float getDefaultLongitude() {
        return _defaultLongitude;
    }

    public int getDefaultSkinType() {
        return _defaultSkinType;
    }

    /**
     * Fetches the weather forecast first if its high-temperature key has never been stored, before
     * the UV forecast check runs. After that, the UV forecast request goes out only when
     * isForecastUpdateRequired is true. wfUpdated keeps this call from asking for the weather
     * forecast twice.
     */
    public void getForecast(){

        boolean wfUpdated = false;
        // Only ReadWeatherForecastJSONFeedTask writes this key, so its absence means no weather
        // forecast has been stored; getWeatherForecast still applies its own staleness check.
        if(!_uvDataManager.getSharedPreferences().contains(_uvDataManager.getResources().getString(R.string.UVLens_weather_forecast_high))) {
            getWeatherForecast();
            wfUpdated = true;
        }

        if(!isForecastUpdateRequired())
            return;

        _uvDataManager.setConnectionStatus(UVDataManager.FORECAST_LOADING);

        // Reached only when the UV forecast is stale, so the weather forecast is refreshed
        // alongside it.
        if(!wfUpdated)
            getWeatherForecast();

        String url = buildForecastURL();


        // The catch covers only errors raised while starting the task. A network failure later
        // makes readForecastJSONFeed return an empty string, new JSONObject then throws in
        // onPostExecute, and the status becomes FORECAST_FAILED there.
        try {
            System.out.println("Forecast");
            new ReadForecastJSONFeedTask().execute(url);
        }catch(Exception e){
            _uvDataManager.setConnectionStatus(UVDataManager.FORECAST_FAILED);
        }
    }

    /**
     * Live sensor data is requested only when both the get_live and premium flags are true;
     * otherwise, or if starting the task throws, it falls back to getWeather. readLiveJSONFeed
     * rewrites get_live from the server's reply, so a plain error reply switches live requests off
     * until something sets the flag again.
     */
    public void getLive(){

        SharedPreferences sharedPreferences = _uvDataManager.getSharedPreferences();
        boolean getLive = sharedPreferences.getBoolean("get_live", false);
        boolean premium = sharedPreferences.getBoolean("premium", false);

        if(getLive && premium) {
            String url;
            url = buildLiveURL();

            try {
                System.out.println("Live");
                new ReadLiveUVJSONFeedTask().execute(url);
            } catch (Exception ignored) {
                getWeather();
            }
        }else{
            getWeather();
        }
    }

    /**
     * Gated by updatesEnabled and isWeatherUpdateRequired, so frequent calls mostly return early.
     * The status goes to WEATHER_LOADING here and to WEATHER_CONNECTED or WEATHER_FAILED in the
     * task's onPostExecute.
     */
    public void getWeather(){
        if(!updatesEnabled){
            return;
        }

        if(isWeatherUpdateRequired()) {
            _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_LOADING);
            String url;
            url = buildWeatherURL();
            try {
                System.out.println("Weather");
                new ReadWeatherJSONFeedTask().execute(url);
            }catch(Exception e){
                _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_FAILED);
            }

        }
    }

    /**
     * Uses isForecastUpdateRequired, the same staleness rules as the UV forecast, and shares the
     * weather status with getWeather.
     */
    public void getWeatherForecast(){
        if(!updatesEnabled){
            return;
        }

        if(isForecastUpdateRequired()) {
            _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_LOADING);
            String url = buildWeatherForecastURL();
            try {
                System.out.println("WeatherForecast");
                new ReadWeatherForecastJSONFeedTask().execute(url);
            }catch(Exception e){
                _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_FAILED);
            }
        }
    }

    /**
     * True when no weather stamp is stored, when the stamp is older than WEATHER_MAX_AGE_MINS,
     * when no weather location is stored, or when the stored current location is more than 1000 m
     * from where the weather was fetched. Example: stamp 10:00 UTC, now 10:20 UTC, cutoff 10:05;
     * 10:00 is before it, so true.
     */
    public boolean isWeatherUpdateRequired(){

        SharedPreferences sharedPreferences = _uvDataManager.getSharedPreferences();
        String lastUpdatedString = sharedPreferences.getString(_uvDataManager.getContext().getString(R.string.UVLens_weather_last_updated), "No Weather");

        //Is the last updated field empty?
        if(lastUpdatedString.equals("No Weather"))
            return true;

        //Has 15 mins passed?
        Calendar weatherTime = TimeManager.convertStampToCalendar(lastUpdatedString);
        Calendar current = TimeManager.getUTCTime();
        // Moving now back by the maximum age and comparing with before() is strict, so a stamp
        // exactly 15 minutes old still counts as fresh.
        current.add(Calendar.MINUTE, -WEATHER_MAX_AGE_MINS);

        if(weatherTime.before(current))
            return true;

        //Has the user moved more than 1km?
        float lng = sharedPreferences.getFloat("weatherLongitude", -999);
        float lat = sharedPreferences.getFloat("weatherLatitude", -999);

        // The -999 sentinel means no weather location has been saved yet.
        if(lat == -999|| lng == -999)
            return true;

        float curlat = sharedPreferences.getFloat("latitude", _defaultLatitude);
        float curlng = sharedPreferences.getFloat("longitude", _defaultLongitude);
        float distanceBetween;
        float minDistance = 1000;
        float[] dist = new float[1];

        // Straight-line distance in metres from the weather fetch point to the current stored
        // location.
        Location.distanceBetween(curlat, curlng, lat, lng, dist);
        distanceBetween = dist[0];

        if(distanceBetween > minDistance)
            return true;
        else
            return false;
    }

    /**
     * Blocking GET, called from the forecast task's background thread. Lines are appended without
     * their line breaks. A non-200 code or an IOException gives an empty string instead of an
     * exception, and the finally block disconnects in every case.
     */
    public String readForecastJSONFeed(String URL) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // InputStreamReader uses the platform default charset here, since none is passed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
            } else {
                Log.d("JSON", "Failed to download file");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("readForecastJSONFeed", "-" + e.getLocalizedMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return stringBuilder.toString();
    }

    /**
     * Besides reading the body, records the outcome in preferences. A 200 sets get_live and the
     * live-data-stored flag to true. A non-200 with retry header True keeps get_live but marks no
     * data stored. Any other code turns both off. An IOException changes neither flag.
     */
    public String readLiveJSONFeed(String URL) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // The header is read before the body and must be exactly True, because equals is
            // case-sensitive.
            String retry = connection.getHeaderField("retry");
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();

                SharedPreferences.Editor editor = _uvDataManager.getSharedPreferences().edit();
                editor.putBoolean("get_live", true);
                editor.putBoolean(_resources.getString(R.string.UVLens_live_data_stored), true);
                // commit writes synchronously, which is acceptable because this runs on the task's
                // background thread.
                editor.commit();

            } else if(retry != null && retry.equals("True")){
                SharedPreferences.Editor editor = _uvDataManager.getSharedPreferences().edit();
                editor.putBoolean("get_live", true);
                editor.putBoolean(_resources.getString(R.string.UVLens_live_data_stored), false);
                editor.commit();
            }else {
                Log.d("JSON", "Failed to download file");

                SharedPreferences.Editor editor = _uvDataManager.getSharedPreferences().edit();
                editor.putBoolean("get_live", false);
                editor.putBoolean(_resources.getString(R.string.UVLens_live_data_stored), false);
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("readJSONFeed", "-" + e.getLocalizedMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return stringBuilder.toString();
    }

    /**
     * Same blocking GET as readForecastJSONFeed, for the weather forecast; failures give an empty
     * string.
     */
    public String readWeatherForecastJSONFeed(String URL) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
            } else {
                Log.d("JSON", "Failed to download file");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("readJSONFeed", "-" + e.getLocalizedMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return stringBuilder.toString();
    }

    /**
     * Same blocking GET pattern for current weather; the empty-string result on failure becomes
     * WEATHER_FAILED in the task.
     */
    public String readWeatherJSONFeed(String URL) {
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            String retry = connection.getHeaderField("retry");
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                inputStream.close();
            } else {
                Log.d("JSON", "Failed to download file");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("readJSONFeed", "-" + e.getLocalizedMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return stringBuilder.toString();
    }

    /**
     * Changing a default affects later URL building and checks only when preferences lack the
     * matching key; values already stored stay as they are.
     */
    public void setDefaultLatitude(float latitude) {
        _defaultLatitude = latitude;
    }

    public void setDefaultLongitude(float longitude) {
        _defaultLongitude = longitude;
    }

    public void setDefaultSkinType(int skinType) {
        _defaultSkinType = skinType;
    }

    /**
     * doInBackground runs on a worker thread; onPostExecute runs on the main thread, where it
     * writes preferences and calls into the manager.
     */
    private class ReadForecastJSONFeedTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return readForecastJSONFeed(urls[0]);
        }

        /**
         * Converts each element through its string form. A JSONException is logged and leaves that
         * slot at 0. A non-numeric string throws NumberFormatException, which is not caught here
         * and reaches the catch in onPostExecute. Null input gives null.
         */
        protected float[] toFloatArray(JSONArray jsonArray){
            if(jsonArray != null){
                int len = jsonArray.length();
                float[] coords = new float[len];
                for (int i=0;i<len;i++){
                    try {
                        coords[i] = Float.parseFloat(jsonArray.get(i).toString());
                    } catch (JSONException e) {
                        Log.d("GetJSONArray", "-" + e.getLocalizedMessage());
                    }
                }
                return coords;
            }else
                return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                SharedPreferences sp = _uvDataManager.getSharedPreferences();
                SharedPreferences.Editor editor = sp.edit();

                JSONObject jsonObject = new JSONObject(result);
                int i;
                // The expected shape is two daily entries, with 24 hourly values for the first and
                // 25 for the second.
                int days = 2;
                int totalHours = 24;
                JSONArray dailyForecasts = jsonObject.getJSONArray("DailyForecasts");

                for(i=0; i < days; i++){
                    float[] burntimes;
                    float[] uvArray;
                    JSONObject dailyForecastToday = dailyForecasts.getJSONObject(i);
                    float maxUVI_today = (float) dailyForecastToday.getDouble("MaxUVI");
                    String safeBefore_today = dailyForecastToday.getString("SafeBefore");
                    String safeAfter_today = dailyForecastToday.getString("SafeAfter");
                    // Day 0 uses the plain resource names and day 1 adds the _tomorrow suffix, so
                    // today and tomorrow live in parallel keys.
                    String tommKey = "";
                    if(i == 1)
                        tommKey = "_tomorrow";
                    editor.putFloat(_resources.getString(R.string.UVLens_max_uvi) + tommKey, maxUVI_today);
                    editor.putString(_resources.getString(R.string.UVLens_safe_before) + tommKey, safeBefore_today);
                    editor.putString(_resources.getString(R.string.UVLens_safe_after) + tommKey, safeAfter_today);

                    // BurntimeForecast may be JSON null; then no burn-time keys are written, and
                    // any left by an earlier forecast remain.
                    if(dailyForecastToday.get("BurntimeForecast") != JSONObject.NULL){
                        JSONArray burntimeForecastToday = dailyForecastToday.getJSONArray("BurntimeForecast");
                        burntimes = toFloatArray(burntimeForecastToday);
                        int hours = totalHours;
                        if(i == 1)
                            hours += 1;
                        // Each hourly value goes into its own float key named by the array
                        // resource plus a flat index j + i*24. Day 0 fills 0..23 and day 1 fills
                        // 24..48. An array shorter than expected throws, and the whole forecast
                        // counts as failed.
                        for(int j = 0; j < hours; j++){
                            editor.putFloat(_resources.getString(R.string.UVLens_burntime_array) + (j + i*24), burntimes[j]);
                        }
                    }

                    JSONArray uvForecastToday = dailyForecastToday.getJSONArray("UVForecast");
                    uvArray = toFloatArray(uvForecastToday);
                    int hours = totalHours;
                    if(i == 1)
                        hours += 1;
                    // Same flat indexing as the burn times; UVForecast is required, since
                    // getJSONArray throws if it is missing.
                    for(int j = 0; j < hours; j++){
                        editor.putFloat(_resources.getString(R.string.UVLens_forecast_array) + (j + i*24), uvArray[j]);
                    }
                }

                // The offset and StartTime are stored and also pushed into TimeManager's static
                // state. The stored last-updated stamp is what isForecastUpdateRequired checks
                // against No Forecast.
                int offset = jsonObject.getInt("TimeZoneOffset");
                editor.putInt(_resources.getString(R.string.UVLens_utc_offset), offset);
                String timestamp = jsonObject.getString("StartTime");
                editor.putString(_resources.getString(R.string.UVLens_last_updated), timestamp);

                //Set TimeManager values
                Calendar forecastTime = TimeManager.convertStampToCalendar(timestamp);

                TimeManager.setForecastTime(forecastTime);
                TimeManager.setUTCOffset(offset);

                //Store forecast location
                JSONObject forecastLocationObj = jsonObject.getJSONObject("ForecastLocation");
                if(forecastLocationObj != null) {
                    JSONArray jArray = forecastLocationObj.getJSONArray("coordinates");
                    float lng = -999, lat = -999;

                    if(jArray != null) {
                        lng = (float) jArray.getDouble(0);
                        lat = (float) jArray.getDouble(1);
                    }
                    editor.putFloat("forecastLongitude", lng);
                    editor.putFloat("forecastLatitude", lat);
                }

                // skinType is read when the response is parsed, not when the URL was built.
                editor.putInt("forecastSkinType", sp.getInt("skinType", _defaultSkinType));

                // All forecast keys are committed together. An exception anywhere above skips this
                // commit, so a failed parse leaves the previously stored forecast in place.
                editor.commit();

                // The dial is reset and rebuilt only after the commit, so it reads the new values
                // from preferences.
                _uvDataManager.resetDial();
                _uvDataManager.refreshDialFromStoredData();

                _uvDataManager.setConnectionStatus(UVDataManager.FORECAST_CONNECTED);

            } catch (Exception e) {
                Log.d("ReadUVJSONFeedTask", "-" + e.getLocalizedMessage());
                _uvDataManager.setConnectionStatus(UVDataManager.FORECAST_FAILED);
            }

            // Both broadcasts go out on success and on failure, so receivers must check the status
            // or the stored data instead of assuming fresh values.
            Intent intent = new Intent("DATA RECEIVED");
            _context.sendBroadcast(intent);

            Intent forecast = new Intent("FORECAST RECEIVED");
            _context.sendBroadcast(forecast);
        }
    }

    /**
     * Same worker-thread download and main-thread parse split as the forecast task, using
     * readLiveJSONFeed, which also sets the live flags.
     */
    private class ReadLiveUVJSONFeedTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return readLiveJSONFeed(urls[0]);
        }

        protected float[] toFloatArray(JSONArray jsonArray){
            if(jsonArray != null){
                int len = jsonArray.length();
                float[] coords = new float[len];
                for (int i=0;i<len;i++){
                    try {
                        coords[i] = Float.parseFloat(jsonArray.get(i).toString());
                    } catch (JSONException e) {
                        Log.d("GetJSONArray", "-" + e.getLocalizedMessage());
                    }
                }
                return coords;
            }else
                return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                SharedPreferences.Editor editor = _uvDataManager.getSharedPreferences().edit();

                JSONObject jsonObject = new JSONObject(result);

                // CurrentUV, SensorLocation with its type and coordinates, CurrentWeather,
                // CurrentTemperature, LocationString and WeatherIcon are all read with throwing
                // getters, so a missing field aborts before anything is committed.
                float currentUV = (float) jsonObject.getDouble("CurrentUV");

                JSONObject location = jsonObject.getJSONObject("SensorLocation");
                String locationType = location.getString("type");
                JSONArray coords = location.getJSONArray("coordinates");
                float[] locationCoords = toFloatArray(coords);

                String curWeather = jsonObject.getString("CurrentWeather");
                float curTemp = (float) jsonObject.getDouble("CurrentTemperature");

                String locString = jsonObject.getString("LocationString");
                String weatherIcon = jsonObject.getString("WeatherIcon");

                // These weather keys are the same ones ReadWeatherJSONFeedTask writes, so
                // whichever task finishes last sets the displayed weather.
                editor.putFloat(_resources.getString(R.string.UVLens_live_uv), currentUV);
                editor.putFloat(_resources.getString(R.string.UVLens_weather_temperature), curTemp);
                editor.putString(_resources.getString(R.string.UVLens_weather_string), curWeather);
                editor.putString(_resources.getString(R.string.UVLens_weather_icon), weatherIcon);

                editor.commit();

            } catch (Exception e) {
                Log.d("ReadUVJSONFeedTask", "-" + e.getLocalizedMessage());
            }

            // The flag is true only after a 200 reply, so retry and error replies fall back to
            // getWeather here. An IOException leaves whatever flag was stored before.
            if(!_uvDataManager.getSharedPreferences().getBoolean(_resources.getString(R.string.UVLens_live_data_stored), false))
                getWeather();

            Intent intent = new Intent("DATA RECEIVED");
            _context.sendBroadcast(intent);

        }
    }

    /**
     * Parses current weather on the main thread after readWeatherJSONFeed has downloaded it in the
     * background.
     */
    private class ReadWeatherJSONFeedTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return readWeatherJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                SharedPreferences sp = _uvDataManager.getSharedPreferences();
                SharedPreferences.Editor editor = sp.edit();

                JSONObject jsonObject = new JSONObject(result);

                double temp = jsonObject.getDouble("Temperature");
                String wthr = jsonObject.getString("Weather");
                String icon = jsonObject.getString("Icon");

                editor.putFloat(_resources.getString(R.string.UVLens_weather_temperature), (float) temp);
                editor.putString(_resources.getString(R.string.UVLens_weather_string), wthr);
                editor.putString(_resources.getString(R.string.UVLens_weather_icon), icon);

                // The fetch is stamped with the device's current UTC time, which
                // isWeatherUpdateRequired later compares against.
                editor.putString(_uvDataManager.getContext().getString(R.string.UVLens_weather_last_updated), TimeManager.convertCalendarToStamp(TimeManager.getUTCTime()));

                // The location saved is whatever preferences hold at parse time, with -999 when
                // missing, which isWeatherUpdateRequired treats as no location and so refetches.
                float longitude = sp.getFloat("longitude", -999);
                float latitude = sp.getFloat("latitude", -999);

                editor.putFloat("weatherLongitude", longitude);
                editor.putFloat("weatherLatitude", latitude);

                editor.commit();

                _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_CONNECTED);

            } catch (Exception e) {
                Log.d("ReadWeatherFeedTask", "-" + e.getLocalizedMessage());
                _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_FAILED);
            }

            Intent intent = new Intent("DATA RECEIVED");
            _context.sendBroadcast(intent);
        }
    }

    /**
     * Parses the two-day weather forecast into high, low and icon keys for today and tomorrow.
     */
    private class ReadWeatherForecastJSONFeedTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            return readWeatherForecastJSONFeed(urls[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            try{
                SharedPreferences.Editor editor = _uvDataManager.getSharedPreferences().edit();

                JSONObject jsonObject = new JSONObject(result);

                String startTime = jsonObject.getString("StartTime");

                JSONArray weatherArray = jsonObject.getJSONArray("DailyWeather");

                // Reads exactly two entries. Fewer makes getJSONObject throw, so the status
                // becomes WEATHER_FAILED and nothing is committed.
                for(int i = 0; i < 2; i++){

                    String addition = "";
                    if(i == 1)
                        addition = "_tomorrow";

                    JSONObject day = weatherArray.getJSONObject(i);
                    float high = (float) day.getDouble("High");
                    float low = (float) day.getDouble("Low");
                    String dayIcon = day.getString("DayIcon");
                    String nightIcon = day.getString("NightIcon");

                    editor.putFloat(_resources.getString(R.string.UVLens_weather_forecast_high) + addition, high);
                    editor.putFloat(_resources.getString(R.string.UVLens_weather_forecast_low) + addition, low);
                    editor.putString(_resources.getString(R.string.UVLens_weather_forecast_icon_day) + addition, dayIcon);
                    editor.putString(_resources.getString(R.string.UVLens_weather_forecast_icon_night) + addition, nightIcon);
                }

                // The keys written here include the high-temperature key that getForecast tests to
                // decide whether a weather forecast was ever stored.
                editor.commit();
                _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_CONNECTED);

            } catch (Exception e) {
                Log.d("ReadWeatherCastFeedTask", "-" + e.getLocalizedMessage());
                _uvDataManager.setWeatherStatus(UVDataManager.WEATHER_FAILED);
            }

            Intent intent = new Intent("DATA RECEIVED");
            _context.sendBroadcast(intent);
        }
    }
}
