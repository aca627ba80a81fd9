/*
 * Shows the map settings screen from an XML resource and keeps the summaries of the heading-units
 * and location-format entries set to the label of the chosen option. On creation it reads each
 * stored string, parses it as an int and maps it to a string resource. Later changes arrive
 * through onPreferenceChange, which applies the same mapping to the new value before it is saved.
 */
package com.valnozo.ulysse;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valnozo.ulysse.geo.GeoConst;

public class MapPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "MapPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before the setup calls and the findPreference lookups, which find
        // nothing until the preferences are loaded from the XML.
        addPreferencesFromResource(R.xml.mappreferences);
        
        setupCurrentHeadingUnits();
        setupCurrentLocationUnits();
        
        // register Listener for pref changes
        Preference pref = findPreference("PREF_HEADING_UNITS");
        if (pref != null)
        	pref.setOnPreferenceChangeListener(this);
        
        // register Listener for pref changes
        pref = findPreference("PREF_LOCATION_FORMAT");
        if (pref != null)
        	pref.setOnPreferenceChangeListener(this);
    }
    
    /**
     * Codes that match no case fall back to the degrees label, the same text used for
     * VIS_HEADING_DEGREE.
     */
    private String getHeadingUnits(int headingUnits, Resources r) {
        String string;
        switch (headingUnits) {
        case Preferences.VIS_HEADING_DEGREE:
            string = r.getString(R.string.head_unit_degrees);
            break;
        case Preferences.VIS_HEADING_MILS:
            string = r.getString(R.string.head_unit_mil);
            break;
        case Preferences.VIS_HEADING_THOUSANDS:
            string = r.getString(R.string.head_unit_thousands);
            break;
        default:
            string = r.getString(R.string.head_unit_degrees);
            break;
        }
        
        return string;
	}

    // read saved option and show it in PREF_HEADING_UNITS summary
	private void setupCurrentHeadingUnits() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (mySharedPreferences != null) {
        	// The value is stored as a string, and "0" is used when none is saved. A non-numeric
        	// stored value makes parseInt throw NumberFormatException.
        	int headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
         	updateHeadingUnits(headingUnits);
        }
	}
	
	// set header options text in proper preference
	private void updateHeadingUnits(int headingUnits) {
    	Resources r = getResources();
        Preference pref = findPreference("PREF_HEADING_UNITS");
        if (pref != null) {
        	Log.d(TAG, "found " + pref.getKey() + " pref");
            pref.setSummary(getHeadingUnits(headingUnits, r));
        }
        
	}
	
    // read saved option and show it in PREF_LOCATION_FORMAT summary
	private void setupCurrentLocationUnits() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (mySharedPreferences != null) {
        	// Uses "2" when nothing is saved; otherwise it is parsed the same way as the heading
        	// setting.
        	int coordUnits = Integer.parseInt(mySharedPreferences.getString("PREF_LOCATION_FORMAT", "2"));
         	updateCoordUnits(coordUnits);
        }
	}

    /**
     * Codes that match no case fall back to the seconds label.
     */
    private String getCoordUnits(int coordUnits, Resources r) {
        String string;
        switch (coordUnits) {
        case GeoConst.COORD_TYPE_LATLONG_DEGREES:
            string = r.getString(R.string.coord_unit_ll_degrees);
            break;
        case GeoConst.COORD_TYPE_LATLONG_MINUTES:
            string = r.getString(R.string.coord_unit_ll_minutes);
            break;
        case GeoConst.COORD_TYPE_LATLONG_SECONDS:
            string = r.getString(R.string.coord_unit_ll_seconds);
            break;
        case GeoConst.COORD_TYPE_MGRS:
            string = r.getString(R.string.coord_unit_mgrs);
            break;
        case GeoConst.COORD_TYPE_UTM:
            string = r.getString(R.string.coord_unit_utm);
            break;
        case GeoConst.COORD_TYPE_OSGB:
            string = r.getString(R.string.coord_unit_osgb);
            break;
        // Matches the default stored value.
        default:
            string = r.getString(R.string.coord_unit_ll_seconds);
            break;
        }
        
        return string;
	}

	private void updateCoordUnits(int coordUnits) {
    	Resources r = getResources();
        Preference pref = findPreference("PREF_LOCATION_FORMAT");
        if (pref != null) {
        	Log.d(TAG, "found " + pref.getKey() + " pref");
            pref.setSummary(getCoordUnits(coordUnits, r));
        }
        
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		// if head units changed
        if (key.equalsIgnoreCase("PREF_HEADING_UNITS")) {
    		String val = newValue.toString();
    		int headingUnits = Integer.parseInt(val);
    		updateHeadingUnits(headingUnits);
        }

        if (key.equalsIgnoreCase("PREF_LOCATION_FORMAT")) {
    		String val = newValue.toString();
    		int coordUnits = Integer.parseInt(val);
    		updateCoordUnits(coordUnits);
        }
		return true;
	}
}
