/*
 * Stores UV and weather readings in one private preferences file and starts API requests through
 * an APIRequestManager. A Handler reposts a Runnable every refreshRate milliseconds; each run
 * requests forecast and live data and redraws an attached dial only when that dial is active.
 * Hourly values are kept under keys made of a resource string plus an hour number, and getBurnTime
 * and getCurrentUVI interpolate between two such neighbouring keys. The setters for location, skin
 * type and refresh rate cancel and repost the runnable, so the timer restarts from the call. stop
 * and resume pause and restart that cycle.
 */
package com.quanoro.uvlensuicomponents.HelperClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quanoro.uvlensuicomponents.Fragments.UVDialFragment;
import com.quanoro.uvlensuicomponents.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class UVDataManager {

    /**
     * Forecast status codes are written under the connection-status key by setConnectionStatus and
     * read back by getForecastState, which yields FORECAST_NOT_STARTED when nothing has been
     * stored.
     */
    public static final int FORECAST_FAILED = -1;
    public static final int FORECAST_NOT_STARTED = 0;
    public static final int FORECAST_LOADING = 1;
    public static final int FORECAST_CONNECTED = 2;
    /**
     * Weather codes use the same numbers as the forecast codes, but setWeatherStatus stores them
     * under a separate key.
     */
    public static final int WEATHER_FAILED = -1;
    public static final int WEATHER_NOT_STARTED = 0;
    public static final int WEATHER_LOADING = 1;
    public static final int WEATHER_CONNECTED = 2;


    /**
     * Every getter and setter here reads or writes this single preferences file through
     * getSharedPreferences.
     */
    private static final String SHARED_PREFERENCES_NAME = "uvLens_data_store";

    private Context _context;

    /**
     * The callAPIFor methods delegate to this object, and setUpdateWeather writes its
     * updatesEnabled field directly.
     */
    private APIRequestManager apiRequestManager;
    /**
     * This may be null; each dial call first checks for non-null and isActive, so the data methods
     * also work with no dial attached.
     */
    private UVDialFragment _uvDialFragment;


    /**
     * The Handler is created in the constructor, so runs are posted to the looper of the thread
     * that builds this manager.
     */
    private Handler handler;
    private Runnable runnable;

    /**
     * This flag is false only after stop, and resume acts only while it is false.
     */
    private boolean updating = true;
    /**
     * Delay in milliseconds between runs; 120000 is two minutes. setRefreshRate changes it.
     */
    private int refreshRate = 120000;
    private String apiKey;
    private boolean showUVIndex = false;



    private boolean retrying = false;





    /**
     * Each construction writes premium as false through setPremiumMode, so a premium flag left in
     * the store is reset to off until the setter is called again.
     */
    public UVDataManager(Context context, String _apiKey){
        _context = context;
        apiRequestManager = new APIRequestManager(this, _apiKey);
        setPremiumMode(false);
        updating = true;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                String lastDialUpdate = getSharedPreferences().getString(getContext().getResources().getString(R.string.UVLens_last_updated), "No Forecast");
                // The request methods return nothing, so the dial is redrawn from what the store
                // holds at this moment rather than from a result.
                callAPIForForecast();

                if(_uvDialFragment != null && _uvDialFragment.isActive()){
                    _uvDialFragment.setDialWithStoredData();
                }


                callAPIForLive();
                if(_uvDialFragment != null && _uvDialFragment.isActive()){
                    _uvDialFragment.updateLiveInformation();
                }
                // Each run schedules the next one, which keeps the cycle alive; a changed
                // refreshRate therefore applies from the next post.
                handler.postDelayed(this, refreshRate);
            }
        };
        // The first run comes only after a full delay; initData is what makes the first requests.
        handler.postDelayed(runnable, refreshRate);
    }

    /**
     * Only one dial is held, and a later call replaces the earlier one.
     */
    public void addDial(UVDialFragment uvDialFragment){
       _uvDialFragment  = uvDialFragment;
    }



    public void callAPIForForecast(){
        apiRequestManager.getForecast();
    }
    public void callAPIForLive(){
        apiRequestManager.getLive();
    }
    public void callAPIForWeather()  {apiRequestManager.getWeather();}
    public void callAPIForWeatherForecast() {apiRequestManager.getWeatherForecast();}

    /**
     * Forwards to the dial only when it is attached and active, and is silently ignored otherwise.
     */
    void resetDial(){
        if(_uvDialFragment != null && _uvDialFragment.isActive()){
            _uvDialFragment.resetDialOffset();
        }
    }

    void refreshDialFromStoredData(){
        if(_uvDialFragment != null && _uvDialFragment.isActive()){
            _uvDialFragment.setDialWithStoredData();
        }
    }

    /**
     * The status is saved before the overlay changes, so getForecastState returns it even when no
     * dial is active.
     */
    void setConnectionStatus(int status){
        getSharedPreferences().edit().putInt(getResources().getString(R.string.UVLens_connection_status), status).apply();
        if(_uvDialFragment != null && _uvDialFragment.isActive()){
            _uvDialFragment.setOverlay(status);
        }
    }

    /**
     * Unlike setConnectionStatus, this does not touch the dial.
     */
    void setWeatherStatus(int status){
        getSharedPreferences().edit().putInt(getResources().getString(R.string.UVLens_weather_status), status).apply();
    }

    /**
     * @param skinType integer representing skin type
     * @return The burn time for current UVIndex, or -2 if it can't be determined yet
     */
    public int getBurnTime(int skinType){
        // A skin type that differs from the stored one (0 when none is stored) is saved, a
        // forecast is requested, and -2 is returned. The stored burn times are therefore not used
        // on the call that changes the type.
        if(skinType != getSharedPreferences().getInt("skinType", 0)){
            setSkinType(skinType);
            apiRequestManager.getForecast();
            return -2;
        }

        float decDateHrs;
        try {
            // The whole part of the decimal index picks the hour key, and the fraction weights the
            // following hour.
            decDateHrs = TimeManager.getDecimalIndex();
        } catch (TimeManager.TimeZoneNotSetException e) {
            return -2;
        }

        // Example: with 14.25, the keys read are hours 14 and 15. With values 40 and 20 the result
        // is 40 + (20 - 40) * 0.25 = 35.
        int leftIndex = (int) Math.floor(decDateHrs);


        float left = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_burntime_array)+leftIndex,-1F);
        float right = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_burntime_array)+(leftIndex+1),-1F);

        // The default -1 marks an absent hour, so a value stored as exactly -1 is also treated as
        // missing.
        if(left == -1F || right == -1F){
            return -2;
        }

        // interpolate linearly between the two neighbouring hourly values
        return (int) (left+(right-left)*(decDateHrs%1));
    }



    public Context getContext(){
        return _context;
    }

    /**
     * The live value is used only when premium is on and live data is stored, with 0 if the live
     * key is absent. Otherwise the forecast is interpolated and truncated to a whole number, so
     * 5.8 returns 5. It returns -2 when the time zone is not set or a forecast hour is missing.
     */
    public float getCurrentUVI(){
        if(getHasLive()) {
            return getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_live_uv), 0F);
        }else{
            float decDateHrs;
            try {
                decDateHrs = TimeManager.getDecimalIndex();
            } catch (TimeManager.TimeZoneNotSetException e) {
                return -2;
            }

            int leftIndex = (int) Math.floor(decDateHrs);


            // The keys use the same forecast-array prefix plus hour number that getStoredForecast
            // and getProtectionIcons read.
            float left = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_forecast_array)+leftIndex,-1F);
            float right = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_forecast_array)+(leftIndex+1),-1F);

            // As in getBurnTime, a missing neighbouring hour gives -2.
            if(left == -1F || right == -1F){
                return -2;
            }
            return (int) (left+(right-left)*(decDateHrs%1));
        }
    }

    /**
     * This returns FORECAST_NOT_STARTED until setConnectionStatus has stored a value.
     */
    public int getForecastState() {
        return getSharedPreferences().getInt(getResources().getString(R.string.UVLens_connection_status), FORECAST_NOT_STARTED);
    }

    /**
     * Both flags must be true. setPremiumMode writes premium, while the live-data-stored flag is
     * not written anywhere in this class.
     */
    public boolean getHasLive(){
        boolean premium = getSharedPreferences().getBoolean("premium", false);
        boolean liveDataExists = getSharedPreferences().getBoolean(getResources().getString(R.string.UVLens_live_data_stored), false);
        return (premium && liveDataExists);
    }

    public float getMaxUVI(){
        return getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_max_uvi), 0F);
    }

    /**
     * This reads the same stored maximum as getMaxUVI and passes it to UVInterpreter for a level
     * string.
     */
    public String getMaxUVString(){
        return UVInterpreter.getUVLevel(getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_max_uvi), 0F), getResources());
    }

    /**
     * Builds the icon list for whichever is larger, a maximum UVI or the thumb UVI. The first N
     * icons are set to full alpha 255, where N comes from the thumb value; in the branch built
     * from the maximum, the remaining icons are faded to 50.
     */
    public ArrayList<Drawable> getProtectionIcons(){

        try {
            boolean nightMode = TimeManager.isNightMode(TimeManager.getUTCTime());
            if (nightMode) {
                float maxUVI = 0;
                // At night the maximum is taken from forecast hours 12 through 23, with missing
                // hours counted as 0, instead of from the stored max key.
                for (int i = 12; i < 24; i++) {
                    float uvi = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_forecast_array) + i, 0F);
                    if (uvi > maxUVI) {
                        maxUVI = uvi;
                    }
                }
                Float uvIOnthumb = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_uvi_onThumb), 0F);
                // When the maximum reaches the thumb value, the list covers the higher level, but
                // only as many icons as the thumb value calls for stay opaque.
                if (maxUVI >= uvIOnthumb) {
                    ArrayList<Drawable> icons = UVInterpreter.getProtectionIcons(maxUVI, getResources());
                    int howManyIconsToDisplay = UVInterpreter.getHowManyIconsToDisplay(uvIOnthumb);
                    for (int i = howManyIconsToDisplay; i < icons.size(); i++) {
                        icons.get(i).setAlpha(50);
                    }
                    for (int i = 0; i < howManyIconsToDisplay; i++) {
                        icons.get(i).setAlpha(255);
                    }
                    return icons;
                } else {
                    // Here the list is built from the thumb value itself, so no icon is faded and
                    // only the first N are set to full alpha.
                    ArrayList<Drawable> icons = UVInterpreter.getProtectionIcons(uvIOnthumb, getResources());
                    int howManyIconsToDisplay = UVInterpreter.getHowManyIconsToDisplay(uvIOnthumb);
                    for (int i = 0; i < howManyIconsToDisplay; i++) {
                        icons.get(i).setAlpha(255);
                    }
                    return icons;
                }

            } else {
                // The daytime branch uses the stored max key and otherwise follows the same rules
                // as the night branch.
                Float uvIOnThumb = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_uvi_onThumb), 0F);
                Float maxUVI = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_max_uvi), 0F);

                if (maxUVI >= uvIOnThumb) {
                    ArrayList<Drawable> icons = UVInterpreter.getProtectionIcons(maxUVI, getResources());
                    int howManyIconsToDisplay = UVInterpreter.getHowManyIconsToDisplay(uvIOnThumb);
                    for (int i = howManyIconsToDisplay; i < icons.size(); i++) {
                        icons.get(i).setAlpha(50);
                    }
                    for (int i = 0; i < howManyIconsToDisplay; i++) {
                        icons.get(i).setAlpha(255);
                    }
                    return icons;
                } else {
                    ArrayList<Drawable> icons = UVInterpreter.getProtectionIcons(uvIOnThumb, getResources());
                    int howManyIconsToDisplay = UVInterpreter.getHowManyIconsToDisplay(uvIOnThumb);
                    for (int i = 0; i < howManyIconsToDisplay; i++) {
                        icons.get(i).setAlpha(255);
                    }
                    return icons;
                }
            }
        } catch (TimeManager.TimeZoneNotSetException e) {
            // Without a time zone, the icons are built for the value 9999 and no alpha is set.
            return UVInterpreter.getProtectionIcons(9999F, getResources());
        }
    }

    /**
     * Builds one horizontal row per icon, pairing icon i with string i, so the string list must be
     * at least as long as the icon list. getCurrentUVI can return -2, and that value is passed on
     * unchanged.
     */
    public ArrayList<LinearLayout> getProtectionList() {
        Float uvIOnThumb = getCurrentUVI();
        ArrayList<Drawable> drawables = UVInterpreter.getProtectionIcons(uvIOnThumb, getResources());
        ArrayList<String> recStrings = UVInterpreter.getProtectionStrings(uvIOnThumb, getResources());
        ArrayList<LinearLayout> recViews = new ArrayList<>();
        for(int i = 0; i < drawables.size(); i++){
            LinearLayout linearLayout = new LinearLayout(_context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Android's setPadding takes pixels, so these padding values do not scale with screen
            // density.
            linearLayout.setPadding(0,5,0,5);
            ImageView drawableImageView = new ImageView(_context);
            drawableImageView.setImageDrawable(drawables.get(i));
            // The width of 1 leaves the row's space to the weights, which give about 16% to the
            // icon and 84% to the text.
            LinearLayout.LayoutParams drawableImageViewParams = new LinearLayout.LayoutParams(1,ViewGroup.LayoutParams.WRAP_CONTENT,0.16F);
            drawableImageView.setAdjustViewBounds(true);
            drawableImageView.setLayoutParams(drawableImageViewParams);
            drawableImageView.setPadding(10,0,10,0);
            linearLayout.addView(drawableImageView);
            TextView stringTV = new TextView(_context);
            stringTV.setText(recStrings.get(i));
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(1,ViewGroup.LayoutParams.MATCH_PARENT,0.84F);
            stringTV.setLayoutParams(tvParams);
            stringTV.setGravity(Gravity.CENTER_VERTICAL);
            stringTV.setTextSize(15F);
            linearLayout.addView(stringTV);
            recViews.add(linearLayout);
        }
        return recViews;
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Uses the keys with the "_tomorrow" suffix when the given time falls after the forecast day.
     * If either value is still absent after any fallback, it throws IOException.
     */
    public Calendar[] getSafeTimes(Calendar only_time) throws IOException, TimeManager.TimeZoneNotSetException {

            String day = "";
            if(TimeManager.isDayAfterForecast(only_time)){
                day = "_tomorrow";
            }
            String safeAfter = getSharedPreferences().getString(getResources().getString(R.string.UVLens_safe_after)+day,null);
            String safeBefore = getSharedPreferences().getString(getResources().getString(R.string.UVLens_safe_before)+day,null);

            // If either of tomorrow's values is missing, both are replaced with today's pair, so
            // the two values always come from the same day.
            if(day.equals("_tomorrow") && (safeBefore == null || safeAfter == null)){
                safeAfter = getSharedPreferences().getString(getResources().getString(R.string.UVLens_safe_after),null);
                safeBefore = getSharedPreferences().getString(getResources().getString(R.string.UVLens_safe_before),null);
            }

            if(safeAfter == null || safeBefore == null){
                throw new IOException("Error while retrieving safe before and after times, times do not exist");
            }

            Calendar safeAfterCal = TimeManager.convertStampToCalendar(safeAfter);
            Calendar safeBeforeCal = TimeManager.convertStampToCalendar(safeBefore);

            // The array holds before then after, the reverse of the reading order; getTimeWarnings
            // relies on index 0 being safe-before.
            return new Calendar[]{safeBeforeCal, safeAfterCal};
    }

    public SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getSkinType() {
        return getSharedPreferences().getInt("skinType", 0);
    }

    /**
     * Returns 13 consecutive hours starting at timeOffset, with 13 as the value for any missing
     * hour. For example, offset 6 reads hours 6 through 18.
     */
    public float[] getStoredForecast(int timeOffset){
        float[] forecast = new float[13];
        for(int i = 0; i < 13; i++){
            forecast[i] = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_forecast_array)+(i+timeOffset),13);
        }
        return forecast;
    }

    /**
     * With an active dial showing an offset other than the current one, this returns a {high, low}
     * pair for tomorrow or for today; otherwise it returns a one-element {current temperature}.
     * Callers can tell the two kinds apart by array length.
     */
    public float[] getTemperature(){
        float[] temperatureStored = null;
        if(_uvDialFragment != null && _uvDialFragment.isActive()){
            if(TimeManager.getDialOffset(TimeManager.getUTCTime()) != _uvDialFragment.getTimeOffset()){
                if(_uvDialFragment.getTimeOffset() == UVDialFragment.OFFSET_TOMORROW){
                    float high = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_weather_forecast_high)+"_tomorrow", -9999F);
                    float low = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_weather_forecast_low)+"_tomorrow", -9999F);
                    temperatureStored = new float[]{high, low};
                }else{
                    float high = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_weather_forecast_high), -9999F);
                    float low = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_weather_forecast_low), -9999F);
                    temperatureStored = new float[]{high, low};
                }
            }
        }

        if(temperatureStored == null){
            float temp = getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_weather_temperature), -9999F);
            temperatureStored = new float[]{temp};
        }

        // The value -9999 marks an absent entry, and a missing value in either array shape makes
        // the method return null.
        if(temperatureStored[0] == -9999F || (temperatureStored.length == 2 && temperatureStored[1] == -9999F)){
            return null;
        }else{
            return temperatureStored;
        }
    }

    /**
     * Returns either one "no worries" string or two formatted times, before then after. On a
     * missing time zone or missing safe times, it logs and returns two empty strings.
     */
    public String[] getTimeWarnings(){
        try {
            Calendar time = TimeManager.getUTCTime();
            if(_uvDialFragment != null && _uvDialFragment.isActive()){
                // An active dial's offset replaces the current UTC time, so the warnings follow
                // the day the dial is showing.
                time = TimeManager.getCalendarForOffset(_uvDialFragment.getTimeOffset());
            }
            Calendar[] safeTimes = getSafeTimes(time);
            if(TimeManager.checkSafeForToday(safeTimes[0], safeTimes[1], time)){
                return new String[]{getResources().getString(R.string.UVLens_no_worries)};
            }else{
                return new String[]{TimeManager.formatTime(safeTimes[0]), TimeManager.formatTime(safeTimes[1])};
            }
        } catch (TimeManager.TimeZoneNotSetException e) {
            Log.e("UVDataManager", "Non-Fatal: tried to get forecast from local storage and determine if night mode before setting time zone", e);
            return new String[]{"",""};
        } catch (IOException e) {
            Log.e("UVDataManager", "Non-Fatal: safe before/after times don't exist in local storage!", e);
            return new String[]{"",""};
        }
    }

    /**
     * The icon code comes from the current weather, or, when an active dial shows another offset,
     * from tomorrow's day forecast, the night forecast or today's day forecast. Note that the
     * night key has no "_tomorrow" suffix. The default code is "32".
     */
    public Drawable getWeatherIcon(){
        String iconCodeStored = getSharedPreferences().getString(getResources().getString(R.string.UVLens_weather_icon), "32");
        if(_uvDialFragment != null && _uvDialFragment.isActive()){
            if(TimeManager.getDialOffset(TimeManager.getUTCTime()) != _uvDialFragment.getTimeOffset()){
                if(_uvDialFragment.getTimeOffset() == UVDialFragment.OFFSET_TOMORROW){
                    iconCodeStored = getSharedPreferences().getString(getResources().getString(R.string.UVLens_weather_forecast_icon_day)+"_tomorrow", "32");
                }else if(_uvDialFragment.getTimeOffset() == UVDialFragment.OFFSET_NIGHT){
                    iconCodeStored = getSharedPreferences().getString(getResources().getString(R.string.UVLens_weather_forecast_icon_night), "32");
                }else {
                    iconCodeStored = getSharedPreferences().getString(getResources().getString(R.string.UVLens_weather_forecast_icon_day), "32");
                }
            }
        }


        // The codes 50 through 53 are all mapped to "32" before the lookup.
        if(iconCodeStored.equals("50") || iconCodeStored.equals("51") || iconCodeStored.equals("52") || iconCodeStored.equals("53")){
            iconCodeStored = "32";
        }

        // The drawable is looked up by the name "weather_" plus the code, so every code that can
        // be stored needs a drawable with that name. getIdentifier returns 0 when the name is not
        // found.
        int resourceID = getResources().getIdentifier("weather_"+iconCodeStored, "drawable", getContext().getPackageName());
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resourceID, null);
        return drawable;
    }

    public int getWeatherState(){
        return getSharedPreferences().getInt(getResources().getString(R.string.UVLens_weather_status), WEATHER_NOT_STARTED);
    }

    /**
     * Runs only when a last-updated stamp exists. In that case it loads the UTC offset and
     * forecast time into TimeManager before redrawing the dial, so the redraw sees them. Forecast
     * and live requests are always started.
     */
    public void initData() {
        String lastForecast = getSharedPreferences().getString(getResources().getString(R.string.UVLens_last_updated), null);
        if(lastForecast != null){
            int offset;
            try{
                // If the offset was saved as a float, getInt throws ClassCastException. The float
                // is then read, truncated (5.5 becomes 5) and written back as an int so later
                // reads succeed; -1 is used when no offset is stored.
                offset = getSharedPreferences().getInt(getResources().getString(R.string.UVLens_utc_offset), -1);
            }catch(ClassCastException e){
                offset = (int) getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_utc_offset), -1);
                getSharedPreferences().edit().putInt(getResources().getString(R.string.UVLens_utc_offset), offset).apply();
            }
            TimeManager.setUTCOffset(offset);
            TimeManager.setForecastTime(TimeManager.convertStampToCalendar(lastForecast));
            refreshDialFromStoredData();
        }
        callAPIForForecast();
        callAPIForLive();
    }


    /**
     * This acts only after stop. Live data is requested at once, while the forecast waits for the
     * next run.
     */
    public void resume() {
        if(!updating){
            callAPIForLive();
            // A setter may have posted the runnable while stopped, so only one copy is kept.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, refreshRate);
            updating = true;
        }
    }

    /**
     * The timer is restarted, so the next run comes a full refreshRate after this call. The UTC
     * offset loaded is the one already in the store, read with the same float fallback as
     * initData.
     */
    public void setLocation(float latitude, float longitude){

        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, (long) refreshRate);

        storeLocation(latitude,longitude);
        int offset;
        try{
            offset = getSharedPreferences().getInt(getResources().getString(R.string.UVLens_utc_offset), -1);
        }catch(ClassCastException e){
            offset = (int) getSharedPreferences().getFloat(getResources().getString(R.string.UVLens_utc_offset), -1);
            getSharedPreferences().edit().putInt(getResources().getString(R.string.UVLens_utc_offset), offset).apply();
        }
        TimeManager.setUTCOffset(offset);
        callAPIForLive();
        callAPIForForecast();

    }

    /**
     * Writes premium and get_live together, and commit saves them synchronously before returning.
     */
    public void setPremiumMode(boolean premiumMode){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("premium", premiumMode);
        editor.putBoolean("get_live", premiumMode);
        editor.commit();
    }

    /**
     * The pending run is replaced, so the new rate applies straight away. For example, 60000 puts
     * the next run one minute after this call. This also posts after stop, while updating stays
     * false.
     */
    public void setRefreshRate(int refreshRate){
        this.refreshRate = refreshRate;
        handler.removeCallbacks(runnable);
        callAPIForLive();
        handler.postDelayed(runnable, this.refreshRate);
    }

    public void setShowUVIndex(boolean showUVIndex) {
        this.showUVIndex = showUVIndex;
    }

    /**
     * The skin type is committed synchronously before the forecast request, so the store already
     * holds the new value when that request starts.
     */
    public void setSkinType(int skinType){
        handler.removeCallbacks(runnable);
        callAPIForLive();
        handler.postDelayed(runnable, refreshRate);

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("skinType", skinType);
        editor.commit();
        callAPIForForecast();
    }

    /**
     * Only sets the request manager's updatesEnabled flag; nothing else in this class reads it.
     */
    public void setUpdateWeather(boolean update){
        apiRequestManager.updatesEnabled = update;
    }

    /**
     * Cancels the pending run only and does not affect requests that were already started.
     */
    public void stop(){
        handler.removeCallbacks(runnable);
        updating = false;
    }

    /**
     * Sets get_live to true whatever the premium flag is, unlike setPremiumMode, which sets the
     * two together.
     */
    public void storeLocation(float latitude, float longitude){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("get_live", true);
        editor.putFloat("latitude", latitude);
        editor.putFloat("longitude", longitude);
        editor.commit();
    }

}
