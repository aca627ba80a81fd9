/*
 * Draws a GPS status panel: a row of four readings (satellites, used, error, fix age) above
 * per-satellite signal bars, an address page, and a block of coordinates, bearing, fix time,
 * altitude and accuracy. Callers push data in through setLocation, setAccuracy, setFixTime,
 * setLocationAddress and updateSatInfo. setLocation reformats the position into the s-prefixed
 * display strings through processNewLocation, updateSatInfo refreshes a 64-slot satellite cache,
 * and onDraw only reads that state. A Handler runnable redraws once per second while the window is
 * visible so the fix age keeps ticking, clicks cycle a display mode that is saved to preferences,
 * and the shared preferences choose units, coordinate format, heading units and day or night
 * colors.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.ulysse.geo.GeoConst;
import com.valnozo.ulysse.geo.GeoCoordConvertor;

import java.util.Date;

/**
 * Registers itself in the constructor as its own click and touch listener, so a press first
 * reaches onTouch and the click then reaches onClick.
 */
public class GPSInfoView extends View implements View.OnClickListener, View.OnTouchListener{
	/**
	 * Colors chosen by initColors from day or night resources; onDraw, drawFrame and the satellite
	 * loops apply them to the paints while drawing, so a preference change shows on the next
	 * redraw.
	 */
	int clrTextValue, clrTextTitle, clrActiveSat, clrInactiveSat, clrFrame;
	static final String TAG = "SatInfoView";
    /**
     * Name of the private preference file where changeViewMode saves the display mode under
     * SAT_INFO_MODE and the constructor reads it back.
     */
    public  static final String WORKING_PREF = "UlysseCompassPref";

	private static final String SAT_INFO_MODE = "SatInfoMode";
	private static final String COMPASS_UNITS = "CompassUnits";

	/**
	 * Redraw period in milliseconds; doUpdate and beginUpdate both schedule against whole
	 * multiples of it.
	 */
	private static long animPeriod = 1000;

	/** The main time delay for viewTime update */
	private Handler mUpdateHandler = new Handler();
	/**
	 * Reposts itself before invalidating, so the chain keeps running until stopUpdate removes it.
	 * The delay aims 10 ms past the next whole period: with now % 1000 = 730 the delay is 1000 -
	 * 730 + 10 = 280 ms, so the fix age changes in step with the wall-clock second.
	 */
	private Runnable doUpdate = new Runnable(){
		public void run() {
			long now = System.currentTimeMillis();
			mUpdateHandler.postDelayed(doUpdate, animPeriod - now % animPeriod + 10);
			invalidate();
		}
	};

	private boolean dayMode = true;
	private int visStyle = Preferences.VIS_STYLE_NORMAL;
	private int nightColors = Preferences.VIS_STYLE_NIGHT_ORANGE;
	private int headingUnits = Preferences.VIS_HEADING_DEGREE;
	private int coordFormat = GeoConst.COORD_TYPE_LATLONG_SECONDS;			// 0..2 latitude/longitude, 3 MGRS, 4 UTM, 5 OSGB
	/**
	 * Set by setSpeedCorrect; changeViewMode checks it together with touchOnSpeed to choose its
	 * branch.
	 */
	private boolean isSpeedCorrect = false;
	/**
	 * Optional companion view given by setToolView; when it is present changeViewMode calls it
	 * instead of writing the update-rate preferences itself.
	 */
	private GPSView toolView = null;

	// Properties
	float textSizeVal = 24, textSizeTitle = 12, textSizeAddress = 18, textSizeTiny = 8;
	/**
	 * Scaled by onePix in the constructor; the int compound assignment truncates, so with onePix
	 * 1.5 this becomes 4 and padding becomes 7.
	 */
	int colSatWidth = 3;
	int padding = 5;
	/**
	 * Feet per metre; multiplies altitude, accuracy and the error reading when metres are switched
	 * off.
	 */
	private static final double feetScale = 3.281;
	/**
	 * Size of one density pixel, read from resources; stroke widths, insets and gaps throughout
	 * the drawing code are multiples of it.
	 */
	float onePix = 1;
	
	// internal copies
	Paint    textTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint    textValPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint    textTinyPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint    satPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint    framePaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	// values for drawing speed values
	protected Location mLocation = new Location("none");
	protected String sUtmLatitudeBand = ""; 
	protected String sUtmHemisphere = "";
	protected String sUtmZone = "";
	protected String sMGRSzone = "";
	protected String sMGRSquare = "";
	protected String sOSGBzone = "";
	
	/**
	 * Placeholder texts shown until the first formatting pass. processNewLocation overwrites them,
	 * and in the MGRS, UTM and OSGB formats sLatitude and sLongitude hold northing and easting
	 * text rather than angles.
	 */
	protected String sLongitude = "--° --' --\"";
	protected String sLatitude = "--° --' --\"";
	protected String sLngSuffix = "W";
	protected String sLatSuffix = "N";
	protected String sBearing = "---";
	protected String sAltitude = "-";
	protected String sAccuracy = "-";
	protected String sSpeed = "-";
	protected String sFixTime = "--:--:--";
	/**
	 * Replaced by updatePreferences with the unit strings loaded from resources, so it only holds
	 * localized text once the constructor has read them.
	 */
	protected String sLengthUnit = "m";
	protected String sSpeedUnit = "km/h";
	protected String sTimeSuffix = "";
	
	GeoCoordConvertor geoConvertor = new GeoCoordConvertor();
	
	// for conditional AM/PM suffix in time display, these should not be compared to the result of toString() as they won't be localized
    protected static final String sTimeSuffixAm = "am";
    protected static final String sTimeSuffixPm = "pm";

	/**
	 * Recomputed by updateSatInfo: satTotal counts cache slots still within their time to live,
	 * satActive only the satellites marked as used in the latest status.
	 */
	protected int satTotal = 0;
	protected int satActive = 0;
	/**
	 * Set by setAccuracy for the error reading; zero or a negative value is shown as "--".
	 */
	protected float accuracy = 0;
	/**
	 * Wall-clock time of the last fix from setFixTime; any value earlier than timeOfSystemStart,
	 * including the default 0, makes the fix age show "--".
	 */
	protected long lastFixTime = 0;
	
	/**
	 * Orientation seen by the last onDraw; changeViewMode uses it to cycle through three modes in
	 * landscape and two in portrait.
	 */
	private boolean mHorizontal = false;
	
	/**
	 * 0 selects metric formatting in processNewLocation and 1 imperial; updatePreferences derives
	 * it from PREF_USE_METERS.
	 */
	private int mUnit = 0;		// metric should be default
	/**
	 * 0 shows the satellite readings; in portrait any other value shows the address, while in
	 * landscape 1 shows the coordinate grid and 2 the address.
	 */
	private int mMode = 0;		// start with sat display

	/**
	 * Number of status updates a satellite stays counted after its last report; it is also the
	 * divisor for the fading alpha of its bars.
	 */
	protected int mTTL = 9;

	/**
	 * Decoded in the constructor; the width and height fields stay 0 when decoding returns null.
	 */
	private Bitmap bmAttention;
	private int bmAttWidth = 0;
	private int bmAttHeight = 0;

	private float prevSpeed = 0;
	/**
	 * Speed in m/s from the last setLocation; processNewLocation floors it before converting
	 * units.
	 */
	private float currSpeed = 0;
	
	/**
	 * Approximate wall-clock time of boot, computed as the current time minus uptime; fix times
	 * older than this count as no fix.
	 */
	private long timeOfSystemStart;
	
	/**
	 * Address text drawn line by line, split at each '\n'; the constructor replaces this default
	 * with the localized undefined text.
	 */
	private String mLocAddress = "address not\nidentified";

	/**
	 * Highest PRN kept; satCache has MAX_SATS + 1 entries so a PRN indexes it directly, and every
	 * loop starts at 1.
	 */
	static final int MAX_SATS = 64;
	
    /**
     * Scratch rectangles reused on every frame: onDraw sets rcfWork to the top frame and rcfWork2
     * to the coordinate column that drawVerticalLayout reads afterwards, so both must be set
     * before the layout methods run.
     */
    private RectF rcfWork = new RectF();
    private RectF rcfWork2 = new RectF();
    private Path pathFrame = new Path();
    public float radiusCircle, yCircle, xCircle;
    
    // set when the screen is very limited in space
    public boolean tightScreen = false;
    /**
     * Text-bounds scratch shared by calcColumnWidth, drawValue and drawValueFrame; each call
     * overwrites them, so a value read from them only holds until the next such call.
     */
    Rect rcWork1 = new Rect();
    Rect rcWork2 = new Rect();
    /**
     * Scratch rectangle that drawValueFrame leaves holding the last column frame;
     * drawHorizontalLayout reads its edges to size the satellite frame.
     */
    private RectF rcWork = new RectF();
    
    /**
     * Cleared by onTouch on every press and by changeViewMode.
     */
    private boolean touchOnSpeed = false;
    private Rect rcSpeed = new Rect();
    
	Context mContext;

   /**
    * Per-PRN cache entry written by updateSatInfo and read by both layouts. time is the wall-clock
    * time of the last report and is reset to 0 once ttl runs out, so time != 0 means recently
    * seen; draw decides whether the PRN gets a column at all, and fixTime records the last report
    * that had the satellite in the fix.
    */
   static final class SatInfo {
        final int prn;
        float snr;
        boolean hasEph;
        boolean hasAl;
        int ttl;
        boolean used;
        boolean draw;
        long time = 0;
        long usedTime = 0;
        long fixTime = 0;
        SatInfo(int prn) { this.prn = prn; }
    }

