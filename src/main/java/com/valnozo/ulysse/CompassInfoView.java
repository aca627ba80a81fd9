/*
 * Shows position, heading, altitude, accuracy, fix time, waypoint and magnetic readings as text on
 * an Android view, or a multi-line address instead. setLocation, setMagneticParamters and
 * setWpParams turn raw values into display strings kept in fields, and setLocationAddress stores
 * its text as given. onDraw only lays out those strings: a two-column grid when the view is wider
 * than tall, otherwise an address box above a narrow value column. A click cycles the display mode
 * and saves it. Preferences set the units, coordinate format, heading units and colours. While the
 * window is visible, a handler redraws the whole view about once a second.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.ulysse.geo.GeoConst;
import com.valnozo.ulysse.geo.GeoCoordConvertor;

import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click and touch listener, so a tap gives haptic feedback on press and then
 * advances the display mode.
 */
public class CompassInfoView extends View implements View.OnClickListener, View.OnTouchListener {
	final static String TAG = "CompassInfoView";

	// feet in meter
	final private static double feetScale = 3.281;
	
	/**
	 * Appended after 12-hour fix times when mUnit is 1, chosen from the local hour of the fix.
	 */
	protected final static String sTimeSuffixAm = "am";
	protected final static String sTimeSuffixPm = "pm";

	/**
	 * Keys in the private WORKING_PREF store, which keeps this view's mode and unit choice apart
	 * from the app's default preferences.
	 */
	private static final String COMPASS_INFO_MODE = "CompassInfoMode";
	private static final String COMPASS_UNITS = "CompassUnits";
	public static final String WORKING_PREF = "UlysseCompassPref";

	/**
	 * Set when the default locale language is ru; it selects the three-form plural rule for day
	 * and hour units.
	 */
	private boolean isRussian = false;

	int clrTextValue;
	int clrTextTitle;
	int clrActiveSat;
	int clrInactiveSat;
	int clrFrame;

	/**
	 * Placeholder sizes only; the constructor replaces all four with dimension resources in
	 * pixels.
	 */
	float textSizeVal = 24;
	float textSizeTitle = 12;
	float textSizeAddress = 18;
	float textSizeTiny = 8;

	/**
	 * Scaled by onePix in the constructor; because the field is an int the product is truncated,
	 * so 3 * 1.5 gives 4.
	 */
	int colSatWidth = 3;

	// padding around both columns (screen and between columns)
	int padding = 5;
	
	// size of one pixel in device pixels
	float onePix = 1.0f;

	// width of the degree sign
	float[] degreeUnitWidth = new float[3];	

	// 0=meters/UTC, 1=feets/12h AM/PM
	private int mUnit = 0;
	// 0=GPS and waypoint info, 1=magnetic params, 2=address (horizontal only)
	private int mMode = 0;

	/**
	 * Shared paints whose alignment and text size are switched while drawing; the methods that
	 * switch them set them back to CENTER and textSizeVal before returning, and the other methods
	 * rely on that.
	 */
	Paint textTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textValPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textTinyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Raw magnetic values from setMagneticParamters; the sign of declination picks the east or
	 * west suffix when it is drawn.
	 */
	protected float declination = 0.0f;	
	protected float inclination = 0.0f;	
	/**
	 * Copy of the newest fix, owned by this view; setLocation copies into it with Location.set.
	 * The placeholder starts with time 0, so any real fix with a positive time replaces it.
	 */
	protected Location mLocation = new Location("none");
	
	
	/**
	 * Display strings rebuilt by processNewLocation on each new fix or preference change; onDraw
	 * only reads them. For MGRS, UTM and OSGB, sLatitude and sLongitude hold the northing and
	 * easting, not degrees.
	 */
	protected String sUtmLatitudeBand = "";
	protected String sUtmHemisphere = "";
	protected String sUtmZone = "";
	protected String sMGRSzone = "";
	protected String sMGRSquare = "";
	protected String sOSGBzone = "";
	protected String sLongitude = "00° 00' 00\"";
	protected String sLatitude = "00° 00' 00\"";
	protected String sLngSuffix = "W";
	protected String sLatSuffix = "N";
	protected String sBearing = "000";
	protected String sAltitude = "0";
	protected String sAccuracy = "0";
	protected String sFixTime = "00:00:00";
	protected String sWpTime = "00:00:00";
	/**
	 * Filled by processWaypointTime only once the elapsed time reaches a day. Then sWpTime is
	 * empty and the layouts draw days and hours as two separate values.
	 */
	protected String sWpTimeDays = "";
	protected String sWpTimeHours = "";
	protected String sUnitDay = "";
	protected String sUnitHour = "";
	protected String sLengthUnit = "m";
    protected String sTimeSuffix = "";
    protected String sWpTimeSuffix = "";
	protected String sDeclination = "0";
	protected String sInclination = "0";
	protected String sProvider = LocationManager.NETWORK_PROVIDER;
	protected String sDistanceUnit = "m";
	
	
	/**
	 * Labels and unit names; the constructor replaces them with localized resource strings.
	 */
	protected String strMils = "mil";
	protected String strThousands = "rml";
    protected String strZoneSquare = "Zone,Square";
    protected String strZone = "Zone";
    protected String strGrid = "Grid";
    protected String strEasting = "Easting";
    protected String strNorthing = "Northing";    
	protected String strLongitude = "";
	protected String strLatitude = "";
	protected String strBearing = "";
	protected String strDistance = "";
	protected String strWaypointBearing = "";
	protected String strWaypointDistance = "";
	protected String strWaypointTime = "";
	protected String strLocationTime = "";
	protected String strAltitude = "";
	protected String strAccuracy = "";
	protected String strProvider = "";
	protected String strAddress = "";
	protected String strNorthLat = "";
	protected String strSouthLat = "";
	protected String strEastLon = "";
	protected String strWestLon = "";
	protected String strEastDecl = "";
	protected String strWestDecl = "";
	protected String strAdressNotDefined = "";
	protected String strDeclination = "";
	protected String strInclination = "";
	protected String strUnitMeters = "m";
	protected String strUnitFeet = "ft";
	protected String strUnitKilometers = "km";
	protected String strUnitMile = "mi";
	protected String strUnitDay = "";
	protected String strUnitDays = "";
	protected String strUnitDays2 = "";
	protected String strUnitHour = "";
	protected String strUnitHours = "";
	protected String strUnitHours2 = "";
	protected String strOutOfArea = "out of area";
	
	/**
	 * Reused converter: convert fills its public string fields, and processNewLocation copies out
	 * the ones that belong to the chosen format.
	 */
	GeoCoordConvertor geoConvertor = new GeoCoordConvertor();

	/**
	 * Text with '\n' between lines; the layouts draw each segment on its own line.
	 */
	private String mLocAddress = "address not\nidentified";

	/**
	 * Outer frame and, in portrait, the lower value box. onDraw sets them and drawVerticalLayout
	 * reads them in the same pass, so the layout must run after onDraw has sized them.
	 */
	private RectF rcfWork = new RectF();
	private RectF rcfWork2 = new RectF();	
	private boolean mHorizontal = true;
	
	// set to true for tight screens to narrow the lower columns of vertical layout
	public boolean tightScreen = false;
	
	/**
	 * Scratch rectangles for text bounds. calcColumnWidth, drawValue and drawComplexValue all
	 * overwrite them, so no value in them outlives a call.
	 */
	Rect	rcWork1 = new Rect();
	Rect	rcWork2 = new Rect();
	private RectF rcWork = new RectF();
	
    private Handler mUpdateHandler = new Handler();
    /**
     * Reposts itself before invalidating, so it keeps firing every animPeriod until stopUpdate
     * removes it from the handler.
     */
    private Runnable doUpdate = new Runnable() {
        public void run() {
            mUpdateHandler.postDelayed(this, animPeriod);
            invalidate();
        }
    };
	/**
	 * Period in ms between full redraws by doUpdate.
	 */
	private static long animPeriod = 1000;
    
