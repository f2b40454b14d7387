package spark64.uvlensandroidapplication.Fragments;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import spark64.uvlensandroidapplication.R;
import spark64.uvlensandroidapplication.S;

/*
Lets the user edit the preferences of the sunscreen feature
 */
public class SunscreenPrefsFragment extends PreferenceFragment {

	//hashmap that uses the pref key as a key, holding the loaded sunscreen preference values
	private HashMap<String, Integer> tempSunscreenInfo = new HashMap<>();

	//list of OnPreferenceChangeListeners to notify when a change is made to this fragment
	private ArrayList<Preference.OnPreferenceChangeListener> listenerList = new ArrayList<>();

	/**
	 * List preferences store their values as strings, so the default is turned into one. For
	 * example, 2 becomes "2". A stored value that is not an integer string makes parseInt throw.
	 */
	private int getAsInt(SharedPreferences pref, String key, int defaultInt) {
		return Integer.parseInt(pref.getString(key, defaultInt+""));
	}

	private void loadSunscreenInfo() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		tempSunscreenInfo.clear();
		// These defaults are used only when a key has never been written: spf 2, activity 0,
		// water_resistance 1.
		tempSunscreenInfo.put(S.Names.SPF, getAsInt(pref, S.Names.SPF, 2));
		tempSunscreenInfo.put(S.Names.ACTIVITY, getAsInt(pref, S.Names.ACTIVITY, 0));
		tempSunscreenInfo.put(S.Names.WATER_RESISTANCE, getAsInt(pref, S.Names.WATER_RESISTANCE, 1));
		//values of 3 or more fall back to 1
		if (tempSunscreenInfo.get(S.Names.WATER_RESISTANCE) >= 3) {
			tempSunscreenInfo.put(S.Names.WATER_RESISTANCE, 1);
		}
		// The boolean is kept as 1 or 0 so that every entry fits the Integer map.
		tempSunscreenInfo.put(S.Names.REMINDER, pref.getBoolean(S.Names.REMINDER, true) ? 1 : 0);
	}

	private void initPref(ListPreference list, boolean hideSummaryOnNotSet) {
		//check whether the value is at default (-1) in the shared prefs
		//if asked, don't display summary if nothing was entered
		SharedPreferences pref = list.getSharedPreferences();
		// "-1" marks a list the user has never set. When hideSummaryOnNotSet is false, the summary
		// is always shown.
		if (!hideSummaryOnNotSet || !pref.getString(list.getKey(), "-1").equals("-1")) {
			list.setSummary(list.getEntry());
		}
		// This replaces any listener already on the preference. Every change fans out to
		// listenerList instead.
		list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true always lets the new value be saved. After detach it is saved
				// without notifying anyone.
				if (!isAdded()) {return true;}
				for (Preference.OnPreferenceChangeListener listener : listenerList) {
					listener.onPreferenceChange(preference, newValue);
				}
				return true;
			}
		});		
	}

	public static SunscreenPrefsFragment newInstance() {
		SunscreenPrefsFragment fragment = new SunscreenPrefsFragment();
		return fragment;
	}

	public void addDataChangeListener (Preference.OnPreferenceChangeListener listener) { listenerList.add(listener); }

	public void removeDataChangeListener (Preference.OnPreferenceChangeListener listener) {    listenerList.remove(listener); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sunscreen_preferences);

		FirebaseAnalytics.getInstance(getActivity());

		//set status bar color
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getActivity().getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ResourcesCompat.getColor(getResources(),R.color.colorPrimaryDark, null));
		}

		//when the listener is triggered for this pref, change the pref summary
		this.addDataChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (!isAdded()) {return true;}
				ListPreference list = (ListPreference) preference;
				// The stored value is used as an index into the entries. This only works when the
				// entry values are "0", "1", … in list order; for example, "2" shows the third
				// entry.
				list.setSummary(list.getEntries()[Integer.parseInt((String) newValue)]);
				return true;
			}
		});

		loadSunscreenInfo();

		ListPreference listPref;

		listPref = (ListPreference)findPreference(S.Names.ACTIVITY);
		// Only "activity" hides its summary until the user picks a value.
		initPref(listPref, true);

		listPref = (ListPreference)findPreference(S.Names.WATER_RESISTANCE);
		initPref(listPref, false);

		listPref = (ListPreference)findPreference(S.Names.SPF);
		initPref(listPref, false);
	}
}
