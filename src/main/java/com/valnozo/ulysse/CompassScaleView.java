/*
 * Draws a compass as an Android View in two layouts: a large dial with a rotating scale, true and
 * magnetic north arrows, heading and bearing readouts and a waypoint marker, and a small dial with
 * a needle and text below it. Headings arrive through setTrueNorth, or through setLocation in car
 * mode, as a target angle; a Handler-posted runnable steps the displayed angle `north` towards it
 * and invalidates on each step. setViewDimensions must run before the first draw, because
 * initGraphics pre-renders the static parts of each dial into bitmaps that onDraw blits every
 * frame. Touches on the big dial set or clear a bearing that is persisted in a private preference
 * file. Preferences choose colors, style, units and heading units, and waypoint data plus the
 * current location yield a bearing and distance that are passed to an attached info view.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompassScaleView extends View implements OnTouchListener, OnClickListener, OnLongClickListener {

	/**
	 * Values for viewType; onDraw treats any value other than VIEW_TYPE_BIG as the small layout.
	 */
	static final int VIEW_TYPE_SMALL = 0;
	static final int VIEW_TYPE_BIG = 1;
	
	private static final String TAG = "CompassScale";
	
	// options
	public boolean energySaving = false;
	/**
	 * Pixel size of one density-independent unit, read from R.dimen.one_pixel; stroke widths,
	 * offsets and text sizes are multiplied by it so they scale with screen density.
	 */
	float onePix = 1.f;

	// arrow animation
	float defArrowStep = 1.0f;
	/**
	 * Radian form of defArrowStep. The rotation runnable uses it both as the snap threshold and as
	 * the minimum step. Each draw recomputes defArrowStep as the angle that one pixel spans on the
	 * dial edge, 360 / (2π·sz) degrees, so sz = 200 gives about 0.286°.
	 */
	float defArrowRadStep = (float)Math.toRadians(0.3);
	private Context mContext;
	
	// current view
	private int viewType = VIEW_TYPE_SMALL;
	/**
	 * Static, so every instance shares it. It is read from PREF_VIS_ALT, and in the MIL style it
	 * switches the big dial to the shaded ring with gradients and drop shadow.
	 */
	private static boolean m3D = false;
	
	// installed strings
	private String strMagNorth = "";
	private String strTrueNorth = "";
	private String strBearing = "";
	private String strScaleInfo = "";
	private String strNorth = "";
	private String strTrue = "";
	private String strMagnetic = "";
	private String strHeading = "";
	private String strOrientation  ="";
	protected String strMils = "mil";
	protected String strThousands = "rml";
	
	// parent view
	CompassView mParent = null;
	
	// View members
	public Bitmap.Config bmConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Helper renderers that draw into this view. Each gets its geometry in initialise, called from
	 * initGraphics, and CompassBigView also holds the pre-rendered bitmap.
	 */
	CompassBigView	compassBig = new CompassBigView();
	InfoRing infoRing = new InfoRing();
	CompassSmallView compassSmall = new CompassSmallView();
	
	// work variables
	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint ringNorthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bearingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint reticlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int widthBig;
	private int heightBig;
	private int widthSmall;
	private int heightSmall;
	
	/**
	 * Matrices shared with CompassBigView. mtxRing is reset and overwritten by initialise,
	 * drawMarkPoints, drawWaypoint and draw, so no value survives from one of these to the next.
	 * mtxTrueNorth and mtxMagNorth are rebuilt at the start of each big draw.
	 */
	Matrix mtxRing = new Matrix();
	Matrix mtxRingShader = new Matrix();
	Matrix mtxRingGap = new Matrix();
	Matrix mtxTrueNorth = new Matrix();
	Matrix mtxMagNorth = new Matrix();
	
	// gradients
	int[] borderGradientColors;
	float[] borderGradientPositions;
	int[] glassGradientColors;
	float[] glassGradientPositions;
	
	// colors
	int clrCompassRingEdge;
	int clrCompassRingTop;
	int clrCompassRingBottom;
	
	int clrTrueArrowEdge;
	int clrTrueArrowFill;
	
	int clrNorthArrowEdge;
	int clrNorthArrowFill;
	int clrTrueNorth;
	
	int clrNorthRingEdge;
	int clrNorthRingTop;
	int clrNorthRingBottom;
	
	int clrBackRingTop;
	int clrBackRingBottom;

	int clrText;
	int clrBearingArrow;
	int clrActiveBearing;
	int clrShadow;
	int clrNorm = Color.rgb(0, 128, 0);
	int clrReticle;
	int clrSmallReticle;

	int clrRingEdge;
	int clrRingTop;
	int clrRingBottom;
	int clrInnerTop;
	int clrInnerBottom;
	
	int clrScaleMarks;
	
	int groundHorizonColorFrom;
	int groundHorizonColorTo;
	int skyHorizonColorFrom;
	int skyHorizonColorTo;

	/**
	 * Waypoint marker radius in pixels. CompassBigView.initialise sets it to 7 × onePix, truncated
	 * because the field is an int, and onTouch uses three times this radius as the hit area around
	 * the marker.
	 */
	int wpRadius = 10;
	float pitch = 0, roll;
	
	/**
	 * north is the angle currently drawn and moves in animation steps, kept in [0, 360). northTrg
	 * is the whole-degree target that setTrueNorth or car-mode setLocation sets.
	 */
	private float north = 0;
	private float northTrg = 0;
	private int angle = 0;
	/**
	 * Whole degrees, floored in setDeclination, so -3.2 becomes -4. It turns the magnetic north
	 * arrow and its label relative to true north.
	 */
	private int declination = 0;
	/**
	 * -1 means no bearing is set; otherwise whole degrees. It is restored from preferences in the
	 * constructor, set by a touch inside the inner ring or by the waypoint logic, and reset to -1
	 * by a long click.
	 */
	private int bearing = -1;
	/**
	 * Set by CompassBigView.initialise to radius4, the inner radius of the magnetic north ring,
	 * before the MIL style enlarges radius4. Presses closer to the view centre than this set or
	 * clear the bearing.
	 */
	private int radiusTouch;
	private int textHeight;
	/**
	 * Fraction of a full turn, from 0 to 1, that InfoRing.draw fills as an arc; 0.001 or less
	 * draws nothing.
	 */
	private float infoSizeRelative = 0;
	
	/**
	 * True while a doScaleRotate chain is posted. beginRotate posts only when it flips this from
	 * false, so repeated heading updates never start a second chain.
	 */
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	private Handler mScaleHandler = new Handler();
	/**
	 * One animation tick. It moves north part of the way to northTrg along the shorter way round
	 * the circle, re-posts itself after animPeriod ms until the whole degrees match, and
	 * invalidates every time. It stops without moving while onPause is true.
	 */
	private Runnable doScaleRotate = new Runnable() {

		@Override
		public void run() {
			// Whole degrees are compared, so the chain stops once both floor to the same value
			// even if fractions differ; north = 44.9 and target 44 stop without a step.
			if (Math.floor(north) != Math.floor(northTrg)
					&& !onPause) {
				// When the remaining gap is within one pixel step, north snaps to the target and
				// the chain ends instead of overshooting.
				float trgDist = northTrg - north;
				if (Math.toRadians(Math.abs(trgDist)) <= defArrowRadStep ) {
					north = northTrg;
					mScaleHandler.removeCallbacks(this);
					animationRuns.set(false);

				} else {
				
					// dir picks the shorter direction. From north 350 to target 10, trgDist is
					// -340; its size is not below 180, so dir stays +1 and north climbs through
					// 360. From 10 to 350, trgDist is 340 > 180 with the target larger, so dir
					// becomes -1.
					int dir = 1;

					// real direction in full circle
					if (northTrg > north && trgDist > 180)
						dir = -1;
					if (northTrg < north && (Math.abs(trgDist) < 180))
						dir = -1;
					
					// abs distance to destination
					if (Math.abs(trgDist) > 180) {
						// Converts the raw difference to the shorter arc: 340 becomes 20, and -100
						// becomes 100.
						trgDist = 360f - Math.abs(trgDist);
					} else {
						trgDist = Math.abs(trgDist);
					}
													
					// apply rotate
					float step = (float) Math.toDegrees(defArrowRadStep);
					// Eases in: a gap over 3° moves a third of itself, so 20° moves 6.67°, then
					// 4.44°, and so on. Smaller gaps move by the fixed one-pixel step until the
					// snap test ends the chain.
					if (trgDist > 3) step = trgDist / 3f;  
					north = north + step * dir;
					// Wraps north back into [0, 360) after stepping across 0 or 360.
					if (north >= 360)
						north -= 360f;
					if (north < 0)
						north += 360;
					// Re-posts on the same Handler, so ticks run on the thread that created the
					// view, every animPeriod ms.
					mScaleHandler.postDelayed(this, animPeriod);
				}
			} else {
				// Clears the flag under the same lock object so a beginRotate arriving now can
				// post a fresh chain.
				synchronized (animationRuns) {
					mScaleHandler.removeCallbacks(this);
					animationRuns.set(false);
				}
			}
			
			// Invalidates after every tick, including the one that stops the chain, so the last
			// value is drawn.
			invalidate();
		}
	};
	
	private String locationAddress = "";
	Paint histoPaint = new Paint();
	Histogram histogram;
	/**
	 * Kept in ascending bearing order by addBearingPoint.
	 */
	private ArrayList<BearingPointInfo> mBearingPoints = new ArrayList<BearingPointInfo>();
	/**
	 * Starts paused: the runnable leaves north unchanged until setPause(false) is called, so
	 * headings set before then only change northTrg.
	 */
	private boolean onPause = true;
	
	//class for polar bearing point coordinates
	public class BearingPointInfo {
		public float bearing;
		public int x, y;
	}

	/**
	 * Milliseconds between animation ticks.
	 */
	private static long animPeriod = 100;

	/**
	 * Loads strings, preferences and colors through initCompassView. Geometry and bitmaps are not
	 * built here; setViewDimensions must supply sizes before drawing.
	 */
	public CompassScaleView(Context context) {
		super(context);
		mContext = context;

		initCompassView(context);

		SharedPreferences mySharedPreferences = context.getSharedPreferences("UlysseCompassPref", context.MODE_PRIVATE);
		// load last bearing
		if (mySharedPreferences != null) {
			// Restores the last bearing from the private UlysseCompassPref file, which onTouch and
			// onLongClick write; -1 when nothing was saved.
			bearing = mySharedPreferences.getInt("CompassBearing", -1);

		}
		
		setOnTouchListener(this);
		setOnLongClickListener(this);
	}
	
	/**
	 * Reads labels and unit strings, then the view preferences, and only then colors, because
	 * initColors branches on dayMode, visStyle and nightColors. A stored style, color or unit
	 * value that is not a number makes Integer.parseInt throw here.
	 */
	protected void initCompassView(Context context) {
		Resources r = getResources();
		strMagNorth = r.getString(R.string.mag_north_label);
		strTrueNorth = r.getString(R.string.true_north_label);
		strBearing = r.getString(R.string.bearing_label);
		strScaleInfo = r.getString(R.string.compass_scale_info);
		
		strUnitMeters = r.getString(R.string.info_unit_meter);
		strUnitKilometers = r.getString(R.string.info_unit_km);
		strUnitFeet = r.getString(R.string.info_unit_feet);
		strUnitMile = r.getString(R.string.info_unit_mile);
		strUnitYard = r.getString(R.string.info_unit_yard);

		strUnitMetersSpeed = r.getString(R.string.info_unit_speed_meter);
		strUnitMileSpeed = r.getString(R.string.info_unit_speed_mile);
		strUnitKnotsSpeed = r.getString(R.string.info_unit_speed_knots);
		
		strMils = r.getString(R.string.head_unit_mil);
		strThousands = r.getString(R.string.head_unit_thousands);
		strNorth = r.getString(R.string.compass_north);
		strTrue = r.getString(R.string.compass_true);
		strMagnetic = r.getString(R.string.compass_magnetic);
		strHeading = r.getString(R.string.compass_heading);
		strOrientation = r.getString(R.string.compass_orientation);
		
		// May be null when the service is unavailable; onLongClick checks before vibrating.
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// load preference
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);

		}
		onePix = r.getDimension(R.dimen.one_pixel);
		circlePaint.setStrokeWidth(onePix);
		circlePaint.setStyle(Paint.Style.STROKE);
		initColors(r);

		// primary text
		textPaint.setFakeBoldText(true);
		textPaint.setSubpixelText(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Width of "yY" at the paint's default size, used as an estimate of text height for
		// drawBigView's ring width.
		textHeight = (int) textPaint.measureText("yY");
		
		markerPaint.setAlpha(200);
		markerPaint.setStrokeWidth(2);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setShadowLayer(2, 1, 1, clrShadow);

		ringEdgePaint.setStrokeWidth(2);
		ringEdgePaint.setStyle(Paint.Style.STROKE);
		
	}
	
	/**
	 * Fills the color fields for the day or night palette. The MIL style then overrides the north
	 * arrow fill, ring edge and active bearing colors, and in night mode the green night palette
	 * overrides the edge and bearing again. When a field is assigned twice in a branch, the later
	 * assignment is the one used.
	 */
	private void initColors(Resources r) {
		if (dayMode) {
			clrCompassRingEdge = r.getColor(R.color.compass_ring_edge);
			clrCompassRingTop = r.getColor(R.color.compass_ring_top);
			clrCompassRingBottom = r.getColor(R.color.compass_ring_bottom);
			
			clrTrueArrowEdge = r.getColor(R.color.true_arrow_edge);
			clrTrueArrowFill = r.getColor(R.color.true_arrow_fill);
			
			clrNorthArrowEdge = r.getColor(R.color.north_arrow_edge);
			clrNorthArrowFill = r.getColor(R.color.north_arrow_fill);
			
			clrNorthRingEdge = r.getColor(R.color.compass_north_edge);
			clrNorthRingTop = r.getColor(R.color.compass_north_top);
			clrNorthRingBottom = r.getColor(R.color.compass_north_bottom);
			
			clrBackRingTop = r.getColor(R.color.compass_small_inner_top);
			clrBackRingBottom = r.getColor(R.color.compass_small_inner_bottom);
					
			clrText = r.getColor(R.color.waypoint_text);
			clrActiveBearing = r.getColor(R.color.compass_active_bearing);
			clrShadow = r.getColor(R.color.shadow_color);
		
			clrSmallReticle = r.getColor(R.color.compass_small_reticle);
			
			clrScaleMarks = r.getColor(R.color.compass_scale_marks);
			clrTrueNorth = r.getColor(R.color.compass_true_north);
			clrBearingArrow = r.getColor(R.color.compass_bearing_arrow);
			
			clrRingEdge = r.getColor(R.color.compass_small_ring_edge);
			clrRingTop = r.getColor(R.color.compass_small_ring_top);
			clrRingBottom = r.getColor(R.color.compass_small_ring_bottom);
			clrInnerTop = r.getColor(R.color.compass_small_inner_top);
			clrInnerBottom = r.getColor(R.color.compass_small_inner_bottom);
			
			clrText = r.getColor(R.color.compass_small_text);
			clrReticle = r.getColor(R.color.compass_small_reticle);


			// Day MIL overrides are applied after the base day colors so they replace them.
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				clrNorthArrowFill = r.getColor(R.color.north_arrow_fill_mil);
				clrCompassRingEdge = r.getColor(R.color.compass_ring_edge_mil);
				clrActiveBearing = r.getColor(R.color.compass_active_bearing_mil);
			}
		} else {
			clrCompassRingEdge = r.getColor(R.color.compass_ring_edge_night);
			clrCompassRingTop = r.getColor(R.color.compass_ring_top_night);
			clrCompassRingBottom = r.getColor(R.color.compass_ring_bottom_night);
			
			clrTrueArrowEdge = r.getColor(R.color.true_arrow_edge_night);
			clrTrueArrowFill = r.getColor(R.color.true_arrow_fill_night);
			
			clrNorthArrowEdge = r.getColor(R.color.north_arrow_edge_night);
			clrNorthArrowFill = r.getColor(R.color.north_arrow_fill_night);
			
			clrNorthRingEdge = r.getColor(R.color.compass_north_edge_night);
			clrNorthRingTop = r.getColor(R.color.compass_north_top_night);
			clrNorthRingBottom = r.getColor(R.color.compass_north_bottom_night);
			
			clrBackRingTop = r.getColor(R.color.compass_small_inner_top_night);
			clrBackRingBottom = r.getColor(R.color.compass_small_inner_bottom_night);
					
			clrActiveBearing = r.getColor(R.color.compass_active_bearing_night);
			clrShadow = r.getColor(R.color.shadow_color);
			
			clrSmallReticle = r.getColor(R.color.compass_small_reticle_night);

			clrScaleMarks = r.getColor(R.color.compass_scale_marks_night);
			clrTrueNorth = r.getColor(R.color.compass_true_north_night);
			clrBearingArrow = r.getColor(R.color.compass_bearing_arrow_night);
			
			clrRingEdge = r.getColor(R.color.compass_small_ring_edge_night);
			clrRingTop = r.getColor(R.color.compass_small_ring_top_night);
			clrRingBottom = r.getColor(R.color.compass_small_ring_bottom_night);
			clrInnerTop = r.getColor(R.color.compass_small_inner_top_night);
			clrInnerBottom = r.getColor(R.color.compass_small_inner_bottom_night);

			clrText = r.getColor(R.color.compass_small_text_night);
			clrReticle = r.getColor(R.color.compass_small_reticle_night);
					
			// Night MIL overrides come first, and the green variant replaces two of them only when
			// nightColors selects it.
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				clrNorthArrowFill = r.getColor(R.color.north_arrow_fill_mil);
				clrCompassRingEdge = r.getColor(R.color.compass_ring_edge_mil_night);
				clrActiveBearing = r.getColor(R.color.compass_active_bearing_mil_night);
				
				// night vision green
				if (nightColors == Preferences.VIS_STYLE_NIGHT_GREEN) {
					clrCompassRingEdge = r.getColor(R.color.compass_ring_edge_mil_night_green);
					clrActiveBearing = r.getColor(R.color.compass_active_bearing_mil_night_green);
				}
				// In night MIL, small-view text uses the ring edge color so labels match the
				// chosen night palette.
				clrText = clrCompassRingEdge;
			}
		}
		// Applied after both branches so ringEdgePaint gets the final, possibly overridden, edge
		// color.
		textPaint.setColor(r.getColor(R.color.text_color));
		markerPaint.setColor(r.getColor(R.color.marker_color));
		ringEdgePaint.setColor(clrCompassRingEdge);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the spec sizes whatever their mode; a size of 0 falls back to 320 × 480 so the
		// dial never measures to zero.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		if (w == 0)
			w = 320;
		if (h == 0)
			h = 480;

		setMeasuredDimension(w, h);
	}

	/**
	 * Set by setBigView and setSmallView. The first onDraw after a layout switch is skipped while
	 * an attached animation has not started, so the new layout does not show before the transition
	 * begins.
	 */
	private boolean lockDraw = false;
	private Vibrator vibrator;
	
	public void setBigView() {
		lockDraw = true;
		viewType = VIEW_TYPE_BIG;
	}
	
	public void setSmallView() {
		lockDraw = true;
		viewType = VIEW_TYPE_SMALL;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// skip first drawing on new view
		if (lockDraw) {
			lockDraw = false;
			// The skip applies only when an animation is attached and not yet started; otherwise
			// drawing goes ahead on the same frame.
			Animation anim = getAnimation();
			if (anim != null) {
				if (!anim.hasStarted())
					return;
			}
		}
		
		// The big layout is drawn here from the measured size; the small layout places itself from
		// widthSmall and heightSmall.
		switch (viewType) {
			case VIEW_TYPE_BIG:
				drawBigView(canvas);
				break;
			case VIEW_TYPE_SMALL:
			default:	
				compassSmall.draw(canvas);
				break;
		}
	}

	/**
	 * Fits the dial to the largest centred square in the measured size. For 480 × 600, px = 240,
	 * py = 300 and radius = 238, so r spans (2, 62) to (478, 538). The insert angle of 355 is
	 * passed as a constant.
	 */
	private void drawBigView(Canvas canvas) {
		float ringWidth = textHeight + 4;
		int height = this.getMeasuredHeight();
		int width = this.getMeasuredWidth();
		int px = width / 2;
		int py = height / 2;
		
		Point center = new Point(px, py);
		int radius = Math.min(px, py) - 2;
		
		RectF boundingBox = new RectF(center.x - radius, center.y - radius,
				center.x + radius, center.y + radius);

		RectF innerBoundingBox = new RectF(center.x - radius + ringWidth,
				center.y - radius + ringWidth,
				center.x + radius - ringWidth,
				center.y + radius - ringWidth);

		Rect r = new Rect((int)boundingBox.left, (int)boundingBox.top,
				(int)boundingBox.right, (int)boundingBox.bottom);
		// The bitmap, arrows and labels follow north, the animated angle, rather than the target.
		compassBig.draw(canvas, r, north, 355f);
		infoRing.draw(canvas, r, infoSizeRelative);
		
		// The histogram, when attached, is drawn at a fixed point near the bottom-left corner, 25
		// px above the bottom edge.
		if (histogram != null)
			histogram.draw(canvas, new Point(5, height - 25), histoPaint);

	}

	public void setInforingRelative(float value) {
		infoSizeRelative = value;
	}

	/**
	 * Floored, so negative values move away from zero: -0.5 becomes -1.
	 */
	public void setDeclination(float val) {
		declination = (int)Math.floor(val);
	}
	
	/**
	 * Ignored while car mode is active, because the GPS course from setLocation drives the dial
	 * then. The value is floored and wrapped once, so -10.5 becomes -11 and then 349; the single
	 * wrap assumes input above -360.
	 */
	public void setTrueNorth(float _angle) {
		// if CarMode active, do not rotate
		if (isCarModeActive()) 
			return;

		// set source and target angles
		angle = (int)Math.floor(_angle);
		northTrg = (int)Math.floor(angle);
		
		if (northTrg < 0)
			northTrg += 360;

		// start rotation when target differs
		if (Math.floor(northTrg) != Math.floor(north))
			beginRotate();
	}
	
	/**
	 * Floors to whole degrees. Nothing is saved or redrawn here; the value shows on the next draw.
	 */
	public void setTargetBearing(float _bearing) {
		bearing = (int)Math.floor(_bearing);
	}
	
	public float getBearing() {
		return bearing;
	}
	

	/**
	 * Returns the animated, displayed angle, which can lag the last heading that was set.
	 */
	public float getCompassBearing() {
		return north;
	}

	/**
	 * Synchronized, and getAndSet makes only the caller that flips the flag post. removeCallbacks
	 * before posting makes sure no earlier copy stays queued.
	 */
	private synchronized void beginRotate() {
	    if (!animationRuns.getAndSet(true)) {
	    	mScaleHandler.removeCallbacks(doScaleRotate);
	    	mScaleHandler.postDelayed(doScaleRotate, 0);
	    }
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getRoll() {
		return roll;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	/**
	 * Newlines become ", " so a multi-line address fits one line; a null address makes replace
	 * throw.
	 */
	public void setLocationAddress(String address) {
		locationAddress = address.replace("\n", ", ");
	}
	
	/**
	 * Must be called before drawing, since onDraw blits bitmaps created here. Nulling the big
	 * bitmap makes initialise allocate one at the new size, and resetting curVisStyle forces
	 * initGraphics to rebuild even when the style is unchanged.
	 */
	public void setViewDimensions(int _widthBig, int _heightBig,
			int _widthSmall, int _heightSmall) {
		widthBig = _widthBig;
		heightBig = _heightBig;
		widthSmall = _widthSmall;
		heightSmall = _heightSmall;
		
		compassBig.mImage = null; // made anew for the new sizes
		curVisStyle = Preferences.VIS_STYLE_UNDEFINED; // initiate grafics
		initGraphics();
	}

	/**
	 * Style and night palette the graphics were last built with; UNDEFINED and -1 make the first
	 * comparison in initGraphics differ.
	 */
	private int curVisStyle = Preferences.VIS_STYLE_UNDEFINED; // try to catch color change
	private int nightColors = Preferences.VIS_STYLE_NIGHT_ORANGE; // color set in night mode (0 - warm, 1 - night vision green)
	private int curNightColors = -1;

	private int headingUnits = Preferences.VIS_HEADING_DEGREE;

	private boolean dayMode = true;
	
	/**
	 * Rebuilds all three renderers only when style or night palette changed since the last build;
	 * callers force a rebuild by setting curVisStyle to UNDEFINED. For widthBig 400 and heightBig
	 * 500, radius is 198 and the rect spans (2, 52) to (398, 448). The small view gets its whole
	 * rect.
	 */
	private void initGraphics() {
		if (curVisStyle != visStyle || curNightColors != nightColors) {
			curVisStyle = visStyle;
			curNightColors = nightColors;
			
			int px = widthBig / 2;
			int py = heightBig / 2;
			int radius = Math.min(px, py) - 2;
			Rect rc = new Rect(px - radius, py - radius, px + radius, py + radius);
			Resources r = getResources();

			compassBig.initialise(rc, r);
			infoRing.initialise(rc, r);
			
			px = widthSmall / 2;
			py = heightSmall / 2;
			rc.set(0, 0, widthSmall, heightSmall);
			compassSmall.initialise(rc, r);
		}
	}

	/**
	 * Attaches a histogram and sets up the yellow one-pixel stroke paint it is drawn with.
	 */
	void SetHistogram(Histogram _histogram) {
		// join histogram
		histoPaint.setColor(Color.YELLOW);
		histoPaint.setStrokeWidth(1);
		histoPaint.setStyle(Paint.Style.STROKE);
		histogram = _histogram;
	}
	
	/**
	 * Inserts before the first entry whose bearing is equal or greater, so the list stays
	 * ascending and a duplicate goes ahead of its equals: adding 90 to [10, 90, 200] gives [10, 90
	 * (new), 90, 200]. A value above all others is appended.
	 */
	public void addBearingPoint(int index, float _bearing) {
		boolean bInserted = false;
		BearingPointInfo bpNew = new BearingPointInfo();
		bpNew.bearing = _bearing;
		bpNew.x = -1;
		bpNew.y = -1;
		for (int i = 0; i < mBearingPoints.size(); ++i) {
			BearingPointInfo bp = mBearingPoints.get(i);
			if (bp.bearing >= _bearing) {
				mBearingPoints.add(i, bpNew);
				bInserted = true;
				break;
			}
		}
		if (!bInserted) {
			mBearingPoints.add(bpNew);
		}
	}
	
	/**
	 * Pausing clears the running flag; a tick still queued sees onPause and exits without moving.
	 * Resuming does not restart the animation; the next heading update does.
	 */
	public void setPause(boolean value) {
		onPause = value;
		// stop animation
		if (value) {
			animationRuns.getAndSet(false);
		}
	}
	
	/**
	 * On a press in the big layout, the distance from the view centre decides the action. Inside
	 * radiusTouch the bearing becomes the current floored heading, bearing-to-waypoint is switched
	 * off, and both are saved. Otherwise, with an active waypoint, a press within 3 × wpRadius of
	 * the last drawn marker sets waypointTouched. The small layout gives haptic feedback on every
	 * press.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (viewType == VIEW_TYPE_BIG) {
				waypointTouched = false;
				// Offsets from the view centre; the result is kept in lastTouchRadius for
				// onLongClick, which has no touch position of its own.
				float x = event.getX() - getMeasuredWidth() / 2;
				float y = event.getY() - getMeasuredHeight() / 2;
				lastTouchRadius = (float) Math.sqrt(x * x + y * y);
				if (lastTouchRadius < radiusTouch) {
					// Haptic feedback only when no bearing was set before, so moving an existing
					// bearing is silent.
					if (bearing == -1)
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					bearing = (int)Math.floor(north);
					bearingToWaypoint = false;
					saveBearing2WpState();
					
					// save last bearing
					SharedPreferences mySharedPreferences = mContext.getSharedPreferences("UlysseCompassPref",
							mContext.MODE_PRIVATE);
					if (mySharedPreferences != null) {
						Editor edit = mySharedPreferences.edit();
						edit.putInt("CompassBearing", bearing);
						edit.commit();
					}
					invalidate();
				} else if (mWaypoint.active) {
					// lastWpPoints holds the marker centre in view coordinates as mapped in the
					// last drawWaypoint.
					float x1 = event.getX() - lastWpPoints[0];
					float y1 = event.getY() - lastWpPoints[1];
					float rad = (float)Math.sqrt(x1 * x1 + y1 * y1);
					if (rad < wpRadius * 3) {
						waypointTouched = true;
					}
					
				}
			} else {
				// In the small layout a press only gives feedback; the caller handles any layout
				// switch.
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}

		// Returns false so the view's own click and long-click handling still runs after this
		// listener.
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	protected float[] wpPoints = new float[2];
	protected float[] lastWpPoints = new float[2];
	private float lastTouchRadius = 0;   // for long click detection
	private CompassInfoView infoView = null;
	
	public void setInfoView(CompassInfoView view) {
		infoView = view;
	}
	
	public boolean waypointTouched = false;


	/**
	 * Uses the radius of the preceding press. A long press inside the inner ring first sets the
	 * bearing through onTouch and then clears it here to -1, saved to the same preference key.
	 */
	@Override
	public boolean onLongClick(View arg0) {
		if (viewType == VIEW_TYPE_BIG) {
			if (lastTouchRadius < radiusTouch) {
				if (vibrator != null)
					vibrator.vibrate(20);

				bearing = -1;
				
				// save last bearing
				SharedPreferences mySharedPreferences = mContext.getSharedPreferences("UlysseCompassPref",
						mContext.MODE_PRIVATE);
				if (mySharedPreferences != null) {
					Editor edit = mySharedPreferences.edit();
					edit.putInt("CompassBearing", bearing);
					edit.commit();
				}
				invalidate();
			}
		}
		
		return false;
	}
	
	
	/*****************************************/
	/******* Waypoint based functions ********/
	/*****************************************/
	
	private Waypoint mWaypoint = new Waypoint();
	
	// UNITS

	/** speed */
	protected String strUnitMetersSpeed = "km/h";
	protected String strUnitMileSpeed = "mph";
	protected String strUnitKnotsSpeed = "knt";

	
	// units
	protected String strUnitMeters = "m";
	protected String strUnitKilometers = "km";

	/** feet */
	protected String strUnitFeet = "ft";

	/** miles */
	protected String strUnitMile = "mi";

	/** yards */
	protected String strUnitYard = "yd";
	
	/**
	 * Current units, set by onUpdatePreferences; the imperial choice pairs feet with the
	 * mile-based speed unit.
	 */
	protected String sLengthUnit = "m";
	protected String sSpeedUnit = "km/h";

	/**
	 * Static, so every instance sees the last value read by onUpdatePreferences.
	 */
	private static boolean useMeter = true;

	/**
	 * Reloads the waypoint and the bearing-to-waypoint flag from the default preferences, and
	 * recomputes waypoint bearing and distance only when the waypoint is active.
	 */
	public void onUpdateParameters() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			mWaypoint.fromPreference(mySharedPreferences);
			bearingToWaypoint = mySharedPreferences.getBoolean("PREF_COMPASS_BEAR2WP", false);
			if (mWaypoint.active) {
				processWaypoint();
			}
		}
	}
	
	/**
	 * Day mode or 3D changes invalidate the graphics cache directly, while style and night palette
	 * changes are caught by initGraphics' own comparison. Colors are set before initGraphics
	 * because the renderers read the color fields while building bitmaps.
	 */
	public void onUpdatePreferences() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			
			boolean old = dayMode;
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			if (old != dayMode)
				curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
			boolean old3D = m3D;
			m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);
			if (old3D != m3D)
				curVisStyle = Preferences.VIS_STYLE_UNDEFINED;

			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			headingUnits = Integer.parseInt(mySharedPreferences.getString("PREF_HEADING_UNITS", "0"));
			
			// Chooses length and speed units together: meters with metric speed, or feet with
			// mile-based speed.
			useMeter = mySharedPreferences.getBoolean("PREF_USE_METERS", true);
			if (useMeter) {
				sLengthUnit = strUnitMeters;
				sSpeedUnit = strUnitMetersSpeed;
			} else {
				sLengthUnit = strUnitFeet;
				sSpeedUnit = strUnitMileSpeed;
			}
			
			// Waypoint values are refreshed before the rebuild so the next draw uses the new
			// units.
			onUpdateParameters();
			
			initColors(getResources());
			initGraphics();
			invalidate();
		}
	}
	
	/**
	 * Needs a real location: mLocation keeps the provider "none" until setLocation copies one in.
	 * With an active waypoint it computes bearing and distance, optionally makes the bearing
	 * follow the waypoint, formats the distance and reports to infoView. Otherwise it clears the
	 * waypoint values and reports none.
	 */
	private void processWaypoint() {
		if (!mLocation.getProvider().equalsIgnoreCase("none")
				&& mWaypoint != null &&  mWaypoint.active) {
			wpBearing = mLocation.bearingTo(mWaypoint.location);
			// Location.bearingTo returns -180 to 180 degrees; adding 360 to negatives gives [0,
			// 360).
			if (wpBearing < 0) {
				wpBearing += 360;
			}
			// With bearing-to-waypoint on, the bearing follows the waypoint on every location
			// update.
			if (bearingToWaypoint)
				bearing = (int)Math.floor(wpBearing);
			
			wpDistance = mLocation.distanceTo(mWaypoint.location);
			sBearing = String.valueOf((int) Math.floor(wpBearing)) + "\u00B0";
			
			// The 1199 threshold is in meters for both unit systems. Metric: 1500 m gives "1.50km"
			// and 850.7 m gives "850m". Imperial: 1500 m gives "0.93mi" and 1000 m gives "3281ft".
			// String.format uses the default locale's decimal separator.
			if (useMeter) {
				if (wpDistance > 1199) {
					sDistance = String.format("%.2f%s", 0.001 * wpDistance, strUnitKilometers);
				} else {
					sDistance = String.valueOf((int) Math.floor(wpDistance)) + strUnitMeters;
				}
			} else {
				if (wpDistance > 1199) {
					sDistance = String.format("%.2f%s", 0.000621 * wpDistance, strUnitMile);
				} else {
					sDistance = String.valueOf((int) Math.floor(3.281 * wpDistance)) + strUnitFeet;
				}
			}
			
			// set bearing info
			if (infoView != null) {
				// Passes the waypoint's time as epoch milliseconds.
				infoView.setWpParams(true, wpBearing, wpDistance, mWaypoint.getTime().getTime());
			}
			
		} else {
			// Clears the follow flag in memory only; the saved preference keeps its value until
			// saveBearing2WpState runs.
			bearingToWaypoint = false;
			wpBearing = -1;
			wpDistance = 0;
			sDistance = "";
			// reset bearing info
			if (infoView != null) {
				infoView.setWpParams(false, wpBearing, wpDistance, 0);
			}
		}
	}

	private float wpBearing = -1;
	private float wpDistance = 0;
	private String sDistance = "";
	private String sBearing = "";
	private boolean bearingToWaypoint = false;

	private int visStyle = Preferences.VIS_STYLE_NORMAL;
	
	/**
	 * Copies the fix into mLocation. In car mode the fix's course drives the heading target,
	 * replacing sensor input, which setTrueNorth ignores in that mode. Waypoint values are then
	 * recomputed and the view redrawn.
	 */
	public void setLocation(Location loc) {
		mLocation.set(loc);
		
		if (isCarModeActive()) {
			angle = (int)Math.floor(loc.getBearing())  ;
			northTrg = (int)Math.floor(angle);
			
			if (northTrg < 0)
				northTrg += 360;

			// start rotation when target differs
			if (Math.floor(northTrg) != Math.floor(north))
				beginRotate();
		} 
		
		processWaypoint();
		invalidate();
	}
	
	private boolean carMode = false;
	private int deviceOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
	private int nAccuracy = 0;
	
	/**
	 * Car mode needs the flag, a parent, and the parent being in its speed view; if any is
	 * missing, the sensor heading drives the dial.
	 */
	private boolean isCarModeActive() {
		return carMode && mParent != null && mParent.isSpeedView();
	}

	/**
	 * Copies into the existing waypoint when there is one, so later changes to wp do not affect
	 * it, then recomputes and redraws.
	 */
	public void setWaypoint(Waypoint wp) {
		
		// create waypoint if missing
		if (mWaypoint == null) {
			mWaypoint = new Waypoint(wp);
		} else { 
			mWaypoint.set(wp);
		}

		processWaypoint();
		invalidate();
	}
	
	public boolean isBearingSetToWaypoint() {
		return bearingToWaypoint;		
	}
	
	/**
	 * Points the bearing at the last computed waypoint bearing. With no waypoint wpBearing is -1,
	 * which floors to -1 and so clears the bearing. The flag is saved to the default preferences,
	 * which onUpdateParameters reads back.
	 */
	public void setBearingToWaypoint() {
		bearing = (int)Math.floor(wpBearing);
		bearingToWaypoint = true;
		saveBearing2WpState();
		invalidate();
	}
	
	private void saveBearing2WpState() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			Editor edit = mySharedPreferences.edit();
			edit.putBoolean("PREF_COMPASS_BEAR2WP", bearingToWaypoint);
			edit.commit();
		}
	}
	
	/**
	 * Declared in clockwise order from north, so the ordinal is the 22.5° sector index.
	 */
	private enum CompassDirection {
		N, NNE, NE, ENE, E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW
	}

	private enum CompassDirectionSmall {
		N, E, S, W
	}
	
	
	
	/**
	 * Adds half a sector so each name is centred on its direction. north = 30 gives 41.25 / 22.5 =
	 * 1.83, so NNE. north = 355 gives 366.25, which is reset to 0, so N. This relies on north
	 * staying in [0, 360) so the index is 0..15.
	 */
	private String getHeadingDirectionString() {
		 float tnorth = north + 11.25f;
		 if (tnorth >= 360)	tnorth = 0;
		 CompassDirection cd = CompassDirection.values()[(int) (tnorth / 22.5f)];
	     return cd.toString();
		
	}
	
	/**
	 * Converts degrees to the chosen unit, truncating. 90° gives 1600 in mils and 1500 in
	 * thousandths, and a full 360° maps to 6400 and 6000. Degrees are floored.
	 */
	private String getHeadingString(float angle) {
		String s;
		switch (headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				s = String.valueOf((int)(angle * 17.7777778));
				break;
			case Preferences.VIS_HEADING_THOUSANDS:
				s = String.valueOf((int)(angle * 16.6666667));
				break;
			default:
				s = String.valueOf((int)Math.floor(angle));
				break;
		}
		return s;
	}
	
	/**
	 * In degree mode this returns the degree-sign literal, and both drawValue methods compare unit
	 * against that same literal by identity to decide whether to raise it.
	 */
	private String getHeadingUnits() {
		String s;
		switch (headingUnits) {
			case Preferences.VIS_HEADING_MILS:
				s = strMils;
				break;
			case Preferences.VIS_HEADING_THOUSANDS:
				s = strThousands;
				break;
			default:
				s = "\u00B0";
				break;
		}
		return s;
	}

	public void setCarMode(boolean val) {
		carMode = val;
	}
	
	public void setDeviceOrientation(int n) {
		deviceOrientation = n;
	}
	
	/**
	 * Redraws only when the value changes.
	 */
	public void setAccuracy(int newAccuracy) {
		boolean update = false;
		if (nAccuracy != newAccuracy)
			update = true;
		nAccuracy = newAccuracy;
		if (update)
			invalidate();
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//                               new graphics                                    //
	///////////////////////////////////////////////////////////////////////////////////
	
	private Location mLocation = new Location("none");

	/**
	 * Renders the large dial. initialise draws the static rings, scale marks and labels into
	 * mImage once, and prepares arrow, bearing-pointer and waypoint paths around the origin. draw
	 * blits the bitmap and each frame places those paths with rotation matrices built from the
	 * heading, declination and bearing. Sizes are defined in design units, 215 across, and scaled
	 * to the big view.
	 */
	class CompassBigView {
		
		private Typeface mFace;

		float radiusExternalBig, radiusInternalBig;
		String scaleInfoText;
		String waypointInfoText;
		int textHeight;

		Path pathTrueArrow = new Path();
		Path pathNorthArrow = new Path();
		Path pathRingGap = new Path();
		Path pathRingGapLines = new Path();

		Path pathBearer = new Path();
		Path pathWaypoint = new Path();
		Path pathWaypointDist = new Path();
		Path pathTrueNorth = new Path();
		Path pathMagNorth = new Path();

		Path pathRing2 = new Path();
		Path pathNorthArrow2 = new Path();
		Path pathBearer2 = new Path();
 
		/**
		 * Null means initialise allocates a new bitmap; otherwise it is erased and reused, so it
		 * keeps the size from its first allocation until setViewDimensions nulls it.
		 */
		protected Bitmap mImage = null;
		private float[] hsv = new float[3];

		// original size parameters
		Path pathRing = new Path();
		Path pathRingNorth = new Path();
		
		/**
		 * Design-unit coordinates; leftHalf[1][1] is the vertical anchor that places the arrows
		 * near the top of the dial.
		 */
		float[][] leftHalf = new float[][] {{-9.341F, -107.392F}, {-16.611F, -89.256F}, 
				{-4.9F, 90.369F}, {-4.9F, 107.392F},};
		float[] leftHalfAngles = new float[] {265.029F, 259.457F, 93.104F, 92.613F};
		float[] fullAngles = new float[] {-85.029F, -94.971F, -100.543F, -79.457F};

		/**
		 * Arrow polygon in design units: a triangle with tip at (0, -7.88) and base at y = 7.88,
		 * then a 4-unit-wide shaft down to y = 90. Energy-saving mode uses only the triangle.
		 */
		float[][] arrowDef = new float[][] {{-6.25F, 7.88F}, {0.f, -7.88F}, 
				{6.25F, 7.88F}, {2,7.88F}, {2, 90.f}, {-2, 90.f}, {-2, 7.88F},};
		/**
		 * Inverted triangle, tip pointing down, used for the non-MIL north arrow.
		 */
		float[][] northArrowDef = new float[][] {{-6.25F, -7.88F}, {0.f, 7.88F}, 
				{6.25F, -7.88F},};
		float[][] insertDef = new float[][] {{87.369F, -4.9F}, {110.392F, -4.9F},
				{87.369F, 4.9F}, {110.392F, 4.9F}};
		float[][] insertEdge = new float[][] {{90.369F, -6}, 
				{107.392F, -6}, {90.369F, 6}, {107.392F, 6}};
		
		/**
		 * Design diameters of the outer ring, its inner edge, and the outer and inner edges of the
		 * magnetic north ring. initialise resets them to these values before scaling.
		 */
		public int outerRectSize = 215;
		public int innerRectSize = 181;
		public int outerNorthSize = 170;
		public int innerNorthSize = 137;
		float scale = 1;
		float strokeWidth = 2;
		float shadowRadiusBig = 8;
		float shadowOffsetMax = 4;
		int bigTextSize = 24;
		int midTextSize = 20;
		
		int titleTextSize = 12;
		
		/**
		 * Vertical layout of the heading, bearing and orientation labels, as fractions of radius4;
		 * set in initialise.
		 */
		protected int limbTextY = 0;
		protected int limbTextYStep = 0;
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		/**
		 * Four points of a radial tick at 12 o'clock, rotated about the centre into markPointsT
		 * for each angle.
		 */
		protected float[] markPoints = new float[8];
		protected float[] markPointsT = new float[8];

		/**
		 * Triangle of the bearing pointer around the origin; draw rotates it into place.
		 */
		protected float[] bearerPoints = new float[6];
		protected float[] bearerPointsT = new float[6];

		// work scaled values
		int radius1 = 0;
		int radius2 = 0;
		int radius3 = 0;
		int radius4 = 0;
		
		Point wpMarkerCenter = new Point(288, 85);
		Point wpDistanceCenter = new Point(31, 85);
		Point ptDir = new Point();
		Point ptNorthTrue = new Point();
		Point ptNorthMag = new Point();
		Point ptHeading = new Point();
		Point ptBearing = new Point();

		/**
		 * Recomputes everything from widthBig and heightBig. For 430 × 500, actualSize = 430 and
		 * scale = 2, giving radius1 = 215, radius2 = 181, radius3 = 170 and radius4 = 137. It then
		 * draws the static dial into mImage with one of two styles, MIL or normal, and leaves
		 * titlePaint in a fixed state for draw.
		 */
		public void initialise(Rect rc, Resources r) {
			int px = 0, py = 0;
			
			// scale style
			outerRectSize = 215;
			innerRectSize = 181;
			outerNorthSize = 170;
			innerNorthSize = 137;
			scale = 1;
			strokeWidth = 2;
			shadowRadiusBig = 8;
			shadowOffsetMax = 4;
			bigTextSize = 24;
			midTextSize = 20;
			
			titleTextSize = 12;
			limbTextY = 0;
			limbTextYStep = 0;
			
			wpRadius = 7;
			
			// control sizes in absolute values
			strokeWidth *= onePix;
			shadowRadiusBig *= onePix;
			shadowOffsetMax *= onePix;
			// wpRadius is an int, so the scaled radius is truncated: with onePix 1.5 it becomes
			// 10.
			wpRadius *= onePix;
			
			int actualSize = Math.min(widthBig, heightBig);
			// Scale from design units to pixels, based on the smaller big-view side.
			scale = (float)actualSize / (float)outerRectSize;
			
			scaleInfoText = r.getString(R.string.compass_scale_info);
			waypointInfoText = r.getString(R.string.compass_waypoint_info);
			mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
			textPaint.setTypeface(mFace);

			// text paint preparation
			textPaint.setColor(clrText);
			textPaint.setTextSize(bigTextSize * scale);
			textPaint.setSubpixelText(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textHeight = (int) textPaint.measureText("0");
			
			titleTextSize = r.getDimensionPixelSize(R.dimen.compass_info_title);
			titlePaint.setTextSize(titleTextSize);
			titlePaint.setColor(clrSmallReticle);
			titlePaint.setSubpixelText(true);
			titlePaint.setTextAlign(Paint.Align.CENTER);

			px = actualSize / 2;
			py = actualSize / 2;
			
			// The dial centre inside the bitmap sits two stroke widths beyond the radius, so the
			// outer edge stroke is not clipped at the top and left.
			px += strokeWidth * 2;
			py += strokeWidth * 2;
			
			// scale parameters
			Point center = new Point(0, 0);
			// Pixel radii of the four ring edges; radius4 also sets the touch radius below.
			radius1 = Math.round(outerRectSize * scale / 2f);
			radius2 = Math.round(innerRectSize * scale / 2f);

			radius3 = Math.round(outerNorthSize * scale / 2f);
			radius4 = Math.round(innerNorthSize * scale / 2f);

			// Taken before the MIL style enlarges radius4, so the touch area uses the unscaled
			// inner radius.
			radiusTouch = radius4;
			
			radiusExternalBig = radius1;
			radiusInternalBig = radius3;
			
			RectF boundingBox = new RectF(center.x - radius1, center.y - radius1,
					center.x + radius1, center.y + radius1);
			
			RectF innerBoundingBox = new RectF(center.x - radius2, center.y - radius2,
					center.x + radius2, center.y + radius2);
			
			// text
			int i = (int) (2 * onePix);
			// Label rows start limbTextY above the centre and move down by limbTextYStep. With
			// radius4 = 137: limbTextY = 102, step = 82, and for py = 219 the rows are at 117, 199
			// and 281.
			limbTextY = (int)(radius4 * 0.75);
			int currTextY = py - limbTextY;
			limbTextYStep = (int)(radius4 * 0.6);

			// First used as a pure scale for the arrow paths; later reset to a translation for the
			// rings, so arrow paths must be built before that point.
			mtxRing.reset();
			mtxRing.setScale(scale, scale);

			// pre calculating
			if (mImage == null) {
				// Sized for the ring diameter plus two strokes, the shadow blur radius and the
				// shadow offset, so the drop shadow fits inside.
				mImage = Bitmap.createBitmap(
						(int) (boundingBox.width() + strokeWidth * 2 + shadowRadiusBig + shadowOffsetMax),
						(int) (boundingBox.height() + strokeWidth * 2 + shadowRadiusBig + shadowOffsetMax), bmConfig);
			} else {
				// Clears to transparent so a rebuild does not draw over the previous style.
				mImage.eraseColor(Color.argb(0, 0, 0, 0));
			}

			Canvas canvas = new Canvas(mImage);
			
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				// The MIL style widens the inner ring by 5%; radius4 is an int, so 137 becomes
				// 143.
				radius4 *= 1.05;

				ringEdgePaint.setColor(clrCompassRingEdge);
				ringEdgePaint.setStrokeWidth((int) (2 * onePix));
				ringEdgePaint.setStyle(Paint.Style.STROKE);
				
				pathTrueArrow.reset();
				
				// Energy-saving mode keeps only the arrow's triangle; otherwise the shaft points
				// are added.
				if (energySaving) {
					pathTrueArrow.moveTo(arrowDef[0][0] + center.x, arrowDef[0][1] + center.y);
					pathTrueArrow.lineTo(arrowDef[1][0] + center.x, arrowDef[1][1] + center.y);
					pathTrueArrow.lineTo(arrowDef[2][0] + center.x, arrowDef[2][1] + center.y);
				} else {
					pathTrueArrow.moveTo(arrowDef[0][0] + center.x, arrowDef[0][1] + center.y);
					pathTrueArrow.lineTo(arrowDef[1][0] + center.x, arrowDef[1][1] + center.y);
					pathTrueArrow.lineTo(arrowDef[2][0] + center.x, arrowDef[2][1] + center.y);
					
					pathTrueArrow.lineTo(arrowDef[3][0] + center.x, arrowDef[3][1] + center.y);
					
					pathTrueArrow.lineTo(arrowDef[4][0] + center.x, arrowDef[4][1] + center.y);
					pathTrueArrow.lineTo(arrowDef[5][0] + center.x, arrowDef[5][1] + center.y);
					pathTrueArrow.lineTo(arrowDef[6][0] + center.x, arrowDef[6][1] + center.y);
				}
				
				pathTrueArrow.close();
				// Moves the arrow up by -89.256 - 7.88 + 9 = -88.136 design units, putting its tip
				// at about -96 near the top of the dial, then scales it to pixels.
				pathTrueArrow.offset(0, leftHalf[1][1] - arrowDef[0][1] + 9);
				pathTrueArrow.transform(mtxRing);

				pathNorthArrow.reset();
				
				if (energySaving) {
					pathNorthArrow.moveTo(arrowDef[0][0] + center.x, arrowDef[0][1] + center.y);
					pathNorthArrow.lineTo(arrowDef[1][0] + center.x, arrowDef[1][1] + center.y);
					pathNorthArrow.lineTo(arrowDef[2][0] + center.x, arrowDef[2][1] + center.y);
				} else {
					// dimension
					float yoff = Math.abs(arrowDef[0][1] - arrowDef[1][1]) - 5f; 
					
					pathNorthArrow.moveTo(arrowDef[0][0] + center.x, arrowDef[0][1] + center.y);
					pathNorthArrow.lineTo(arrowDef[1][0] + center.x, arrowDef[1][1] + center.y);
					pathNorthArrow.lineTo(arrowDef[2][0] + center.x, arrowDef[2][1] + center.y);
					pathNorthArrow.lineTo(arrowDef[3][0] + center.x, arrowDef[3][1] + center.y);
					// In the full arrow, the shaft ends are raised by yoff = 15.76 - 5 = 10.76
					// units, shortening the north arrow's shaft relative to the true arrow.
					pathNorthArrow.lineTo(arrowDef[4][0] + center.x, arrowDef[4][1] + center.y - yoff);
					pathNorthArrow.lineTo(arrowDef[5][0] + center.x, arrowDef[5][1] + center.y - yoff);
					pathNorthArrow.lineTo(arrowDef[6][0] + center.x, arrowDef[6][1] + center.y);
				}

				// close and transform northArrow
				pathNorthArrow.close();
				
				// Energy-saving uses the true arrow's offset; the full shape is moved by -89.256 +
				// 7.88 + 3 = -78.376 units.
				if (energySaving) {
					pathNorthArrow.offset(0, leftHalf[1][1] - arrowDef[0][1] + 9);
				} else {
					pathNorthArrow.offset(0, leftHalf[1][1] - northArrowDef[0][1] + 3);
				}
				
				pathNorthArrow.transform(mtxRing);

				// filled background disk
				if (!m3D) {
					// The flat style fills the whole dial black behind everything else.
					ringEdgePaint.setColor(Color.BLACK);
					ringEdgePaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(px, py, radius1, ringEdgePaint);
				}

				// From here mtxRing translates origin-centred paths and shaders to the dial centre
				// in the bitmap.
				mtxRing.reset();
				mtxRing.setTranslate(px, py);
				
				// The 3D ring is drawn as a gradient inner disk, then a band between radius1 and
				// radius4, first as a shadowed black fill and then with a gradient. The inner
				// circle runs opposite to the outer, so it is a hole under the default winding
				// fill.
				if (m3D) {
					LinearGradient outerShader = new LinearGradient(0,
							boundingBox.top, center.x + radius1, boundingBox.bottom, 
							Color.rgb(10, 10, 10), Color.rgb(64, 64, 64), Shader.TileMode.CLAMP);

					LinearGradient innerBackShader = new LinearGradient(0, center.x - radius4, 
							center.x + radius4, center.x + radius4, Color.rgb(80, 80, 80), 
							Color.rgb(10, 10, 10), Shader.TileMode.CLAMP);

					ringPaint.setShader(innerBackShader);
					ringPaint.getShader().setLocalMatrix(mtxRing);
					canvas.drawCircle(px, py, radius4, ringPaint);
					
					// fill the ring
					pathRing.reset();
					pathRing.addCircle(center.x, center.y, radius1, Path.Direction.CW);
					pathRing.addCircle(center.x, center.y, radius4, Path.Direction.CCW);
					pathRing.close();
					pathRing.transform(mtxRing);

					Paint ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					ringShadowPaint.setColor(Color.BLACK);
					ringShadowPaint.setStyle(Paint.Style.FILL);
					ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(196, 0, 0, 0));

					canvas.drawPath(pathRing, ringShadowPaint);
					
					ringPaint.setShader(outerShader);
					ringPaint.getShader().setLocalMatrix(mtxRing);
					canvas.drawPath(pathRing, ringPaint);
				}
				
				// bearing pointer
				ringEdgePaint.setColor(clrCompassRingEdge);
				ringEdgePaint.setStrokeWidth((int) (2 * onePix));
				ringEdgePaint.setStyle(Paint.Style.STROKE);

				// MIL pointer: an open V. Its apex sits 9 strokes inside the outer edge and its
				// ends sit just outside the inner ring, 1.5 arrow half-widths apart, so it points
				// outward at the scale.
				bearerPoints[0] = (-arrowDef[0][0] * scale) * 1.5f;
				bearerPoints[1] = (-radius4 - 2 * strokeWidth);

				bearerPoints[2] = 0;
				bearerPoints[3] = (-radius1 + 9 * strokeWidth);

				bearerPoints[4] = (arrowDef[0][0] * scale) * 1.5f;
				bearerPoints[5] = (-radius4 - 2 * strokeWidth);

				pathBearer.reset();
				pathBearer.moveTo(bearerPoints[0], bearerPoints[1]);
				pathBearer.lineTo(bearerPoints[2], bearerPoints[3]);
				pathBearer.lineTo(bearerPoints[4], bearerPoints[5]);
				
				bearingPaint.setStyle(Paint.Style.FILL);
				bearingPaint.setColor(Color.WHITE);
				bearingPaint.setShadowLayer(5 * onePix, 0, 0, Color.argb(162, 0, 0, 0));
				
				// waypoint path
				pathWaypoint.reset();
				// Marker circle centred on the top of the outer ring; draw rotates it to the
				// waypoint bearing, and wpPoints records its centre for the hit test.
				pathWaypoint.addCircle(0, -radius1, wpRadius, Path.Direction.CW);
				pathWaypoint.close();

				wpPoints[0] = 0;
				wpPoints[1] = -radius1;

				Matrix mtx = new Matrix(); 
				mtx.reset();
				// Turns the label circles 85° counter-clockwise on screen, so text laid along them
				// in drawNorth starts near the top of the dial.
				mtx.setRotate(-85f, 0, 0);
				
				// waypoint just circle
				pathWaypointDist.reset();
				pathWaypointDist.addCircle(0, 0, radius1, Path.Direction.CW);
				pathWaypointDist.close();
				pathWaypointDist.transform(mtx);
				
				// true north label ring
				pathTrueNorth.reset();
				// The true north label runs just outside the inner edge of the outer ring. The
				// magnetic label uses the magnetic ring radius, or the same circle in
				// energy-saving mode.
				pathTrueNorth.addCircle(0, 0, radius2 * 1.02f, Path.Direction.CW);
				pathTrueNorth.close();
				pathTrueNorth.transform(mtx);

				// magnetic north label ring
				pathMagNorth.reset();
				
				if (energySaving) {
					pathMagNorth.addCircle(0, 0, radius2 * 1.02f, Path.Direction.CW);
				} else {
					pathMagNorth.addCircle(0, 0, radius3, Path.Direction.CW);
				}
				pathMagNorth.close();
				pathMagNorth.transform(mtx);

				ringEdgePaint.setColor(clrCompassRingEdge);
				canvas.drawCircle(px, py, radius1, ringEdgePaint);
				if (!m3D) {
					ringEdgePaint.setStrokeWidth(onePix);
					canvas.drawCircle(px, py, radius4, ringEdgePaint);
				}
				
				titlePaint.setColor(clrCompassRingEdge);
				titlePaint.setStyle(Paint.Style.FILL);
				
				// The MIL style places the heading label just inside the inner ring; bearing and
				// orientation follow the shared row spacing.
				ptHeading.x = px;
				ptHeading.y = (int) (py - radius4 + titleTextSize * 1.5f);
				canvas.drawText(strHeading, ptHeading.x, ptHeading.y + 2 * onePix, titlePaint);
				
				currTextY += limbTextYStep;
				ptBearing.x = px;
				ptBearing.y = currTextY;
				canvas.drawText(strBearing, ptBearing.x, ptBearing.y, titlePaint);

				currTextY += limbTextYStep;
				ptDir.x = px;
				ptDir.y = currTextY;
				canvas.drawText(strOrientation, ptDir.x, ptDir.y, titlePaint);
				
				titlePaint.setStyle(Paint.Style.STROKE);
				titlePaint.setStrokeWidth(onePix * 2);
				
				// draw main marks
				titlePaint.setTextScaleX(1);
				titlePaint.setFakeBoldText(true);
				titlePaint.setTextSize(titleTextSize * 1.5f);
				
				// Ticks every 3° just inside the outer edge, with numbers at the four cardinal
				// angles.
				drawMarkPoints(canvas, radius1 - 5 * onePix, 0, 360, px, py, 3, true, titlePaint);
				
				// draw legend
				titlePaint.setTextScaleX(1f);
				titlePaint.setTextSize(titleTextSize);
				
				// Circle at the inner radius, rotated a quarter turn back, so the scale info text
				// starts at the top and runs along the inner edge.
				Path helpRing = new Path();
				helpRing.moveTo(px, radius4 + py);
				helpRing.addCircle(px, py, radius4, Path.Direction.CCW);
				helpRing.close();
				mtx.reset();
				mtx.setRotate(-90, px, py);
				helpRing.transform(mtx);
				
				titlePaint.setStyle(Paint.Style.FILL);
				titlePaint.setTextScaleX(1.1f);
				titlePaint.setFakeBoldText(false);
				titlePaint.setTextSize(titleTextSize - 2 * onePix);
				titlePaint.setAlpha(200);
				// A negative vertical offset of half the text size moves the text off the path
				// line.
				canvas.drawTextOnPath(scaleInfoText, helpRing, 0, -titlePaint.getTextSize() / 2, titlePaint);
				
				// shading overlay of the ring
				if (m3D) {
					// A translucent gradient over the ring shades it after the marks and labels
					// are drawn.
					LinearGradient outerShader = new LinearGradient(0, 
							boundingBox.top, center.x + radius1, boundingBox.bottom, 
							Color.argb(128, 10, 10, 10), Color.argb(0, 64, 64, 64), Shader.TileMode.CLAMP);
					ringPaint.setShader(outerShader);
					ringPaint.getShader().setLocalMatrix(mtxRing);
					canvas.drawPath(pathRing, ringPaint);
				}
				
				titlePaint.setTextScaleX(1);
				titlePaint.setAlpha(255);
				
				// draw legend
				titlePaint.setColor(clrTrueArrowFill);
				
				helpRing.reset();
				helpRing.moveTo(px, radius2 + py);
				helpRing.addCircle(px, py, radius2, Path.Direction.CCW);
				helpRing.close();
				
				// A horizontal offset of a quarter circumference (about 284 px for radius2 = 181)
				// moves the label start a quarter turn along the circle.
				canvas.drawTextOnPath(strTrueNorth, helpRing, 
						(float)(radius2 * Math.PI / 2f), 0, 
						titlePaint);

				helpRing.reset();
				helpRing.moveTo(px, radius3 + py);
				helpRing.addCircle(px, py, radius3, Path.Direction.CCW);
				helpRing.close();
				
				titlePaint.setColor(clrNorthArrowFill);
				canvas.drawTextOnPath(strMagNorth, helpRing, 
						(float)(radius3 * Math.PI / 2f), 
						-titlePaint.getTextSize() * 0.5f, 
						titlePaint);
				
				titlePaint.setAlpha(255);
								
				
			} else {
				// Normal style: gradient fills for the outer ring between radius1 and radius2 and
				// the north ring between radius3 and radius4, with drop shadows, tick scales that
				// leave gaps at north for labels, and a filled bearing triangle.
				LinearGradient outerShader = new LinearGradient(0, boundingBox.top, center.x + radius1, boundingBox.bottom,
						clrCompassRingTop, clrCompassRingBottom, Shader.TileMode.CLAMP);
				ringPaint.setShader(outerShader);
				
				LinearGradient innerShader = new LinearGradient(0, center.x - radius3, 
						center.x + radius3, center.x + radius3,
						clrNorthRingTop, clrNorthRingBottom, Shader.TileMode.CLAMP);
				// A shader's gradient coordinates are fixed at creation; the local matrix set
				// before drawing moves it to the dial centre.
				ringNorthPaint.setShader(innerShader);
				
				LinearGradient innerBackShader = new LinearGradient(0, center.x - radius3, 
						center.x + radius3, center.x + radius3,
						clrBackRingTop, clrBackRingBottom, Shader.TileMode.CLAMP);
				
				// Arrow shadow falls left and down; it is stored on the shared arrowPaint for
				// draw.
				arrowPaint.setShadowLayer(5 * onePix, -2 * onePix, 2 * onePix, Color.argb(162, 0, 0, 0));
				arrowPaint.setStrokeWidth(1 * onePix);
				
				ringEdgePaint.setColor(clrCompassRingEdge);
				ringEdgePaint.setStrokeWidth((int) (2 * onePix));
				ringEdgePaint.setStyle(Paint.Style.STROKE);
	
				// scale parameters
				pathRing.reset();
				pathRing.addCircle(center.x, center.y, radius1, Path.Direction.CW);
				pathRing.addCircle(center.x, center.y, radius2, Path.Direction.CCW);
				pathRing.close();
	
				// waypoint path
				pathWaypoint.reset();
				pathWaypoint.addCircle(0, -radius1, wpRadius, Path.Direction.CW);
				pathWaypoint.close();
	
				wpPoints[0] = 0;
				wpPoints[1] = -radius1;
	
				Matrix mtx = new Matrix(); 
				mtx.reset();
				mtx.setRotate(-85f, 0, 0);
				
				// waypoint just circle
				pathWaypointDist.reset();
				pathWaypointDist.addCircle(0, 0, radius1, Path.Direction.CW);
				pathWaypointDist.close();
				pathWaypointDist.transform(mtx);
				
				
				// true arrow
				pathTrueArrow.reset();
				pathTrueArrow.moveTo(arrowDef[0][0] + center.x, arrowDef[0][1] + center.y);
				pathTrueArrow.lineTo(arrowDef[1][0] + center.x, arrowDef[1][1] + center.y);
				pathTrueArrow.lineTo(arrowDef[2][0] + center.x, arrowDef[2][1] + center.y);
				pathTrueArrow.close();
				// The true arrow is moved up by -97.136 units, so its base sits on the leftHalf
				// anchor at -89.256 and its tip at about -105 near the outer edge.
				pathTrueArrow.offset(0, leftHalf[1][1] - arrowDef[0][1]);
				pathTrueArrow.transform(mtxRing);
	
				// northArrow
				pathNorthArrow.reset();
				pathNorthArrow.moveTo(northArrowDef[0][0] + center.x, northArrowDef[0][1] + center.y);
				pathNorthArrow.lineTo(northArrowDef[1][0] + center.x, northArrowDef[1][1] + center.y);
				pathNorthArrow.lineTo(northArrowDef[2][0] + center.x, northArrowDef[2][1] + center.y);
	
				// close and transform northArrow
				pathNorthArrow.close();
				// The inverted north arrow is moved by -78.376 units, spanning about -86 to -70.5,
				// inside the magnetic ring between 68.5 and 85 design units.
				pathNorthArrow.offset(0, leftHalf[1][1] - northArrowDef[0][1] + 3);
				pathNorthArrow.transform(mtxRing);
	
				// missed top-middle part of the ring
				pathRingGap.moveTo(insertDef[0][0], insertDef[0][1]);
				pathRingGap.lineTo(insertDef[1][0], insertDef[0][1]);
				pathRingGap.lineTo(insertDef[3][0], insertDef[3][1]);
				pathRingGap.lineTo(insertDef[2][0], insertDef[2][1]);
				pathRingGap.close();
	
				pathRingGapLines.moveTo(insertEdge[0][0], insertEdge[0][1]);
				pathRingGapLines.lineTo(insertEdge[1][0], insertEdge[0][1]);
	
				pathRingGapLines.moveTo(insertEdge[2][0], insertEdge[2][1]);
				pathRingGapLines.lineTo(insertEdge[3][0], insertEdge[3][1]);
	
				Paint ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ringShadowPaint.setColor(Color.BLACK);
				ringShadowPaint.setStyle(Paint.Style.FILL);
				ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(128, 0, 0, 0));
	
				// Ring paths are built around the origin and moved here to the bitmap centre.
				mtxRing.reset();
				mtxRing.setTranslate(px, py);
	
				pathRing.transform(mtxRing);
	
				// draw inner back
				ringPaint.setShader(innerBackShader);
				ringPaint.getShader().setLocalMatrix(mtxRing);
				// Backing disk slightly larger than the inner radius so no gap shows under the
				// ring edge.
				canvas.drawCircle(px, py, radius4 + 2, ringPaint);
	
				pathRingNorth.reset();
				pathRingNorth.addCircle(center.x, center.y, radius3, Path.Direction.CW);
				pathRingNorth.addCircle(center.x, center.y, radius4, Path.Direction.CCW);
				pathRingNorth.close();
				pathRingNorth.transform(mtxRing);
	
				// Shadow first, then gradient fill, then edge stroke, so each layer covers the one
				// before.
				canvas.drawPath(pathRingNorth, ringShadowPaint);
				ringEdgePaint.setColor(clrNorthRingEdge);
				ringEdgePaint.setStrokeWidth((int) (strokeWidth));
				ringNorthPaint.getShader().setLocalMatrix(mtxRing);
				canvas.drawPath(pathRingNorth, ringNorthPaint);
				canvas.drawCircle(px, py, radius4, ringEdgePaint);
	
				// The outer shader gets the same local matrix so its gradient moves with the
				// translated ring.
				ringPaint.setShader(outerShader);
				canvas.drawPath(pathRing, ringShadowPaint);
				ringEdgePaint.setColor(clrCompassRingEdge);
				ringPaint.getShader().setLocalMatrix(mtxRing);
				canvas.drawPath(pathRing, ringPaint);
	
				canvas.drawCircle(px, py, radius1, ringEdgePaint);
	
				titlePaint.setStyle(Paint.Style.FILL);
	
				// Normal style puts all three labels on the shared rows starting at currTextY.
				ptHeading.x = px;
				ptHeading.y = currTextY;
				canvas.drawText(strHeading, ptHeading.x, ptHeading.y + 2 * onePix, titlePaint);
				
				currTextY += limbTextYStep;
				ptBearing.x = px;
				ptBearing.y = currTextY;
				canvas.drawText(strBearing, ptBearing.x, ptBearing.y, titlePaint);
	
				currTextY += limbTextYStep;
				ptDir.x = px;
				ptDir.y = currTextY;
				canvas.drawText(strOrientation, ptDir.x, ptDir.y, titlePaint);
				
	
				// scale marks
				titlePaint.setStyle(Paint.Style.STROKE);
				titlePaint.setStrokeWidth((int) onePix);
				titlePaint.setColor(clrScaleMarks);
				titlePaint.setTextScaleX(0.9f);
				titlePaint.setFakeBoldText(true);
				titlePaint.setTextSize(titleTextSize - 1 * onePix);
				ptNorthTrue.x = px;
				ptNorthTrue.y = py - radius1;
				ptNorthMag.x = px;
				ptNorthMag.y = py - radius3;
				Rect rBounds = new Rect();
				// Works out how much of the scale to leave out at north for the six-digit label.
				// Half the label width as an angle, plus 3°, rounded down to a multiple of 3 so
				// the tick loop stays on its 3° grid. For a width of 48 px on radius1 = 215: 6.39°
				// becomes 6, plus 3 gives 9, so ticks skip 0..8 and 351..359.
				titlePaint.getTextBounds("000000", 0, 6, rBounds);
				// Label width as a fraction of the circumference; it is used to offset the True
				// label away from the gap.
				float txTruWidthRad = (float)((double)rBounds.width() / (2.f * Math.PI * radius1));
				int txTrueWidth = (int)(rBounds.width()/(2.f * Math.PI * radius1 * 2) * 360) + 3;
				txTrueWidth = (txTrueWidth / 3) * 3;
				
				titlePaint.getTextBounds("00000", 0, 5, rBounds);
				float txMagWidthRad = (float)((double)rBounds.width() / (2.f * Math.PI * radius4));
				int txMagWidth = (int)(rBounds.width()/(2.f * Math.PI * radius4 * 2) * 360) + 3;
				txMagWidth = (txMagWidth / 3) * 3;
				
				// leave gaps for the north labels
				drawMarkPoints(canvas, radius1 - 2 * onePix, txTrueWidth, 360 - txTrueWidth, px, py, 3,
						true, titlePaint);
				// The magnetic ring ticks sit just outside the inner ring, drawn outward-anchored
				// (in = false) with no numbers; multiples of 90° get long ticks.
				drawMarkPoints(canvas, radius4 + 9 * onePix, txMagWidth, 360 - txMagWidth, px, py, 3,
						false, titlePaint);
				
				// draw legend
				titlePaint.setTextScaleX(1f);
				titlePaint.setTextSize(titleTextSize);
				
				
				Path helpRing = new Path();
				helpRing.moveTo(px, radius4 + py);
				helpRing.addCircle(px, py, radius4, Path.Direction.CCW);
				helpRing.close();
				mtx.reset();
				mtx.setRotate(-90, px, py);
				helpRing.transform(mtx);
				
				titlePaint.setStyle(Paint.Style.FILL);
				titlePaint.setTextScaleX(1.1f);
				titlePaint.setFakeBoldText(false);
				titlePaint.setTextSize(titleTextSize - 2 * onePix);
				titlePaint.setAlpha(100);
				// Scale info text is drawn faint at alpha 100, along the inner edge from the top.
				canvas.drawTextOnPath(strScaleInfo, helpRing, 0, -titlePaint.getTextSize() / 2, titlePaint);
				
				titlePaint.setAlpha(200);
				titlePaint.getTextBounds(strTrue, 0, strTrue.length(), rBounds);
				// The True and North words sit on either side of the top gap. The start offset is
				// a quarter turn along the ring path, less half the word width and the gap width
				// converted to the smaller radius the text sits at; the vertical offset of 1.7
				// text sizes moves it into the band.
				canvas.drawTextOnPath(strTrue, pathRing, 
						(float)(radius1 * Math.PI / 2f - 
								(rBounds.width()/2)/(2.f * Math.PI * radius1)*(radius1 - titlePaint.getTextSize() * 1.7f) * 2f * Math.PI - 
								(radius1 - titlePaint.getTextSize() * 1.7f) * txTruWidthRad * Math.PI * 2f
								), 
						titlePaint.getTextSize() * 1.7f, 
						titlePaint);
				
				titlePaint.getTextBounds(strNorth, 0, strNorth.length(), rBounds);
				// North starts a quarter turn along the path plus 1.3 times its width, on the
				// other side of the gap.
				canvas.drawTextOnPath(strNorth, pathRing, 
						(float)(radius1 * Math.PI / 2f) + 1.3f * rBounds.width(), 
						titlePaint.getTextSize() * 1.8f, 
						titlePaint);

				titlePaint.getTextBounds(strMagnetic, 0, strMagnetic.length(), rBounds);
				canvas.drawTextOnPath(strMagnetic, pathRingNorth, 
						(float)(radius3 * Math.PI / 2f - 
							(rBounds.width()/2)/(2.f * Math.PI * radius3)*(radius3 - titlePaint.getTextSize() * 1.2f) * 2f * Math.PI - 
							(radius3 - titlePaint.getTextSize() * 1.2f) * txMagWidthRad * Math.PI * 2), 
						titlePaint.getTextSize() * 1.2f, 
						titlePaint);

				titlePaint.getTextBounds(strNorth, 0, strNorth.length(), rBounds);
				canvas.drawTextOnPath(strNorth, pathRingNorth, 
						(float)(radius3 * Math.PI / 2f) + 1.3f * rBounds.width(), 
						titlePaint.getTextSize() * 1.2f, 
						titlePaint);
				
				titlePaint.setAlpha(255);
				
				// Normal pointer: a closed triangle with its apex near the outer edge and its base
				// just outside the inner ring, filled in draw.
				bearerPoints[0] = 0;
				bearerPoints[1] = -radius1 + 2 * strokeWidth;

				bearerPoints[2] = arrowDef[0][0] * scale;
				bearerPoints[3] = -radius4 - 2 * strokeWidth;

				bearerPoints[4] = -arrowDef[0][0] * scale;
				bearerPoints[5] = -radius4 - 2 * strokeWidth;

				pathBearer.reset();
				pathBearer.moveTo(bearerPoints[0], bearerPoints[1]);
				pathBearer.lineTo(bearerPoints[2], bearerPoints[3]);
				pathBearer.lineTo(bearerPoints[4], bearerPoints[5]);
				pathBearer.close();

				bearingPaint.setStyle(Paint.Style.FILL);
				
				// bearing paint
				bearingPaint.setStrokeWidth(4 * onePix);
				bearingPaint.setColor(Color.WHITE);
				bearingPaint.setShadowLayer(5 * onePix, 0, 2 * onePix, Color.argb(162, 0, 0, 0));

			}
			
			// Leaves titlePaint in a fixed state with left alignment and the base title size,
			// which draw expects when it measures and changes the size.
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				titlePaint.setColor(clrCompassRingEdge);
			} else {
				titlePaint.setColor(clrScaleMarks);
			}
			titlePaint.setStyle(Paint.Style.FILL);
			titlePaint.setTextScaleX(1f);
			titlePaint.setFakeBoldText(false);
			titlePaint.setTextSize(titleTextSize);

			titlePaint.setAlpha(255);
			titlePaint.setTextAlign(Paint.Align.LEFT);
		}
		
		/**
		 * Draws ticks between beginAngle and endAngle by rotating one 12 o'clock template. Lengths
		 * are 2k for minor ticks, 3k at multiples of 30 and 4k at multiples of 90, with k = 2, or
		 * 3 in the MIL style. in = true anchors the ticks at the radius and points them inward and
		 * writes the cardinal numbers; otherwise they grow outward from radius - 4k.
		 */
		private void drawMarkPoints(Canvas canvas, float radius, int beginAngle, int endAngle, int px, int py, int minStep,
				boolean in, Paint paint) {
			
			float k = 2f;
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				k = 3f;
			}
			
			if (in) {
				markPoints[0] = (px);
				markPoints[1] = (py - radius);

				markPoints[2] = (px);
				markPoints[3] = (py - radius + 2 * k * onePix);
				
				markPoints[4] = (px);
				markPoints[5] = (py - radius + 3 * k * onePix);
				
				markPoints[6] = (px);
				markPoints[7] = (py - radius + 4 * k * onePix);
			} else {
				markPoints[0] = (px);
				markPoints[1] = (py - radius + 4 * k * onePix);

				markPoints[2] = (px);
				markPoints[3] = (py - radius + 2 * k * onePix);
				
				markPoints[4] = (px);
				markPoints[5] = (py - radius + k * onePix);
				
				markPoints[6] = (px);
				markPoints[7] = (py - radius);
			}

			// endAngle is exclusive; every angle in the range that passes the skip tests gets a
			// tick or a number.
			for (int i = beginAngle; i < endAngle; i += minStep) {
				mtxRing.reset();
				mtxRing.setRotate(i, px, py);
				mtxRing.mapPoints(markPointsT, markPoints);

				// skip points dedicated to main points 
				if (in && ((i + minStep) % 90 == 0 || (i - minStep) % 90 == 0))
					continue;
				
				// alternative skip in 2p vis mode
				if (visStyle == Preferences.VIS_STYLE_MIL && (i != 0) && in) {
					// The MIL style also drops the ticks 6° from 0 and 180, namely 6, 174, 186 and
					// 354, to widen the space around those numbers.
					if (((i + minStep * 2) % 180 == 0 || (i - minStep * 2) % 180 == 0))
						continue;
				}
				
				// Cardinal angles: inward scales write the number at the 3k point, centred
				// vertically. 180 gets no extra lift and 0 a doubled one, and 270 is nudged right,
				// twice as far in the MIL style.
				if (i % 90 == 0) {
					if (in) {
						String sText = String.valueOf(i);
						paint.setStyle(Paint.Style.FILL);
						float yOff = 4 * onePix;
						
						float xOff = 0;
						if (i == 180)	yOff = 0;
						if (i == 0) yOff *= 2;
						if (i == 270) {
							xOff = 2 * onePix;
							if (visStyle == Preferences.VIS_STYLE_MIL)
								xOff *= 2;
						}
						
						// Half of (text size - yOff) below the tick point centres the digits on
						// it.
						canvas.drawText(sText, markPointsT[4] + xOff, markPointsT[5] + (paint.getTextSize() - yOff) / 2, paint);
						paint.setStyle(Paint.Style.STROKE);
					} else {
						canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[6], markPointsT[7], paint);
					}
				} else if (i % 30 == 0) {
					canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], paint);
				} else {
					canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[2], markPointsT[3], paint);
				}				
			}
		}
		
		/**
		 * Like drawMarkPoints, but numbers and skips use numStep instead of 90. It first builds
		 * the label strings, one per numStep: 0..360 by 30 gives 12. The range must span at least
		 * numStep degrees, since the first label is measured unconditionally.
		 */
		private void drawMarkPoints2(Canvas canvas, float radius, int beginAngle, int endAngle, int px, int py, int minStep, int numStep,
				boolean in, Paint paint) {
			
			float k = 2f;
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				k = 3f;
			}
			
			if (in) {
				markPoints[0] = (px);
				markPoints[1] = (py - radius);

				markPoints[2] = (px);
				markPoints[3] = (py - radius + 2 * k * onePix);
				
				markPoints[4] = (px);
				markPoints[5] = (py - radius + 3 * k * onePix);
				
				markPoints[6] = (px);
				markPoints[7] = (py - radius + 4 * k * onePix);
			} else {
				markPoints[0] = (px);
				markPoints[1] = (py - radius + 4 * k * onePix);

				markPoints[2] = (px);
				markPoints[3] = (py - radius + 2 * k * onePix);
				
				markPoints[4] = (px);
				markPoints[5] = (py - radius + k * onePix);
				
				markPoints[6] = (px);
				markPoints[7] = (py - radius);
			}
			
			// Integer division, so a range that is not a multiple of numStep drops the last
			// partial label.
			int nTextes = (endAngle - beginAngle) / numStep;
			String[] scaleTextes = new String[nTextes];
			for (int n = 0; n < nTextes; ++n) {
				scaleTextes[n] = String.valueOf(beginAngle + n * numStep);
			}
			
			paint.getTextBounds(scaleTextes[0], 0, scaleTextes[0].length(), rcWork1);
			
			for (int i = beginAngle; i < endAngle; i += minStep) {
				mtxRing.reset();
				mtxRing.setRotate(i, px, py);
				mtxRing.mapPoints(markPointsT, markPoints);

				// skip points dedicated to main points 
				if (in && ((i + minStep) % numStep == 0 || (i - minStep) % numStep == 0))
					continue;
				
				// alternative skip in 2p vis mode
				if (visStyle == Preferences.VIS_STYLE_MIL && (i != 0) && in) {
					if (((i + minStep * 2) % 180 == 0 || (i - minStep * 2) % 180 == 0))
						continue;
				}
				
				// Angles on the numStep grid get numbers on inward scales or long ticks otherwise;
				// 30° multiples off that grid get medium ticks.
				if (i % numStep == 0) {
					if (in) {
						String sText = String.valueOf(i);
						paint.setStyle(Paint.Style.FILL);
						float yOff = 4 * onePix;
						
						float xOff = 0;
						if (i == 180)	yOff = 0;
						if (i == 0) yOff *= 2;
						if (i == 270) {
							xOff = 2 * onePix;
							if (visStyle == Preferences.VIS_STYLE_MIL)
								xOff *= 2;
						}
						
						canvas.drawText(sText, markPointsT[4] + xOff, markPointsT[5] + (paint.getTextSize() - yOff) / 2, paint);
						paint.setStyle(Paint.Style.STROKE);
					} else {
						canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[6], markPointsT[7], paint);
					}
				} else if (i % 30 == 0) {
					canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], paint);
				} else {
					canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[2], markPointsT[3], paint);
				}				
			}
		}
		
		private Rect rcWork1 =  new Rect(); // work rect 1
		private Rect rcWork2 = new Rect();	// work rect 2
		
		/**
		 * Draws the value centred at x, then the unit to the right of the value's half width plus
		 * a sixth of the unit size. A degree sign is raised by (value size - 1.2 × unit size):
		 * value 57.6 with unit 24 raises it by 28 px.
		 */
		private void drawValue(Canvas canvas, int x, int y, String val, String unit, Paint paintVal, Paint paintUnit) {
			canvas.drawText(val, x, y, paintVal);
			paintVal.getTextBounds(val, 0, val.length(), rcWork2 );
			paintUnit.getTextBounds(unit, 0, unit.length(), rcWork1);
			int yOff = 0;
			float unitSize = paintUnit.getTextSize();
			// Identity comparison with the degree literal from getHeadingUnits.
			if (unit == "\u00B0") {
				yOff -= (int)(paintVal.getTextSize() - unitSize * 1.2);
			}
			canvas.drawText(unit, x + rcWork2.width() / 2 + unitSize / 6, y + yOff, paintUnit);
		}
		
		/**
		 * MIL style only. Writes the true and magnetic north values along their label circles at
		 * the current rotation. Alignment depends on the sign of the declination so the two values
		 * sit on opposite sides of their arrows. titlePaint's fake-bold setting is restored and
		 * its alignment reset to left.
		 */
		private void drawNorth(Canvas canvas, float _angle, float _true, float _mag, int px, int py) {
			boolean fakeBold = titlePaint.isFakeBoldText();
			titlePaint.setFakeBoldText(true);
			
			// set align and offset
			float xoff;
			if (declination >= 0) {
				titlePaint.setTextAlign(Paint.Align.RIGHT);
				xoff = -titlePaint.getTextSize() * 1.7f;
			} else {
				titlePaint.setTextAlign(Paint.Align.LEFT);
				xoff = titlePaint.getTextSize() * 0.5f;
			}
			

			// pathBearer2 is a reusable scratch path; each transform overwrites it.
			pathTrueNorth.transform(mtxTrueNorth, pathBearer2);
			
			String displayString = "";
			// In degree mode the sign follows the number directly; other units get a space before
			// the unit.
			if (headingUnits == Preferences.VIS_HEADING_DEGREE) {
				displayString = getHeadingString(_true) + getHeadingUnits();
			} else {
				displayString = getHeadingString(_true) + " " + getHeadingUnits();
			}
			titlePaint.setColor(clrTrueArrowFill);
			canvas.drawTextOnPath(displayString, pathBearer2, xoff, titlePaint.getTextSize(), titlePaint);
		
			// draw magnetic
			if (declination >= 0) {
				// Opposite alignment to the true label, so positive declination puts magnetic to
				// the left and true to the right.
				titlePaint.setTextAlign(Paint.Align.LEFT);
				xoff = titlePaint.getTextSize() * 0.5f;
			} else {
				titlePaint.setTextAlign(Paint.Align.RIGHT);
				xoff = -titlePaint.getTextSize() * 1.7f;
			}
			
			pathMagNorth.transform(mtxMagNorth, pathBearer2);
			
			displayString = "";
			
			if (headingUnits == Preferences.VIS_HEADING_DEGREE) {
				displayString = getHeadingString(_mag) + getHeadingUnits();
			} else {
				displayString = getHeadingString(_mag) + " " + getHeadingUnits();
			}
			titlePaint.setColor(clrNorthArrowFill);
			canvas.drawTextOnPath(displayString, pathBearer2, xoff, titlePaint.getTextSize(), titlePaint);
		
			// restore parameters
			titlePaint.setFakeBoldText(fakeBold);
			titlePaint.setTextAlign(Paint.Align.LEFT);
		}

		/**
		 * Draws the marker for mWaypoint when active. Rotating by waypoint bearing plus scale
		 * rotation puts it on the scale at that bearing, and lastWpPoints records its centre for
		 * onTouch.
		 */
		private void drawWaypoint(Canvas canvas, float _angle, int px, int py, Waypoint wp) {
			if (mWaypoint.active) {
				mtxRing.reset();
				mtxRing.setRotate(wpBearing + _angle);
				mtxRing.postTranslate(px, py);
				pathWaypoint.transform(mtxRing, pathBearer2);
				mtxRing.mapPoints(lastWpPoints, wpPoints);
				

				// The MIL style draws a wide black stroke first, then a narrower active-color
				// stroke over it, giving an outline.
				if (visStyle == Preferences.VIS_STYLE_MIL) {
					bearingPaint.setStyle(Paint.Style.STROKE);
					bearingPaint.setStrokeWidth(6 * onePix);
					
					bearingPaint.setShadowLayer(3 * onePix, 2 * onePix, 2 * onePix, Color.argb(192, 0, 0, 0));
					bearingPaint.setColor(Color.BLACK);
					canvas.drawPath(pathBearer2, bearingPaint);

					bearingPaint.setStrokeWidth(4 * onePix);
					bearingPaint.setColor(clrActiveBearing);
					bearingPaint.setShadowLayer(0, 0, 0, Color.argb(192, 0, 0, 0));
			
					titlePaint.setColor(clrActiveBearing);
				} else {
					bearingPaint.setStyle(Paint.Style.STROKE);
					bearingPaint.setStrokeWidth(4 * onePix);
					bearingPaint.setShadowLayer(5 * onePix, 0, 2 * onePix, Color.argb(192, 0, 0, 0));
					bearingPaint.setColor(clrBearingArrow);
					
					titlePaint.setColor(clrBearingArrow);
				}
				
				canvas.drawPath(pathBearer2, bearingPaint);

			}
		}

		/**
		 * Per frame: blits the static dial, works out the rotations from the heading and
		 * declination, writes the orientation, bearing or greyed heading, heading and north
		 * values, then draws the north and true arrows, the bearing pointer and the waypoint
		 * marker. _angle is the scale rotation, drawBigView passes north.
		 */
		public void draw(Canvas canvas, Rect r, float _angle, float insert) {
						
			int width = r.width();
			int height = r.height();
			int px = width / 2;
			int py = height / 2;
			
			int sz = Math.min(px, py);
			
			// Animation step becomes the angle one pixel spans on this dial: sz = 238 gives about
			// 0.241°.
			defArrowStep = (float)(360.0 / (2.0 * Math.PI * sz));
			defArrowRadStep = (float)Math.toRadians(defArrowStep);
			
			Point center = new Point(r.left + px, r.top + py);

			// The bitmap is placed with its origin radius1 + stroke up and left of the centre;
			// xOff and yOff turn the label positions recorded in bitmap coordinates in initialise
			// into canvas coordinates.
			int bitmapOff = (int)(radiusExternalBig + strokeWidth);
			int xOff = (int)(center.x - (radiusExternalBig + strokeWidth));
			int yOff = (int)(center.y - (radiusExternalBig + strokeWidth));
				
			canvas.drawBitmap(mImage, center.x - bitmapOff, center.y - bitmapOff, null);
			
			// insert position relative to heading (currently unused)
			if (UlysseUtils.getDiff(_angle, insert) < 15) {
			}
			float insertAngle;
			if (270 + insert >= 360) {
				insertAngle = insert - 90;
			} else {
				insertAngle = insert + 270;
			}
			
			// rotation of the scale zero
			float zeroRotate = 360f - _angle;
			
			// The scale turns opposite to the heading so the heading reads at the top: north 30
			// gives zeroRotate 330. The magnetic arrow adds the declination on top.
			mtxMagNorth.setRotate(declination + zeroRotate); 
			mtxMagNorth.postTranslate(center.x, center.y);

			mtxTrueNorth.setRotate(zeroRotate);
			mtxTrueNorth.postTranslate(center.x, center.y);
			
			// text size setup
			float txSize;
				
			// calculate true north
			float trueNorth = (float)(360.f - Math.floor(north));
			// Where true north sits on the rotated scale, as a heading: north 30.6 gives 330, and
			// north 0 gives 360, which wraps to 0.
			if (trueNorth >= 360)  trueNorth -= 360;
			String displayString =  String.valueOf(trueNorth) + "\u00B0";
			
			// big and small text
			textPaint.setTextSize(bigTextSize * scale);
			
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				textPaint.setColor(clrTrueArrowFill);
			} else {
				textPaint.setColor(clrTrueNorth);
			}
			
			
			// top direction of view
			int gap = (int)(2 * onePix);
			// A text position from the shared row spacing; the drawing below uses ptDir, ptBearing
			// and ptHeading instead.
			int i = center.y - limbTextY + textHeight + gap * 5; 

			txSize = bigTextSize * scale * 0.8f;
			float headTextY = center.y - radius4 - onePix * 7;
			
			// draw orientation
			String headString = getHeadingDirectionString();
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				textPaint.setColor(clrCompassRingEdge);
			} else {
				textPaint.setColor(clrScaleMarks);
			}
			textPaint.setTextSize(txSize);
			// The compass point name, such as NNE, is written at the orientation row.
			canvas.drawText(headString, ptDir.x + xOff, ptDir.y + yOff + txSize, textPaint);
			
			// bigger unit label for degrees
			float titleSize = titlePaint.getTextSize();
			// Degree signs are drawn at twice the title size; the original size is restored after
			// the heading is drawn.
			if (headingUnits == Preferences.VIS_HEADING_DEGREE) {
				titlePaint.setTextSize(2 * titleSize);
			}
			
			float txSize1;
			String displayString1;
			// draw bearing, or greyed heading when no bearing is set
			if (bearing >= 0) {
				// A set bearing is drawn larger and in the active color; with none, the current
				// heading is shown greyed in its place.
				txSize = bigTextSize * scale * 1.2f;
				textPaint.setTextSize(txSize);
				textPaint.setColor(clrActiveBearing);
				titlePaint.setColor(clrActiveBearing);
				displayString = getHeadingString(bearing);
				drawValue(canvas, ptBearing.x + xOff, (int)(ptBearing.y + yOff + txSize), displayString,
						getHeadingUnits(), textPaint, titlePaint);
			} else {
				txSize1 = bigTextSize * scale;
				textPaint.setTextSize(txSize1);
				textPaint.setColor(Color.argb(128, 128, 128, 128));
				titlePaint.setColor(Color.argb(128, 128, 128, 128));
				displayString1 = getHeadingString(north);
				drawValue(canvas, ptBearing.x + xOff, (int)(ptBearing.y + yOff + txSize1), displayString1,
						getHeadingUnits(), textPaint, titlePaint);
			}
			
			// draw heading
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				textPaint.setColor(clrCompassRingEdge);
			} else {
				textPaint.setColor(clrScaleMarks);
			}
			titlePaint.setColor(textPaint.getColor());
			// The heading value uses the scale-marks color, or the ring edge color in the MIL
			// style, and its unit takes the same color.
			txSize = bigTextSize * scale * 1.2f;
			textPaint.setTextSize(txSize);
			displayString = getHeadingString(north);
			drawValue(canvas, ptHeading.x + xOff, (int)(ptHeading.y + yOff + txSize), displayString,
					getHeadingUnits(), textPaint, titlePaint);
			titlePaint.setTextSize(titleSize);
			
			// calculate mag north
			float magNorth = trueNorth + declination;
			// Magnetic north position = true north position + declination, wrapped: 330 + 5 = 335,
			// 358 + 5 = 3, and 2 - 5 = -3 becomes 357.
			if (magNorth >= 360) magNorth -= 360f;
			if (magNorth < -0.01)  magNorth += 360f;
			
			// The MIL style writes the north values along the label circles; the normal style
			// writes them at fixed points on the outer and magnetic rings.
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				drawNorth(canvas, zeroRotate, trueNorth, magNorth, px, py);
			} else {
				txSize1 = midTextSize * scale * 0.7f;
				textPaint.setTextSize(txSize1);
				textPaint.setColor(clrTrueNorth);
				float northOff = 0;
				displayString1 = getHeadingString(trueNorth);
				canvas.drawText(displayString1, ptNorthTrue.x + xOff + northOff, ptNorthTrue.y + yOff + txSize1,
						textPaint);
				displayString1 = getHeadingString(magNorth);
				textPaint.setColor(clrNorthArrowFill);
				canvas.drawText(displayString1, ptNorthMag.x + xOff + northOff, ptNorthMag.y + yOff + txSize1,
						textPaint);
			}
			
			// move arrow startNorth according to selected angle
			pathNorthArrow.transform(mtxMagNorth, pathRing2);
			
			// draw north arrow firstly 
			arrowPaint.setColor(clrNorthArrowFill);

			// Energy-saving mode leaves any earlier shadow on arrowPaint in place instead of
			// setting it again.
			if (!energySaving) {
				arrowPaint.setShadowLayer(5 * onePix, -2 * onePix, 2 * onePix, Color.argb(162, 0, 0, 0));
			}
			
			if (visStyle == Preferences.VIS_STYLE_MIL) {  
				arrowPaint.setStrokeWidth(2 * onePix);
				arrowPaint.setStyle(Paint.Style.STROKE);
			} else {
				arrowPaint.setStyle(Paint.Style.FILL);
			}

			canvas.drawPath(pathRing2, arrowPaint);
			
			// move true arrow according to selected angle
			pathTrueArrow.transform(mtxTrueNorth, pathNorthArrow2);
			
			// mtxRingShader is set to the dial centre here.
			mtxRingShader.setTranslate(center.x, center.y);
			
			arrowPaint.setColor(clrTrueArrowFill);
			
			// The true arrow gets a shadow unless both energy saving and the MIL style are on; in
			// MIL it is stroked, or filled when saving energy.
			if (!energySaving || visStyle != Preferences.VIS_STYLE_MIL) {
				arrowPaint.setShadowLayer(5 * onePix, -2 * onePix, 2 * onePix, Color.argb(162, 0, 0, 0));
			}
			
			if (visStyle == Preferences.VIS_STYLE_MIL) {  
				arrowPaint.setStrokeWidth(2 * onePix);
				if (!energySaving) {
					arrowPaint.setStyle(Paint.Style.STROKE);
				} else {
					arrowPaint.setStyle(Paint.Style.FILL);
				}
			} else {
				arrowPaint.setStyle(Paint.Style.FILL);
			}
			
			canvas.drawPath(pathNorthArrow2, arrowPaint);
			
			// frame color depends on rotation
			Color.colorToHSV(clrTrueArrowFill, hsv);
			// Frame color comes from the true arrow's hue with saturation and brightness varied by
			// rotation. rel is the angular distance of zeroRotate + 30 from 0, divided by 180.
			// zeroRotate 330 gives rel 0: half saturation, full brightness. zeroRotate 150 gives
			// rel 1: full saturation, half brightness.
			float wAngle = zeroRotate + 30;
			if (wAngle < 0)
				wAngle += 360;
			float aTest = wAngle;
			if (wAngle > 180)
				aTest = 360 - wAngle;
			
			float rel = Math.abs(aTest / 180f);
			
			// Saturation runs from half to full as rel goes from 0 to 1.
			float sRange = hsv[1] / 2f;
			hsv[1] = sRange + (sRange * rel);
			
			// Brightness runs from full down to half as rel goes from 0 to 1.
			float vRange = hsv[2] / 2f;
			hsv[2] = 2 * vRange - (vRange * rel);
			int frameColor = (Color.HSVToColor(hsv));
			
			arrowPaint.setColor(frameColor);
			
			// arrowPaint is left as a shadowless stroke in the frame color.
			arrowPaint.setStyle(Paint.Style.STROKE);
			arrowPaint.setShadowLayer(0, 0, 0, 0);
			
			markerPaint.setColor(clrTrueArrowEdge);
			
			// draw bearing pointer
			if (visStyle != Preferences.VIS_STYLE_MIL) {
				// Rotating by bearing + zeroRotate puts the pointer at the bearing on the turned
				// scale: north 30 and bearing 45 give 375, which is 15° right of the top.
				if (bearing >= 0) {
					mtxRing.reset();
					mtxRing.setRotate(bearing + zeroRotate);
					mtxRing.postTranslate(center.x, center.y);
					
					// move arrow pointer to its position
					pathBearer.transform(mtxRing, pathBearer2);
					
					if (visStyle == Preferences.VIS_STYLE_MIL) {
						bearingPaint.setStrokeWidth(4 * onePix);
						bearingPaint.setStyle(Paint.Style.STROKE);
					} else {
						bearingPaint.setStyle(Paint.Style.FILL);
					}
					
					bearingPaint.setColor(clrBearingArrow);
					// draw bearing then
					canvas.drawPath(pathBearer2, bearingPaint);
				}
			} else {
				// The MIL branch draws the pointer as an active-color stroke with a shadow, then
				// clears the shadow so it is not reused.
				if (bearing >= 0) {
					mtxRing.reset();
					mtxRing.setRotate(bearing + zeroRotate);
					mtxRing.postTranslate(center.x, center.y);
					
					// move arrow pointer to its position
					pathBearer.transform(mtxRing, pathBearer2);
					
					if (visStyle == Preferences.VIS_STYLE_MIL) {
						bearingPaint.setStrokeWidth(4 * onePix);
						bearingPaint.setStyle(Paint.Style.STROKE);
					
						bearingPaint.setShadowLayer(5 * onePix, -2 * onePix, 2 * onePix, Color.argb(192, 0, 0, 0));
						bearingPaint.setColor(clrActiveBearing);
					} else {
						bearingPaint.setStyle(Paint.Style.FILL);
						bearingPaint.setColor(clrBearingArrow);
					}
					
					// draw bearing then
					canvas.drawPath(pathBearer2, bearingPaint);
					
					bearingPaint.setShadowLayer(0, 0, 0, Color.argb(164, 0, 255, 0));
				}
			}
			
			// draw waypoint arrow
			drawWaypoint(canvas, zeroRotate, center.x, center.y, mWaypoint);
			
			// draw accuracy arrow
			drawAccuracy(canvas, center.x, center.y);
		}
	}
	
	private void drawAccuracy(Canvas canvas, int x2, int y2) {
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//                           new SmallInfo class                                 //
	///////////////////////////////////////////////////////////////////////////////////
	class SmallInfoRing {
		int clrRingEdge;
		int clrRingDisplay;
		int clrRingTop;
		int clrRingBottom;
		int clrRingTint;
		int clrText;

		private Typeface mFace;
		
		int outerRectSize = 100;
		int innerRectSize = 56;
		int textSize = 43;

		Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint ringDisplayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Path pathOuterRing = new Path();
		Path pathInternalRing = new Path();
		Path pathDimerRing = new Path();
		Path pathRing2 = new Path();
		
		Matrix mtxRing = new Matrix();

		RectF boundingBox = new RectF();
		RectF innerBoundingBox = new RectF();
		Rect textRect = new Rect();

		/**
		 * Sets up a ring of fixed pixel size (radii 50 and 28) around the origin, with a gradient
		 * fill, an edge, a tinted inner disk and label text. Circles are added without resetting
		 * the paths.
		 */
		public void initialise(Rect rc, Resources r) {
			int width = rc.width();
			int height = rc.height();
			int px = width / 2;
			int py = height / 2;

			Point center = new Point(rc.left + px, rc.top + py);
			int radius1 = outerRectSize / 2;
			int radius2 = innerRectSize / 2;

			boundingBox.set(center.x - radius1, center.y - radius1, center.x
					+ radius1, center.y + radius1);

			innerBoundingBox.set(center.x - radius2, center.y - radius2,
					center.x + radius2, center.y + radius2);

			clrRingEdge = r.getColor(R.color.waypoint_ring_edge);
			clrRingTop = r.getColor(R.color.waypoint_ring_top);
			clrRingBottom = r.getColor(R.color.waypoint_ring_bottom);
			clrRingDisplay = r.getColor(R.color.waypoint_ring_internal);
			clrRingTint = r.getColor(R.color.waypoint_ring_tint);
			clrText = r.getColor(R.color.true_arrow_edge);

			LinearGradient skyShader = new LinearGradient(center.x,
					boundingBox.top, center.y, boundingBox.bottom, clrRingTop,
					clrRingBottom, Shader.TileMode.CLAMP);
			ringPaint.setShader(skyShader);

			pathOuterRing.addCircle(0, 0, radius1, Path.Direction.CW);

			pathOuterRing.addCircle(0, 0, radius2, Path.Direction.CW);
			
			pathInternalRing.addCircle(0, 0, radius2, Path.Direction.CW);
			
			pathDimerRing.addCircle(0, 0, radius1 + 2, Path.Direction.CW);
			
			
			ringEdgePaint.setColor(clrRingEdge);
			ringEdgePaint.setStrokeWidth(2);
			ringEdgePaint.setStyle(Paint.Style.STROKE);
			
			ringDisplayPaint.setColor(clrRingTint);
			ringDisplayPaint.setStyle(Paint.Style.FILL);

			mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
			textPaint.setTypeface(mFace);
			textPaint.setColor(r.getColor(R.color.text_color));
			textPaint.setTextSize(textSize);
			textPaint.setTextSkewX(-0.1f);
			textPaint.setTextScaleX(1.1f);
			textPaint.setSubpixelText(true);
			textPaint.setTextAlign(Paint.Align.LEFT);

		}

		/**
		 * Draws the ring centred in r, shrunk by 15% per step of |num|: num 2 gives scale 0.7 and
		 * text size 43 - 12 = 31. A non-zero num adds a tint overlay with alpha 64 per step (64,
		 * 128, 192), and the cap at 4 applies only to that alpha, after scale and text size have
		 * used the raw value.
		 */
		public void draw(Canvas canvas, Rect r, int num, String label) {
			int width = r.width();
			int height = r.height();
			int px = width / 2;
			int py = height / 2;

			Point center = new Point(r.left + px, r.top + py);

			mtxRing.setTranslate(center.x, center.y);
			
			// num = 0 leaves the ring at full size with no overlay.
			if (num != 0) {
				float sc = 1f - Math.abs(num) * 0.15f;
				mtxRing.preScale(sc, sc);
			}
			
			pathOuterRing.transform(mtxRing, pathRing2);
			ringPaint.getShader().setLocalMatrix(mtxRing);
			canvas.drawPath(pathRing2, ringPaint);
			canvas.drawPath(pathRing2, ringEdgePaint);
			pathInternalRing.transform(mtxRing, pathRing2);
			ringDisplayPaint.setColor(clrRingDisplay);
			canvas.drawPath(pathRing2, ringDisplayPaint);

			textPaint.setTextSize(textSize - Math.abs(num) * 6);
			textPaint.getTextBounds(label, 0, label.length(), textRect);
			
			canvas.drawText(label, center.x - textRect.height() / 2, center.y
					+ textRect.height() / 2, textPaint);

			
			if (num != 0) {
				pathDimerRing.transform(mtxRing, pathRing2);
				ringDisplayPaint.setColor(clrRingTint);
				
				if (Math.abs(num) > 4)	num = 4;
				
				ringDisplayPaint.setAlpha(Math.abs(num * 64));
				canvas.drawPath(pathRing2, ringDisplayPaint);
			}

		}

	}

	///////////////////////////////////////////////////////////////////////////////////
	//                                   infoRing                                    //
	///////////////////////////////////////////////////////////////////////////////////

	class InfoRing {
		
		/**
		 * Draws part of a ring as a progress arc in fixed pixel sizes, with radii 83 and 55.
		 */
		int clrRingEdge;
		int clrRingTop;
		int clrRingBottom;
		int clrText;
		int outerRectSize = 166;
		int innerRectSize = 110;

		Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint ringDisplayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		private Typeface mFace;
		
		int textHeight;
		
		Path pathRing = new Path();
		Path pathFullRing = new Path();
		Path pathRing2 = new Path();
		Matrix mtxRing = new Matrix();

		Matrix mtxRingShader = new Matrix();
		Matrix mtxRingGap = new Matrix();

		RectF boundingBox = new RectF();
		RectF innerBoundingBox = new RectF();

		public void initialise(Rect rc, Resources r) {
			// The ring is built around the origin; draw moves it onto the centre of its rect.
			Point center = new Point(0, 0);
			int radius1 = outerRectSize / 2;
			int radius2 = innerRectSize / 2;

			boundingBox.set(center.x - radius1, center.y - radius1, center.x
					+ radius1, center.y + radius1);

			innerBoundingBox.set(center.x - radius2, center.y - radius2,
					center.x + radius2, center.y + radius2);

			clrRingEdge = r.getColor(R.color.info_ring_edge);
			clrRingTop = r.getColor(R.color.info_ring_top);
			clrRingBottom = r.getColor(R.color.info_ring_bottom);
			clrText = r.getColor(R.color.waypoint_text);

			LinearGradient skyShader = new LinearGradient(center.x,
					boundingBox.top, center.y, boundingBox.bottom, clrRingTop,
					clrRingBottom, Shader.TileMode.CLAMP);
			ringPaint.setShader(skyShader);

			pathFullRing.reset();
			pathFullRing.addCircle(0, 0, radius1, Path.Direction.CW);

			pathFullRing.addCircle(0, 0, radius2, Path.Direction.CW);
			// Even-odd fill makes the inner circle a hole even though both circles run the same
			// way.
			pathFullRing.setFillType(Path.FillType.EVEN_ODD);
			
			ringEdgePaint.setColor(clrRingEdge);
			ringEdgePaint.setStrokeWidth(3);
			ringEdgePaint.setStyle(Paint.Style.STROKE);

			// Black fill with a glow in the background color, drawn under the gradient so the ring
			// has a halo.
			ringDisplayPaint.setColor(0xFF000000);
			ringDisplayPaint.setStyle(Paint.Style.FILL);
			ringDisplayPaint.setShadowLayer(13, 0, 0, r.getColor(R.color.background_color));

			mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
			textPaint.setTypeface(mFace);
			textPaint.setColor(clrText);
			textPaint.setTextSize(26);
			textPaint.setTextSkewX(-0.1f);
			textPaint.setTextScaleX(1.1f);
			textPaint.setSubpixelText(true);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textHeight = (int)textPaint.measureText("Y");
		}

		/**
		 * Fills _percent of a turn clockwise from the top. At or below 0.001 nothing is drawn;
		 * below 0.01 it is raised to 0.01; above 0.9 the full ring is drawn.
		 */
		public void draw(Canvas canvas, Rect r, float _percent) {
			int width = r.width();
			int height = r.height();
			int px = width / 2;
			int py = height / 2;

			Point center = new Point(r.left + px, r.top + py);
			
			if (_percent > 0.001) {
				if (_percent < 0.01)
					_percent = 0.01f;
				
				// Android arc angles start at 3 o'clock and grow clockwise, so subtracting 90
				// makes the fill end at _angleAbs clockwise from the top: 0.25 gives 90 and 0.
				float _angleAbs = _percent * 360;
				float _anglePos = _angleAbs - 90;

				if (_anglePos < 0)
					_anglePos += 360;
				
				mtxRing.setTranslate(center.x, center.y);
				
				if (_percent > 0.9) {
					pathFullRing.transform(mtxRing, pathRing2);
				} else {
					pathRing.rewind();
					// The outer arc runs back from the end angle to the top, a line joins to the
					// inner top, and the inner arc runs forward again, closing a band that spans
					// the filled part.
					pathRing.arcTo(boundingBox, _anglePos, -_angleAbs); 
					pathRing.lineTo(0, - innerRectSize / 2);
					pathRing.arcTo(innerBoundingBox, 270, _angleAbs);
					pathRing.close();
					pathRing.transform(mtxRing, pathRing2);
				}
				
				// The gradient follows the ring to the centre of r.
				mtxRingShader.setTranslate(center.x, center.y);
				ringPaint.getShader().setLocalMatrix(mtxRingShader);
				
				// Glow fill, then gradient, then edge, so the edge stays on top.
				canvas.drawPath(pathRing2, ringDisplayPaint);
				canvas.drawPath(pathRing2, ringPaint);
				canvas.drawPath(pathRing2, ringEdgePaint);
		
			} 
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//                             new small view class                              //
	///////////////////////////////////////////////////////////////////////////////////
	
	class CompassSmallView {
		
		private Typeface mFace;
		// paints
		private Paint smallRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			
		private Paint smallRingInternalPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		private Paint smallRingEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint markerEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint reticlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		private Paint arrowPaintNorth = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint arrowPaintSouth = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint arrowPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// pre-rendered scale image
		protected Bitmap mImage;
		/**
		 * Design diameters of the small ring, outer and inner, in units scaled by generateImage.
		 */
		int outerRectSize = 48;
		int innerRectSize = 40;
		float scale;

		int circleRadius = 3;
		int actualSize = outerRectSize;

		boolean isTextVisible = true;
		
		Path pathArrowNorth = new Path();
		Path pathArrowSouth = new Path();
		Path pathArrowOutline = new Path();
		Path pathNorthArrowOutline = new Path();
		
		Path pathFullRing = new Path();
		Path pathBearer = new Path();
		Path pathBearer2 = new Path();
		Path pathRing2 = new Path();
		
		Matrix mtxRing = new Matrix();
		Matrix mtxRingShader = new Matrix();
		Matrix mtxRingGap = new Matrix();
		Matrix mtxGauge = new Matrix();

		RectF boundingBox = new RectF();
		RectF innerBoundingBox = new RectF();

		Rect textRect = new Rect();

		int textHeight;
		float[] hsvNorm = new float[] {0f,	0f,	0f}; 
		float[] hsvWork = new float[] {0f,	0f,	0f}; 
		
		
		protected float[] arrowPoints = new float[8];
		protected float[] arrowPointsT = new float[8];

		protected float[] markPoints = new float[8];
		protected float[] markPointsT = new float[8];

		protected float[] northArrowPoints = new float[8];
		protected float[] northArrowPointsT = new float[8];
		
		protected int strokeWidth = 2;
		// work scaled values
		protected int radiusExternal = 1;
		protected int radiusInternal = 1;
		protected float bigTextSize = 32;
		
		public CompassSmallView() {
		}

		/**
		 * Resets the design values, styles the paints, then pre-renders the ring. strokeWidth is
		 * an int, so 2 × 1.5 truncates to 3.
		 */
		public void initialise(Rect rc, Resources r) {
			outerRectSize = 48;
			innerRectSize = 40;
			circleRadius = 3;
			actualSize = outerRectSize;
			strokeWidth = 2;
			// work scaled values
			radiusExternal = 1;
			radiusInternal = 1;
			
			strokeWidth *= onePix;
		
			// ring and inlay
			smallRingEdgePaint.setColor(clrRingEdge);
			smallRingEdgePaint.setStrokeWidth(strokeWidth);
			smallRingEdgePaint.setStyle(Paint.Style.STROKE);
			
			markerEdge.setColor(Color.WHITE);
			markerEdge.setStrokeWidth(strokeWidth);
			markerEdge.setStyle(Paint.Style.STROKE);

			// text
			mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
			smallTextPaint.setTypeface(mFace);
			smallTextPaint.setColor(clrText);
			smallTextPaint.setTextSize(12f * onePix);
			smallTextPaint.setSubpixelText(true);
			smallTextPaint.setTextAlign(Paint.Align.CENTER);
			textHeight = (int)smallTextPaint.measureText("Y");
			
			bigTextPaint.setTypeface(mFace);
			bigTextPaint.setColor(clrText);
			bigTextPaint.setTextSize(bigTextSize * onePix);
			bigTextPaint.setSubpixelText(true);
			bigTextPaint.setTextAlign(Paint.Align.CENTER);
			
			Color.colorToHSV(clrNorm, hsvNorm);
			
			reticlePaint.setColor(clrReticle);
			reticlePaint.setStrokeWidth(onePix);
			reticlePaint.setStyle(Paint.Style.STROKE);
		
			arrowPaintNorth.setColor(Color.argb(255, 255, 0, 0));
			arrowPaintNorth.setStrokeWidth(3 * onePix);
			arrowPaintNorth.setStyle(Paint.Style.FILL);

			arrowPaintSouth.setColor(Color.argb(255, 51, 51, 255));
			arrowPaintSouth.setStrokeWidth(3 * onePix);
			arrowPaintSouth.setStyle(Paint.Style.FILL);
		
			// arrow outline
			arrowPaintOutline.setColor(Color.argb(255, 250, 250, 250));
			arrowPaintOutline.setStrokeWidth(1 * onePix);
			arrowPaintOutline.setStyle(Paint.Style.FILL_AND_STROKE);
			arrowPaintOutline.setShadowLayer(3 * onePix, 2 * onePix, 3 * onePix, Color.argb(96, 0, 0, 0));
			
			// The rect height is heightSmall, since initGraphics passes (0, 0, widthSmall,
			// heightSmall).
			generateImage(rc.height());
		}

		private void generateImage(int measuredHeight) {
			// size of the compass circle
			actualSize = (int)(Math.min(widthSmall, heightSmall) - 6 * onePix);
			scale = (float)actualSize / (float)outerRectSize;
			
			int px = widthSmall / 2;
			int py = (int)(actualSize / 2 + 2 * onePix);
		
			Point center = new Point(px, py);
			
			radiusExternal = Math.round(outerRectSize * scale / 2f);
			radiusInternal = Math.round(innerRectSize * scale / 2f);

			// text area - in bottom
			textRect.left = 0;
			textRect.right = widthSmall - 1;
			// The text area is below the dial: top = actualSize + 8 px, bottom one pixel above the
			// view's bottom edge. The example gives 122 to 159.
			textRect.top = (int)(measuredHeight - (measuredHeight - actualSize) + 8 * onePix);
			textRect.bottom = (int)(measuredHeight - 1 * onePix);
			
			// Text below the dial is drawn only when the area is at least one text height tall.
			isTextVisible = textRect.height() >= textHeight;
			
			boundingBox.set(center.x - radiusExternal, center.y - radiusExternal,
					center.x + radiusExternal, center.y + radiusExternal);

			innerBoundingBox.set(center.x - radiusInternal, center.y - radiusInternal,
					center.x + radiusInternal, center.y + radiusInternal);

			LinearGradient outerShader = new LinearGradient(0, boundingBox.top, center.y,
					boundingBox.bottom, clrRingTop, clrRingBottom, Shader.TileMode.CLAMP);
			smallRingPaint.setShader(outerShader);

			LinearGradient innerShader = new LinearGradient(0, innerBoundingBox.top, center.y,
					innerBoundingBox.bottom, clrInnerTop, clrInnerBottom, Shader.TileMode.CLAMP);
			smallRingInternalPaint.setShader(innerShader);
			
			pathFullRing.reset();
			pathFullRing.addCircle(px, py, radiusExternal, Path.Direction.CW); 
			pathFullRing.addCircle(px, py, radiusInternal, Path.Direction.CW);
			pathFullRing.setFillType(Path.FillType.EVEN_ODD);

			
			// pre calculating
			mImage = Bitmap.createBitmap(
					(int) (boundingBox.width() + strokeWidth * 2),
					(int) (boundingBox.height() + strokeWidth * 2), bmConfig);

			Canvas canvas = new Canvas(mImage);
			
			// The MIL style draws thin reticle circles and, every 5°, ticks at multiples of 30
			// with direction letters inside the ring at 0, 90, 180 and 270. Other 5° angles only
			// change the stroke width.
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				smallTextPaint.setColor(clrCompassRingEdge);
			
				reticlePaint.setColor(clrCompassRingEdge);
				reticlePaint.setStrokeWidth(2 * onePix);
				reticlePaint.setAlpha(164);
				
				canvas.drawCircle(px, py, radiusInternal, reticlePaint);
				canvas.drawCircle(px, py, radiusExternal, reticlePaint);
				
				markPoints[0] = (px);
				markPoints[1] = (py - radiusExternal);

				markPoints[2] = (px);
				markPoints[3] = (py - radiusExternal + 2 * scale);
				
				markPoints[4] = (px);
				markPoints[5] = (py - radiusExternal + 4 * scale);
				
				markPoints[6] = (px);
				markPoints[7] = (py - radiusExternal + 6 * scale);
				
				// build ticks of circle
				float x = 0, y = 0;
				for (int i = 0; i < 360; i += 5) {
					mtxRing.reset();
					mtxRing.setRotate(i, px, py);
					mtxRing.mapPoints(markPointsT, markPoints);
					
					if (i % 90 == 0) {
						
						reticlePaint.setStrokeWidth(2 * onePix);
						
						canvas.drawLine(markPointsT[0], markPointsT[1],
								markPointsT[6], markPointsT[7], reticlePaint);
						String headString = CompassDirectionSmall.values()[i / 90].toString();
						
						// The width is measured with the outer class's textPaint, not
						// smallTextPaint.
						float headStringWidth = textPaint.measureText(headString);
						
						// place direction letter inside the ring
						switch (i / 90) {
						
						//North
						case 0:
							// Letters are placed per quadrant relative to the inner end of the
							// cardinal tick: N below it, E to its left, S at it, W to its right.
							x = markPointsT[6];
							y = markPointsT[7] + (smallTextPaint.getTextSize());
							
							break;
							
						// East
						case 1:
							x = markPointsT[6] - headStringWidth;
							y = markPointsT[7] + smallTextPaint.getTextSize() / 2f;
							
							break;
						// South
						case 2:
							x = markPointsT[6];
							y = markPointsT[7];
							
							break;
							
							
						// West
						case 3:
							x = markPointsT[6] + headStringWidth;
							y = markPointsT[7] + smallTextPaint.getTextSize() / 2f;
							break;
						}
				
						canvas.drawText(headString, x, y, smallTextPaint);

					} else if (i % 30 == 0) {
						reticlePaint.setStrokeWidth(2 * onePix);
						canvas.drawLine(markPointsT[0], markPointsT[1],
								markPointsT[4], markPointsT[5], reticlePaint);
					} else {
						reticlePaint.setStrokeWidth(onePix);
					}
					
				}
				
			} else {
				// The normal style draws the inner disk, ticks pointing inward from the inner
				// radius at 1, 3 and 5 scale units, and then the ring band and its edge on top.
				canvas.drawCircle(px, py, radiusInternal + 2, smallRingInternalPaint);
				
				markPoints[0] = (px);
				markPoints[1] = (py - radiusInternal);

				markPoints[2] = (px);
				markPoints[3] = (py - radiusInternal + 1 * scale);
				
				markPoints[4] = (px);
				markPoints[5] = (py - radiusInternal + 3 * scale);
				
				markPoints[6] = (px);
				markPoints[7] = (py - radiusInternal + 5 * scale);
				
				// build ticks of circle
				for (int i = 0; i < 360; i += 5) {
					mtxRing.reset();
					mtxRing.setRotate(i, px, py);
					mtxRing.mapPoints(markPointsT, markPoints);
					
					if (i % 90 == 0) {
						canvas.drawLine(markPointsT[0], markPointsT[1],
								markPointsT[6], markPointsT[7], reticlePaint);
						
					} else if (i % 30 == 0) {
						canvas.drawLine(markPointsT[0], markPointsT[1],
								markPointsT[4], markPointsT[5], reticlePaint);
					} else {
						canvas.drawLine(markPointsT[0], markPointsT[1],
								markPointsT[2], markPointsT[3], reticlePaint);
					}
					
				}
				
				canvas.drawPath(pathFullRing, smallRingPaint);
				canvas.drawCircle(px, py, radiusExternal, smallRingEdgePaint);
			}
			
			// pre calculated arrow path
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				// North small arrow
				arrowPoints[0] = 0;
				// Diamond-shaped needle around the origin: tips at ± nearly the inner radius and
				// sides at ± circleRadius × scale. The MIL tips stop 3 px short of the ring.
				arrowPoints[1] = -(radiusInternal - 3 * onePix);
	
				arrowPoints[2] = (circleRadius * scale);
				arrowPoints[3] = 0;
				
				arrowPoints[4] = 0;
				arrowPoints[5] = (radiusInternal - 3 * onePix);
	
				arrowPoints[6] = (-circleRadius * scale);
				arrowPoints[7] = 0;
			} else {
				// North small arrow
				arrowPoints[0] = 0;
				arrowPoints[1] = -(radiusInternal - 1);
		
				arrowPoints[2] = (circleRadius * scale);
				arrowPoints[3] = 0;
				
				arrowPoints[4] = 0;
				arrowPoints[5] = (radiusInternal);
		
				arrowPoints[6] = (-circleRadius * scale);
				arrowPoints[7] = 0;
			}
			
			// first Triangle path
			pathArrowNorth.reset();
			pathArrowNorth.moveTo(arrowPoints[0], arrowPoints[1]);
			pathArrowNorth.lineTo(arrowPoints[2], arrowPoints[3]);
			pathArrowNorth.lineTo(arrowPoints[6], arrowPoints[7]);
			pathArrowNorth.close();
			
			// set bearing arrow
			pathBearer.reset();
			// Bearing pointer: apex 3 px inside the inner ring, base on the outer ring just inside
			// the edge stroke.
			pathBearer.moveTo(0, -radiusInternal + 3 * onePix);
			pathBearer.lineTo(-circleRadius * scale, -radiusExternal + strokeWidth);
			pathBearer.lineTo(circleRadius * scale, -radiusExternal + strokeWidth);
			pathBearer.close();

			// draw second part of simbol South
			pathArrowSouth.reset();
			pathArrowSouth.moveTo(arrowPoints[2], arrowPoints[3]);
			pathArrowSouth.lineTo(arrowPoints[4], arrowPoints[5]);
			pathArrowSouth.lineTo(arrowPoints[6], arrowPoints[7]);
			pathArrowSouth.close();
			
			// outline of the whole arrow
			pathArrowOutline.reset();
			pathArrowOutline.moveTo(arrowPoints[0], arrowPoints[1]);
			pathArrowOutline.lineTo(arrowPoints[2], arrowPoints[3]);
			pathArrowOutline.lineTo(arrowPoints[4], arrowPoints[5]);
			pathArrowOutline.lineTo(arrowPoints[6], arrowPoints[7]);
			pathArrowOutline.close();

			// fill arrow for marker
			northArrowPoints[0] = 0;
			// A smaller diamond, 5 px short of the inner ring, used as the needle outline when
			// rotated with the declination.
			northArrowPoints[1] = -(radiusInternal - 5 * onePix);
	
			northArrowPoints[2] = (circleRadius * scale);
			northArrowPoints[3] = 0;
			
			northArrowPoints[4] = 0;
			northArrowPoints[5] = radiusInternal - 5 * onePix;
	
			northArrowPoints[6] = (-circleRadius * scale);
			northArrowPoints[7] = 0;
			
			// north arrow outline path
			pathNorthArrowOutline.reset();
			pathNorthArrowOutline.moveTo(northArrowPoints[0], northArrowPoints[1]);
			pathNorthArrowOutline.lineTo(northArrowPoints[2], northArrowPoints[3]);
			pathNorthArrowOutline.lineTo(northArrowPoints[4], northArrowPoints[5]);
			pathNorthArrowOutline.lineTo(northArrowPoints[6], northArrowPoints[7]);
			pathNorthArrowOutline.close();
		}
		
		/**
		 * Blits the ring unless car mode is active in the MIL style, where only a thick circle is
		 * drawn. It then draws the bearing pointer, and outside car mode the needle and the
		 * heading and bearing text below. In car mode large heading text with the direction name
		 * goes in the centre and the bearing below the circle.
		 */
		public void draw(Canvas canvas) {
			int w = CompassScaleView.this.getMeasuredWidth();
			int h = CompassScaleView.this.getMeasuredHeight();
			int sz = Math.min(w, h);
			
			int px = widthSmall / 2;
			int py = (int)(actualSize / 2 + 2 * onePix);
			
			// Animation step for the small layout uses the smaller measured side of the view.
			defArrowStep = (float)(360.0 / (2.0 * Math.PI * sz));
			defArrowRadStep = (float)Math.toRadians(defArrowStep);
			
			smallTextPaint.setTextSize(12 * onePix);
			
			if (!isCarModeActive()) {
				canvas.drawBitmap(mImage, px - radiusExternal - strokeWidth, py - radiusExternal - strokeWidth, null);
			} else if (visStyle == Preferences.VIS_STYLE_MIL) {
				reticlePaint.setColor(clrCompassRingEdge);
				reticlePaint.setStrokeWidth(4 * onePix);
				canvas.drawCircle(px, py, radiusExternal, reticlePaint);
			} else {
				canvas.drawBitmap(mImage, px - radiusExternal - strokeWidth, py - radiusExternal - strokeWidth, null);
			}
			
			// draw bearing arrow
			if (bearing >= 0) {
				mtxRing.reset();
				// Rotating by bearing - north shows the bearing relative to the heading: north 30
				// and bearing 45 puts the pointer 15° right of the top.
				mtxRing.setRotate(-north + bearing);
				mtxRing.postTranslate(px, py);
				
				// move arrow pointer to its position
				pathBearer.transform(mtxRing, pathBearer2);
				
				bearingPaint.setStrokeWidth(2 * onePix);
				bearingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				if (visStyle == Preferences.VIS_STYLE_MIL) {
					bearingPaint.setColor(clrActiveBearing);
				} else {
					bearingPaint.setColor(clrBearingArrow);
				}
				canvas.drawPath(pathBearer2, bearingPaint);
			}

			if (!isCarModeActive()) {
				// draw arrows with marks
				drawArrow(canvas, px, py);
			}
				
			
			if (isTextVisible && !isCarModeActive()) {
				
				// The heading is on the first text line; a set bearing goes on the second line,
				// one text size lower, in the bearing color, and the color is restored afterwards.
				String displayString = getHeadingString(CompassScaleView.this.north) + getHeadingUnits();
				canvas.drawText(displayString,
						textRect.left + textRect.width() / 2,
						textRect.top + smallTextPaint.getTextSize(), smallTextPaint);

				if (bearing >= 0) {
					displayString = getHeadingString(CompassScaleView.this.bearing) + getHeadingUnits();
					int oldColor = smallTextPaint.getColor();
					if (visStyle == Preferences.VIS_STYLE_MIL) {
						smallTextPaint.setColor(clrActiveBearing);
					} else {
						smallTextPaint.setColor(clrBearingArrow);
					}
					
					canvas.drawText(displayString,
							textRect.left + textRect.width() / 2,
							textRect.top + smallTextPaint.getTextSize() * 2, smallTextPaint);
					
					smallTextPaint.setColor(oldColor);
				}
			}
			
			if (isCarModeActive()) {
				// draw heading near middle
				bigTextPaint.setShadowLayer(5f, 0f, 0f, Color.argb(255, 0, 0, 0));
				
				// In degree mode the sign is part of the string; other units draw the unit below
				// the value in the small paint.
				if (headingUnits == Preferences.VIS_HEADING_DEGREE) {
					String displayString = getHeadingString(north) + "\u00B0";
					
					bigTextPaint.setTextSize(bigTextSize * onePix);
					canvas.drawText(displayString, px + bigTextPaint.getTextSize() / 6, py + bigTextPaint.getTextSize() / 2, bigTextPaint);
				} else {
					String displayString = getHeadingString(north);
					bigTextPaint.setTextSize(bigTextSize * 0.8f * onePix);
					canvas.drawText(displayString, px, py + bigTextPaint.getTextSize() / 4, bigTextPaint);
					
					// draw units
					canvas.drawText(getHeadingUnits(), px + bigTextPaint.getTextSize() / 6, py + bigTextPaint.getTextSize() / 3 + smallTextPaint.getTextSize(), smallTextPaint);
					
				}

				// The compass point name sits above the centre at 0.6 of the big size.
				String displayString = CompassScaleView.this.getHeadingDirectionString();
				bigTextPaint.setTextSize(bigTextSize * 0.6f * onePix);
				
				canvas.drawText(displayString, px, py - bigTextPaint.getTextSize() * 0.8f , bigTextPaint);
					
				// draw bearing below the circle
				if (bearing >= 0) {
					bigTextPaint.setShadowLayer(0f, 0f, 0f, Color.argb(80, 0, 0, 0));
					int oldColor = bigTextPaint.getColor();
					if (visStyle == Preferences.VIS_STYLE_MIL) {
						bigTextPaint.setColor(clrActiveBearing);
					} else {
						bigTextPaint.setColor(clrBearingArrow);
					}
					
					// Bearing text below the circle at a fixed 22 units; non-degree units use
					// drawValue to place the unit beside the number.
					bigTextPaint.setTextSize(22 * onePix);
					
					if (headingUnits == Preferences.VIS_HEADING_DEGREE) {
						displayString = getHeadingString(bearing) + getHeadingUnits();
						canvas.drawText(displayString, px, py + radiusExternal + bigTextPaint.getTextSize(), bigTextPaint);
					} else {
						displayString = getHeadingString(bearing);
						drawValue(canvas, px, (int)(py + radiusExternal + bigTextPaint.getTextSize()), displayString, getHeadingUnits(), bigTextPaint, smallTextPaint);
					}
					bigTextPaint.setColor(oldColor);
				}
			}
		}

		/**
		 * Same as CompassBigView.drawValue, but the unit sits a full unit size to the right and
		 * the degree sign lift uses 1.5 × unit size.
		 */
		private void drawValue(Canvas canvas, int x, int y, String val, String unit, Paint paintVal, Paint paintUnit) {
			canvas.drawText(val, x, y, paintVal);
			paintVal.getTextBounds(val, 0, val.length(), rcWork2 );
			paintUnit.getTextBounds(unit, 0, unit.length(), rcWork1);
			int yOff = 0;
			float unitSize = paintUnit.getTextSize();
			if (unit == "\u00B0") {
				yOff -= (int)(paintVal.getTextSize() - unitSize * 1.5);
			}
			canvas.drawText(unit, x + rcWork2.width() / 2 + unitSize, y + yOff, paintUnit);
		}
		
		private void drawNorthArrow(Canvas canvas, int px, int py) {
			mtxGauge.reset();
			// Rotated by heading plus declination so the outline points to magnetic north; it is
			// drawn only in day mode and the outline color is restored after use.
			mtxGauge.setRotate(-(CompassScaleView.this.north + CompassScaleView.this.declination ));
			mtxGauge.postTranslate(px, py);

			// draw outlined arrow in day mode
			if (dayMode) {
				arrowPaintOutline.setColor(Color.argb(255, 128, 128, 128));
				pathNorthArrowOutline.transform(mtxGauge, pathRing2);
				canvas.drawPath(pathRing2, arrowPaintOutline);
				arrowPaintOutline.setColor(Color.argb(255, 250, 250, 250));
			} 
			
		}
		
		private void drawArrow(Canvas canvas, int px, int py) {
			mtxGauge.reset();
			// Rotating by -north keeps the needle's north tip pointing north as the device turns.
			// In day mode the outline goes first, then the red north half and the blue south half
			// over it.
			mtxGauge.setRotate(-CompassScaleView.this.north);
			mtxGauge.postTranslate(px, py);

			// draw outlined arrow in day mode
			if (dayMode) {
				pathArrowOutline.transform(mtxGauge, pathRing2);
				canvas.drawPath(pathRing2, arrowPaintOutline);
			} 
			
			// draw first part of simbol North
			pathArrowNorth.transform(mtxGauge, pathRing2);
			canvas.drawPath(pathRing2, arrowPaintNorth);
			
			// draw second part of simbol South
			pathArrowSouth.transform(mtxGauge, pathRing2);
			canvas.drawPath(pathRing2, arrowPaintSouth);
		}

		private Rect rcWork1 =  new Rect(); // work rect 1
		private Rect rcWork2 = new Rect();	// work rect 2
		
	}

}
