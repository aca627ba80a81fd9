/*
 * Holds one waypoint: its kind, position as an Android Location, stay duration, orientation, texts
 * and an active flag, and moves it between three forms. addToIntent writes it as Intent extras and
 * the Intent constructor reads them back. saveAsPreference writes SharedPreferences entries, the
 * preference constructor or fromPreference reads them, and removePreference deletes them. Both
 * forms use the same key names, with an optional prefix for preferences. Preferences keep
 * coordinates as longs scaled by a million, while Intents carry them as doubles. The creationTime
 * Date and the Location are owned objects that set, reset and fromPreference update in place or
 * replace.
 */
package com.valnozo.ulysse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Waypoint {
	/**
	 * Waypoint kinds 0 to 15; each value indexes the label at the same position in typeStrings, so
	 * WP_GOAL (14) shows as "Target".
	 */
	public final static int WP_MARKER = 0;
	public final static int WP_BEARING = 1;
	public final static int WP_BIVOUAC = 2;
	public final static int WP_CAMPING = 3;
	public final static int WP_VIEWPOINT = 4;
	public final static int WP_CAMERA = 5;
	public final static int WP_RENDEZVOUSE = 6;
	public final static int WP_PARKING = 7;
	public final static int WP_HOME = 8;
	public final static int WP_TEAM_SPLIT = 9;
	public final static int WP_TEAM_JOIN = 10;
	public final static int WP_WELL = 11;
	public final static int WP_OVERNIGHT_STAY = 12;
	public final static int WP_MEAL = 13;
	public final static int WP_GOAL = 14;
	public final static int WP_START = 15;
	
	/**
	 * Each constructor creates its own Date and Location; set() copies them from another waypoint.
	 */
	Date 	creationTime;
	/**
	 * toString formats this as milliseconds, giving hours and minutes; it is a duration and is
	 * separate from creationTime.
	 */
	long 	stayTime;
	Location 	location;
	/**
	 * -1 is the value given by the no-argument constructor, by reset and by preference reads that
	 * find no entry.
	 */
	float 	bearing;	// orientation
	float 	tilt;		// inclination
	float 	radius;
	int 	type;		// WP_ type
	String 	description;
	String 	link;		// URL, some link to external resources
	String 	pictureUrl;	// WP photo
	String 	note;		// Text note
	boolean active;

	public long getStayTime() 	{ return stayTime; }
	/**
	 * getTime and getLocation return the waypoint's own objects, so changes a caller makes to them
	 * change this waypoint.
	 */
	public Date getTime() 		{ return creationTime; }
	public String getDescription() 	{ return description; }
	public String getNote()		{ return note; }
	public Location getLocation()	{ return location; }
	public int	getType()		{ return type; }
	public String getLink()		{ return link; }
	public String getPicture() 	{ return pictureUrl; }
	public float getBearing() 	{ return bearing; }
	public float getTilt()		{ return tilt; }
	public float getRadius()	{ return radius; }
	public boolean isActive()	{ return active; }
	
	public void setStayTime(long value)		{ stayTime = value; }
	public void setTime(Date value)			{ creationTime = value; }
	public void setDescription(String value)	{ description = value; }
	public void setNote(String value)			{ note = value; }
	/**
	 * Copies value's fields into the owned Location rather than keeping the caller's object, so
	 * later changes to value do not reach this waypoint.
	 */
	public void setLocation(Location value)		{ location.set(value); }
	public void setType(int value)				{ type = value; }
	public void setLink(String value)			{ link = value; }
	public void setPicture(String value)		{ pictureUrl = value; }
	public void setBearing(float value)			{ bearing = value; }
	public void setTilt(float value)			{ tilt = value; }
	public void setRadius(long value)			{ radius = value; }
	public void setActive(boolean value)		{ active = value; }

	/**
	 * Labels in WP_ order; getTypeString falls back to the first one for a type past the end.
	 */
	private static String typeStrings[] = {"Waypoint", "Bearing", "Bivouac", "Camping", "Viewpoint", 
								"Camera", "Rendezvouse", "Parking", "Home", "Team split", 
								"Team join", "Well", "Overnight stay", "Meal", "Target", "Start"}; 
	
	/**
	 * Starts as a plain marker stamped with the current time, at a Location with provider "none",
	 * and with empty strings rather than nulls.
	 */
	public Waypoint() {
		creationTime = new Date();
		stayTime = 0;
		type = WP_MARKER;
		bearing = -1;
		radius = 0;
		tilt = 0;
		description = "";
		note = "";
		location = new Location("none");
		link = "";
		pictureUrl = "";
		active = false;
	}
	
	/**
	 * Copy-constructor
	 * @param src
	 */
	public Waypoint(Waypoint src) {
		// Every string field of src must be non-null, because new String(null) throws
		// NullPointerException.
		type = src.type;
		stayTime = src.stayTime;
		creationTime = (Date)src.creationTime.clone();
		location = new Location(src.location);
		bearing = src.bearing;
		tilt = src.tilt;
		radius = src.radius;
		description = new String(src.description);
		note = new String (src.note);
		link = new String(src.link);
		pictureUrl = new String(src.pictureUrl);
		active = src.active;
	}
	
	/**
	 * Key names shared by the Intent extras and the preference entries. "time" holds the creation
	 * time and "stay_time" holds the stay duration.
	 */
	public final static String INTENT_TYPE_ID 			= "type";
	public final static String INTENT_TIME_ID 			= "stay_time";
	public final static String INTENT_CREATION_TIME_ID	= "time";
	
	public final static String INTENT_LONGITUDE_ID 		= "long";
	public final static String INTENT_LATITUDE_ID 		= "lat";
	public final static String INTENT_ALTITUDE_ID 		= "alt";
	public final static String INTENT_PROVIDER_ID 		= "prov";
	public final static String INTENT_ACCURACY_ID		= "acc";

	public final static String INTENT_BEARING_ID 		= "bearing";
	public final static String INTENT_TILT_ID 			= "tilt";
	public final static String INTENT_RADIUS_ID 		= "radius";
	public final static String INTENT_DESCRIPTION_ID 	= "descr";
	public final static String INTENT_NOTE_ID 			= "note";
	public final static String INTENT_ACTIVE_ID 		= "active";
	
	public final static String INTENT_LINK_ID 			= "link";
	public final static String INTENT_PICTURE_ID 		= "picture";
	
	public Waypoint(Intent _intent) {
		type 	= _intent.getIntExtra(INTENT_TYPE_ID, WP_MARKER);
		stayTime = _intent.getLongExtra(INTENT_TIME_ID, 0L);
		creationTime = new Date();
		// A missing extra leaves the creation time at 0, the epoch. The location time below reads
		// the same key and so gets the same value.
		creationTime.setTime(_intent.getLongExtra(INTENT_CREATION_TIME_ID, 0L));
		
		location = new Location("none");
		location.setLongitude(_intent.getDoubleExtra(INTENT_LONGITUDE_ID, 0.0));
		location.setLatitude(_intent.getDoubleExtra(INTENT_LATITUDE_ID, 0.0));
		location.setAltitude(_intent.getDoubleExtra(INTENT_ALTITUDE_ID, 0.0));
		location.setAccuracy(_intent.getFloatExtra(INTENT_ACCURACY_ID, 0f));
		// The provider, description, note, link and picture extras are Strings, as addToIntent puts them.
		location.setProvider(_intent.getStringExtra(INTENT_PROVIDER_ID));
		// addToIntent puts longitude, latitude and altitude as doubles and accuracy, bearing, tilt
		// and radius as floats, matching the getters used here.
		location.setTime(_intent.getLongExtra(INTENT_CREATION_TIME_ID, 0L));
											
		bearing = _intent.getFloatExtra(INTENT_BEARING_ID, 0f);
		tilt = _intent.getFloatExtra(INTENT_TILT_ID, 0f);
		radius = _intent.getFloatExtra(INTENT_RADIUS_ID, 0f);
		description = _intent.getStringExtra(INTENT_DESCRIPTION_ID);
		note = _intent.getStringExtra(INTENT_NOTE_ID);
		
		link = _intent.getStringExtra(INTENT_LINK_ID);
		pictureUrl = _intent.getStringExtra(INTENT_PICTURE_ID);
		active = _intent.getBooleanExtra(INTENT_ACTIVE_ID, false);
	}

	/**
	 * constructor from SharedPreferences
	 * @param _pref
	 */
	public Waypoint(SharedPreferences _pref) {
		// An empty prefix means bare key names such as "lat".
		this(_pref, "");
	}

	/**
	 * constructor from SharedPreferences
	 * @param _pref
	 * @param pref - prefix
	 */
	public Waypoint(SharedPreferences _pref, String pref) {

		// Each key is the prefix plus the shared name, so prefix "wp1." reads "wp1.type".
		// Waypoints with different prefixes can share one preferences file.
		type	= _pref.getInt(pref+INTENT_TYPE_ID, WP_MARKER);
		stayTime = _pref.getLong(pref+INTENT_TIME_ID, 0L);
		creationTime = new Date();
		// With no stored creation time, the waypoint is stamped with the current time; the
		// location time below uses the same key and default.
		creationTime.setTime(_pref.getLong(pref+INTENT_CREATION_TIME_ID, System.currentTimeMillis()));
		
		location = new Location("none");
		// Coordinates are stored in millionths of a degree, so a stored 45123456 reads back as
		// 45.123456.
		location.setLongitude(_pref.getLong(pref+INTENT_LONGITUDE_ID, 0L)/1E6);
		location.setLatitude(_pref.getLong(pref+INTENT_LATITUDE_ID, 0L)/1E6);
		location.setAltitude(_pref.getFloat(pref+INTENT_ALTITUDE_ID, 0f));
		location.setAccuracy(_pref.getFloat(pref+INTENT_ACCURACY_ID, 0f));
		location.setProvider(_pref.getString(pref+INTENT_PROVIDER_ID, "none"));
		location.setTime(_pref.getLong(pref+INTENT_CREATION_TIME_ID, System.currentTimeMillis()));

		bearing 	= _pref.getFloat(pref+INTENT_BEARING_ID, -1f);
		tilt 		= _pref.getFloat(pref+INTENT_TILT_ID, 0f);
		radius 		= _pref.getFloat(pref+INTENT_RADIUS_ID, 0f);
		description = _pref.getString(pref+INTENT_DESCRIPTION_ID, "");
		note 		= _pref.getString(pref+INTENT_NOTE_ID, "");
		
		link 		= _pref.getString(pref+INTENT_LINK_ID, "");
		pictureUrl 	= _pref.getString(pref+INTENT_PICTURE_ID, "");
		active 		= _pref.getBoolean(pref+INTENT_ACTIVE_ID, false);
	}

	/**
	 * initializes from SharedPreferences
	 * @param _pref
	 */
	public void fromPreference(SharedPreferences _pref) {
		fromPreference(_pref, "");
	}
	
	/**
	 * initializes from SharedPreferences - with prefix
	 */
	public void fromPreference(SharedPreferences _pref, String pref) {

		// Same reads and defaults as the preference constructor. The values go into the existing
		// Date and Location, so references obtained earlier through getTime or getLocation see
		// them.
		type	= _pref.getInt(pref+INTENT_TYPE_ID, WP_MARKER);
		stayTime = _pref.getLong(pref+INTENT_TIME_ID, 0L);
		creationTime.setTime(_pref.getLong(pref+INTENT_CREATION_TIME_ID, System.currentTimeMillis()));
		
		location.setLongitude(_pref.getLong(pref+INTENT_LONGITUDE_ID, 0L)/1E6);
		location.setLatitude(_pref.getLong(pref+INTENT_LATITUDE_ID, 0L)/1E6);
		location.setAltitude(_pref.getFloat(pref+INTENT_ALTITUDE_ID, 0f));
		location.setAccuracy(_pref.getFloat(pref+INTENT_ACCURACY_ID, 0f));
		location.setProvider(_pref.getString(pref+INTENT_PROVIDER_ID, "none"));
		location.setTime(_pref.getLong(pref+INTENT_CREATION_TIME_ID, System.currentTimeMillis()));

		bearing 	= _pref.getFloat(pref+INTENT_BEARING_ID, -1f);
		tilt 		= _pref.getFloat(pref+INTENT_TILT_ID, 0f);
		radius 		= _pref.getFloat(pref+INTENT_RADIUS_ID, 0f);
		description = _pref.getString(pref+INTENT_DESCRIPTION_ID, "");
		note 		= _pref.getString(pref+INTENT_NOTE_ID, "");
		
		link 		= _pref.getString(pref+INTENT_LINK_ID, "");
		pictureUrl 	= _pref.getString(pref+INTENT_PICTURE_ID, "");
		active 		= _pref.getBoolean(pref+INTENT_ACTIVE_ID, false);
	}

	/**
	 * Save the WP to preferences
	 * @param _pref
	 * @return
	 */
	public boolean saveAsPreference(SharedPreferences _pref) {
		return saveAsPreference(_pref, "");
	}
	
	/**
	 * Save the WP to preferences - with Prefix
	 * @param _pref
	 * @return
	 */
	public boolean saveAsPreference(SharedPreferences _pref, String prefix) {
		boolean result = false;
		SharedPreferences.Editor editor = _pref.edit();
		// The result is false only when edit() gave no editor; otherwise it is true and commit's
		// own return value is not consulted.
		if (editor != null) {
			editor.putInt(prefix+INTENT_TYPE_ID, type);
			editor.putLong(prefix+INTENT_TIME_ID, stayTime);
			editor.putLong(prefix+INTENT_CREATION_TIME_ID, creationTime.getTime());
			// Multiplying by 1E6 and casting truncates toward zero: longitude 7.12345678 becomes
			// 7123456, which reads back as 7.123456.
			editor.putLong(prefix+INTENT_LONGITUDE_ID, (long)(1E6*location.getLongitude()));
			editor.putLong(prefix+INTENT_LATITUDE_ID, (long)(1E6*location.getLatitude()));
			// Altitude is narrowed from double to float, the type the readers expect for this key.
			editor.putFloat(prefix+INTENT_ALTITUDE_ID, (float)location.getAltitude());
			editor.putFloat(prefix+INTENT_ACCURACY_ID, location.getAccuracy());
			editor.putString(prefix+INTENT_PROVIDER_ID, location.getProvider());
			editor.putFloat(prefix+INTENT_BEARING_ID, bearing);
			
			editor.putFloat(prefix+INTENT_TILT_ID, tilt);
			editor.putFloat(prefix+INTENT_RADIUS_ID, radius);
			editor.putString(prefix+INTENT_DESCRIPTION_ID, description);
			editor.putString(prefix+INTENT_NOTE_ID, note);
			
			editor.putString(prefix+INTENT_LINK_ID, link);
			editor.putString(prefix+INTENT_PICTURE_ID, pictureUrl);
			editor.putBoolean(prefix+INTENT_ACTIVE_ID, active);
			// commit writes all the entries at once, so a reader never sees a partly saved
			// waypoint from this call.
			editor.commit();
			result = true;
		}
		return result;
	}

	/**
	 * Remove the WP from preferences
	 * @param _pref
	 * @return
	 */
	public boolean removePreference(SharedPreferences _pref) {
		return removePreference(_pref, "");
	}

	/**
	 * Remove the WP from preferences
	 * @param _pref
	 * @return
	 */
	public boolean removePreference(SharedPreferences _pref, String prefix) {
		boolean result = false;
		SharedPreferences.Editor editor = _pref.edit();
		if (editor != null) {
			// Removes exactly the keys saveAsPreference writes, so the prefix must be the one used
			// when saving.
			editor.remove(prefix+INTENT_TYPE_ID);
			editor.remove(prefix+INTENT_TIME_ID);
			editor.remove(prefix+INTENT_CREATION_TIME_ID);
			editor.remove(prefix+INTENT_LONGITUDE_ID);
			editor.remove(prefix+INTENT_LATITUDE_ID);
			editor.remove(prefix+INTENT_ALTITUDE_ID);
			editor.remove(prefix+INTENT_ACCURACY_ID);
			editor.remove(prefix+INTENT_PROVIDER_ID);
			editor.remove(prefix+INTENT_BEARING_ID);
			
			editor.remove(prefix+INTENT_TILT_ID);
			editor.remove(prefix+INTENT_RADIUS_ID);
			editor.remove(prefix+INTENT_DESCRIPTION_ID);
			editor.remove(prefix+INTENT_NOTE_ID);
			
			editor.remove(prefix+INTENT_LINK_ID);
			editor.remove(prefix+INTENT_PICTURE_ID);
			editor.remove(prefix+INTENT_ACTIVE_ID);
			editor.commit();
			result = true;
		}
		return result;
	}
	
	public String getTypeString() {
		// Types at or past typeStrings.length show as the first label, "Waypoint".
		return (type < typeStrings.length) ? typeStrings[type] : typeStrings[0]; 
	}
	
	public String toString() {
		// "HH.mm" prints hours and minutes separated by a dot, e.g. 01.30.
		SimpleDateFormat sdf = new SimpleDateFormat("HH.mm");
		String _typeString = getTypeString();
		// The stay time is a duration: formatted in UTC, so no zone offset is added to its hours.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 5400000 ms gives 01.30. Only the hour of the day is shown, so 25 hours (90000000 ms)
		// prints as 01.00.
		String _timeString = sdf.format(stayTime);
		// Produces the label, the stay time, the Location text, the numeric type, the bearing with
		// a degree sign, and the description, e.g. "Bivouac: 01.30: Location[...] 2, -1.0°,hut".
		return _typeString + ": " + _timeString +": "+ location.toString() + " " +String.valueOf(type) + ", "+ String.valueOf(bearing) + "\u00B0," + description;
	}

	/**
	 * Like the copy constructor, this clones src's creationTime Date. Location is copied field by field.
	 */
	public void set(Waypoint src) {
		type = src.type;
		stayTime = src.stayTime;
		creationTime = (Date)src.creationTime.clone();
		// Unlike creationTime, the Location object is kept and only its values change, so earlier
		// getLocation references stay in step.
		location.set(src.location);
		bearing = src.bearing;
		tilt = src.tilt;
		radius = src.radius;
		description = new String(src.description);
		note = new String(src.note);
		link = new String(src.link);
		pictureUrl = new String(src.pictureUrl);
		active = src.active;
	}
	
	/**
	 * Replaces the creation Date with one for the current time, so a Date obtained earlier keeps
	 * its old value.
	 */
	public void reset() {
		type = WP_MARKER;
		stayTime = 0;
		creationTime = new Date();
		// Clears the Location's values in place instead of creating a new object.
		location.reset();
		bearing = -1;
		tilt = 0;
		radius = 0;
		description = "";
		note = "";
		
		link = "";
		pictureUrl = "";
		active = false;
	}

	/**
	 * Adds all waypoint field to intent for further processing
	 * @param _intent
	 */
	public void addToIntent(Intent _intent) {
		// The extra types are chosen by the values' Java types: int type, long times, double
		// coordinates, float accuracy, bearing, tilt and radius, String texts and boolean active.
		_intent.putExtra(INTENT_TYPE_ID, type);
		_intent.putExtra(INTENT_TIME_ID, stayTime);
		_intent.putExtra(INTENT_CREATION_TIME_ID, creationTime.getTime());
		_intent.putExtra(INTENT_LONGITUDE_ID, location.getLongitude());
		_intent.putExtra(INTENT_LATITUDE_ID, location.getLatitude());
		_intent.putExtra(INTENT_ALTITUDE_ID, location.getAltitude());
		_intent.putExtra(INTENT_ACCURACY_ID, location.getAccuracy());
		_intent.putExtra(INTENT_PROVIDER_ID, location.getProvider());
		_intent.putExtra(INTENT_BEARING_ID, bearing);
		_intent.putExtra(INTENT_TILT_ID, tilt);
		_intent.putExtra(INTENT_RADIUS_ID, radius);
		_intent.putExtra(INTENT_DESCRIPTION_ID, description);
		_intent.putExtra(INTENT_NOTE_ID, note);
		_intent.putExtra(INTENT_LINK_ID, link);
		_intent.putExtra(INTENT_PICTURE_ID, pictureUrl);
		_intent.putExtra(INTENT_ACTIVE_ID, active);
	}
	

}
