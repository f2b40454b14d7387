package com.quanoro.uvlensuicomponents.HelperClasses;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.quanoro.uvlensuicomponents.R;

import java.util.ArrayList;

/**
 * Maps a UV value onto six bands: [0, 0.5), [0.5, 3), [3, 6), [6, 8), [8, 11) and 11 and up. Each
 * lower bound is inclusive and each upper bound exclusive, so 3.0 counts as moderate and 2.99 as
 * low. The methods that take a band must keep these thresholds in step.
 */
public class UVInterpreter {
    public static Drawable getUVBackground(float currentUV, Resources resources){
        //This method will return the drawable for the background, given the current UV level

        int background_id = 0;

        //Logic to determine what background to return
        if(currentUV >= 0 && currentUV < 0.5){
            //No UV
            background_id = R.drawable.background_no_uv;
        }else if(currentUV >= 0.5 && currentUV < 3){
            //Low UV
            background_id = R.drawable.background_low_uv;
        }else if(currentUV >= 3 && currentUV < 6){
            //Moderate UV
            background_id = R.drawable.background_moderate_uv;
        }else if(currentUV >= 6 && currentUV < 8){
            //High UV
            background_id = R.drawable.background_high_uv;
        }else if(currentUV >= 8 && currentUV < 11){
            //Very high UV
            background_id = R.drawable.background_veryhigh_uv;
        }else if(currentUV >= 11){
            //Extreme UV
            background_id = R.drawable.background_extreme_uv;
        }else{
            // Negative values and NaN fail every comparison above and land here, so they share the
            // no-UV background.
            background_id = R.drawable.background_no_uv;
        }


        //Return the background
        return ResourcesCompat.getDrawable(resources,background_id,null);

    }

    public static int getUVColor(float currentUV, Resources resources){
        //This method will return the color for the UV text, given the current UV level

        int color_id = 0;

        //Logic to determine what color to return
        if(currentUV >= 0 && currentUV < 0.5){
            //No UV
            color_id = R.color.uvDialNo;
        }else if(currentUV >= 0.5 && currentUV < 3){
            //Low UV
            color_id = R.color.uvDialLow;
        }else if(currentUV >= 3 && currentUV < 6){
            //Moderate UV
            color_id = R.color.uvDialMedium;
        }else if(currentUV >= 6 && currentUV < 8){
            //High UV
            color_id = R.color.uvDialHigh;
        }else if(currentUV >= 8 && currentUV < 11){
            //Very high UV
            color_id = R.color.uvDialVHigh;
        }else if(currentUV >= 11){
            //Extreme UV
            color_id = R.color.uvDialExtreme;
        }else{
            // Out-of-range input, meaning negative values or NaN, gets plain white instead of a
            // resource color.
            return Color.WHITE;
        }

        //Return the color
        return ResourcesCompat.getColor(resources,color_id,null);

    }

    public static String getUVLevel(float currentUV, Resources resources){
        //This method will return the name of the UV level, given the current UV level

        int color_id = 0;

        //Logic to determine what string to return
        if(currentUV >= 0 && currentUV < 0.5){
            //No UV
            color_id = R.string.UVLens_uv_no;
        }else if(currentUV >= 0.5 && currentUV < 3){
            //Low UV
            color_id = R.string.UVLens_uv_low;
        }else if(currentUV >= 3 && currentUV < 6){
            //Moderate UV
            color_id = R.string.UVLens_uv_mod;
        }else if(currentUV >= 6 && currentUV < 8){
            //High UV
            color_id = R.string.UVLens_uv_high;
        }else if(currentUV >= 8 && currentUV < 11){
            //Very high UV
            color_id = R.string.UVLens_uv_veryhigh;
        }else if(currentUV >= 11){
            //Extreme UV
            color_id = R.string.UVLens_uv_ext;
        }else{
            // This literal is returned as it stands and is not taken from the string resources.
            return "Error";
        }

        //Return the string
        return resources.getString(color_id);

    }

    public static Drawable getUVFlames(float currentUV, Resources resources){
        //This method will return the drawable for the flames, given the current UV level

        int flames_id = 0;

        //Logic to determine what flames to return
        if(currentUV >= 0 && currentUV < 0.5){
            //No UV
            flames_id = R.drawable.flames_none;
        }else if(currentUV >= 0.5 && currentUV < 3){
            //Low UV
            flames_id = R.drawable.flames_low;
        }else if(currentUV >= 3 && currentUV < 6){
            //Moderate UV
            flames_id = R.drawable.flames_moderate;
        }else if(currentUV >= 6 && currentUV < 8){
            //High UV
            flames_id = R.drawable.flames_high;
        }else if(currentUV >= 8 && currentUV < 11){
            //Very high UV
            flames_id = R.drawable.flames_veryhigh;
        }else if(currentUV >= 11){
            //Extreme UV
            flames_id = R.drawable.flames_extreme;
        }else{
            // Negative values and NaN show the same flames as no UV.
            flames_id = R.drawable.flames_none;
        }


        //Return the flames
        return ResourcesCompat.getDrawable(resources,flames_id,null);
    }

