// Stand-in for the Places compat library's place search screen, which answers the Intent of
// PlaceAutocomplete.IntentBuilder: a place name, its latitude and its longitude, and a button that
// returns RESULT_OK with EXTRA_NAME and EXTRA_LAT_LNG. Back returns RESULT_CANCELED.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

public class StandInPlaceSearchActivity extends Activity {
    EditText name;
    EditText latitude;
    EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = new EditText(this);
        name.setHint("Place");
        layout.addView(name);
        latitude = coordinate("Latitude");
        layout.addView(latitude);
        longitude = coordinate("Longitude");
        layout.addView(longitude);
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double lat = read(latitude, 90);
                Double lng = read(longitude, 180);
                if (lat == null || lng == null)
                    return;
                setResult(RESULT_OK, new Intent()
                        .putExtra(PlaceAutocomplete.EXTRA_NAME, name.getText().toString().trim())
                        .putExtra(PlaceAutocomplete.EXTRA_LAT_LNG, new LatLng(lat, lng)));
                finish();
            }
        });
        layout.addView(select);
        setContentView(layout);
    }

    private EditText coordinate(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return field;
    }

    /** The field's value in degrees, or null with an error on the field when missing or past the limit. */
    private static Double read(EditText field, double limit) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(value) <= limit)
                return value;
        } catch (NumberFormatException e) {
        }
        field.setError("Enter a number from -" + (int) limit + " to " + (int) limit);
        return null;
    }
}
