/*
 * Converts between UTC instants, a device-local wall clock and positions on a twelve-hour dial,
 * all measured against a shared forecast time. Two static fields hold state for every caller: the
 * forecast instant, which starts as the class-load time until setForecastTime replaces it, and a
 * millisecond UTC offset that stays -1 until setUTCOffset is called. Methods needing local time go
 * through convertUTCToLocal, which throws TimeZoneNotSetException while the offset is unset, so
 * setUTCOffset must come first; getBackgroundState and checkSafeForToday catch it and fall back.
 * Dial angles become minutes from the forecast, rounded to ten minutes, then hour indexes or
 * stamps.
 */
package com.quanoro.uvlensuicomponents.HelperClasses;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeManager {

    /**
     * Returned by getBackgroundState only when no UTC offset has been set.
     */
    public static final int BACKGROUND_ERROR = -1;
    public static final int BACKGROUND_DAWN = 1;
    public static final int BACKGROUND_DAY = 2;
    public static final int BACKGROUND_DUSK = 3;
    public static final int BACKGROUND_NIGHT = 4;

    /**
     * Milliseconds added to UTC to get local time; -1 means the offset has not been set yet.
     */
    private static int _utcOffset = -1;
    private static Calendar _forecastTime = getUTCTime();

    /**
     * Copies the instant into a fresh UTC calendar before adding hours, so baseTime is never
     * changed.
     */
    public static Calendar addOffset(Calendar baseTime, int offset){
        Calendar returnTime = getUTCTime();
        returnTime.setTimeInMillis(baseTime.getTimeInMillis());
        returnTime.add(Calendar.HOUR, offset);
        return returnTime;
    }
    /**
     * While it is local night and the forecast is from the same local day, a daytime thumb counts
     * as safe; after the day has rolled over, a daytime zero time does. Otherwise the thumb must
     * be earlier than the zero time, which is also the only test when no offset is set.
     */
    public static boolean checkSafeForToday(Calendar zeroTime, Calendar thumbTime, Calendar currentTime){
        try {
            if(isNightMode(currentTime) && !isDayAfterForecast(currentTime) && !isNightMode(thumbTime)){
                return true;
            } else if((isNightMode(currentTime) && isDayAfterForecast(currentTime) && !isNightMode(zeroTime))){
                return true;
            }
        } catch (TimeZoneNotSetException e) {
            return thumbTime.before(zeroTime);
        }
        return thumbTime.before(zeroTime);

    }

    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    public static float convertAngleToDecimalIndex(float angle){
        float decimalTime;
        //adjust angle
        Calendar currentTime = convertAngleToTime(angle);
        currentTime = toNearestTenMinutes(currentTime);
        //caluclate time difference
        long millisDifference = currentTime.getTimeInMillis() - _forecastTime.getTimeInMillis();
        //divide difference by one hour in milliseconds to get difference in hours
        decimalTime = millisDifference / 3600000f;
        return decimalTime;
    }

    private static Calendar convertAngleToTime(float angle){

        // Two minutes per degree, with 270 degrees as the forecast time. Angle 0 gives 540 minutes
        // (nine hours later). Above 270 the Java remainder goes negative, so 300 gives -60
        // minutes, a time before the forecast.
        float rotationValue = ((270f + (-angle)) % 360f) / 360f * 720f;
        rotationValue = Math.round(rotationValue);
        Calendar returnCal = Calendar.getInstance();
        returnCal.setTimeInMillis(_forecastTime.getTimeInMillis());
        returnCal.add(Calendar.MINUTE, (int)rotationValue);
        return returnCal;
    }

    /**
     * Fields are read in the calendar's own zone and zero-padded to yyyy-MM-ddTHH:mm:ss.
     */
    public static String convertCalendarToStamp(Calendar cal){
        StringBuilder stamp = new StringBuilder();
        stamp.append(cal.get(Calendar.YEAR));
        stamp.append("-");
        if(cal.get(Calendar.MONTH) + 1 < 10){
            stamp.append("0");
        }
        stamp.append(cal.get(Calendar.MONTH) + 1);
        stamp.append("-");
        if(cal.get(Calendar.DAY_OF_MONTH) < 10){
            stamp.append("0");
        }
        stamp.append(cal.get(Calendar.DAY_OF_MONTH));
        stamp.append("T");
        if(cal.get(Calendar.HOUR_OF_DAY) < 10){
            stamp.append("0");
        }
        stamp.append(cal.get(Calendar.HOUR_OF_DAY));
        stamp.append(":");
        if(cal.get(Calendar.MINUTE) < 10){
            stamp.append("0");
        }
        stamp.append(cal.get(Calendar.MINUTE));
        stamp.append(":");
        if(cal.get(Calendar.SECOND) < 10){
            stamp.append("0");
        }
        stamp.append(cal.get(Calendar.SECOND));
        return stamp.toString();
    }

    public static Calendar convertStampToCalendar(String stamp){
        Calendar timeFromStamp = getUTCTime(); //cal to hold time and return
        String[] stampSlice; //temp array to hold string parts of time
        String[] timeSlice; //temp array to hold string parts of time

        //convert date
        String dateStr = stamp.split("T")[0]; //slice the date from stamp
        stampSlice = dateStr.split("-");
        // A date with no dashes is split on colons instead.
        if(stampSlice.length == 1){
            stampSlice =dateStr.split(":");
        }
        //convert time
        String timeStr = stamp.split("T")[1]; //slice time from stamp
        timeSlice = timeStr.split(":");

        // The time part needs at least three colon-separated pieces, or this index throws. A third
        // piece of "PM" moves the hour to 24-hour form: "3" becomes 15 and "12" stays 12.
        if("PM".equals(timeSlice[2])){
            timeSlice[0] = Integer.toString(Integer.parseInt(timeSlice[0]) % 12 + 12);
        }
        if("24".equals(timeSlice[0])){
            timeSlice[0] = "0";
        }

        // Fields are set on a UTC calendar, so the stamp is read as UTC.
        timeFromStamp.set(Calendar.YEAR, Integer.parseInt(stampSlice[0]));
        timeFromStamp.set(Calendar.MONTH, (Integer.parseInt(stampSlice[1])-1));
        timeFromStamp.set(Calendar.DAY_OF_MONTH, Integer.parseInt(stampSlice[2]));
        timeFromStamp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlice[0]));
        timeFromStamp.set(Calendar.MINUTE, Integer.parseInt(timeSlice[1]));
        timeFromStamp.set(Calendar.SECOND, 0);

        return timeFromStamp;
    }

    private static Calendar convertUTCToLocal(Calendar utc) throws TimeZoneNotSetException {
        if(_utcOffset==-1){
            throw new TimeZoneNotSetException("Attempted to retrieve local time before setting it");
        }
        //adjust to local time by adding UTC offset
        Calendar localCal = getUTCTime();
        localCal.setTimeInMillis(utc.getTimeInMillis());
        localCal.add(Calendar.MILLISECOND, _utcOffset);

        return localCal;
    }

    public static String formatTime(Calendar utcHour) throws TimeZoneNotSetException {
        Calendar localCal = convertUTCToLocal(utcHour);
        int minute = localCal.get(Calendar.MINUTE);
        String minString = Integer.toString(minute);
        int hour = localCal.get(Calendar.HOUR);
        // HOUR runs 0 to 11, so midnight and noon show as 12, as in "12:05AM".
        if(hour == 0) hour = 12;
        if(minute<10) {
            minString = "0" + minString;
        }
        return Integer.toString(hour) + ":" + minString + getAmPm(localCal);
    }

    private static String getAmPm(Calendar time){
        String s;
        // AM_PM is 0 for Calendar.AM.
        if(time.get(Calendar.AM_PM) == 0){
            s = "AM";
        }
        else{
            s = "PM";
        }
        return s;
    }

    public static double getAngleForTime(Calendar utcTime) throws TimeZoneNotSetException {
        Calendar localCal = convertUTCToLocal(utcTime);
        int minute = localCal.get(Calendar.MINUTE);
        int hour = localCal.get(Calendar.HOUR);
        int time = hour * 60 + minute;

        // The twelve-hour dial runs clockwise from the top, so 3:00 (180 minutes) is 90 degrees.
        float angle = (float)time / 720f * 360f;

        float offset;
        // Turns clockwise-from-top degrees into counter-clockwise-from-three-o'clock, kept in
        // (-180, 180]: 3:00 gives 0, 6:00 gives -90, 9:00 gives 180 degrees, returned in radians.
        if(angle >= 270 && angle <= 360){
            offset = 450;
        }
        else{
            offset = 90;
        }

        double radAngle = (offset - angle) * Math.PI / 180 ;

        return radAngle;
    }

    public static int getBackgroundState(Calendar currentTime){
        Calendar currentLocal = getUTCTime();
        currentLocal.setTimeInMillis(currentTime.getTimeInMillis());
        try {
            currentLocal = convertUTCToLocal(currentLocal);
        } catch (TimeZoneNotSetException e) {
            return BACKGROUND_ERROR;
        }

        float decimalTime = currentLocal.get(Calendar.HOUR_OF_DAY) + currentLocal.get(Calendar.MINUTE)/60f;

        // Exactly 18:00 falls through to day and exactly 20:00 is dusk; night covers after 20:00
        // up to 04:00.
        if(decimalTime > 18 && decimalTime <= 20){
            return BACKGROUND_DUSK;
        }
        else if(decimalTime > 20 || decimalTime < 4){
            return BACKGROUND_NIGHT;
        }
        else if(decimalTime >= 4 && decimalTime < 6){
            return BACKGROUND_DAWN;
        }
        else{
            return BACKGROUND_DAY;
        }
    }

    public static Calendar getCalendarForOffset(int indexOffset){
        int timeDifInHours;

        Calendar workingCal = getUTCTime();
        timeDifInHours = getDialOffset(workingCal);

        // The current time is returned only when the index matches the current twelve-hour block;
        // e.g. fourteen hours after the forecast the block is 12, while index 5 yields forecast
        // plus five hours.
        if(indexOffset == timeDifInHours) {
           return workingCal;
        }
        else {
            workingCal = _forecastTime;
            return addOffset(workingCal, indexOffset);
        }
    }

    public static float getDecimalIndex() throws TimeZoneNotSetException {
        float decimalIndex;
        Calendar localTime = getLocalTime();
        //map the hour of day to its dial index
        int[] offsetArray = new int[]{18,19,20,21,22,23,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17};
        int arrayIndex = localTime.get(Calendar.HOUR_OF_DAY);
        decimalIndex = offsetArray[arrayIndex];
        decimalIndex += localTime.get(Calendar.MINUTE) / 60f; //get fraction of the hour that has passed
        return decimalIndex;
    }

    private static Calendar getDeviceTime(){
        return Calendar.getInstance();
    }

    public static int getDialOffset(Calendar workingCal){
        int timeDifInHours;
        timeDifInHours = (int)((workingCal.getTimeInMillis() - _forecastTime.getTimeInMillis()) / 3600000);
        // Division already truncated toward zero, and subtracting the remainder keeps it that way:
        // 27 hours gives 24, -5 gives 0 and -15 gives -12.
        timeDifInHours = timeDifInHours - timeDifInHours % 12; //round to a multiple of 12 hours
        return timeDifInHours;
    }

    private static Calendar getLocalTime() throws TimeZoneNotSetException {
        if(_utcOffset==-1){
            throw new TimeZoneNotSetException("Attempted to retrieve local time before setting it");
        }
        return convertUTCToLocal(getUTCTime());
    }

    public static Calendar getThumbTime(float angle) {
        Calendar currentTime = convertAngleToTime(angle);
        currentTime = toNearestTenMinutes(currentTime);
        return currentTime;
    }

    public static Calendar getUTCTime(){
        Calendar cal = getDeviceTime();
        // Only the zone changes; the instant is still the device's current time, now read as UTC
        // fields.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return cal;
    }


    public static boolean isDayAfterForecast(Calendar currentTime) throws TimeZoneNotSetException {
        Calendar ct = convertUTCToLocal(currentTime);
        Calendar ft = convertUTCToLocal(_forecastTime);
        // Only day-of-year is compared, so any differing local day counts, not just the next one.
        return ct.get(Calendar.DAY_OF_YEAR)!=ft.get(Calendar.DAY_OF_YEAR);

    }

    public static boolean isForecastOutOfDate() {
        if (_forecastTime == null) {
            return true;
        }
        else {
            Calendar currentTime = getUTCTime();
            // Out of date once the forecast is more than 24 hours old, or when none is stored.
            currentTime.add(Calendar.HOUR, -24);
            return currentTime.after(_forecastTime);
        }
    }

    public static boolean isNightMode(Calendar currentTime) throws TimeZoneNotSetException {
        Calendar currentLocal = convertUTCToLocal(currentTime);
        // Night is local 18:00 up to but not including 06:00.
        if(currentLocal.get(Calendar.HOUR_OF_DAY) >= 18 || currentLocal.get(Calendar.HOUR_OF_DAY) < 6 ){
            return true;
        }
        else{
            return false;
        }
    }

    public static void setForecastTime(Calendar forecastTime) {
        // The caller's calendar object itself is kept, so later changes to it move the forecast
        // for every method.
        _forecastTime = forecastTime;
        forecastTime.getTimeInMillis();
    }

    public static void setUTCOffset(int newOffset){
        // Passing -1 puts the class back into the unset state.
        _utcOffset = newOffset;
    }

    /**
     * Changes and returns the same calendar; minutes ending in 5 to 9 round up, so 14:57 becomes
     * 15:00 through lenient rollover, while 14:54 becomes 14:50. Milliseconds are left as they
     * are.
     */
    private static Calendar toNearestTenMinutes(Calendar input){
        input.set(Calendar.SECOND,0);
        int min = input.get(Calendar.MINUTE);
        int topHalf = (min % 10 >= 5) ? 10 : 0;
        min = min - (min % 10) + topHalf;
        input.set(Calendar.MINUTE, min);
        return input;
    }

    /**
     * Checked exception thrown when local time is requested before setUTCOffset.
     */
    public static class TimeZoneNotSetException extends Exception {

        public TimeZoneNotSetException(){

        }
        public TimeZoneNotSetException(String message){
            super(message);
        }

    }
}
