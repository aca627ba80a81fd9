/*
 * Settings screen that loads the preference hierarchy from XML, plus the shared table of
 * preference keys, option codes and unit-conversion factors that the rest of the app reads. On
 * creation it enables or disables the alternative-style and night-colour entries according to the
 * stored visual style. It also writes readable summaries for the heading-unit and location-format
 * entries. It then registers itself as the change listener on those three entries, so later edits
 * repeat the same enabling and summary logic using the value about to be saved. Stored list values
 * are strings that are parsed into the int codes defined here.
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

public class Preferences extends PreferenceActivity 
						 implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener{

	// Constants for heading units
	public static final int VIS_HEADING_DEGREE = 0;
	public static final int VIS_HEADING_MILS = 1;
	public static final int VIS_HEADING_THOUSANDS = 2;
	/**
	 * Values stored under this key are the VIS_HEADING_* codes above, kept as strings and parsed
	 * with Integer.parseInt; any code other than 1 or 2 is shown as degrees.
	 */
	public static final String PREF_HEADING_UNITS = "PREF_HEADING_UNITS";
	public static final String PREF_LOCATION_FORMAT = "PREF_LOCATION_FORMAT";

	// overlay visibility and styling
	public static final String PREF_VIS_GROUP = "PREF_VIS_GROUP";
	public static final String PREF_DAY_MODE = "PREF_DAY_MODE";
	public static final String PREF_VIS_ALT = "PREF_VIS_ALT";
	public static final String PREF_VIS_STYLE = "PREF_VIS_STYLE";
	/**
	 * The VIS_STYLE_* codes are stored as strings under PREF_VIS_STYLE; on this screen only
	 * VIS_STYLE_NORMAL (0) disables the alternative-style and night-colour entries.
	 */
	public static final int VIS_STYLE_UNDEFINED = -1;
	public static final int VIS_STYLE_NORMAL = 0;
	public static final int VIS_STYLE_MIL = 1;
	public static final int VIS_STYLE_DROIDX = 2;
	public static final int VIS_STYLE_FROYO = 3;
	public static final int VIS_STYLE_RETRO = 4;
	public static final int VIS_STYLE_STEAM = 5;
	public static final String PREF_VIS_NIGHT_COLOR = "PREF_VIS_NIGHT_COLOR";
	public static final int VIS_STYLE_NIGHT_ORANGE = 0;
	public static final int VIS_STYLE_NIGHT_GREEN = 1;
	
	// Prefs for startup
	public static final String PREF_START_ACTIVITY = "PREF_START_ACTIVITY";
	public static final int PREF_START_ACTIVITY_TOOLS = 0;
	public static final int PREF_START_ACTIVITY_MAP = 1;

	// Prefs for compass waypoint bearing
	public static final String PREF_COMPASS_BEAR2WP = "PREF_COMPASS_BEAR2WP";
	
	// Prefs for GPS
	public static final String PREF_GPS_VIEW_MODE = "PREF_GPS_VIEW_MODE";
	public static final String PREF_GPS_UPDATE_FREQ_ACT = "PREF_GPS_UPDATE_FREQ_ACT";
	public static final String PREF_GPS_UPDATE_DIST_ACT = "PREF_GPS_UPDATE_DIST_ACT";
	public static final String PREF_GPS_ACTIVE_MODE = "PREF_GPS_ACTIVE_MODE";
	public static final int GPS_ACTIVE_ALWAYS = 0;
	public static final int GPS_ACTIVE_ON_TOOL = 1;
	public static final String PREF_GPS_AUTOASSIST = "PREF_GPS_AUTOASSIST";
	
	// Prefs for map
	public static final String PREF_MAP_ZOOM = "PREF_MAP_ZOOM";
	public static final String PREF_MAP_ACTIVE_POINT = "PREF_MAP_ACTIVE_POINT";
	public static final String COMPASS_BEARING = "CompassBearing";

	// Common prefs
	public static final String WORKING_PREF = "UlysseCompassPref";

	public static final String PREF_LASTPOS_LAT = "PREF_LASTPOS_LAT";
	public static final String PREF_LASTPOS_LNG = "PREF_LASTPOS_LNG";
	public static final String PREF_LASTPOS_ACC = "PREF_LASTPOS_ACC";
	public static final String PREF_LASTPOS_SPEED = "PREF_LASTPOS_SPEED";
	public static final String PREF_LASTPOS_TIME = "PREF_LASTPOS_TIME";
	public static final String PREF_LASTPOS_BEAR = "PREF_LASTPOS_BEAR";
	public static final String PREF_LAST_ACTIVITY = "PREF_LAST_ACTIVITY";
	public static final int LAST_ACTIVITY_TOOLS = 0;
	public static final int LAST_ACTIVITY_MAP = 1;

	// Units preferences
	public static final String PREF_USE_METERS = "PREF_USE_METERS";
	/**
	 * Multiplying a distance in meters by one of these gives the named unit, e.g. 5000 m ×
	 * MILE_SCALE ≈ 3.1 miles and 5000 m × KM_SCALE = 5 km.
	 */
	public static final double MILE_SCALE = 0.000621;
	public static final double NAUTICAL_MILE_SCALE = 0.00054;
	public static final double YARD_SCALE = 1.0936;
	public static final double FEET_SCALE = 3.281;
	public static final double KM_SCALE = 0.001;

	/**
	 * Multiplying a speed in meters per second by one of these gives the named unit, e.g. 10 m/s ×
	 * SPEED_KM_SCALE = 36 km/h.
	 */
	public static final double SPEED_MILE_SCALE = 2.236936;
	public static final double SPEED_KM_SCALE = 3.6;
	public static final double SPEED_KNOT_SCALE = 1.943844;

	/**
	 * Multiplying degrees by these gives the finer angular units: 360 × MILS_SCALE ≈ 6400 and 360
	 * × THOUSANDS_SCALE ≈ 6000 per full turn, so 90° is about 1600 mils.
	 */
	public static final double MILS_SCALE = 17.7777778;
	public static final double THOUSANDS_SCALE = 16.6666667;

	// values for speed threshold (in m/s) and accuracy threshold
	public static final float MOVE_DETECTION_SPEED = 2.8f;
	public static final float MOVE_DETECTION_ACCURACY = 45f;
	// value of the last odometer shot
	public static final String PREF_LAST_ODOMETER = "PREF_LAST_ODOMETER";

	public static final String PREF_HEAD_DEGREE = "PREF_HEAD_DEGREE";
	public static final String PREF_HEAD_MILS = "PREF_HEAD_MILS";
	public static final String PREF_HEAD_THOUSANDS = "PREF_HEAD_THOUSANDS";
	
	// shared preferences object
	SharedPreferences prefs;
	private static final String TAG = "Preferences";

	
    // version code
	public final static String PREF_VERSION_CODE = "PREF_VERSION_CODE";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below or in the helpers, because until the XML
        // is inflated every lookup returns null and each step would do nothing.
        addPreferencesFromResource(R.xml.userpreferences);

        checkVisualExtention(); // enabling the alt style pref depending on the visual style
        
        // Summaries are filled from the stored values here because the change listener fires only
        // on later edits, not on opening the screen.
        setupCurrentHeadingUnits();
        setupCurrentLocationUnits();
        
        // Each lookup is null-checked, so a key missing from the XML just leaves that entry
        // without a listener instead of crashing.
        Preference pref;
        pref = findPreference(PREF_VIS_STYLE);
        if (pref != null)
        	pref.setOnPreferenceChangeListener(this);
        
        pref = findPreference(PREF_HEADING_UNITS);
        if (pref != null)
        	pref.setOnPreferenceChangeListener(this);
        
        pref = findPreference(PREF_LOCATION_FORMAT);
        if (pref != null)
        	pref.setOnPreferenceChangeListener(this);
    }
			 
	/**
	 * Left empty and not registered in this class; all reactions to edits go through
	 * onPreferenceChange instead.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}
	
	/**
	 * Sets the initial enabled state of the two style-dependent entries from the stored style.
	 * With no stored value, the default "0" leaves both disabled. A stored value that is not an
	 * integer string makes parseInt throw NumberFormatException.
	 */
	private void checkVisualExtention () {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int visStyle = VIS_STYLE_NORMAL;
		if (mySharedPreferences != null) {
            visStyle = Integer.parseInt(mySharedPreferences.getString(Preferences.PREF_VIS_STYLE, "0"));
            Log.d(TAG, "visual style " + visStyle);
        }
		
		Preference pref = findPreference(PREF_VIS_ALT);
		if (pref != null) {
			Log.d(TAG, "found " + pref.getKey() + " pref");
			// The alternative-style and night-colour entries are enabled for every style except
			// VIS_STYLE_NORMAL, as onPreferenceChange sets them.
			if (visStyle == VIS_STYLE_NORMAL)
				pref.setEnabled(false);
			else pref.setEnabled((true));
		}
		pref = findPreference(PREF_VIS_NIGHT_COLOR);
		if (pref != null)
			pref.setEnabled(visStyle != VIS_STYLE_NORMAL);
		
	}

	/**
	 * Runs before the new value is saved, which is why summaries and enabled states are computed
	 * from newValue rather than read back from SharedPreferences. Keys are compared
	 * case-insensitively, and returning true always lets the change be stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		if (key.equalsIgnoreCase(PREF_VIS_STYLE)) {
			Preference pref = findPreference(PREF_VIS_ALT);
			if (pref == null)
				Log.d(TAG, "Alt not found");
			else {
				// "0" is VIS_STYLE_NORMAL: choosing "3" enables both entries, while choosing "0"
				// disables both. The night-colour entry is only touched when the alternative-style
				// entry exists.
				if (newValue.toString().equalsIgnoreCase("0")) {
					pref.setEnabled(false);
					pref = findPreference(PREF_VIS_NIGHT_COLOR);
					if (pref != null)
						pref.setEnabled(false);
				}
				else {
					pref.setEnabled(true);
					pref = findPreference(PREF_VIS_NIGHT_COLOR);
					if (pref != null)
						pref.setEnabled(true);
				}
			}
		}
		if (key.equalsIgnoreCase(PREF_HEADING_UNITS)) {
			String val = newValue.toString();
			// A non-numeric value would throw here, so list entries must hold the numeric codes.
			int headingUnits = Integer.parseInt(val);
			updateHeadingUnits(headingUnits);
		}
		if (key.equalsIgnoreCase(PREF_LOCATION_FORMAT)) {
			String val = newValue.toString();
			int coordUnits = Integer.parseInt(val);
			updateCoordUnits(coordUnits);
		}
		return true;
	}
	
	/**
	 * Maps a heading code to its localized label: 1 gives head_unit_mil, while 0 and any unknown
	 * code such as 7 give head_unit_degrees.
	 */
	private String getHeadingUnits(int headingUnits, Resources r) {
		String s;
		switch (headingUnits) {
		case VIS_HEADING_MILS:
			s = r.getString(R.string.head_unit_mil);
			break;
		case VIS_HEADING_THOUSANDS:
			s = r.getString(R.string.head_unit_thousands);
			break;
		case VIS_HEADING_DEGREE:
		default:
			s = r.getString(R.string.head_unit_degrees);
			break;
		}
		return s;
	}
	
	private void setupCurrentHeadingUnits () {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (mySharedPreferences != null) {
			// An unset preference reads as "0", so the summary shows degrees.
			int headingUnits = Integer.parseInt(mySharedPreferences.getString(PREF_HEADING_UNITS, "0"));
			updateHeadingUnits(headingUnits);
        }
	}
	
	private void updateHeadingUnits(int headingUnits) {
		Resources r = getResources();
		Preference pref = findPreference(PREF_HEADING_UNITS);
		if (pref != null) {
			Log.d(TAG, "found " + pref.getKey() + " pref");
			pref.setSummary(getHeadingUnits(headingUnits, r));
		}		
	}

	private void setupCurrentLocationUnits () {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (mySharedPreferences != null) {
			// An unset location format reads as "2" before being mapped to a label.
			int coordUnits = Integer.parseInt(mySharedPreferences.getString(PREF_LOCATION_FORMAT, "2"));
			updateCoordUnits(coordUnits);
        }
	}

	/**
	 * Maps a GeoConst coordinate type to its label; any code not listed falls back to the lat/long
	 * seconds label.
	 */
	private String getCoordUnits(int coordUnits, Resources r) {
		String s;
		switch (coordUnits) {
		case GeoConst.COORD_TYPE_LATLONG_DEGREES:
			s = r.getString(R.string.coord_unit_ll_degrees);
			break;
		case GeoConst.COORD_TYPE_LATLONG_MINUTES:
			s = r.getString(R.string.coord_unit_ll_minutes);
			break;
		case GeoConst.COORD_TYPE_LATLONG_SECONDS:
			s = r.getString(R.string.coord_unit_ll_seconds);
			break;
		case GeoConst.COORD_TYPE_MGRS:
			s = r.getString(R.string.coord_unit_mgrs);
			break;
		case GeoConst.COORD_TYPE_UTM:
			s = r.getString(R.string.coord_unit_utm);
			break;
		case GeoConst.COORD_TYPE_OSGB:
			s = r.getString(R.string.coord_unit_osgb);
			break;
		default:
			s = r.getString(R.string.coord_unit_ll_seconds);
			break;
		}
		return s;
	}
	
	/**
	 * Only the summary text changes here; the value itself is stored by the preference framework
	 * after onPreferenceChange returns true.
	 */
	private void updateCoordUnits(int coordUnits) {
		Resources r = getResources();
		Preference pref = findPreference(PREF_LOCATION_FORMAT);
		if (pref != null) {
			Log.d(TAG, "found " + pref.getKey() + " pref");
			pref.setSummary(getCoordUnits(coordUnits, r));
		}		
	}
}
