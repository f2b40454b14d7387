/*
 * Bottom sheet that inflates the location sheet layout and labels its GPS button from the stored
 * auto-location flag. The flag is read once, each time the view is created, so the label reflects
 * the saved value at that moment and does not change while the sheet stays open. When the flag is
 * on, the button offers to disable the feature, and when it is off, the button offers to enable
 * it.
 */
package spark64.uvlensandroidapplication.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import spark64.uvlensandroidapplication.R;

public class LocationBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Attaches an empty argument bundle; the fragment never reads any arguments back.
     */
    public static LocationBottomSheetFragment newInstance() {
        LocationBottomSheetFragment f = new LocationBottomSheetFragment();
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.location_bottom_sheet, container, false);

        Button gpsButton = v.findViewById(R.id.gps_button);

        // Uses the app-wide default preferences file, where the auto-location flag is kept.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A missing key reads as false, so before the flag is ever saved the button shows the
        // enable label.
        boolean auto_loc_bool = sharedPrefs.getBoolean("auto_location_active", false);
        if(auto_loc_bool) {
            gpsButton.setText("Disable Auto Location");
        }
        else{
            gpsButton.setText("Enable Auto Location");
        }
        return v;
    }
}