    /**
     * Indexed by PRN 1..MAX_SATS; the constructor fills every one of those slots, so the drawing
     * loops can read them without null checks.
     */
    private SatInfo satCache[];	
    
    /**
     * One color per signal bar from the lowest upward; a satellite used in the fix draws all its
     * bars in satFixColor instead.
     */
    private static final int satColors[] = { 0xffa1673d, 0xffcc824d, 0xfff28130, 0xffff9900, 0xffbfbf00 }; 
    private static final int satFixColor = 0xff00cc00;


	/**
	 * Order matters here: strings are loaded before updatePreferences so the unit texts it picks
	 * are localized, and dimensions are read before padding and colSatWidth are scaled.
	 * Integer.parseInt on the stored preference strings throws NumberFormatException if a value is
	 * not a number.
	 */
	public GPSInfoView(Context context) {
		super(context);
		
		mContext = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Restores the display mode saved by changeViewMode, or mode 0 when none is stored.
		SharedPreferences mySharedPreferences = context.getSharedPreferences(WORKING_PREF, 0);
		if (mySharedPreferences != null) {
			mMode = mySharedPreferences.getInt(SAT_INFO_MODE, 0);
		}
		
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			coordFormat = Integer.parseInt(mySharedPreferences.getString("PREF_LOCATION_FORMAT", "2"));

			initColors(getResources());
		}
		
		timeOfSystemStart = System.currentTimeMillis() - SystemClock.uptimeMillis(); 
		Resources r = getResources();
		
		// get string resources
    	strSATs = r.getString(R.string.gps_info_sats);
    	strUsed = r.getString(R.string.gps_info_used);
    	strErrorFt = r.getString(R.string.gps_info_error_ft);
    	strErrorM = r.getString(R.string.gps_info_error_m);
    	strFixAge = r.getString(R.string.gps_info_fix_age);
		
		strLongitude = r.getString(R.string.info_longitude);
    	strLatitude = r.getString(R.string.info_latitude);
    	strBearing = r.getString(R.string.gps_info_bearing);
    	strAccuracy = r.getString(R.string.info_accuracy);
    	strSpeed = r.getString(R.string.info_speed);
    	strLocationTime = r.getString(R.string.info_location_time);
    	strAltitude = r.getString(R.string.info_altitude);
    	strProvider = r.getString(R.string.info_provider);
    	strAddress = r.getString(R.string.info_address);
    	
    	strNorthLat = r.getString(R.string.north_lat);
    	strSouthLat = r.getString(R.string.south_lat);
    	strEastLon = r.getString(R.string.east_lon);
    	strWestLon = r.getString(R.string.west_lon);
    	
    	strAdressNotDefined = r.getString(R.string.info_address_undefined);
    	strUnitMeters = r.getString(R.string.info_unit_meter);
    	strUnitMetersSpeed = r.getString(R.string.info_unit_speed_meter);
    	strUnitFeet = r.getString(R.string.info_unit_feet);
    	strMils = r.getString(R.string.head_unit_mil);
    	strThousands = r.getString(R.string.head_unit_thousands);
    	strOutOfArea = r.getString(R.string.coord_out_of_area);
    	
    	strZoneSquare = r.getString(R.string.coord_zone_square);
    	strZone = r.getString(R.string.coord_zone);
    	strGrid = r.getString(R.string.coord_grid);
    	strEasting = r.getString(R.string.coord_easting);
    	strNorthing = r.getString(R.string.coord_northing);

    	// put strings to variables 
    	mLocAddress = strAdressNotDefined;

		// read units and display preferences, once the unit strings are loaded
		updatePreferences();

    	// Text sizes come in pixels from resources and replace the defaults given at the field
    	// declarations.
    	textSizeVal = (float) r.getDimensionPixelSize(R.dimen.sat_info_value);
    	textSizeTitle = (float) r.getDimensionPixelSize(R.dimen.sat_info_title);
    	textSizeAddress = r.getDimensionPixelSize(R.dimen.sat_address_size);
    	textSizeTiny = (float) r.getDimensionPixelSize(R.dimen.sat_info_small);
    	onePix = r.getDimension(R.dimen.one_pixel);
    	
    	colSatWidth *= onePix;
    	padding *= onePix;
    	
    	bmAttention = BitmapFactory.decodeResource(r, R.drawable.attention);
    	if (bmAttention != null) {
    		bmAttWidth = bmAttention.getWidth();
    		bmAttHeight = bmAttention.getHeight();
    	}
    	
    	initColors(r);
    	
    	// init Paints
    	satPaint.setStyle(Paint.Style.FILL);
    	
		framePaint.setStrokeWidth(onePix);
    	framePaint.setStyle(Paint.Style.STROKE);
    	framePaint.setColor(clrFrame);

		
		textTitlePaint.setColor(clrTextTitle);
		textTitlePaint.setTextSize(textSizeTitle);
		textTitlePaint.setTextAlign(Align.CENTER);

		textTinyPaint.setColor(Color.WHITE);
		textTinyPaint.setTextSize(textSizeTiny);
		textTinyPaint.setTextAlign(Align.CENTER);

		// Values are drawn in a narrowed bold italic face centred on x; calcColumnWidth measures
		// sample values with this same paint, so its size must be set before any column width is
		// computed.
		mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
		textValPaint.setTypeface(mFace);
		textValPaint.setColor(clrTextTitle);
		textValPaint.setTextScaleX(0.9f);
		textValPaint.setTextSize(textSizeVal);
		textValPaint.setTextAlign(Align.CENTER);
		textValPaint.setSubpixelText(true);
		
		// initialize listeners for click and touch
		setOnClickListener(this);
		setOnTouchListener(this);
		
		satCache = new SatInfo[MAX_SATS + 1];