	private boolean dayMode = true;
	private int visStyle = Preferences.VIS_STYLE_NORMAL;
	private int nightColors = Preferences.VIS_STYLE_NIGHT_ORANGE;
	/**
	 * Static, so every instance shares the value last read by any of them.
	 */
	private static boolean useMeter = true;
	private int	headingUnits = Preferences.VIS_HEADING_DEGREE;
	/**
	 *  Coordinates format:
	 *  0, 1, 2 - latitude/longitude formats
	 *  3 - Military Grid
	 *  4 - UTM coordinates
	 *  5 - OSGB
	 */	
	private int coordFormat = GeoConst.COORD_TYPE_LATLONG_SECONDS;

	// set to true to show time and vector to some waypoint
	private boolean wpActive = false;
	/**
	 * Waypoint bearing and distance, already formatted by setWpParams in the current heading and
	 * length units.
	 */
	private String swpBearing = "";	
	private String swpDistance = "";
	private float wpBearing = 0;
	private float wpDistance = 0;
	
	// area of the waypoint time value, redrawn every second
	Rect	rectWpTime = new Rect();
	
	private int deviceOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
	
	Context mContext; 
	
	// offsets between wall clock and system seconds
	private long timeOfSystemStart;
	/**
	 * Waypoint time in epoch ms; processWaypointTime shows the time elapsed since it.
	 */
	private long wpTime;

	/**
	 * Loads the saved mode and unit, the display preferences, localized strings, pixel sizes and
	 * colours, then sets up the paints. initColors has to run after dayMode, visStyle and
	 * nightColors are read, because it picks colours from them.
	 */
	public CompassInfoView(Context context) {
		super(context);
		mContext = context;
		Locale lc = Locale.getDefault();
		if(lc.getLanguage().contentEquals("ru")) {
			isRussian = true;
		}
		
		// need to know if we should use meters
		SharedPreferences mySharedPreferences = 
	        context.getSharedPreferences(WORKING_PREF, Context.MODE_PRIVATE);
		if(mySharedPreferences != null) {
			// mMode and mUnit come from the view's own store and default to 0 (GPS info, metric)
			// when missing.
			mMode = mySharedPreferences.getInt(COMPASS_INFO_MODE, 0);
			mUnit = mySharedPreferences.getInt(COMPASS_UNITS, 0);
		}
        
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if(mySharedPreferences != null) {
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			// List preferences are stored as strings, so each one is parsed to an int; a stored
			// value that is not a number makes parseInt throw here.
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS", true);
			headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			coordFormat = Integer.parseInt(mySharedPreferences.getString("PREF_LOCATION_FORMAT", "2"));
		}		
		
		// compute the difference between wall clock and uptime counter
		timeOfSystemStart = System.currentTimeMillis() - SystemClock.uptimeMillis();

		Resources res = getResources();
		strLongitude = res.getString(R.string.info_longitude);
		strLatitude = res.getString(R.string.info_latitude);
		strBearing = res.getString(R.string.info_gps_heading);
		strDistance = res.getString(R.string.info_distance);
		strWaypointDistance = res.getString(R.string.info_wp_distance);
		strWaypointBearing = res.getString(R.string.info_wp_bearing);
		strWaypointTime = res.getString(R.string.info_wp_time);
		strAccuracy = res.getString(R.string.info_accuracy);
		strLocationTime = res.getString(R.string.info_location_time);
		strAltitude = res.getString(R.string.info_altitude);
		strProvider = res.getString(R.string.info_provider);
		strAddress = res.getString(R.string.info_address);
		strNorthLat = res.getString(R.string.north_lat);
		strSouthLat = res.getString(R.string.south_lat);
		strEastLon = res.getString(R.string.east_lon);
		strWestLon = res.getString(R.string.west_lon);
		strEastDecl = res.getString(R.string.east_dec);
		strWestDecl = res.getString(R.string.west_dec);
		strAdressNotDefined = res.getString(R.string.info_address_undefined);
		strDeclination = res.getString(R.string.info_declination);
		strInclination = res.getString(R.string.info_inclination);
		strUnitMeters = res.getString(R.string.info_unit_meter);
		strUnitKilometers = res.getString(R.string.info_unit_km);
		strUnitFeet = res.getString(R.string.info_unit_feet);
		strUnitMile = res.getString(R.string.info_unit_mile);
		strUnitDay = res.getString(R.string.info_unit_day);
		strUnitDays = res.getString(R.string.info_unit_days);
		strUnitDays2 = res.getString(R.string.info_unit_days2);
		strUnitHour = res.getString(R.string.info_unit_hour);
		strUnitHours = res.getString(R.string.info_unit_hours);
		strUnitHours2 = res.getString(R.string.info_unit_hours2);
		
		
		strMils = res.getString(R.string.head_unit_mil);
		strThousands = res.getString(R.string.head_unit_thousands);
		strOutOfArea = res.getString(R.string.coord_out_of_area);
		
		strZoneSquare = res.getString(R.string.coord_zone_square);
		strZone = res.getString(R.string.coord_zone);
		strGrid = res.getString(R.string.coord_grid);
		strEasting = res.getString(R.string.coord_easting);
		strNorthing = res.getString(R.string.coord_northing);
		
		// Until setLocationAddress is called, the address box shows the localized undefined text.
		mLocAddress = strAdressNotDefined;

		textSizeVal = res.getDimensionPixelSize(R.dimen.sat_info_value);
		textSizeTitle = res.getDimensionPixelSize(R.dimen.sat_info_title);
		textSizeAddress = res.getDimensionPixelSize(R.dimen.sat_address_size);
		textSizeTiny = res.getDimensionPixelSize(R.dimen.sat_info_small);
		// onePix is the pixel size of the one_pixel dimension. padding and colSatWidth below scale
		// with it; padding 5 at 1.5 becomes 7 after int truncation.
		onePix = res.getDimension(R.dimen.one_pixel);
		colSatWidth *= onePix;
		padding *= onePix;

		// initialize some colors
		initColors(res);

		framePaint.setStrokeWidth(onePix);
		framePaint.setStyle(Style.STROKE);
		framePaint.setColor(clrFrame);
		
		textTitlePaint.setColor(clrTextTitle);
		textTitlePaint.setTextSize(textSizeTitle);
		textTitlePaint.setTextAlign(Align.CENTER);
		// Width of the degree sign in the title paint; drawValue uses it to place the text that
		// follows a raised degree sign.
		textTitlePaint.getTextWidths("°", 0, 1, degreeUnitWidth);

		textTinyPaint.setColor(Color.WHITE);			
			
		textTinyPaint.setTextSize(textSizeTiny);
		textTinyPaint.setTextAlign(Align.CENTER);

		mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);

		textValPaint.setTypeface(mFace);
		textValPaint.setColor(clrTextTitle);
		textValPaint.setTextSize(textSizeVal);
		// Values are bold italic, squeezed to 90% width and centred on their x, so callers pass
		// the centre of the column.
		textValPaint.setTextScaleX(0.9f);
		textValPaint.setTextAlign(Align.CENTER);
		textValPaint.setSubpixelText(true);
		