    public static int getUVFlamesCount(float currentUV){
        int count = 0;

        // 0.5 is the first reading that earns a flame, matching the no-UV band used elsewhere.
        if(currentUV >= 0 && currentUV < 0.5){
            //No UV
            count = 0;
        }else if(currentUV >= 0.5 && currentUV < 3){
            //Low UV
            count = 1;
        }else if(currentUV >= 3 && currentUV < 6){
            //Moderate UV
            count = 2;
        }else if(currentUV >= 6 && currentUV < 8){
            //High UV
            count = 3;
        }else if(currentUV >= 8 && currentUV < 11){
            //Very high UV
            count = 4;
        }else if(currentUV >= 11){
            //Extreme UV
            count = 5;
        }else{
            //Broken
            count = 0;
        }


        //Return the count
        return count;
    }

    public static ArrayList<Drawable> getProtectionIcons(float currentUV, Resources resources){

        ArrayList<Drawable> array = new ArrayList<>();
        // Below 3 no protection applies, so the list is empty. NaN fails every branch and also
        // returns an empty list.
        if(currentUV < 3){
            return array;
        }else if(currentUV >= 3 && currentUV < 6){
            //Sunscreen
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.cream,null));
        }else if(currentUV >= 6 && currentUV < 8){
            //Sunscreen, Glasses, Hat, Shirt
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.cream,null));
            // From 6 the list grows from one item to four. The order here must match
            // getProtectionStrings so icons line up with their labels.
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.glasses,null));
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.hat,null));
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.shirt,null));
        }else if(currentUV >= 8){
            //Sunscreen, Glasses, Hat, Shirt, Shade
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.cream,null));
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.glasses,null));
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.hat,null));
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.shirt,null));
            // Shade is added only from 8 up. There is no separate extreme step, so 11 and above
            // give the same five items.
            array.add(ResourcesCompat.getDrawable(resources,R.drawable.umbrella,null));
        }
        return array;

    }

    /**
     * Uses the same thresholds and item order as getProtectionIcons, so index i here labels icon i
     * there.
     */
    public static ArrayList<String> getProtectionStrings(float currentUV, Resources resources){
        ArrayList<String> array = new ArrayList<>();
        if(currentUV < 3){
            return array;
        }else if(currentUV >= 3 && currentUV < 6){
            //Sunscreen
            array.add(resources.getString(R.string.UVLens_sunscreen));
        }else if(currentUV >= 6 && currentUV < 8){
            //Sunscreen, Glasses, Hat, Shirt
            array.add(resources.getString(R.string.UVLens_sunscreen));
            array.add(resources.getString(R.string.UVLens_sunglasses));
            array.add(resources.getString(R.string.UVLens_hat));
            array.add(resources.getString(R.string.UVLens_clothing));
        }else if(currentUV >= 8){
            //Sunscreen, Glasses, Hat, Shirt, Shade
            array.add(resources.getString(R.string.UVLens_sunscreen));
            array.add(resources.getString(R.string.UVLens_sunglasses));
            array.add(resources.getString(R.string.UVLens_hat));
            array.add(resources.getString(R.string.UVLens_clothing));
            array.add(resources.getString(R.string.UVLens_shade));
        }
        return array;
    }

    /**
     * Uses the same thresholds as getProtectionIcons: 3, 6 and 8.
     */
    public static int getHowManyIconsToDisplay(float currentUV){
        int icons;
        if(currentUV < 3){
            icons = 0;
        }else if(currentUV >= 3 && currentUV < 6){
            //Sunscreen
            icons = 1;
        }else if(currentUV >= 6 && currentUV < 8){
            //Sunscreen, Glasses, Hat, Shirt
            icons = 4;
        }else if(currentUV >= 8){
            //Sunscreen, Glasses, Hat, Shirt, Shade
            icons = 5;
        }else{
            //Nothing happens
            icons = 0;
        }
        return icons;
    }

    /**
     * Estimates the UV value at a fractional position by blending linearly between the forecasts
     * stored at the two neighbouring whole positions. Each position is stored under the forecast
     * array string with the integer appended.
     */
    public static float getInterpolatedUV(float now, SharedPreferences preferences, Resources resources){

        float diff = now % 1;//Remember this is going to return what's after the decimal point

        //Get the closest integers
        int floor = (int) Math.floor(now);
        // When now is a whole number, floor and ceiling are equal and diff is 0, so the stored
        // value at that position comes back unchanged.
        int ceiling  = (int) Math.ceil(now);

        //Get the UV at the closest integer values
        float floorUV = preferences.getFloat(resources.getString(R.string.UVLens_forecast_array)+ floor,13);
        // A missing key reads as 13, so a missing neighbour pulls the result toward 13 instead of
        // failing.
        float ceilingUV = preferences.getFloat(resources.getString(R.string.UVLens_forecast_array)+ ceiling,13);

        // Example: now = 2.25, stored values 4 at "…2" and 8 at "…3" give 4 + 0.25 * (8 - 4) = 5.
        float decimal = diff*(ceilingUV - floorUV);

        return floorUV + (decimal);

    }
}
