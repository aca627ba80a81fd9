/*
 * Draws an Android view that shows device tilt, either as a bubble level or as a clinometer, in a
 * small size and a big size. Each time fresh accelerometer and magnetometer readings are both
 * present, the sensor listener builds a rotation matrix, remaps it for the screen orientation and
 * the active tool, and turns it into pitch and roll. It smooths these and stores them as target
 * angles. A Handler-driven runnable then steps the displayed angles toward the targets and
 * invalidates the view. The generate methods render static rings, scales and labels into bitmaps
 * and set layout fields; onDraw overlays the live needle, bubble and text on them, so
 * setViewDimensions must run before drawing. Zero offsets and the chosen tool are kept in private
 * shared preferences, and setPause registers or removes the sensor and orientation listeners.
 */
package com.valnozo.ulysse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view is its own touch and long-click listener, and it receives the device orientation
 * through setOrientation from the ScreenOrientable interface.
 */
public class Inclinometer extends View implements ScreenOrientable, View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
	private static String TAG = "Inclinometer";
	
	/**
	 * Radius in unscaled design units; multiplied by scaleBig, it gives the inner radius where the
	 * big needles start and sets the spacing of the three centre text rows.
	 */
	private static final int inclArrowBaseRadius = 40;
	
	/**
	 * viewType holds one of these; it picks the measuring rule in onMeasure and the drawing path
	 * in onDraw.
	 */
	static final int VIEW_TYPE_SMALL = 0;
	static final int VIEW_TYPE_BIG = 1;

	/**
	 * These four are set only by setViewDimensions and stay zero until it runs, so no bitmap can
	 * be generated before that call.
	 */
	private int heightBig;
	private int widthBig;
	private int widthSmall;
	private int heightSmall;

	private Context mContext;
	
	/**
	 * gScreenOrientation is changed by the orientation listener with hysteresis.
	 * gUsedScreenOrientation is the value actually used for remapping and drawing; switchToolType
	 * copies it from gScreenOrientation only while the clinometer tool is active. Both are static,
	 * so every instance shares them.
	 */
	static int gScreenOrientation = ORIENTATION_PORTRATE_TOP;
	static int gUsedScreenOrientation = ORIENTATION_PORTRATE_TOP;
	/**
	 * Raw degrees last reported by the orientation listener, stored before the landscape-right
	 * shift is applied.
	 */
	private static int gOrientationDeg = 0;
	
	/**
	 * filter[0] averages the azimuth in radians inside onSensorChanged, before it is converted to
	 * degrees.
	 */
	static SensorFilter filter[] = new SensorFilter[] {
		new SensorFilter(3), 	// for X azimuth
		new SensorFilter(3), 	// for Y tilt
		new SensorFilter(3) 	// for Z roll
	};

	static float mAzimuth = 0;
	static int lastAcc = 0;
	static double currMagVal = 0;
	
	private static float normMagnet = 50;
	private static float normMagnetHoriz = 50;
	private static float normTolerance = 0.05f;
	private static float normTotal = 50;
	private static float declination = 0;
	private static float inclination = 0;

	private static float normX = 0;
	private static float normY = 0;
	private static float normZ = 0;
	

	/**
	 * Car outline as x,y pairs in pixels relative to the dial centre. generateSmallImage offsets
	 * them by the centre, traces them into arrowSmall and uses their smallest x after the first
	 * point (-22) to place the inner ends of the horizon lines.
	 */
	static float[] carPoints = new float[] {
		-15f, 7.5f, -15f, 13.5f, -20f, 13.5f, -20f, 7.5f, -22f, 6f, -22f, -4f,
		-20f, -6f, -16f, -14f, 16f, -14f, 20f, -6f, 22f, -4f, 22f, 6f, 20f, 7.5f,
		20f, 13.5f, 15f, 13.5f, 15f, 7.5f
	};

	/**
	 * Corners of a rectangle centred on the origin, as x,y pairs.
	 */
	static float[] biPoints = new float[] {
		-98.25f, -43.25f, 98.25f, -43.25f, 98.25f, 43.25f, -98.25f, 43.25f
	};
	/**
	 * Each value is the polar angle of the matching corner in biPoints: atan2(43.25, 98.25) is
	 * about 23.76°, and 180 minus that gives 156.24°, with signs following the corner's quadrant.
	 */
	static float[] biAngles = new float[] {
		-156.24f, -23.76f, 23.76f, 156.24f
	};

	/**
	 * Latest raw values copied from sensor events; getRotationMatrix reads accels and magnetics
	 * once both halves of a pair have arrived.
	 */
	static float[] magnetics = new float[3];
	static float[] accels    = new float[3];
	static float[] orients   = new float[3];
	
	static int gMagAccuracy = 0;
	
	/**
	 * Latest accelerometer Z value, the same number as accels[2]. checkToolType compares it with
	 * ACCEL_FOR_BUBBLE, and drawBigClinometer uses it to fade in the bubble hint.
	 */
	static float accelZ = 0;

	/**
	 * Filter 0 receives pitch shifted by +90 and filter 1 receives roll shifted by +180; the
	 * arguments 180 and 360 match the spans of those shifted ranges.
	 */
	static SensorFilterLms filterLms[] = new SensorFilterLms[] {			
		new SensorFilterLms(180.0f),
		new SensorFilterLms(360.0f),
		new SensorFilterLms(180.0f)
	};
	
	/**
	 * Delay in milliseconds between animation steps posted by doScaleRotate.
	 */
	private static long animPeriod = 150;
	/**
	 * Read from PREF_VIS_ALT; in the military style it picks shaded gradient fills instead of
	 * plain outlines.
	 */
	private static boolean m3D = false;

	/**
	 * Sizes of the decoded bubble bitmaps, set in initialise. The default of 1 only keeps the
	 * divisions harmless before that.
	 */
	protected int bigBubbleWidth = 1;
	protected int bigBubbleHeight = 1;
	protected int smallBubbleWidth = 1;
	protected int smallBubbleHeight = 1;

	/**
	 * Paths rebuilt by the generate methods. pathRingShadow holds the clinometer gap shape moved
	 * to the origin, and pathTangentArrow is a wedge around the origin that drawBigBubble rotates.
	 * pathRing2 is scratch space for transformed copies.
	 */
	Path pathRing = new Path();
	Path pathRingShadow = new Path();
	Path pathFullRing = new Path();
	Path pathTangentArrow = new Path();
	
	Path pathRing2 = new Path();
	
	/**
	 * Reusable matrices, so drawing does not allocate a new matrix for every frame.
	 */
	Matrix mtxRing = new Matrix();
	Matrix mtxRingShader = new Matrix();
	Matrix mtxRingGap = new Matrix();
	Matrix mtxGauge = new Matrix();
	
	/**
	 * boundingBox and innerBoundingBox are reset by each generator for gradients and arcs.
	 * textRect is the text area under the small dial.
	 */
	RectF boundingBox = new RectF();
	RectF innerBoundingBox = new RectF();
	Rect textRect = new Rect();

	/**
	 * Car needle colours picked by roll thresholds in drawSmallCar.
	 */
	int clrNorm = Color.rgb(0x00, 0x80, 0x00);
	int clrCarNorm = Color.rgb(0x00, 0xff, 0x55);
	int clrCarAlert = Color.rgb(0xff, 0xb7, 0x00);
	int clrCarDanger = Color.rgb(0xfa, 0x00, 0x00);
	
	/**
	 * hsvNorm is filled from clrNorm in initialise.
	 */
	float[] hsvNorm = new float[] {0, 0, 0};
	float[] hsvWork = new float[] {0, 0, 0};
	
	/**
	 * Set by the big generators and read by drawBigBubble and drawBigClinometer, so the live
	 * values line up with the labels baked into the bitmap.
	 */
	protected int limbTextY = 0;
	protected int limbTextYStep = 0;
	
	/**
	 * gaugePoints holds seven x,y pairs for the small needle. horizonPoints holds two line
	 * segments, relative to the centre, drawn beside the car.
	 */
	protected float[] gaugePoints = new float[14];
	protected float[] horizonPoints = new float[8];

	/**
	 * arrowSmall is the untransformed template, and arrowSmallT receives its rotated copy on each
	 * draw; the big arrows follow the same template-and-copy pattern.
	 */
	protected Path arrowSmall = new Path();
	protected Path arrowSmallT = new Path();

	protected Path arrowBig = new Path();
	protected Path arrowSlopeBig = new Path();
	protected Path arrowBigT = new Path();

	protected float[] zPointsLeft = new float[4];
	protected float[] zArrowPoints = new float[4];
	
	protected float[] gaugePointsT = new float[16];
	protected float[] zPointsLeftT = new float[4];
	protected float[] zArrowPointsT = new float[4];

	protected int strokeWidth = 2;

	/**
	 * Dial radii written by the generators and read by the draw methods to place bitmaps and
	 * bubbles.
	 */
	protected int radiusExternalSmall = 1;
	protected int radiusInternalSmall = 1;

	protected int radiusExternalBig = 1;
	protected int radiusInternalBig = 1;
	/**
	 * The big bitmap gets shadowRadiusBig + shadowOffsetMax = 18 extra pixels, and its centre
	 * moves by half of that (9) plus strokeWidth, so the blurred ring shadow is not clipped at the
	 * bitmap edge.
	 */
	protected int shadowRadiusBig = 15;
	protected int shadowOffsetMax = 3;

	/**
	 * VIEW_TYPE_SMALL or VIEW_TYPE_BIG, switched by setSmallView and setBigView.
	 */
	private int viewType = VIEW_TYPE_SMALL;
	
	private boolean carMode = false;
	
	/**
	 * The active tool. initialise overwrites it from the LEVEL_MODE preference, which defaults to
	 * bubble when nothing has been saved.
	 */
	private int mViewMode = VIEW_MODE_CLINOMETER;
	/**
	 * Preference keys used in the WORKING_PREF file for the tool and the three zero offsets.
	 */
	private static final String LEVEL_MODE = "LevelMode";
	private static final String ROLL_ZERO = "Roll0";
	private static final String ROLL_ZERO_BUBBLE = "Roll0b";
	private static final String PITCH_ZERO_BUBBLE = "Pitch0b";

	public static final String WORKING_PREF = "UlysseCompassPref";

	/**
	 * Z acceleration in m/s² at or above which checkToolType picks the bubble tool. With gravity
	 * about 9.81, a still device reaches it when the screen faces up within about acos(6/9.81) ≈
	 * 52° of level.
	 */
	private static final float ACCEL_FOR_BUBBLE = 6.0f;

	static final int VIEW_MODE_BUBBLE = 0;
	static final int VIEW_MODE_CLINOMETER = 1;

	/**
	 * In degrees. Readings inside this range move the bubble linearly, and larger readings pin it
	 * to the rim.
	 */
	private float bubbleRange = 10.0f; // boundary of bubble

	/**
	 * mPitch and mRoll are the displayed values, which the animation moves toward mPitchTrg and
	 * mRollTrg. The zero fields are offsets the user sets by touch: mRollZero for the clinometer,
	 * and the two bubble zeros for the bubble tool.
	 */
	float mPitch = 0.0f;
	float mPitchZeroBubble = 0.0f;
	float mRoll = 0.0f;
	float mRollZero = 0.0f;
	float mRollZeroBubble = 0.0f;
	/**
	 * Percent slope of the zero-corrected roll, recomputed on each animation step.
	 */
	float mSlope = 0;
	
	float angleXTrg = 0;
	float angleYTrg = 0;

	float mPitchTrg = 0.0f;
	float mRollTrg = 0.0f;

	/**
	 * scale is (workSize - 6) / outerRectSize for the small dial; scaleBig is workSize /
	 * outerRectSizeBig for the big one.
	 */
	float scale;
	float scaleBig;

	/**
	 * Four points along one radial line at the top of a ring, at increasing depths. Rotating them
	 * gives the ends of short, medium and long ticks in markPointsT.
	 */
	protected float[] markPoints = new float[8];
	protected float[] markPointsT = new float[8];

	/**
	 * Design sizes in unscaled units; initGraphics resets them and the generators multiply them by
	 * scale or scaleBig.
	 */
	int outerRectSize = 48;
	int innerRectSize = 40;
	int markerSize = 8;

	int outerRectSizeBig = 215;
	int innerRectSizeBig = 195;
	int markerSizeBig = 12;

	int inclOutDiameter = 185;
	int inclOutMarkDiameter = 152;
	int inclInMarkDiameter = 124;
	int inclInDiameter = 152;
	int inclInEndDiameter = 90;
	/**
	 * Device pixels per design pixel, read from the one_pixel dimension resource.
	 */
	float onePix = 1.0f;
	
	int bigTextSize = 20;
	int midTextSize = 14;
	int titleTextSize = 10;
	
	/**
	 * When false, the small dial moves to the bottom of the view and the text moves to the
	 * top-left corner.
	 */
	boolean verticalLayout = true;
		
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringInternalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textDisplayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint markerEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set by generateSmallImage; the small draw methods print values only when the text area under
	 * the dial is tall enough.
	 */
	boolean isTextVisible = true;
	
	public Bitmap.Config bmConfig = Bitmap.Config.ARGB_8888;
	
	/**
	 * Big dial outer and inner radii. radius2 also bounds the touch area that sets zeros or
	 * switches tools.
	 */
	protected int radius1;
	protected int radius2;
 	
	protected Bitmap mImageBubble;
	protected Bitmap mSmallBubble;
	protected Bitmap mImageCar;
	protected Bitmap mImageLevel;
	protected Bitmap mBigImage;
	protected Bitmap mBigBubble;

	/**
	 * textHeight is the measured advance width of "yY", and generateSmallImage compares it with
	 * the height of the text area.
	 */
	int textHeight;
	int textDisplayHeight;
	
	private Typeface mFace;
	int textSizeMarkValue = 12;

	// colours
	int clrRingEdge;
	int clrRingTop;
	int clrRingBottom;
	int clrInnerTop;
	int clrInnerTopSmall;
	int clrInnerTopSmallBubble;
	int clrInnerBottomSmall;
	int clrInnerBottomSmallBubble;
	int clrInnerBottom;
	int clrMarks;
	int clrRingEdgeSmallBubble;
	int clrRingTopSmallBubble;
	int clrRingBottomSmallBubble;
	int clrTextStatic;
	int clrText;
	int clrValue;
	int clrActiveZero;
	int clrZero;
	int clrTextSlope;
	int clrArrowFill;
	int clrArrowSlopeFill;
	
	private Paint reticlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint zPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// ---------------------------------------------
	// sensors 
	// ---------------------------------------------
	SensorManager mSensorManager;
	Sensor mMagneticSensor;
	Sensor mAccelerationSensor;
	
	/**
	 * Label strings loaded from resources in initialise. strInfinity stands in for a slope value
	 * whenever the angle is within half a degree of vertical.
	 */
	String strBubbleScaleInfo;
	String strLevelBubbleInfo;
	String strLevelScaleInfo;
	String strAngle;
	String strSlope;
	String strZero;
	String strClinometer;
	String strFieldStrength;
	String strFieldStrengthHorizontal;

	String strPitchSmall;
	String strRollSmall;
	String strPitchBig;
	String strRollBig;
	String strTangential;

	String strInfinity = "";

	/**
	 * Collects the latest sensor values and, once an accelerometer or orientation reading and a
	 * magnetometer reading are both fresh, computes new target pitch and roll and starts the
	 * animation.
	 */
	SensorEventListener sensorListener = new SensorEventListener() {

		// getRotationMatrix and remapCoordinateSystem accept 4x4 matrices, so these arrays hold 16
		// floats.
		private static final int matrix_size = 16;

		public Inclinometer mParent = null;

		// bDataReady marks a new accelerometer or orientation event and bDataReady2 a new
		// magnetometer event. Both must be set before a computation, and both are cleared
		// afterwards so each result uses a fresh pair.
		boolean bDataReady = false;
		boolean bDataReady2 = false;
		int lastOrientation = gScreenOrientation;

		float[] R = new float[matrix_size];
		float[] outR = new float[matrix_size];
		float[] I = new float[matrix_size];
		float[] values = new float[3];

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Records the accuracy of whichever sensor reported last.
			lastAcc = event.accuracy;

			Sensor sensor = event.sensor;
			int type = sensor.getType();
 			switch(type) {
				case Sensor.TYPE_MAGNETIC_FIELD:
					magnetics[0]= event.values[0];
					magnetics[1]= event.values[1];
					magnetics[2]= event.values[2];
					gMagAccuracy = event.accuracy;
					bDataReady2 = true;
					break;
				case Sensor.TYPE_ACCELEROMETER:
					accels[0]   = event.values[0];
					accels[1]   = event.values[1];
					// The chained assignment keeps accelZ equal to accels[2] for checkToolType.
					accelZ = accels[2]   = event.values[2];
					bDataReady = true;
					break;
				// Orientation events fill orients and orPitch/orRoll directly and also count as
				// the accelerometer half of the pair.
				case Sensor.TYPE_ORIENTATION:
					orients[0]   = event.values[0];
					orients[1]   = event.values[1];
					orients[2]   = event.values[2];
					orPitch = orients[1];
					orRoll = orients[2];
					bDataReady = true;
					break;
			}

			if (bDataReady && bDataReady2) {
				bDataReady2 = bDataReady = false;

				SensorManager.getRotationMatrix(R, I, accels, magnetics);
				
				// For a device reported as ORIENTATION_LANDSCAPE_RIGHT, R is turned a quarter turn
				// first, so the later remaps see the same axes as on a portrait device.
				if (deviceOrientation == ORIENTATION_LANDSCAPE_RIGHT) {
					SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R);
				}

				// Clinometer with a rotated screen: each screen orientation gets its own remap, so
				// the roll that getOrientation returns is measured in the plane of the upright
				// screen.
				if(gUsedScreenOrientation != ORIENTATION_PORTRATE_TOP && mViewMode != VIEW_MODE_BUBBLE) {
					if(gUsedScreenOrientation == ORIENTATION_LANDSCAPE_RIGHT) {
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, outR);
					} else if(gUsedScreenOrientation == ORIENTATION_LANDSCAPE_LEFT) {
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, outR);
					} else if(gUsedScreenOrientation == ORIENTATION_PORTRATE_BOTTOM) {
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, outR);
					}
				} else {
					// When |accels[1]| is above 4 m/s², about asin(4/9.81) ≈ 24° from flat, the
					// clinometer uses the upright remap (X, Z); otherwise the flat remap (X, Y) is
					// used.
					if (deviceOrientation != ORIENTATION_LANDSCAPE_RIGHT) {
						  if (Math.abs(accels[1]) > 4 && mViewMode == VIEW_MODE_CLINOMETER) {
						    // matrix for vertical screen
						    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
						    Log.d(TAG, "vertical");
						  } else {
						    // matrix for horizontal screen
						    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
						    Log.d(TAG, "horizontal");
						  }
						} else {
							if (mViewMode == VIEW_MODE_CLINOMETER) {
								SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
							} else {
								SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
							}
						}
				}
				// Extracts azimuth, pitch and roll in radians from the remapped matrix.
				SensorManager.getOrientation(outR, values);

				lastOrientation = gUsedScreenOrientation;
				// The azimuth passes through filter[0] before it is converted to degrees.
				float azimuth = (float) Math.toDegrees(filter[0].average(values[0]));
				
				float pitch = (float) Math.toDegrees(values[1]);
				// Roll is negated here; the ±50° branch and the rotated-screen branch below
				// produce their own signs.
				float roll = -(float) Math.toDegrees(values[2]);
				
				if (gUsedScreenOrientation == ORIENTATION_PORTRATE_TOP) {
				  // In clinometer mode, a roll past ±50° is recomputed from a matrix remapped
				  // around the other axis. The result is folded into one continuous range. The
				  // ORIENTATION_PORTRATE_BOTTOM screen case keeps the first value.
				  if (mViewMode == VIEW_MODE_CLINOMETER && Math.abs(roll) > 50) {
				    if (gScreenOrientation == ORIENTATION_PORTRATE_BOTTOM) {
				      // do nothing
				    } else if(-50> roll) {
				      SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, outR);
				      SensorManager.getOrientation(outR, values);
				      // Example: a remapped roll of 150° stays 150 after the wrap and becomes
				      // -(150 - 90) = -60, which keeps the value on the negative side it started
				      // on.
				      roll = (float) Math.toDegrees(values[2]);
				      if (roll < 0) roll += 360;
				      roll = -(roll - 90);
				    } else {
				      SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, outR);
				      SensorManager.getOrientation(outR, values);
				      // Example: a remapped value of -150° gives roll 150, which needs no wrap and
				      // becomes 150 - 90 = 60.
				      roll = -(float) Math.toDegrees(values[2]);
				      if (roll < 0) roll += 360;
				      roll = roll - 90;
				    }
				  } 
				} else {
				  // With a rotated screen in clinometer mode, pitch and roll are read straight
				  // from the remapped matrix without the sign flip.
				  if (mViewMode == VIEW_MODE_CLINOMETER) {
				    pitch = (float) Math.toDegrees(values[1]);
				    roll = (float) Math.toDegrees(values[2]);
				  }
				}
				// The sensor timestamp in nanoseconds goes to the filters together with each
				// value.
				long time = event.timestamp;
				// shift into positive range for filtering, shifted back afterwards
				pitch += 90;
				roll += 180;
				// The int cast truncates to one decimal after filtering. Example: pitch 12.37 is
				// shifted to 102.37; if the filter returns it unchanged, the cast gives 1023, then
				// 102.3, and shifting back gives a target of 12.3.
				mPitchTrg = (int)(filterLms[0].filter(time, pitch)*10)/10f - 90;
				mRollTrg = (int)(filterLms[1].filter(time, roll)*10)/10f - 180;
				
				// orPitch and orRoll mirror the filtered targets.
				orPitch = mPitchTrg;
				orRoll = mRollTrg;
				
				// When automatic switching is on, switchToolType runs on every computed event,
				// choosing the tool from accelZ and saving the state.
				if (mAutoOrientation) {
					switchToolType();
				}

				// A target that differs from the displayed value at 0.1° resolution starts the
				// animation. Otherwise the small view copies the exact targets, since they already
				// match to one decimal.
				if (isTargetNotReached()) {
					beginRotate(true);
				} else if(viewType == VIEW_TYPE_SMALL){
					mPitch = mPitchTrg;
					mRoll = mRollTrg;
				}
			}
		}
	};
	
	float[] ptWork = new float[2];
	private RectF rcWorkF = new RectF();
	/**
	 * Distance of the last ACTION_DOWN from the view centre; onLongClick reads it to decide
	 * whether the press was inside the dial.
	 */
	private float lastTouchRadius = 0;
	private float north = 0;
	private float northTrg = 0;
	private long lastRotate = 0;
	private boolean bAnimationContinue = false;
	/**
	 * True while doScaleRotate is scheduled or running. beginRotate's getAndSet stops a second
	 * copy of the runnable from being posted.
	 */
	private AtomicBoolean animationRuns = new AtomicBoolean(false);
	
	protected float currAngle = 0;
	protected float currAngleStep = 0;
	protected float defAngleStep = 0.25f;	
	protected float[] declAngleStep = new float[] {
		0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.15f, 1.3f, 1.45f, 1.6f, 1.75f, 1.9f, 2.15f
	};

	private int canvasAngle = 0;
	private int canvasAngleTrg = 0;

	/**
	 * Floors of the last drawn values, used by doScaleRotate to skip redraws for changes smaller
	 * than one degree.
	 */
	private float lastRoll = 0;
	private float lastPitch = 0;

	/**
	 * Handler() binds to the looper of the thread that constructs the view, so doScaleRotate runs
	 * on that thread.
	 */
	private Handler mScaleHandler = new Handler();
	/**
	 * One animation step: moves mRoll and mPitch toward their targets, recomputes mSlope, reposts
	 * itself while a target is still unreached and the view is not paused, then invalidates as
	 * needed.
	 */
	private Runnable doScaleRotate = new Runnable() {

		boolean smallSteps = false;

		// Steps val toward valTrg and returns the new displayed value. The step is defStep, or a
		// quarter of the distance when the distance is over 0.5, and the result is truncated to
		// 0.1. Example in the small view from 0 toward 10: step 2.5 gives 2.5, then step 1.875
		// gives 4.375, truncated to 4.3. A distance of defStep or less snaps straight to valTrg.
		public float checkVal(float val, float valTrg, float range) {
			float defStep = viewType == VIEW_TYPE_SMALL ? 0.25f : 0.11f;
			float trgDist = Math.abs(valTrg - val);

			// close enough values snap to the target
			if(trgDist > defStep) {
				int dir = 1;
				if(valTrg < val) dir = -1;

				float step = defStep;
				if(trgDist > 0.5) {
					step = trgDist/4;
					
				}
				val += dir*step;
				valTrg = (int)(val*10)/10f;
			}

			return valTrg;
		}

		public void run() {
			mRoll = checkVal(mRoll, mRollTrg, 90);
			mPitch = checkVal(mPitch, mPitchTrg, 90);
			
			// Held on animationRuns, so the decision to continue and the flag update are one step
			// relative to beginRotate(false), which clears the flag under the same lock.
			synchronized (animationRuns) {
				bAnimationContinue = isTargetNotReached();
				if (bAnimationContinue) {
					smallSteps = false;

					// Slope in percent of the zero-corrected roll, rounded. Example: 30° gives tan
					// 0.577, so 58; 45° gives 100.
					if (Math.abs(mRoll - mRollZero) <= 45)
						mSlope = Math.round(Math.tan(Math.toRadians(Math
								.abs(mRoll - mRollZero))) * 100);
					else
						mSlope = Math.round(Math.tan(Math.toRadians(Math
								.abs(mRoll - mRollZero))) * 100);

					// While paused, the runnable stops reposting, so the animation ends until
					// beginRotate starts it again.
					if (!onPause) {
						if (smallSteps)
							mScaleHandler.postDelayed(this, animPeriod * 2);
						else
							mScaleHandler.postDelayed(this, animPeriod); // smoothing
					} else {
						mScaleHandler.removeCallbacks(this);
					}
				} else {
					mScaleHandler.removeCallbacks(this);
				}

				// Clearing the flag when the target is reached lets the next sensor event start a
				// new animation through beginRotate.
				animationRuns.set(bAnimationContinue);
			}

			// The small clinometer redraws only after roll moves at least 1° from the last drawn
			// floor. The small bubble redraws on every step while both angles are within 1.2 ×
			// bubbleRange (12°), and beyond that only for 1° changes. The big view redraws on
			// every step.
			if(viewType == VIEW_TYPE_SMALL) {
				if(mViewMode == VIEW_MODE_BUBBLE) {
					if(Math.abs(mRoll) < bubbleRange*1.2 && Math.abs(mPitch) < bubbleRange*1.2) {
						lastRoll = (float)Math.floor(mRoll);
						lastPitch = (float)Math.floor(mPitch);
						invalidate();
					} else if(Math.abs(lastRoll - mRoll) >= 1 || Math.abs(lastPitch - mPitch) >= 1) {
						lastRoll = (float)Math.floor(mRoll);
						lastPitch = (float)Math.floor(mPitch);
						invalidate();
					}
				} else {
					if(Math.abs(lastRoll - mRoll) >= 1) {
						lastRoll = (float)Math.floor(mRoll);
						invalidate();
					}
				}
			} else {
				invalidate();
			}					
		}
	};
	/**
	 * Starts true, so nothing is reposted until setPause(false) registers the sensors.
	 */
	private boolean onPause = true;

	/**
	 * Mirror the latest filtered targets, or the raw orientation-sensor values when those arrive.
	 */
	float orRoll = 0;
	float orPitch = 0;

	/**
	 * Both constructors call initialise, which loads preferences, resources, paints and sensors.
	 * setViewDimensions must still be called before the view can draw.
	 */
	public Inclinometer(Context context) {
		super(context);

		initialise(context, outerRectSize);
	}

	public Inclinometer(Context context, int _scale) {
		super(context);

		initialise(context, _scale);
	}

	private String getViewModeText() {
		return (mViewMode == VIEW_MODE_BUBBLE) ? "bubble" : "angle";
	}

	/**
	 * Sets the measured dimensions. The big view takes the size offered by
	 * the measure specs, the small view uses the preset small dimensions.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the big view takes the size from the measure specs; the small view always reports
		// widthSmall × heightSmall.
		int h = measureHeight(heightMeasureSpec);
		int w = measureWidth(widthMeasureSpec);
		if(viewType == VIEW_TYPE_BIG) {
			setMeasuredDimension(w, h);			
		} else {
			setMeasuredDimension(widthSmall, heightSmall);
		}
	}

	/**
	 * Renders the small-dial bitmaps. In car mode it fills mImageCar and returns. Otherwise it
	 * fills mImageBubble (a full tick ring with guide circles) and mImageLevel (lower-half ticks
	 * plus slope marks), then builds the arrowSmall needle. Existing bitmaps are erased and reused
	 * instead of reallocated.
	 */
	private void generateSmallImage(int height) {
		
		int workSize = Math.min(widthSmall, heightSmall);
		
		// Example: a 150-pixel square gives scale (150 - 6) / 48 = 3.0, so radius1 = round(48·3/2)
		// = 72 and radius2 = 60.
		scale = (float) (workSize - 6) / outerRectSize;

		int cx = workSize / 2;
		int cy = workSize / 2;
		
		
		textRect.left = 0;
		textRect.right = widthSmall-1;
		// This reduces to workSize + 4, so the text area starts 4 pixels below the square dial and
		// runs to the bottom of the view.
		textRect.top = height - (height-workSize) + 4;
		textRect.bottom = height - 1;
		isTextVisible = textRect.height() >= textHeight;

		
		Point center = new Point(cx, cy);

		int radius1 = Math.round(outerRectSize * scale / 2);
		int radius2 = Math.round(innerRectSize * scale / 2);

		// initialize outer gradient pen
		boundingBox.set(center.x - radius1, center.y - radius1, center.x + radius1, center.y + radius1);
		innerBoundingBox.set(center.x - radius2, center.y - radius2, center.x + radius2, center.y + radius2);
		
		// The gradient runs from (0, top) to (cy, bottom), so the shading falls diagonally across
		// the ring.
		LinearGradient outerShader = new LinearGradient(0, boundingBox.top, center.y, boundingBox.bottom, 
				clrRingTopSmallBubble, clrRingBottomSmallBubble, Shader.TileMode.CLAMP);

		ringPaint.setShader(outerShader);
		
		LinearGradient innerShader = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
				clrInnerTopSmallBubble, clrInnerBottomSmallBubble, Shader.TileMode.CLAMP);
		ringInternalPaint.setShader(innerShader);

		// Two circles with the even-odd rule fill only the annulus between radius1 and radius2.
		pathFullRing.reset();
		pathFullRing.addCircle(cx, cy, radius1, Path.Direction.CW);
		pathFullRing.addCircle(cx, cy, radius2, Path.Direction.CW);
		pathFullRing.setFillType(Path.FillType.EVEN_ODD);
		// the car or the gauge needle is built anew
		arrowSmall.reset();

		
		if(carMode) {
			if (mImageCar == null)
				mImageCar = Bitmap.createBitmap((int) boundingBox.width()
						+ strokeWidth * 2, (int) boundingBox.height()
						+ strokeWidth * 2, Bitmap.Config.ARGB_8888);
			else
				mImageCar.eraseColor(Color.argb(0, 0, 0, 0));

			// Starts above any car x so the loop finds the smallest one; the loop skips the first
			// point and reaches -22.
			float carMinX = 1000;
			
			arrowSmall.moveTo(carPoints[0] + cx, carPoints[1] + cy);
			for (int i = 0; i < (carPoints.length/2 - 1); i++) {
				arrowSmall.lineTo(carPoints[i*2 + 2] + cx, carPoints[i*2 + 3] + cy);
				if(carPoints[i*2 + 2] < carMinX) carMinX = carPoints[i*2 + 2];
			}
			arrowSmall.close();
			
			// create working Canvas object
			Canvas c = new Canvas(mImageCar);

			radiusExternalSmall = radius1;
			radiusInternalSmall = radius2 + 2;
			
			// The horizon runs from 5·scale inside the rim to 4·scale beyond the car's widest
			// point, mirrored on the right. Example with scale 3 and radius 72: the left segment
			// spans x = -57 to -34, and the right spans 34 to 57.
			horizonPoints[0] = -(radiusExternalSmall - 5*scale); horizonPoints[1] = 0;
			horizonPoints[2] = carMinX - 4*scale; horizonPoints[3] = 0;
			horizonPoints[4] = -horizonPoints[2]; horizonPoints[5] = 0;
			horizonPoints[6] = -horizonPoints[0]; horizonPoints[7] = 0;
			
			// check visual style
			if(visStyle != Preferences.VIS_STYLE_MIL) {
				// draw new gradient pen on canvas
				c.drawCircle(cx, cy, radiusExternalSmall, ringPaint);

				LinearGradient innerCarShader = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
						clrInnerTopSmallBubble, clrInnerBottomSmallBubble, Shader.TileMode.CLAMP);
				ringInternalPaint.setShader(innerCarShader);
				
				// draw inner circle
				c.drawCircle(cx, cy, radiusInternalSmall, ringInternalPaint);
			}
			
			// Tick points at 0, 2, 3 and 5 scale units inward from the top of the outer rim.
			markPoints[0] = cx;
			markPoints[1] = cy - radiusExternalSmall;

			markPoints[2] = cx;
			markPoints[3] = cy - radiusExternalSmall + 2*scale;
			
			markPoints[4] = cx;
			markPoints[5] = cy - radiusExternalSmall + 3*scale;
			
			markPoints[6] = cx;
			markPoints[7] = cy - radiusExternalSmall + 5*scale;

			reticlePaint.setColor(clrRingEdge);
			reticlePaint.setStrokeWidth(1*onePix);
			reticlePaint.setStyle(Style.STROKE);
			reticlePaint.setShadowLayer(2*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
			reticlePaint.setColor(clrMarks);

			int step = 5;
			// A tick every 5°, with the longer tick every 30°.
			for (int i = 0; i < 360; i+= step) {
				mtxRing.reset();
				mtxRing.setRotate(i, cx, cy);
				mtxRing.mapPoints(markPointsT, markPoints);
				if (i % 30 == 0) {
					c.drawLine(markPointsT[0], markPointsT[1],
							markPointsT[4], markPointsT[5], reticlePaint); // longer marks
				} else {
					c.drawLine(markPointsT[0], markPointsT[1],
							markPointsT[2], markPointsT[3], reticlePaint); // small marks
				}
			}

			ringEdgePaint.setColor(clrRingEdge);
			ringEdgePaint.setStrokeWidth(strokeWidth);
			ringEdgePaint.setStyle(Style.STROKE);
			c.drawCircle(cx, cy, radiusExternalSmall, ringEdgePaint);

			// draw car itself
				mtxRing.reset();
				mtxRing.setTranslate(cx, cy);
				
				reticlePaint.setStrokeWidth(2*onePix);
				c.drawPath(arrowSmall, reticlePaint);
				c.drawLine(horizonPoints[0] + cx, horizonPoints[1] + cy, 
						horizonPoints[2] + cx, horizonPoints[3] + cy, reticlePaint);
				c.drawLine(horizonPoints[4] + cx, horizonPoints[5] + cy, 
						horizonPoints[6] + cx, horizonPoints[7] + cy, reticlePaint);
				
			return;
		}

		if(mImageBubble == null)
			mImageBubble = Bitmap.createBitmap((int)boundingBox.width() + strokeWidth * 2, (int)boundingBox.height() + strokeWidth * 2, Bitmap.Config.ARGB_8888);
		else
			mImageBubble.eraseColor(Color.argb(0, 0, 0, 0));
		
		// create working Canvas object
		Canvas c = new Canvas(mImageBubble);

		radiusExternalSmall = radius1;
		radiusInternalSmall = radius2 + 2;
		
		// check visual style
		if(visStyle != Preferences.VIS_STYLE_MIL) {
			// draw new gradient pen on canvas
			c.drawCircle(cx, cy, radiusExternalSmall, ringPaint);

			// draw inner circle
			c.drawCircle(cx, cy, radiusInternalSmall, ringInternalPaint);
		}

		markPoints[0] = cx;
		markPoints[1] = cy - radiusExternalSmall;

		markPoints[2] = cx;
		markPoints[3] = cy - radiusExternalSmall + 2*scale;
		
		markPoints[4] = cx;
		markPoints[5] = cy - radiusExternalSmall + 3*scale;
		
		markPoints[6] = cx;
		markPoints[7] = cy - radiusExternalSmall + 5*scale;

		reticlePaint.setColor(clrRingEdge);
		reticlePaint.setStrokeWidth(1*onePix);
		reticlePaint.setStyle(Style.STROKE);
		reticlePaint.setShadowLayer(2*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		reticlePaint.setColor(clrMarks);

		int step = 5;
		for (int i = 0; i < 360; i+= step) {
			mtxRing.reset();
			mtxRing.setRotate(i, cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			// Three tick lengths: to point 3 every 90°, to point 2 every 30°, and to point 1
			// elsewhere.
			if (i % 90 == 0) {
					c.drawLine(markPointsT[0], markPointsT[1],
							markPointsT[6], markPointsT[7], reticlePaint);
			} else if (i % 30 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
		}
		//  draw small clines
		reticlePaint.setAlpha(128);
		c.drawCircle(cx, cy, radius2/3, reticlePaint);
		c.drawCircle(cx, cy, (radius2/3)*2, reticlePaint);

		ringEdgePaint.setColor(clrRingEdge);
		ringEdgePaint.setStrokeWidth(strokeWidth);
		ringEdgePaint.setStyle(Style.STROKE);
		c.drawCircle(cx, cy, radiusExternalSmall, ringEdgePaint);
		
		// level bitmap
		if (mImageLevel == null)
			mImageLevel = Bitmap.createBitmap((int) boundingBox.width()
					+ strokeWidth * 2, (int) boundingBox.height()
					+ strokeWidth * 2, Bitmap.Config.ARGB_8888);
		else
			mImageLevel.eraseColor(Color.argb(0, 0, 0, 0));

		// create working Canvas object
		c = new Canvas(mImageLevel);

		LinearGradient outerShaderLevel = new LinearGradient(0, boundingBox.top, center.y, boundingBox.bottom, clrRingTop,
				clrRingBottom, Shader.TileMode.CLAMP);
		ringPaint.setShader(outerShaderLevel);

		LinearGradient innerShaderLevel = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
				clrInnerTop, clrInnerBottom, Shader.TileMode.CLAMP);
		ringInternalPaint.setShader(innerShaderLevel);

		// check visual style
		if(visStyle != Preferences.VIS_STYLE_MIL) {
			// draw new gradient pen on canvas
			c.drawCircle(cx, cy, radiusExternalSmall, ringPaint);

			// draw inner circle
			c.drawCircle(cx, cy, radiusInternalSmall, ringInternalPaint);
		}

		markPoints[7] = cy - radiusExternalSmall + 5*scale;
		
		reticlePaint.setColor(clrMarks);
		// Rotating from 90° to 270° covers the right, bottom and left of the dial, so only the
		// lower half gets degree ticks.
		for (int i = 90; i <= 270; i += step) {
			mtxRing.reset();
			mtxRing.setRotate(i, cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 90 == 0) {
					c.drawLine(markPointsT[0], markPointsT[1],
							markPointsT[6], markPointsT[7], reticlePaint);
			} else if (i % 30 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
		}
		
		reticlePaint.setShadowLayer(0, 0, 0, Color.BLACK);
		
		// The slope marks sit inside the inner ring, at 7, 5, 4 and 2 scale units below its edge;
		// long marks run from the first point to the third and short marks to the second.
		markPoints[1] = cy - radiusInternalSmall + 5*scale + 2*scale;
		markPoints[3] = cy - radiusInternalSmall + 3*scale + 2*scale;
		markPoints[5] = cy - radiusInternalSmall + 2*scale + 2*scale;
		markPoints[7] = cy - radiusInternalSmall + 2*scale;
		// Each mark sits at atan(i/100), so marks fall at every 20% grade up to ±100%, and ±100%
		// gets a long mark at 45°. Example: 20% is at atan(0.2) ≈ 11.3°.
		for (int i = -100; i <= 100; i += 20) {
			mtxRing.reset();
			mtxRing.setRotate((float) Math.toDegrees(Math.atan(i/100f)), cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 100 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
		}
		// Measured back from the horizontal at 90°, these add the steeper grades 100/i: i = 80
		// gives 125% at 90 - 38.7 = 51.3°, then 167%, 250% and 500%, and i = 0 gives a long mark
		// at 90°.
		for (int i = 80; i >= 0; i -= 20) {
			mtxRing.reset();
			mtxRing.setRotate(90 - (float) Math.toDegrees(Math.atan(i/100f)), cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 100 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
		}
		// Mirror of the steep marks on the left side, from 270° to about 308.7°.
		for (int i = 80; i >= 0; i -= 20) {
			mtxRing.reset();
			mtxRing.setRotate(270 + (float) Math.toDegrees(Math.atan(i/100f)), cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 100 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
		}

		ringEdgePaint.setColor(clrRingEdge);
		ringEdgePaint.setStrokeWidth(strokeWidth);
		ringEdgePaint.setStyle(Style.STROKE);
		c.drawCircle(cx, cy, radiusExternalSmall, ringEdgePaint);
		
		// Needle outline: a horizontal bar from left tip to right tip that narrows to 4·onePix at
		// the centre, with a spike down to 4·onePix above the inner edge.
		gaugePoints[0] = cx - 2*onePix;
		gaugePoints[1] = cy - 2*onePix;
		
		gaugePoints[2] = (float)cx - radiusInternalSmall + 5*scale + 2*scale + 2*onePix;
		gaugePoints[3] = cy;
		
		gaugePoints[4] = cx - 2*onePix;
		gaugePoints[5] = cy + 2*onePix;

		gaugePoints[6] = cx;
		gaugePoints[7] = (float)cy + radiusInternalSmall - 4*onePix;
		
		gaugePoints[8] = cx + 2*onePix;
		gaugePoints[9] = cy + 2*onePix;

		gaugePoints[10] = (float)cx + radiusInternalSmall - 5*scale - 2*scale - 2*onePix;
		gaugePoints[11] = cy;

		gaugePoints[12] = cx + 2*onePix;
		gaugePoints[13] = cy - 2*onePix;

		arrowSmall.moveTo(gaugePoints[0], gaugePoints[1]);
		arrowSmall.lineTo(gaugePoints[2], gaugePoints[3]);
		arrowSmall.lineTo(gaugePoints[4], gaugePoints[5]);
		arrowSmall.lineTo(gaugePoints[6], gaugePoints[7]);
		arrowSmall.lineTo(gaugePoints[8], gaugePoints[9]);
		arrowSmall.lineTo(gaugePoints[10], gaugePoints[11]);
		arrowSmall.lineTo(gaugePoints[12], gaugePoints[13]);

		arrowSmall.close();
		
		reticlePaint.setShadowLayer(3*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		reticlePaint.setColor(Color.RED);
		reticlePaint.setStyle(Style.FILL);
		
		
		zPointsLeft[0] = (cx - radiusExternalSmall - 1);
		zPointsLeft[1] = cy;
		zPointsLeft[2] = (cx - radiusInternalSmall);
		zPointsLeft[3] = cy;
	}

	/**
	 * Renders the big bubble background into mBigImage: the rings, a one-degree scale with a label
	 * every 15°, the row labels and the outer edge. It also builds pathTangentArrow and sets
	 * limbTextY and limbTextYStep for drawBigBubble.
	 */
	private void generateBigImageBubble(int height) {
		
		int workSize = Math.min(widthBig, heightBig);
		
		// Example: a 430-pixel square gives scaleBig 2, radius1 = 215 and radius2 = 195.
		scaleBig = (float) workSize / outerRectSizeBig;
		
		int cx = workSize / 2;
		int cy = workSize / 2;
		
		// The gradient boxes use the centre shifted by strokeWidth. The drawing centre cx, cy is
		// then moved further, by strokeWidth + 9, to sit in the middle of the padded bitmap; for
		// example 215 becomes 226 when strokeWidth is 2.
		Point center = new Point(strokeWidth + cx, strokeWidth + cy);
		radius1 = Math.round(outerRectSizeBig * scaleBig / 2);
		radius2 = Math.round(innerRectSizeBig * scaleBig / 2);

		// initialize outer gradient pen
		boundingBox.set(center.x - radius1, center.y - radius1, center.x + radius1, center.y + radius1);
		innerBoundingBox.set(center.x - radius2, center.y - radius2, center.x + radius2, center.y + radius2);
		
		LinearGradient outerShader = new LinearGradient(0, boundingBox.top, center.y, boundingBox.bottom, 
				clrRingTop, clrRingBottom, Shader.TileMode.MIRROR);

		// set outer gradient pen
		ringPaint.setShader(outerShader);
		ringPaint.setDither(true);
		Paint ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringShadowPaint.setColor(Color.BLACK);
		ringShadowPaint.setStyle(Style.FILL);
		
		// initialize inner gradient pen
		LinearGradient innerShader = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
				clrInnerTop, clrInnerBottom, Shader.TileMode.MIRROR);
		// set inner gradient pen
		ringInternalPaint.setShader(innerShader);
		ringInternalPaint.setDither(true);
		
		cx += strokeWidth + (shadowRadiusBig + shadowOffsetMax)/2;
		cy += strokeWidth + (shadowRadiusBig + shadowOffsetMax)/2;
		pathFullRing.reset();
		pathFullRing.addCircle(cx, cy, radius1, Path.Direction.CW);
		pathFullRing.addCircle(cx, cy, radius2, Path.Direction.CW);
		pathFullRing.close();
		pathFullRing.setFillType(Path.FillType.EVEN_ODD);

		radiusExternalBig = radius1;
		radiusInternalBig = radius2 + 2;
		
		// draw center
		float shiftInOut = inclOutMarkDiameter * scaleBig / 2;
		boundingBox.set(center.x - radius1, center.y - radius1, center.x + radius1, center.y + radius1);
		
		// Example at scaleBig 2 with strokeWidth 2: 430 + 4 + 18 gives a 452-pixel square bitmap.
		if (mBigImage == null)
			mBigImage = Bitmap.createBitmap((int) boundingBox.width()
					+ strokeWidth * 2 + shadowRadiusBig + shadowOffsetMax, (int) boundingBox.height()
					+ strokeWidth * 2 + shadowRadiusBig + shadowOffsetMax, bmConfig);
		else
			mBigImage.eraseColor(Color.argb(0, 0, 0, 0));
		
		// create working Canvas object
		Canvas c = new Canvas(mBigImage);

		// Military style: pathRing is the band between the mark ring and the outer radius. 3D mode
		// fills a dark disc, and flat mode draws only a half-alpha circle at the mark ring.
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			float labelRadius = (radiusExternalBig - 4) / 2;
			
			pathRing.reset();
			pathRing.addCircle(cx, cy, shiftInOut, Path.Direction.CW);
			pathRing.addCircle(cx, cy, radiusExternalBig, Path.Direction.CCW);
			pathRing.close();
			if(m3D) {
				LinearGradient innerShaderLevel = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
						Color.rgb(0x64, 0x64, 0x64), Color.rgb(0x0a, 0x0a, 0x0a), Shader.TileMode.CLAMP);
				ringInternalPaint.setShader(innerShaderLevel);
				c.drawCircle(cx, cy, radiusInternalBig, ringInternalPaint);
			} else {
				ringEdgePaint.setStrokeWidth(strokeWidth*1);
				ringEdgePaint.setAlpha(128);
				c.drawCircle(cx, cy, inclOutMarkDiameter * scaleBig / 2, ringEdgePaint);
				ringEdgePaint.setAlpha(255);
			}
		} else {
			// Other styles fill the outer disc and inner disc with gradients, then shade the band
			// between the mark ring and the inner radius.
			pathRing.reset();
			pathRing.addCircle(cx, cy, inclOutMarkDiameter * scaleBig / 2, Path.Direction.CW);
			pathRing.addCircle(cx, cy, radiusInternalBig, Path.Direction.CCW);
			pathRing.close();

			LinearGradient innerShader1 = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
					clrInnerTopSmallBubble, clrInnerBottomSmallBubble, Shader.TileMode.CLAMP);
			ringInternalPaint.setShader(innerShader1);

			c.drawCircle(cx, cy, radiusExternalBig, ringPaint);
			c.drawCircle(cx, cy, radiusInternalBig, ringInternalPaint);

			c.drawPath(pathRing, ringShadowPaint);
			c.drawPath(pathRing, ringInternalPaint);
		}
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(10*onePix);
		textPaint.setColor(clrMarks);
		
		// The horizontal offset is a quarter of the mark ring's circumference, which moves the
		// label a quarter turn along the path.
		c.drawTextOnPath(strBubbleScaleInfo, pathRing, (float)(shiftInOut*2*Math.PI/4),
				textPaint.getTextSize() + 2*onePix, textPaint);

		// A wedge pointing at the centre: 6·onePix wide just inside radiusInternalBig and 2 pixels
		// wide just outside the mark ring. drawBigBubble rotates it to the bubble direction and
		// moves it to the view centre.
		pathTangentArrow.reset();
		pathTangentArrow.moveTo(-3*onePix, -(radiusInternalBig - 2*onePix));
		pathTangentArrow.lineTo(-1, -(inclOutMarkDiameter * scaleBig / 2 + 2*onePix));
		pathTangentArrow.lineTo(1, -(inclOutMarkDiameter * scaleBig / 2 + 2*onePix));
		pathTangentArrow.lineTo(3*onePix, -(radiusInternalBig - 2*onePix));
		pathTangentArrow.close();
		
		// Military style puts the degree scale just inside the outer radius; other styles put it
		// just inside radius2. Both sit 2·scaleBig inward.
		float rad = visStyle == Preferences.VIS_STYLE_MIL ? radius1 - 2*scaleBig : radius2 - 2*scaleBig; 
		
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			if(m3D) {
				LinearGradient innerShader1 = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
						Color.rgb(0x28, 0x28, 0x28), Color.rgb(0x14, 0x14, 0x14), Shader.TileMode.CLAMP);
				ringInternalPaint.setShader(innerShader1);
				ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(210, 0, 0, 0));
				c.drawPath(pathRing, ringShadowPaint);
				c.drawPath(pathRing, ringInternalPaint);
			}
		}
		
		// set marks path
		// CCW direction! inverted Y axis
		markPoints[0] = cx;
		markPoints[1] = cy - rad;

		markPoints[2] = cx;
		markPoints[3] = cy - rad + 4*scaleBig;
		
		markPoints[4] = cx;
		markPoints[5] = cy - rad + 5*scaleBig;
		
		markPoints[6] = cx;
		markPoints[7] = cy - rad + 7*scaleBig;
		
		// A circle at the scale radius, turned -90° so the degree labels drawn along it start from
		// the right offset.
		pathRing.reset();
		pathRing.moveTo(cx, cy - rad);
		pathRing.addCircle(cx, cy, rad, Path.Direction.CCW);
		pathRing.close();

		// rotate numbers
		mtxRing.reset();
		mtxRing.setRotate(-90, cx, cy);
		pathRing.transform(mtxRing);

		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(clrMarks);
		
		String s;
		float angle;
		float vShift = -11 * onePix;
		reticlePaint.setShadowLayer(0, 0, 0, Color.argb(128, 0, 0, 0));
		reticlePaint.setColor(clrMarks);
		
		float hShift = (float)(rad * 2 * Math.PI/4);
		// A tick every degree: long every 15°, medium every 3°, short otherwise. A label is drawn
		// every 15°, since i - 90 is a multiple of 15 exactly when i is.
		for (int i = 0; i < 360; i++) {
			mtxRing.reset();
			mtxRing.setRotate(i, cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 15 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[6], markPointsT[7], reticlePaint);
			} else if (i % 3 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}

			if ((i-90) % 15 == 0) {
				angle = i - 90;
				// Labels read |360 - i|: i = 0 gives 360 and i = 90 gives 270.
				s = String.valueOf(Math.abs(360 - i));
				c.drawTextOnPath(s + "\u00B0", pathRing,
						(float) (rad * 2 * Math.PI / 24) * (angle / 15) - hShift, vShift, textPaint);
			}
		}

		// Three text rows start 0.8·baseRadius above the centre and are spaced 2/3·baseRadius.
		// Example: scaleBig 2 gives baseRadius = 80, rows at cy-64, cy-11 and cy+42. drawBigBubble
		// and drawBigClinometer place their values with these same fields, so the generator must
		// run before drawing.
		limbTextY = (int)(2*onePix);
		int baseRadius = (int) (inclArrowBaseRadius * scaleBig);
		limbTextY = (int)(baseRadius - baseRadius*2*0.1);
		int cyTxt = cy - limbTextY;
		limbTextYStep = 2*baseRadius/3;
		c.drawText(strPitchBig, cx, cyTxt, textPaint);
		cyTxt += limbTextYStep;
		c.drawText(strRollBig, cx, cyTxt, textPaint);
		cyTxt += limbTextYStep;
		c.drawText(strTangential, cx, cyTxt, textPaint);
		
		// Outside the military style, the shaded outer annulus is drawn last, so it covers the
		// edges of the scale.
		if(visStyle != Preferences.VIS_STYLE_MIL) {
			c.drawPath(pathFullRing, ringShadowPaint);
			c.drawPath(pathFullRing, ringPaint);
		}
		ringEdgePaint.setStrokeWidth(strokeWidth*2);
		c.drawCircle(cx, cy, radius1, ringEdgePaint);
	}
	
	/**
	 * Renders the big clinometer background into mBigImage: the central gap shape, a percent-slope
	 * scale, a degree scale on the lower half, labels and the three row titles. It also builds the
	 * needle paths arrowBig and arrowSlopeBig and sets the text-row fields used by
	 * drawBigClinometer.
	 */
	private void generateBigImageClinometer(int height) {
		
		int workSize = Math.min(widthBig, heightBig);
		
		scaleBig = (float) workSize / outerRectSizeBig;
		
		int cx = workSize / 2;
		int cy = workSize / 2;
		
		Point center = new Point(strokeWidth + cx, strokeWidth + cy);
		radius1 = Math.round(outerRectSizeBig * scaleBig / 2);
		radius2 = Math.round(innerRectSizeBig * scaleBig / 2);

		// initialize outer gradient pen
		boundingBox.set(center.x - radius1, center.y - radius1, center.x + radius1, center.y + radius1);
		innerBoundingBox.set(center.x - radius2, center.y - radius2, center.x + radius2, center.y + radius2);
		
		LinearGradient outerShader = new LinearGradient(0, boundingBox.top, center.y, boundingBox.bottom, 
				clrRingTop, clrRingBottom, Shader.TileMode.MIRROR);

		// set outer gradient pen
		ringPaint.setShader(outerShader);
		ringPaint.setDither(true);
		Paint ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringShadowPaint.setColor(Color.BLACK);
		ringShadowPaint.setStyle(Style.FILL);
		
		// initialize inner gradient pen
		LinearGradient innerShader = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
				clrInnerTop, clrInnerBottom, Shader.TileMode.MIRROR);
		// set inner gradient pen
		ringInternalPaint.setShader(innerShader);
		ringInternalPaint.setDither(true);
		
		cx += strokeWidth + (shadowRadiusBig + shadowOffsetMax)/2;
		cy += strokeWidth + (shadowRadiusBig + shadowOffsetMax)/2;
		pathFullRing.reset();
		pathFullRing.addCircle(cx, cy, radius1, Path.Direction.CW);
		pathFullRing.addCircle(cx, cy, radius2, Path.Direction.CW);
		pathFullRing.close();
		pathFullRing.setFillType(Path.FillType.EVEN_ODD);
		
		if (mBigImage == null)
			mBigImage = Bitmap.createBitmap((int) boundingBox.width()
					+ strokeWidth * 2 + shadowRadiusBig + shadowOffsetMax, (int) boundingBox.height()
					+ strokeWidth * 2 + shadowRadiusBig + shadowOffsetMax, bmConfig);
		else
			mBigImage.eraseColor(Color.argb(0, 0, 0, 0));

		// create working Canvas object
		Canvas c = new Canvas(mBigImage);
	
		radiusExternalBig = radius1 - 0;
		radiusInternalBig = radius2 + 2;
		
		int baseRadius = (int) (inclArrowBaseRadius * scaleBig);
		// draw center
		float shiftInOut = inclOutMarkDiameter * scaleBig / 2;
		
		// don't draw circle in Military style
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			// In the military style, pathFullRing becomes a 1-pixel band at radius1, which only
			// serves as the path for the scale title.
			pathFullRing.reset();
			pathFullRing.addCircle(cx, cy, radius1, Path.Direction.CW);
			pathFullRing.addCircle(cx, cy, radius1 + 1, Path.Direction.CCW);
			pathFullRing.close();

			// The gap shape runs from 173° through the top to 7° along the mark ring, then back
			// along the inner end circle to 171°. It covers the upper half of that band plus about
			// 7° below horizontal on each side.
			pathRingShadow.reset();
			// outer ring
			boundingBox.set(cx - shiftInOut, cy - shiftInOut, 
			        cx + shiftInOut, cy + shiftInOut); 
			pathRingShadow.arcTo(boundingBox, 173, 194);
			
			shiftInOut = inclInEndDiameter * scaleBig / 2;
			boundingBox.set(cx - shiftInOut, cy - shiftInOut, 
			        cx + shiftInOut, cy + shiftInOut); 
			pathRingShadow.arcTo(boundingBox, 367, -196);
			pathRingShadow.close();
			
			// 3D military: a dark disc, then a middle ring out to the text band, then the gap
			// drawn with a shadow so it looks recessed.
			if(m3D) {
				// fill inner and gap (top part must be recalculated for Military style)
				ringShadowPaint.setColor(Color.BLACK);
				ringShadowPaint.setStyle(Paint.Style.FILL);
				ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(128, 0, 0, 0));
				
				LinearGradient innerShaderLevel = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
						Color.rgb(0x0a, 0x0a, 0x0a), Color.rgb(0x3c, 0x3c, 0x3c), Shader.TileMode.MIRROR);
				ringInternalPaint.setShader(innerShaderLevel);
				ringInternalPaint.setDither(true);
				c.drawCircle(cx, cy, radiusExternalBig, ringInternalPaint);

				// middle grey (excluding gap)
				innerShaderLevel = new LinearGradient(0, innerBoundingBox.top, center.y, innerBoundingBox.bottom,
						Color.rgb(0x3c, 0x3c, 0x3c), Color.rgb(0x0a, 0x0a, 0x0a), Shader.TileMode.MIRROR);
				ringInternalPaint.setShader(innerShaderLevel);

				// create middle circle
				pathRing.reset();
				pathRing.addCircle(cx, cy, inclInEndDiameter * scaleBig / 2, Path.Direction.CW);
				pathRing.addCircle(cx, cy, radiusInternalBig - textPaint.getTextSize(), Path.Direction.CCW);
				pathRing.close();

				c.drawPath(pathRing, ringShadowPaint);
				c.drawPath(pathRing, ringInternalPaint);
				
				// draw central gap
				c.drawPath(pathRingShadow, ringShadowPaint);
			} else {
				// SHOW ONLY RING
				ringShadowPaint.setColor(clrMarks);
				ringShadowPaint.setStyle(Paint.Style.STROKE);
				c.drawPath(pathRingShadow, ringShadowPaint);
				c.drawCircle(cx, cy, inclInEndDiameter * scaleBig / 2 - 4, ringShadowPaint);
			}
		} else {
			// Other styles fill the inner disc, shade the band out to radiusInternalBig + 2,
			// outline the inner end circle and then fill the gap shape in the marks colour.
			ringShadowPaint.setColor(Color.BLACK);
			ringShadowPaint.setStyle(Paint.Style.FILL);
			ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(128, 0, 0, 0));
			c.drawCircle(cx, cy, radiusInternalBig, ringInternalPaint);
			
			pathRing.reset();
			pathRing.addCircle(cx, cy, inclInEndDiameter * scaleBig / 2, Path.Direction.CW);
			pathRing.addCircle(cx, cy, radiusInternalBig + 2, Path.Direction.CCW);
			pathRing.close();
			
			c.drawPath(pathRing, ringShadowPaint);
			c.drawPath(pathRing, ringInternalPaint);
			
			c.drawCircle(cx, cy, inclInEndDiameter * scaleBig / 2, ringEdgePaint);			
			ringShadowPaint.setShadowLayer(0, shadowOffsetMax, shadowOffsetMax, Color.argb(128, 0, 0, 0));
			
			pathRingShadow.reset();
			// outer ring
			boundingBox.set(cx - shiftInOut, cy - shiftInOut, 
			        cx + shiftInOut, cy + shiftInOut); 
			pathRingShadow.arcTo(boundingBox, 173, 194);
			
			shiftInOut = inclInEndDiameter * scaleBig / 2;
			boundingBox.set(cx - shiftInOut, cy - shiftInOut, 
			        cx + shiftInOut, cy + shiftInOut); 
			pathRingShadow.arcTo(boundingBox, 367, -196);
			pathRingShadow.close();
			
			ringShadowPaint.setColor(clrMarks);
			c.drawPath(pathRingShadow, ringShadowPaint);
		}

		// Moves the gap shape so its centre is the origin; drawBigClinometer offsets it to the
		// view centre to clip the slope arrows and to carry the bubble hint text.
		mtxRing.reset();
		mtxRing.setTranslate(-cx, -cy);
		pathRingShadow.transform(mtxRing);

		shiftInOut = inclOutDiameter * scaleBig / 2;
		// The slope scale radius: 62·scaleBig, or 124 pixels at scaleBig 2.
		float rad = inclInMarkDiameter * scaleBig / 2;

		pathRing.reset();
		pathRing.moveTo(cx, cy - rad);
		pathRing.addCircle(cx, cy, rad, Path.Direction.CW);
		pathRing.close();

		mtxRing.reset();
		mtxRing.setRotate(90, cx, cy);
		pathRing.transform(mtxRing);

		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(clrMarks);
		textPaint.setTextSize(12*onePix);
		textPaint.setAlpha(192);
		
		// The scale title follows pathFullRing a quarter turn along. Outside the military style it
		// is pushed inward by the ring thickness, radius1 - radius2, plus 12·onePix.
		if(visStyle == Preferences.VIS_STYLE_MIL) {
			c.drawTextOnPath(strLevelScaleInfo, pathFullRing, (float)(radius1 * 2 * Math.PI/4), 12*onePix, textPaint);
		} else {
			c.drawTextOnPath(strLevelScaleInfo, pathFullRing, (float)(radius1 * 2 * Math.PI/4), radius1 - radius2 + 12*onePix, textPaint);
		}
		textPaint.setColor(clrRingEdge);
		textPaint.setTextSize(10*onePix);
		textPaint.setTextAlign(Align.CENTER);
		
		// Slope ticks start 5·scaleBig inside the slope ring and run outward: short ones to
		// 3·scaleBig and long ones to 1·scaleBig inside.
		markPoints[0] = cx;
		markPoints[1] = cy - rad + 7*scaleBig - 2*scaleBig;
		
		markPoints[2] = cx;
		markPoints[3] = cy - rad + 5*scaleBig - 2*scaleBig;

		markPoints[4] = cx;
		markPoints[5] = cy - rad + 3*scaleBig - 2*scaleBig;
		
		markPoints[6] = cx;
		markPoints[7] = cy - rad - 2*scaleBig;

		ringShadowPaint.setColor(clrRingEdge);
		ringShadowPaint.setStyle(Style.STROKE);
		ringShadowPaint.setStrokeWidth(1*onePix);

		
		reticlePaint.setColor(clrRingEdge);
		
		textPaint.setTextAlign(Align.CENTER);
		double angle;
		String s;
		float shiftN = -3f * onePix;
		float shiftP = -3f * onePix;
		double ringLen = rad * 2 * Math.PI;
		// Ticks at atan(i/100) for every 10% from -90% to 90%; only 0 gets the long mark. Labels
		// come at multiples of 50: 0 shows strInfinity and ±50 show "200". Each label's path
		// offset is the arc length that matches its rotation.
		for (int i = -90; i <= 90; i += 10) {
			mtxRing.reset();
			angle = Math.atan(i/100f);
			mtxRing.setRotate((float)Math.toDegrees(angle), cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 100 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
			if (i % 50 == 0) {
				s = (i != 0) ? String.valueOf(200) : strInfinity;
				c.drawTextOnPath(s, pathRing,
						(float)(angle/(2*Math.PI) * ringLen), shiftP, textPaint);
			}
		}
		
		// Right side, measured back from 90°: i = 100 lands at 45° and i = 0 at 90°, both as long
		// marks, and labels show i at 100, 50 and 0. Example: i = 50 is at 90 - 26.6 = 63.4°.
		for (int i = 100; i >= 0; i -= 10) {
			mtxRing.reset();
			angle = Math.atan(i/100f);
			mtxRing.setRotate(90 - (float)Math.toDegrees(angle), cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 100 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
			if (i % 50 == 0) {
				c.drawTextOnPath(String.valueOf(i), pathRing,
						(float)(rad * 2 * Math.PI/4 - angle/(2*Math.PI) * ringLen),
						shiftN, textPaint);
			}
		}

		// Mirror of the right-side marks, from 270° up to 315°.
		for (int i = 100; i >= 0; i -= 10) {
			mtxRing.reset();
			angle = Math.atan(i/100f);
			mtxRing.setRotate(270 + (float)Math.toDegrees(angle), cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 100 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], reticlePaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], reticlePaint); // small marks
			}
			if (i % 50 == 0) {
				c.drawTextOnPath(String.valueOf(i), pathRing,
						(float)(-rad * 2 * Math.PI/4 + angle/(2*Math.PI) * ringLen),
						shiftN, textPaint);
			}
		}
		c.drawTextOnPath(strSlope, pathRing, 0, textPaint.getTextSize() + 4*onePix, textPaint);		

		pathRing.reset();
		pathRing.moveTo(cx, cy - rad);
		pathRing.addCircle(cx, cy, rad, Path.Direction.CW);
		pathRing.close();

		shiftInOut = inclOutDiameter * scaleBig / 2;
		pathRing.reset();
		pathRing.moveTo(cx, cy - shiftInOut);
		pathRing.addCircle(cx, cy, shiftInOut, Path.Direction.CCW);
		pathRing.close();
		
		// The degree scale radius is 92.5·scaleBig, or radius1 - 4·strokeWidth in the military
		// style.
		textPaint.setTextAlign(Align.RIGHT);
		shiftInOut = inclOutDiameter * scaleBig / 2;
		if(visStyle == Preferences.VIS_STYLE_MIL) shiftInOut = radius1 - strokeWidth * 4;
		
		// set marks path
		// CCW direction! inversed Y axis
		markPoints[0] = cx;
		markPoints[1] = cy - shiftInOut  - 1*scaleBig;

		markPoints[2] = cx;
		markPoints[3] = cy - shiftInOut + 3*scaleBig;
		
		markPoints[4] = cx;
		markPoints[5] = cy - shiftInOut + 5*scaleBig; 

		markPoints[6] = cx;
		markPoints[7] = cy - shiftInOut + 5*scaleBig;
		
		ringShadowPaint.setColor(clrMarks);
		pathRing.reset();
		pathRing.moveTo(cx, cy - shiftInOut);
		pathRing.addCircle(cx, cy, shiftInOut, Path.Direction.CCW);
		pathRing.close();
		
		// rotate numbers
		mtxRing.reset();
		mtxRing.setRotate(-90, cx, cy);
		pathRing.transform(mtxRing);
		
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(clrMarks);
		
		String s1;
		int angle1;
		float vShift1 = -7 * onePix;
		float hShift = (float)(shiftInOut * 2 * Math.PI/4);
		// A tick every 3° from 81° to 279°, covering the lower half with 9° to spare on each side.
		// Labels every 15° read |180 - i|, so both ends show 90, the bottom shows 0, and i = 135
		// shows 45.
		for (int i = 81; i <= 279; i += 3) {
			mtxRing.reset();
			mtxRing.setRotate(i, cx, cy);
			mtxRing.mapPoints(markPointsT, markPoints);
			if (i % 90 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[6], markPointsT[7], ringShadowPaint);
			} else if (i % 30 == 0) {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[4], markPointsT[5], ringShadowPaint); // longer marks
			} else {
				c.drawLine(markPointsT[0], markPointsT[1],
						markPointsT[2], markPointsT[3], ringShadowPaint); // small marks
			}

			if ((i-90) % 15 == 0) {
				angle1 = i - 90;
				s1 = String.valueOf(Math.abs(180 - i));
				c.drawTextOnPath(s1 + "\u00B0", pathRing,
						(float) (shiftInOut * 2 * Math.PI / 24) * (angle1 / 15) - hShift, vShift1, textPaint);
			}
		}

		// The horizontal terms cancel to zero, so the title sits at the start of the turned path,
		// three label heights outward.
		c.drawTextOnPath(strClinometer, pathRing, (float) (shiftInOut * 2 * Math.PI / 4) - hShift, vShift1 * 3, textPaint);

		ringShadowPaint.setColor(Color.BLACK);
		ringShadowPaint.setStyle(Paint.Style.FILL);
		ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(128, 0, 0, 0));

		// don't draw another external ring in Military style
		if(visStyle != Preferences.VIS_STYLE_MIL) {
			c.drawPath(pathFullRing, ringShadowPaint);
			c.drawPath(pathFullRing, ringPaint);
		}
		ringEdgePaint.setStrokeWidth(strokeWidth*2);
		c.drawCircle(cx, cy, radius1, ringEdgePaint);
		
		zArrowPoints[0] = -(inclInEndDiameter * scaleBig)/2;
		zArrowPoints[1] = 0;
		zArrowPoints[2] = -(inclInMarkDiameter * scaleBig)/2;
		zArrowPoints[3] = 0;
		
		textPaint.setColor(clrMarks);
		limbTextY = (int)(2*onePix);
		baseRadius = (int) (inclArrowBaseRadius * scaleBig);
		limbTextY = (int)(baseRadius - baseRadius*2*0.1);
		int cyTxt = cy - limbTextY;
		limbTextYStep = 2*baseRadius/3;
		// Row titles for slope, angle and zero, which drawBigClinometer fills with values on the
		// same baselines.
		c.drawText(strSlope, cx, cyTxt, textPaint);
		cyTxt += limbTextYStep;
		c.drawText(strAngle, cx, cyTxt, textPaint);
		cyTxt += limbTextYStep;
		c.drawText(strZero, cx, cyTxt, textPaint);
		
		pathRing.reset();
		shiftInOut = inclInEndDiameter * scaleBig / 2;
		boundingBox.set(cx - shiftInOut, cy - shiftInOut, cx + shiftInOut, cy + shiftInOut);
		pathRing.arcTo(boundingBox, 367, -196);

		shiftInOut = inclInMarkDiameter * scaleBig / 2;
		pathRing.arcTo(boundingBox, 171, 166);
		pathRing.close();

		// Two triangles on the horizontal axis, pointing outward from just beyond the base radius
		// to 2·onePix inside the slope ring. drawBigClinometer rotates them with the needle and
		// clips them to the gap shape.
		arrowSlopeBig.reset();
		arrowSlopeBig.moveTo(-(inclArrowBaseRadius * scaleBig + 2*onePix*scaleBig), -5*onePix);
		arrowSlopeBig.lineTo(-(inclInMarkDiameter * scaleBig)/2 + 2*onePix, 0);
		arrowSlopeBig.lineTo(-(inclArrowBaseRadius * scaleBig + 2*onePix*scaleBig), 5*onePix);
		arrowSlopeBig.close();
		
		arrowSlopeBig.moveTo((inclArrowBaseRadius * scaleBig + 2*onePix*scaleBig), -5*onePix);
		arrowSlopeBig.lineTo((inclInMarkDiameter * scaleBig)/2 - 2*onePix, 0);
		arrowSlopeBig.lineTo((inclArrowBaseRadius * scaleBig + 2*onePix*scaleBig), 5*onePix);
		arrowSlopeBig.close();

		// angle arrow
		arrowBig.reset();
		arrowBig.moveTo(5*onePix, inclArrowBaseRadius * scaleBig + 1*onePix*scaleBig);
		arrowBig.lineTo(0, radiusInternalBig - 4*onePix);
		arrowBig.lineTo(-5*onePix, inclArrowBaseRadius * scaleBig + 1*onePix*scaleBig);
		arrowBig.close();
	}

	/**
	 * Determines the height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		// AT_MOST and EXACTLY both take the spec size; UNSPECIFIED keeps 500.
		int result = 500;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.AT_MOST) {
			// Height must not be more than requested
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			// Must be the size requested
			result = specSize;
		}

		return result;
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		// Same rule as measureHeight: UNSPECIFIED keeps 500.
		int result = 500;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.AT_MOST) {
			// Width must not be more than requested
			result = specSize;
		} else if (specMode == MeasureSpec.EXACTLY) {
			// Must be the size requested
			result = specSize;
		}

		return result;
	}

	/**
	 * Common initialiser method.
	 * 
	 * @param context
	 *            The current context
	 */
	protected void initialise(Context context, int _scale) {
		mContext = context;
		
		// Restores the tool and the zero offsets saved by switchToolType and onTouch. With nothing
		// saved, the tool is the bubble and the offsets are zero.
		SharedPreferences mySharedPreferences = context
				.getSharedPreferences(WORKING_PREF, Activity.MODE_PRIVATE);
		
		if(mySharedPreferences != null) {
				mViewMode = mySharedPreferences.getInt(LEVEL_MODE, VIEW_MODE_BUBBLE);
				mRollZero = mySharedPreferences.getFloat(ROLL_ZERO, 0.0f);
				mRollZeroBubble = mySharedPreferences.getFloat(ROLL_ZERO_BUBBLE, 0.0f);
				mPitchZeroBubble = mySharedPreferences.getFloat(PITCH_ZERO_BUBBLE, 0.0f);
		}
		
		// Visual settings come from the default preferences. These list values are stored as
		// strings, so a non-integer value makes Integer.parseInt throw.
		mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(mySharedPreferences != null) {
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);
		}
		
		Resources r = getResources();
		
		// The day bubble bitmaps are decoded here to get their sizes; initGraphics later swaps in
		// night versions when needed.
		mBigBubble = BitmapFactory.decodeResource(r, R.drawable.bubble);
		mSmallBubble = BitmapFactory.decodeResource(r, R.drawable.bubble_small);
		bigBubbleWidth  = mBigBubble.getWidth();
		bigBubbleHeight = mBigBubble.getHeight();
		smallBubbleWidth  = mSmallBubble.getWidth();
		smallBubbleHeight = mSmallBubble.getHeight();
		onePix = r.getDimension(R.dimen.one_pixel);
		
		// Must follow the preference reads, because initColors picks colours from dayMode,
		// visStyle and nightColors.
		initColors(r);
		
		strSlope = r.getString(R.string.slope_title);
		strAngle = r.getString(R.string.angle_title);
		strZero = r.getString(R.string.zero_title);
		strClinometer = r.getString(R.string.clinometer);
		strFieldStrength = r.getString(R.string.magneto_strength_title);
		strFieldStrengthHorizontal = r.getString(R.string.magneto_hor_strength_title);
		strBubbleScaleInfo = r.getString(R.string.bubble_scale_info);
		strLevelScaleInfo = r.getString(R.string.level_scale_info);
		strLevelBubbleInfo = r.getString(R.string.level_bubble_info);
		
		strPitchSmall = r.getString(R.string.pitch_label_small);
		strRollSmall = r.getString(R.string.roll_label_small);
		strPitchBig = r.getString(R.string.pitch_label_big);
		strRollBig = r.getString(R.string.roll_label_big);
		strTangential = r.getString(R.string.tang_label_big);

		strInfinity = r.getString(R.string.infinity);
		
		ringEdgePaint.setColor(clrRingEdge);
		ringEdgePaint.setStrokeWidth(strokeWidth);
		ringEdgePaint.setStyle(Style.STROKE);
		ringEdgePaint.setStrokeJoin(Join.ROUND);

		markerEdge.setColor(Color.WHITE);
		markerEdge.setStrokeWidth(6*onePix);
		markerEdge.setStyle(Paint.Style.STROKE);
		
		textSizeMarkValue  = r.getDimensionPixelSize(R.dimen.magneto_text_mark_val);
		
		mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
		textPaint.setColor(clrText);
		textPaint.setTextSize(textSizeMarkValue);
		textPaint.setSubpixelText(true);
		textPaint.setTextAlign(Align.RIGHT);
		textSmallPaint.setTypeface(mFace);
		textSmallPaint.setTextSize(textSizeMarkValue);
		textSmallPaint.setSubpixelText(true);
		// Measured with the size set just above, so it follows textSizeMarkValue.
		textHeight = (int)textPaint.measureText("yY");

		textDisplayPaint.setTypeface(mFace);
		textDisplayPaint.setSubpixelText(true);
		textDisplayPaint.setTextAlign(Align.CENTER);
		textDisplayHeight = (int)textDisplayPaint.measureText("Y");
		
		Color.colorToHSV(clrNorm, hsvNorm);
		
		// for bubble
		markerPaint.setColor(r.getColor(R.color.text_color));
		markerPaint.setStyle(Style.STROKE);
		markerPaint.setStrokeWidth(3*onePix);
		markerPaint.setShadowLayer(5*onePix, 2*onePix, 2*onePix, Color.argb(80, 0, 0, 0));

		reticlePaint.setColor(clrRingEdge);
		reticlePaint.setStrokeWidth(1*onePix);
		reticlePaint.setStyle(Style.STROKE);
		reticlePaint.setShadowLayer(2*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));

		zPaint.setColor(Color.argb(255, 192, 0, 0));
		zPaint.setStrokeWidth(3);
		zPaint.setStyle(Paint.Style.STROKE);

		// getDefaultSensor returns null on a device that lacks the sensor type.
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		// onTouch returns false, so the platform still runs long-click detection and onLongClick
		// can follow a press.
		setOnTouchListener(this);
		setOnLongClickListener(this);
		
		// Updates gScreenOrientation from the orientation reading. It acts only when the relevant
		// filtered angle, |pitch| in landscape or |roll| in portrait, lies strictly between 10°
		// and 170°.
		orientationListener = new OrientationEventListener(context)
		{
			@Override
			public void onOrientationChanged(int orientation) {
				gOrientationDeg = orientation;
				switch(deviceOrientation) {
					case ORIENTATION_LANDSCAPE_RIGHT:
						// With the device in ORIENTATION_LANDSCAPE_RIGHT the reading is shifted a
						// quarter turn. Example: 10 gives -260, then 100.
						orientation -= 270;
						if(orientation < 0) orientation += 360;
						break;
				}
				float checkPitch;
				
				if(gScreenOrientation == ORIENTATION_LANDSCAPE_RIGHT || gScreenOrientation == ORIENTATION_LANDSCAPE_LEFT) {
					checkPitch = Math.abs(mPitchTrg);
				} else checkPitch = Math.abs(mRollTrg);
				
				if(checkPitch > 10 && checkPitch < 170) {
				
					// Each state switches only inside a window set back from the boundaries.
					// Example: from ORIENTATION_PORTRATE_TOP, 61..149 goes to
					// ORIENTATION_LANDSCAPE_LEFT and 211..299 to ORIENTATION_LANDSCAPE_RIGHT. The
					// gaps keep readings near a boundary from flipping the state back and forth.
					if(gScreenOrientation == ORIENTATION_PORTRATE_TOP) {
						if((orientation > 60) && orientation < 150) {
							gScreenOrientation = ORIENTATION_LANDSCAPE_LEFT;
						} else if((orientation > 210) && orientation < 300) {
							gScreenOrientation = ORIENTATION_LANDSCAPE_RIGHT;
						}
					} else if(gScreenOrientation == ORIENTATION_LANDSCAPE_LEFT) {
						if(orientation > 300 || orientation < 30) {
							gScreenOrientation = ORIENTATION_PORTRATE_TOP;
						} else if((orientation > 150) && orientation < 240) {
							gScreenOrientation = ORIENTATION_PORTRATE_BOTTOM;
						}
					} else if(gScreenOrientation == ORIENTATION_PORTRATE_BOTTOM) {
						if((orientation > 30) && orientation < 120) {
							gScreenOrientation = ORIENTATION_LANDSCAPE_LEFT;
						} else if((orientation > 240) && orientation < 330) {
							gScreenOrientation = ORIENTATION_LANDSCAPE_RIGHT;
						}
					} else if(gScreenOrientation == ORIENTATION_LANDSCAPE_RIGHT) {
						if(orientation > 330 || orientation < 60) {
							gScreenOrientation = ORIENTATION_PORTRATE_TOP;
						} else if((orientation > 120) && orientation < 210) {
							gScreenOrientation = ORIENTATION_PORTRATE_BOTTOM;
						}
					}
				}
			}
		};
		// Enabled here at construction; setPause disables and re-enables it together with the
		// sensors.
		orientationListener.enable();
	}

	/**
	 * Fills the colour fields for day or night mode. The military style makes marks and text share
	 * the edge colour, and night green replaces the military edge and value colour.
	 */
	private void initColors(Resources r) {
		if (dayMode) {
			clrRingEdge = r.getColor(R.color.incl_ring_edge);
			clrRingTop = r.getColor(R.color.incl_ring_top);
			clrRingBottom = r.getColor(R.color.incl_ring_bottom);
			clrInnerTop = r.getColor(R.color.incl_inner_top);
			clrInnerBottom = r.getColor(R.color.incl_inner_bottom);
			clrInnerTopSmall = r.getColor(R.color.incl_small_inner_top);
			clrRingEdgeSmallBubble = r.getColor(R.color.incl_small_ring_edge_bubble); // edge color
			clrRingTopSmallBubble = r.getColor(R.color.incl_small_ring_top_bubble);
			clrRingBottomSmallBubble = r.getColor(R.color.incl_small_ring_bottom_bubble);
			clrInnerBottomSmall = r.getColor(R.color.incl_small_inner_bottom);
			clrInnerTopSmallBubble = r.getColor(R.color.incl_small_inner_top_bubble);
			clrInnerBottomSmallBubble = r.getColor(R.color.incl_small_inner_bottom_bubble);
			clrMarks = r.getColor(R.color.incl_small_marks);
			clrTextStatic = r.getColor(R.color.incl_text_stat);
			clrText = r.getColor(R.color.waypoint_text);
			clrTextSlope = r.getColor(R.color.incl_text_slope);
			clrActiveZero = r.getColor(R.color.incl_text_active_zero);
			clrZero = r.getColor(R.color.incl_text_zero);
			clrArrowFill = r.getColor(R.color.incl_arrow_fill);
			clrArrowSlopeFill = r.getColor(R.color.incl_arrow_slope_fill);
			clrValue = r.getColor(R.color.incl_text_val);
		
			if(visStyle == Preferences.VIS_STYLE_MIL) {
				clrMarks = clrRingEdge;
				clrText = clrRingEdge;
				clrValue = r.getColor(R.color.incl_text_val_mil);
			}
		} else {
			clrRingEdge = r.getColor(R.color.incl_ring_edge_night);
			clrRingTop = r.getColor(R.color.incl_ring_top_night);
			clrRingBottom = r.getColor(R.color.incl_ring_bottom_night);
			clrInnerTop = r.getColor(R.color.incl_inner_top_night);
			clrInnerBottom = r.getColor(R.color.incl_inner_bottom_night);
			clrInnerTopSmall = r.getColor(R.color.incl_small_inner_top_night);
			clrRingEdgeSmallBubble = r.getColor(R.color.incl_small_ring_edge_bubble_night); // edge color
			clrRingTopSmallBubble = r.getColor(R.color.incl_small_ring_top_bubble_night);
			clrRingBottomSmallBubble = r.getColor(R.color.incl_small_ring_bottom_bubble_night);
			clrInnerBottomSmall = r.getColor(R.color.incl_small_inner_bottom_night);
			clrInnerTopSmallBubble = r.getColor(R.color.incl_small_inner_top_bubble_night);
			clrInnerBottomSmallBubble = r.getColor(R.color.incl_small_inner_bottom_bubble_night);
			clrMarks = r.getColor(R.color.incl_small_marks_night);
			clrTextStatic = r.getColor(R.color.incl_text_stat_night);
			clrText = r.getColor(R.color.waypoint_text_night);
			clrTextSlope = r.getColor(R.color.incl_text_slope_night);
			clrActiveZero = r.getColor(R.color.incl_text_active_zero_night);
			clrZero = r.getColor(R.color.incl_text_zero_night);
			clrArrowFill = r.getColor(R.color.incl_arrow_fill_night);
			clrArrowSlopeFill = r.getColor(R.color.incl_arrow_slope_fill_night);
			clrValue = r.getColor(R.color.incl_text_val_night);
			
			if(visStyle == Preferences.VIS_STYLE_MIL) {
				clrRingEdge = r.getColor(R.color.incl_ring_edge_mil_night);
				clrValue = r.getColor(R.color.incl_text_val_mil_night);
				if(nightColors == Preferences.VIS_STYLE_NIGHT_GREEN) { // green
					clrRingEdge = r.getColor(R.color.compass_ring_edge_mil_night_green);
					clrValue = clrRingEdge;
				}
				clrMarks = clrRingEdge;
				clrText = clrRingEdge;
			}
		}
	}
	
	/**
	 * Values outside the four orientation constants give "undefined".
	 */
	private static String getOrientationText(int orientation) {
		String s = "undefined";
		
		switch (orientation) {
		case ORIENTATION_LANDSCAPE_RIGHT:
			s = "Land. Right";
			break;
		case ORIENTATION_PORTRATE_TOP:
			s = "Port. Top";
			break;
		case ORIENTATION_LANDSCAPE_LEFT:
			s = "Land. Left";
			break;
		case ORIENTATION_PORTRATE_BOTTOM:
			s = "Port. Bot";
			break;			
		}
		return s;
	}

	/**
	 * Draws the ring with a readout in the centre.
	 * 
	 * @param canvas
	 *            The Canvas object on which to render the ring
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// setBigView and setSmallView set lockDraw. The next frame is skipped while a view
		// animation is attached but not started; the flag is cleared either way, so at most one
		// frame is dropped.
		if(lockDraw) {
			lockDraw = false;
			Animation anim = getAnimation();
			if(anim != null && !anim.hasStarted()) return;
		}
		
		if(viewType == VIEW_TYPE_BIG) {
			drawBig(canvas);
		} else {
			drawSmall(canvas);
		}
	}

	/**
	 * The bubble is drawn unrotated. The clinometer canvas is rotated by the used screen
	 * orientation, so its scale stays upright for the user.
	 */
	private void drawBig(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int dim = Math.min(w, h);
		
		int px = w/2;
		int py = h/2;
		
		if(mViewMode == VIEW_MODE_BUBBLE) {
			drawBigBubble(canvas, px, py);
		} else {
			// Only the rotated cases call save(). The restore below is guarded by the same
			// ORIENTATION_PORTRATE_TOP test so save and restore stay paired.
			switch(gUsedScreenOrientation) {
			case ORIENTATION_LANDSCAPE_RIGHT:
				canvas.save();
				canvas.rotate(90, px, py);
				break;
			case ORIENTATION_PORTRATE_TOP:
				break;
			case ORIENTATION_LANDSCAPE_LEFT:
				canvas.save();
				canvas.rotate(270, px, py);
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
				canvas.save();
				canvas.rotate(180, px, py);
				break;
			}
			
			drawBigClinometer(canvas, px, py);
			
			if(gUsedScreenOrientation != ORIENTATION_PORTRATE_TOP) canvas.restore();
		}
	}
	
	/**
	 * Draws the clinometer background bitmap, then the needle rotated by the zero-corrected roll,
	 * then the slope arrows clipped to the gap, then the optional bubble hint and the three value
	 * rows.
	 */
	private void drawBigClinometer(Canvas canvas, int px, int py) {
		// draw the prepared background image
		int shadowShift = radius1 + strokeWidth + (shadowRadiusBig + shadowOffsetMax)/2;
		canvas.drawBitmap(mBigImage, px - shadowShift, py - shadowShift, null);
		
		textDisplayPaint.setTextSize(12);
		StringBuilder sb = new StringBuilder();
		
		sb.append((int) (inclination));

		float arrowRollAnimation = mRoll-mRollZero;
		// The needle turns the opposite way except in ORIENTATION_PORTRATE_TOP, matching the canvas
		// rotation in drawBig.
		if(gUsedScreenOrientation == ORIENTATION_PORTRATE_TOP) mtxGauge.setRotate(arrowRollAnimation);
		else mtxGauge.setRotate(-arrowRollAnimation);
		
		// The rotation is applied about the origin first, because the arrow paths are built around
		// (0, 0); the translation then moves them to the view centre.
		mtxGauge.postTranslate(px, py);
		
		arrowBig.transform(mtxGauge, arrowBigT);
		reticlePaint.setColor(clrArrowFill);
		reticlePaint.setShadowLayer(3*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		
		canvas.drawPath(arrowBigT, reticlePaint);
		reticlePaint.setStyle(Style.STROKE);
		
		reticlePaint.setShadowLayer(0, 0, 0, Color.argb(128, 0, 0, 0));
		reticlePaint.setStrokeWidth(strokeWidth);
		canvas.drawPath(arrowBigT, reticlePaint);
		// arrowBigT is reused as scratch: it receives the gap shape at the view centre, which then
		// becomes the clip for the slope arrows. The save with the clip flag is paired with the
		// restore below.
		pathRingShadow.offset(px, py, arrowBigT);

		Rect r = canvas.getClipBounds();
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipPath(arrowBigT, Region.Op.INTERSECT);
		
		arrowSlopeBig.transform(mtxGauge, arrowBigT);
		reticlePaint.setColor(clrArrowSlopeFill);
		reticlePaint.setStyle(Style.FILL);
		
		reticlePaint.setShadowLayer(3*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		canvas.drawPath(arrowBigT, reticlePaint);
		reticlePaint.setStyle(Style.STROKE);
		reticlePaint.setShadowLayer(0, 0, 0, Color.argb(128, 0, 0, 0));
		reticlePaint.setStrokeWidth(strokeWidth);
		canvas.drawPath(arrowBigT, reticlePaint);

		reticlePaint.setStyle(Style.FILL);
		reticlePaint.setShadowLayer(0, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		canvas.restore();
		
		// The hint appears once accelZ passes 6 and fades in: alpha becomes (accelZ - 6) / 3,
		// capped at 1. Example: accelZ 7.5 gives 0.5, or 127. Values above 240 become fully
		// opaque, and exactly 6 draws nothing.
		if(checkToolType() == VIEW_MODE_BUBBLE) {
			markerPaint.setStrokeWidth(0);
			markerPaint.setShadowLayer(0, 0, 0, 0);
			markerPaint.setTextAlign(Align.CENTER);
			markerPaint.setTextSize(10*onePix);
			
			markerPaint.setStyle(Style.FILL);
			markerPaint.setColor(Color.rgb(0x00, 0x80, 0x00));
			
			if(visStyle == Preferences.VIS_STYLE_MIL) {
				if(dayMode) markerPaint.setColor(Color.rgb(0x00, 0x80, 0x00));
				else markerPaint.setColor(Color.rgb(0xdc, 0xdc, 0xdc));
			} else {
				if(dayMode) markerPaint.setColor(Color.rgb(0x00, 0x80, 0x00));
				else markerPaint.setColor(Color.rgb(0xdc, 0xdc, 0xdc));
			}
			
			float alpha = accelZ - ACCEL_FOR_BUBBLE;
			if(alpha > 0) {
				if(alpha > 3) alpha = 3;
				alpha = 1f - (3-alpha)/3f;
				int intAlpha = (int)(alpha * 255);
				if(intAlpha > 240) intAlpha = 255;
				markerPaint.setAlpha(intAlpha);
				mtxRing.reset();
				mtxRing.setTranslate(px, py);
				pathRingShadow.transform(mtxRing, pathRing2);
				// Negative offset along the translated gap path, derived from the mark ring
				// circumference.
				float pathLen = (float) (((inclOutMarkDiameter * scaleBig * Math.PI) * 0.4694445f)/2);
				canvas.drawTextOnPath(strLevelBubbleInfo, pathRing2, -pathLen, -3*onePix, markerPaint);
			}
		}
		
		float angle = mRoll-mRollZero;
		
		String slopeText;
		// Within half a degree of vertical, strInfinity replaces the slope; otherwise the floor of
		// mSlope is shown with a percent sign.
		if(Math.abs(90 - Math.abs(angle)) < 0.5) {
			slopeText = strInfinity;
		} else {
			slopeText = String.valueOf((int) Math.floor(mSlope)) + "%";
		}

		textDisplayPaint.setTextSize(bigTextSize*onePix);
		textDisplayPaint.setColor(clrTextSlope);
		textDisplayPaint.setTextAlign(Align.CENTER);
		int gap = (int)(2*onePix);
		// First row baseline. Example at scaleBig 2 with onePix 1: baseRadius 80, limbTextY 64, so
		// the baseline is py - 64 + 20 - 2 = py - 46.
		int cyTxt = (int) (py - limbTextY + bigTextSize*onePix - gap);
		canvas.drawText(slopeText, px, cyTxt, textDisplayPaint);
		
		// The magnitude is truncated to one decimal, so 12.37 shows 12.3°.
		float printAngle = (int)(Math.abs(angle)*10)/10f;
		String s = String.valueOf(printAngle);
		s += "\u00B0";

		if(visStyle == Preferences.VIS_STYLE_MIL) textDisplayPaint.setColor(clrArrowFill);
		else if(dayMode) textDisplayPaint.setColor(Color.rgb(32, 32, 32));
		else textDisplayPaint.setColor(Color.rgb(0xd6, 0x4a, 0x08));

		cyTxt += limbTextYStep;
		canvas.drawText(s, px + 3*onePix, cyTxt, textDisplayPaint);

		cyTxt += limbTextYStep;
		printAngle = (int)(Math.abs(mRollZero)*10)/10f;
		s = String.valueOf(printAngle);
		s += "\u00B0";
		// A non-zero offset is shown in the active-zero colour as a reminder that readings are
		// corrected.
		if(mRollZero != 0) textDisplayPaint.setColor(clrActiveZero);
		else textDisplayPaint.setColor(clrZero);
		canvas.drawText(s, px + 4*onePix, cyTxt, textDisplayPaint);
	}
	
	private void drawSmall(Canvas canvas) {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		// The dial is centred in the top square of the view. When verticalLayout is false it sits
		// at the bottom instead, at py = h - w/2.
		int dim = Math.min(w, h);
		int px = w/2;
		int py = dim/2;
		if(!verticalLayout) py = h - w/2;
		
		if(carMode) {
			drawSmallCar(canvas, px, py);
		} else if(mViewMode == VIEW_MODE_BUBBLE) {
			drawSmallBubble(canvas, px, py);
		} else {
			drawSmallClinometer(canvas, px, py);
		}		
	}
	
	/**
	 * Draws the car bitmap and the angle and slope text, then the car outline coloured by roll and
	 * rotated by mRoll, turning the opposite way outside ORIENTATION_PORTRATE_TOP.
	 */
	private void drawSmallCar(Canvas canvas, int px, int py) {
		canvas.drawBitmap(mImageCar, px - radiusExternalSmall - strokeWidth,
				py - radiusExternalSmall - strokeWidth, null);
		textSmallPaint.setColor(clrText);
		textSmallPaint.setTextSize(textSizeMarkValue);

		if(verticalLayout) textSmallPaint.setTextAlign(Align.CENTER);
		else textSmallPaint.setTextAlign(Align.LEFT);
		
		String txt;
		
		if (isTextVisible) {
			// String.format uses the default locale, so the decimal separator follows it.
			txt = String.format("angle: %.1f\u00B0", Math.abs(mRoll));
			
			int ty = textRect.top;
			int tx = textRect.left + textRect.width()/2;

			if(!verticalLayout) {
				ty = 0;
				tx = (int)(4*onePix);
			}
			
			canvas.drawText(txt, tx, ty + textSizeMarkValue, textSmallPaint);
			if(Math.abs(90 - Math.abs(mRoll)) < 0.5) {
				txt = "slope: " + strInfinity;
			} else {
				// The slope here uses mRoll without the zero offset and rounds tan × 100.
				txt = String.format("slope: %d%%", Math.round(Math.tan(Math.toRadians(mRoll)) * 100));
			}
			canvas.drawText(txt, tx, ty + textSizeMarkValue*2, textSmallPaint);
		}

		// Above 35° roll gives level 2 (danger) and above 15° gives level 1 (alert). Example: roll
		// 20 gives alert.
		int dX = 0, dY = 0;
		if(mRoll > 35) dX = 2;
		else if(mRoll > 15) dX = 1;
		
		if(mRoll > 35) dY = 2;
		else if(mRoll > 15) dY = 1;
		
		dX = Math.max(dX, dY);
		switch (dX) {
		case 1:
			reticlePaint.setColor(clrCarAlert);
			break;
		case 2:
			reticlePaint.setColor(clrCarDanger);
			break;
		default:
			reticlePaint.setColor(clrCarNorm);
			break;
		}
		
		reticlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		reticlePaint.setShadowLayer(0, 0, 0, Color.BLACK);
		
		mtxGauge.reset();
		if(gUsedScreenOrientation == ORIENTATION_PORTRATE_TOP) mtxGauge.setRotate(mRoll,
				px, py);
		else mtxGauge.setRotate(-mRoll, px, py);
		
		// The translation is applied after the rotation, so h1 moves the rotated car along the
		// screen's vertical axis.
		float h1 = (float) ((py - 28) * Math.cos(mPitch + 90) + py);
		if(verticalLayout) mtxGauge.postTranslate(0, h1);
		else {
			// The template was built around the centre of a top-aligned square. preTranslate moves
			// it down by h - w before rotating, which matches py = h - w/2 when the width is the
			// smaller side.
			mtxGauge.preTranslate(0, getMeasuredHeight() - getMeasuredWidth());
			mtxGauge.postTranslate(0, h1);
		}
		
		arrowSmall.transform(mtxGauge, arrowSmallT);

		canvas.drawPath(arrowSmallT, reticlePaint);
	}
	
	/**
	 * Draws the level bitmap and text, then the red needle rotated by mRoll about the dial centre.
	 */
	private void drawSmallClinometer(Canvas canvas, int px, int py) {
		canvas.drawBitmap(mImageLevel,
			px - radiusExternalSmall - strokeWidth,
			py - radiusExternalSmall - strokeWidth,
			null);
		textSmallPaint.setColor(clrText);
		textSmallPaint.setTextSize(textSizeMarkValue);

		if(verticalLayout) textSmallPaint.setTextAlign(Align.CENTER);
		else textSmallPaint.setTextAlign(Align.LEFT);
		
		String txt;
		
		if (isTextVisible) {
			txt = String.format("angle: %.1f\u00B0", Math.abs(mRoll));
			
			int ty = textRect.top;
			int tx = textRect.left + textRect.width()/2;

			if(!verticalLayout) {
				ty = 0;
				tx = (int)(4*onePix);
			}
			
			canvas.drawText(txt, tx, ty + textSizeMarkValue, textSmallPaint);
			if(Math.abs(90 - Math.abs(mRoll)) < 0.5) {
				txt = "slope: " + strInfinity;
			} else {
				txt = String.format("slope: %d%%", Math.round(Math.tan(Math.toRadians(mRoll)) * 100));
			}
			canvas.drawText(txt, tx, ty + textSizeMarkValue*2, textSmallPaint);
		}

		mtxGauge.reset();
		reticlePaint.setColor(Color.RED);
		if(visStyle == Preferences.VIS_STYLE_MIL)  reticlePaint.setShadowLayer(0, 0, 0, Color.BLACK);
		else reticlePaint.setShadowLayer(3*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		
		if(gUsedScreenOrientation == ORIENTATION_PORTRATE_TOP) mtxGauge.setRotate(mRoll, px, py);
		else mtxGauge.setRotate(-mRoll, px, py);
		
		if(!verticalLayout) mtxGauge.preTranslate(0, getMeasuredHeight() - getMeasuredWidth());
		arrowSmall.transform(mtxGauge, arrowSmallT);
		canvas.drawPath(arrowSmallT, reticlePaint);
	}
	
	/**
	 * Draws the big bubble background, pitch and roll with their zeros, and the direction of tilt.
	 * It places the bubble linearly while the zero-corrected tilt stays within a 10° circle, and
	 * otherwise pins it to the rim along the tilt direction.
	 */
	private void drawBigBubble(Canvas canvas, int px, int py) {
		int shadowShift = radiusExternalBig + strokeWidth + (shadowRadiusBig + shadowOffsetMax)/2;
		// The direction uses the zero-corrected values, like the bubble inside its range.
		double angleRoll = Math.atan2(mRoll - mRollZeroBubble, mPitch - mPitchZeroBubble);
		
		canvas.drawBitmap(mBigImage, px - shadowShift, py - shadowShift, null);
		
		float viewPitch = mPitch - mPitchZeroBubble;
		float viewRoll = mRoll - mRollZeroBubble;
		// The pitch is shown negated, and so is its zero below, so both read with the same sign
		// convention.
		float printPitch = (int)(-viewPitch*10f)/10f;
		float printRoll = (int)(viewRoll*10f)/10f;
		String s = String.valueOf(printPitch);
		s += "\u00B0";
		
		textDisplayPaint.setTextSize(bigTextSize*scaleBig);
		textDisplayPaint.setColor(clrTextSlope);
		textDisplayPaint.setTextAlign(Align.CENTER);
		
		textDisplayPaint.setColor(clrValue);
		int gap = (int)(2*onePix);
		int cyTxt = (int) (py - limbTextY + bigTextSize*scaleBig - gap*2);
		textDisplayPaint.setTextAlign(Align.RIGHT);
		canvas.drawText(s, px - 2*onePix, cyTxt, textDisplayPaint);
		
		float printPitchZeroBubble = (int)(-this.mPitchZeroBubble*10f)/10f;
		s = String.valueOf(printPitchZeroBubble);
		s += "\u00B0";
		textDisplayPaint.setTextAlign(Align.LEFT);
		textDisplayPaint.setColor(Color.rgb(0x60, 0x60, 0x60));
		canvas.drawText(s, px + 4*onePix, cyTxt, textDisplayPaint);
		
		cyTxt += limbTextYStep;
		textDisplayPaint.setColor(clrValue);
		textDisplayPaint.setTextAlign(Align.RIGHT);
		s = String.valueOf(printRoll);
		s += "\u00B0";
		canvas.drawText(s, px - 2*onePix, cyTxt, textDisplayPaint);

		textDisplayPaint.setColor(Color.rgb(0x60, 0x60, 0x60));
		float printRollZeroBubble = (int)(this.mRollZeroBubble*10f)/10f;
		s = String.valueOf(printRollZeroBubble);
		s += "\u00B0";
		textDisplayPaint.setTextAlign(Align.LEFT);
		canvas.drawText(s, px + 4*onePix, cyTxt, textDisplayPaint);

		cyTxt += limbTextYStep;
		textDisplayPaint.setTextAlign(Align.CENTER);
		// Converted to a heading in [0, 360) that also rotates the tangent arrow. Example: an
		// angleRoll of π/2 gives 270.
		float toDegrees = (float) (360 - Math.toDegrees(angleRoll));
		if(toDegrees < 0) toDegrees += 360;
		if(toDegrees >= 360) toDegrees -= 360;
		float printAngleSmall = (int)(10*toDegrees)/10f;
		s = String.valueOf(printAngleSmall);
		s += "\u00B0";
		
		textDisplayPaint.setColor(clrActiveZero);
		canvas.drawText(s, px + 4*onePix, cyTxt, textDisplayPaint);

		int dim = Math.min(px, py);

		int radiusSpot = bigBubbleWidth/2;
		// The mark ring radius minus the bubble radius and two strokes, so the whole bubble stays
		// inside the ring.
		int maxRadius = (int) (inclOutMarkDiameter * scaleBig / 2 - radiusSpot - strokeWidth*2);

		float x1 = 0, y1 = 0;
		double v = Math.hypot(viewRoll, viewPitch);
		// Inside the circle the bubble moves linearly. Example: roll 3 and pitch 4 give v = 5, so
		// the bubble sits 0.3 and 0.4 of maxRadius from the centre.
		if(v <= bubbleRange) {
			x1 = px + maxRadius*viewRoll/bubbleRange;
			y1 = py + maxRadius*viewPitch/bubbleRange;
			
		} else {
			x1 = (float) (px + maxRadius*Math.sin(angleRoll));
			y1 = (float) (py + maxRadius*Math.cos(angleRoll));
		}

		if (visStyle == Preferences.VIS_STYLE_MIL) {
			markerEdge.setStrokeWidth(6*onePix);
			markerPaint.setStyle(Paint.Style.STROKE);
			markerPaint.setStrokeWidth(3*onePix);
			markerPaint.setShadowLayer(5*onePix, 2*onePix, 2*onePix, Color.argb(200, 0, 0, 0));
			markerPaint.setColor(Color.argb(220, 200, 0, 0));
			canvas.drawCircle(x1, y1, radiusSpot, markerPaint);
		} else {
			canvas.drawBitmap(mBigBubble, x1 - radiusSpot, y1 - radiusSpot, null);
		}
		
		// draw outer arrow
		reticlePaint.setStyle(Style.FILL);
		reticlePaint.setStrokeWidth(2*onePix);
		reticlePaint.setColor(clrActiveZero);
		reticlePaint.setShadowLayer(3*onePix, 1*onePix, 1*onePix, Color.argb(128, 0, 0, 0));
		
		mtxRing.reset();
		mtxRing.setRotate(toDegrees);
		mtxRing.postTranslate(px, py);
		pathTangentArrow.transform(mtxRing, pathRing2);
		
		canvas.drawPath(pathRing2, reticlePaint);
	}
	
	/**
	 * Draws the small bubble bitmap and the pitch and roll text, then the bubble. It is placed
	 * linearly while both zero-corrected angles are within bubbleRange, which is a square test
	 * unlike the big view's circle, and otherwise pinned to maxRadius along the tilt direction.
	 */
	private void drawSmallBubble(Canvas canvas, int px, int py) {
		canvas.drawBitmap(mImageBubble,
			px - radiusExternalSmall - strokeWidth,
			py - radiusExternalSmall - strokeWidth,
			null);
		float viewPitch = mPitch - mPitchZeroBubble;
		float viewRoll = mRoll - mRollZeroBubble;
		
		textPaint.setColor(clrText);
		textPaint.setTextSize(textSizeMarkValue);

		if(verticalLayout) textPaint.setTextAlign(Align.CENTER);
		else textPaint.setTextAlign(Align.LEFT);
		
		StringBuilder sb = new StringBuilder();
		float printPitch = (int)(-viewPitch*10f)/10f;
		float printRoll = (int)(viewRoll*10f)/10f;
		
		if (isTextVisible) {
			sb.append(strPitchSmall);
			sb.append(" ");
			sb.append(printPitch);
			sb.append("\u00B0");
			
			int ty = textRect.top;
			int tx = textRect.left + textRect.width()/2;

			if(!verticalLayout) {
				ty = 0;
				tx = (int)(4*onePix);
			}
			canvas.drawText(sb.toString(), tx, ty + textSizeMarkValue, textPaint);
			sb.delete(0, sb.length());
			sb.append(strRollSmall);
			sb.append(" ");
			sb.append(printRoll);
			sb.append("\u00B0");
			canvas.drawText(sb.toString(), tx, ty + textSizeMarkValue*2, textPaint);
		}

		int dim = Math.min(px, py);

		int radiusSpot = smallBubbleWidth/2;
		// Keeps the bubble inside the inner ring: the inner radius minus the bubble radius.
		int maxRadius = radiusInternalSmall - radiusSpot;
		
		double angleRoll = Math.atan2(viewRoll, viewPitch);
		float x1 = 0, y1 = 0;
		
		// Example: roll 12 and pitch 0 fail the test, so the bubble is pinned at maxRadius on the
		// right side.
		if(Math.abs(viewRoll) <= bubbleRange && Math.abs(viewPitch) <= bubbleRange) {
			x1 = px + maxRadius*viewRoll/bubbleRange;
			y1 = py + maxRadius*viewPitch/bubbleRange;
		} else {
			x1 = (float) (px + maxRadius*Math.sin(angleRoll));
			y1 = (float) (py + maxRadius*Math.cos(angleRoll));
		}

		if(visStyle != Preferences.VIS_STYLE_MIL) {
			canvas.drawBitmap(mSmallBubble, x1 - radiusSpot, y1 - radiusSpot, null);
		} else {
			markerPaint.setColor(Color.argb(220, 200, 0, 0));
			canvas.drawCircle(x1, y1, radiusSpot, markerPaint);
		}
		
		reticlePaint.setStrokeWidth(3);
		reticlePaint.setColor(Color.WHITE);
	}

	/**
	 * The bubble tool whenever accelZ is at least 6 m/s², otherwise the clinometer.
	 */
	private int checkToolType() {
		int retVal = VIEW_MODE_CLINOMETER;
		float v = Math.abs(mPitch);
		if(accelZ >= ACCEL_FOR_BUBBLE) retVal = VIEW_MODE_BUBBLE;
		return retVal;
	}
	
	/**
	 * Picks the tool from accelZ, applies it through setViewMode (which regenerates the big bitmap
	 * on a change), and saves the tool and all zeros with a synchronous commit.
	 */
	private void switchToolType() {
		int v = checkToolType();
		if(v == VIEW_MODE_BUBBLE) { // switch to bubble mode
			// Entering a tool clears that tool's own zero offsets; staying in it keeps them. The
			// new state is then saved.
			if(mViewMode != VIEW_MODE_BUBBLE) {
				mRollZeroBubble = 0;
				mPitchZeroBubble = 0;
			}
			setViewMode(VIEW_MODE_BUBBLE);
		} else {
			if(mViewMode != VIEW_MODE_CLINOMETER) mRollZero = 0;
			setViewMode(VIEW_MODE_CLINOMETER);
		}
		
		// The screen orientation is latched only while the clinometer is active, so the bubble
		// keeps drawing with the last latched value.
		if(mViewMode == VIEW_MODE_CLINOMETER) {
			gUsedScreenOrientation = gScreenOrientation;
		}
		
		SharedPreferences mySharedPreferences = mContext
				.getSharedPreferences(WORKING_PREF, Activity.MODE_PRIVATE);
		if(mySharedPreferences != null) {
			SharedPreferences.Editor prefsPrivateEditor = mySharedPreferences.edit();
			prefsPrivateEditor.putInt(LEVEL_MODE, mViewMode);
			prefsPrivateEditor.putFloat(ROLL_ZERO, mRollZero);
			prefsPrivateEditor.putFloat(ROLL_ZERO_BUBBLE, mRollZeroBubble);
			prefsPrivateEditor.putFloat(PITCH_ZERO_BUBBLE, mPitchZeroBubble);

			prefsPrivateEditor.commit();
		}
	}
	
	/**
	 * Stores the device orientation used by the sensor remap and the orientation listener; the
	 * return value is always 0.
	 */
	@Override
	public int setOrientation(int _orientation) {
		deviceOrientation = _orientation;
		return 0;
	}

	/**
	 * In the big view, a press inside radius2 takes the current reading as the zero: mRoll for the
	 * clinometer, or mRoll and mPitch for the bubble. The zeros are then saved and the view
	 * redrawn. A press in the small view only gives haptic feedback. Returning false leaves
	 * long-click detection running.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(viewType == VIEW_TYPE_BIG) {
				float tX = event.getX() - getMeasuredWidth()/2;
				float tY = event.getY() - getMeasuredHeight()/2;
				lastTouchRadius = (float) Math.sqrt(tX*tX + tY*tY);
				
				if(lastTouchRadius < radius2) {
					// Feedback fires when either zero offset is within 0.1° of zero.
					if(Math.abs(mRollZero) <= 0.1 || Math.abs(mRollZeroBubble) <= 0.1) {
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					}
					
					if(mViewMode == VIEW_MODE_CLINOMETER) {
						mRollZero = mRoll;
					} else {
						mRollZeroBubble = mRoll;
						mPitchZeroBubble = mPitch;
					}
					
					SharedPreferences mySharedPreferences = mContext
							.getSharedPreferences(WORKING_PREF, Activity.MODE_PRIVATE);
					
					if(mySharedPreferences != null) {
						SharedPreferences.Editor prefsPrivateEditor = mySharedPreferences.edit();
						prefsPrivateEditor.putFloat(ROLL_ZERO, mRollZero);
						prefsPrivateEditor.putFloat(ROLL_ZERO_BUBBLE, mRollZeroBubble);
						prefsPrivateEditor.putFloat(PITCH_ZERO_BUBBLE, mPitchZeroBubble);
						
						prefsPrivateEditor.commit();
					}
					
					invalidate();
				}
			} else {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}

		return false;
	}

	/**
	 * Floors the bearing and wraps negative values into 0–359. Example: -10.5 floors to -11, which
	 * becomes 349.
	 */
	public void setTrueBearing(float angle) {
		northTrg = (int) Math.floor(angle);
		if(northTrg < 0) northTrg += 360;
	}

	/**
	 * Starting posts doScaleRotate only when animationRuns was false, removing any queued copy
	 * first so just one runs. Stopping removes the callback and clears the flag under the same
	 * lock that run uses.
	 */
	public synchronized void beginRotate(boolean begin) {
		if(begin) {
			long currentTime = System.currentTimeMillis();
			if(!animationRuns.getAndSet(true)) {
				mScaleHandler.removeCallbacks(doScaleRotate);
				mScaleHandler.postDelayed(doScaleRotate, 0);
				lastRotate = currentTime;
			}
		} else {
			mScaleHandler.removeCallbacks(doScaleRotate);
			synchronized (animationRuns) {
				animationRuns.set(false);
			}
		}
	}

	/**
	 * Pauses or resumes sensor updates and animation
	 * 
	 * @param value
	 *            Pass true to pause
	 */
	public void setPause(boolean value) {
		// Resuming registers the accelerometer and magnetometer at SENSOR_DELAY_NORMAL and enables
		// the orientation listener. Pausing undoes both and stops the animation; doScaleRotate
		// also checks onPause before reposting.
		onPause = value;

		if (value) { // Pause activity
			mSensorManager.unregisterListener(sensorListener);
			orientationListener.disable();
			mScaleHandler.removeCallbacks(doScaleRotate);
			beginRotate(false);
		} else {
			mSensorManager.registerListener(sensorListener, mAccelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(sensorListener, mMagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
			orientationListener.enable();
		}
	}

	@Override
	public void onClick(View v) {
	}

	public boolean lockDraw = false;
	
	/**
	 * Switching size sets lockDraw, so onDraw can skip one frame while a pending view animation
	 * has not started, and adjusts the marker shadow for the new size.
	 */
	public void setBigView() {
		lockDraw = true;
		viewType = VIEW_TYPE_BIG;
		markerPaint.setShadowLayer(7, 2, 3, Color.argb(164, 0, 0, 0));
	}
	
	public void setSmallView() {
		lockDraw = true;
		viewType = VIEW_TYPE_SMALL;
		markerPaint.setShadowLayer(5, 2, 2, Color.argb(80, 0, 0, 0));
	}

	private boolean dayMode = true;
	private int visStyle = Preferences.VIS_STYLE_NORMAL;
	/**
	 * curVisStyle and curNightColors record what the bitmaps were built with; initGraphics
	 * compares them with visStyle and nightColors to decide whether to rebuild.
	 */
	private int curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
	private int nightColors = Preferences.VIS_STYLE_NIGHT_ORANGE;
	private int curNightColors = -1;
	
	/**
	 * Set by setOrientation or setDeviceOrientation and read by the sensor listener and the
	 * orientation listener.
	 */
	private int deviceOrientation = ORIENTATION_PORTRATE_TOP;
	private OrientationEventListener orientationListener;
	
	/**
	 * Sets the sizes for both views and rebuilds all bitmaps at those sizes; it has to be called
	 * before the first draw.
	 */
	public void setViewDimensions(int _widthBig, int _heightBig, int _widthSmall, int _heightSmall) {
		widthBig = _widthBig;
		heightBig = _heightBig;
		widthSmall = _widthSmall;
		heightSmall = _heightSmall;
		
		// Dropping the bitmaps and resetting curVisStyle makes initGraphics rebuild every bitmap
		// in the new sizes.
		mBigImage = mImageCar = mImageBubble = mImageLevel = null;
		curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
		initGraphics();
	}
	
	/**
	 * Rebuilds the graphics only when the style or night colour differs from what was last built;
	 * callers reset curVisStyle to force a rebuild. It restores the design sizes, reloads the day
	 * or night bubble bitmaps, regenerates the small bitmaps and the big bitmap for the current
	 * tool.
	 */
	private void initGraphics() {
		// no need for changes
		if(curVisStyle == visStyle && curNightColors == nightColors) return;
		
		curVisStyle = visStyle;
		curNightColors = nightColors;
	
		outerRectSize = 48;
		innerRectSize = 40;
		markerSize = 8;
		
		outerRectSizeBig = 215;
		innerRectSizeBig = 195;
		markerSizeBig = 12;
		
		inclOutDiameter = 185;
		inclOutMarkDiameter = 152;
		inclInMarkDiameter = 124;
		inclInDiameter = 152;
		inclInEndDiameter = 90;
		
		bigTextSize = 20;
		midTextSize = 14;
		titleTextSize = 10;
		
		// reinitialize bitmap
		Resources r = getResources();
		if (dayMode) {
			mBigBubble = BitmapFactory.decodeResource(r, R.drawable.bubble);
		} else {
			mBigBubble = BitmapFactory.decodeResource(r, R.drawable.bubble_night);
		}
		if (dayMode) {
			mSmallBubble = BitmapFactory.decodeResource(r, R.drawable.bubble_small);
		} else {
			mSmallBubble = BitmapFactory.decodeResource(r, R.drawable.bubble_small_night);
		}

		generateSmallImage(heightSmall);
		
		if(mViewMode == VIEW_MODE_BUBBLE) {
			generateBigImageBubble(heightBig);
		} else {
			generateBigImageClinometer(heightBig);
		}
	}
	
	/**
	 * Only the big bitmap depends on the tool; the small bitmaps for both the bubble and the level
	 * already exist, so only the big one is regenerated, and only on a real change.
	 */
	private void setViewMode(int newMode) {
		if(newMode == mViewMode) return;
		mViewMode = newMode;
		
		// regenerate image
		if(mViewMode == VIEW_MODE_BUBBLE) {
			generateBigImageBubble(heightBig);
		} else {
			generateBigImageClinometer(heightBig);
		}
	}

	/**
	 * Uses lastTouchRadius from the preceding ACTION_DOWN in onTouch. A long press inside the dial
	 * in the big view re-evaluates the tool from the current tilt and redraws.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (viewType == VIEW_TYPE_BIG && lastTouchRadius < radius2) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			switchToolType();
			invalidate();
		}
		
		return false;
	}

	/**
	 * A change of day mode or 3D mode forces a rebuild by resetting curVisStyle; style and night
	 * colour changes are caught by initGraphics itself. initColors runs first, so the rebuilt
	 * bitmaps use the new colours.
	 */
	public void onUpdatePreferences() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(mySharedPreferences != null) {
			boolean oldDay = dayMode;
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			if(oldDay != dayMode) curVisStyle = Preferences.VIS_STYLE_UNDEFINED;

			boolean old3D = m3D;
			m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);
			if(old3D != m3D) curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
			
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			
			initColors(getResources());
			
			initGraphics();
			
			invalidate();
		}
	}

	public void setCarMode(boolean val) {
	}

	private boolean mAutoOrientation = false;
	/**
	 * Besides storing the orientation, it stops any running animation and clears its flags, so the
	 * next sensor event restarts the animation through beginRotate.
	 */
	public void setDeviceOrientation(int n) {
		deviceOrientation = n;
		mScaleHandler.removeCallbacks(doScaleRotate);
		lastRotate = 0;
		bAnimationContinue = false;
		animationRuns.set(false);
	}
	
	/**
	 * Compares at 0.1° resolution by truncating ×10. Example: 12.34 and 12.39 both become 123 and
	 * count as reached.
	 */
	private boolean isTargetNotReached() {
		return ((int)(mPitchTrg*10) != (int)(mPitch*10)
				|| (int)(mRollTrg*10) != (int)(mRoll*10));
	}
}
