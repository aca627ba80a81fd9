/*
 * Draws a GPS instrument as an Android View and also acts as its own GPS listener. It renders
 * either a small ring that plots satellites for a widget, or a big dial that shows a north-rotated
 * satellite sky plot or a speedometer. GPS status events flow through processStatus into the
 * per-PRN satCache and the satOrder draw list; invalidate then leads to onDraw, which picks
 * drawSmallView or drawBigView. Location fixes go through onLocationChanged, which validates
 * speed, formats display strings, forwards the fix to optional info views and a receiver, and
 * sometimes starts a background geocoder lookup whose result returns through the uiCallback
 * handler. Ring backgrounds are prerendered into bitmaps by initGraphics, so setViewDimensions has
 * to run before the first draw. Several fields are static, so the context, last location, draw
 * order and animation timing are shared by all instances.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view implements the location and GPS status listener interfaces itself, so the same object
 * is handed to LocationManager in setPause, activateGPS and setMinUpdateRate and receives those
 * callbacks directly; touch handling is attached in the constructor.
 */
public class GPSView extends View implements GpsStatus.Listener, View.OnTouchListener,
        View.OnClickListener, LocationListener
{
    private static final String TAG = "SAT";
    /**
     * PRNs outside 1..MAX_SATS are skipped by processStatus, because satCache is indexed directly
     * by PRN.
     */
    static final int MAX_SATS = 64;
    /**
     * The small type draws the compact ring with satellite dots and an active/total count; the big
     * type draws the full dial, and only the big type looks at viewMode.
     */
    static final int VIEW_TYPE_SMALL = 0;
    static final int VIEW_TYPE_BIG = 1;
    static final int MODE_GPS = 0;
    static final int MODE_SPEED = 1;
    static final long overspeedCheckPeriod = 3000; // repeat speed check every 3 secs

    /**
     * Set by every constructor, so the most recently built view wins; the static helpers
     * isNetworkConnected and loadGpsAssistanceData read it and therefore need a GPSView to have
     * been constructed first.
     */
    private static Context mContext;

    /**
     * In processStatus a satellite whose usedTime lies within this many milliseconds is still
     * shown as used, which smooths out status reports where usedInFix flickers off for one event.
     */
    private static final int satCacheTime = 1000; // milliseconds

    /**
     * Loaded from PREF_VIS_ALT; in MIL style it adds gradient shading to the big rings, drops the
     * inner edge circle and the black boxes behind compass labels, and selects the text shadow.
     */
    private static boolean m3D = false;

    /**
     * Indexed by an SNR bucket for satellites not used in the fix: below 10 gives index 0, below
     * 20 index 1, below 30 index 2, below 40 index 3, otherwise 4. For example, SNR 25 picks index
     * 2.
     */
    private static final int satColors[] = { 0xFF999999, 0xFFCC824D, 0xFFF28130, 0xFFFF9900,
            0xFFBFBF00, };
    /**
     * Reassigned by initColors to a day or a night green; processStatus copies it into the color
     * of used satellites.
     */
    private static int satFixColor = 0xFF00CC00;
    /**
     * PRNs in drawing order, with -1 for empty slots that the draw loops skip. processStatus lists
     * unused satellites by rising SNR band and used ones last, so fixed satellites are painted on
     * top.
     */
    private static int satOrder[] = new int[MAX_SATS];
    private static long animPeriod = 200;
    /**
     * True while processStatus saw at least one used satellite, or while drawBigGPS is inside the
     * pulse window. It keeps doScaleRotate rescheduling in the big view so the pulse rings
     * animate.
     */
    private static boolean isFixAnimated = false;
    private static boolean isSpeedAnimated = false;
    /**
     * mBeginAnimationTime marks when a fix first appears; mEndAnimationTime is pushed to now plus
     * fixAnimDuration by every status event that still has used satellites.
     */
    private static long mBeginAnimationTime = 0;
    private static long mEndAnimationTime = 0;
    private static long lastAnimationTime = 100;
    /**
     * Also the period of one pulse: drawBigGPS computes rel = 1 - (time % 1500) / 1500, so the
     * ring repeats every 1.5 s.
     */
    private static long fixAnimDuration = 1500; // msec

    private static final float TWOPI = 2.0f*(float)Math.PI;
    /**
     * A quarter turn is the angle from zenith to horizon; the sky plot divides by it to turn
     * elevation into a fraction of the plot radius.
     */
    private static final float HALFPI = TWOPI / 4.0f;

    /**
     * Holds the last accepted fix, overwritten in place by onLocationChanged. Its time is the
     * previous sample time in newSpeedCalc, and initialise sets its accuracy to -1 before any fix
     * arrives.
     */
    private static Location mLocation = new Location("none");
    /**
     * Fed with each accepted speed in onLocationChanged; its LastAvg is the average speed that the
     * static isValidSpeed compares against.
     */
    static SensorFilter speedFilter = new SensorFilter(3);

    /**
     * Period in milliseconds and distance in meters passed to requestLocationUpdates;
     * updatePreferences reads the period in seconds and multiplies by 1000.
     */
    static long gpsUpdatePeriodActive = 1000;
    static long gpsUpdateDistanceActive = 5;
    static int gpsActivityMode = Preferences.GPS_ACTIVE_ALWAYS;
    /**
     * Chooses km/h or mph for display, the speedometer maximum, and whether the distance
     * preference is converted from feet to meters.
     */
    static boolean useMeter = true;

    /**
     * Minimum spacing between geocoder lookups, measured in fix time, for slow and for faster
     * movement in onLocationChanged.
     */
    static final long slowLocationPeriod = 60*1000;
    static final long fastLocationPeriod = 60*1000;
    /**
     * Sent as an extra command to the GPS provider by loadGpsAssistanceData when a network is
     * connected.
     */
    static final String updateAssistanceCommand = "force_xtra_injection";


    /**
     * Persisted under PREF_GPS_VIEW_MODE when a touch toggles it, and restored by
     * updatePreferences.
     */
    private int viewMode = MODE_GPS;

    private LocationManager locationManager;
    /**
     * Decides whether satellites or the inactive text are drawn; it follows the provider and
     * status callbacks and the result of addGpsStatusListener.
     */
    private boolean gpsEnabled = false;
    private int gpsProviderStatus = LocationProvider.AVAILABLE;
    private Typeface mFace;
    private Typeface mSpeedFace;

    /**
     * Supplied by setViewDimensions; the small view measures itself to widthSmall by heightSmall,
     * and the bitmaps are sized from the smaller of each pair.
     */
    private int widthBig;
    private int heightBig;
    private int widthSmall;
    private int heightSmall;

    /**
     * Ring diameters in design units; generateSmallImage and generateBigImage scale them to pixels
     * with scaleSmall and scaleBig. The sat radii are multiplied by onePix in initialise.
     */
    int outerRectSize = 48;
    int innerRectSize = 38;
    int satRadius = 3;
    int outerRectSizeBig = 215;
    int innerRectSizeBig = 190;
    int satRadiusBig = 5;
    float scaleSmall = 1.0f;
    float scaleBig = 1.0f;
    /**
     * Density unit read from resources; strokes, offsets and several font sizes are multiples of
     * it.
     */
    float onePix = 1.0f;
    float twoPix = 2.0f;
    float reticleLineStroke = 5.0f;

    // Colors
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringInternalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by many drawing routines, which each set size, color, alignment and style before use
     * and restore size and style afterwards; a routine that skips a setter inherits whatever the
     * previous one left.
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint satFixPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint satTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint reticlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Filled by initColors from the day or night palette and the visual style; the generate
     * methods bake them into the bitmaps, so a change needs a rebuild.
     */
    int clrInnerTop;
    int clrInnerBottom;
    int clrRingEdge;
    int clrRingTop;
    int clrRingBottom;
    int clrText;
    int clrReticle;
    int clrMarks;
    int clrSatText;
    int clrSpeedRingEdge;

    protected String strUnitMeters = "m";
    protected String strUnitFeet = "ft";


    /**
     * Set by generateSmallImage when the text strip below the small ring is at least textHeight
     * tall.
     */
    boolean isTextVisible = true;

    /**
     * mImage is recreated on each small rebuild. mBigImage is reused and erased, and only
     * setViewDimensions clears it, so only then does the big bitmap get a new size.
     */
    protected Bitmap mImage = null;
    protected Bitmap mBigImage = null;

    public Bitmap.Config bmConfig = Bitmap.Config.ARGB_8888;

    Path pathRing = new Path();
    Path pathFullRing = new Path();
    Path pathClipRing = new Path();

    /**
     * Circles centered at the origin that carry the 30° and 60° elevation labels; the T copies
     * hold them after moving by mtxGauge.
     */
    Path pathReticle30 = new Path();
    Path pathReticle60 = new Path();
    Path pathReticle30T = new Path();
    Path pathReticle60T = new Path();

    Path pathRing2 = new Path();
    Matrix mtxRing = new Matrix();
    Matrix mtxRingShader = new Matrix();
    Matrix mtxRingGap = new Matrix();

    // big transform matrix
    Matrix mtxGauge = new Matrix();

    /**
     * Ring bounds for the big image; drawBigSpeed also overwrites boundingBox to build arcs, and
     * generateBigImage sets it again before the next rebuild.
     */
    RectF boundingBox = new RectF();
    RectF innerBoundingBox = new RectF();

    RectF boundingBoxSmall = new RectF();
    RectF innerBoundingBoxSmall = new RectF();

    // Text rectangle below the small circle
    Rect textRect = new Rect();
    /**
     * Advance width of "yY" in the title font, compared with the height of textRect to decide
     * whether the count text fits.
     */
    int textHeight;

    int clrNorm = Color.rgb(0, 128, 0);
    // rgb color converted to HSV
    float hsvNorm[] = { 0.0f, 0.0f, 0.0f };
    float hsvWork[] = { 0.0f, 0.0f, 0.0f };

    // small transform buffers
    protected float gaugePoints[] = new float[16];
    /**
     * Two points of the north tick, from just outside the outer radius to the inner radius on the
     * negative y axis; drawReticle writes both sizes into the shared arrowPointsT buffer.
     */
    protected float arrowPoints[] = new float[4];
    protected float zPointsRight[] = new float[4];

    protected float gaugePointsT[] = new float[16];
    protected float arrowPointsT[] = new float[4];
    protected float zPointsRightT[] = new float[4];

    // big views transform buffers
    protected float gaugePointsBig[] = new float[16];
    protected float arrowPointsBig[] = new float[4];
    protected float zPointsRightBig[] = new float[4];

    protected float gaugePointsBigT[] = new float[16];
    protected float arrowPointsBigT[] = new float[4];
    protected float zPointsRightBigT[] = new float[4];

    // We need the view radius for updating satellite positions
    // We have big and small images. These values represent
    // built image sizes in pixels.
    protected int radiusExternal = 1;
    protected int radiusInternal = 1;
    protected int radiusExternalBig = 1;
    protected int radiusInternalBig = 1;

    /**
     * Overwritten from dimension resources in initialise, except fontSpeedSize, which is
     * multiplied by onePix where it is used.
     */
    protected float fontReticleSize = 10;
    protected float fontTitleSize = 12;
    protected float fontValueSize = 24;
    protected float fontSpeedSize = 22;
    protected float titleTextSize = 12.0f;

    /**
     * Bitmaps are padded by strokeWidth on each side so the edge stroke is not clipped, and the
     * draw routines subtract it again when placing the bitmap.
     */
    protected int strokeWidth = 2;

    /**
     * Set from the inner big radius when the speed image is built; drawBigSpeed builds its arc
     * band between these two radii.
     */
    private float speedLineOutRadius;
    private float speedLineInRadius;

    // Are we receive GPS data or not
    protected boolean gpsActive = false;

    // Time to live of satellite info in cycles
    protected int mTTL = 9;

    protected float maxSpeedKm = 240.0f;
    protected float maxSpeedMi = 160.0f;

    // View in the widget
    private int viewType = VIEW_TYPE_SMALL;

    // scale mark points
    protected float[] markPoints = new float[8];
    // transformed mark points
    protected float[] markPointsT = new float[8];

    /**
     * Sweep of the speed scale in degrees; drawSpeedPoints centers the gap at the bottom of the
     * dial.
     */
    private float speedometerAngle = 270f;
    /**
     * 240 for km/h or 160 for mph, set by updatePreferences; initGraphics rebuilds the images when
     * it differs from curInstrumentSpeed.
     */
    private int maxInstrumentSpeed = 240;
    private int minInstrumentSpeed = 0;
    /**
     * A tick is drawn every 2 units and a number every 20, so a 240 scale has 121 ticks and 13
     * labels.
     */
    private int speedInstrumentStep = 2;
    private int speedInstrumentNumStep = 20;

    /**
     * Starts true, so doScaleRotate stops rescheduling until setPause(false) runs.
     */
    private boolean onPause = true;

    /**
     * Passed back to getGpsStatus so LocationManager fills the same object on later events.
     */
    private GpsStatus gpsStatus = null;
    /**
     * Holds the wall-clock time of the latest status event that had at least one satellite in the
     * fix; oneSecUpdate treats a gap over 7 s as input timeout.
     */
    private long timeToFirstFix = 0;
    private long timeOfSystemStart = 10000L;
    /**
     * totalSATs counts cached satellites whose ttl is still positive; activeSATs counts those
     * flagged usedInFix in the current report.
     */
    private int totalSATs = 0;
    private int activeSATs = 0;

    /** Cached status of a satellite */
    static final class SatInfo {
        /** SAT identifier */
        final int prn;
        /** SAT name */
        final String name;
        /** Time to live for this SAT data */
        int ttl = 0;
        /** Was the last update time */
        long time = 0;
        /** Was the last SAT use time */
        long usedTime = 0;
        /** Time of last SAT use in fix */
        long fixTime = 0;
        /** SAT Azimuth */
        float azimuth;
        /** SAT Elevation */
        float elevation;
        /** SAT signal to noise ratio */
        float snr;
        /** SAT has Almanac */
        boolean hasAl;
        /** SAT has Epemeris */
        boolean hasEph;
        /** SAT is in use */
        boolean used;
        /** SAT color */
        int color;

        /**
         * One instance per PRN is created up front and updated in place; the name is the PRN in
         * decimal and labels the dot in the big view.
         */
        SatInfo(int prn) {
            this.prn = prn;
            this.name = prn+"";
        }
    }

    /** canvas data for a speed scale mark */
    static final class SpeedMark {
        /**
         * Tick ends and label anchor in big-bitmap coordinates: pt1 is the inner end and pt2 the
         * outer end. drawSpeedCircle adds the bitmap offset before drawing, and Text is null for
         * unlabeled ticks.
         */
        float pt1X;
        float pt1Y;
        float pt2X;
        float pt2Y;
        float ptTextX;
        float ptTextY;
        String Text;
    }

    private SatInfo satCache[];
    private int numSats;

    /**
     * Allocated by generateBigSpeedImage; it stays null until a speed image is built, and
     * drawSpeedCircle catches NullPointerException for that case.
     */
    private SpeedMark speedMarks[] = null;
    /**
     * north is the displayed dial rotation in degrees, kept in [0, 360); northTrg is the
     * whole-degree target from setAngle.
     */
    private float north = 0.0f;
    private float northTrg = 0.0f;

    /**
     * Created during construction, so doScaleRotate runs on the thread that built the view.
     */
    private Handler mScaleHandler = new Handler();
    private Runnable doScaleRotate = new Runnable()
    {
        // Each run moves north one step toward northTrg and then either reposts itself or stops.
        public synchronized void run()
        {
            boolean bContinue = false;
            // Compares whole degrees, so a difference below one degree counts as arrived.
            if (Math.floor(north) != Math.floor(northTrg)) {
                bContinue = true;
            } else {
                bContinue = false;
            }

            boolean smallSteps = false;
            if (bContinue) {
                float trgDist = northTrg - north;

                // Jump directly to the target if it is within one rotation step
                if (Math.toRadians(Math.abs(trgDist)) <= defArrowRadStep) {
                    north = northTrg;
                } else {
                    // Picks the shorter way around. For north 10 and target 350, trgDist is 340,
                    // so dir becomes -1. For north 350 and target 10, trgDist is -340, so dir
                    // stays +1 and north wraps past 360.
                    int dir = 1;

                    if (northTrg > north && (trgDist) > 180) {
                        dir = -1;
                    }
                    if (northTrg < north && Math.abs(trgDist) < 180) {
                        dir = -1;
                    }

                    // Converts to the shortest angular distance, so 340 becomes 20.
                    if (Math.abs(trgDist) > 180.f) {
                        trgDist = 360f - Math.abs(trgDist);
                    } else {
                        trgDist = Math.abs(trgDist);
                    }

                    // Beyond 5° the step is a fifth of the remaining distance, which eases the
                    // motion: 20° left gives a 4° step. Closer in, it falls back to the
                    // pixel-sized defArrowStep.
                    float newDefArrowStep = defArrowStep;
                    if (trgDist > 5) {
                        newDefArrowStep = trgDist / 5.0f;
                    }

                    north += dir * newDefArrowStep;

                    // Keeps north inside [0, 360) after the step.
                    if (north >= 360)
                        north -= 360;

                    if (north < 0)
                        north += 360;
                }
            }

            // Reschedules while visible in the GPS dial and either still rotating or pulsing a fix
            // in the big view; otherwise it drops pending runs.
            if (!onPause && !isSpeedView() && (bContinue || (isFixAnimated && viewType == VIEW_TYPE_BIG))) {
                if (smallSteps && !isFixAnimated) {
                    mScaleHandler.postDelayed(this, animPeriod * 2);
                } else {
                    mScaleHandler.postDelayed(this, animPeriod);
                }
            } else {
                mScaleHandler.removeCallbacks(this);
            }

            // Repaints after every step, including the final one that stops the loop.
            invalidate();
        }
    };

    Path pathSpeedLine = new Path();

    /** scratch rect */
    private Rect tmpRect = new Rect();

    /** scratch for digits */
    private StringBuilder sbWork = null;
    private float incSpeed = 1.0f;

    /** How touch radius for controlling view mode */
    private int radiusTouch = 10;
    /** last touched point radius */
    private float lastTouchRadius = 0;

    private GPSInfoView infoView = null;
    private CompassInfoView infoCompassView = null;
    private GpsLocationReceiver gpsLocReceiver = null;

    /**
     * Set by setBigView and setSmallView; the next onDraw clears it and skips drawing if an
     * attached animation has not started yet.
     */
    private boolean lockDraw = false;

    /**
     * Stores the accuracy of the previous fix; a stationary fix triggers a new geocoder lookup
     * only when its accuracy is smaller than this.
     */
    long lastLocationTime = 0;
    long nextSlowLocationTime = 0;
    long nextFastLocationTime = 0;
    float lastLocationAcc = 3000.0f;
    private boolean autoLocationAddress = true;

    private float approxSpeed = 0.0f;
    private String sApproxSpeed = "0";
    /**
     * sCurrentSpeed and currentSpeedIndicated hold the rounded speed in display units; sNoSpeed
     * replaces the number when no valid speed is shown.
     */
    private String sCurrentSpeed = "0";
    private String sNoSpeed = "---";
    private String sSpeed = "0.000g";
    /**
     * Speed in m/s; currAccel is the acceleration in m/s² derived from reported speeds, and it is
     * left at 0 when the sample fails isValidSpeed.
     */
    private float currentSpeed = 0.0f;
    private float currentSpeedIndicated = 0.0f;
    private float targetSpeed = 0.0f;
    private float acceleration = 0.0f;
    private float deltaSpeed = 0.0f;
    private float odometer = 0.0f;
    private long nextOverspeedTime = 0;
    private int nextOverspeedCheck = 0;
    int[] overspeeds = new int[]{30, 50, 60, 80, 100, 120};

    /**
     * Averages the milliseconds between consecutive fixes; onLocationChanged uses its LastAvg to
     * project targetSpeed one interval ahead.
     */
    SensorFilter timeFilter = new SensorFilter(7);
    private int approxCounter = 0;

    float currAccel = 0.0f;
    float lastSpeed = 0.0f;

    private String strGpsInactiveSmall;
    private String strGpsInactiveBig;
    private String strGpsInactiveBig2;

    private String strSwitchToGps1;
    private String strSwitchToGps2;

    private String strGeocoderNotResponds;

    private String strSwitchToSpeed;

    /**
     * Rotation step in degrees and radians for doScaleRotate; drawBigView recomputes both from the
     * current dial radius.
     */
    float defArrowStep = 1.0f;
    float defArrowRadStep = (float) Math.toRadians(0.3);

    Vibrator vibrator;

    /**
     * Created in the constructor with the default locale. addresses is written by the lookup
     * thread and read by uiCallback after the message arrives.
     */
    private Geocoder geocoder;
    private List<Address> addresses;

    /**
     * Static, so all instances share the last address text; getLocationAddressString returns it.
     */
    static String locationAddressString = "No address found";

    /**
     * Created with the field initializers, so it runs on the constructing thread. Message 0 builds
     * the full address lines; any other code uses only the locality, and both append the country
     * name.
     */
    private Handler uiCallback = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A null or empty result from the lookup thread leaves the text set to the
            // geocoder-not-responds string.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                if (msg.what == 0) {
                    // The loop bound is inclusive; getMaxAddressLineIndex is -1 when there are no
                    // lines, so the loop is then skipped.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (address.getAddressLine(i) != null) {
                            sb.append(address.getAddressLine(i)).append("\n");
                        }
                    }
                } else {
                    if (address.getLocality() != null) {
                        sb.append(address.getLocality()).append("\n");
                    }
                }

                sb.append(address.getCountryName());
                locationAddressString = sb.toString();
                if (locationAddressString == null) {
                    locationAddressString = "address not\nidentified";
                }
                if (infoView != null) {
                    infoView.setLocationAddress(locationAddressString);
                }

                if (infoCompassView != null) {
                    infoCompassView.setLocationAddress(locationAddressString);
                }

                if (gpsLocReceiver != null) {
                    gpsLocReceiver.onNewGpsLocationAddress(locationAddressString);
                }

            } else {
                locationAddressString = strGeocoderNotResponds;
            }

            // Runs for both outcomes, so the receiver also gets the fallback text when the lookup
            // found nothing.
            if (gpsLocReceiver != null) {
                gpsLocReceiver.onNewGpsLocationAddress(locationAddressString);
            }

        }

    };

    /**
     * Allows one lookup thread at a time: compareAndSet claims it, and the thread's finally block
     * releases it.
     */
    private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);

    /**
     * Calls {@link android.location.Geocoder#getFromLocation(double, double, int)} for current location<br />
     *
     * @param location current location
     * @param nMsg message code sent to the UI handler
     */
    private void findLocationAddress(Location location, final int nMsg) {
        // When a lookup is already running the call is dropped, including the preference save
        // below.
        if (findLocationAccessed.compareAndSet(false, true)) {
            final Location loc = location;
            Thread thrd = new Thread() {
                // wait requires holding the thread object's monitor, hence the synchronized run.
                // Up to three lookups are made, each empty result followed by a 3 s wait, so the
                // handler can be reached up to about 9 s plus lookup time later.
                public synchronized void run() {
                    double latitude = loc.getLatitude();
                    double longitude = loc.getLongitude();
                    try {
                        int nCount = 0;

                        do {
                            addresses = geocoder.getFromLocation(latitude, longitude, 1);
                            if (addresses == null || addresses.size() == 0) {
                                wait(3000);
                            }
                            nCount++;
                        } while ((addresses == null || addresses.size() == 0) && nCount < 3);
                        uiCallback.sendEmptyMessage(nMsg);
                    } catch (IOException e) {
                        addresses = null;
                        uiCallback.sendEmptyMessage(nMsg);
                    } catch (InterruptedException e) {
                    } finally {
                        findLocationAccessed.set(false);
                    }
                }
            };

            // save last location value
            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (mySharedPreferences != null) {
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putLong("PREF_LASTPOS_LNG", (long) (location.getLongitude() * 1000000.0));
                editor.putLong("PREF_LASTPOS_LAT", (long) (location.getLatitude() * 1000000.0));
                editor.putFloat("PREF_LASTPOS_ACC", location.getAccuracy());
                editor.putLong("PREF_LASTPOS_TIME", location.getTime());
                editor.putFloat("PREF_LASTPOS_BEAR", location.getBearing());
                editor.putFloat("PREF_LASTPOS_SPEED", location.getSpeed());
                editor.commit();
            }

            thrd.start();
        }
    }

    private boolean dayMode = true;
    private int visStyle = Preferences.VIS_STYLE_NORMAL;
    private int curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
    private int nightColors = Preferences.VIS_STYLE_NIGHT_ORANGE; // night mode color set: 1=green
    private int curNightColors = -1;
    private int agpsAutoupdate = 0;
    private int curInstrumentSpeed = 240;
    private boolean carMode = false; // car-mode flag: speed view is on if true and viewMode == SPEED

    private boolean speedTrigger = false;    // true if speed view allowed
    private long lastSpeedTickTime = 0;
    private boolean gpsInputTimeout = true;
	private int deviceOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;

    /**
     * mContext must be set before updatePreferences reads preferences, and updatePreferences runs
     * before initialise so initColors sees the loaded day mode and style. The ring bitmaps are
     * built later, in setViewDimensions.
     */
    public GPSView(Context context) {
        super(context);
        mContext = context;
        geocoder = new Geocoder(mContext, Locale.getDefault());
        updatePreferences();
        initialise(context);

        setOnTouchListener(this);
    }

    /**
     * The big view takes the size it is offered; the small view ignores the spec and uses
     * widthSmall by heightSmall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calculate width and height of canvas
        int measuredHeight = measureHeight(heightMeasureSpec);
        int measuredWidth = measureWidth(widthMeasureSpec);

        if (viewType == VIEW_TYPE_BIG) {

            setMeasuredDimension(measuredWidth, measuredHeight);

            // Horizontally centered but vertically placed at half the smaller side, so in a tall
            // view the dial sits at the top; drawReticle later retransforms the label paths with
            // rotation.
            int sz = Math.min(measuredWidth, measuredHeight);
            int px = measuredWidth / 2;
            int py = sz / 2;

            // center transformed points
            mtxGauge.reset();
            mtxGauge.setTranslate(px, py);

            pathReticle60.transform(mtxGauge, pathReticle60T);
            pathReticle30.transform(mtxGauge, pathReticle30T);
        } else {
            setMeasuredDimension(widthSmall, heightSmall);
        }

    }

    /**
     * Common initialization code here
     */
    protected void initialise(Context context) {
        // initialize array
        mLocation.setAccuracy(-1);
        // Marks every draw-order slot empty until the first status event fills them.
        for (int j = 0; j < MAX_SATS; j++) {
            satOrder[j] = -1;
        }

        // Wall-clock time minus uptime gives the wall-clock time at boot.
        timeOfSystemStart = System.currentTimeMillis() - SystemClock.uptimeMillis();

        // Initialise the typefaces
        Resources r = getResources();

        fontTitleSize = (float) r
                .getDimensionPixelSize(R.dimen.sat_title_size);

        fontValueSize = (float) r
                .getDimensionPixelSize(R.dimen.sat_value_size);
        titleTextSize = (float) r.getDimensionPixelSize(R.dimen.compass_info_title);

        onePix = r.getDimension(R.dimen.one_pixel);
        twoPix = onePix * 2.0f;
        reticleLineStroke = onePix * 5.0f;
        strokeWidth = (int) (onePix * 2.0f);

        fontReticleSize = r
                .getDimensionPixelSize(R.dimen.sat_reticle_size);

        // Compound assignment on an int truncates: with onePix 1.5, the big radius becomes 7 (from
        // 7.5) and the small one 4 (from 4.5). A second call to initialise would multiply again.
        satRadiusBig *= onePix;
        satRadius *= onePix;

        // load colors from resource
        initColors(r);

        ringEdgePaint.setColor(clrRingEdge);
        ringEdgePaint.setStrokeWidth(strokeWidth);
        ringEdgePaint.setStyle(Style.STROKE);

        markerEdge.setColor(0xFFFFFFFF);
        markerEdge.setStrokeWidth(strokeWidth);
        markerEdge.setStyle(Style.STROKE);

        mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);

        textPaint.setTypeface(mFace);
        textPaint.setColor(clrText);
        textPaint.setTextSize(fontTitleSize);
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textHeight = (int) textPaint.measureText("yY");

        scalePaint.setSubpixelText(true);

        mSpeedFace = Typeface.create("sans", Typeface.ITALIC);
        speedPaint.setSubpixelText(true);
        speedPaint.setTypeface(mSpeedFace);
        speedPaint.setTextSize(fontTitleSize);
        speedPaint.setTextSkewX(-0.1f);
        speedPaint.setFakeBoldText(true);

        satTextPaint.setTypeface(mFace);
        satTextPaint.setTextSize(fontTitleSize);
        satTextPaint.setSubpixelText(true);
        satTextPaint.setTextSkewX(-0.1f);
        satTextPaint.setTextAlign(Paint.Align.LEFT);
        satTextPaint.setShadowLayer(twoPix, onePix, onePix, Color.argb(220, 0, 0, 0));

        Color.colorToHSV(clrNorm, hsvNorm);

        satPaint.setColor(r.getColor(R.color.text_color));
        satPaint.setStyle(Style.FILL);
        satPaint.setShadowLayer(3.0f * onePix, onePix, onePix, Color.argb(128, 0, 0, 0));

        satFixPaint.setColor(satFixColor);
        satFixPaint.setStyle(Style.STROKE);
        satFixPaint.setStrokeWidth(3.0f * onePix);

        reticlePaint.setColor(clrReticle);
        reticlePaint.setStrokeWidth(onePix);
        reticlePaint.setStyle(Style.STROKE);
        reticlePaint.setShadowLayer(twoPix, onePix, onePix, Color.argb(128, 0, 0, 0));
        reticlePaint.setTextSize(fontReticleSize);


        arrowPaint.setColor(Color.argb(255, 192, 0, 0));
        arrowPaint.setStrokeWidth(3.0f * onePix);
        arrowPaint.setStyle(Paint.Style.STROKE);


        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Slot 0 stays null; every loop over the cache runs from 1 to MAX_SATS.
        satCache = new SatInfo[MAX_SATS + 1];
        for (int i = 1; i <= MAX_SATS; i++) {
            satCache[i] = new SatInfo(i);
        }
        numSats = 0;

        vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
    }

    /**
     * Loads the UI strings and picks the day or night palette. In MIL style the text takes the
     * ring edge color, and at night a green variant is used when nightColors is
     * VIS_STYLE_NIGHT_GREEN. The bitmaps keep their old colors until initGraphics rebuilds them.
     */
    private void initColors(Resources r) {
        strGpsInactiveSmall = r.getString(R.string.gps_inactive_small);
        strGpsInactiveBig = r.getString(R.string.gps_inactive_big);
        strGpsInactiveBig2 = r.getString(R.string.gps_inactive_big2);

        strSwitchToSpeed = r.getString(R.string.gps_scale_sat_info);
        strSwitchToGps1 = r.getString(R.string.gps_scale_speed_info1);
        strSwitchToGps2 = r.getString(R.string.gps_scale_speed_info2);
        strGeocoderNotResponds = r.getString(R.string.geocoder_not_responds);


        strUnitMeters = r.getString(R.string.info_unit_meter);
        strUnitFeet = r.getString(R.string.info_unit_feet);

        if (dayMode) {
            clrSpeedRingEdge = r.getColor(R.color.gps_speed_ring);
            clrRingEdge = r.getColor(R.color.gps_ring_bottom);
            clrRingTop = r.getColor(R.color.gps_ring_top);
            clrRingBottom = r.getColor(R.color.gps_ring_bottom);
            clrInnerTop = r.getColor(R.color.gps_inner_top);
            clrInnerBottom = r.getColor(R.color.gps_inner_bottom);
            clrText = r.getColor(R.color.waypoint_text);

            clrReticle = r.getColor(R.color.gps_reticle);
            clrMarks = r.getColor(R.color.gps_marks);
            clrSatText = r.getColor(R.color.gps_sat_text);

            satFixColor = 0xFF00CC00;

            if (visStyle == Preferences.VIS_STYLE_MIL) {
                clrText = clrRingEdge;
            }
        } else {
            clrSpeedRingEdge = r.getColor(R.color.gps_speed_ring_night);
            clrRingEdge = r.getColor(R.color.gps_ring_bottom_night);
            clrRingTop = r.getColor(R.color.gps_ring_top_night);
            clrRingBottom = r.getColor(R.color.gps_ring_bottom_night);
            clrInnerTop = r.getColor(R.color.gps_inner_top_night);
            clrInnerBottom = r.getColor(R.color.gps_inner_bottom_night);
            clrText = r.getColor(R.color.waypoint_text_night);

            clrReticle = r.getColor(R.color.gps_reticle_night);
            clrMarks = r.getColor(R.color.gps_marks_night);
            clrSatText = r.getColor(R.color.gps_sat_text_night);
            satFixColor = 0xFF008C00;

            if (visStyle == Preferences.VIS_STYLE_MIL) {
                clrRingEdge = r.getColor(R.color.compass_ring_edge_mil_night);

                if (nightColors == Preferences.VIS_STYLE_NIGHT_GREEN) {
                    clrRingEdge = r.getColor(R.color.compass_ring_edge_mil_night_green);
                }
                clrText = clrRingEdge;
                clrSpeedRingEdge = clrRingEdge;
            }
        }
    }

    // Images initialization

    // Generate image for the small circle
    private void generateSmallImage(int viewHeight) {
        // Fits the ring into the smaller side with a 6-pixel margin. For 100x130 at onePix 1:
        // scaleSmall = 94/48 ≈ 1.958, radius1 = round(47.0) = 47, radius2 = round(37.2) = 37.
        int actualSize = Math.min(widthSmall, heightSmall);

        scaleSmall = (actualSize - 6.0f * onePix) / outerRectSize;

        int px = actualSize / 2;
        int py = actualSize / 2;

        // set text rect, so we can check in drawing routine
        // if draw text inside rect is possible
        textRect.left = 0;
        textRect.right = widthSmall - 1;
        // Simplifies to actualSize - 6 + 8·onePix, just below the ring: 102 for the example above,
        // with the bottom at 129 for a height of 130.
        textRect.top = (int) (viewHeight - (viewHeight - actualSize + 6) + 8 * onePix);
        textRect.bottom = (int) (viewHeight - onePix);
        isTextVisible = textRect.height() >= textHeight;

        int radius1 = Math.round(outerRectSize * scaleSmall / 2.0f);
        int radius2 = Math.round(innerRectSize * scaleSmall / 2.0f);

        boundingBoxSmall.set(px - radius1, py - radius1, px + radius1, py
                + radius1);
        innerBoundingBoxSmall.set(px - radius2, py - radius2, px + radius2, py
                + radius2);



        // Both gradients run diagonally from the left edge at the top of their box to x = py at
        // the bottom.
        Shader shader = new LinearGradient(0, boundingBoxSmall.top, py, boundingBoxSmall.bottom, clrRingTop, clrRingBottom,
                TileMode.CLAMP);

        ringPaint.setShader(shader);

        shader = new LinearGradient(0, innerBoundingBoxSmall.top, py, innerBoundingBoxSmall.bottom, clrInnerTop,
                clrInnerBottom, TileMode.CLAMP);
        ringInternalPaint.setShader(shader);

        pathFullRing.reset();
        pathFullRing.addCircle(px, py, radius1, Path.Direction.CW);
        pathFullRing.addCircle(px, py, radius2, Path.Direction.CW);
        pathFullRing.setFillType(Path.FillType.EVEN_ODD);

        // A new bitmap per rebuild, padded by strokeWidth each side so the edge stroke fits.
        mImage = Bitmap.createBitmap(
                (int)boundingBoxSmall.width() + strokeWidth * 2,
                (int)boundingBoxSmall.height() + strokeWidth * 2, bmConfig);

        Canvas canvas = new Canvas(mImage);

        radiusExternal = radius1;
        radiusInternal = radius2 + 2;
        // MIL style draws two outline circles and a tick every 30°; the loop steps by 5 but only
        // multiples of 30 pass, giving 12 ticks, each from the rim to 4·scaleSmall inward.
        if (visStyle == Preferences.VIS_STYLE_MIL) {
            reticlePaint.setColor(clrRingEdge);
            reticlePaint.setStrokeWidth(2 * onePix);
            canvas.drawCircle(px, py, radiusInternal, reticlePaint);
            canvas.drawCircle(px, py, radiusExternal, reticlePaint);

            markPoints[0] = px;
            markPoints[1] = py - radiusExternal;
            markPoints[2] = px;
            markPoints[3] = py - radiusExternal + 2f * scaleSmall;
            markPoints[4] = px;
            markPoints[5] = py - radiusExternal + 4f * scaleSmall;
            markPoints[6] = px;
            markPoints[7] = py - radiusExternal + 6f * scaleSmall;

            for(int i = 0; i < 360; i += 5) {
                mtxRing.reset();
                mtxRing.setRotate(i, px, py);
                mtxRing.mapPoints(markPointsT, markPoints);
                if(i % 30 == 0) {
                    reticlePaint.setStrokeWidth(2 * onePix);
                    canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], reticlePaint);
                }
            }

        } else {
            // we have to do several separate steps to complete ring
            canvas.drawCircle(px, py, radiusExternal, ringPaint);
            canvas.drawCircle(px, py, radiusInternal, ringInternalPaint);
            ringEdgePaint.setColor(clrRingEdge);
            canvas.drawCircle(px, py, radiusExternal, ringEdgePaint);
        }

        // reticle cross lines
        gaugePoints[0] = -radiusInternal - 1; gaugePoints[1] = 0;
        gaugePoints[2] = 0; gaugePoints[3] = 0;
        gaugePoints[4] = 0; gaugePoints[5] = 0;
        gaugePoints[6] = radiusInternal + 1; gaugePoints[7] = 0;

        gaugePoints[8] = 0; gaugePoints[9] = -radiusInternal - 1;
        gaugePoints[10] = 0; gaugePoints[11] = 0;
        gaugePoints[12] = 0; gaugePoints[13] = 0;
        gaugePoints[14] = 0; gaugePoints[15] = radiusInternal + 1;

        arrowPoints[0] = 0; arrowPoints[1] = -radiusExternal - 1;
        arrowPoints[2] = 0; arrowPoints[3] = -radiusInternal;

    }

    /**
     * Draws compass ticks every deltaAngle degrees: labels (or full-length ticks) at multiples of
     * 90, medium ticks at multiples of 30, short ones otherwise. Ticks next to a labeled 90°
     * position are skipped to leave room for text. With step 3 that drops 87 and 93; MIL style
     * also drops the ticks two steps from 180° multiples, such as 6, 174, 186 and 354.
     */
    private void drawMarkPoints(Canvas canvas, float radius, int px, int py, int deltaAngle, boolean showText, Paint compassTextPaint) {
        // Length multiplier for the tick points, larger in MIL style.
        float nTextSize = 2;

        if(visStyle == Preferences.VIS_STYLE_MIL)
            nTextSize = 3;

        // With labels, point 0 is on the rim and the others step inward; without labels the order
        // is reversed, so point 7 is on the rim.
        if (showText) {
            markPoints[0] = px;
            markPoints[1] = py - radius;
            markPoints[2] = px;
            markPoints[3] = py - radius + 2 * nTextSize* onePix;
            markPoints[4] = px;
            markPoints[5] = py - radius + 3 * nTextSize * onePix;
            markPoints[6] = px;
            markPoints[7] = py - radius + 4 * nTextSize * onePix;
        } else {
            markPoints[0] = px;
            markPoints[1] = py - radius + 4 * nTextSize * onePix;
            markPoints[2] = px;
            markPoints[3] = py - radius + 2 * nTextSize * onePix;
            markPoints[4] = px;
            markPoints[5] = py - radius + onePix * nTextSize;
            markPoints[6] = px;
            markPoints[7] = py - radius;
        }

        Rect rText = new Rect();
        for (int i = 0; i < 360; i += deltaAngle) {
            mtxRing.reset();
            mtxRing.setRotate(i, px, py);
            mtxRing.mapPoints(markPointsT, markPoints);

            if( !(showText && ((i+deltaAngle) % 90 == 0 || (i-deltaAngle) % 90 == 0)) &&
                    !(visStyle == Preferences.VIS_STYLE_MIL && i != 0 && showText && ((i+deltaAngle*2) % 180 == 0 || (i-deltaAngle*2) % 180 == 0) ) ) {
                if(i % 90 == 0) {
                    if(showText) {
                        String sText = String.valueOf(i);
                        compassTextPaint.setStyle(Style.FILL);

                        // Per-label nudges: 0 gets twice the vertical offset, 180 none, and 270
                        // shifts right, three times as far in MIL style.
                        float yOffset = 4 * onePix;
                        float xOffset = 0.0f;

                        if(i == 180)
                            yOffset = 0.0f;

                        if(i == 0)
                            yOffset *= 2;

                        if(i == 270) {
                            xOffset = 2 * onePix;
                            if(visStyle == Preferences.VIS_STYLE_MIL)
                                xOffset *= 3;

                        }

        // Without 3D, a black box padded by 2 px is drawn behind the label; the color is saved and
        // restored because the paint is shared.
        if (!m3D) {
                        compassTextPaint.getTextBounds(sText, 0, sText.length(), rText);
                        rText.inset(-2, -2);
                        rText.offset((int) (markPointsT[4] + xOffset) - rText.width() / 2, (int) (markPointsT[5] + (compassTextPaint.getTextSize() - yOffset) / 2.0f));
                        int clrText = compassTextPaint.getColor();
                        compassTextPaint.setColor(0xFF000000);
                        canvas.drawRect(rText, compassTextPaint);
                        compassTextPaint.setColor(clrText);
        }

                        canvas.drawText(sText, markPointsT[4] + xOffset, markPointsT[5] +
                                (compassTextPaint.getTextSize() - yOffset) / 2.0f, compassTextPaint);
                        compassTextPaint.setStyle(Style.STROKE);
                    } else
                        canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[6], markPointsT[7], compassTextPaint);
                } else
				if(i%30 == 0)
					canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], compassTextPaint);
				else
                    canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[2], markPointsT[3], compassTextPaint);
            }
        }
    }

    /**
     * Lays ticks along a speed scale. A value i maps to angle i·viewAngle/(max - min) plus a start
     * angle that centers the gap at the bottom. For 270°, 0..240: start 225°, 1.125° per unit, so
     * 0 is at lower left, 120 at the top and 240 at lower right. Each tick is also recorded in
     * speedMarks, so the array needs maxValue/deltaAngleSmall + 1 slots; the loop starts at zero.
     */
    private void drawSpeedPoints(Canvas canvas, float startRadius, int px, int py, int deltaAngleSmall, int deltaAngleBig, boolean showText, Paint compassTextPaint, int viewAngle, int minValue, int maxValue) {
        float nTextSize = 2.0f;

        if(visStyle == Preferences.VIS_STYLE_MIL)
            nTextSize = 3.0f;

        if (showText) {
            markPoints[0] = px;
            markPoints[1] = py - startRadius;
            markPoints[2] = px;
            markPoints[3] = py - startRadius + 2 * nTextSize* onePix;
            markPoints[4] = px;
            markPoints[5] = py - startRadius + 4 * nTextSize* onePix;
            markPoints[6] = px;
            markPoints[7] = py - startRadius + 7 * nTextSize* onePix;
        } else {
            markPoints[0] = px;
            markPoints[1] = py - startRadius + 10 * nTextSize* onePix;
            markPoints[2] = px;
            markPoints[3] = py - startRadius + 7 * nTextSize* onePix;
            markPoints[4] = px;
            markPoints[5] = py - startRadius + 5 * nTextSize* onePix;
            markPoints[6] = px;
            // Outside MIL style the label anchor sits 6 pixels outside startRadius.
            if(visStyle != Preferences.VIS_STYLE_MIL)
                markPoints[7] = py - startRadius - 6 * onePix;
            else
                markPoints[7] = py - startRadius;
        }

        Rect rText = new Rect();
        int i, nIndex = 0;
        int halfStartAngle = (360 - viewAngle) / 2 + 180;
        float onePointInDegree = (float) viewAngle / (maxValue - minValue);

        for(i = 0; i <= maxValue; i += deltaAngleSmall, nIndex++) {
            mtxRing.reset();
            mtxRing.setRotate(i*onePointInDegree + halfStartAngle, px, py);
            mtxRing.mapPoints(markPointsT, markPoints);

            speedMarks[nIndex] = new SpeedMark();
            speedMarks[nIndex].pt1X = markPointsT[0];
            speedMarks[nIndex].pt1Y = markPointsT[1];

            if(i % deltaAngleBig == 0) {
                speedMarks[nIndex].Text = String.valueOf(i);
                compassTextPaint.setStyle(Style.FILL);

                compassTextPaint.getTextBounds(speedMarks[nIndex].Text, 0, speedMarks[nIndex].Text.length(), rText);
                // Centers the label box horizontally on point 6 and vertically around point 7; the
                // paint is center aligned, so drawText uses centerX.
                rText.offset((int)(markPointsT[6] - rText.width() / 2), (int)(markPointsT[7] + rText.height() / 2));

                canvas.drawText(speedMarks[nIndex].Text, rText.centerX(), rText.bottom, compassTextPaint);
                compassTextPaint.setStyle(Style.STROKE);

                // Labeled positions draw only text here; their line from point 0 to point 2 is
                // recorded for drawSpeedCircle. Multiples of 10 run to the longer point 4, and the
                // rest to point 2.
                speedMarks[nIndex].pt2X = markPointsT[2];
                speedMarks[nIndex].pt2Y = markPointsT[3];

                speedMarks[nIndex].ptTextX = rText.centerX();
                speedMarks[nIndex].ptTextY = rText.bottom;
            } else
                if (i % 10 == 0) {
                    canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], compassTextPaint);

                    speedMarks[nIndex].pt2X = markPointsT[4];
                    speedMarks[nIndex].pt2Y = markPointsT[5];
                } else {
                    canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[2], markPointsT[3], compassTextPaint);

                    speedMarks[nIndex].pt2X = markPointsT[2];
                    speedMarks[nIndex].pt2Y = markPointsT[3];
                }
        }
    }

    // Generate image for the big circle
    private void generateBigImage(int viewHeight) {
        // Unlike the small image, the 6-pixel margin is not scaled by onePix. For 430x600:
        // scaleBig = 424/215 ≈ 1.972, radius1 = 212, radius2 = round(187.35) = 187.
        int actualSize = Math.min(widthBig, heightBig);

        scaleBig = (actualSize - 6.0f) / outerRectSizeBig;

        int px = actualSize / 2;
        int py = actualSize / 2;

        int radius1 = Math.round(outerRectSizeBig * scaleBig / 2.0f);
        int radius2 = Math.round(innerRectSizeBig * scaleBig / 2.0f);

        radiusTouch = radius1;

        boundingBox.set(px - radius1, py - radius1, px + radius1, py + radius1);
        innerBoundingBox.set(px - radius2, py - radius2, px + radius2, py
                + radius2);

        // Reuses the bitmap and clears it to transparent; a new one is made only after
        // setViewDimensions has cleared it.
        if(mBigImage == null) {
            mBigImage = Bitmap.createBitmap((int)boundingBox.width() + strokeWidth * 2, (int)boundingBox.height() + strokeWidth * 2, bmConfig);
        } else {
            mBigImage.eraseColor(Color.argb(0, 0, 0, 0));
        }

        Canvas canvas = new Canvas(mBigImage);

        radiusExternalBig = radius1;
        radiusInternalBig = radius2 + 2;
        if (viewMode == 0) {
            generateBigGpsImage(px, py, radius1, radius2, canvas);
        } else {
            generateBigSpeedImage(px, py, radius1, radius2, canvas);
        }
    }

    /**
     * Prerenders the speedometer: background, edge rings, the hint text on a circle and the speed
     * ticks. It then sets the speed line radii, reticle points and elevation label paths shared
     * with the GPS image.
     */
    private void generateBigSpeedImage(int px, int py, int radius1, int radius2, Canvas canvas) {
        if(visStyle == Preferences.VIS_STYLE_MIL) {
            ringEdgePaint.setColor(0xFF000000);
            ringEdgePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px, py, radiusExternalBig, ringEdgePaint);

            if (m3D) {

            Shader shader = new LinearGradient(0, boundingBox.top, py, boundingBox.bottom, Color.rgb(10, 10, 10), Color.rgb(64, 64, 64),
                    TileMode.CLAMP);

            ringPaint.setShader(shader);

            shader = new LinearGradient(0, innerBoundingBox.top, py, innerBoundingBox.bottom, Color.rgb(80, 80, 80),
                    Color.rgb(10, 10, 10), TileMode.CLAMP);
            ringInternalPaint.setShader(shader);

            pathFullRing.reset();
            pathFullRing.addCircle(px, py, radius1, Path.Direction.CW);
            pathFullRing.addCircle(px, py, radius2, Path.Direction.CW);
            pathFullRing.setFillType(Path.FillType.EVEN_ODD);

            canvas.drawCircle(px, py, radiusExternalBig, ringPaint);
            canvas.drawCircle(px, py, radiusInternalBig * 0.71f, ringInternalPaint);
            }

            ringEdgePaint.setStyle(Paint.Style.STROKE);
            ringEdgePaint.setColor(clrSpeedRingEdge);
            ringEdgePaint.setStrokeWidth(strokeWidth * 1.2f);
            canvas.drawCircle(px, py, radiusExternalBig, ringEdgePaint);
            ringEdgePaint.setStrokeWidth(strokeWidth);
        if (!m3D)
            canvas.drawCircle(px, py, radiusInternalBig*0.8f, ringEdgePaint);

            scalePaint.setColor(clrSpeedRingEdge);
            scalePaint.setTextSize(titleTextSize);
            scalePaint.setTextAlign(Align.CENTER);
            // The hint text runs along a circle inside the ticks; the -90° rotation shifts where
            // along the circle it starts, and the vertical offset is half the text size.
            Path helpRing = new Path();
            helpRing.moveTo(px, py + (m3D ? radiusInternalBig*0.85f : radiusInternalBig*0.82f));
            helpRing.addCircle(px, py, (m3D ? radiusInternalBig*0.85f : radiusInternalBig*0.82f), Path.Direction.CCW);
            helpRing.close();
            Matrix mtx = new Matrix();
            mtx.reset();
            mtx.setRotate(-90f, px, py);
            helpRing.transform(mtx);
            canvas.drawTextOnPath(strSwitchToGps1, helpRing, 0, -scalePaint.getTextSize() / 2.0f, scalePaint);


            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(2.0f * onePix);
            textPaint.setColor(clrSpeedRingEdge);
            textPaint.setTextScaleX(1f);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(fontSpeedSize * onePix);
            textPaint.setTextAlign(Align.CENTER);
            // For a 240 scale with step 2 this allocates 122 slots, of which drawSpeedPoints fills
            // 121; for 160 it allocates 82 and fills 81.
            speedMarks = new SpeedMark [maxInstrumentSpeed / speedInstrumentStep + 2];
            drawSpeedPoints(canvas, radius2 - 3.0f * onePix, px, py, speedInstrumentStep, speedInstrumentNumStep, false, textPaint, (int)speedometerAngle, minInstrumentSpeed, maxInstrumentSpeed);
            textPaint.setTextScaleX(1.0f);
            textPaint.setTextSize(fontTitleSize);
            textPaint.setStyle(Paint.Style.FILL);

        } else {
            Shader shader = new LinearGradient(0, boundingBox.top, py, boundingBox.bottom, clrRingTop, clrRingBottom,
                    TileMode.CLAMP);

            ringPaint.setShader(shader);

            shader = new LinearGradient(0, innerBoundingBox.top, py, innerBoundingBox.bottom, clrInnerTop,
                    clrRingTop, TileMode.CLAMP);
            ringInternalPaint.setShader(shader);

            pathFullRing.reset();
            pathFullRing.addCircle(px, py, radius1, Path.Direction.CW);
            pathFullRing.addCircle(px, py, radius2, Path.Direction.CW);
            pathFullRing.setFillType(Path.FillType.EVEN_ODD);

            canvas.drawCircle(px, py, radiusExternalBig, ringPaint);
            canvas.drawCircle(px, py, radiusInternalBig*0.8f, ringInternalPaint);

            ringEdgePaint.setColor(clrRingEdge);
            canvas.drawCircle(px, py, radiusExternalBig, ringEdgePaint);


            Path helpRing = new Path();
            helpRing.moveTo(px, py + radiusInternalBig*0.82f);
            helpRing.addCircle(px, py, radiusInternalBig*0.82f, Path.Direction.CCW);
            helpRing.close();
            Matrix mtx = new Matrix();
            mtx.reset();
            mtx.setRotate(-90f, px, py);
            helpRing.transform(mtx);
            scalePaint.setColor(clrSpeedRingEdge);
            scalePaint.setTextSize(titleTextSize);
            scalePaint.setTextAlign(Align.CENTER);
            canvas.drawTextOnPath(strSwitchToGps1, helpRing, 0, -scalePaint.getTextSize() / 2.0f, scalePaint);


            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(2.0f * onePix);
            textPaint.setColor(clrSpeedRingEdge);
            textPaint.setTextScaleX(1f);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize((fontSpeedSize-1) * onePix);
            textPaint.setTextAlign(Align.CENTER);
            speedMarks = new SpeedMark [maxInstrumentSpeed / speedInstrumentStep + 2];
            drawSpeedPoints(canvas, radius2 - 8.0f * onePix, px, py, speedInstrumentStep, speedInstrumentNumStep, false, textPaint, (int)speedometerAngle, minInstrumentSpeed, maxInstrumentSpeed);
            textPaint.setTextScaleX(1.0f);
            textPaint.setTextSize(fontTitleSize);
            textPaint.setStyle(Paint.Style.FILL);
        }

        // The large caption is baked into the bitmap, at alpha 64 in MIL style; skew and alpha are
        // reset afterwards because the paint is shared.
        textPaint.setTextSize(38 * onePix);
        textPaint.setColor(clrMarks);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTextSkewX(-0.15f);
        if (visStyle == Preferences.VIS_STYLE_MIL) {
            textPaint.setAlpha(64);
        }
        canvas.drawText("BETA", px, py - 10 * onePix, textPaint);
        textPaint.setTextSkewX(0.0f);
        textPaint.setAlpha(255);

        textPaint.setTextScaleX(1.0f);
        textPaint.setTextSize(fontTitleSize);
        textPaint.setStyle(Paint.Style.FILL);

        speedLineOutRadius = (float) radius2;
        speedLineInRadius = (float) radius2 * 0.9f;

        gaugePointsBig[0] = -radiusInternalBig - 1; gaugePointsBig[1] = 0;
        gaugePointsBig[2] = 0; gaugePointsBig[3] = 0;
        gaugePointsBig[4] = 0; gaugePointsBig[5] = 0;
        gaugePointsBig[6] = radiusInternalBig + 1; gaugePointsBig[7] = 0;

        gaugePointsBig[8] = 0; gaugePointsBig[9] = -radiusInternalBig - 1;
        gaugePointsBig[10] = 0; gaugePointsBig[11] = 0;
        gaugePointsBig[12] = 0; gaugePointsBig[13] = 0;
        gaugePointsBig[14] = 0; gaugePointsBig[15] = radiusInternalBig + 1;

        arrowPointsBig[0] = 0; arrowPointsBig[1] = -radiusExternalBig - 1;
        arrowPointsBig[2] = 0; arrowPointsBig[3] = -radiusInternalBig;

        // Integer division: with radiusInternalBig 189 the circles get radii 63 and 126. These
        // match the sky plot mapping, where elevation 60° lands at one third of the radius and 30°
        // at two thirds.
        pathReticle60.reset();
        pathReticle60.addCircle(0, 0, radiusInternalBig / 3, Direction.CCW);
        pathReticle60.close();
        pathReticle30.reset();
        pathReticle30.addCircle(0, 0, radiusInternalBig / 3 * 2, Direction.CCW);
        pathReticle30.close();
    }

    /**
     * Prerenders the GPS dial. MIL style draws a black disc, optional 3D gradients, edge rings,
     * labeled degree marks and the mode hint; the other style draws the gradient ring, a "Sat"
     * header and the hint. Both then set the reticle points and label paths.
     */
    private void generateBigGpsImage(int px, int py, int radius1, int radius2, Canvas canvas) {
        pathClipRing.reset();
        pathClipRing.addCircle(px, py, radiusExternalBig, Direction.CW);
        pathClipRing.close();

        if(visStyle == Preferences.VIS_STYLE_MIL) {
            ringEdgePaint.setColor(0xFF000000);
            ringEdgePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(px, py, radiusExternalBig, ringEdgePaint);

            if (m3D) {
            Shader shader = new LinearGradient(0, boundingBox.top, py, boundingBox.bottom, Color.rgb(10, 10, 10), Color.rgb(64, 64, 64),
                    TileMode.CLAMP);

            ringPaint.setShader(shader);

            shader = new LinearGradient(0, innerBoundingBox.top, py, innerBoundingBox.bottom, Color.rgb(80, 80, 80),
                    Color.rgb(10, 10, 10), TileMode.CLAMP);
            ringInternalPaint.setShader(shader);

            pathFullRing.reset();
            pathFullRing.addCircle(px, py, radius1, Path.Direction.CW);
            pathFullRing.addCircle(px, py, radius2, Path.Direction.CW);
            pathFullRing.setFillType(Path.FillType.EVEN_ODD);

            canvas.drawCircle(px, py, radiusExternalBig, ringPaint);
            canvas.drawCircle(px, py, radiusInternalBig, ringInternalPaint);
            }

            ringEdgePaint.setStyle(Paint.Style.STROKE);
            ringEdgePaint.setColor(clrRingEdge);
            ringEdgePaint.setStrokeWidth(strokeWidth * 1.5f);
            canvas.drawCircle(px, py, radiusExternalBig, ringEdgePaint);
            ringEdgePaint.setStrokeWidth(strokeWidth);
        if (!m3D)
            canvas.drawCircle(px, py, radiusInternalBig, ringEdgePaint);


            // draw degree marks on the ring

            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(2.0f * onePix);
            textPaint.setColor(clrRingEdge);
            textPaint.setTextScaleX(1f);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(fontTitleSize * 1.5f);
            textPaint.setTextAlign(Align.CENTER);
            // Marks every 3° just inside the outer radius, giving 120 positions before the skips
            // near labels.
            drawMarkPoints(canvas, radius1 - 5.0f * onePix, px, py, 3, true, textPaint);
            textPaint.setTextScaleX(1.0f);
            textPaint.setTextSize(fontTitleSize);
            textPaint.setStyle(Paint.Style.FILL);

            Path helpRing = new Path();
            helpRing.moveTo(px, py + radiusInternalBig*0.97f);
            helpRing.addCircle(px, py, radiusInternalBig*0.97f, Path.Direction.CCW);
            helpRing.close();
            Matrix mtx = new Matrix();
            mtx.reset();
            mtx.setRotate(-90f, px, py);
            helpRing.transform(mtx);
            scalePaint.setColor(clrRingEdge);
            scalePaint.setTextSize(titleTextSize);
            scalePaint.setTextAlign(Align.CENTER);
            canvas.drawTextOnPath(strSwitchToSpeed, helpRing, 0, -scalePaint.getTextSize() / 2.0f, scalePaint);
        } else {
            Shader shader = new LinearGradient(0, boundingBox.top, py, boundingBox.bottom, clrRingTop, clrRingBottom,
                    TileMode.CLAMP);

            ringPaint.setShader(shader);

            shader = new LinearGradient(0, innerBoundingBox.top, py, innerBoundingBox.bottom, clrInnerTop,
                    clrInnerBottom, TileMode.CLAMP);
            ringInternalPaint.setShader(shader);

            pathFullRing.reset();
            pathFullRing.addCircle(px, py, radius1, Path.Direction.CW);
            pathFullRing.addCircle(px, py, radius2, Path.Direction.CW);
            pathFullRing.setFillType(Path.FillType.EVEN_ODD);

            canvas.drawCircle(px, py, radiusExternalBig, ringPaint);
            canvas.drawCircle(px, py, radiusInternalBig, ringInternalPaint);

            ringEdgePaint.setColor(clrRingEdge);
            canvas.drawCircle(px, py, radiusExternalBig, ringEdgePaint);

            // draw "Sat" header in the middle of GPS snapshot
            textPaint.setTextSize(38 * onePix);
            textPaint.setColor(clrMarks);
            textPaint.setTextAlign(Align.LEFT);
            textPaint.setTextSkewX(-0.15f);
            canvas.drawText("Sat", px + 20, py + 10, textPaint);
            textPaint.setTextSkewX(0.0f);

            textPaint.setTextScaleX(1.0f);
            textPaint.setTextSize(fontTitleSize);
            textPaint.setStyle(Paint.Style.FILL);

            Path helpRing = new Path();
            helpRing.moveTo(px, py + radiusInternalBig*0.99f);
            helpRing.addCircle(px, py, radiusInternalBig*0.99f, Path.Direction.CCW);
            helpRing.close();
            Matrix mtx = new Matrix();
            mtx.reset();
            mtx.setRotate(-90f, px, py);
            helpRing.transform(mtx);
            scalePaint.setColor(clrRingEdge);
            scalePaint.setTextSize(titleTextSize);
            scalePaint.setTextAlign(Align.CENTER);
            canvas.drawTextOnPath(strSwitchToSpeed, helpRing, 0, -scalePaint.getTextSize() / 2.0f, scalePaint);
        }

        gaugePointsBig[0] = -radiusInternalBig - 1; gaugePointsBig[1] = 0;
        gaugePointsBig[2] = 0; gaugePointsBig[3] = 0;
        gaugePointsBig[4] = 0; gaugePointsBig[5] = 0;
        gaugePointsBig[6] = radiusInternalBig + 1; gaugePointsBig[7] = 0;

        gaugePointsBig[8] = 0; gaugePointsBig[9] = -radiusInternalBig - 1;
        gaugePointsBig[10] = 0; gaugePointsBig[11] = 0;
        gaugePointsBig[12] = 0; gaugePointsBig[13] = 0;
        gaugePointsBig[14] = 0; gaugePointsBig[15] = radiusInternalBig + 1;

        arrowPointsBig[0] = 0; arrowPointsBig[1] = -radiusExternalBig - 1;
        arrowPointsBig[2] = 0; arrowPointsBig[3] = -radiusInternalBig;

        pathReticle60.reset();
        pathReticle60.addCircle(0, 0, radiusInternalBig / 3, Direction.CCW);
        pathReticle60.close();
        pathReticle30.reset();
        pathReticle30.addCircle(0, 0, radiusInternalBig / 3 * 2, Direction.CCW);
        pathReticle30.close();
    }


    // Adjust height
    private int measureHeight(int measureSpec) {
        // UNSPECIFIED falls back to 500 px; AT_MOST and EXACTLY take the offered size.
        int result = 500;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST
                || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    /**
     * Same rule as measureHeight, applied to width.
     */
    private int measureWidth(int measureSpec) {
        int result = 500;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST
                || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }


    /**
     * Pauses or resumes GPS tracking
     *
     * @param value pause flag
     */
    public void setPause(boolean value) {
        // Pausing stops the rotation runnable, the status listener and location updates. Resuming
        // re-registers the status listener, takes its result as gpsEnabled, and starts location
        // updates only for the big view or the always-on mode.
        if (value) {
            mScaleHandler.removeCallbacks(doScaleRotate);
            locationManager.removeGpsStatusListener(this);

            stopGPS();
        } else {
            // we are in active state now
            // we need listen setGpsStatus() for first fix time
            gpsEnabled = locationManager.addGpsStatusListener(this);
            // reconnect to gps, if needed
            if(viewType == VIEW_TYPE_BIG || gpsActivityMode == Preferences.GPS_ACTIVE_ALWAYS)
                activateGPS();
        }

        // Set last, so a doScaleRotate run posted during resume still sees the old flag.
        onPause = value;
    }

    /**
     * STOPPED only repaints and leaves gpsEnabled as is. FIRST_FIX and SATELLITE_STATUS both
     * refresh the status, and a nonzero count of used satellites refreshes the fix timestamp.
     */
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                gpsEnabled = true;
                invalidate();
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                invalidate();
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                if (0 != processStatus()) {
                    timeToFirstFix = System.currentTimeMillis();
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
                if (0 != processStatus()) {
                    timeToFirstFix = System.currentTimeMillis();
                }
                break;
        }
    }

    /**
     * Rebuilds the satellite state in four passes: refresh cached entries from the report, age out
     * stale ones, order unused satellites by SNR band, and append used ones last. It then updates
     * fix animation timing and the info view, and returns the count flagged usedInFix in this
     * report.
     */
    private int processStatus() {
        for (int j = 0; j < MAX_SATS; j++) {
            satOrder[j] = -1;
        }
        totalSATs = 0;
        activeSATs = 0;
        int prn;
        GpsSatellite sat;
        SatInfo sinfo;
        Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
        Iterator<GpsSatellite> it = sats.iterator();
        long time = System.currentTimeMillis();
        while (it.hasNext()) {
            sat = it.next();
            prn = sat.getPrn();
            // PRNs outside 1..MAX_SATS, azimuths outside 0..360 and elevations outside 0..90 are
            // skipped, so they cannot index past the cache or land off the plot.
            if (prn < 1 || prn > MAX_SATS)
                continue;
            float azimuth = sat.getAzimuth();
            float elevation = sat.getElevation();
            if (azimuth > 360.0f || azimuth < 0.0f)
                continue;
            if (elevation > 90.0f || elevation < 0.0f)
                continue;
            sinfo = satCache[prn];
            sinfo.ttl = mTTL;
            sinfo.time = time;
            sinfo.azimuth = azimuth;
            sinfo.elevation = elevation;
            sinfo.snr = sat.getSnr();
            sinfo.hasAl = sat.hasAlmanac();
            sinfo.hasEph = sat.hasEphemeris();
            sinfo.used = sat.usedInFix();
            if (sinfo.used) {
                // active satellite
                activeSATs++;
                sinfo.color = satFixColor;
                sinfo.fixTime = time;
            } else {
                // visible but not active satellite
                int id = (sinfo.snr < 10) ? 0 : ((sinfo.snr < 20) ? 1
                        : (sinfo.snr < 30 ? 2 : (sinfo.snr < 40 ? 3 : 4)));
                sinfo.color = satColors[id];
            }
        }

        numSats = 0;
        for (prn = 1; prn <= MAX_SATS; prn++) {
            sinfo = satCache[prn];
            // Refreshed entries are decremented too, so a satellite just reported holds ttl 8.
            // Expired ones get time 0, which the draw loops treat as hidden.
            if (--sinfo.ttl <= 0) {
                sinfo.time = 0;
                sinfo.usedTime = 0;
                sinfo.used = false;
            } else {
                ++totalSATs;
                if (sinfo.used) {
                    // ensure that it stays fixed for
                    // the internal life time or until
                    // it drops off
                    sinfo.usedTime = time;
                } else if (time - sinfo.usedTime <= satCacheTime) {
                    // Compensate periodic reporting of
                    // SATs actually in use
                    sinfo.used = true;
                    sinfo.color = satFixColor;
                    ++numSats;
                }
            }
        }

        // order visible satellites by signal strength
        int nOrd = 0;
        // Band i takes SNR values from i·10 to (i+1)·10 inclusive for i below 4, and band 4 takes
        // 40 and above, so weaker satellites are listed first. SNR 25 lands in band 2.
        for (int i = 0; i < 5; i++) {
            for (int k = 1; k <= MAX_SATS; k++) {
                SatInfo tmp = satCache[k];
                if (tmp.time == 0 || tmp.used) {
                    continue;
                }
                float snr = tmp.snr;

                if (!((i >= 4 || (!(snr > (i + 1) * 10) && !(snr < i * 10))) && !(i == 4 && (snr < i * 10)))) {
                    continue;
                }

                satOrder[nOrd] = k;
                nOrd++;
            }
        }

        // Place active satellites in the last
        boolean bAnimate = false;
        // Used satellites go last so they are painted over the others.
        for (int k = 1; k <= MAX_SATS; k++) {
            SatInfo tmp = satCache[k];
            if (tmp.used) {
                bAnimate = true;
                satOrder[nOrd] = k;
                nOrd++;
            }
        }

        // The begin time is recorded only on the transition into animation; while any satellite is
        // used, the end time keeps moving forward and beginRotate keeps the runnable going.
        if (!isFixAnimated) {
            if (bAnimate) {
                mBeginAnimationTime = time;
            }
        }

        isFixAnimated = bAnimate;

        if (isFixAnimated) {
            mEndAnimationTime = fixAnimDuration + time;
            beginRotate();
        }

        invalidate();

        if (infoView != null) {
            float accuracy = -1;

            if (mLocation.hasAccuracy()) {
                accuracy = mLocation.getAccuracy();
            }
            infoView.setAccuracy(accuracy);
            infoView.setFixTime(timeToFirstFix);
            infoView.updateSatInfo(gpsStatus);
        }

        return activeSATs;
    }

    /**
     * Main method to set positions of viewable points
     *
     * @param angle azimuth of north
     */
    public void setAngle(float angle)
    {
        // target north angle
        northTrg = (int) Math.floor(angle);
        // Floors to whole degrees and adds 360 once, so angles in [-360, 0) map into [0, 360):
        // -30.4 becomes 329.
        if (northTrg < 0) {
            northTrg += 360;
        }

        // Starts rotation only when the whole-degree target differs from the current heading.
        if (Math.floor(northTrg) != Math.floor(north)) {
            beginRotate();
        }
    }

    /**
     * Removing before posting keeps at most one pending run; the zero delay runs it on the next
     * handler turn.
     */
    private void beginRotate() {
        mScaleHandler.removeCallbacks(doScaleRotate);
        mScaleHandler.postDelayed(doScaleRotate, 0);
    }

    /**
     * Switch to big view mode.
     * This is one of the lock-draw methods
     */
    public void setBigView() {
        // Starts GPS regardless of the activity mode and drops the reticle shadow; it neither
        // rebuilds images nor requests a layout.
        lockDraw = true;
        viewType = VIEW_TYPE_BIG;
        reticlePaint.setShadowLayer(0, 1.0f, 1.0f, Color.argb(128, 0, 0, 0));
        activateGPS();
    }

    /**
     * Stops GPS unless it should stay on always.
     */
    public void setSmallView() {
        lockDraw = true;
        viewType = VIEW_TYPE_SMALL;
        reticlePaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.argb(128, 0, 0, 0));
        // turn off gps
        if(gpsActivityMode != Preferences.GPS_ACTIVE_ALWAYS)
            stopGPS();
    }

    void stopGPS() {
        if (gpsActive) {
            gpsActive = false;
            locationManager.removeUpdates(this);
        }
    }

    // overrides for View

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips one frame after a view switch while an attached animation has not started.
        if (lockDraw) {
            lockDraw = false;

            Animation anim = getAnimation();
            if (anim != null && (!anim.hasStarted()))
                return;
        }

        switch (viewType) {
            case VIEW_TYPE_BIG:
                drawBigView(canvas);
                break;
            case VIEW_TYPE_SMALL:
            default:
                drawSmallView(canvas);
                break;
        }

    }

    public boolean isSpeedView() {
        return viewMode == MODE_SPEED;
    }

    /**
     * The heading step is one pixel along the dial rim: for a 200 px half-size, 360/(2π·200) ≈
     * 0.286°.
     */
    private void drawBigView(Canvas canvas) {
        long time = System.currentTimeMillis();

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int px = w / 2;
        int py = h / 2;

        defArrowStep = (float)(360.0 / (2.0 * Math.PI * Math.min(px, py)));
        defArrowRadStep = (float) Math.toRadians(defArrowStep);

        // Nothing is drawn until the big bitmap exists.
        if (mBigImage != null)
        {
            if (viewMode == MODE_GPS) {
                drawBigGPS(canvas, time, px, py);
            } else {
                drawBigSpeed(canvas, time, px, py);
            }
        }
    }

    private void drawBigSpeed(Canvas canvas, long time, int px, int py) {
        float nTextSize;
        // draw background ring
        canvas.drawBitmap(mBigImage, px - radiusExternalBig - strokeWidth,
                py - radiusExternalBig - strokeWidth, null);

        // build speed line path
        float rad = speedLineOutRadius;

        // Rebuilds a closed band between the two speed line radii: an outer arc from 173° sweeping
        // 194° clockwise, then an inner arc back sweeping 196° counterclockwise. boundingBox is
        // overwritten here.
        pathSpeedLine.reset();
        boundingBox.set(px - rad, py - rad, px + rad, py + rad);
        pathSpeedLine.arcTo(boundingBox, 173, 194.0f);

        rad = speedLineInRadius;
        boundingBox.set(px - rad, py - rad, px + rad, py + rad);
        pathSpeedLine.arcTo(boundingBox, 180 + 180 + 7, -(194f+2));
        pathSpeedLine.close();

        drawSpeedCircle(canvas);

        if (visStyle == Preferences.VIS_STYLE_MIL && !m3D) {
            satTextPaint.setShadowLayer(0, onePix, onePix, Color.argb(220, 0, 0, 0));
        } else {
            satTextPaint.setShadowLayer(twoPix, onePix, onePix, Color.argb(220, 0, 0, 0));
        }

        speedPaint.setColor(clrMarks);
        
        nTextSize = 112 * onePix;
        speedPaint.setTextSize(nTextSize);
        
        speedPaint.setTextAlign(Align.CENTER);
        speedPaint.setColor(0xFFFFFFFF);
        // The number and unit are drawn only with an info view, because the unit text comes from
        // infoView.sSpeedUnit.
        if (infoView != null) {

        	// After 7 s without a fix-status event, dashes replace the number.
        	if (gpsInputTimeout) {
        		canvas.drawText(sNoSpeed, px, py + nTextSize / 3.0f, speedPaint);

        	} else {

                // Digits show only when speedTrigger is set, that is in speed mode with car mode
                // on.
                if (speedTrigger) {
                    float realSpeed;
                    if (useMeter) {
                        // Rounds to the nearest whole unit: 13.9 m/s × 3.6 = 50.04 gives 50 km/h.
                        realSpeed = (int) Math.floor(currentSpeed * 3.6 + 0.5);
                    } else {
                        realSpeed = (int) Math.floor(currentSpeed * 2.236936 + 0.5);
                    }

                    float xOffset = 0.0f;
                    float xOffset1 = 0.0f;
                    // Three digits get a smaller font, 92 instead of 112 pixel units.
                    if (realSpeed >= 100.0f) {
                        nTextSize = 92 * onePix;
                        speedPaint.setTextSize(nTextSize);
                    }

                    // From 10 upward the last digit is drawn separately, smaller and bolder, left
                    // aligned at the center, with the rest right aligned. For 123, "12" ends at px
                    // + 23·onePix and "3" starts at px + 27.6·onePix. For 47 the "4" moves 5.6
                    // left, and for 15 the "1" moves 11.2 right.
                    if (realSpeed >= 10.0f) {
                        String sTmp = String.valueOf((int) Math.floor(realSpeed/10.0f));
                        speedPaint.setTextAlign(Align.RIGHT);

                        if (realSpeed >= 100.0f) {
                            xOffset = nTextSize / 4.0f;
                        } else {
                            if (Math.floor(realSpeed/10.0f) == 1.0f) {
                                xOffset1 = nTextSize / 10.0f;
                            } else {
                                if (Math.floor(realSpeed/10.0f) == 4.0f) {
                                    xOffset1 = -nTextSize / 20.0f;
                                }
                            }
                        }

                        float xPos = px + xOffset + xOffset1;
                        float yPos = py + nTextSize / 3.0f;
                        canvas.drawText(sTmp, xPos, yPos, speedPaint);

                        sTmp = String.valueOf((int) Math.floor(realSpeed % 10.0f));

                        speedPaint.setTextSize(nTextSize * 0.82f);
                        speedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        speedPaint.setStrokeWidth(2 * onePix);
                        speedPaint.setTextAlign(Align.LEFT);
                        canvas.drawText(sTmp, px + 1.2f * xOffset, py + nTextSize / 3.0f, speedPaint);
                        speedPaint.setStyle(Paint.Style.FILL);
                        speedPaint.setTextAlign(Align.CENTER);
                    } else {
                        canvas.drawText(sCurrentSpeed, px, py + nTextSize / 3.0f, speedPaint);
                    }

                } else {
                    canvas.drawText(sNoSpeed, px, py + nTextSize / 3.0f, speedPaint);
                }
            }

            // draw speed unit
            if (visStyle != Preferences.VIS_STYLE_MIL) {
                textPaint.setColor(speedPaint.getColor());
            } else {
                textPaint.setColor(clrText);
            }

            textPaint.setTextAlign(Align.CENTER);
            // The unit sits 64 pixel units above the center.
            canvas.drawText(infoView.sSpeedUnit, px, py - 96 * onePix / 1.5f, textPaint);
            float fSize = textPaint.getTextSize();
            textPaint.setTextSize(15 * onePix);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setTextSize(fSize);
        }
    }

    /**
     * Repaints ticks in white up to the current speed. With step 2 and 57 km/h, nMaxTick is 28, so
     * marks 0..28 (values 0..56) light up. The bitmap offset matches the one drawBigSpeed uses for
     * the background, and the loop stops at the array length.
     */
    private void drawSpeedCircle(Canvas canvas) {
        try {

        if (speedTrigger) {
            int nMaxTick = (int) Math.floor(currentSpeedIndicated/speedInstrumentStep);

            int oldColor = textPaint.getColor();
            float deltaX = getWidth() / 2 - radiusExternalBig - strokeWidth;
            float deltaY = getHeight() / 2 - radiusExternalBig - strokeWidth;
            float fSize = textPaint.getTextSize();
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(fontSpeedSize * onePix);
            textPaint.setTextAlign(Align.CENTER);

            int l = speedMarks.length;
            for(int i = 0; i <= nMaxTick && i < l; i++) {
                canvas.drawLine(speedMarks[i].pt1X + deltaX, speedMarks[i].pt1Y + deltaY, speedMarks[i].pt2X + deltaX, speedMarks[i].pt2Y + deltaY, textPaint);
                if (speedMarks[i].Text != null && speedMarks[i].Text.length() != 0)
                    canvas.drawText(speedMarks[i].Text, speedMarks[i].ptTextX + deltaX, speedMarks[i].ptTextY + deltaY, textPaint);
            }

            textPaint.setTextSize(fSize);
            textPaint.setColor(oldColor);
        }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the GPS dial: background bitmap, rotated reticle, then satellites in satOrder, or the
     * inactive text when GPS is off.
     */
    private void drawBigGPS(Canvas canvas, long time, int px, int py) {
        // draw background ring
        canvas.drawBitmap(mBigImage, px - radiusExternalBig - strokeWidth,
                py - radiusExternalBig - strokeWidth, null);

        if (visStyle == Preferences.VIS_STYLE_MIL && !m3D) {
            satTextPaint.setShadowLayer(0, onePix, onePix, Color.argb(220, 0, 0, 0));
        } else {
            satTextPaint.setShadowLayer(twoPix, onePix, onePix, Color.argb(220, 0, 0, 0));
        }

        float x, y;
        float rel, dist2, azimuth, elev;

        if (gpsEnabled) {
            // draw reticle
            drawReticle(canvas, px, py, radiusInternalBig/3, gaugePointsBig, arrowPointsBig);

            satTextPaint.setColor(clrSatText);

            if (mEndAnimationTime > System.currentTimeMillis()) {
            }

            // fix animation phase; used satellites are drawn last
            rel = 1.2f;
            // rel runs from 1 down to 0 over each 1.5 s cycle during the pulse window; otherwise
            // 1.2 keeps drawSatBig from drawing rings. With time % 1500 = 300, rel is 0.8.
            if(mEndAnimationTime > time) {
                rel = 1.0f - (float)(time % fixAnimDuration) / fixAnimDuration;
                isFixAnimated = true;
            } else {
                isFixAnimated = false;
            }
            for (int i = 0; i < MAX_SATS; i++) {
                int prn = satOrder[i];
                if (prn == -1)
                    continue;
                SatInfo ginfo = satCache[prn];
                if (ginfo.time != 0) {
                    // Azimuth relative to the dial's north, brought into (-π, π] for the inputs
                    // seen here.
                    azimuth = (float) Math.toRadians(ginfo.azimuth - north);
                    if(azimuth > Math.PI) {
                        azimuth -= TWOPI;
                    }
                    elev = (float) Math.toRadians(ginfo.elevation);
                    // Zenith maps to the center and the horizon to the inner radius minus the dot
                    // radius: at elevation 30° with radius 189 and dot 7, the distance is
                    // (60/90)·182 ≈ 121.
                    dist2 = HALFPI - elev;
                    dist2 = dist2 / HALFPI * (radiusInternalBig-satRadiusBig);

                    x = (dist2 * FloatMath.cos(azimuth));
                    y = (dist2 * FloatMath.sin(azimuth));

                    // The cosine term is the north component, so it moves up (py - x) and the sine
                    // term moves right: azimuth 90° with north 0 lands straight right of center.
                    drawSatBig(canvas, satTextPaint, px + y, py - x, ginfo, time, rel);
                }
            }

        } else {
            textPaint.setColor(clrMarks);
            textPaint.setTextSize(18 * onePix);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setShadowLayer(3.0f * onePix, onePix, onePix, Color.argb(128, 0, 0, 0));
            canvas.drawText(strGpsInactiveBig, px, py + 18 * onePix * 2.0f, textPaint);
            canvas.drawText(strGpsInactiveBig2, px, py + 18 * onePix * 3.0f, textPaint);
        }
    }

    private void drawValue(Canvas canvas, int x, int y, String strTitle, String strValue, Paint paint) {
        paint.setTextSize(fontTitleSize);
        canvas.drawText(strTitle, x, y + fontTitleSize, paint);
        paint.setTextSize(fontValueSize);
        canvas.drawText(strValue, x, y + fontTitleSize + fontValueSize, paint);
    }

    /**
     * Draws the small ring: background bitmap, rotated reticle and satellite dots, or "GPS" plus
     * the inactive text when GPS is off, then the active/total count, such as "5/11", in the strip
     * below.
     */
    private void drawSmallView(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int sz = Math.min(w, h);
        int px = w / 2;
        int py = sz / 2;

        canvas.drawBitmap(mImage, px - radiusExternal - strokeWidth - onePix,
                py - radiusExternal - strokeWidth - onePix, null);

        // draw reticle
        if (gpsEnabled) {
            drawReticle(canvas, px, py, radiusInternal/3, gaugePoints, arrowPoints);

            float x, y;
            float dist2, azimuth, elev;
            for (int i = 0; i < MAX_SATS; i++) {
                int prn = satOrder[i];
                if (prn == -1)
                    continue;
                SatInfo ginfo = satCache[prn];
                if (ginfo.time != 0) {
                    azimuth = (float) Math.toRadians(ginfo.azimuth - north);
                    if(azimuth > Math.PI) {
                        azimuth -= TWOPI;
                    }
                    elev = (float) Math.toRadians(ginfo.elevation);
                    dist2 = ((float) Math.PI / 2.0f) - elev;
                    dist2 = (dist2 / ((float) Math.PI / 2.0f))
                            * (radiusInternal - satRadius);

                    x = (dist2 * FloatMath.cos(azimuth));
                    y = (dist2 * FloatMath.sin(azimuth));

                    drawSat(canvas, satPaint, px + y, py - x, ginfo);
                }
            }
        } else {
            textPaint.setColor(clrMarks);
            textPaint.setTextSize(18 * onePix);
            textPaint.setTextAlign(Align.CENTER);
            textPaint.setShadowLayer(3.0f * onePix, onePix, onePix, Color.argb(128, 0, 0, 0));
            canvas.drawText("GPS", px, py, textPaint);
            canvas.drawText(strGpsInactiveSmall, px, py + 18 * onePix, textPaint);
            textPaint.setShadowLayer(0.0f, 0f, 0f, Color.argb(128, 0, 0, 0));
        }

        // draw active/total satellite counts below the circle
        textPaint.setColor(clrText);
        textPaint.setTextSize(fontTitleSize);
        textPaint.setTextAlign(Align.CENTER);

        if (sbWork == null)
            sbWork = new StringBuilder();
        sbWork.setLength(0);
        sbWork.append(activeSATs);
        sbWork.append("/");
        sbWork.append(totalSATs);

        canvas.drawText(sbWork.toString(), textRect.left + textRect.width() / 2, textRect.top + fontTitleSize, textPaint);
    }

    /**
     * Rotates the template points by -north about the origin and moves them to the center. The
     * north tick is drawn twice, wide in the reticle color and then narrower in red on top.
     * Circles at r and 2r mark elevations 60° and 30°; the text labels appear only when r is above
     * 20.
     */
    private void drawReticle(Canvas canvas, int px, int py, int _radius, float[] points, float[] _arrowPoints) {
        if(visStyle == Preferences.VIS_STYLE_MIL) {
            reticlePaint.setColor(clrRingEdge);
        } else {
            reticlePaint.setColor(clrReticle);
        }

        mtxGauge.reset();
        mtxGauge.setRotate(-north);
        mtxGauge.postTranslate(px, py);

        mtxGauge.mapPoints(gaugePointsT, points);
        reticlePaint.setStrokeWidth(1.5f * onePix);
        canvas.drawLine(gaugePointsT[0], gaugePointsT[1], gaugePointsT[2], gaugePointsT[3], reticlePaint);
        canvas.drawLine(gaugePointsT[4], gaugePointsT[5], gaugePointsT[6], gaugePointsT[7], reticlePaint);
        canvas.drawLine(gaugePointsT[8], gaugePointsT[9], gaugePointsT[10], gaugePointsT[11], reticlePaint);
        canvas.drawLine(gaugePointsT[12], gaugePointsT[13], gaugePointsT[14], gaugePointsT[15], reticlePaint);

        reticlePaint.setStrokeWidth(reticleLineStroke);
        mtxGauge.mapPoints(arrowPointsT, _arrowPoints);
        canvas.drawLine(arrowPointsT[0], arrowPointsT[1], arrowPointsT[2], arrowPointsT[3], reticlePaint);
        canvas.drawLine(arrowPointsT[0], arrowPointsT[1], arrowPointsT[2], arrowPointsT[3], arrowPaint);

        reticlePaint.setStrokeWidth(1.5f * onePix);
        canvas.drawCircle(px, py, _radius*2, reticlePaint);
        canvas.drawCircle(px, py, _radius, reticlePaint);
        if(_radius > 20) {
            reticlePaint.setStyle(Style.FILL);
            pathReticle30.transform(mtxGauge, pathReticle30T);
            // Two labels per circle, the second shifted by half the circumference: 2πr for the
            // circle of radius 2r, and πr for the circle of radius r.
            canvas.drawTextOnPath("30°", pathReticle30T, twoPix, onePix + fontReticleSize, reticlePaint);
            canvas.drawTextOnPath("30°", pathReticle30T, twoPix+(float)(_radius*4*Math.PI/2.0f), onePix + fontReticleSize, reticlePaint);

            pathReticle60.transform(mtxGauge, pathReticle60T);
            canvas.drawTextOnPath("60°", pathReticle60T, twoPix, onePix + fontReticleSize, reticlePaint);
            canvas.drawTextOnPath("60°", pathReticle60T, twoPix+(float)(_radius*2*Math.PI/2.0f), onePix + fontReticleSize, reticlePaint);

            reticlePaint.setStyle(Style.STROKE);
        }
    }

    /**
     * Fills a plain dot in the cached satellite color.
     */
    private void drawSat(Canvas canvas, Paint paint, float x, float y,
                         SatInfo sinfo) {
        satPaint.setColor(sinfo.color);
        canvas.drawCircle(x, y, satRadius, satPaint);
    }

    /**
     * For used satellites during a pulse, alpha is 300·rel and the ring is drawn only below 255,
     * that is for rel under 0.85, growing as rel falls. For rel 0.5 and dot radius 7: alpha 150,
     * ring radius 13. Satellites with ephemeris get an outline ring and their label moves further
     * out.
     */
    private boolean drawSatBig(Canvas canvas, Paint paint, float x, float y,
                               SatInfo sinfo, long time, float rel) {
        boolean bRet = false;
        satPaint.setColor(sinfo.color);
        if (sinfo.used && rel < 1.0f)
        {
            int alpha = (int) (300 * rel);
            if (alpha < 255) {
                satFixPaint.setAlpha(alpha);
                canvas.drawCircle(x, y, (satRadiusBig - 1) + (satRadiusBig * 2 * (1.0f - rel)), satFixPaint);
                bRet = true;
            }
        }

        canvas.drawCircle(x, y, satRadiusBig, satPaint);

        if (sinfo.hasEph) {
            satPaint.setStyle(Style.STROKE);
            satPaint.setStrokeWidth(onePix);
            canvas.drawCircle(x, y, satRadiusBig + twoPix, satPaint);
            satPaint.setStyle(Style.FILL);


            canvas.drawText(sinfo.name, satRadiusBig + x + twoPix * 2.0f, paint
                    .getTextSize() / 2.0f + y, paint);
        } else {
            canvas.drawText(sinfo.name, satRadiusBig + x + twoPix, paint
                    .getTextSize() / 2.0f + y, paint);
        }
        return bRet;
    }

    /**
     * Small view: haptic feedback only. Big view: with GPS off it opens the location settings;
     * otherwise a touch inside the dial radius toggles the mode, rebuilds the big image, saves the
     * mode and updates speedTrigger. It returns false, so later handlers still get the event.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (viewType == VIEW_TYPE_SMALL) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            } else {
                // we need GPS enabled
                if (!gpsEnabled) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(intent);
                    return false;
                }

                float x = event.getX() - getMeasuredWidth() / 2;
                float y = event.getY() - getMeasuredHeight() / 2;

                lastTouchRadius = (float)Math.sqrt(x * x + y * y);
                if (lastTouchRadius < radiusTouch) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // switch internal view mode
                    if (viewMode == MODE_GPS) {
                        viewMode = MODE_SPEED;
                    } else {
                        viewMode = MODE_GPS;
                    }
                    generateBigImage(heightBig);

                    SharedPreferences mySharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    if (mySharedPreferences != null) {

                        SharedPreferences.Editor editor = mySharedPreferences
                                .edit();

                        editor.putInt("PREF_GPS_VIEW_MODE", viewMode);
                        editor.commit(); // must commit to apply
                    }
                    setSpeedTrigger();
                }
            }
        }
        return false;
    }

    /**
     * Speed mode with car mode sets the trigger and GPS mode clears it; speed mode without car
     * mode keeps the previous value.
     */
    private void setSpeedTrigger() {
        if (viewMode == MODE_SPEED && carMode)
            speedTrigger = true;
        else
        if(viewMode != MODE_SPEED)
            speedTrigger = false;
    }

    public void onClick(View v) {}

    /**
     * Must run before drawing. It clears the big bitmap and resets curVisStyle, so initGraphics
     * rebuilds both images at the new size.
     */
    public void setViewDimensions(int _widthBig, int _heightBig, int _widthSmall, int _heightSmall) {
        widthBig = _widthBig;
        heightBig = _heightBig;
        widthSmall = _widthSmall;
        heightSmall = _heightSmall;
        mBigImage = null;
        curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
        initGraphics();
    }

    /**
     * Rebuilds both bitmaps only when style, night colors or scale maximum changed since the last
     * build; callers force a rebuild by setting curVisStyle to VIS_STYLE_UNDEFINED.
     */
    private void initGraphics() {
        if (curVisStyle != visStyle
		|| curNightColors != nightColors
		|| curInstrumentSpeed != maxInstrumentSpeed) {
            curInstrumentSpeed = maxInstrumentSpeed;
            curVisStyle = visStyle;
            curNightColors = nightColors;
            generateSmallImage(heightSmall);
            generateBigImage(heightBig);
        }
    }

    public void setLocation(Location loc) {
    }

    /**
     * The speed-correct flag needs a period under 100 ms and a distance under 2 m. Since the
     * period preference is whole seconds, that means "0" seconds and 0 or 1 meter.
     */
    public void setInfoView(GPSInfoView view) {
        infoView = view;

        if (infoView != null) {
            infoView.setSpeedCorrect(gpsUpdatePeriodActive < 100 && gpsUpdateDistanceActive < 2);
        }
    }

    public void setCompassInfoView(CompassInfoView view) {
        infoCompassView = view;
    }

    public void setNewLocationReciver(GpsLocationReceiver obj) {
        gpsLocReceiver = obj;
    }

    /**
     * Accepts the reported speed only if every test passes. With fixes 1000 ms apart, lastSpeed
     * 10, reported 12, distance 11.5 m and average 10: the change of 2 is below 9.8, 12 is below
     * 30, and 0.5 is below 11.5/4 = 2.875, so the sample is valid.
     */
    public static boolean isValidSpeed(Location loc, Location prevLoc, float lastSpeed, float dist)
    {
        // lastSpeed and dist units are m/sec, m
        float repSpeed = loc.getSpeed();
        long repTime = loc.getTime();
        long lastTime = prevLoc.getTime();
        boolean bPowerConsumption = Math.abs(repSpeed  - 128) < 1;

        // reported speed near 128 m/sec is rejected
        if (bPowerConsumption)
            return false;

        // reported speed above 66 m/sec is rejected
        if(repSpeed > 66)
            return false;

        // check impossible change of speed
        double dd = Math.abs(lastSpeed - repSpeed);
        long elapsed = repTime - lastTime;
        // The change from lastSpeed must stay below 1 g (9.80665 m/s2) over the elapsed seconds.
        if(dd >= 9.80665f*elapsed/1000) return false;

        // speed from distance and time, m/sec
        float speed = 1000.0f*dist/elapsed;
        // reported speed must stay below 3 times the average speed
        float avgSpeed = speedFilter.LastAvg;
        float dispSpeed = Math.abs(avgSpeed-repSpeed);
        if(repSpeed >= 3*avgSpeed || dispSpeed >= 9.80665f*elapsed/1000)
            return false;
        dispSpeed = Math.abs(repSpeed-speed);

        // reported and computed speeds must differ by less than 25%
        if(dispSpeed >= speed/4)
            return false;
        return true;
    }


    private void runSpeedApproximator( float newSpeed, long time){
        currentSpeed = newSpeed;
        lastSpeedTickTime = time;
        approxCounter = 0;
        makeCurrentSpeed();
    }

    /**
     * Same rounding as onLocationChanged, reused when processSpeedTick adjusts the speed between
     * fixes.
     */
    private void makeCurrentSpeed()
    {
        if (useMeter) {
            currentSpeedIndicated = (int) Math.floor(currentSpeed * 3.6 + 0.5);
            sCurrentSpeed = String.valueOf((int) Math.floor(currentSpeed * 3.6 + 0.5));
        } else {
            currentSpeedIndicated = (int) Math.floor(currentSpeed * 2.236936 + 0.5);
            sCurrentSpeed = String.valueOf((int) Math.floor(currentSpeed * 2.236936 + 0.5));
        }
    }

    /**
     * Reads the previous fix from mLocation, so it has to run before onLocationChanged overwrites
     * it. A reported speed that fails isValidSpeed is replaced by distance over time, capped at 66
     * m/s; acceleration is derived only from valid reports.
     */
    private float newSpeedCalc(Location loc) {
        float newSpeed;
        long time = loc.getTime();
        long deltaT = time - mLocation.getTime();
        timeFilter.average(deltaT);

        newSpeed = loc.getSpeed();

        // Evaluate SPEED from two geographic points
        float dist = mLocation.distanceTo(loc);

        // Speed in m/sec
        float apprSpeed = 1000f * dist / deltaT;
        if (apprSpeed >  66) {
            apprSpeed = 66;
        }

        // Set default acceleration to 0, because may not have valid data !
        currAccel = 0;

        boolean bValidSpeed = isValidSpeed(loc, mLocation, lastSpeed, dist);

        if (bValidSpeed) {
            // Update acceleration from reported speeds
            currAccel = (newSpeed - lastSpeed) / (deltaT / 1000f);
        } else {
            // Use computed speed, because provided sample is INVALID!
            newSpeed = apprSpeed;
        }

        return newSpeed;
    }

    /**
     * The order matters: speed is computed against the previous fix, then the fix is stored, then
     * listeners are told, then a geocoder lookup may start. lastLocationAcc is updated last so the
     * next call compares against this fix.
     */
    public void onLocationChanged(Location location) {
        float accNew = location.getAccuracy();

        currentSpeed = newSpeedCalc(location);
        speedFilter.average(currentSpeed);
        lastSpeed = currentSpeed;
        // Projects one average fix interval ahead: 10 m/s with 1 m/s² and a 1000 ms average gives
        // 11, clamped at zero.
        targetSpeed = currentSpeed + currAccel * timeFilter.LastAvg / 1000; // average time between GPS ticks
        if (targetSpeed < 0)
            targetSpeed = 0;

        sApproxSpeed = String.valueOf((int)(approxSpeed * 3.6));
        if (useMeter) {
            currentSpeedIndicated = (int) Math.floor(currentSpeed * 3.6 + 0.5);
            sCurrentSpeed = String.valueOf((int) Math.floor(currentSpeed * 3.6 + 0.5));
        } else {
            currentSpeedIndicated = (int) Math.floor(currentSpeed * 2.236936 + 0.5);
            sCurrentSpeed = String.valueOf((int) Math.floor(currentSpeed * 2.236936 + 0.5));
        }
        // Acceleration in g with the default locale: 0.5 m/s² gives "0.051g".
        sSpeed = String.format("%.3fg", currAccel / 9.80665f);

        mLocation.set(location);
        lastLocationTime = mLocation.getTime();

        if (infoView != null) {
            infoView.setSpeedCorrect(gpsUpdatePeriodActive < 100 && gpsUpdateDistanceActive < 2);
            infoView.setLocation(location);
        }

        if(infoCompassView != null) {
            infoCompassView.setLocation(location);
        }

        if (gpsLocReceiver != null) {
            gpsLocReceiver.onNewGpsLocation(location);
        }

        // Lookups by speed in km/h. Below 1 they happen whenever accuracy improved; up to 6 at
        // most once per slow period with full address lines; faster at most once per fast period
        // with locality only. The times compared are fix times.
        if (autoLocationAddress) {
            long t = mLocation.getTime();
            float speed = (float)(mLocation.getSpeed() * 3.6);

            if(speed < 1) {
                if (mLocation.getAccuracy() < lastLocationAcc) {
                    findLocationAddress(mLocation, 0);
                }
            } else {
                if (speed <= 6) {
                    if (t > nextSlowLocationTime) {
                        nextSlowLocationTime = t + slowLocationPeriod;
                        findLocationAddress(mLocation, 0);
                    }
                } else {
                    if (t > nextFastLocationTime) {
                        nextFastLocationTime = t + fastLocationPeriod;
                        findLocationAddress(mLocation, 1);
                    }
                }
            }
        }

        lastLocationAcc = accNew;
        isSpeedAnimated = false;
    }

    public void onProviderDisabled(String provider) {
        gpsEnabled = false;
        invalidate();
    }

    public void onProviderEnabled(String provider) {
        gpsEnabled = true;
        invalidate();
    }

    /**
     * Only AVAILABLE for the GPS provider changes state; other statuses leave gpsEnabled as it
     * was.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {

        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    gpsEnabled = true;
                    invalidate();
                    break;
            }
        }
    }

    public String getLocationAddressString() {
        return locationAddressString;
    }

    /**
     * Returns the shared static object that each new fix overwrites in place.
     */
    public Location getLastLocation() {
        return mLocation;
    }

    // Reads settings from shared preferences
    public void updatePreferences() {
        // Integer.parseInt throws NumberFormatException for a non-numeric stored string. The
        // period preference is seconds, so "2" becomes 2000 ms.
        SharedPreferences mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        if (mySharedPreferences != null) {
            gpsUpdatePeriodActive = Integer.parseInt(mySharedPreferences.getString("PREF_GPS_UPDATE_FREQ_ACT", "0")) * 1000;
            gpsUpdateDistanceActive = Integer.parseInt(mySharedPreferences.getString("PREF_GPS_UPDATE_DIST_ACT", "0"));

            gpsActivityMode = Integer.parseInt(mySharedPreferences.getString("PREF_GPS_ACTIVE_MODE", "0"));
            agpsAutoupdate = Integer.parseInt(mySharedPreferences.getString("PREF_GPS_AUTOASSIST", "1"));
            if (infoView != null) {
                infoView.setSpeedCorrect(gpsUpdatePeriodActive < 100 && gpsUpdateDistanceActive < 2);
            }

            boolean oldDay = dayMode;
            dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
            // VIS_STYLE_UNDEFINED in curVisStyle forces initGraphics to rebuild both images with the
            // new colors or style.
            if (oldDay != dayMode) {
                curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
            }
            boolean old3D = m3D;
            m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);
            if (old3D != m3D) {
                curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
            }
            // A changed style or night color is picked up by initGraphics through its comparison
            // with the cur values.
            visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
            nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
            useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS", true);

            // In imperial mode the distance preference is feet, converted to meters with long
            // truncation: "10" becomes 3, and the scale maximum drops to 160.
            maxInstrumentSpeed = 240;
            if (!useMeter) {
                gpsUpdateDistanceActive /= 3.281;
                maxInstrumentSpeed = 160;
            }

            viewMode = mySharedPreferences.getInt("PREF_GPS_VIEW_MODE", 0);

            odometer = mySharedPreferences.getFloat("PREF_LAST_ODOMETER", 0);
        }
    }

    /**
     * Rereads preferences, reloads colors and rebuilds the bitmaps if needed. activateGPS does
     * nothing while updates are already requested, so a running request keeps its previous period
     * and distance.
     */
    public void onUpdatePreferences() {
        updatePreferences();
        initColors(getResources());
        initGraphics();

        if(gpsActivityMode == Preferences.GPS_ACTIVE_ALWAYS || viewType == VIEW_TYPE_BIG)
            activateGPS();
    }

    /**
     * Fast check for Internet connection
     * @return true if Internet is connected
     */
    public static boolean isNetworkConnected() {
        // Static, so it relies on mContext from the last constructed view; true when the active
        // network is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public boolean isGpsActive() {
        return gpsActive;
    }

    /**
     * Removing first keeps the listener from being registered twice; after requesting updates it
     * sends the assistance commands.
     */
    void activateGPS() {
        if(gpsActive == false) {
            gpsActive = true;
            // check and correct GPS assistance data
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdatePeriodActive, gpsUpdateDistanceActive, this);
            loadGpsAssistanceData();
        }
    }

    /**
     * When a network is connected, sends the XTRA and time injection extra commands to the GPS
     * provider.
     */
    public static void loadGpsAssistanceData()
    {
        if(isNetworkConnected()) {
            boolean isUpdateForced = false;
            Toast ts = null;
            LocationManager tmpMgr = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
            if(tmpMgr != null) {
                tmpMgr.sendExtraCommand(LocationManager.GPS_PROVIDER, updateAssistanceCommand, null);
                tmpMgr.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);
                if(isUpdateForced) {
                    ts.setGravity(Gravity.BOTTOM, 0, 20);
                    ts.show();
                }
            }
        }
    }

    /**
     * Starts GPS and stores the always-on mode, so later switches to the small view keep it
     * running.
     */
    void activateGPSEx() {
        activateGPS();
        gpsActivityMode = Preferences.GPS_ACTIVE_ALWAYS;
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mySharedPreferences != null) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString("PREF_GPS_ACTIVE_MODE", Integer.toString(Preferences.GPS_ACTIVE_ALWAYS));
            editor.commit(); // must commit to apply
        }
    }

    /**
     * Stores zero period and distance, re-registers if updates are running so the new rate applies
     * at once, and marks the info view speed as correct.
     */
    public void setMinUpdateRate() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mySharedPreferences != null) {
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putString("PREF_GPS_UPDATE_FREQ_ACT", "0");
            editor.putString("PREF_GPS_UPDATE_DIST_ACT", "0");
            editor.commit(); // must commit to apply
        }
        gpsUpdatePeriodActive = 0;
        gpsUpdateDistanceActive = 0;
        if (gpsActive) {
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdatePeriodActive, gpsUpdateDistanceActive, this);
        }

        if (infoView != null) {
            infoView.setSpeedCorrect(true);
        }
    }

    public void setCarMode(boolean val) {
        carMode = val;
        setSpeedTrigger();
    }

    /**
     * Moves currentSpeed toward targetSpeed at currAccel for the elapsed time: 2 m/s² over 0.5 s
     * adds 1 m/s. It stops once the target is passed in the direction of acceleration.
     */
    private void processSpeedTick(long time)
    {
        float timeLapse = (float)(time - lastSpeedTickTime) / 1000.0f;
        lastSpeedTickTime = time;
        if(currAccel != 0) {
            if(currAccel > 0) {
                if(targetSpeed > currentSpeed) {
                    currentSpeed += currAccel*timeLapse;
                    makeCurrentSpeed();
                }
            } else {
                if(targetSpeed < currentSpeed) {
                    currentSpeed += currAccel*timeLapse;
                    makeCurrentSpeed();
                }
            }
        }
    }

    public void gpsTimeout(boolean val) {

    }
    
    /**
     * Timeout when no status event with a used satellite has arrived in the last 7 s; drawBigSpeed
     * then shows dashes.
     */
    public void oneSecUpdate() {
        long time = System.currentTimeMillis();
        
        if (time - timeToFirstFix > 7000) {
            gpsInputTimeout = true;
        } else {
            gpsInputTimeout = false;
        }
    }

	/**
	 * Only stored; nothing in this class reads it.
	 */
	public void setDeviceOrientation(int n) {
		deviceOrientation = n;
	}
}
