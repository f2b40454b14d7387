package spark64.uvlensandroidapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.google.android.libraries.places.compat.ui.StandInPlaceSearchActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Shared steps of the tests: waiting for background work and finding views by their text. */
public final class TestSupport {
    private TestSupport() {}

    /** Port of the UV server replacement; uvlens.api points the app at it from the start. */
    public static final int PORT = freePort();

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("uvlens.api", "http://127.0.0.1:" + socket.getLocalPort());
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One of the server's answers, as the app would fetch it. */
    public static JSONObject get(String pathAndQuery) throws Exception {
        return getFrom(System.getProperty("uvlens.api"), pathAndQuery);
    }

    public static JSONObject getFrom(String base, String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** A longitude whose whole-hour time zone has local time between 12:00 and 13:00 now. */
    public static float noonLongitude() {
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        return offset * 15f;
    }

    /** A returning user: setup done and a stored place, in the app's and the dial's settings. */
    public static void storeLocation(Context context, String name, float latitude, float longitude) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SetupDone", true)
                .putInt("uvlens_version_code", 200038)
                .putString("location", name).putFloat("latitude", latitude)
                .putFloat("longitude", longitude).commit();
        context.getSharedPreferences("uvLens_data_store", Context.MODE_PRIVATE).edit()
                .putFloat("latitude", latitude).putFloat("longitude", longitude).commit();
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition never held");
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at this place, taken now. */
    public static android.location.Location fix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** What every Geocoder answers for every place under FixedGeocoder: the given address, or none. */
    public static void geocodeTo(String locality, String country, String countryCode) {
        FixedGeocoder.addresses.clear();
        if (locality != null || country != null) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(locality);
            address.setCountryName(country);
            address.setCountryCode(countryCode);
            FixedGeocoder.addresses.add(address);
        }
    }

    /** Geocoder whose answer the test sets with geocodeTo, for every instance the app makes. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        static final List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<>(addresses);
        }
    }

    /**
     * Robolectric's own ViewAnimator shadow keeps the shown page apart from the framework's, so
     * adding and removing pages does not move it as on a device; this one keeps the framework's.
     */
    @Implements(android.widget.ViewAnimator.class)
    public static class RealViewAnimator extends org.robolectric.shadows.ShadowViewGroup {
    }

    /** The first field under root with the given hint. */
    public static View withHint(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withHint(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Answers the place picker as a user does: the screen that the picker's Intent opens, a typed
     * place and coordinates, its button; the screen's result goes back to the activity.
     */
    public static void pickPlace(Activity activity, ShadowActivity.IntentForResult picker,
                                 String name, String latitude, String longitude) {
        ResolveInfo answers = activity.getPackageManager().resolveActivity(picker.intent, 0);
        assertEquals(StandInPlaceSearchActivity.class.getName(), answers.activityInfo.name);
        StandInPlaceSearchActivity screen = Robolectric.buildActivity(
                StandInPlaceSearchActivity.class, new Intent(picker.intent)).setup().get();
        View form = screen.getWindow().getDecorView();
        ((EditText) withHint(form, "Place")).setText(name);
        ((EditText) withHint(form, "Latitude")).setText(latitude);
        ((EditText) withHint(form, "Longitude")).setText(longitude);
        withText(form, "Select").performClick();
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(picker.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The first shown view under root whose text is the given text. */
    public static View withText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())
                && root.isShown())
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
