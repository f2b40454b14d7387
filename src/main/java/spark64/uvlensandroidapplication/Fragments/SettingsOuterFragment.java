package spark64.uvlensandroidapplication.Fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import spark64.uvlensandroidapplication.R;

/**
 * Outer container that hosts the {@link SettingsFragment}
 */
public class SettingsOuterFragment extends Fragment {
    public SettingsOuterFragment() {}

    public static SettingsOuterFragment newInstance() {
        SettingsOuterFragment fragment = new SettingsOuterFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_outer, container, false);
        return view;
    }

    /**
     * Add {@link SettingsFragment}
     */
    @Override
    public void onResume(){
        super.onResume();
        // This runs on every resume, so each time a fresh SettingsFragment replaces whatever is in
        // the container. The transaction is kept off the back stack, so back never returns to an
        // earlier instance. The page is this fragment's child, so it is saved and removed with it.
        if(isAdded()) {
            SettingsFragment settingsFragment = SettingsFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                    .disallowAddToBackStack()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.settingsFragmentContent, settingsFragment)
                    .commit();
        }
    }
}