		setOnClickListener(this);
		setOnTouchListener(this);
	}

	private Typeface mFace;
	/** 
	 * Depending on palette type set used colors
	 */
	private void initColors(Resources r) {
		// In night mode with military style, one colour is used for values, titles and frames, and
		// it is green when nightColors asks for that. Day military style only changes the frame
		// colour.
		if(dayMode) {
			clrTextValue = r.getColor(R.color.gps_info_text);
			clrTextTitle = r.getColor(R.color.gps_info_text);
			clrActiveSat = r.getColor(R.color.gps_active_sat);
			clrInactiveSat = r.getColor(R.color.gps_inactive_sat);
			clrFrame = r.getColor(R.color.gps_ring_bottom);
			if(visStyle == Preferences.VIS_STYLE_MIL) {
				clrFrame = r.getColor(R.color.compass_ring_edge_mil);
			}
		} else {
			clrTextValue = r.getColor(R.color.gps_info_text_night);
			clrTextTitle = r.getColor(R.color.gps_info_text_night);
			clrActiveSat = r.getColor(R.color.gps_active_sat_night);
			clrInactiveSat = r.getColor(R.color.gps_inactive_sat_night);
			clrFrame = r.getColor(R.color.gps_ring_bottom_night);
			if(visStyle == Preferences.VIS_STYLE_MIL) {
				clrTextValue = r.getColor(R.color.compass_ring_edge_mil_night);
				if(nightColors == Preferences.VIS_STYLE_NIGHT_GREEN) {
					clrTextValue = r.getColor(R.color.compass_ring_edge_mil_night_green);
				}
				clrTextTitle = clrTextValue;
				clrFrame = clrTextValue;
			}				
		}				
	}

	/**
	 * Starts the redraw ticker when the window becomes visible and stops it otherwise, so no ticks
	 * run for a hidden view.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			beginUpdate();
		} else {
			stopUpdate();
		}
	}

	/**
	 * Lets the host stop or restart the once-a-second redraw on its own, apart from window
	 * visibility.
	 */
	public void setPause(boolean value) {
		if (value) {
			stopUpdate();
		} else {
			beginUpdate();
		}
	}

	/**
	 * A fix whose time is equal to or earlier than the held one is dropped, so an older reading
	 * that arrives late does not replace a newer one.
	 */
	public void setLocation(Location val) {
		if (mLocation.getProvider() == "none"
				|| mLocation.getTime() < val.getTime()) {
			mLocation.set(val);
			processNewLocation();
			invalidate();
		}
	}
	
	/**
	 * Stores the text only; it appears on the next redraw.
	 */
	public void setLocationAddress(String address) {
		mLocAddress = address;
	}

	/**
	 * Declination is kept as an unsigned rounded string because the layouts add an east or west
	 * suffix from its sign. For example, -7.6 gives "8" with the west suffix; a declination of
	 * exactly 0 also gets the west suffix.
	 */
	public void setMagneticParamters(float _inclination, float _declination) {
		declination = _declination;
		inclination = _inclination;
		
		sDeclination = String.valueOf(Math.abs(Math.round(declination)));
		sInclination = String.valueOf(Math.round(inclination));
	}
	
	/**
	 * Splits an absolute decimal degree value into degrees, minutes and seconds. The sign is
	 * dropped, so callers supply the hemisphere suffix. Example: 48.8584 gives deg 48; 0.8584*60 =
	 * 51.504 gives min 51; 0.504*60 = 30.24 s; the result is 48°51'30.24".
	 */
	private String coordConvertor(double coord){
		//minutes and seconds for the coordinates
		double val = Math.abs(coord);
	    
		int deg = (int)Math.floor(val);
	    int min = (int)Math.floor((val - deg) * 60);
	    float sec = (float)(((val - deg) * 60 - min) * 60);
	    return String.format("%d°%d'%.2f\"", deg, min, sec);
	}

	/**
	 * Turns mLocation into display strings in the chosen coordinate format, heading units and
	 * length units. It reads coordFormat, headingUnits and mUnit, so updatePreferences calls it
	 * again after any of these change.
	 */
	private void processNewLocation() {
		double lat = mLocation.getLatitude();
		double lng = mLocation.getLongitude();
		double alt = mLocation.getAltitude();
		
		// One call computes the strings for the requested format; the switch below copies only the
		// fields that format fills.
		geoConvertor.convert(lat, lng, alt, coordFormat);
		
		switch(coordFormat) {
			case GeoConst.COORD_TYPE_LATLONG_DEGREES:
			case GeoConst.COORD_TYPE_LATLONG_MINUTES:
			case GeoConst.COORD_TYPE_LATLONG_SECONDS:				
				sLatitude = geoConvertor.latLonLatitude;
				sLongitude = geoConvertor.latLonLongtitude;
				
				// Degree and minute forms longer than 12 characters are cut to 12; the seconds
				// form is kept whole. The layouts size the column from a seconds-style sample.
				if(coordFormat != GeoConst.COORD_TYPE_LATLONG_SECONDS) {
					if(sLatitude.length() > 12)
						sLatitude = sLatitude.substring(0, 12);
					if(sLongitude.length() > 12)
						sLongitude = sLongitude.substring(0, 12);					
				}
				sLatSuffix = geoConvertor.sLatSuffix;
				sLngSuffix = geoConvertor.sLngSuffix;
				break;
			case GeoConst.COORD_TYPE_MGRS:
				sLatitude = geoConvertor.mgrsNorthing;
				sLongitude = geoConvertor.mgrsEasting;
				sMGRSzone = geoConvertor.mgrsZone;
				sMGRSquare = geoConvertor.mgrsSquare;
				break;
			case GeoConst.COORD_TYPE_UTM:
				// UTM puts the zone in front of both northing and easting, and drawCoordValue
				// shows each of them in its own row.
				sLatitude = geoConvertor.utmZone + " " + geoConvertor.utmNorthing;
				sLongitude = geoConvertor.utmZone + " " + geoConvertor.utmEasting;
				sUtmLatitudeBand = geoConvertor.utmLatitudeBand;
				sUtmHemisphere = geoConvertor.utmHemisphere;
				sUtmZone = geoConvertor.utmZone;
				break;
			case GeoConst.COORD_TYPE_OSGB:
				sLatitude = geoConvertor.osgbNorthing;
				sLongitude = geoConvertor.osgbEasting;
				sOSGBzone = geoConvertor.osgbZone; 
				break;				
			// Any other format value is formatted here from the raw degrees, with localized
			// hemisphere names; for example, latitude -33.9 gets the south label.
			default:
				if(lat < 0)
					sLatSuffix = strSouthLat;
				else
					sLatSuffix = strNorthLat;
				
				if(lng < 0)
			    	  sLngSuffix = strWestLon;
				else
					  sLngSuffix = strEastLon;
				
				sLatitude = coordConvertor(lat);
				sLongitude = coordConvertor(lng);
				break;
		}
		
		// heading
		sBearing = getHeadingString(mLocation.getBearing());
		
		long t = mLocation.getTime();
		Date dt = new Date(t);
		
		// mUnit 0 gives metres and 24-hour time; 1 gives feet and 12-hour time with am/pm. Values
		// are floored: altitude 12.7 m gives "12", or in feet 12.7*3.281 = 41.67 gives "41".
		if(mUnit == 0) {
			sAltitude = String.valueOf((int)Math.floor(mLocation.getAltitude()));
			sAccuracy = String.valueOf((int)Math.floor(mLocation.getAccuracy()));
			
			// %tk is the hour 0-23 with no leading zero and %tl the hour 1-12, both in the default
			// time zone; 14:05:09 gives "14:05:09", or "2:05:09" with pm.
			sFixTime = String.format("%tk:%tM:%tS", t, t, t);
            sTimeSuffix = "";			
		} else {
			sAltitude = String.valueOf((int)Math.floor(mLocation.getAltitude() * feetScale));
			sAccuracy = String.valueOf((int)Math.floor(mLocation.getAccuracy() * feetScale));
			sFixTime = String.format("%tl:%tM:%tS", t, t, t);
            // The am/pm choice uses the same local hour as the format: hours 12 to 23 are pm.
            if(dt.getHours() >= 12) sTimeSuffix = sTimeSuffixPm;
            else sTimeSuffix = sTimeSuffixAm;			
		}
		sProvider = mLocation.getProvider().toUpperCase();		
	}
  	
	/**
	 * Draws a rounded outline, then fills the same shape, shifted two pixels down and right, in
	 * half-transparent black. The offset is applied to rc itself, so the caller's rectangle stays
	 * moved; drawVerticalLayout reads onDraw's rcfWork2 after this shift.
	 */
	private void drawFrame(Canvas canvas, RectF rc) {
		// frame
		framePaint.setStyle(Style.STROKE);
		framePaint.setStrokeWidth(2*onePix);
		framePaint.setColor(clrFrame);
		canvas.drawRoundRect(rc, padding*2, padding*2, framePaint);
		
		rc.offset(2*onePix, 2*onePix);
		
		framePaint.setStyle(Style.FILL);
		framePaint.setColor(Color.BLACK);
		// Alpha is set after setColor because setColor resets alpha. It is set back to 255 so the
		// next user of framePaint draws opaque.
		framePaint.setAlpha(128);
		canvas.drawRoundRect(rc, padding*2, padding*2, framePaint);
		
		framePaint.setAlpha(255);
	}


	/**
	 * Chooses landscape when width exceeds height, sizes the frame rectangles, draws frames for
	 * the normal style, then hands off to a layout. In military style no outer frames are drawn;
	 * framePaint is left as a thin stroke in the frame colour, which the boxes around each value
	 * use.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		boolean horizontal = (w > h);
		// Kept for changeViewMode, which allows the address mode only in landscape.
		mHorizontal = horizontal;
		
		rcfWork.set(1, 1, w - onePix*2, h - onePix*2);
		// setColor also resets alpha, which undoes the 196 set for military style in the previous
		// pass.
		textValPaint.setColor(clrTextTitle);
		textTitlePaint.setColor(clrTextTitle);
		framePaint.setStyle(Style.STROKE);

		if(visStyle == Preferences.VIS_STYLE_MIL) {
			framePaint.setStrokeWidth(2*onePix);

			if(horizontal) {
				rcfWork.set(onePix, onePix, w - onePix*2, h - onePix*2);
				rcfWork.set(onePix*1, onePix*1, w, h);				
			} else {
				// address view
				int topH = (int)(padding + 3.0f*(textSizeVal+padding/4) + textSizeTitle);
				// address view
				rcfWork.set(0, 0, w - onePix*2, h - onePix*2);
				rcfWork.bottom = rcfWork.top + rcfWork.height();

				rcfWork2.set(rcfWork);
				// The top box gets room for the title and three lines of address; the lower box
				// starts half a padding below it.
				rcfWork.bottom = rcfWork.top + topH + 2*onePix;  
				rcfWork2.top = rcfWork.bottom + (padding/2);
				
                
				// The lower box is aligned to the right edge. Its width is the longitude title or
				// a seconds-format sample, whichever is wider, plus padding on both sides.
				int col = calcColumnWidth(strLongitude, "888°88'88.88\"W") + 2*padding;
				rcfWork2.left = rcfWork2.right - col; 
			}			
			
			framePaint.setStyle(Style.FILL);
			framePaint.setColor(Color.BLACK);
			// In this style, values are drawn at alpha 196 of 255 for the rest of the pass.
			textValPaint.setAlpha(196);

			framePaint.setStrokeWidth(onePix);
			framePaint.setStyle(Style.STROKE);
			framePaint.setColor(clrFrame);
			
			
			
		} else {

			rcfWork.set(onePix, onePix, w - onePix*2, h - onePix*2);
			if(!horizontal) {
				// address view
				int topH = (int)(padding + 3.0f*(textSizeVal+padding/4) + textSizeTitle);
				// address view
				rcfWork.bottom = rcfWork.top + rcfWork.height() - onePix;

				rcfWork2.set(rcfWork);
				rcfWork.bottom = rcfWork.top + topH + 2*onePix;  
				rcfWork2.top = rcfWork.bottom + (padding/2);
				
				int col = calcColumnWidth(strLongitude, "888°88'88.88\"W") + 2*padding;
				rcfWork2.left = rcfWork2.right - col;
				
				drawFrame(canvas, rcfWork2);
			}
						
			drawFrame(canvas, rcfWork);			
		}
		
		if(horizontal) {
			drawHorizontalLayout(canvas, w, h);
		} else {
			drawVerticalLayout(canvas, w, h);			
		}
	}
	
	/**
	 * Landscape layout. In modes 0 and 1 it draws a three-row grid with a wide coordinate column
	 * on the left and a narrower column on the right; mode 2 draws only the address. Column widths
	 * come from text measurements, so they follow the font sizes and localized titles.
	 */
	private void drawHorizontalLayout(Canvas canvas, int w, int h) {
		int xStep = w / 4;
		int x = xStep / 2 + padding;
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			x = padding;
		}		

		int y = padding/2;
		int yStep = (int)(textSizeVal+textSizeTitle + padding/2);

		// width of the column with degree params
		int col1 = calcColumnWidth(strLongitude, "888°88'88.88\"W");

		// width of the column with length/altitude params
		int col2 = calcColumnWidth(strAltitude, "00000.0ft");

		// size between 2 columns
		int colPadding = (w - col1 - col2 - 2 * padding)/ 3;	
		// The free width is split in three. For example, w 800, col1 200, col2 150 and padding 5
		// give (800-200-150-10)/3 = 146. With xCol starting at 100+1 = 101, the right column
		// centre lands at 101+100+146+75 = 422.
		if(visStyle == Preferences.VIS_STYLE_MIL)
			colPadding += 2;				
		
		int xCol = col1/2 + padding/4;
		
		// Address mode replaces the grid and returns early.
		if(mMode == 2) {
			// address
			x = xStep / 2 + padding;
			
			if(visStyle == Preferences.VIS_STYLE_MIL) {
				// clear region around title text					
				Rect clip = canvas.getClipBounds();
				textTitlePaint.getTextBounds(strAddress, 0, strAddress.length(), rcWork1);
				rcWork1.inset(-4, 0);
				rcWork1.offset(x, (int)textSizeTitle + y);

				rcWork.set(rcWork1);
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				// The title's bounds, widened 4 px on each side and moved to its baseline, are
				// clipped out. The box's top edge, at two thirds of the title height, then stops
				// short of the title text instead of crossing it.
				canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
				rcWork.set(1, (int)(y+textSizeTitle/3.0f*2.0f), w-2, h);			
				canvas.drawRoundRect(rcWork, onePix*3.0f, onePix*3.0f, framePaint);

				// restore drops the difference clip, so later drawing covers the whole view again.
				canvas.restore();	
				// END if(visStyle == Preferences.VIS_STYLE_MIL)
			}
			
			textTitlePaint.setTextAlign(Align.LEFT);
			canvas.drawText(strAddress, x, y + textSizeTitle, textTitlePaint);
			textTitlePaint.setTextAlign(Align.CENTER);
			textValPaint.setTextAlign(Align.LEFT);
			
			textValPaint.setTextSize(textSizeAddress);
			x = padding;
			y += (textSizeTitle+textSizeVal);

			
            int pos = 0;
        	int begin = 0;
        	do {
        		// Each pass draws one segment, from begin up to the next newline or the end;
        		// "a\nb" draws "a", then "b" one line lower. The search starts at pos+1, so a
        		// newline at index 0 is not treated as a break.
        		pos = mLocAddress.indexOf('\n', pos+1);
        		
        		if(pos == -1) {
        			canvas.drawText(mLocAddress, begin, mLocAddress.length(), x, y, textValPaint);
        		} else {
        			canvas.drawText(mLocAddress, begin, pos, x, y, textValPaint);
        		}
        		y += (int)(textSizeVal + padding/4);
        		begin = pos + 1;        		
        	} while(pos < mLocAddress.length() && pos != -1);
            
            textValPaint.setTextAlign(Align.CENTER);
            textValPaint.setTextSize(textSizeVal);
            return;
		}

		// first row - longitude/latitude
		StringBuilder sb = new StringBuilder();
		
		// colWidth only sizes the military-style boxes and the spacing of two-part values; text
		// itself is placed by xCol.
		int colWidth = col1 - 6;
		
		// With a waypoint in mode 0, the coordinate column shows waypoint bearing, distance and
		// elapsed time instead of position.
		if(mMode == 0 && wpActive) {
			if(headingUnits == Preferences.VIS_HEADING_DEGREE) {
				drawValue(canvas, xCol, y, strWaypointBearing, swpBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth, 0);
			} else {
				// Non-degree heading units are words rather than a sign, so the value is shifted
				// left by this offset to leave room for them beside it.
				drawValue(canvas, xCol, y, strWaypointBearing, swpBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth, (int)textSizeVal);
			}
		} else {
			drawCoordValue(canvas, y, xCol, colWidth, true); 
		}
		
		// second column - bearing
		xCol += col1/2 + colPadding + col2/2;
		int colWidth2 = col2 - 6;
		if(mMode == 0) {			
			if(headingUnits == Preferences.VIS_HEADING_DEGREE) {
				drawValue(canvas, xCol, y, strBearing, sBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth2, 0);
			} else {
				drawValue(canvas, xCol, y, strBearing, sBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth2, (int)textSizeVal/2);
			}			
		} else {
			// Mode 1 shows magnetic data. The degree sign and the east or west label form one unit
			// string, which drawValue splits into a raised sign and a label on the baseline.
			drawValue(canvas, xCol, y, strDeclination, sDeclination, "°" + (declination > 0 ? strEastDecl : strWestDecl), textTitlePaint, textValPaint, colWidth2, 0);
		}
		
		// second row
		xCol = col1/2 + padding/4;
		y += yStep;
		
		if(mMode == 0 && wpActive) {
			drawValue(canvas, xCol, y, strWaypointDistance, swpDistance, sDistanceUnit, textTitlePaint, textValPaint, colWidth, 0);
		} else {
			drawCoordValue(canvas, y, xCol, colWidth, false);
		}
		
		// second column - altitude
		xCol += col1/2 + colPadding + col2/2;
		if(mMode == 0) {			
			drawValue(canvas, xCol, y, strAltitude, sAltitude, sLengthUnit, textTitlePaint, textValPaint, colWidth2, 0);
		} else {
			drawValue(canvas, xCol, y, strInclination, sInclination, "°", textTitlePaint, textValPaint, colWidth2, 0);
		}
		
		// third row
		xCol = col1/2 + padding/4;
		y += yStep;

		if(mMode == 0 && wpActive) {
			// Stores the area of this cell so oneSecUpdate can redraw only the ticking waypoint
			// time.
			rectWpTime.left = xCol - col1/2;
			rectWpTime.top = y;
			rectWpTime.right = col1/2 + xCol; 
			rectWpTime.bottom = (int)(y + textSizeVal+textSizeTitle + padding/2);
	
			// An interval of a day or more leaves sWpTime empty, which selects the two-part
			// days/hours drawing.
			if(sWpTime.length() > 1) {			
				drawValue(canvas, xCol, y, strWaypointTime, sWpTime, sWpTimeSuffix, textTitlePaint, textValPaint, colWidth, 0);
			} else {
				drawComplexValue(canvas, xCol, y, strWaypointTime, sWpTimeDays, sUnitDay, sWpTimeHours, 
								sWpTimeHours.length() == 0 ? "" : sUnitHour, textTitlePaint, textValPaint, colWidth);
			}
		} else {
			drawValue(canvas, xCol, y, strLocationTime, sFixTime, sTimeSuffix, textTitlePaint, textValPaint, colWidth, 0);
		}

		xCol += col1/2 + colPadding + col2/2;
		if(mMode == 0) {
			drawValue(canvas, xCol, y, strAccuracy, sAccuracy, sLengthUnit, textTitlePaint, textValPaint, colWidth2, 0);
		} else {
			// Provider also uses the title paint for its value, so it appears in title style.
			drawValue(canvas, xCol, y, strProvider, sProvider, "", textTitlePaint, textTitlePaint, colWidth2, 0);
		}		
	}
	
	
	
	
	/**
	 * Draws the first row (isLongitude true) or the second row of coordinates for the current
	 * format. Lat/long gives degrees with hemisphere; MGRS gives zone and square, then easting and
	 * northing; UTM gives easting, then northing; OSGB gives zone, then grid. With an empty OSGB
	 * zone, the out-of-area text is drawn as the unit, centred where the value would go.
	 */
	private void drawCoordValue(Canvas canvas, int y, int x, int colWidth, boolean isLongitude) {		
		StringBuilder sb = new StringBuilder();
		if(isLongitude) {
			switch(coordFormat) {
				case GeoConst.COORD_TYPE_LATLONG_DEGREES:
				case GeoConst.COORD_TYPE_LATLONG_MINUTES:
				case GeoConst.COORD_TYPE_LATLONG_SECONDS:
					// Military style puts the hemisphere into the title, as in "Longitude (E)",
					// and draws the value with no unit.
					if(visStyle == Preferences.VIS_STYLE_MIL) {
						sb.append(strLongitude);
						sb.append(" (");
						sb.append(sLngSuffix);
						sb.append(")");
						drawValue(canvas, x, y, sb.toString(), sLongitude, "", textTitlePaint, textValPaint, colWidth, 0);
					} else {
						drawValue(canvas, x, y, strLongitude, sLongitude, sLngSuffix, textTitlePaint, textValPaint, colWidth, 0);
					}
					break;
				case GeoConst.COORD_TYPE_MGRS:
					drawValue(canvas, x, y, strZoneSquare, sMGRSzone, sMGRSquare, textTitlePaint, textValPaint, colWidth, 0);
					break;					
				case GeoConst.COORD_TYPE_UTM:
					drawValue(canvas, x, y, strEasting, sLongitude, "", textTitlePaint, textValPaint, colWidth, 0);
					break;
				case GeoConst.COORD_TYPE_OSGB:
					if(sOSGBzone.length() > 0) {
						drawValue(canvas, x, y, strZone, sOSGBzone, "", textTitlePaint, textValPaint, colWidth, 0);
					} else {
						drawValue(canvas, x, y, strZone, "", strOutOfArea, textTitlePaint, textValPaint, colWidth, 0);
					}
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
						sb.append(sLatSuffix);
						sb.append(")");
						drawValue(canvas, x, y, sb.toString(), sLatitude, "", textTitlePaint, textValPaint, colWidth, 0);
					} else {
						drawValue(canvas, x, y, strLatitude, sLatitude, sLatSuffix, textTitlePaint, textValPaint, colWidth, 0);
					}
					break;
				case GeoConst.COORD_TYPE_MGRS:
					sb.setLength(0);
					sb.append(sLongitude);
					sb.append(" ");
					sb.append(sLatitude);
					drawValue(canvas, x, y, strGrid, sb.toString(), "", textTitlePaint, textValPaint, colWidth, 0);
					break;					
				case GeoConst.COORD_TYPE_UTM:
					drawValue(canvas, x, y, strNorthing, sLatitude, "", textTitlePaint, textValPaint, colWidth, 0);
					break;
				case GeoConst.COORD_TYPE_OSGB:
					if(sOSGBzone.length() > 0) {
						sb.setLength(0);
						sb.append(sLongitude);
						sb.append(" ");
						sb.append(sLatitude);
						drawValue(canvas, x, y, strGrid, sb.toString(), "", textTitlePaint, textValPaint, colWidth, 0);
					} else {
						drawValue(canvas, x, y, strGrid, "", strOutOfArea, textTitlePaint, textValPaint, colWidth, 0);
					}
					break;
			}									
		}
	}

	
	/**
	 * Portrait layout: the address always fills the top box, and the lower box stacks six values
	 * centred in rcfWork2. It relies on onDraw having set rcfWork and rcfWork2 in the same pass.
	 * There is no address-only branch here, so mode 2 falls through to the mode-1 values below.
	 */
	private void drawVerticalLayout(Canvas canvas, int w, int h) {
		int xStep = w / 4;
		int x = xStep / 2 + padding;
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			x = padding;
		}		

		int y = padding/2;
		int yStep = (int)(textSizeVal+textSizeTitle + padding/2);

		// width of the parameter column
		int col1 = (int)rcfWork2.width();

		x = col1/2 + padding/4;
		
		// draw address view
		x = xStep / 2 + padding;
		
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			// clear region around title text					
			Rect clip = canvas.getClipBounds();
			textTitlePaint.getTextBounds(strAddress, 0, strAddress.length(), rcWork1);
			rcWork1.inset(-4, 0);
			rcWork1.offset(x, (int)textSizeTitle + y);

			rcWork.set(rcWork1);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
			rcWork.set(1, (int)(y+textSizeTitle/3.0f*2.0f), w-2, rcfWork.bottom);			
			canvas.drawRoundRect(rcWork, onePix*3.0f, onePix*3.0f, framePaint);

			canvas.restore();	
			// END if(visStyle == Preferences.VIS_STYLE_MIL)
		}
		
		textTitlePaint.setTextAlign(Align.LEFT);
		canvas.drawText(strAddress, x, y + textSizeTitle, textTitlePaint);
		textTitlePaint.setTextAlign(Align.CENTER);
		textValPaint.setTextAlign(Align.LEFT);
		
		textValPaint.setTextSize(textSizeAddress);
		x = padding;
		y += (textSizeTitle+textSizeVal);

		
        int pos = 0;
    	int begin = 0;
    	do {
    		pos = mLocAddress.indexOf('\n', pos+1);
    		
    		if(pos == -1) {
    			canvas.drawText(mLocAddress, begin, mLocAddress.length(), x, y, textValPaint);
    		} else {
    			canvas.drawText(mLocAddress, begin, pos, x, y, textValPaint);
    		}
    		y += (int)(textSizeVal + padding/4);
    		begin = pos + 1;        		
    	} while(pos < mLocAddress.length() && pos != -1);
        
        textValPaint.setTextAlign(Align.CENTER);
        textValPaint.setTextSize(textSizeVal);
		
        
        // Values are centred on the middle of the lower box, starting at its top.
        int xCol = (int)(rcfWork2.left + rcfWork2.width() / 2);
        y = (int)rcfWork2.top;
        
		// first row - longitude/latitude
		StringBuilder sb = new StringBuilder();
			
		int colWidth = col1 - 6;

		if(mMode == 0 && wpActive) {
			if(headingUnits == Preferences.VIS_HEADING_DEGREE) {
				drawValue(canvas, xCol, y, strWaypointBearing, swpBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth, 0);
			} else {
				drawValue(canvas, xCol, y, strWaypointBearing, swpBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth, (int)textSizeVal);
			}
		} else {
			drawCoordValue(canvas, y, xCol, colWidth, true); 
		}

		y += yStep;
		colWidth = col1 - 6;
		if(mMode == 0 && wpActive) {
			drawValue(canvas, xCol, y, strWaypointDistance, swpDistance, sDistanceUnit, textTitlePaint, textValPaint, colWidth, 0);
		} else {
			drawCoordValue(canvas, y, xCol, colWidth, false);
		}
		
		y += yStep;
		colWidth = col1 - 6;
		if(mMode == 0 && wpActive) {
			rectWpTime.left = xCol - col1/2;
			rectWpTime.top = y;
			rectWpTime.right = col1/2 + xCol; 
			rectWpTime.bottom = (int)(y + textSizeVal+textSizeTitle + padding/2);

			if(sWpTime.length() > 1) {			
				drawValue(canvas, xCol, y, strWaypointTime, sWpTime, sWpTimeSuffix, textTitlePaint, textValPaint, colWidth, 0);
			} else {
				drawComplexValue(canvas, xCol, y, strWaypointTime, sWpTimeDays, sUnitDay, sWpTimeHours, 
								sWpTimeHours.length() == 0 ? "" : sUnitHour, textTitlePaint, textValPaint, colWidth);
			}
		} else {
			drawValue(canvas, xCol, y, strLocationTime, sFixTime, sTimeSuffix, textTitlePaint, textValPaint, colWidth, 0);
		}
		
		y += yStep;
		
		// tight screen: narrow the remaining values by a third
		if(tightScreen) {
			// Moving the centre right by a sixth while cutting a third keeps the right edge in
			// place; colWidth 120 moves the centre by 20 and leaves 80.
			xCol += colWidth/6;
			colWidth -= colWidth/3;
		}
		if(mMode == 0) {			
			if(headingUnits == Preferences.VIS_HEADING_DEGREE) {
				drawValue(canvas, xCol, y, strBearing, sBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth, 0);
			} else {
				drawValue(canvas, xCol, y, strBearing, sBearing, getHeadingUnits(), textTitlePaint, textValPaint, colWidth, (int)textSizeVal/2);
			}			
		} else {
			drawValue(canvas, xCol, y, strDeclination, sDeclination, "°" + (declination > 0 ? strEastDecl : strWestDecl), textTitlePaint, textValPaint, colWidth, 0);
		}
		
		y += yStep;
		
		if(mMode == 0) {			
			drawValue(canvas, xCol, y, strAltitude, sAltitude, sLengthUnit, textTitlePaint, textValPaint, colWidth, 0);
		} else {
			drawValue(canvas, xCol, y, strInclination, sInclination, "°", textTitlePaint, textValPaint, colWidth, 0);
		}
		
		y += yStep;
		
		if(mMode == 0) {
			drawValue(canvas, xCol, y, strAccuracy, sAccuracy, sLengthUnit, textTitlePaint, textValPaint, colWidth, 0);
		} else {
			drawValue(canvas, xCol, y, strProvider, sProvider, "", textTitlePaint, textTitlePaint, colWidth, 0);
		}		
	}	
	
	
	/**
	 * Returns the pixel width of the wider of the two: the title in the title paint or the sample
	 * value in the value paint, so a column fits both. It uses and overwrites rcWork1 and rcWork2.
	 */
	private int calcColumnWidth(String title, String val) {
		textTitlePaint.getTextBounds(title, 0, title.length(), rcWork1);
		textValPaint.getTextBounds(val, 0, val.length(), rcWork2);
		return Math.max(rcWork1.width(), rcWork2.width());		
	}
	
	
	/**
	 * Draws a title centred at x, the value below it centred at x - intOff, and the unit after the
	 * value. A unit starting with a degree sign is drawn left-aligned at the value's right edge,
	 * raised by half the title size, with the rest of the unit on the baseline after the sign's
	 * width. Other units are centred half their width past the value's right edge plus 2 px; with
	 * an empty value, the unit is centred at x - intOff instead.
	 */
	private void drawValue(Canvas canvas, int x, int y, String header, String val, String unit, 
							Paint paintTitle, Paint paintVal, int colWidth, int intOff) {
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			// clear region around title
			Rect clip = canvas.getClipBounds();

			paintTitle.getTextBounds(header, 0, header.length(), rcWork1);
			rcWork1.inset(-4, 0);
			rcWork1.offset(x - rcWork1.width()/2 + 2, (int)textSizeTitle + y);

			rcWork.set(rcWork1);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
			// The box spans the column less 2 px on each side, from two thirds of the way down the
			// title to 4 px below the value baseline.
			rcWork.set(x - colWidth/2 + 2,
					   (int)(y+textSizeTitle/3.0f*2.0f), 
					   x + colWidth/2 - 2, 
					   (int)(y+textSizeTitle + textSizeVal+4.0f));			
			canvas.drawRoundRect(rcWork, onePix*3.0f, onePix*3.0f, framePaint);

			canvas.restore();	
			// END if(visStyle == Preferences.VIS_STYLE_MIL)
		}
		
		// The header baseline sits one title height below y, and the value baseline one value
		// height below that. A row therefore needs textSizeTitle + textSizeVal, and yStep adds
		// half a padding to that.
		canvas.drawText(header, x, y + textSizeTitle, paintTitle);
		if(val.length() > 0)
			canvas.drawText(val, x - intOff, y + textSizeTitle + textSizeVal, paintVal);

		textValPaint.getTextBounds(val, 0, val.length(), rcWork2);
		textTitlePaint.getTextBounds(unit, 0, unit.length(), rcWork1);		

		int yOff = 0;
		
		if(unit.length() > 0) {
			if(unit.charAt(0) == '°') {
				yOff -= (int)(textSizeTitle/2);
				paintTitle.setTextAlign(Align.LEFT);
				
				canvas.drawText(unit, 0, 1, x - intOff + rcWork2.width()/2 + onePix*2, y + textSizeTitle + textSizeVal + yOff, paintTitle);
				if(unit.length() > 1) {
					canvas.drawText(unit, 1, unit.length(), rcWork2.width()/2 + x + onePix*2 + degreeUnitWidth[0], y + textSizeTitle + textSizeVal, paintTitle);							
				}
				paintTitle.setTextAlign(Align.CENTER);
			} else {
				if(val.length() > 0)
					canvas.drawText(unit, x - intOff + rcWork2.width()/2 + rcWork1.width()/2 + 2*onePix, y + textSizeTitle + textSizeVal + yOff, paintTitle);
				else
					canvas.drawText(unit, x - intOff, y + textSizeTitle + textSizeVal + yOff, paintTitle);
			}
		}					
	}
	
	/**
	 * Draws a title and up to two value/unit pairs side by side, used for days and hours. The
	 * first value is centred a quarter column left of x, or at x when val2 is empty; the second
	 * starts 4 px right of x and is left-aligned. For example, x 100 and colWidth 200 put days at
	 * 50 and hours from 104.
	 */
	private void drawComplexValue(Canvas canvas, int x, int y, String header, String val1, String unit1, String val2, String unit2, 
			Paint paintTitle,	Paint paintVal, int colWidth) {
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			// clear region around title
			Rect clip = canvas.getClipBounds();

			paintTitle.getTextBounds(header, 0, header.length(), rcWork1);
			rcWork1.inset(-4, 0);
			rcWork1.offset(x - rcWork1.width()/2 + 2, (int)textSizeTitle + y);

			rcWork.set(rcWork1);
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
			rcWork.set(x - colWidth/2 + 2, 
					   (int)(y+textSizeTitle/3.0f*2.0f), 
					   x + colWidth/2 - 2, 
					   (int)(y+textSizeTitle + textSizeVal + 4.0f));			
			canvas.drawRoundRect(rcWork, onePix*3.0f, onePix*3.0f, framePaint);

			canvas.restore();	
			// END if(visStyle == Preferences.VIS_STYLE_MIL)
		}
		
		canvas.drawText(header, x, y + textSizeTitle, paintTitle);

		int x1 = x - colWidth/4;
		if(val2.length() == 0) {
			// first string is pulled to center
			x1 = x;
		}
		
		// strings in columns
		canvas.drawText(val1, x1, y + textSizeTitle + textSizeVal, paintVal);
		textValPaint.getTextBounds(val1, 0, val1.length(), rcWork2);
		textTitlePaint.getTextBounds(unit1, 0, unit1.length(), rcWork1);
		
		int yOff = 0;
		if(unit1 == "°") {
			yOff -= (int)(textSizeTitle/2);
		}
			
		canvas.drawText(unit1, rcWork2.width() / 2 + x1 + rcWork1.width()/2 + 2*onePix, y + textSizeTitle + textSizeVal + yOff, paintTitle);
		
		// second column
		if(val2.length() != 0) {
			x1 = (int)(x + 4*onePix);
			// Alignment is saved and restored so the caller's centred paint is left unchanged.
			Align oldAlign = paintVal.getTextAlign();
			paintVal.setTextAlign(Align.LEFT);

			canvas.drawText(val2, x1, y + textSizeTitle + textSizeVal, paintVal);
			textValPaint.getTextBounds(val2, 0, val2.length(), rcWork2);
			textTitlePaint.getTextBounds(unit2, 0, unit2.length(), rcWork1);
			
			yOff = 0;
			if(unit2 == "°") {
				yOff -= (int)(textSizeTitle/2);
			}
				
			// With left alignment, the value's full width rather than half of it reaches its right
			// edge, so the unit is centred past that.
			canvas.drawText(unit2, rcWork2.width() + x1 + rcWork1.width()/2 + 2*onePix, y + textSizeTitle + textSizeVal + yOff, paintTitle);
			paintVal.setTextAlign(oldAlign);
		}
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Removes any queued tick first so two self-reposting chains never run together. It then posts
	 * the first tick after the wall-clock time modulo 1000 ms, for example 250 ms when the clock
	 * reads x.250 s; later ticks follow every animPeriod.
	 */
	private void beginUpdate() {
		mUpdateHandler.removeCallbacks(doUpdate);
		
		long time = System.currentTimeMillis();
		
		mUpdateHandler.postDelayed(doUpdate, time % 1000);
	}

	private void stopUpdate() {
		mUpdateHandler.removeCallbacks(doUpdate);
	}
	
	public void onClick(View v) {
		changeViewMode();		
		invalidate();
	}

	/**
	 * Advances the mode, wrapping at 3 in landscape and 2 in portrait, so address mode can only be
	 * reached in landscape. From mode 2 after rotating to portrait, the next mode is 3 % 2 = 1.
	 * The new mode is committed to WORKING_PREF, where the constructor reads it back.
	 */
	private void changeViewMode() {
		mMode++;
		
		if(mHorizontal) {
			mMode %= 3;
		} else {
			mMode %= 2;
		}
		
		// Save user preferences. We need an Editor object to
	    // make changes. All objects are from android.context.Context
		SharedPreferences mySharedPreferences = 
	        mContext.getSharedPreferences(WORKING_PREF, Context.MODE_PRIVATE);
		if(mySharedPreferences != null) {
	        SharedPreferences.Editor editor = mySharedPreferences.edit();
	        editor.putInt(CompassInfoView.COMPASS_INFO_MODE, mMode);
	        editor.commit();
		}
	}
	
	/**
	 * Returns false so the event still reaches the click listener; the haptic pulse fires on
	 * ACTION_DOWN only.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// provide feedback on button press
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }		
		return false;
	}

	
	/**
	 * Rereads the default preferences, sets mUnit and the length label from the metre flag,
	 * refreshes colours and rebuilds the location strings. It does not invalidate;
	 * onUpdatePreferences adds that. Waypoint strings keep their old units until setWpParams runs
	 * again.
	 */
	public void updatePreferences() {
		// need to know if we should use meters
		SharedPreferences mySharedPreferences = 
	        PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if(mySharedPreferences != null) {
			useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS", true);
	
			if(useMeter) {
				mUnit = 0;
				sLengthUnit = strUnitMeters;
			} else {
				mUnit = 1;
				sLengthUnit = strUnitFeet;
			}
			
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			coordFormat = Integer.parseInt(mySharedPreferences.getString("PREF_LOCATION_FORMAT", "2"));
		
			initColors(getResources());
			// Also runs before any fix arrives, formatting the placeholder location at 0,0.
			processNewLocation();
		}		
	}	

	/**
	 * Updates view preferences and invalidates it to redraw with new params 
	 */
	public void onUpdatePreferences() {
		updatePreferences();
        invalidate();
	}

	/**
	 * Changes waypoint and select parameters to show
	 * @param active  use waypoint
	 * @param bearing direction to target
	 * @param distance distance to target
	 * @param t waypoint time in ms
	 */
	public void setWpParams(boolean active, float bearing, float distance, long t) {
		wpActive = active;
		wpTime = t;
		
		// Distances above 1199 m switch to km or miles with two decimals: 1200 gives "1.20" km,
		// and 2000 gives 2000*0.000621 = 1.242, shown as "1.24" mi. Otherwise the distance is
		// whole metres or feet, so 1000 m gives 3281 ft. This branch follows useMeter, while
		// altitude and accuracy below follow mUnit.
		if(active) {
			swpBearing = getHeadingString(bearing);
			
			if(useMeter) {
				if(distance > 1199) {
					// switch to km
					swpDistance = String.format("%.2f", distance*0.001);
					sDistanceUnit = strUnitKilometers;
				} else {
					swpDistance = String.valueOf((int)Math.floor(distance));
					sDistanceUnit = strUnitMeters;
				}				
				
				sWpTime = String.format("%tk:%tM:%tS", t, t, t);				
				sWpTimeSuffix = "";								
			} else {
				if(distance > 1199) {
					// switch to miles
					swpDistance = String.format("%.2f", distance*0.000621);
					sDistanceUnit = strUnitMile;
				} else {
					swpDistance = String.valueOf((int)Math.floor(distance * feetScale));
					sDistanceUnit = strUnitFeet;
				}

				
			}
			
			// Altitude and accuracy are refreshed from the held fix in mUnit's units, the same way
			// processNewLocation does it.
			if(mUnit == 0) {
				sAltitude = String.valueOf((int)Math.floor(mLocation.getAltitude()));
				sAccuracy = String.valueOf((int)Math.floor(mLocation.getAccuracy()));			
			} else {
				sAltitude = String.valueOf((int)Math.floor(mLocation.getAltitude() * feetScale));
				sAccuracy = String.valueOf((int)Math.floor(mLocation.getAccuracy() * feetScale));
				
				sWpTime = String.format("%tl:%tM:%tS", t, t, t);
			}

			// Runs last and sets sWpTime from the elapsed interval.
			processWaypointTime();
		}
	}
	
	/**
	 * Splits the seconds since wpTime into days, hours, minutes and seconds. Under a day, sWpTime
	 * becomes hh:mm:ss, so 3725 s gives 01:02:05. From a day on, sWpTime is emptied and the day
	 * and hour strings are filled with their units, dropping minutes and seconds, so 90061 s gives
	 * 1 day 1 hour. A wpTime in the future gives 00:00:00.
	 */
	private void processWaypointTime() {
		// now compute the time
		int days = 0;
		int hours = 0;
		int min = 0;
		int sec = 0;
		
		long toff = (System.currentTimeMillis() - wpTime) / 1000;
		
		if(toff >= 86400) {
			// more than 1 day
			// take number of days
			days = (int)(toff / 86400);
			toff %= 86400;
		}				
		
		if(toff >= 3600) {
			// more than 1 hour
			hours = (int)(toff / 3600);
			toff %= 3600;
		}
		
		if(toff >= 60) {
			// more than 1 min
			min = (int)(toff / 60);
			toff %= 60;
		}
		
		if(toff > 0) {
			sec = (int)toff;
		}

		if(days == 0) {
			sWpTime = String.format("%02d:%02d:%02d", hours, min, sec);
		} else { 
			sWpTime = "";
			sWpTimeDays = Integer.toString(days);
			if(hours != 0) {
				sWpTimeHours = Integer.toString(hours);
			} else {
				sWpTimeHours = "";
			}
			
			// russian rules for plural form
			// 1, 21, 31, ... - singular form
			// 2-4, 22-24, ... - form for two to four
			// 0, 5-10, 11-20, ... - form for many
			
			if(isRussian) {
				sUnitDay = getRussianNum(days, strUnitDay, strUnitDays, strUnitDays2);
				sUnitHour = getRussianNum(hours, strUnitHour, strUnitHours, strUnitHours2);				
			} else {
				// The English form is plural only above 1, so 0 and 1 use the singular. A zero
				// hour count is not shown, because the layouts pass an empty unit when
				// sWpTimeHours is empty.
				sUnitDay = (days > 1 ? strUnitDays : strUnitDay);
				sUnitHour = (hours > 1 ? strUnitHours : strUnitHour);					
			}		
		}
		sWpTimeSuffix = "";
	}
	
	/**
	 * Picks one of three plural forms from the last digit: 1 and 21 give one, 3 and 24 give
	 * toFive, and 0, 5, 12 and 25 give many, since 11 to 20 always take many.
	 */
	private String getRussianNum(int val, String one, String toFive, String many) {
		if(val % 10 == 0 || (val > 10 && val < 21)) {
			return many;
		} else if(val % 10 == 1) {
				return one;
		} else if(val % 10 < 5) {
				return toFive;
		}
		
		return many;
	}
	
	/**
	 * Returns a signed string in format h:m:s for a given ms interval
	 */
	public static String intervalToHms(long off) {
		String hms = "";
		// Zero returns an empty string rather than a signed zero.
		if(off == 0) return hms;

		// if off is negative then negate it for time interval
		// but add minus-sign to the formated string
		long l = off / 1000;

		// Integer division truncates toward zero, so -1500 ms gives "-1" and 500 ms gives just
		// "+". Once a higher part is written, the lower ones follow in two digits: 3725000 gives
		// "+1:02:05", and a whole hour, 3600000, gives "+1:00:00".
		if(l >= 0) {
			hms += "+";
		} else {
			hms += "-";
			l = -l;
		}

		if(l >= 3600) {
			hms += (l / 3600) + ":";
			l %= 3600;
		}

		// The sign always takes the first character, so a length above 1 means an hour part was
		// written; l < 600 then means fewer than ten minutes, which gets a leading zero. With no
		// hour part, 65000 ms gives "+1:05".
		if(l >= 60 || hms.length() > 1) {
			hms += (hms.length() > 1 && l < 600 ? "0" : "") + (l / 60) + ":";
			l %= 60;
		}

		if(l > 0 || hms.length() > 1) {
			hms += (hms.length() > 1 && l < 10 ? "0" : "") + l;
		}
		return hms;
	}

	/**
	 * Returns a string in format like 1d2h3m4s for a given ms interval
	 */
	public static String intervalToDhm(long off) {
		// Writes each larger part that is not zero, and always the seconds: 90061000 ms gives
		// "1d1h1m1s" and 60000 gives "1m0s". Integer division drops sub-second parts, so 500 ms
		// gives "0s". A negative interval fails every test and gives an empty string, as zero
		// does.
		String hms = "";
		if(off == 0) return hms;

		long l = off / 1000;
		if(l >= 86400) {
			hms += (l / 86400) + "d";
			l %= 86400;
		}
		if(l >= 3600) {
			hms += (l / 3600) + "h";
			l %= 3600;
		}
		if(l >= 60) {
			hms += (l / 60) + "m";
			l %= 60;
		}
		if(l >= 0) {
			hms += l + "s";
		}
		return hms;
	}


	/**
	 * Formats an angle in the heading units chosen in preferences
	 */
	private String getHeadingString(float angle) {
		// Converts degrees to the chosen unit and truncates. Mils scale 360° to 6400 and thousands
		// to 6000, so 90° gives 1600 or 1500; the degree form is floored, so 359.9 gives 359.
		String s;
		switch(headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				s = String.valueOf((int)(angle * 17.7777778)); 
				break;
			case Preferences.VIS_HEADING_THOUSANDS:
				s = String.valueOf((int)(angle * 16.6666667));
				break;
			default:  // 360 deg
				s = String.valueOf((int)Math.floor(angle));
				break;
		}			
		return s; 
	}

	/**
	 * Returns current heading units
	 */
	private String getHeadingUnits() {
		// The degree sign returned here makes drawValue draw it raised beside the value.
		String units;
		switch(headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				units = strMils;
				break;
			case Preferences.VIS_HEADING_THOUSANDS:
				units = strThousands;
				break;
			default:  // 360 deg
				units = "°";
				break;
		}
		return units;
	}
	
	/**
	 * In mode 0 with an active waypoint, recomputes the elapsed time and invalidates only
	 * rectWpTime, the cell area stored by the last layout pass; before the first draw that
	 * rectangle is empty.
	 */
	public void oneSecUpdate() {
		if(mMode == 0 && wpActive) {
			processWaypointTime();			
			invalidate(rectWpTime);
		}				
	}

	public void setCarMode(boolean val) {
	}

	public void setDeviceOrientation(int n) {
		deviceOrientation = n;
	}

}
