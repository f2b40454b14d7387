// Stand-in for the Places compat library's PlaceAutocomplete. The picker is an Intent that
// StandInPlaceSearchActivity answers; it returns the place in the extras EXTRA_NAME (a String)
// and EXTRA_LAT_LNG (a LatLng).
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocomplete {
    public static final String ACTION = "com.google.android.libraries.places.compat.ui.PICK_PLACE";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_LAT_LNG = "latLng";
    public static final String EXTRA_STATUS = "status";
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static Place getPlace(Context context, Intent data) {
        // Only the name and coordinates are read from the extras, and the context is unused; the
        // library's Place carries more, such as an id and an address.
        final String name = data.getStringExtra(EXTRA_NAME);
        final LatLng latLng = data.getParcelableExtra(EXTRA_LAT_LNG);
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context context, Intent data) {
        Status status = data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.ERROR);
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws and ignores the activity.
            return new Intent(ACTION).putExtra("mode", mode);
        }
    }
}
