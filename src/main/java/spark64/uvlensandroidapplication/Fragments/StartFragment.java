package spark64.uvlensandroidapplication.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import spark64.uvlensandroidapplication.R;

/**
 * The start page shown before setup. Its buttons call MainActivity.onChangeLocationStart and
 * onGetStartedClick, and MainActivity writes the chosen place into location_start.
 */
public class StartFragment extends Fragment {
    public StartFragment() {}

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }
}
