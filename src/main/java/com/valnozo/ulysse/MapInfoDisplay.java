/*
 * Keeps the latest own and destination Location readings, turns them into formatted text fields
 * and paints those fields as a shadowed information panel on an Android Canvas. setMyLocation,
 * setTargetLocation, setCurrentDataSource, resetTarget and updatePreferences all lead to
 * processNewLocation, which rewrites the shared string fields: coordinates in the chosen grid
 * format, altitude, accuracy, reading time, and bearing and distance to the target. setSize stores
 * the panel width and orientation and calls recalcLayout, which places the rectangle each value is
 * drawn in and derives the panel height, so it must run before draw for those rectangles to be
 * non-empty. draw refreshes the target's age, fills the background and then calls drawValues,
 * which hands the string fields to drawValue or drawComplexValue. Colors follow day mode and are
 * reloaded only when a color setting changes.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;

import com.valnozo.ulysse.geo.GeoConst;
import com.valnozo.ulysse.geo.GeoCoordConvertor;

import java.util.Date;
import java.util.Locale;

public class MapInfoDisplay {
	
	/**
	 * Data-source selectors for currentSource: processNewLocation formats mMyLocation for
	 * MY_LOCATION and mTrgLocation for DESTINATION, and setCurrentDataSource ignores any other
	 * value.
	 */
	public final static int MY_LOCATION 	= 0;
	public final static int DESTINATION  	= 1;
	
	/**
	 * Used through sTimeSuffix only when useMeter is false, where the reading time uses a 12-hour
	 * clock.
	 */
	protected final static String sTimeSuffixAm = "am";
	protected final static String sTimeSuffixPm = "pm";

    /**
     * The constructor sets framePaint up as a one-pixel stroke, but draw switches it to FILL with
     * a shadow layer on every frame.
     */
    Paint		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint		textValPaint 	= new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint		textTitlePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Sizes in density-independent units; the constructor multiplies each one by onePix to get
     * pixels, e.g. 16 with onePix 2.0 becomes 32.
     */
    private float		textSizeVal 	= 16;
    private float		textSizeHeading = 24;
    private float		textSizeTitle 	= 11;
    private float		textSizeAddress = 18;
    
    /**
     * Defaults only: the constructor replaces cornerSize and padding with dimension resources that
     * are already in pixels.
     */
    private float	cornerSize 		= 12;
    private float	padding 		= 5;
    /**
     * Screen pixels per density-independent pixel, read from a dimension resource and used to
     * scale text sizes and drawing offsets.
     */
    private float   onePix = 1;
    
    int			frameColor;
    /**
     * Only index 0 is filled, with the advance width of the degree sign in textTitlePaint;
     * drawValue uses it to place unit text that follows a degree sign.
     */
    float[] degreeUnitWidth = new float[3];
    
    private String mTypefaceName = "sans";
    /**
     * Shadow offset and blur in raw pixels for the panel background; getShadowedDisplayRect grows
     * its rectangle by twice the blur plus the larger offset.
     */
    private int shadowX = 2;
    private int shadowY = 3;
    private int shadowBlur = 5;
    
    /**
     * Set once in the constructor from the default locale; when true, updateTargetTime picks unit
     * words through getRussianNum.
     */
    private boolean		isRussian = false;
    
    /**
     * isVertical selects the layout branch in recalcLayout and, when false, makes setHeading add
     * 90 degrees.
     */
    private boolean 	isVertical 	= true;
    private int 		panelWidth 	= 100;
    /**
     * Derived by recalcLayout from the bottom of the last row; the initial 100 holds only until
     * setSize is called.
     */
    private int			panelHeight = 100;
    
    private String 		mText = "0" + '\u00b0';
    
    int textWidth;
    int textHeight;
    
    int textColor;
    int titleColor;
    int shadowColor;
    
    protected String sUtmLatitudeBand = "";
    protected String sUtmHemisphere = "";
    protected String sUtmZone = "";
    protected String sMGRSzone = "";
    protected String sMGRSquare = "";
    protected String sOSGBzone = "";

    protected String sHeading = "000";
    protected String sBearing = "000";
    /**
     * The sMy* fields hold the formatted coordinates of whichever location currentSource selects,
     * so they describe the destination when DESTINATION is chosen.
     */
    protected String sMyLongitude = "00° 00' 00,00\" ";
    protected String sMyLatitude = "00° 00' 00,00\"";
    protected String sMyLngSuffix = "W";
    protected String sMyLatSuffix = "N";
    protected String sMyAltitude = "0";
    protected String sMyAccuracy = "0";
    protected String sMyFixTime = "00:00:00";
    /**
     * A non-empty sTrgTime makes drawValues print it as one value; updateTargetTime empties it so
     * the breakdown in sTrgTimeDays to sTrgTimeSec is drawn instead.
     */
    protected String	sTrgTime = "00:00:00";
    
    protected String	sTrgTimeDays = "";
    protected String	sTrgTimeHours = "";
    protected String	sTrgTimeMin = "";
    protected String	sTrgTimeSec = "";
    
    /**
     * The sTrg* coordinate, altitude and accuracy strings are written only by
     * processNewTargetLocation.
     */
    protected String sTrgLongitude = "00° 00' 00,00\" ";
    protected String sTrgLatitude = "00° 00' 00,00\"";
    protected String sTrgLngSuffix = "W";
    protected String sTrgLatSuffix = "N";
    protected String sTrgAltitude = "0";
    protected String sTrgAccuracy = "0";
    protected String sTrgDistance = "0";
    protected String sAccuracy = "-";
    protected String sSpeed = "-";
    /**
     * Unit words picked by updateTargetTime to agree with each count, e.g. the singular form for
     * exactly one day.
     */
    protected String sUnitDay = "";
    protected String sUnitHour = "";
    protected String sUnitMin = "";
    protected String sUnitSec = "";
    protected String sLengthUnit = "m";
    protected String sTimeSuffix = "";
    /**
     * Unit drawn after sTrgTime when drawValues takes its one-line time path.
     */
    protected String sWpTimeSuffix = "";
    protected String sDeclination = "0";
    protected String sInclination = "0";
    protected String sProvider = "network";
    protected String	sDistanceUnit = "m";
    /**
     * Heading unit labels, replaced from resources in the constructor; getHeadingUnits returns one
     * of them or the degree sign.
     */
    protected String	strMils = "mil";
    protected String	strThousands = "rml";
    protected String	strSpeed = "speed";
    protected String sSpeedUnit = "km/h";
    protected String	strUnitMetersSpeed = "km/h";
    protected String	strUnitMileSpeed= "mph";
    protected String	strUnitKnotsSpeed = "knt";
    
    /**
     * Titles for the grid formats, replaced with localized resources in the constructor and shown
     * by drawCoordValue.
     */
    protected String	strZoneSquare = "Zone,Square";
    protected String	strZone = "Zone";
    protected String	strGrid= "Grid";
    protected String	strEasting = "Easting";
    protected String	strNorthing = "Northing";
    

    /**
     * Localized labels that stay empty until the constructor loads them after its first
     * updatePreferences call.
     */
    protected String		strLongitude 		= "";
    protected String		strLatitude 		= "";
    protected String		strBearing  		= "";
    protected String		strHeading  		= "";
    protected String		strDistance  		= "";
    protected String		strWaypointBearing  = "";
    protected String		strWaypointDistance = "";
    protected String		strWaypointTime 	= "";
    protected String		strLocationTime 	= "";
    protected String		strAltitude  		= "";
    protected String		strAccuracy			= "";
    protected String		strProvider			= "";
    protected String		strAddress			= "";
    protected String		strNorthLat			= "";
	protected String		strSouthLat			= "";
	protected String		strEastLon			= "";
	protected String		strWestLon			= "";
	protected String		strEastDecl			= "";
	protected String		strWestDecl			= "";
	protected String		strAdressNotDefined = "";
	protected String strDeclination 	= "";
    protected String strInclination 	= "";
    protected String strUnitMeters 		= "m";
    protected String strUnitFeet 			= "ft";
    protected String strUnitKilometers 	= "km";
    protected String strUnitMile 			= "mi";
    /**
     * For each time unit, getRussianNum takes the plain name as the form for one, the name ending
     * in s for counts ending 2 to 4, and the name ending in 2 for the rest; the Max variant holds
     * the longest of the three.
     */
    protected String strUnitDay 		= "";
    protected String strUnitDayMax 		= "";
    protected String strUnitDays 		= "";
    protected String strUnitDays2 		= "";
    protected String strUnitHour 		= "";
    protected String strUnitHourMax 	= "";
    protected String strUnitHours 		= "";
    protected String strUnitHours2 		= "";
    protected String strUnitMin 		= "";
    protected String strUnitMinMax 		= "";
    protected String strUnitMins 		= "";
    protected String strUnitMins2 		= "";
    protected String strUnitSec 		= "";
    protected String strUnitSecMax 		= "";
    protected String strUnitSecs 		= "";
    protected String strUnitSecs2		= "";
    
    protected String strOutOfArea		= "out of area";
    
    /**
     * false switches altitude, accuracy and distance to feet or miles and the reading time to a
     * 12-hour clock with am/pm.
     */
    private boolean 	useMeter = true;
    
    /**
     * Read from preferences; getHeadingString and getHeadingUnits fall back to degrees for any
     * value they do not list.
     */
    private int		headingUnits = Preferences.VIS_HEADING_DEGREE;
    
    /**
     * One converter for every location: processNewLocation calls convert and then reads its public
     * result fields, so those fields describe the last converted reading.
     */
    GeoCoordConvertor	geoConvertor = new GeoCoordConvertor();
    
    /**
     * Selects the coordinate format in processNewLocation and drawCoordValue; updatePreferences
     * parses it from a string preference that defaults to "2".
     */
    private int 		coordFormat = GeoConst.COORD_TYPE_LATLONG_SECONDS;
	
	private boolean		dayMode 	 = true;
	private int			visStyle 	 = Preferences.VIS_STYLE_NORMAL;
	private int			nightColor 	 = Preferences.VIS_STYLE_NIGHT_ORANGE;
	
	/**
	 * The provider name "none" marks a slot that has not received a reading; the setters accept
	 * any reading into such a slot and later only strictly newer ones.
	 */
	private Location mMyLocation = new Location("none");
	private Location mTrgLocation = new Location("none");
	/**
	 * True once a target reading arrives; it gates bearing and distance, the heading unit after
	 * the bearing and the per-frame age update in draw.
	 */
	private boolean		targetSet = false;
	private int 		currentSource 	= MY_LOCATION;
	/**
	 * Age of the target reading split into parts by updateTargetTime; drawValues reads them to
	 * choose which two parts to show.
	 */
	private int			trgDays = 0;
	private int			trgHours = 0;
	private int			trgMin = 0;
	private int			trgSec = 0;
	
	/**
	 * Whole degrees after setHeading, including the 90-degree shift of the horizontal layout.
	 */
	private int heading;
	
	private Context	mContext;
	
	private Typeface mFace;

	
	/**
	 * Layout rectangles written by recalcLayout; drawValues draws into the own-coordinate,
	 * bearing, distance and target-time ones.
	 */
	private Rect	rcMyLongitude = new Rect();
	private Rect	rcMyLatitude = new Rect();
	private Rect	rcMyAddress	= new Rect();
	private Rect	rcTime = new Rect();
	private Rect	rcHeading = new Rect();
	private Rect	rcBearing = new Rect();
	private Rect	rcDistance = new Rect();
	private Rect	rcSpeed = new Rect();
	private Rect	rcTrgLongitude = new Rect();
	private Rect	rcTrgLatitude = new Rect();
	private Rect	rcTrgAddress	= new Rect();
	private Rect	rcTrgTime = new Rect();
	
	/**
	 * Scratch rectangles overwritten by every text measurement in calcColumnWidth, drawValue and
	 * drawComplexValue, so no value in them survives between calls.
	 */
	Rect	rcWork1 = new Rect();
	Rect	rcWork2 = new Rect();
	
	private RectF	rcWork = new RectF();
	
	/**
	 * updatePreferences runs before the label strings below are loaded, so its processNewLocation
	 * call formats with the still-empty labels; the next location, source or preference change
	 * rewrites the fields.
	 */
	public MapInfoDisplay(Context ctx) {
		mContext = ctx;
		
		// Only the language code is compared, so any Russian-language locale enables the Russian
		// plural rules.
		Locale lc = Locale.getDefault();
		if(lc.getLanguage().contentEquals("ru"))
			isRussian = true;
		updatePreferences();

		Resources r = mContext.getResources();

		// getDimensionPixelSize already returns pixels, so cornerSize and padding are not
		// multiplied by onePix like the text sizes.
		cornerSize = r.getDimensionPixelSize(R.dimen.map_bearing_corner_size);
	    padding = r.getDimensionPixelSize(R.dimen.map_bearing_padding);

	    onePix 	= r.getDimension(R.dimen.one_pixel);
	    textSizeVal 	*= onePix;
	    textSizeTitle	*= onePix;
	    textSizeAddress *= onePix;
	    textSizeHeading	*= onePix; 
	    // initColors must run before the paint setup below, which copies frameColor, titleColor
	    // and textColor into the paints.
	    initColors(r);
		
	    
		framePaint.setStrokeWidth(onePix);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(frameColor);
		

		textTitlePaint.setColor(titleColor);
		textTitlePaint.setTextSize(textSizeTitle);
		textTitlePaint.setTextAlign(Paint.Align.CENTER);
		// Measured after the title text size is set, so the degree width matches the size it is
		// drawn at.
		textTitlePaint.getTextWidths("" + '\u00b0', 0, 1, degreeUnitWidth);
	    
	    // Values use a bold italic sans typeface; the title paint keeps its default typeface.
	    mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
	    textValPaint.setTypeface(mFace);
		textValPaint.setColor(textColor);
		textValPaint.setTextSize(textSizeVal);
		// Centered alignment lets drawValue pass the rectangle's middle as x and have the text
		// spread evenly around it.
		textValPaint.setTextAlign(Paint.Align.CENTER);
		textValPaint.setSubpixelText(true);
		
		
		
		strLongitude 		= r.getString(R.string.info_longitude);
		strLatitude  		= r.getString(R.string.info_latitude);
		strBearing   		= r.getString(R.string.info_bearing);
		strHeading   		= r.getString(R.string.compass_heading);
		strDistance  		= r.getString(R.string.info_distance);
		strWaypointDistance = r.getString(R.string.info_wp_distance);
		strWaypointBearing  = r.getString(R.string.info_wp_bearing);
		strWaypointTime 	= r.getString(R.string.info_wp_time);
		strAccuracy 		= r.getString(R.string.info_accuracy);
		strLocationTime		= r.getString(R.string.info_location_time);
		strAltitude  		= r.getString(R.string.info_altitude);
		strProvider			= r.getString(R.string.info_provider);
		strAddress			= r.getString(R.string.info_address);
		strNorthLat			= r.getString(R.string.north_lat);
		strSouthLat			= r.getString(R.string.south_lat);
		strEastLon			= r.getString(R.string.east_lon);
		strWestLon			= r.getString(R.string.west_lon);
		strEastDecl			= r.getString(R.string.east_dec);
		strWestDecl			= r.getString(R.string.west_dec);
		
		strAdressNotDefined = r.getString(R.string.info_address_undefined);
		strDeclination 		= r.getString(R.string.info_declination);
        strInclination 		= r.getString(R.string.info_inclination);
        strUnitMeters 		= r.getString(R.string.info_unit_meter);
        strUnitKilometers 	= r.getString(R.string.info_unit_km);
        strUnitFeet 		= r.getString(R.string.info_unit_feet);
        strUnitMile 		= r.getString(R.string.info_unit_mile);
        strUnitDay 			= r.getString(R.string.info_unit_day2);
        strUnitDays 		= r.getString(R.string.info_unit_days);
        strUnitDays2 		= r.getString(R.string.info_unit_days2);
        strUnitHour 		= r.getString(R.string.info_unit_hour2);
        strUnitHours 		= r.getString(R.string.info_unit_hours);
        strUnitHours2 		= r.getString(R.string.info_unit_hours2);
        strUnitMin 			= r.getString(R.string.info_unit_min2);
        strUnitMins 		= r.getString(R.string.info_unit_mins);
        strUnitMins2 		= r.getString(R.string.info_unit_mins2);
        strUnitSec 			= r.getString(R.string.info_unit_sec2);
        strUnitSecs 		= r.getString(R.string.info_unit_secs);
        strUnitSecs2 		= r.getString(R.string.info_unit_secs2);
        
        strMils				= r.getString(R.string.head_unit_mil);
        strThousands		= r.getString(R.string.head_unit_thousands);
        
        strOutOfArea 		= r.getString(R.string.coord_out_of_area);
        strZoneSquare		= r.getString(R.string.coord_zone_square);
        strZone				= r.getString(R.string.coord_zone);
        strGrid				= r.getString(R.string.coord_grid);
        strEasting			= r.getString(R.string.coord_easting);
        strNorthing			= r.getString(R.string.coord_northing);
        
        
        // The longest of the three unit forms lets drawComplexValue reserve one fixed width
        // whatever count is shown.
        strUnitDayMax 		= getLongest(strUnitDay, strUnitDays, strUnitDays2); 
        strUnitHourMax 		= getLongest(strUnitHour, strUnitHours, strUnitHours2); 
        strUnitMinMax 		= getLongest(strUnitMin, strUnitMins, strUnitMins2); 
        strUnitSecMax 		= getLongest(strUnitSec, strUnitSecs, strUnitSecs2); 
	}
	
	/**
	 * Sets the width and orientation of the panel and recalculates the layout
	 * @param w panel width
	 * @param _isVertical vertical orientation
	 */
	public void setSize(int w, boolean _isVertical) {
		isVertical = _isVertical;
		panelWidth = w;
	    
	    // The layout depends on the label widths loaded in the constructor, so getHeight is valid
	    // only after this call.
	    recalcLayout();
	}
	
	public int getWidth() {
		return panelWidth;
	}
	
	public int getHeight() {
		return panelHeight;
	}
	
	/**
	 * Floors the input and in horizontal layout adds 90 with a single wrap, e.g. 300.7 becomes
	 * 300, then 390, then 30; the result stays within 0 to 359 for inputs from 0 up to 360.
	 */
	public void setHeading(float _heading) {
		heading = (int)(Math.floor(_heading));
		if(!isVertical) {
			heading = heading+90;
			if(heading >= 360)
				heading -= 360;
		} 
		sHeading = getHeadingString(heading);
	}
	
	/**
	 * Returns the stored whole-degree heading, including any 90-degree shift added by setHeading.
	 */
	public float getBearing() {
		return heading;
	}
	
	/**
	 * Ties go to the later argument: equal lengths return s3, and s2 beats s1 when those two tie,
	 * e.g. ("ab", "cd", "e") gives "cd".
	 */
	private String getLongest(String s1, String s2, String s3){
		if (s1.length() > s2.length()) {
			if (s1.length() > s3.length()) {
				return s1;
			} else {
				return s3;
			}
		} else {
			if (s2.length() > s3.length()) {
				return s2;
			} else {
				return s3;
			}
		}
	}
    
	/**
	 * List preferences are stored as strings and parsed with Integer.parseInt, so a non-numeric
	 * stored value throws NumberFormatException; processNewLocation then reformats the current
	 * reading in the new units and format.
	 */
	public void updatePreferences() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(mySharedPreferences != null) {
			dayMode 		= mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			visStyle 		= Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColor 		= Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			useMeter 		= mySharedPreferences.getBoolean("PREF_USE_METERS", true);
			headingUnits 	= Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			coordFormat 	= Integer.parseInt(mySharedPreferences.getString("PREF_LOCATION_FORMAT", "2"));
			
			processNewLocation();
		}
	}
	
    /**
     * Colors reload only on a real change; the text paints take the new colors at once, while
     * framePaint gets frameColor at the next draw.
     */
    public void setDayMode(boolean val) {
    	boolean oldMode = dayMode;
    	dayMode = val;
    	if(oldMode != val)
    		initColors(mContext.getResources());
    }
	
    public void setVisStyle(int val) {
    	int oldStyle = visStyle;
    	visStyle = val;
    	if(oldStyle != val)
    		initColors(mContext.getResources());
    }
	
    public void setNightColor(int val) {
    	int oldColor = nightColor;
    	nightColor = val;
    	if(oldColor != val)
    		initColors(mContext.getResources());
    }
	
	/**
	 * Day mode picks the text and frame colors; the title and shadow colors are the same in both
	 * modes.
	 */
	private  void initColors(Resources r) {
		
		textColor = r.getColor(dayMode ? R.color.map_infopanel_text : R.color.map_infopanel_text_night);
		titleColor = r.getColor(R.color.map_infopanel_title_text);
		frameColor = r.getColor(dayMode ? R.color.map_infopanel : R.color.map_infopanel_night);
		shadowColor = r.getColor(R.color.waypoint_text_shadow);
		textTitlePaint.setColor(titleColor);
		textValPaint.setColor(textColor);
	}
	
	/**
	 * Location.set copies the fields of val, so later changes to val do not reach mMyLocation; a
	 * reading with an equal or older time is ignored.
	 */
	public void setMyLocation(Location val) {
		if(mMyLocation.getProvider().contentEquals("none") || mMyLocation.getTime() < val.getTime()) {
			mMyLocation.set(val);
			processNewLocation();
		}
	}
	
	/**
	 * Uses the same newer-only rule as setMyLocation; resetTarget leaves mTrgLocation in place, so
	 * after a reset only a reading newer than the stored one is accepted.
	 */
	public void setTargetLocation(Location val) {
		if(mTrgLocation.getProvider().contentEquals("none") || mTrgLocation.getTime() < val.getTime()) {
			mTrgLocation.set(val);
			targetSet = true;
			
			processNewLocation();
		}
	}
	
	/**
	 * 0 is MY_LOCATION; clearing targetSet makes processNewLocation blank the bearing, distance
	 * and target time through resetTrack.
	 */
	public void resetTarget() {
		currentSource = 0;
		targetSet = false;
		processNewLocation();
	}
	
	/**
	 * Choosing DESTINATION before any target exists makes processNewLocation blank the whole panel
	 * through resetTargetAndTrack.
	 */
	public void setCurrentDataSource(int n) {
		if(n < MY_LOCATION || n > DESTINATION)
			return;
		currentSource = n;
		processNewLocation();
	}
	
	/**
	 * Drops the sign, since callers add a hemisphere word, and splits the value into degrees,
	 * minutes and seconds, e.g. -33.5125 gives 33°30'45.00". String.format uses the default
	 * locale, so the decimal separator can be a comma.
	 */
	public static String coordConvertor(double coord) {
		double val = Math.abs(coord);
		int deg = (int)Math.floor(val);
		int min = (int)Math.floor((val - deg) * 60);
		float sec = (float)(((val - deg) * 60 - min) * 60);
		return String.format("%d\u00b0%d'%.2f\"", deg, min, sec);
	}

	/**
	 * Degrees are floored; mils multiply by 17.7777778 (6400 per circle) and thousandths by
	 * 16.6666667 (6000 per circle), truncating toward zero, e.g. 90 degrees gives 1600 or 1500.
	 */
	private String getHeadingString(float angle)
	{
	    String s = "";
	    
	    switch(headingUnits) {
	    default:
	    case Preferences.VIS_HEADING_DEGREE:
	    	s = String.valueOf((int)(Math.floor(angle)));
	    	break;
	    case Preferences.VIS_HEADING_MILS:
	    	s = String.valueOf((int)(angle*17.7777778));
	    	break;
	    case Preferences.VIS_HEADING_THOUSANDS:
	    	s = String.valueOf((int)(angle*16.6666667));
	    	break;
	    }
	    
		return s;
	}
	
	/**
	 * The degree sign is returned as a unit so drawValue raises it beside the value; mil labels
	 * are drawn on the value's baseline.
	 */
	private String getHeadingUnits() {
		String strUnits = "";
	    
	    switch(headingUnits) {
	    default:
	    case Preferences.VIS_HEADING_DEGREE:
	    	strUnits = "\u00b0";
	    	break;
	    case Preferences.VIS_HEADING_MILS:
	    	strUnits = strMils;
	    	break;
	    case Preferences.VIS_HEADING_THOUSANDS:
	    	strUnits = strThousands;
	    	break;
	    }
	    
		return strUnits;
	}
	
	/**
	 * Chooses the location from currentSource, or blanks everything when DESTINATION is chosen
	 * without a target. The hemisphere words set first remain in place for MGRS, UTM and OSGB,
	 * whose cases replace only the coordinate strings.
	 */
	private void processNewLocation() {
    	Location loc = mMyLocation;
    	
    	if(currentSource == DESTINATION) {
    		if(!targetSet) {
    			resetTargetAndTrack();
    			return;
    		}
    		loc = mTrgLocation;
    	}
    	
	    double lat = loc.getLatitude();
	    double lng = loc.getLongitude();
	    double alt = loc.getAltitude();
	    if(lat < 0)
	    	sMyLatSuffix = strSouthLat;
	    else
	    	sMyLatSuffix = strNorthLat;
	    
	    sMyLatitude  = coordConvertor(lat);
	    
	    if(lng < 0) 
	    	sMyLngSuffix = strWestLon;
	    else
	    	sMyLngSuffix = strEastLon;
	    
	    sMyLongitude = coordConvertor(lng);

	    // convert runs with the current coordFormat, and each case below reads only the result
	    // fields of that format.
	    geoConvertor.convert(lat, lng, alt, coordFormat);
	    
	    switch(coordFormat) {
	    case GeoConst.COORD_TYPE_LATLONG_DEGREES:
	    case GeoConst.COORD_TYPE_LATLONG_MINUTES:
	    case GeoConst.COORD_TYPE_LATLONG_SECONDS:
	    	sMyLatitude = geoConvertor.latLonLatitude;
		    sMyLongitude = geoConvertor.latLonLongtitude;
		    // when not decimal mode let's cut values length down to 12 characters
	    	if(coordFormat != GeoConst.COORD_TYPE_LATLONG_SECONDS) {
	    		if(sMyLatitude.length() > 12)
	    			sMyLatitude = sMyLatitude.substring(0, 12);
	    		if(sMyLongitude.length() > 12)
	    			sMyLongitude = sMyLongitude.substring(0, 12);
	    	}
	    	sMyLatSuffix = geoConvertor.sLatSuffix;
	    	sMyLngSuffix = geoConvertor.sLngSuffix;
	    	break;
	    // sMyLatitude holds the MGRS northing and sMyLongitude the easting; drawCoordValue later
	    // joins them in easting, northing order.
	    case GeoConst.COORD_TYPE_MGRS:
	    	sMyLatitude  = geoConvertor.mgrsNorthing;
	    	sMyLongitude  = geoConvertor.mgrsEasting;
	    	sMGRSzone = geoConvertor.mgrsZone;
	    	sMGRSquare = geoConvertor.mgrsSquare;
	    	break;
	    case GeoConst.COORD_TYPE_UTM:
	    	// Both strings carry the UTM zone and a space as a prefix, followed by the northing or
	    	// the easting.
	    	sMyLatitude  = geoConvertor.utmZone+ " " + geoConvertor.utmNorthing;
	    	sMyLongitude  = geoConvertor.utmZone+" "+geoConvertor.utmEasting;
	    	sUtmLatitudeBand = geoConvertor.utmLatitudeBand;
	    	sUtmHemisphere = geoConvertor.utmHemisphere;
	    	sUtmZone = geoConvertor.utmZone;
	    	break;
	    case GeoConst.COORD_TYPE_OSGB:
	    	sMyLatitude = geoConvertor.osgbNorthing;
	    	sMyLongitude = geoConvertor.osgbEasting;
	    	sOSGBzone = geoConvertor.osgbZone;
	    	break;
	    // Any other format falls back to degrees, minutes and seconds from coordConvertor with
	    // hemisphere words.
	    default:
		    if(lat < 0)
		    	sMyLatSuffix = strSouthLat;
		    else
		    	sMyLatSuffix = strNorthLat;
		    
		    if(lng < 0) 
		    	sMyLngSuffix = strWestLon;
		    else
		    	sMyLngSuffix = strEastLon;
		    
		    sMyLatitude  = coordConvertor(lat);
		    sMyLongitude = coordConvertor(lng);
	    	break;
	    }
	    
	    // %tk gives the 0 to 23 hour and %tl the 1 to 12 hour; with %tl, Date.getHours in the
	    // local time zone picks am or pm, e.g. 14:05:09 shows 2:05:09 with pm.
	    long t = loc.getTime();
	    Date dt = new Date(t);

	    if (useMeter == true) {
	    	sMyAltitude = String.valueOf((int) (Math.floor(loc.getAltitude())));
	    	sMyAccuracy = String.valueOf((int) (Math.floor(loc.getAccuracy())));
	    	sMyFixTime = String.format("%tk:%tM:%tS", t, t, t);
	    	sTimeSuffix = "";
	    } else {
	    	// 3.281 converts meters to feet and the result is floored, e.g. 10.5 m gives 34 ft.
	    	sMyAltitude = String.valueOf((int) (Math.floor(loc.getAltitude() * 3.281)));
	    	sMyAccuracy = String.valueOf((int) (Math.floor(loc.getAccuracy() * 3.281)));
	    	sMyFixTime = String.format("%tl:%tM:%tS", t, t, t);
	    	if (dt.getHours() >= 12)
	    		sTimeSuffix = sTimeSuffixPm;
	    	else
	    		sTimeSuffix = sTimeSuffixAm;
	    }
	    
	    // When no target is set, resetTrack just below overwrites this with an empty string.
	    sProvider = loc.getProvider().toUpperCase();
	    
	    if(targetSet) {
	    	// updates track to the destination waypoint
	    	updateTrack();
	    } else {
	    	// in case we see only my location just prevent updates of track info
	    	resetTrack();
	    }
	}
	
    
    /**
     * sTrgTime becomes a single space, not empty, because drawValues takes the plain one-line path
     * whenever sTrgTime has length >= 1. A space therefore hides the day/hour breakdown while
     * showing nothing.
     */
    private void resetTrack() {
    	sTimeSuffix = "";
	    sBearing = "";
	    sTrgDistance = "";
	    sDistanceUnit = "";
	    sProvider = "";

        sTrgTime = " ";
    }
    
    /**
     * Used when DESTINATION is chosen without a target: it blanks the own coordinate, altitude,
     * accuracy and time fields as well as every track field.
     */
    private void resetTargetAndTrack() {
    	sMyLatSuffix = "";
	    sMyLatitude  = "";
	    sMyLngSuffix = "";
	    sMyLongitude = "";
	    sMyAltitude = "";
	    sMyAccuracy = "";
	    sMyFixTime = " ";
    	sTimeSuffix = "";
	    sBearing = "";
	    sTrgDistance = "";
	    sDistanceUnit = "";
	    sProvider = "";
        sTrgTime = " ";
    }
    
    /**
     * Bearing and distance always run from mMyLocation to mTrgLocation, whichever location
     * currentSource shows.
     */
    private void updateTrack() {
    	float bearing = mMyLocation.bearingTo(mTrgLocation);
    	// bearingTo returns -180 to 180, so negatives are shifted into 0 to 360, e.g. -45 becomes
    	// 315.
    	if(bearing < 0)
    		bearing += 360;
    	sBearing = getHeadingString(bearing);
    	
    	float distance = mMyLocation.distanceTo(mTrgLocation);
		// above 1199 meters the distance is shown in kilometers or miles,
		// otherwise in meters or feet
    
	    if(useMeter) {
	    	// Examples: 1199 m shows "1199" m and 1200 m shows "1.20" km; without meters, 1000 m
	    	// shows 3281 ft and 10000 m shows "6.21" mi, as the threshold is always checked in
	    	// meters.
	    	if(distance > 1199) {
		    	sTrgDistance = String.format("%.2f", distance * 0.001);
		    	sDistanceUnit = strUnitKilometers;
		    } else {
		    	sTrgDistance = String.valueOf((int) Math.floor(distance));
		    	sDistanceUnit = strUnitMeters;
		    }
		} else {
			if(distance > 1199) {
		    	sTrgDistance = String.format("%.2f", distance * 0.000621);
		    	sDistanceUnit = strUnitMile;
		    } else {
		    	sTrgDistance = String.valueOf((int)Math.floor(distance * 3.281));
		    	sDistanceUnit = strUnitFeet;
		    }
		}
	    
	}
	
	/**
	 * Formats the target location into the sTrg* fields with the same sign-to-hemisphere rule as
	 * the fallback format, then refreshes bearing and distance through updateTrack.
	 */
	private void processNewTargetLocation() {
		
		double lat = mTrgLocation.getLatitude();
	    if(lat < 0)
	    	sTrgLatSuffix = strSouthLat;
	    else
	    	sTrgLatSuffix = strNorthLat;
	    
	    sTrgLatitude  = coordConvertor(lat);
	    
	    double lng = mTrgLocation.getLongitude();
	    if(lng < 0) 
	    	sTrgLngSuffix = strWestLon;
	    else
	    	sTrgLngSuffix = strEastLon;
	    
	    sTrgLongitude = coordConvertor(lng);

	    if(useMeter) {
	    	sTrgAltitude = String.valueOf((int)Math.floor(mTrgLocation.getAltitude()));
	    	sTrgAccuracy = String.valueOf((int)Math.floor(mTrgLocation.getAccuracy()));
	    } else {
	    	sTrgAltitude = String.valueOf((int)Math.floor(mTrgLocation.getAltitude() * 3.281));
	    	sTrgAccuracy = String.valueOf((int)Math.floor(mTrgLocation.getAccuracy() * 3.281));
	    }
	    
	    updateTrack();
	}
	
	/**
	 * Converts the age of the target fix into days, hours, minutes and seconds, e.g. 90061 s gives
	 * 1, 1, 1, 1. A fix time of 0 counts as 100 ms ago, so every field shows 0. A fix time in the
	 * future also leaves every field at 0. Emptying sTrgTime tells drawValues to use the two-part
	 * breakdown.
	 */
	private void updateTargetTime() {
		long t = mTrgLocation.getTime();
	    if(t == 0)
	    	t = System.currentTimeMillis() - 100;
	    
	    trgDays = 0;
	    trgHours = 0;
	    trgMin = 0;
	    trgSec = 0;
	    // Integer division drops partial seconds, so an age under one second leaves every part at
	    // zero.
	    long toff = (System.currentTimeMillis() - t)/1000;
	    if(toff >= 86400) {
		    trgDays = (int)(toff/86400);
	    	toff %= 86400;
	    }
	    if(toff >= 3600) {
	    	trgHours = (int)(toff/3600);
	    	toff %= 3600;
	    }
	    if(toff >= 60) {
	    	trgMin = (int)(toff/60);
	    	toff %= 60;
	    }
	    if(toff > 0) {
	    	trgSec = (int)toff;
	    }
	    
	    sTrgTime = "";
	    sTrgTimeDays = Integer.toString(trgDays);
	    sTrgTimeHours = Integer.toString(trgHours);
	    sTrgTimeMin = Integer.toString(trgMin);
	    sTrgTimeSec = Integer.toString(trgSec);
	    
	    // Russian unit forms depend on the last digits of each count; otherwise the singular form
	    // is used only for exactly 1, e.g. 0 seconds takes the plural.
	    if(isRussian) {
	    	sUnitDay = getRussianNum(trgDays, strUnitDay, strUnitDays, strUnitDays2);
	    	sUnitHour = getRussianNum(trgHours, strUnitHour, strUnitHours, strUnitHours2);
	    	sUnitMin = getRussianNum(trgMin, strUnitMin, strUnitMins, strUnitMins2);
	    	sUnitSec = getRussianNum(trgSec, strUnitSec, strUnitSecs, strUnitSecs2);
	    } else {
	    	sUnitDay = (trgDays == 1) ? strUnitDay : strUnitDays;
	    	sUnitHour = (trgHours == 1) ? strUnitHour : strUnitHours;
	    	sUnitMin = (trgMin == 1) ? strUnitMin : strUnitMins;
	    	sUnitSec = (trgSec == 1) ? strUnitSec : strUnitSecs;
	    }
	}
	
	/**
	 * Returns one for counts ending in 1, toFive for endings 2 to 4 and many for endings 0 and 5
	 * to 9, with 11 to 20 always many, e.g. 21 gives one, 23 toFive, 12 and 25 many.
	 */
	private String getRussianNum(int val, String one, String toFive, String many) {
		if(val % 10 == 0)
			return many;
		if(val > 10 && val < 21)
			return many;
		
		if(val % 10 == 1)
			return one;
		if(val % 10 < 5)
			return toFive;
		return many;
	}
	
	/**
	 * Creates readable view of intervals
	 * @param off - interval in ms
	 * @return string of readable form such as "+h:m:s"
	 */
	public static String intervalToHms(long off) {
		String hms = "";
		if(off == 0)
			return hms;
		// Works in whole seconds truncated toward zero, and intervals under a second give just the
		// sign. Negative values write "-" and then flip l, e.g. -65000 gives "-1:05".
		long l = off/1000;
		if(l >= 0) {
			hms = hms + "+";
		}
		else {
			hms = hms + "-";
			l = -l;
		}
		if(l >= 3600) {
			hms = hms + (l/3600) + ":";
			l = l % 3600;
		}
		// Once a higher part is written, the lower ones follow in two digits: "+1:00:05", "+2:00".
		if(l >= 60 || hms.length() > 1) {
			// l below 600 means fewer than ten minutes remain, so the minutes get a leading zero
			// only after an hour part, e.g. 65000 gives "+1:05" without padding.
			hms = hms + (hms.length() > 1 && l < 600 ? "0" : "") + (l/60) + ":";
			l = l % 60;
		}
		if(l > 0 || hms.length() > 1) {
			hms = hms + (hms.length() > 1 && l < 10 ? "0" : "") + l;
		}
		return hms;
	}
	
	/**
	 * Splits into d, h, m and s without padding and ends with seconds, e.g. 90061000 ms gives
	 * "1d1h1m1s" and 60000 gives "1m0s"; zero and negative intervals give an empty string.
	 */
	public static String intervalToDhm(long off) {
		String hms = "";
		if(off == 0)
			return hms;
		long l = off/1000;
		if(l >= 86400) {
			hms = hms + (l/86400) + "d";
			l = l % 86400;
		}
		if(l >= 3600) {
			hms = hms + (l/3600) + "h";
			l = l % 3600;
		}
		if(l >= 60) {
			hms = hms + (l/60) + "m";
			l = l % 60;
		}
		if(l >= 0) {
			hms = hms + l + "s";
		}
		return hms;
	}
	
	/**
	 * Centers a textWidth-wide box on rcSource and raises its top by cornerSize; the height adds
	 * cornerSize and half the padding to textHeight. A new RectF is returned on each call.
	 */
	public RectF getDisplayRect(Rect rcSource) {
		RectF rcfText = new RectF();
		rcfText.left = rcSource.left + rcSource.width()/2 - textWidth/2;
		rcfText.top = rcSource.top - cornerSize;
		rcfText.right = rcfText.left + textWidth;
		rcfText.bottom = rcfText.top + textHeight + cornerSize + padding/2; 
		return rcfText;
	}
	
	/**
	 * Grows each side by twice the blur plus the larger shadow offset, e.g. (5 + 3) * 2 = 16
	 * pixels with the default values.
	 */
	public RectF getShadowedDisplayRect (Rect rcSource) {
		RectF rcRes = getDisplayRect(rcSource);
		rcRes.inset(-(shadowBlur + Math.max(shadowX, shadowY))*2, -(shadowBlur + Math.max(shadowX, shadowY))*2);
		return rcRes;
	}
	
    /**
     * isLongitude selects the first row (longitude, MGRS zone and square, UTM easting or OSGB
     * zone) or the second (latitude, grid reference or UTM northing). In the military style the
     * hemisphere joins the title in parentheses instead of following the value; any unlisted
     * format draws nothing.
     */
    private void drawCoordValue(Canvas canvas, Rect r, boolean isLongitude) {
    	StringBuilder sb = new StringBuilder();
		if(isLongitude) {
		    switch(coordFormat) {
	    	case GeoConst.COORD_TYPE_LATLONG_DEGREES:
	    	case GeoConst.COORD_TYPE_LATLONG_MINUTES:
	    	case GeoConst.COORD_TYPE_LATLONG_SECONDS:
				if(visStyle == Preferences.VIS_STYLE_MIL) {
	        		sb.append(strLongitude);
	        		sb.append(" (");
	        		sb.append(sMyLngSuffix);
	        		sb.append(")");
					drawValue(canvas, r, sb.toString(), sMyLongitude, "", textTitlePaint, textValPaint, 0);
				} else {
					drawValue(canvas, r, strLongitude, sMyLongitude, sMyLngSuffix, textTitlePaint, textValPaint, 0);
				}
				break;
			case GeoConst.COORD_TYPE_MGRS:
				drawValue(canvas, r, strZoneSquare, sMGRSzone, sMGRSquare, textTitlePaint, textValPaint, 0);
				break;
			case GeoConst.COORD_TYPE_UTM:
				drawValue(canvas, r, strEasting, sMyLongitude, "", textTitlePaint, textValPaint, 0);
				break;
			case GeoConst.COORD_TYPE_OSGB:
				// An empty sOSGBzone shows strOutOfArea as the unit with an empty value, which
				// drawValue centers on the column.
				if(sOSGBzone.length() > 0)
					drawValue(canvas, r, strZone, sOSGBzone, "", textTitlePaint, textValPaint, 0);
				else
					drawValue(canvas, r, strZone, "", strOutOfArea, textTitlePaint, textValPaint, 0);
				break;
		}
	} else {
	    switch(coordFormat) {
	    	case GeoConst.COORD_TYPE_LATLONG_DEGREES:
	    	case GeoConst.COORD_TYPE_LATLONG_MINUTES:
	    	case GeoConst.COORD_TYPE_LATLONG_SECONDS:
				if(visStyle == Preferences.VIS_STYLE_MIL) {
					sb.delete(0, sb.length());
					sb.append(strLatitude);
					sb.append(" (");
					sb.append(sMyLatSuffix);
					sb.append(")");
					drawValue(canvas, r, sb.toString(), sMyLatitude, "", textTitlePaint, textValPaint, 0);
				} else {
					drawValue(canvas, r, strLatitude, sMyLatitude, sMyLatSuffix, textTitlePaint, textValPaint, 0);
				}
				break;
			case GeoConst.COORD_TYPE_MGRS:
				sb.setLength(0);
				// Easting and northing separated by a space.
				sb.append(sMyLongitude);
				sb.append(" ");
				sb.append(sMyLatitude);
				drawValue(canvas, r, strGrid, sb.toString(), "", textTitlePaint, textValPaint, 0);
				break;
			case GeoConst.COORD_TYPE_UTM:
				drawValue(canvas, r, strNorthing, sMyLatitude, "", textTitlePaint, textValPaint, 0);
				break;
			case GeoConst.COORD_TYPE_OSGB:
				if(sOSGBzone.length() > 0) {
					sb.setLength(0);
					sb.append(sMyLongitude);
					sb.append(" ");
					sb.append(sMyLatitude);
					drawValue(canvas, r, strGrid, sb.toString(), "", textTitlePaint, textValPaint, 0);
				}
				else
					drawValue(canvas, r, strGrid, "", strOutOfArea, textTitlePaint, textValPaint, 0);
				break;
		}
	    
 		
	}
    }
	
    
    /**
     * Draws into the rectangles from recalcLayout; r is not used for placement. The target-age
     * cell takes the first form that applies: a non-empty sTrgTime as one value, then days with
     * hours, hours with minutes, or minutes with seconds.
     */
    public void drawValues(Canvas canvas, Rect r) {

    drawCoordValue(canvas, rcMyLongitude, true);
    drawCoordValue(canvas, rcMyLatitude, false);

    // The heading unit appears only with a target, since resetTrack empties sBearing otherwise.
    drawValue(canvas, rcBearing, strBearing, sBearing, targetSet ? getHeadingUnits() : "", textTitlePaint, textValPaint, 0);
    
    drawValue(canvas, rcDistance, strDistance, sTrgDistance, sDistanceUnit, textTitlePaint, textValPaint, 0);
    
    
    if(sTrgTime.length() >= 1) {
    	drawValue(canvas, rcTrgTime, strWaypointTime, sTrgTime, sWpTimeSuffix, textTitlePaint, textValPaint, 0);
    } else if(trgDays > 0) {
    	// fixPos true makes drawComplexValue reserve two-digit counts and the longest unit forms,
    	// so both parts keep their positions as the counts change.
    	drawComplexValue(canvas, rcTrgTime, strWaypointTime, sTrgTimeDays, sUnitDay, 
    			sTrgTimeHours, (trgHours == 0)?"":sUnitHour, 
    				textTitlePaint, textValPaint, true, strUnitDayMax, strUnitHourMax);
    } else if(trgHours > 0) {
    	// Zero minutes become empty strings, which drawComplexValue skips, e.g. 2 hours 0 minutes
    	// shows only the hour part.
    	drawComplexValue(canvas, rcTrgTime, strWaypointTime, (trgHours == 0)?"":sTrgTimeHours, (trgHours == 0)?"":sUnitHour, 
    			(trgMin == 0)?"":sTrgTimeMin, (trgMin == 0)?"":sUnitMin, 
    				textTitlePaint, textValPaint, true, strUnitHourMax, strUnitMinMax);
    } else {
    	// With no minutes, fixPos is false, so the seconds part alone is centered by its own
    	// width; if both counts are 0 only the header is drawn.
    	drawComplexValue(canvas, rcTrgTime, strWaypointTime, (trgMin == 0)?"":sTrgTimeMin, (trgMin == 0)?"":sUnitMin, 
				(trgSec == 0)?"":sTrgTimeSec, (trgSec == 0)?"":sUnitSec,
				textTitlePaint, textValPaint, (trgMin != 0), strUnitMinMax, strUnitSecMax);
    }
    }
	
    /**
     * updateTargetTime runs every frame so the age ticks without a new fix. It must run before
     * drawValues reads the time fields. framePaint is left in FILL with a shadow layer after this.
     */
    public void draw(Canvas canvas, Rect r) {

		
	    // update target time
	    if(targetSet) {
	    	updateTargetTime();
	    }

		// fill the panel background with a shadow
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setColor(frameColor);
		
		// The shadow layer stays on framePaint for everything it draws from here on; the text
		// paints draw without a shadow.
		framePaint.setShadowLayer(shadowBlur, shadowX, shadowY, shadowColor);
		canvas.drawRect(r, framePaint);

		drawValues(canvas, r);
    }

    /**
     * Returns the layout rectangle itself rather than a copy, so later recalcLayout calls show
     * through to the caller.
     */
    public Rect getHeadingRect() {
    	return rcHeading;
    }
    
    public Rect getTrgTimeRect() {
    	return rcTrgTime;
    }
    
	/**
	 * Column widths come from measuring a title against a sample value, so longer localized labels
	 * widen the columns. col1 and col3 use the longitude width; col2 uses the altitude title or a
	 * "1000.0 mil" sample.
	 */
	public void recalcLayout() {
		int col3 = (int)(calcColumnWidth(strLongitude, "00° 00'00,00\"") + padding);
		int col1 = col3;
		int col2 = calcColumnWidth(strAltitude, "1000.0 mil");
		int workWidth = (int)(panelWidth - padding*2);
		
		// Row pitch is one value line, one title line and the padding, e.g. 16 + 11 + 5 = 32
		// pixels at onePix 1 with padding 5.
		int yStep = (int)(textSizeVal + textSizeTitle + padding);
		int intPadding;
		int xCol = 0;
		int x=0, y=0;
		if(isVertical) {
			// column positions are fixed here
			intPadding = (workWidth - (col1+col2+col3))/2;
			
			xCol = (int)padding;
			x = xCol;
			y = (int)padding/2;

			rcMyLongitude.set(x, y, x+col1-intPadding/2, (int)(y+yStep-padding/2)); 
			rcMyLatitude.set(rcMyLongitude); 
			rcMyLatitude.offset(0, yStep);
			rcMyAddress.set(x, y, x+col1-intPadding/2, (int)(y + 2*yStep-padding/2)); 

			x += col1 + intPadding;
			y = (int)padding/2;
			// The heading cell is taller by the heading-minus-value text size plus one pixel;
			// bearing copies it one row lower and then takes that extra height back off.
			rcHeading.set(x, y, x+col2-intPadding/2, (int)(y+yStep-padding/2 + (textSizeHeading - textSizeVal)) + 1);
			rcBearing.set(rcHeading);
			rcBearing.offset(0, yStep);
			rcBearing.bottom -= (textSizeHeading - textSizeVal);

			x += col2 + intPadding;
			y = (int)padding/2;
			rcDistance.set(x, y, x+ col3-intPadding/2, (int)(y+yStep-padding/2));
			
			rcTrgTime.set(rcDistance);
			// Target time sits one row below distance, moved 5 units left and widened by 12 units
			// on each side, scaled by onePix.
			rcTrgTime.offset((int)(-5*onePix), yStep);
			rcTrgTime.inset((int)(-12*onePix), 0);
			
			// Half the padding below the last row; getHeight returns this value.
			panelHeight = (int)(rcTrgTime.bottom + padding/2);
			
		} else {
			
			// One row: longitude and latitude on the left, heading and bearing around the center,
			// distance and target time to the right; the spare width is budgeted for six column
			// widths and clamped at zero.
			intPadding = (workWidth - (2*col1+col2+3*col3))/2;
			if(intPadding < 0) intPadding = 0;
			
			xCol = (int)padding;
			x = xCol;
			y = (int)padding/2;
			
			rcMyLongitude.set(x, y, x+col1-intPadding/2, (int)(y+yStep-padding/2)); 
			rcMyLatitude.set(rcMyLongitude); 
			rcMyLatitude.offset(rcMyLongitude.width()+2*intPadding, 0);
			rcMyAddress.set(x, y, x+col1-intPadding/2, (int)(y + 2*yStep-padding/2)); 

			x = panelWidth/2;
			y = (int)padding/2;
			rcHeading.set(x, y, x+col2-intPadding/2, (int)(y+yStep-padding/2 + (textSizeHeading - textSizeVal)) + 1);
			// Heading is centered on the panel's middle; bearing then starts three quarters of a
			// heading width plus half the spare width to the right of heading's left edge.
			rcHeading.offset(-rcHeading.width()/2, 0);
			rcBearing.set(rcHeading);
			rcBearing.offset(rcHeading.width()*3/4+intPadding/2, 0);
			rcBearing.bottom -= (textSizeHeading - textSizeVal);

			// Distance starts at the panel middle plus col2 and the spare width, measured from the
			// middle rather than from the shifted heading cell.
			x += col2 + intPadding;
			y = (int)padding/2;
			rcDistance.set(x, y, x+ col3-intPadding/2, (int)(y+yStep-padding/2));

			rcTrgTime.set(rcDistance);
			rcTrgTime.inset((int)(-12*onePix), 0);
			rcTrgTime.offset(rcDistance.width()+intPadding/2, 0);
			
			panelHeight = (int)(rcTrgTime.bottom + padding/2);

		}
    	
	}
	
	/**
	 * Returns the wider of the title's ink bounds in the title paint and the sample's in the value
	 * paint, overwriting rcWork1 and rcWork2.
	 */
	private int calcColumnWidth(String title, String val) {
		
		textTitlePaint.getTextBounds(title, 0, title.length(), rcWork1);
		textValPaint.getTextBounds(val, 0, val.length(), rcWork2);
		
		return Math.max(rcWork1.width(), rcWork2.width());
		
	}
    
	/**
	 * Draws the header, then the value one value line lower, both centered on r's middle minus
	 * intOff. A unit starting with a degree sign has the sign raised by half a title line just
	 * after the value, with any rest on the baseline after it; other units follow the value, or
	 * take its place centered when val is empty.
	 */
	private void drawValue(Canvas canvas, Rect r, String header, String val, String unit, Paint paintTitle, Paint paintVal, int intOff) {
		int x = r.centerX();
	    int y = r.top;
	    int w = r.width();

	    canvas.drawText(header, x, y+textSizeTitle, paintTitle);
	    canvas.drawText(val, x-intOff, y+textSizeTitle+textSizeVal, paintVal);
	    

	    // The value is measured with textValPaint, which every caller also passes as paintVal.
	    textValPaint.getTextBounds(val, 0, val.length(), rcWork2);
	    textTitlePaint.getTextBounds(unit, 0, unit.length(), rcWork1);

	    int yOff = 0;
	    if(unit.length() > 0) {
		    if(unit.charAt(0) == '\u00b0') {
		    	yOff -= textSizeTitle/2;
		    	paintTitle.setTextAlign(Paint.Align.LEFT);
		    	// degree sign
		    	canvas.drawText(unit, 0, 1, x-intOff+rcWork2.width()/2 + 2*onePix, y+textSizeTitle+textSizeVal+yOff, paintTitle);
		    	if(unit.length() > 1)
		    		canvas.drawText(unit, 1, unit.length(), rcWork2.width()/2 + x + 2*onePix + degreeUnitWidth[0], y+textSizeTitle+textSizeVal, paintTitle);
		    	paintTitle.setTextAlign(Paint.Align.CENTER);
		    } else if(val.length() > 0) {
		    	canvas.drawText(unit, x-intOff+rcWork2.width()/2 + rcWork1.width()/2 + 2*onePix, y+textSizeTitle+textSizeVal+yOff, paintTitle);
		    } else {
		    	canvas.drawText(unit, x-intOff, y+textSizeTitle+textSizeVal+yOff, paintTitle);
		    }
	    }
	}
    
	/**
	 * Draws the header, then two number-and-unit pairs side by side, centered together in r, with
	 * numbers right-aligned and units left-aligned after them. With fixPos each pair is sized for
	 * "88" and the longest unit form; otherwise real widths are used and an empty value takes no
	 * space.
	 */
	private void drawComplexValue(Canvas canvas, Rect r, String header, String val1, String unit1, String val2, String unit2, 
    		Paint paintTitle, Paint paintVal, boolean fixPos, String unit1max, String unit2max) {
		int x = r.centerX();
	    int y = r.top;
	    int w = r.width();

	    canvas.drawText(header, x, y+textSizeTitle, paintTitle);

	    Paint.Align oldValAlign = paintVal.getTextAlign();
	    // Every caller passes textTitlePaint as paintTitle, so saving its alignment here restores
	    // paintTitle at the end.
	    Paint.Align oldTitleAlign = textTitlePaint.getTextAlign();
	    
	    paintVal.setTextAlign(Paint.Align.RIGHT);
	    paintTitle.setTextAlign(Paint.Align.LEFT);
	    
	    // Day width
	    int text1Width = 0;
	    int val1w = 0;
	    // Without fixPos an empty val1 adds no width, so the second pair centers alone.
	    if(val1.length() != 0 || fixPos) {
	    	if(fixPos) {
	    		paintVal.getTextBounds("88", 0, 2, rcWork1);
	    		paintTitle.getTextBounds(unit1max, 0, unit1max.length(), rcWork2);
	    	} else {
			    textValPaint.getTextBounds(val1, 0, val1.length(), rcWork1);
			    paintTitle.getTextBounds(unit1, 0, unit1.length(), rcWork2);
	    	}
	    	val1w = rcWork1.width();
	    	int unit1w = rcWork2.width();
	    	text1Width = (int)(val1w + unit1w + 2*onePix);
	    } 
	    // Hour width
	    int text2Width = 0;
	    int val2w = 0;
	    if(val2.length() != 0 || fixPos) {
	    	if(fixPos) {
	    		paintVal.getTextBounds("88", 0, 2, rcWork1);
	    		paintTitle.getTextBounds(unit2max, 0, unit2max.length(), rcWork2);
	    	} else {
			    paintVal.getTextBounds(val2, 0, val2.length(), rcWork1);
			    paintTitle.getTextBounds(unit2, 0, unit2.length(), rcWork2);
	    	}
		    val2w = rcWork1.width();
		    int unit2w = rcWork2.width();
			    
		    text2Width = (int)(val2w + unit2w + 2*onePix);
	    }
	    // Centers the combined width, e.g. r 120 wide with pairs of 40 and 30 gives an offset of
	    // 25.
	    int xOff = (r.width() - (text1Width+text2Width))/2;
	    
	    int x1 = r.left + xOff - (int)(3*onePix);
	    int yOff = 0;
	    if(val1.length() != 0) {
		    // display Day
		    canvas.drawText(val1, x1 + val1w, y+textSizeTitle+textSizeVal, paintVal);
		    if(unit1 == "\u00b0")
		    	yOff -= textSizeTitle/2;
		    canvas.drawText(unit1, x1+val1w + 2*onePix, y+textSizeTitle+textSizeVal+yOff, paintTitle);
		    // Moves past the first pair plus 3 units, which cancels the 3-unit shift x1 started
		    // with.
		    x1 += (int)(3*onePix) + text1Width;
	    }
	    if(val2.length() != 0) {
	    	// display hour
	    	yOff = 0;
		    canvas.drawText(val2, x1 + val2w, y+textSizeTitle+textSizeVal, paintVal);
		    if(unit2 == "\u00b0")
		    	yOff -= textSizeTitle/2;
		    canvas.drawText(unit2, x1+val2w + 2*onePix, y+textSizeTitle+textSizeVal+yOff, paintTitle);
	    
	    }

	    // Restores the caller's alignments, since both paints are shared with drawValue, which
	    // draws centered.
	    paintVal.setTextAlign(oldValAlign);
	    paintTitle.setTextAlign(oldTitleAlign);
	}
}