		int i;
		for (i = 1; i <= MAX_SATS; i++) {
			satCache[i] = new SatInfo(i);
			satCache[i].time = 0; 
		}
		// At start only PRNs 1..32 get columns; updateSatInfo resets the same split before each
		// status and then opens a column for every high PRN it sees.
		for (i = 1; i <= 32; i++) {
			satCache[i].draw = true; 
		}
		for (i = 33; i <= MAX_SATS; i++) {
			satCache[i].draw = false; 
		}
	}
	
	/**
	 * Chooses text, satellite and frame colors for the current dayMode. In night MIL style the
	 * text, title and frame all share one edge color, using the green variant when nightColors
	 * selects green. Only the int fields change here; the paints pick them up when drawing.
	 */
	private void initColors(Resources r) {
		if (dayMode) {
			clrTextValue = r.getColor(R.color.gps_info_text);
			clrTextTitle = r.getColor(R.color.gps_info_text);
			clrActiveSat = r.getColor(R.color.gps_active_sat);
			clrInactiveSat = r.getColor(R.color.gps_inactive_sat);
			clrFrame =  r.getColor(R.color.gps_ring_bottom);
			if (visStyle == Preferences.VIS_STYLE_MIL) {		// holo
				clrFrame = r.getColor(R.color.gps_ring_bottom);
			}
		} else {
			clrTextValue = r.getColor(R.color.gps_info_text_night);
			clrTextTitle = r.getColor(R.color.gps_info_text_night);
			clrActiveSat = r.getColor(R.color.gps_active_sat_night);
			clrInactiveSat = r.getColor(R.color.gps_inactive_sat_night);
			clrFrame =  r.getColor(R.color.gps_ring_bottom_night);
			if (visStyle == Preferences.VIS_STYLE_MIL) {		// holo
				clrTextValue = r.getColor(R.color.compass_ring_edge_mil_night);
				if (nightColors == Preferences.VIS_STYLE_NIGHT_GREEN)
					clrTextValue = r.getColor(R.color.compass_ring_edge_mil_night_green);
				clrTextTitle = clrTextValue;				
				clrFrame = clrTextValue;				
			}
		}
	}
	
	/**
	 * Starts the once-per-second redraw when the window becomes visible and cancels it otherwise,
	 * so nothing is scheduled while hidden.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			// start viewTime update
			beginUpdate();
		} else {
			// stop periodic update
			stopUpdate();
		}
	}

	// Pause support
	public void setPause(boolean value) {
		// Pausing removes the pending redraw; resuming goes through beginUpdate, which removes any
		// pending one first so that only one chain runs.
		if(value) {
			stopUpdate();
		} else {
			beginUpdate();
		}
	}
	
	/**
	 * Only stores the time; the fix age is recomputed from it on each draw.
	 */
	public void setFixTime(long val) {
		lastFixTime = val;
	}
	
	public void setAccuracy(float val) {
		accuracy = val; 
	}
	
	/**
	 * Sets new location and refreshes the displayed values
	 * @param val
	 */
	public void setLocation(Location val) {
		// The speed is stored in the field before processNewLocation runs, because that method
		// formats sSpeed from the field. val is then copied into mLocation with Location.set, so
		// later changes to val do not reach this view; val must not be null.
		float currSpeed = val.getSpeed();
		val.distanceTo(mLocation);
		mLocation.getAccuracy();

		this.currSpeed = currSpeed;
		
		mLocation.set(val);
		
		processNewLocation();
		
		invalidate();
	}
	
	/**
	 * Converts a coordinate to degrees, minutes and seconds
	 * 
	 * @param coord location coordinate in fract form
	 * @return string representing DMS form of coordinate
	 */
	private String coordConvertor(final double coord) {
    	// Works on the absolute value, because the hemisphere is shown by a separate suffix.
    	// Example: 48.8584 gives deg 48, min floor(0.8584*60 = 51.504) = 51 and sec (51.504 -
    	// 51)*60 = 30.24, so the result reads 48°51'30.24". String.format uses the default locale,
    	// so the decimal separator may be a comma.
    	double val = Math.abs(coord);
		int deg = (int) Math.floor(val);
		int min = (int) Math.floor((val - deg)*60.0);
		float sec = (float) (((val - deg)*60.0 - min)*60.0);

		return String.format("%d°%d'%.2f\"", deg, min, sec);
	}

	
	/**
	 * Reformats everything from mLocation and currSpeed, so it runs both after a new location and
	 * after a unit or format change. geoConvertor.convert fills the fields for the chosen
	 * coordFormat, and the switch copies the ones that format needs into the strings read by
	 * drawCoordValue.
	 */
	private void processNewLocation() {
		// get all data and bind it to bearing/values
    	// longitude, latitude, bearing, local time, altitude, accuracy
		double lat = mLocation.getLatitude();
		double lng = mLocation.getLongitude();
		double alt = mLocation.getAltitude();

		geoConvertor.convert(lat, lng, alt, coordFormat);
		
		switch (coordFormat) {
			case GeoConst.COORD_TYPE_LATLONG_DEGREES:
			case GeoConst.COORD_TYPE_LATLONG_MINUTES:
			case GeoConst.COORD_TYPE_LATLONG_SECONDS: {
				sLatitude = geoConvertor.latLonLatitude;
				sLongitude = geoConvertor.latLonLongtitude;
				// Degree and minute forms are cut to 12 characters so they fit the coordinate
				// column; the seconds form is kept whole.
				if (coordFormat != GeoConst.COORD_TYPE_LATLONG_SECONDS) {
					if (sLatitude.length() > 12)
						sLatitude = sLatitude.substring(0, 12);
					if (sLongitude.length() > 12)
						sLongitude = sLongitude.substring(0, 12);
				}
				sLatSuffix = geoConvertor.sLatSuffix;
				sLngSuffix = geoConvertor.sLngSuffix;
				
				break;
			}

			// Northing goes to sLatitude and easting to sLongitude; drawCoordValue shows zone and
			// square on the first row and easting then northing on the second.
			case GeoConst.COORD_TYPE_MGRS: { // MGRS
				sLatitude = geoConvertor.mgrsNorthing;
				sLongitude = geoConvertor.mgrsEasting;
				sMGRSzone = geoConvertor.mgrsZone;
				sMGRSquare = geoConvertor.mgrsSquare;
				break;
			}
			
			// Both strings start with the zone, so the easting row reads as the zone followed by
			// the easting.
			case GeoConst.COORD_TYPE_UTM: { // UTM
				sLatitude = geoConvertor.utmZone + " " + geoConvertor.utmNorthing;
				sLongitude = geoConvertor.utmZone + " " + geoConvertor.utmEasting;
				sUtmLatitudeBand = geoConvertor.utmLatitudeBand; 
				sUtmHemisphere = geoConvertor.utmHemisphere;
				sUtmZone = geoConvertor.utmZone;
				break;
			}

			// An empty sOSGBzone makes drawCoordValue show the out-of-area text instead of values.
			case GeoConst.COORD_TYPE_OSGB: { // OSGB
				sLatitude = geoConvertor.osgbNorthing;
				sLongitude = geoConvertor.osgbEasting;
				sOSGBzone = geoConvertor.osgbZone;
				break;
			}

			// Any format outside the named constants falls back to the local DMS conversion with
			// localized hemisphere letters; a latitude or longitude of exactly zero counts as
			// north or east.
			default: {
				if (lat < 0d)
					sLatSuffix = strSouthLat;
				else
					sLatSuffix = strNorthLat;
				if (lng < 0d)
					sLngSuffix = strWestLon;
				else
					sLngSuffix = strEastLon;
				
				sLatitude = coordConvertor(lat);
				sLongitude = coordConvertor(lng);
				break;
			}
		}
		
	    sBearing = getHeadingString(mLocation.getBearing());
	    
	    // Fix time in milliseconds; both the time formats and Date.getHours below work in the
	    // default time zone.
	    long t = mLocation.getTime();
	    Date dt = new Date(t);
	    // Speed is floored to whole m/s before conversion, so 2.9 m/s becomes 2 and shows as
	    // (int)(2*3.6) = 7 km/h, or (int)(2*2.236936) = 4 mph.
	    int speed = (int) Math.floor(currSpeed);
	    
	    // unit dependent formatting of altitude, accuracy, speed and fix time
	    if (mUnit == 0) {
		    // Metric uses the 24-hour hour without a leading zero (%tk) and no suffix; imperial
		    // uses the 12-hour hour (%tl) plus am or pm from getHours, so 14:05:09 shows as
		    // 14:05:09 or as 2:05:09 pm.
		    sAltitude = String.valueOf((int) Math.floor(mLocation.getAltitude()));
		    sAccuracy = String.valueOf((int) Math.floor(mLocation.getAccuracy()));
		    sSpeed = String.valueOf((int) (speed * 3.6));
        	sFixTime = String.format("%tk:%tM:%tS", t, t, t);
	    	sTimeSuffix = "";
	    } else {
		    sAltitude = String.valueOf((int) Math.floor(mLocation.getAltitude()*feetScale));
		    sAccuracy = String.valueOf((int) Math.floor(mLocation.getAccuracy()*feetScale));
        	sFixTime = String.format("%tl:%tM:%tS", t, t, t);
        	sSpeed = String.valueOf((int) (speed * 2.236936));
  		    if (dt.getHours() >= 12) {
		    	sTimeSuffix = sTimeSuffixPm;
		    } else {
		    	sTimeSuffix = sTimeSuffixAm;
		    }
	    }
	}

	/**
	 * The text is split at each '\n' when drawn; nothing is invalidated here, so it appears on the
	 * next redraw, such as the per-second one.
	 */
	public void setLocationAddress(final String address) {
		// this is very primitive -- assume address is formatted according to standard ways
		mLocAddress = address;
	}
	
	/**
	 * Update the current cache of satellite strength
	 * @param status current GPS status received from Location manager
	 */
	public void updateSatInfo(final GpsStatus status) {
	    // Rebuilds visibility on each call: resets the draw flags, refreshes every reported
	    // satellite in range, ages all 64 slots by one, then hides stale low slots to make room
	    // for high PRNs. A reported satellite with a PRN outside 1..64, azimuth outside 0..360 or
	    // elevation outside 0..90 is skipped and simply ages out.
	    Iterable<GpsSatellite> sats;
	    GpsSatellite sat;
		int prn;
		float az, el;
		int i;

		sats = status.getSatellites();
		
		for (i = 1; i <= 32; i++) {
			satCache[i].draw = true; 
		}
		for (i = 33; i <= MAX_SATS; i++) {
			satCache[i].draw = false; 
		}
		int sat32 = 0;
		
		// satTotal is recounted below from the ttl values; satActive comes only from this status.
		satTotal = 0;
		satActive = 0;
		
		long now = System.currentTimeMillis(); 
		for (GpsSatellite s : sats) {
			sat = s;
			prn = sat.getPrn();
			if (prn < 1 || prn > MAX_SATS) continue;
			
			az = sat.getAzimuth();
			el = sat.getElevation();
			if (az > 360.0f || az < 0.0f || el > 90.0f || el < 0.0f) 
				continue;

			// Counted after the azimuth/elevation check, so only a high PRN that gets a column
			// hides a low slot.
			if (prn > 32) sat32++;

			SatInfo sinfo  = satCache[prn];
			// A reported satellite gets the full mTTL, but the aging loop below subtracts one at
			// once, so it ends this call with 8. It stays counted for this and the next 7 updates;
			// at the 8th update without a report its ttl reaches 0 and time is cleared.
			sinfo.ttl = mTTL;
			sinfo.time = now;
			sinfo.usedTime = now;
			sinfo.snr = sat.getSnr();
			sinfo.hasAl = sat.hasAlmanac(); 
			sinfo.hasEph = sat.hasEphemeris();
			sinfo.used = sat.usedInFix();
			sinfo.draw = true;
			if (sinfo.used) {
				++satActive;
				sinfo.fixTime = now;
			}

		}
		
		// Slots that are never reported keep counting below zero with time 0, so they stay stale.
		for (prn = 1; prn <= MAX_SATS; prn++) {
			SatInfo sinfo  = satCache[prn];
			--sinfo.ttl;

			if (sinfo.ttl <= 0) sinfo.time = 0;
			else satTotal++;
		}
		
		// hide one stale low PRN slot for each visible PRN above 32
		for (i = 0; i < sat32; i++) {
			// Scans down from PRN 32 and hides the highest slot that is shown but stale; if no
			// such slot exists the scan ends without hiding, and more than 32 columns are then
			// drawn.
			int n = 32;
			while (n > 0) {
				if (satCache[n].draw && satCache[n].time == 0) {
					satCache[n].draw = false;
					break;
				}
				--n;
			}
		}
		
		invalidate();
	} 	
	

	private Typeface mFace;
	
	/**
	 * Default labels, replaced from resources in the constructor.
	 */
	protected String strZoneSquare = "Zone,Square";
	protected String strZone = "Zone";
	protected String strGrid = "Grid";
	
	protected String strEasting = "Easting";
	protected String strNorthing = "Northing";
	
	
	/**
	 * Needed strings that get filled from resources on creation 
	 */
	protected String strSATs = "";
	protected String strUsed = "";
	protected String strErrorFt = "";
	protected String strErrorM = "";
	protected String strFixAge = "";
	
	// remaining strings
	protected String strLongitude = "";
	protected String strLatitude = "";
	protected String strBearing = "";
	protected String strLocationTime = "";
	protected String strAltitude = "";
	protected String strAccuracy = "";
	protected String strSpeed = "";
	protected String strProvider = "";
	protected String strAddress = "";

	protected String strNorthLat = "";
	protected String strSouthLat = "";
	
	protected String strEastLon = "";
	protected String strWestLon = "";
	
	protected String strAdressNotDefined = "";
	
	protected String strUnitMeters = "m";
	protected String strUnitFeet = "ft";
	protected String strUnitMetersSpeed = "km/h";
	/**
	 * The constructor does not load this one from resources, so updatePreferences uses this
	 * literal as the imperial speed unit.
	 */
	protected String strUnitMileSpeed = "mph";
	protected String strUnitKnotsSpeed = "knt";
	
	protected String strMils = "mil";
	protected String strThousands = "rml";
	protected String strOutOfArea = "out of area";

	
	/**
	 * Main draw method: draws the frames according to the visual style, then
	 * the horizontal layout (landscape) or the vertical layout (portrait).
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// A NullPointerException anywhere in drawing is caught and the rest of the frame is
		// skipped.
		try {
			int w = this.getMeasuredWidth();
			int h = this.getMeasuredHeight();

	    	boolean horizontal;
	    	int topH = 0;
			
			// Landscape only when the view is wider than tall; a square view uses the vertical
			// layout.
			if (w > h) {
				horizontal = true;
			} else {
				horizontal = false;
			}
			mHorizontal = horizontal;
			// Default outer frame, kept a little inside the view's right and bottom edges.
			rcfWork.set(0, 0, w - onePix*2, h - onePix*2);
	    	
	    	framePaint.setStyle(Paint.Style.STROKE);
	    	textValPaint.setColor(clrTextTitle);
			textTitlePaint.setColor(clrTextTitle);

	    	// In MIL style no outer frames are drawn here; the layouts draw per-value frames
	    	// instead, so the paint is left as a one-pixel stroke in clrFrame for them, and values
	    	// are drawn at alpha 196.
	    	if (visStyle == Preferences.VIS_STYLE_MIL) { // holo
	    		framePaint.setStrokeWidth(onePix*2);
		    	if (horizontal) {
		    		rcfWork.set(onePix, onePix, w - onePix*2, h - onePix*2);
		    		rcfWork.set(onePix*1, onePix*1, w, h);
		    	} else {
			    	// In portrait the top frame must enclose exactly the readings row and the
			    	// satellite bars, so its height comes from calcSatStatusHeight, which repeats
			    	// the geometry drawVerticalLayout uses.
			    	topH = calcSatStatusHeight(w);
		    		rcfWork.set(0, 0, w - onePix*2, h - onePix*2);
			    	rcfWork.bottom = rcfWork.top + rcfWork.height();
					rcfWork2.set(rcfWork);
					
					rcfWork.bottom = rcfWork.top + topH + onePix*2;
			    	// rcfWork2 starts below the top frame and is narrowed to a right-aligned
			    	// column wide enough for a full DMS longitude plus padding; drawVerticalLayout
			    	// draws the coordinate block inside it.
			    	rcfWork2.top = rcfWork.bottom + padding;
		    		int coordWidth = calcColumnWidth(strLongitude, "888°88'88.88\"W") + 2*padding;
			    	rcfWork2.left = rcfWork2.right - coordWidth; 
		    	}
	    		framePaint.setStyle(Paint.Style.FILL);
	    		framePaint.setColor(Color.BLACK);
	    		textValPaint.setAlpha(196);
				framePaint.setStrokeWidth(onePix);
		    	framePaint.setStyle(Paint.Style.STROKE);
		    	framePaint.setColor(clrFrame);
	    	} else {
	    		rcfWork.set(1, 1, w - onePix*2, h - onePix*2);
			
		    	if (horizontal) {
			    	rcfWork.bottom = h;
		    	} else {
			    	topH = calcSatStatusHeight(w);
			    	rcfWork.bottom = rcfWork.top + rcfWork.height() - onePix*2;
					
					rcfWork2.set(rcfWork);
					rcfWork.bottom = rcfWork.top + topH + onePix*2;
			    	rcfWork2.top = rcfWork.bottom + padding/2;
			    	int coordWidth = calcColumnWidth(strLongitude, "888°88'88.88\"W") + 2*padding;
			    	rcfWork2.left = rcfWork2.right - coordWidth; 
		    		// drawFrame shifts the rectangle it receives by two pixels, so rcfWork2 sits
		    		// two pixels further right and down when drawVerticalLayout reads it.
		    		drawFrame(canvas, rcfWork2);
		    	}
		    	drawFrame(canvas, rcfWork);
	    	}
	    	
	    	if (horizontal) {
	        	drawHorizontalLayout(canvas, w, h);
	    	} else {
	        	drawVerticalLayout(canvas, w, h);
	    	}
		}
		catch (NullPointerException npe) { }
	}
	
	
	/**
	 * Must stay in step with drawVerticalLayout: the readings row, then two staggered PRN label
	 * rows and gaps, five bars of 2*xOff + onePix each, and two rows for the e and a marks.
	 * Example with w 480, padding 7 and onePix 1.5: xSatStep = 466/32 = 14 and xOff = 6, so each
	 * bar slot is 13.5 pixels and the five bars take 67.5.
	 */
	private int calcSatStatusHeight(int w) {
		// height of the readings row plus the satellite status bar
		int xSatStep = (w - padding*2)/32;
    	int xOff = xSatStep/2 - 1;
    	int yTopRow = (int) (textSizeVal + textSizeTitle + 2*padding);
    	int yStatusCol = (int) (2*textSizeTiny + 2*2*onePix + (2*xOff+onePix)*5 + 2*(textSizeTiny + onePix));
    	return yTopRow + yStatusCol;
	}
	
	/**
	 * Mode 0 draws the four readings and the satellite columns in the top frame, while any other
	 * mode draws the address there. Both then draw the coordinate block inside rcfWork2, which
	 * onDraw must have set for this frame.
	 */
	private void drawVerticalLayout(Canvas canvas, int w, int h) {
    	String displayString;
		int xStep;
    	int y;

    	// Place four readings (Total Satellites, Used for Fix, Accuracy and Fix Age) in four columns
    	// using offset for title at top
    	if (mMode == 0) {
    		int xMin = 10000;
    		// Each reading column is as wide as the wider of its title and a sample value, plus 10
    		// or 15 pixels; the error column is measured with the feet title in either unit
    		// system.
    		xStep = w / 4;
    		int xSatStep = (w - padding*2)/32;
    		
    		int yTopRow = padding;
    		if (visStyle == Preferences.VIS_STYLE_MIL) yTopRow = 0; 

    		// calculate sizes of columns
    		int colPad = 10;
    		String strDummy = "00";
    		int col0Width = colPad + colPad/2;
    		col0Width += calcColumnWidth(strSATs, strDummy);
    		
    		int col1Width = colPad + colPad/2;
    		col1Width += calcColumnWidth(strUsed, strDummy); 
    		
    		int col2Width = colPad + colPad/2;
    		col2Width += calcColumnWidth(strErrorFt, "0000");

    		String strFixAgeVal = "00:00";
    		int col3Width = colPad;
    		col3Width += calcColumnWidth(strFixAge, strFixAgeVal);
    		
    		// The space left after the four columns and the outer padding is split into three
    		// equal gaps, and each centre is the previous centre plus half of both widths and one
    		// gap. Example: widths 40, 40, 55 and 60 on w 480 with padding 7 leave 271, and the
    		// int division gives 90 per gap.
    		float colPadding = (w - col0Width - col1Width - col2Width - col3Width - padding*2)/3;
    		
    		float xCol0 = col0Width/2 + padding;
    		
    		drawValue(canvas, (int)xCol0, yTopRow, strSATs, String.valueOf(satTotal), col0Width, !tightScreen);
    		xMin = Math.min((int)rcfWork.left, xMin);
    		
    		float xCol1 = xCol0 + col0Width/2 + colPadding + col1Width/2;
    		drawValue(canvas, (int)xCol1, yTopRow, strUsed, String.valueOf(satActive), col1Width, !tightScreen);
    		
    		float xCol2 = xCol1 + col1Width/2 + colPadding + col2Width/2;
    		
    		String displayError;
    		// An accuracy of 0 or less means no value and shows "--"; otherwise it is floored, in
    		// feet when metres are off.
    		if (accuracy <= 0) {
        		displayError = "--";
    		} else {
        		displayError = String.valueOf((int) Math.floor(
        				useMeter?accuracy:(accuracy * feetScale)));
    		}
			if(useMeter) {
				drawValue(canvas, (int)xCol2, yTopRow, strErrorM, displayError, col2Width, !tightScreen);
			} else {
				drawValue(canvas, (int)xCol2, yTopRow, strErrorFt, displayError, col2Width, !tightScreen);
			}

    		// Fix Age
    		float xCol3 = xCol2 + col2Width/2 + colPadding + col3Width/2;
    		
    		// Shows the minutes and seconds since the last fix, each taken modulo 60: 125000 ms
    		// gives 02:05, while 3605000 ms wraps to 00:05.
    		if (lastFixTime < timeOfSystemStart) {
    			displayString = "--";
    		} else {
    			long timeSinceFix = System.currentTimeMillis() - lastFixTime;
    			displayString = String.format("%02d:%02d", (timeSinceFix / 60000) % 60, (timeSinceFix / 1000) % 60);
    		}
    		drawValue(canvas, (int) xCol3, yTopRow, strFixAge, displayString, col3Width, !tightScreen);

    		// On a tight screen the columns are drawn unframed and one shared frame surrounds the
    		// whole row. The band over the titles is clipped out, and since the frame's top edge
    		// lies in that band, mostly its sides and bottom appear.
    		if (tightScreen) {
    			rcWork.set(padding/2 + 3*onePix, yTopRow, w - padding/2 - 3*onePix, 
    					(int) (yTopRow + textSizeTitle + 4));
    			canvas.save(Canvas.CLIP_SAVE_FLAG);
    			canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
    			rcWork.set(padding/2, (int)(yTopRow + textSizeTitle/3*2),
    					w - padding/2, (int) (yTopRow + textSizeTitle+textSizeVal + 4));
    			canvas.drawRoundRect(rcWork, 3*onePix, 3*onePix, framePaint);
    			canvas.restore();
    		}

    		
    		// draw satellites 
    		{
    			// Draw rows of satellites with PRN, it's gleam and fix
    			y = (int) (textSizeVal + textSizeTitle + 2*padding);
    			// The satellite area starts below the readings row; MIL style adds a rounded frame
    			// around it and moves the first column to the frame's left edge.
    			int x0 = xSatStep/2;
    			if (visStyle == Preferences.VIS_STYLE_MIL) {
    				y = (int) (textSizeVal + textSizeTitle + 2*padding);
        			rcWork.set(xMin, y-2*onePix, rcfWork.right, rcfWork.bottom-2*onePix);
    				canvas.drawRoundRect(rcWork, 3*onePix, 3*onePix, framePaint);
    				x0 = (int) (xMin + onePix);
    			}
    			
    			int xCurr = (int) (x0 + 3*onePix);
    			int xOff = xSatStep/2 - 1;
    			// baseline of the signal bars
    			int yBars = (int) (y + 2*textSizeTiny + 2*onePix + (2*xOff+onePix)*5);
    			
    			// n counts drawn columns only, so hidden slots do not break the alternation of the
    			// PRN labels between two rows.
    			int n = 1;
    			for (int prn = 1; prn <= MAX_SATS; prn++) {
    				SatInfo sinfo = satCache[prn];
    				if (!sinfo.draw) continue;
    				
        			displayString = String.valueOf(prn);
        			if (sinfo.time != 0) {
        				textTinyPaint.setColor(clrActiveSat);
        			} else {
        				textTinyPaint.setColor(clrInactiveSat);
        			}
					// Labels alternate between one and two text rows below y by the parity of n,
					// so neighbouring numbers in narrow columns do not collide.
					canvas.drawText(displayString, xCurr, y + textSizeTiny*(1 + (n%2)), textTinyPaint);
        			if (sinfo.time != 0) {
        				int yOff = yBars;
        				float yStep = 2*xOff+onePix;
        				// Bars fade as the slot ages: ttl 8 just after a report gives 255*8/9 =
        				// 226, and ttl 1 gives 28.
        				int alpha = (int) (255*((float)sinfo.ttl/mTTL));
        				
        				// Five bars are stacked upward from yBars; bar i is drawn when snr exceeds
        				// i*10, so an snr of 25 lights bars 0, 1 and 2.
        				for (int i = 0; i < 5; i++) {
                    		if (sinfo.snr > i*10) {
                    			if (sinfo.used) {
                       				satPaint.setColor(satFixColor);
                       			} else {
                       				satPaint.setColor(satColors[i]);
                       			}
                        		satPaint.setAlpha(alpha);
                    			canvas.drawRect(xCurr - xOff, yOff - 2*xOff, xCurr+xOff, yOff, satPaint);
                    		}
	    					yOff = (int) (yOff - yStep);
                    	}
                    	// Below the bars, "e" marks ephemeris and "a" almanac on consecutive text
                    	// rows, with the same fading alpha as the bars.
                    	yOff = (int) (yBars + textSizeTiny + onePix);
                    	textTinyPaint.setAlpha(alpha);
                    	if (sinfo.hasEph) {
                    		canvas.drawText("e", xCurr, yOff, textTinyPaint);
                    	}
                    	yOff = (int) (yOff + (textSizeTiny + onePix));
                    	if (sinfo.hasAl) {
                    		canvas.drawText("a", xCurr, yOff, textTinyPaint);
                    	}
    				}
        			++n;
    				// Each drawn slot advances the column by xSatStep, the width between the
    				// paddings divided into 32 steps.
    				xCurr = xCurr + xSatStep;
    			}
    		}
	    	} else {
	    		// draw address
	    		xStep = w / 4;

	    		int yTopRow = padding/2;
	    		int x = xStep/2 + padding;
	    		
    			// The address title is cut out of the clip so the frame line passes behind it; the
    			// frame runs down to the bottom of rcfWork.
    			if (visStyle == Preferences.VIS_STYLE_MIL) {
    		    	canvas.getClipBounds();
    		    	
    		    	textTitlePaint.getTextBounds(strAddress, 0, strAddress.length(), rcWork1);
    		    	rcWork1.inset(-4, 0);
    		    	rcWork1.offset(x, (int) textSizeTitle + yTopRow);
    		    	rcWork.set(rcWork1);
        			canvas.save(Canvas.CLIP_SAVE_FLAG);
        			canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
        			rcWork.set(1, (int)(yTopRow + textSizeTitle/3*2), w - 2, rcfWork.bottom);
    				canvas.drawRoundRect(rcWork, 3*onePix, 3*onePix, framePaint);
    		    	canvas.restore();
    			}
    		    
    			y = yTopRow;
    			// The title and address are drawn left-aligned, and both paints are set back to
    			// centred afterwards because the rest of the drawing relies on centred text.
    			textTitlePaint.setTextAlign(Align.LEFT);
    			canvas.drawText(strAddress, x, y + textSizeTitle, textTitlePaint);
    			textTitlePaint.setTextAlign(Align.CENTER);
    			textValPaint.setTextAlign(Align.LEFT);
    			textValPaint.setTextSize(textSizeAddress);
    			x = padding;
    			y = (int) (y + textSizeTitle + textSizeVal);
    			// draw the address line by line
    		    int begin = 0;
    		    int pos = 0;

    		    // Splits mLocAddress at each '\n' and draws every piece on its own line. Example
    		    // "a\nb": the search from index 1 finds 1 and draws "a"; begin becomes 2, the next
    		    // search returns -1, so the rest "b" is drawn and the loop ends. Text without a
    		    // newline is drawn once.
    		    do {
    		    	pos = mLocAddress.indexOf('\n', pos + 1);
    		    	if (pos == -1)
    		    		canvas.drawText(mLocAddress, begin, mLocAddress.length(), x, y, textValPaint);
    		    	else
    		    		canvas.drawText(mLocAddress, begin, pos, x, y, textValPaint);
    		    	
    		    	y += (int) (textSizeVal + padding/4);
    		    	begin = pos + 1;
    		    } while (pos < mLocAddress.length() && pos != -1);
    		    textValPaint.setTextAlign(Align.CENTER);
    			textValPaint.setTextSize(textSizeVal);
	    	}

	    	// draw coordinates
			xStep = w / 4;
    		// colWidth is the coordinate column less 6 pixels, and rows are spaced by a title
    		// height, a value height and two thirds of the padding.
    		int colWidth = (int) rcfWork2.width() - 6;
    		int yStep = (int) (padding/3.0f*2.0f);

    		y = (int) rcfWork2.top;
    		
    		int xCenter = (int) (rcfWork2.left + rcfWork2.width()/2);
    		// On a tight screen the values after the two coordinate rows go into a narrower
    		// column, with its width cut by a third and its centre moved right by a sixth; mode 0
    		// then shows only the fix time, other modes altitude and accuracy.
    		if (tightScreen) {
        		drawCoordValue(canvas, y, xCenter, colWidth - 6, true); y += (int) (textSizeVal + textSizeTitle + yStep);
        		drawCoordValue(canvas, y, xCenter, colWidth - 6, false); xCenter += colWidth/6; colWidth -= colWidth/3;
        		
        		y += (int) (textSizeVal + textSizeTitle + yStep);
        		drawValue(canvas, xCenter, y, strBearing, sBearing, getHeadingUnits(), 
        				textTitlePaint, textValPaint, colWidth, 0);
        		
        		if(mMode == 0) {
	        		y += (int) (textSizeVal + textSizeTitle + yStep);
	        		drawValue(canvas, xCenter, y, strLocationTime, sFixTime, sTimeSuffix, 
	        				textTitlePaint, textValPaint, colWidth, 0);
        		} else {
	        		y += (int) (textSizeVal + textSizeTitle + yStep);
	        		drawValue(canvas, xCenter, y, strAltitude, sAltitude, sLengthUnit, 
	        				textTitlePaint, textValPaint, colWidth, 0);
	        		
	        		y += (int) (textSizeVal + textSizeTitle + yStep);
	        		drawValue(canvas, xCenter, y, strAccuracy, sAccuracy, sLengthUnit, 
	        				textTitlePaint, textValPaint, colWidth, 0);
        		}
    		} else {
        		drawCoordValue(canvas, y, xCenter, colWidth - 6, true); y += (int) (textSizeVal + textSizeTitle + yStep);
        		drawCoordValue(canvas, y, xCenter, colWidth - 6, false); y += (int) (textSizeVal + textSizeTitle + yStep);
        		
        		drawValue(canvas, xCenter, y, strLocationTime, sFixTime, sTimeSuffix, 
        				textTitlePaint, textValPaint, colWidth - 6, 0); y += (int) (textSizeVal + textSizeTitle + yStep);
        		
        		drawValue(canvas, xCenter, y, strBearing, sBearing, getHeadingUnits(), 
        				textTitlePaint, textValPaint, colWidth - 6, 0); y += (int) (textSizeVal + textSizeTitle + yStep);

        		// Altitude and accuracy share the last row, centred on the first and third
        		// quarters of the column and each given half its width.
        		drawValue(canvas, (int)(rcfWork2.left + rcfWork2.width()/4.0f), y, strAltitude, sAltitude, sLengthUnit, 
        				textTitlePaint, textValPaint, (int)(rcfWork2.width()/2.0f) - 6, 0);
        		drawValue(canvas, (int)(rcfWork2.left + rcfWork2.width()/4.0f*3), y, strAccuracy, sAccuracy, sLengthUnit, 
        				textTitlePaint, textValPaint, (int)(rcfWork2.width()/2.0f) - 6, 0);
    		}
	}
	
	
	/**
	 * Mode 0 draws the readings row and satellite columns across the full width; mode 2 draws the
	 * address; any other mode draws a two-column grid of coordinates, bearing, altitude, fix time
	 * and accuracy.
	 */
	private void drawHorizontalLayout(Canvas canvas, int w, int h) {
    	String displayString;
		
    	// Place four readings (Total Satellites, Used for Fix, Accuracy and Fix Age) in four columns
    	// using offset for title at top
    	if (mMode == 0) {
    		// lets make special layout with numbers compressed at top and centrin them under each number
    		// calculate col width
    		int xMin = 10000;
    		int xMax = 0;
    		int xSatStep = (w - padding*2)/32;
    		
    		int yTopRow = padding;
    		if (visStyle == Preferences.VIS_STYLE_MIL) yTopRow = 0; 

    		// calculate sizes of columns
    		int colPad = 10;
    		int col0Width = colPad + colPad/2;
    		String strDummy = "00";
    		col0Width += calcColumnWidth(strSATs, strDummy);
    		
    		int col1Width = colPad + colPad/2;
    		col1Width += calcColumnWidth(strUsed, strDummy); 
    		
    		int col2Width = colPad + colPad/2;
    		col2Width += calcColumnWidth(strErrorFt, "0000");

    		String strFixAgeVal = "00:00";
    		int col3Width = colPad;
    		col3Width += calcColumnWidth(strFixAge, strFixAgeVal);
    		
    		int colPadding = (w - col0Width - col1Width - col2Width - col3Width - padding*2)/3;
    		
    		int xCol = col0Width/2 + padding;
    		
    		drawValue(canvas, xCol, yTopRow, strSATs, String.valueOf(satTotal), col0Width, true);
    		// In MIL style drawValueFrame leaves each column's frame in rcWork, so xMin and xMax
    		// grow to span the four framed columns, and the satellite frame below is drawn across
    		// that span.
    		xMin = Math.min((int)rcWork.left, xMin);
    		xMax = Math.max((int)rcWork.right, xMax);
    		
    		xCol += col0Width/2 + colPadding + col1Width/2;
    		drawValue(canvas, xCol, yTopRow, strUsed, String.valueOf(satActive), col1Width, true);
    		xMin = Math.min((int)rcWork.left, xMin);
    		xMax = Math.max((int)rcWork.right, xMax);
    		
    		xCol += col1Width/2 + colPadding + col2Width/2;
    		
    		String displayError;
    		if (accuracy <= 0) {
        		displayError = "--";
    		} else {
        		displayError = String.valueOf((int) Math.floor(
        				useMeter?accuracy:(accuracy * feetScale)));
    		}
			if(useMeter) {
				drawValue(canvas, xCol, yTopRow, strErrorM, displayError, col2Width, true);
			} else {
				drawValue(canvas, xCol, yTopRow, strErrorFt, displayError, col2Width, true);
			}
			xMin = Math.min((int)rcWork.left, xMin);
    		xMax = Math.max((int)rcWork.right, xMax);

    		// Fix Age
    		xCol += col2Width/2 + colPadding + col3Width/2;
    		
    		if (lastFixTime < timeOfSystemStart) {
    			displayString = "--";
    		} else {
    			long timeSinceFix = System.currentTimeMillis() - lastFixTime;
    			displayString = String.format("%02d:%02d", (timeSinceFix / 60000) % 60, (timeSinceFix / 1000) % 60);
    		}
    		drawValue(canvas, xCol, yTopRow, strFixAge, displayString, col3Width, true);
    		xMin = Math.min((int)rcWork.left, xMin);
    		xMax = Math.max((int)rcWork.right, xMax);

    		// draw satellites 
    		{
    			// Draw rows of satellites with PRN, it's gleam and fix
    			int y = (int) (textSizeVal + textSizeTitle + 2*padding);
    			int x0 = xSatStep/2;
    			if (visStyle == Preferences.VIS_STYLE_MIL) {
    				y = (int) (textSizeVal + textSizeTitle + 2*padding);
        			// The frame spans the readings' width and runs down to near the bottom of the
        			// view.
        			rcWork.set(xMin, y-2*onePix, xMax, h-2*onePix);
    				canvas.drawRoundRect(rcWork, 3*onePix, 3*onePix, framePaint);
    				x0 = (int) (xMin + onePix);
    			}
    			
				int xCurr = (int) (x0 + 3*onePix);
				int xOff = xSatStep/2 - 1;
				// baseline of the signal bars
				int yBars = (int) (y + 2*textSizeTiny + 2*onePix + (2*xOff+onePix)*5);
				
				int n = 1;
				for (int prn = 1; prn <= MAX_SATS; prn++) {
					SatInfo sinfo = satCache[prn];
					if (!sinfo.draw) continue;
					
	    			displayString = String.valueOf(prn);
	    			if (sinfo.time != 0) {
	    				textTinyPaint.setColor(clrActiveSat);
	    			} else {
	    				textTinyPaint.setColor(clrInactiveSat);
	    			}
					canvas.drawText(displayString, xCurr, y + textSizeTiny*(1 + (n%2)), textTinyPaint);
	    			if (sinfo.time != 0) {
	    				int yOff = yBars;
	    				float yStep = 2*xOff+onePix;
	    				int alpha = (int) (255*((float)sinfo.ttl/mTTL));
	    				
	    				for (int i = 0; i < 5; i++) {
	                		if (sinfo.snr > i*10) {
	                			if (sinfo.used) {
	                   				satPaint.setColor(satFixColor);
	                   			} else {
	                   				satPaint.setColor(satColors[i]);
	                   			}
	                    		satPaint.setAlpha(alpha);
	                			canvas.drawRect(xCurr - xOff, yOff - 2*xOff, xCurr+xOff, yOff, satPaint);
	                		}
	    					yOff = (int) (yOff - yStep);
	                	}
	                	yOff = (int) (yBars + textSizeTiny + onePix);
	                	textTinyPaint.setAlpha(alpha);
	                	if (sinfo.hasEph) {
	                		canvas.drawText("e", xCurr, yOff, textTinyPaint);
	                	}
	                	yOff = (int) (yOff + (textSizeTiny + onePix));
	                	if (sinfo.hasAl) {
	                		canvas.drawText("a", xCurr, yOff, textTinyPaint);
	                	}
	    			}
	    			++n;
					xCurr = xCurr + xSatStep;
					
    			}
    		}
	    	} else {
		    	int xStep = w / 4;
	    		int y = padding/2;
	    		int col1Width = calcColumnWidth(strLongitude, "888°88'88.88\"W");
	    		int col2Width = calcColumnWidth(strAltitude, "00000.0ft");
	    		
	    		// Leftover width after the coordinate and value columns, divided by three; the
	    		// second column's centre is the first centre plus half of each width, this gap and
	    		// 2 pixels.
	    		int col1Padding = (w - col1Width - col2Width - padding*2)/3;
	    		if (visStyle == Preferences.VIS_STYLE_MIL) col1Padding += 2; 

	    		int col1X = col1Width/2 + padding/4;
	    		if (visStyle == Preferences.VIS_STYLE_MIL) col1X = col1Width/2;
	    		
	    		if(mMode == 2) {
	    			// draw address
	    			int x = xStep/2 + padding;
	    			
	    			if (visStyle == Preferences.VIS_STYLE_MIL) {
	    		    	canvas.getClipBounds();
	    		    	
	    		    	textTitlePaint.getTextBounds(strAddress, 0, strAddress.length(), rcWork1);
	    		    	rcWork1.inset(-4, 0);
	    		    	rcWork1.offset(x, (int) textSizeTitle + y);
	    		    	rcWork.set(rcWork1);
	        			canvas.save(Canvas.CLIP_SAVE_FLAG);
	        			canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
	        			rcWork.set(1, (int)(y + textSizeTitle/3*2), w - 2, h - 2*onePix);
	    				canvas.drawRoundRect(rcWork, 3*onePix, 3*onePix, framePaint);
	    		    	canvas.restore();
	    			}
	    		    
	    			textTitlePaint.setTextAlign(Align.LEFT);
	    			canvas.drawText(strAddress, x, y + textSizeTitle, textTitlePaint);
	    			textTitlePaint.setTextAlign(Align.CENTER);
	    			textValPaint.setTextAlign(Align.LEFT);
	    			textValPaint.setTextSize(textSizeAddress);
	    			x = padding;
	    			y = (int) (y + textSizeTitle + textSizeVal);
	    			// draw the address line by line
	    		    int begin = 0;
	    		    int pos = 0;

	    		    do {
	    		    	pos = mLocAddress.indexOf('\n', pos + 1);
	    		    	if (pos == -1)
	    		    		canvas.drawText(mLocAddress, begin, mLocAddress.length(), x, y, textValPaint);
	    		    	else
	    		    		canvas.drawText(mLocAddress, begin, pos, x, y, textValPaint);
	    		    	
	    		    	y += (int) (textSizeVal + padding/4);
	    		    	begin = pos + 1;
	    		    } while (pos < mLocAddress.length() && pos != -1);
	    		    textValPaint.setTextAlign(Align.CENTER);
	    			textValPaint.setTextSize(textSizeVal);
	    		} else {
	    			// Rows pair longitude with bearing, latitude with altitude, and fix time with
	    			// accuracy; the left column is sized for a full DMS longitude and the right
	    			// one for a sample altitude.
	    			drawCoordValue(canvas, y, col1X, col1Width - 6, true); 
	    			drawValue(canvas, col1X + col1Width/2 + col1Padding + col2Width/2 + 2, y, strBearing, sBearing, getHeadingUnits(), 
	    					textTitlePaint, textValPaint, col2Width - 10, 0);
	    			
	    			y = (int) (y + textSizeVal + textSizeTitle + padding/2);
	    			drawCoordValue(canvas, y, col1X, col1Width - 6, false);
	    			drawValue(canvas, col1X + col1Width/2 + col1Padding + col2Width/2 + 2, y, strAltitude, sAltitude, sLengthUnit, 
	    					textTitlePaint, textValPaint, col2Width - 10, 0);
	    			
	    			y = (int) (y + textSizeVal + textSizeTitle + padding/2);
	    			drawValue(canvas, col1X, y, strLocationTime, sFixTime, sTimeSuffix, textTitlePaint, textValPaint, col1Width - 6, 0);
	    			drawValue(canvas, col1X + col1Width/2 + col1Padding + col2Width/2 + 2, y, strAccuracy, sAccuracy, sLengthUnit, 
	    					textTitlePaint, textValPaint, col2Width - 10, 0);
	    		}
	    	}

	}
	
	
	/**
	 * Draws the longitude or latitude field in the current coordinate format
	 * 
	 * @param canvas canvas to draw on
	 * @param y vertical cursor postion
	 * @param xCenter horizontal middle of drawn field   
	 * @param colWidth total width of coordinate field
	 * @param isLongitude for coordinate type - latitude or longitude
	 */
	private void drawCoordValue(Canvas canvas, int y, int xCenter, int colWidth,
			boolean isLongitude) {
		// isLongitude selects the first row of the coordinate block and false the second; which
		// strings appear depends on coordFormat, and any other format draws nothing.
		StringBuilder sb = new StringBuilder();
		if (isLongitude) {
			switch (coordFormat) {
				case GeoConst.COORD_TYPE_LATLONG_DEGREES:
				case GeoConst.COORD_TYPE_LATLONG_MINUTES:
				case GeoConst.COORD_TYPE_LATLONG_SECONDS: {
		    		// In MIL style the hemisphere letter moves into the title in parentheses, and
		    		// no suffix follows the value.
		    		if (visStyle == Preferences.VIS_STYLE_MIL) {
		    			sb.append(strLongitude).append(" (").append(sLngSuffix).append(")");
		    			drawValue(canvas, xCenter, y, sb.toString(), sLongitude, "", 
		    					textTitlePaint, textValPaint, colWidth, 0);
		    		} else {
		    			drawValue(canvas, xCenter, y, strLongitude, sLongitude, sLngSuffix, 
		    					textTitlePaint, textValPaint, colWidth, 0);
		    		}
					break;
				}
				case GeoConst.COORD_TYPE_MGRS: { // MGRS
					drawValue(canvas, xCenter, y, strZoneSquare, sMGRSzone, sMGRSquare, 
							textTitlePaint, textValPaint, colWidth, 0);
					break;
				}
				// sLongitude already carries the zone before the easting, as built in
				// processNewLocation.
				case GeoConst.COORD_TYPE_UTM: { // UTM
					drawValue(canvas, xCenter, y, strEasting, sLongitude, "", 
							textTitlePaint, textValPaint, colWidth, 0);
					break;
				}
				case GeoConst.COORD_TYPE_OSGB: { // OSGB
					// An empty zone puts the out-of-area text in the units slot; with an empty
					// value drawValue centres it where the value would stand.
					if (sOSGBzone.length() > 0) {
						drawValue(canvas, xCenter, y, strZone, sOSGBzone, "", 
								textTitlePaint, textValPaint, colWidth, 0);
					} else {
						drawValue(canvas, xCenter, y, strZone, "", strOutOfArea, 
								textTitlePaint, textValPaint, colWidth, 0);
					}
					break;
				}
				default: break;

			}
		} else {
			switch (coordFormat) {
				case GeoConst.COORD_TYPE_LATLONG_DEGREES:
				case GeoConst.COORD_TYPE_LATLONG_MINUTES:
				case GeoConst.COORD_TYPE_LATLONG_SECONDS: {
		    		if (visStyle == Preferences.VIS_STYLE_MIL) {
		    			sb.delete(0, sb.length());
		    			sb.append(strLatitude).append(" (").append(sLatSuffix).append(")");
		    			drawValue(canvas, xCenter, y, sb.toString(), sLatitude, "", 
		    					textTitlePaint, textValPaint, colWidth, 0);
		    		} else {
		    			drawValue(canvas, xCenter, y, strLatitude, sLatitude, sLatSuffix, 
		    					textTitlePaint, textValPaint, colWidth, 0);
		    		}
					break;
				}
				// The grid row joins easting and northing with a space.
				case GeoConst.COORD_TYPE_MGRS: { // MGRS
					sb.setLength(0);
					sb.append(sLongitude).append(" ").append(sLatitude);
					drawValue(canvas, xCenter, y, strGrid, sb.toString(), "", 
							textTitlePaint, textValPaint, colWidth, 0);
					break;
				}
				case GeoConst.COORD_TYPE_UTM: { // UTM
					drawValue(canvas, xCenter, y, strNorthing, sLatitude, "", 
							textTitlePaint, textValPaint, colWidth, 0);
					break;
				}
				case GeoConst.COORD_TYPE_OSGB: { // OSGB
					if (sOSGBzone.length() > 0) {
						sb.setLength(0);
						sb.append(sLongitude).append(" ").append(sLatitude);
						drawValue(canvas, xCenter, y, strGrid, sb.toString(), "", 
								textTitlePaint, textValPaint, colWidth, 0);
					} else {
						drawValue(canvas, xCenter, y, strGrid, "", strOutOfArea, 
								textTitlePaint, textValPaint, colWidth, 0);
					}
					break;
				}
				default: break;

			}
			
		}
	}
    
	
	/**
	 * Strokes the outline in clrFrame, then fills the same rounded rectangle shifted two pixels
	 * right and down in black at alpha 128, darkening the panel behind the text. rc itself is
	 * shifted in place, and framePaint is left as an opaque black fill, so later users set style
	 * and color again.
	 */
	private void drawFrame(Canvas canvas, RectF rc) {
		// draw outer rect
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(onePix * 2);
		framePaint.setColor(clrFrame);
		canvas.drawRoundRect(rc, 2*padding, 2*padding, framePaint);

		rc.offset(2*onePix, 2*onePix);
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setColor(Color.BLACK);
		framePaint.setAlpha(128);
		canvas.drawRoundRect(rc, 2*padding, 2*padding, framePaint);
		framePaint.setAlpha(255);
	}
	
	
	/**
	 * Same two steps as drawFrame for a path: outline in clrFrame, then a half-transparent black
	 * fill shifted two pixels; the path itself is shifted in place.
	 */
	private void drawPath(Canvas canvas, Path path) {
		// draw outer path
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(onePix * 2);
		framePaint.setColor(clrFrame);
		canvas.drawPath(path, framePaint);

		path.offset(2*onePix, 2*onePix);
		framePaint.setStyle(Paint.Style.FILL);
		framePaint.setColor(Color.BLACK);
		framePaint.setAlpha(128);
		canvas.drawPath(path, framePaint);
		framePaint.setAlpha(255);
		
	}
	

	/**
	 * Calculates bounds of the title and the sample value and returns the larger width
	 * 
	 * @param title text to display as column header
	 * @param val sample value text
	 * @return width of the wider string
	 */
	private int calcColumnWidth(String title, String val) {
		// The title is measured with the title paint and the sample with the value paint, so the
		// current text sizes decide the result; rcWork1 and rcWork2 are overwritten.
		textTitlePaint.getTextBounds(title, 0, title.length(), rcWork1);
		textValPaint.getTextBounds(val, 0, val.length(), rcWork2);
		
		return Math.max(rcWork1.width(), rcWork2.width()); 
	}
	
	
	/**
	 * Draw a frame and title of the column
	 * 
	 * @param canvas
	 * @param x center of the column where header starts
	 * @param y top of the header
	 * @param header text of the header
	 * @param paintTitle
	 * @param colWidth total column width including border
	 */
	private void drawValueFrame(Canvas canvas, int x, int y, String header, Paint paintTitle, int colWidth) {
		// Only the MIL style draws a frame. The header's text bounds, widened by 4 on each side
		// and moved to the header position, are cut out of the clip, so the frame's top edge at
		// two thirds of the title height breaks behind the title. The frame spans colWidth centred
		// on x and reaches just below the value line; save and restore keep the clip change local.
		if (visStyle == Preferences.VIS_STYLE_MIL) {
	    	canvas.getClipBounds();
	    	
	    	// leave a gap in the frame for the header
	    	paintTitle.getTextBounds(header, 0, header.length(), rcWork1);
	    	rcWork1.inset(-4, 0);
	    	rcWork1.offset(x - rcWork1.width()/2 + 2, (int) textSizeTitle + y);
        	rcWork.set(rcWork1);
        	canvas.save(Canvas.CLIP_SAVE_FLAG);
	    	canvas.clipRect(rcWork, Region.Op.DIFFERENCE);
	    	rcWork.set(x - colWidth/2, (int)(y + textSizeTitle/3*2), colWidth/2 + x, (int) (y + textSizeTitle+textSizeVal + 4));
	    	canvas.drawRoundRect(rcWork, 3*onePix, 3*onePix, framePaint);
	    	canvas.restore();
		}
	}
	
	
	/**
	 * Draws the centred title, the value below it, then the units just right of the value at x
	 * plus half the value width, half the units width and 2 pixels, because the title paint
	 * centres text. With an empty value the units text is centred on x in the value's place.
	 */
	private void drawValue(Canvas canvas, int x, int y, 
			String header, String val, String units,
			Paint paintTitle, Paint paintVal, 
			int colWidth, int titleOffset) {
		
		drawValueFrame(canvas, x, y, header, paintTitle, colWidth);
		// title
		canvas.drawText(header, x, y + textSizeTitle, paintTitle);
		if (val.length() > 0)
			canvas.drawText(val, x + titleOffset, y + textSizeTitle + textSizeVal, paintVal);

		// units
		textValPaint.getTextBounds(val, 0, val.length(), rcWork2);
		textTitlePaint.getTextBounds(units, 0, units.length(), rcWork1);
		int yOff = 0;
		// Reference comparison: it matches the degree literal returned by getHeadingUnits because
		// equal string literals share one instance, and then raises the degree sign by half a
		// title height.
		if (units == "°")
			yOff -= textSizeTitle/2;
		if (val.length() > 0) 
			canvas.drawText(units, rcWork2.width()/2 + x + rcWork1.width()/2 + 2*onePix + titleOffset, y + textSizeTitle + textSizeVal + yOff, paintTitle);
		else 
			canvas.drawText(units, x + titleOffset, y + textSizeTitle + textSizeVal + yOff, paintTitle);
	}

	
	/**
	 * Plain title-and-value cell used by the readings row; isFramed only has an effect in MIL
	 * style, since drawValueFrame draws nothing otherwise.
	 */
	private void drawValue(Canvas canvas, int x, int y, 
			String header, String val, int colWidth, 
			boolean isFramed) {
		if (isFramed) {
			drawValueFrame(canvas, x, y, header, textTitlePaint, colWidth);
		}
		// title
		canvas.drawText(header, x, y + textSizeTitle, textTitlePaint);
		// value
		canvas.drawText(val, x, y + textSizeTitle + textSizeVal, textValPaint);
	}
	
	
	/**
	 * Keeps the default measuring; the layouts read getMeasuredWidth and getMeasuredHeight when
	 * drawing.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * A click switches to the next display mode
	 * 
	 * @param v view that occured the event; supposedly this
	 */
	@Override
	public void onClick(View v) {
		changeViewMode();
		
    	invalidate();
	}

	private void changeViewMode() {
		if (touchOnSpeed && !isSpeedCorrect) {
			touchOnSpeed = false;
			if (toolView != null) {
				toolView.setMinUpdateRate();
			} else {
				SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				if (mySharedPreferences != null) {
					SharedPreferences.Editor edit = mySharedPreferences.edit();
					edit.putString("PREF_GPS_UPDATE_FREQ_ACT", "0");
					edit.putString("PREF_GPS_UPDATE_DIST_ACT", "0");
					edit.commit();
				}
			}
			
		} else {
			// Advances the display mode and saves it under SAT_INFO_MODE so the constructor
			// restores it. Landscape cycles 0, 1, 2; portrait cycles 0, 1, and a saved 2 becomes 3
			// % 2 = 1 on the next portrait click.
			mMode++;
			if (mHorizontal) {
				mMode %= 3;
			} else {
				mMode %= 2;
			}

			SharedPreferences mySharedPreferences = mContext.getSharedPreferences(WORKING_PREF, 0);		// Get preferences file
	    	if (mySharedPreferences != null) {
	    		SharedPreferences.Editor edit = mySharedPreferences.edit();
	    		edit.putInt(SAT_INFO_MODE, mMode);
	    		edit.commit();
	    	}
		}

	}
	

	private Vibrator vibrator;
	
	/**
	 * Vibrates on touch down and returns false so the click is still handled
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each press also clears touchOnSpeed before the click is delivered.
		if ( event.getAction() == MotionEvent.ACTION_DOWN) {
			if (vibrator != null) 
				vibrator.vibrate( 20 );
			
			touchOnSpeed = false;
		}
		
		return false;
	}
	
	/**
	 * Static, so every instance shares the last value any instance read in updatePreferences; both
	 * layouts read it for the error reading.
	 */
	private static boolean useMeter = true;
	/**
	 * Removes any pending redraw first so repeated calls never start a second chain, then
	 * schedules the first tick 10 ms past the next whole second.
	 */
	private void beginUpdate() {
		mUpdateHandler.removeCallbacks(doUpdate);
		long now = System.currentTimeMillis();
		mUpdateHandler.postDelayed(doUpdate, animPeriod - now % animPeriod + 10);
	}
	
	private void stopUpdate() {
		mUpdateHandler.removeCallbacks(doUpdate);
	}
	
	/**
	 * Rereads units, colors, heading units and coordinate format, then reformats the current
	 * location so strings built with the old units or format are replaced at once. The unit
	 * strings must already be loaded, which the constructor ensures by calling this after reading
	 * them.
	 */
	public void updatePreferences() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if (mySharedPreferences != null) {
			useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS", true);
	    	
	    	if ( useMeter ) {
	    		mUnit = 0;
	    		sLengthUnit = strUnitMeters;
	    		sSpeedUnit = strUnitMetersSpeed;
	    	} else {
	    		mUnit = 1;
	    		sLengthUnit = strUnitFeet;
	    		sSpeedUnit = strUnitMileSpeed;
	    	}
	    	
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
	    	visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
	    	nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
	    	headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			coordFormat = Integer.parseInt(mySharedPreferences.getString("PREF_LOCATION_FORMAT", "2"));
			
	    	// init colors according to day and night modes
			initColors(getResources());

	    	// recalc values if the measurement units changed
	    	processNewLocation();
	    	
		}
	}
	
	
	/**
	 * Same as updatePreferences followed by a redraw.
	 */
	public void onUpdatePreferences() {
		updatePreferences();
		invalidate();
	}
	
	public void setSpeedCorrect(boolean val) {
		isSpeedCorrect = val;
		
		invalidate();
	}
	
	
	public void setToolView(GPSView view) {
		toolView = view;
	}
	
	
	private String getHeadingString(float heading) {
		String res;
		switch (headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				// A full circle maps to 6400 units here and to 6000 in thousands, so 90° gives 1600
				// and 1500. The result is truncated, not rounded.
				res = String.valueOf((int) (heading * 17.7777778));
			break;
			
			case Preferences.VIS_HEADING_THOUSANDS:
				res = String.valueOf((int) (heading * 16.6666667));
			break;
	
			// Degrees are floored, so 359.7 shows as 359; headingUnits also selects the matching
			// label in getHeadingUnits.
			default:
				res = String.valueOf((int) Math.floor(heading));
			break;
		}
		return res;
	}
	

	/**
	 * Returns the label matching the units of getHeadingString; the degree literal returned here
	 * is what drawValue recognises to raise the sign.
	 */
	private String getHeadingUnits() {
		String res;
		
		switch (headingUnits) {
			case Preferences.VIS_HEADING_MILS: res = strMils; break;
			case Preferences.VIS_HEADING_THOUSANDS: res = strThousands; break;
			default: res = "°"; break;
		}
		return res;
	}

	public void setCarMode(boolean val) {
	}
	
	
	/**
	 * Remember current device orientation
	 * 
	 * @param value parameter holding current screen orientation
	 */
	private int deviceOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
	public void setDeviceOrientation(int value) {
		deviceOrientation = value;
	}
	
}
