/*
 * Draws a magnetic field gauge as an Android View in a small and a big layout. Each layout paints
 * a cached bitmap of its static ring and draws moving markers on top every frame. A static
 * SensorEventListener filters magnetometer readings into static fields (magX, magY, magZ,
 * currMagVal); drawSmall and drawBig read them and compare them with the expected field from
 * setMagneticFieldParams. setViewDimensions must run before the first draw, because it builds both
 * bitmaps through initGraphics. setPause registers the listener and starts doScaleRotate, a
 * Handler chain that steps the bearing and the small gauge's rotation and invalidates each tick.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

public class Magnetometer extends View implements ScreenOrientable, View.OnTouchListener, View.OnClickListener {
	private static String TAG = "Magneto";

	Sensor MagneticSensor;

	private Context mContext;

	SensorManager sensorManager;

	/**
	 * Static, so the 3D choice read from preferences is shared by every instance. generateBigImage
	 * reads it only in the MIL style.
	 */
	private static boolean m3D = false;
	
	/**
	 * Sizes in pixels from setViewDimensions. onMeasure always reports the small pair for the
	 * small view.
	 */
	private int widthSmall;
	private int heightSmall;

	private int widthBig;
	private int heightBig;

    /**
     * Minimum height the small view's text strip needs, set in initialise. buildStaticRing hides
     * the text when the strip is shorter than this.
     */
    int textHeight;
    /**
     * When false, drawSmall moves the ring to the bottom of the view and the value text to the
     * top.
     */
    boolean verticalLayout = true;
    
	// source rect's size (parameters to create&scale image)
	int outerRectSize = 48;
	int innerRectSize = 40;
	int markerSize = 12;
	/**
	 * Length of R.dimen.one_pixel, loaded in initialise. Offsets, stroke widths and shadows are
	 * multiples of it, so they follow the screen density.
	 */
	float onePix = 1.0f;

	/**
	 * Ring radii in pixels, filled by buildStaticRing and generateBigImage. Each internal radius
	 * is two pixels larger than the computed inner radius, and the marker travel is sized from it.
	 */
	protected int radiusExternalSmall = 1;
	protected int radiusInternalSmall = 1;
	protected int radiusExternalBig = 1;
	protected int radiusInternalBig = 1;

	int textDisplayHeight;
	int clrMarks;
	int clrText;

	private Typeface mFace;

	protected Bitmap mImage;
	protected Bitmap mBigImage;

	String strDeclination;
	String strInclination;
	String strFieldStrength;
	String strFieldStrengthHorizontal;

    /**
     * viewType chooses drawBig or drawSmall in onDraw and the sizing rule in onMeasure. It changes
     * only through setBigView and setSmallView.
     */
    static final int VIEW_TYPE_SMALL = 0;
    static final int VIEW_TYPE_BIG = 1;
    private int viewType = VIEW_TYPE_SMALL;

	private Vibrator vibrator;

	int outerRectSizeBig = 215;
	int innerRectSizeBig = 195;
	int markerSizeBig = 12;

	/**
	 * Diameters in the big ring's design units, where the whole ring is outerRectSizeBig (215)
	 * units wide. generateBigImage and drawBig multiply them by scaleBig to get pixels.
	 */
	int inclOutDiameter = 185;
	int inclOutMarkDiameter = 152;
	int inclInMarkDiameter = 120;
	int inclInDiameter = 152;
	int inclInEndDiameter = 90;

	int scaleRectSize = 107;

	/**
	 * Pixels per design unit: scale is for the small ring (48 units across) and scaleBig for the
	 * big ring (215 units). drawBig also uses scale to size its spots.
	 */
	float scale;
	float scaleBig;

	/**
	 * Defaults only; initialise replaces all five text sizes with dimension resources.
	 */
	float textSizeScale = 10;
	float textSizeSign = 38;
	float textSizeMarkValue = 12;
	float textSizeValue = 30;
	float textSizeNominalValue = 20;
	/**
	 * Recomputed in initialise as twice onePix, truncated to an int.
	 */
	protected int strokeWidth = 2;

	protected int shadowRadiusBig = 15;
	protected int shadowOffsetMax = 3;

	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringInternalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textDisplayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint markerEdge = new Paint(Paint.ANTI_ALIAS_FLAG);

	boolean isTextVisible = true;

	public Bitmap.Config bmConfig = Bitmap.Config.ARGB_8888;
	Path pathRing = new Path();
	Path pathFullRing = new Path();
	Path pathMilRing = new Path();
	Path pathRing2 = new Path();

	Matrix mtxRing = new Matrix();
	Matrix mtxRingShader = new Matrix();
	Matrix mtxRingGap = new Matrix();
	Matrix mtxGauge = new Matrix();
	RectF boundingBox = new RectF();
	RectF innerBoundingBox = new RectF();
    Rect textRect = new Rect();
	
	int clrRingEdge;
	int clrRingTop;
	int clrRingBottom;
	int clrInnerTop;
	int clrInnerBottom;
	int clrInnerTopSmall;
	int clrInnerBottomSmall;
	int clrTextStatic;
	int clrReticle;
	
	/**
	 * Colour of the marker at nominal field strength. initialise converts it once into hsvNorm,
	 * and each draw copies hsvNorm into hsvWork before shifting hue, saturation and value.
	 */
	int clrNorm = Color.rgb(0, 128, 0);
	float[] hsvNorm = { 0, 0, 0 };
	float[] hsvWork = { 0, 0, 0 };
	
	/**
	 * The four cross-mark segments of the small gauge, stored as x0,y0,x1,y1 groups in bitmap
	 * coordinates. drawSmall maps them through mtxGauge into gaugePointsT each frame. The z arrays
	 * each hold one segment for the dip indicator of one view.
	 */
	protected float[] gaugePoints = new float[16];
	protected float[] zPointsLeft = new float[4];
	protected float[] zArrowPoints = new float[4];
	protected float[] gaugePointsT = new float[16];
	protected float[] zPointsLeftT = new float[4];
	protected float[] zArrowPointsT = new float[4];
	
	/**
	 * Offsets from the big ring's centre to the MIL style's sub-dials (main value, inclination,
	 * declination). generateBigImage sets them and drawBig uses them to place its texts.
	 */
	private int milPx = 0;
	private int milPy = 0;
	private int milInclPx = 0;	
	private int milInclPy = 0;
	private int milDeclPx = 0;	
	private int milDeclPy = 0;	
	float[] biPoints = {-98.25f, -43.25f, 98.25f, -43.25f, 98.25f, 43.25f, -98.25f, 43.25f};
	float[] biAngles = {-156.24f, -23.76f, 23.76f, 156.24f};
	
	// Aim spot coordinates
	protected float[] markPoints = new float[8];
	/**
	 * markPoints is one vertical tick at the top of a circle: from points 0/1 to 2/3 it is short,
	 * to 4/5 medium and to 6/7 long. generateBigImage rotates it into markPointsT once for every
	 * tick.
	 */
	protected float[] markPointsT = new float[8];
	private Paint reticlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint zPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Rect rcClip = new Rect();
	private Bitmap cacheBitmap = null;
    
    float[] ptWork = new float[2];
	// north orientation value (degrees) 	
	private float north    = 0;
	/**
	 * north is the bearing now shown, and doScaleRotate keeps it in [0, 360). northTrg is the
	 * floored target set by setTrueBearing.
	 */
	private float northTrg = 0;

    /**
     * Rotation of the small gauge's cross marks. Each tick of doScaleRotate adds currAngleStep and
     * wraps the result into [0, 360).
     */
    protected float currAngle = 0;
    protected float currAngleStep = 0;
    /**
     * setMagneticFieldParams chooses defAngleStep from declAngleStep by the absolute declination,
     * in 5° bands.
     */
    protected float defAngleStep = 0.25f;
    protected float[] declAngleStep = {0.2f, 0.4f, 0.6f, 0.8f, 1.0f, 1.15f, 1.3f, 1.45f, 1.6f, 1.75f, 1.9f, 2.15f};
	
	/**
	 * Milliseconds between animation ticks. The gap is doubled when the bearing is within 3° of
	 * its target.
	 */
	private static long animPeriod = 200;
	
	/**
	 * While onPause is true, doScaleRotate does not reschedule itself. It starts true, so no
	 * animation runs until setPause(false).
	 */
	private boolean onPause = true;
	/**
	 * Set by setBigView and setSmallView so the next onDraw can skip one frame while a view
	 * animation is pending.
	 */
	private boolean lockDraw = false;
	private int visStyle = Preferences.VIS_STYLE_NORMAL;
	/**
	 * curVisStyle and curNightColors record what the bitmaps were built with. initGraphics
	 * rebuilds only when they differ from visStyle and nightColors, so VIS_STYLE_UNDEFINED and -1
	 * force a rebuild.
	 */
	private int curVisStyle = Preferences.VIS_STYLE_UNDEFINED; 
	private int nightColors = Preferences.VIS_STYLE_NIGHT_ORANGE;
	private int curNightColors = -1;	
	private boolean dayMode = true;
    /**
     * Static and read by the static sensor listener to swap axes, so one setDeviceOrientation call
     * affects every instance.
     */
    private static int deviceOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
    private int orientation;
	
	/**
	 * Both constructors read preferences, resources and system services through initialise. No
	 * bitmap exists until setViewDimensions is called.
	 */
	public Magnetometer(Context context) 
	{
		super(context);
		initialise(context, outerRectSize);
	}
	
	public Magnetometer(Context context, int size) 
	{
		super(context);
		initialise(context, size);
	}

	/**
	 * Magnitude of the filtered reading. The sensor listener writes it, all instances share it,
	 * and it stays 0 until the first reading arrives.
	 */
	static double currMagVal = 0;
	/**
	 * Expected values set by setMagneticFieldParams. normTotal, the nominal strength plus the
	 * tolerance, splits weak fields from strong ones when the marker is coloured.
	 */
	private static float normMagnet = 50;
	private static float normMagnetHoriz = 50;
	private static float normTolerance = 0.05f;
	private static float normTotal = 50;
	private static float declination = 0;
	private static float inclination = 0;
	
	// corrected X Y Z coordinates components
	private static float normX = 0;
	/**
	 * Expected field components, divided by 1000 in setMagneticFieldParams. drawBig plots them as
	 * the translucent nominal spot.
	 */
	private static float normY = 0;
	private static float normZ = 0;
	
	/**
	 * Stores the expected field for the current place. The strength and the components are divided
	 * by 1000 because drawing compares them with currMagVal. For example, nProjMagnet 48000 gives
	 * normMagnet 48 and, with the 5% tolerance, normTotal 50.4. All targets are statics, so every
	 * instance sees the new values.
	 */
	public void setMagneticFieldParams(
			float nProjMagnet, 
			float nDecl, 
			float nProjHoriz, 
			float nIncl, 
			float nMagX, 
			float nMagY, 
			float nMagZ )
	{
		// Nominal magnetic intensity
		normMagnet = nProjMagnet/1000.0f;
		// Maximum normal magnetic intensity with tolerance
		normTotal = normMagnet + normMagnet*normTolerance;
		// magnetic declination in degrees
		declination = nDecl;
		
		// angular step for the compass animation
	    int decAbs = (int) Math.abs(declination);
	    // The step grows with |declination| in 5° bands, using the truncated integer: 4.9° gives
	    // index 0 and step 0.2, 23° gives index 4 and step 1.0, and 50° gives index 10 and step
	    // 1.9. Anything above 50 also stays at 1.9.
	    if(decAbs > 50 ) {
	        defAngleStep = declAngleStep[10];
	    } else {
	        int i = decAbs/5;
	        defAngleStep = declAngleStep[i];
	    }
		
		// magnetic inclination in degrees
		inclination = Math.round(nIncl);
		// nominal horizontal magnetic intensity
		normMagnetHoriz = Math.round(nProjHoriz);
		
		// Unlike the two rounded values above, the components are scaled down by 1000 like
		// normMagnet.
		normX = nMagX/1000.0f;
		normY = nMagY/1000.0f;
		normZ = nMagZ/1000.0f;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The big view takes whatever the parent offers, or 500 pixels when unconstrained. The
		// small view ignores the specs and reports the fixed sizes from setViewDimensions.
		int h = measureHeight(heightMeasureSpec);
		int w = measureWidth(widthMeasureSpec);

		if (viewType == VIEW_TYPE_BIG)
			setMeasuredDimension(w, h);
		else
			setMeasuredDimension(widthSmall, heightSmall);
	}
    
    /**
     * Build the scale elements that are to be static on the small view.
     */
    private void buildStaticRing(int height)
    {
        // Set this view's size.
        int size = Math.min(widthSmall, heightSmall);

        // Define the radius of the scale circle. 
        scale = (size-6*onePix)/outerRectSize;
    
        // Center of scale bitmap
        int cx = size/2;
        // The ring is laid out in a size-by-size square at the top left of the bitmap. drawSmall
        // positions the bitmap on its real centre.
        int cy = size/2;
        
        textRect.left = 0;
        textRect.right = widthSmall-1;
        // Equals size + 4*onePix, so the text area starts just below the ring square. If it is
        // shorter than textHeight the text is hidden.
        textRect.top = (int) (height-(height-size)+4*onePix);
        textRect.bottom = height-1;
        // drawSmall reads isTextVisible to decide whether to draw the value text.
        isTextVisible = textRect.height() >= textHeight;

        //Creating boundingBox that will be used to created the scale circles. 
        Point pp = new Point(cx, cy);
        // Example: size 100 and onePix 1 give scale 94/48 ≈ 1.958, so maxRadius is round(47.0) =
        // 47 and minRadius is round(39.17) = 39.
        int maxRadius = Math.round((outerRectSize * scale) / 2);
        int minRadius = Math.round((innerRectSize * scale) / 2);
        boundingBox.set(pp.x - maxRadius, pp.y - maxRadius, pp.x + maxRadius, pp.y + maxRadius);
        innerBoundingBox.set(pp.x - minRadius, pp.y - minRadius, pp.x + minRadius, pp.y + minRadius);
        
        // Drawing the circles for the external ring
        LinearGradient ringShader = new LinearGradient(0, boundingBox.top,
        		pp.y, boundingBox.bottom, clrRingTop, clrRingBottom, Shader.TileMode.CLAMP);
        // The gradient runs diagonally from (0, top) to (pp.y, bottom). CLAMP repeats the end
        // colours beyond that line.
        ringPaint.setShader(ringShader);
        ringShader = new LinearGradient(0, innerBoundingBox.top, pp.y,
                innerBoundingBox.bottom, clrInnerTop, clrInnerBottom, Shader.TileMode.CLAMP);
        ringInternalPaint.setShader(ringShader);
        // Two circles with EVEN_ODD fill make pathFullRing a ring, because the area inside the
        // inner circle counts as outside the path.
        pathFullRing.addCircle(cx, cy, maxRadius, Path.Direction.CW);
        pathFullRing.addCircle(cx, cy, minRadius, Path.Direction.CW);
        pathFullRing.setFillType(Path.FillType.EVEN_ODD); 

        // The bitmap is the ring's box plus 4*strokeWidth on each axis, which leaves room for the
        // edge stroke. In the example above it is 94 + 8 = 102 pixels square.
        mImage = Bitmap.createBitmap((int) boundingBox.width() + strokeWidth*4, (int) boundingBox.height()
                + strokeWidth*4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mImage);
        
        radiusExternalSmall = maxRadius;
        // drawSmall sizes the marker travel from this radius, which is two pixels beyond the inner
        // circle.
        radiusInternalSmall = minRadius+2;
        // The MIL style paints a black disc with a double-width edge and no gradients. The normal
        // style paints the outer gradient disc, then the inner gradient disc over it, then a thin
        // edge. Both styles add reticle circles at one third and two thirds of the inner radius.
        if(visStyle == Preferences.VIS_STYLE_MIL) {
        	ringEdgePaint.setColor(Color.BLACK);
        	ringEdgePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radiusExternalSmall, ringEdgePaint);        	

        	ringEdgePaint.setColor(clrRingEdge);
        	ringEdgePaint.setStyle(Paint.Style.STROKE);
        	ringEdgePaint.setStrokeWidth(strokeWidth*2);
        	
        	canvas.drawCircle(cx, cy, radiusExternalSmall,ringEdgePaint);
            // Draw small reticle
            reticlePaint.setStrokeWidth(1*onePix);
            reticlePaint.setColor(clrReticle);
            canvas.drawCircle(cx, cy, minRadius /3, reticlePaint);
            canvas.drawCircle(cx, cy, minRadius /3 * 2, reticlePaint);
        } else {
	        canvas.drawCircle(cx, cy, radiusExternalSmall, ringPaint);
	        canvas.drawCircle(cx, cy, radiusInternalSmall, ringInternalPaint);
	        ringEdgePaint.setColor(clrRingEdge);
	        ringEdgePaint.setStrokeWidth(strokeWidth);
	        canvas.drawCircle(cx, cy, radiusExternalSmall,ringEdgePaint);
            // Draw small reticle
            reticlePaint.setStrokeWidth(1*onePix);
            reticlePaint.setColor(clrReticle);
            canvas.drawCircle(cx, cy, minRadius /3, reticlePaint);
            canvas.drawCircle(cx, cy, minRadius /3 * 2, reticlePaint);
        }

        // Buils scale aim points
        gaugePoints[0] = cx - radiusExternalSmall - 1*onePix;
        // Each of the four gauge segments runs from one pixel outside the outer edge to about two
        // pixels inside radiusInternalSmall. They lie left, right, above and below the centre, and
        // drawSmall rotates them by currAngle.
        gaugePoints[1] = cy;
        gaugePoints[2] = cx - radiusInternalSmall+2*onePix;
        gaugePoints[3] = cy;
        
        gaugePoints[4] = cx+radiusInternalSmall-2*onePix;
        gaugePoints[5] = cy;
        gaugePoints[6] = cx+radiusExternalSmall+1*onePix;
        gaugePoints[7] = cy;
        
        gaugePoints[8] = cx;
        gaugePoints[9] = cy - radiusExternalSmall-1*onePix;
        gaugePoints[10] = cx;
        gaugePoints[11] = cy - radiusInternalSmall+2*onePix;
        
        gaugePoints[12] = cx;
        gaugePoints[13] = cy+radiusInternalSmall-2*onePix;
        gaugePoints[14] = cx;
        gaugePoints[15] = cy+radiusExternalSmall+1*onePix;
        
        zPointsLeft[0] = cx - radiusExternalSmall - 1*onePix;
        // zPointsLeft is a horizontal segment on the left, across the ring band. drawSmall rotates
        // it about the centre by the field's dip angle.
        zPointsLeft[1] = cy;
        zPointsLeft[2] = cx - radiusInternalSmall;
        zPointsLeft[3] = cy;
    }
	
	/**
	 * Builds mBigImage, the big view's static dial: ring, inclination band, tick scales, labels
	 * and shadow. It also sets the radii, MIL offsets and zArrowPoints that drawBig uses to place
	 * its dynamic content around the centre.
	 */
	private void generateBigImage(int height) {
        // Set this view's size.
        int size = Math.min(widthBig, heightBig);
	
        // Define the radius of the scale circle. 
        scaleBig = (float)size/outerRectSizeBig;
    
        // Center of scale bitmap
        int cx = size/2;
        int cy = size/2;
        
        //Creating boundingBox that will be used to created the scale circles. 
        Point pp = new Point(strokeWidth + cx, strokeWidth
                + cy);
        // Example: size 430 gives scaleBig 2, outerRadius 215 and innerRadius 195. The bitmap is
        // then 430 + 2*strokeWidth + shadowRadiusBig + shadowOffsetMax pixels on each side.
        int outerRadius = Math.round((outerRectSizeBig * scaleBig) / 2);
        int innerRadius = Math.round((innerRectSizeBig * scaleBig) / 2);
        boundingBox.set(pp.x - outerRadius, pp.y - outerRadius, pp.x + outerRadius, pp.y + outerRadius);
        innerBoundingBox.set(pp.x - innerRadius, pp.y - innerRadius, pp.x + innerRadius, pp.y + innerRadius);
        
        // Drawing the circles for the external ring
        LinearGradient ringShader = new LinearGradient(0, boundingBox.top,
                pp.y, boundingBox.bottom, clrRingTop, clrRingBottom, Shader.TileMode.MIRROR);
        ringPaint.setShader(ringShader);
        ringPaint.setDither(true);
        
        // A local paint used for shadows, the inclination band fill and the tick lines. Its
        // colour, style and shadow change several times below, so the order of those changes
        // matters.
        Paint ringShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringShadowPaint.setColor(Color.BLACK);
        ringShadowPaint.setStyle(Paint.Style.FILL);
        ringShader = new LinearGradient(0, innerBoundingBox.top, pp.y,
                innerBoundingBox.bottom, clrInnerTop, clrInnerBottom, Shader.TileMode.MIRROR);
        ringInternalPaint.setShader(ringShader);
        ringInternalPaint.setDither(true);

        // Center of scale bitmap - recalculate
        cx = size/2 + strokeWidth*2;
        cy = size/2 + strokeWidth*2;

        // pathFullRing is reset because it is shared with buildStaticRing, which adds its own
        // circles to it first.
        pathFullRing.reset();
        
        pathFullRing.addCircle(cx, cy, outerRadius, Path.Direction.CW);
        pathFullRing.addCircle(cx, cy, innerRadius, Path.Direction.CW);
        pathFullRing.close();
        pathFullRing.setFillType(Path.FillType.EVEN_ODD);
        
        // The bitmap is allocated once and only erased on later rebuilds, so its size stays fixed
        // until setViewDimensions sets it to null.
        if( mBigImage == null )
        	mBigImage = Bitmap.createBitmap((int) boundingBox.width() + strokeWidth*2 + shadowRadiusBig + shadowOffsetMax, (int) boundingBox.height()
                + strokeWidth*2 + shadowRadiusBig + shadowOffsetMax, bmConfig);
        else
        	mBigImage.eraseColor( Color.argb(0, 0, 0, 0) );
        
        Canvas canvas = new Canvas(mBigImage);
        radiusExternalBig = outerRadius;
        radiusInternalBig = innerRadius+2;
        
        pathRing.reset();
        
        // pathRing here is a closed band. It starts with an arc on the outer inclination circle
        // from 83° sweeping 97°, then an arc on the mark circle from 190.868° sweeping 86.132° to
        // end at 277°, then runs back 196° the other way along the innermost circle to 81°. arcTo
        // joins each arc to the previous end with a line.
        float rad2 = (inclOutDiameter * scaleBig) / 2;
        boundingBox.set(cx - rad2, cy - rad2, cx + rad2, cy
                + rad2);
        pathRing.addArc(boundingBox, 93 - 10, 97);

        rad2 = inclOutMarkDiameter * scaleBig / 2;
        boundingBox.set(cx - rad2, cy - rad2, cx + rad2, cy
                + rad2);
        pathRing.arcTo(boundingBox, 190.868f, 86.132f);
 
        rad2 = (inclInEndDiameter * scaleBig) / 2;
        boundingBox.set(cx - rad2, cy - rad2, cx + rad2, cy
                + rad2);
        pathRing.arcTo(boundingBox, 277, -196.0f);
        pathRing.close();
        
        // The MIL style draws a dark dial with sub-dials for the main value, inclination and
        // declination as pathMilRing. drawBig places the sub-dial texts through milPx, milPy and
        // the related offsets.
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	float outRad = (inclOutDiameter * scaleBig) / 2 - 12;
       	
            // outer ring   
            milPx = (int) (inclInMarkDiameter * scaleBig) / 2;
            // The int cast applies before the division. With scaleBig 2, milPx is 240/2 = 120 and
            // milPy is 240/3 = 80, the centre of the main value sub-dial.
            milPy = (int) (inclInMarkDiameter * scaleBig) / 3;
        	
        	pathMilRing.reset();
            pathMilRing.addCircle(cx, cy, radiusExternalBig, Path.Direction.CW);
        	RectF rcf = new RectF();
            float radL1 = (inclInMarkDiameter * scaleBig) / 2;
        	rcf.set(cx-radL1, cy-radL1, cx+radL1, cy+radL1);
        	// The arc on the mark circle sweeps 312° counter-clockwise from 10°. arcTo then
        	// continues along the sub-dial circle centred at (milPx, milPy), joined to it by a
        	// line.
        	pathMilRing.addArc(rcf, 10, -312);

            radL1 = (inclInEndDiameter * scaleBig) / 3;
        	rcf.set(milPx+cx-radL1, milPy+cy-radL1, milPx+cx+radL1, milPy+cy+radL1);
        	pathMilRing.arcTo(rcf, 159, -250.5f, false);
        	pathMilRing.close();
        	
        	// outRadL is the band between the mark circle and the outer edge, and both small
        	// circles sit in it with radius 0.3*outRadL. With scaleBig 2 and radiusExternalBig
        	// 215, outRadL is 95. The declination circle is then at x offset 167 and the
        	// inclination circle at (42, 163), each with radius 28.5.
        	float outRadL = radiusExternalBig - (inclInMarkDiameter * scaleBig)/2;
        	milDeclPx = (int)(inclInMarkDiameter * scaleBig/2+outRadL/2);
        	milDeclPy = (int)(-onePix*3);
        	pathMilRing.addCircle(milDeclPx+cx, milDeclPy+cy, outRadL/2 * 0.6f, Path.Direction.CCW);
        	pathMilRing.close();
        	milInclPx = (int)(outRadL/2 * 0.9f);
        	milInclPy = (int)((inclInMarkDiameter * scaleBig)/2+outRadL/2.2f);
        	pathMilRing.addCircle(milInclPx+cx, milInclPy+cy, outRadL/2 * 0.6f, Path.Direction.CCW);
        	pathMilRing.close();

        	// With the 3D preference the dial gets dark gradients and a shadow behind the
        	// sub-dials. The shadow layer is turned off again before the fill, so only the first
        	// drawPath casts it.
        	if( m3D ) {
        		// set external ring gradient
	            ringShader = new LinearGradient(0, innerBoundingBox.top, pp.y,
	                    innerBoundingBox.bottom, Color.rgb(30, 30, 30), Color.rgb(60, 60, 60), Shader.TileMode.CLAMP);
	            ringInternalPaint.setShader(ringShader);
            
            	// draw main ring
            	canvas.drawCircle(cx, cy, radiusExternalBig, ringInternalPaint);

            	// draw alt ring shadow
            	ringShadowPaint.setColor(Color.BLACK);
            	ringShadowPaint.setStyle(Paint.Style.FILL);
            	ringShadowPaint.setShadowLayer(shadowRadiusBig, 0, 0, Color.argb(192, 0, 0, 0));
            	canvas.drawPath(pathMilRing, ringShadowPaint);
            	ringShadowPaint.setShadowLayer(0, 0, 0, Color.argb(128, 0, 0, 0));
        		// fill alt ring
	            ringShader = new LinearGradient(0, innerBoundingBox.top, pp.y,
	                    innerBoundingBox.bottom, Color.rgb(60, 60, 60), Color.rgb(30, 30, 30), Shader.TileMode.CLAMP);
	            ringInternalPaint.setShader(ringShader);
            	canvas.drawPath(pathMilRing, ringInternalPaint);
            	//draw alt ring border
	            ringEdgePaint.setStrokeWidth(onePix);
            	canvas.drawPath(pathMilRing, ringEdgePaint);
        	}
        	else {
            	//draw alt ring border
	            ringEdgePaint.setStrokeWidth(strokeWidth);
            	canvas.drawPath(pathMilRing, ringEdgePaint);
            	
        	}
        	
        	// mark small reticle circles 
            ringEdgePaint.setStrokeWidth(onePix);
            // ringEdgePaint is thin for the reticle circles. It is then set to double width for
            // the outer edge drawn over everything in the MIL style.
            rad2 = (inclInMarkDiameter * scaleBig)/2;
            canvas.drawCircle(cx, cy, rad2 /3*2, ringEdgePaint);
            canvas.drawCircle(cx, cy, rad2 /3, ringEdgePaint);
            
            // redraw outer ring
            ringEdgePaint.setStrokeWidth(strokeWidth*2);
            canvas.drawCircle(cx, cy, radiusExternalBig, ringEdgePaint);
            
            // draw title
            textDisplayPaint.setTextSize(textSizeScale);
            textDisplayPaint.setColor(clrTextStatic);
            textDisplayPaint.setShadowLayer(0.0f, 0, 0, Color.argb(128, 0, 0, 0));
            textDisplayPaint.setTextAlign(Paint.Align.CENTER);
        	Path textPath = new Path();
        	float radT = (inclInEndDiameter * scaleBig) / 3;
            textPath.addCircle(milPx+cx, milPy+cy, radT, Path.Direction.CCW);
            textPath.close();

            // An hOffset of a quarter circumference places the title a quarter turn along
            // textPath, and vOffset -textSizeScale/2 lifts it off the circle.
            canvas.drawTextOnPath(strFieldStrength, textPath, (float) (2*radT*Math.PI/4), -textSizeScale/2, textDisplayPaint);
        	
            outRad = (inclOutDiameter * scaleBig) / 2 - 12;
            
        	// rad2 = used to draw outer ring - assign new value
        	rad2 = outRad;
        }
        else {
            // The normal style strokes the inner edge first and fills the gradient disc over it,
            // so only the stroke's outer half stays visible. It then fills the inclination band in
            // clrMarks.
            canvas.drawCircle(cx, cy, radiusInternalBig, ringEdgePaint);
            canvas.drawCircle(cx, cy, radiusInternalBig, ringInternalPaint);
            ringShadowPaint.setColor(clrMarks);
            canvas.drawPath(pathRing, ringShadowPaint);
            rad2 = (inclInMarkDiameter * scaleBig) / 2;
        }

        // Buils scale aim points
        markPoints[0] = cx;
        // The tick template is a vertical segment at the top of the circle of radius rad2. It
        // starts one unit outside that circle and ends one, three or five units inside it for
        // short, medium and long ticks.
        markPoints[1] = cy-rad2 - 1*scaleBig;
        markPoints[2] = cx;
        markPoints[3] = cy-rad2 + 1*scaleBig;
        markPoints[4] = cx;
        markPoints[5] = cy-rad2 + 3*scaleBig;
        markPoints[6] = cx;
        markPoints[7] = cy-rad2 + 5*scaleBig;
        
        ringShadowPaint.setColor(clrRingEdge);
        ringShadowPaint.setStyle(Paint.Style.STROKE);
        ringShadowPaint.setStrokeWidth(1);
        // Inclination scale: 37 ticks every 5° of rotation from 180° to 360°, that is from the
        // bottom through the left to the top, since a positive Matrix rotation turns clockwise on
        // screen. Rotations of 180, 270 and 360 get long ticks, and the other multiples of 30 get
        // medium ones.
        for(int i=180; i<=360; i+=5 ) {
            mtxRing.reset();
            mtxRing.setRotate(i, cx, cy);
            mtxRing.mapPoints(markPointsT, markPoints);
            if( i % 90 == 0 ) {
                canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[6], markPointsT[7], ringShadowPaint);
            } else if( i % 30 == 0 ) {
                canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], ringShadowPaint);
            } else {
                canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[2], markPointsT[3], ringShadowPaint);
            }
        }
        
        // The labels are laid on circle paths in both directions. Each label sits a further
        // twelfth of the circumference, 30°, along its path, and the vOffsets 13 and -3 shift the
        // text across the line.
        pathRing.reset();        
        pathRing.moveTo(cx, cy-rad2);
        pathRing.addCircle(cx, cy, rad2, Path.Direction.CCW);
        pathRing.close();

        textPaint.setColor(clrRingEdge);
        textPaint.setTextSize(textSizeScale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        canvas.drawTextOnPath("90", pathRing, (float) (2*rad2*Math.PI/4), 13, textPaint);
        canvas.drawTextOnPath("60", pathRing, (float) (2*rad2*Math.PI/4 - 2*rad2*Math.PI/12), 13, textPaint);
        canvas.drawTextOnPath("30", pathRing, (float) (2*rad2*Math.PI/4 - 2*rad2*Math.PI/12*2), 13, textPaint);
        canvas.drawTextOnPath("0", pathRing, (float) (2*rad2*Math.PI/4 - 2*rad2*Math.PI/12*3), 13, textPaint);

        pathRing.reset();
        
        pathRing.moveTo(cx, cy-rad2);
        pathRing.addCircle(cx, cy, rad2, Path.Direction.CW);
        pathRing.close();
        
        canvas.drawTextOnPath("30", pathRing, (float) (2*rad2*Math.PI/12), -3, textPaint);
        canvas.drawTextOnPath("60", pathRing, (float) (2*rad2*Math.PI/12*2), -3, textPaint);
        canvas.drawTextOnPath("90", pathRing, (float) (2*rad2*Math.PI/12*3), -3, textPaint);

        // The declination scale uses a larger circle: 8 pixels inside the outer edge in the MIL
        // style, the outer inclination circle otherwise.
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	rad2 = radiusExternalBig - 8;
        } else {
        	rad2 = (inclOutDiameter * scaleBig) / 2;
        }
        
        pathRing.reset();
        
        pathRing.moveTo(cx, cy-rad2);
        pathRing.addCircle(cx, cy, rad2, Path.Direction.CCW);
        pathRing.close();

        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawTextOnPath(strInclination, pathRing, -(float) (2*rad2*Math.PI/4), -2, textPaint);
        
        // draw rotating scale
        markPoints[0] = cx;
        // The tick template is rebuilt because rad2 changed.
        markPoints[1] = cy-rad2 - 1*scaleBig;
        markPoints[2] = cx;
        markPoints[3] = cy-rad2 + 1*scaleBig;
        markPoints[4] = cx;
        markPoints[5] = cy-rad2 + 3*scaleBig;
        markPoints[6] = cx;
        markPoints[7] = cy-rad2 + 5*scaleBig;
        
        ringShadowPaint.setColor(clrRingEdge);
        // Declination scale: 51 ticks every 3° from -75° to +75° around the top. Ticks where i +
        // 15 is a multiple of 30 (angles -60, -30, 0, 30, 60) are long, and the other multiples of
        // 15 (-75, -45, -15, 15, 45, 75) are medium.
        for(int i=0; i<=150; i+=3 ) {
            mtxRing.reset();
            mtxRing.setRotate(i-75, cx, cy);
            mtxRing.mapPoints(markPointsT, markPoints);
            if( (i+15) % 30 == 0 ) {
                canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[6], markPointsT[7], ringShadowPaint);
            } else if( (i+15) % 15 == 0 ) {
                canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[4], markPointsT[5], ringShadowPaint);
            } else {
                canvas.drawLine(markPointsT[0], markPointsT[1], markPointsT[2], markPointsT[3], ringShadowPaint);
            }
        }
        
        pathRing.reset();
        
        pathRing.moveTo(cx, cy-rad2);
        pathRing.addCircle(cx, cy, rad2, Path.Direction.CW);
        pathRing.close();
        
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	textPaint.setTextAlign(Paint.Align.RIGHT);
        	canvas.drawTextOnPath(strDeclination, pathRing, -(float) (2*rad2*Math.PI/24), 28, textPaint);
        	textPaint.setTextAlign(Paint.Align.CENTER);
        } else {
        	canvas.drawTextOnPath(strDeclination, pathRing, (float) (2*rad2*Math.PI/4), 12, textPaint);
        }

        // Each hOffset is 2*rad2*k, an arc of 2k radians along the path. 2π/24 gives 15° for
        // "-75", and the factors that follow give 30°, 45° and so on up to 165° for "75". The
        // labels are therefore 15° apart, each showing its arc angle minus 90.
        canvas.drawTextOnPath("-75", pathRing, (float) (2*rad2*Math.PI/24), 13, textPaint);
        canvas.drawTextOnPath("-60", pathRing, (float) (2*rad2*0.2617993877991494), 13, textPaint);
        canvas.drawTextOnPath("-45", pathRing, (float) (2*rad2*0.39269908169872414), 13, textPaint);
        canvas.drawTextOnPath("-30", pathRing, (float) (2*rad2*0.5235987755982988), 13, textPaint);
        // The ±15 labels appear only in the MIL style. The 90° position, which would be 0, is
        // unlabelled in both styles.
        if(visStyle == Preferences.VIS_STYLE_MIL ) {
        	// extra marks
        	canvas.drawTextOnPath("-15", pathRing, (float) (2*rad2*0.6544984694978735), 13, textPaint);
            canvas.drawTextOnPath("15", pathRing, (float) (2*rad2*0.916297857297023), 13, textPaint);        	
        }
        canvas.drawTextOnPath("30", pathRing, (float) (2*rad2*1.0471975511965976), 13, textPaint);
        canvas.drawTextOnPath("45", pathRing, (float) (2*rad2*1.1780972450961724), 13, textPaint);
        canvas.drawTextOnPath("60", pathRing, (float) (2*rad2*1.308996938995747), 13, textPaint);
        canvas.drawTextOnPath("75", pathRing, (float) (2*rad2*1.4398966328953218), 13, textPaint);
        
        // In the normal style the ring is drawn three times: black with an offset blurred shadow,
        // then the thick edge, then the gradient on top. The MIL style skips this and only resets
        // the edge width.
        ringShadowPaint.setColor(Color.BLACK);
        ringShadowPaint.setStyle(Paint.Style.FILL);
        ringShadowPaint.setShadowLayer(shadowRadiusBig, shadowOffsetMax, shadowOffsetMax, Color.argb(128, 0, 0, 0));
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	 ringEdgePaint.setStrokeWidth(strokeWidth);
        } else {
            canvas.drawPath(pathFullRing, ringShadowPaint);
            ringEdgePaint.setStrokeWidth(strokeWidth*2);
        	canvas.drawCircle(cx, cy, radiusExternalBig,ringEdgePaint);
            canvas.drawPath(pathFullRing, ringPaint);
        }
        
        // draw Z axis indicator
        if (visStyle == Preferences.VIS_STYLE_MIL) {
            // zArrowPoints is a radial segment on the negative x axis, relative to the centre, and
            // drawBig rotates it by the measured dip. With scaleBig 2 in the normal style it runs
            // from x -90 to -120, across the inclination band.
            zArrowPoints[0] = -( (inclOutDiameter * scaleBig) / 2);
            zArrowPoints[1] = 0;
            zArrowPoints[2] = -( (inclOutDiameter * scaleBig) / 2)+10*onePix;
            zArrowPoints[3] = 0;
        } else {
	        zArrowPoints[0] = -( (inclInEndDiameter * scaleBig) / 2);
	        zArrowPoints[1] = 0;
	        zArrowPoints[2] = -( (inclInMarkDiameter * scaleBig) / 2);
	        zArrowPoints[3] = 0;
        }

        if(visStyle != Preferences.VIS_STYLE_MIL) { 
	        textPaint.setTextSize(textSizeSign);
	        textPaint.setColor(clrMarks);
	        textPaint.setTextAlign(Paint.Align.LEFT);
	        textPaint.setTextSkewX(-0.15f);
	        // The position is fixed at 20 and 10 pixels from the centre and is not scaled by
	        // scaleBig.
	        canvas.drawText("Mg", cx + 20, cy + 10, textPaint);
	        textPaint.setTextSkewX(0);
        }        
    }

    /**
     * Returns the spec size for EXACTLY and AT_MOST, and 500 for UNSPECIFIED. measureWidth applies
     * the same rule.
     */
    private int measureHeight(int measureSpec) 
	{
		int result = 500;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}

		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 500;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		}

		return result;
	}		

	/**
	 * Loads preferences, resource sizes, colours and strings, and prepares the paints; it builds
	 * no bitmaps. The two style preferences are stored as strings and must parse as integers,
	 * since parseInt throws otherwise.
	 */
	protected void initialise(Context context, int size) {
		
		mContext = context;

		SharedPreferences mySharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if (mySharedPreferences != null) { 
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true); 
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);
		}
		
		Resources r = getResources();

		// some global vars
		textSizeScale = r.getDimensionPixelSize(R.dimen.magneto_text_scale);
		textSizeSign = r.getDimensionPixelSize(R.dimen.magneto_text_sign);
		textSizeMarkValue = r.getDimensionPixelSize(R.dimen.magneto_text_mark_val);
		textSizeValue = r.getDimensionPixelSize(R.dimen.magneto_text_value);
		textSizeNominalValue = r.getDimensionPixelSize(R.dimen.magneto_text_nominal);
		onePix = r.getDimension(R.dimen.one_pixel);

		// strokeWidth is truncated to an int, so onePix 1.5 gives 3 and onePix 0.75 gives 1.
		strokeWidth = (int) (onePix*2);
		shadowRadiusBig = r.getDimensionPixelSize(R.dimen.magneto_shadow_rad_big);
		shadowOffsetMax = r.getDimensionPixelSize(R.dimen.magneto_shadow_off_max);
				
		// initColors needs dayMode and visStyle, read above. It must also run before the paints
		// below copy clrRingEdge and clrText.
		initColors(r);

		strInclination = r.getString(R.string.inclination);
		strDeclination = r.getString(R.string.declination);
		strFieldStrength = r.getString(R.string.magneto_strength_title);
		strFieldStrengthHorizontal = r.getString(R.string.magneto_hor_strength_title);
    	
		ringEdgePaint.setColor(clrRingEdge);
		ringEdgePaint.setStrokeWidth(strokeWidth);
		ringEdgePaint.setStrokeJoin(Paint.Join.ROUND);
		ringEdgePaint.setStyle(Paint.Style.STROKE);
		
    	markerEdge.setColor(Color.WHITE);
    	markerEdge.setStrokeWidth(strokeWidth);
    	markerEdge.setStyle(Paint.Style.STROKE);

    	mFace = Typeface.create("sans", Typeface.BOLD_ITALIC);
		textPaint.setTypeface(mFace);
		textPaint.setColor(clrText);
		textPaint.setTextSize(12);
		textPaint.setSubpixelText(true);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// measureText returns a width, so textHeight holds the width of "yY" at size 12.
		// buildStaticRing compares the text strip's height against it.
		textHeight = (int) textPaint.measureText("yY");
		
		textDisplayPaint.setTypeface(mFace);
		textDisplayPaint.setTextSkewX(-0.1f);
		textDisplayPaint.setTextScaleX(1.1f);
		
		textDisplayPaint.setSubpixelText(true);
		textDisplayPaint.setTextAlign(Paint.Align.CENTER);
		// textDisplayPaint has no text size set yet, so this measures "Y" at the paint's default
		// size.
		textDisplayHeight = (int) textDisplayPaint.measureText("Y");
		
		// hsvNorm is the base for every marker colour calculation, and hsvWork is refilled from it
		// each frame.
		Color.colorToHSV(clrNorm, hsvNorm);

		markerPaint.setColor(r.getColor(R.color.text_color));
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setShadowLayer(5*onePix, onePix*2, onePix*2, Color.argb(80, 0, 0, 0));
        
        reticlePaint.setColor(clrRingEdge);
        reticlePaint.setStrokeWidth(3*onePix);
        reticlePaint.setStyle(Paint.Style.STROKE);
        reticlePaint.setShadowLayer(4*onePix, onePix*1, onePix*1, Color.argb(128, 0, 0, 0));
        
        zPaint.setColor(Color.argb(255, 192, 0, 0));
        zPaint.setStrokeWidth(3*onePix);
        zPaint.setStyle(Paint.Style.STROKE);

		// The services are looked up once here; setPause registers the listener later.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// Touches go to onTouch, which gives the vibration feedback.
		setOnTouchListener(this);
	}
	
	/**
	 * At night the MIL style uses the reticle colour for the ring edge, and the green night
	 * palette sets edge, reticle and marks to one colour. The inner colours and the static text
	 * colour do not depend on day or night.
	 */
	private void initColors(Resources r) {
		
		if (dayMode) {
			clrRingEdge = r.getColor(R.color.magneto_ring_edge);
			clrRingTop = r.getColor(R.color.magneto_ring_top);
			clrRingBottom = r.getColor(R.color.magneto_ring_bottom);
			clrText = r.getColor(R.color.waypoint_text);
			clrMarks = r.getColor(R.color.magneto_marks);
			clrReticle = r.getColor(R.color.gps_reticle);
		} else {
			clrRingEdge = r.getColor(R.color.magneto_ring_edge_night);
			clrRingTop = r.getColor(R.color.magneto_ring_top_night);
			clrRingBottom = r.getColor(R.color.magneto_ring_bottom_night);
			clrText = r.getColor(R.color.waypoint_text_night);
			clrMarks = r.getColor(R.color.magneto_marks_night);
			clrReticle = r.getColor(R.color.gps_reticle_night);

			// for Mil
			if (visStyle == Preferences.VIS_STYLE_MIL) {
				clrRingEdge = clrReticle;
				if (nightColors == Preferences.VIS_STYLE_NIGHT_GREEN) { // green nights
					clrRingEdge = r.getColor(R.color.compass_ring_edge_mil_night_green);
					clrReticle = clrRingEdge;
					clrMarks = clrRingEdge;
				}
			}
		}
		clrInnerTop = r.getColor(R.color.magneto_inner_top);
		clrInnerBottom = r.getColor(R.color.magneto_inner_bottom);
		clrInnerTopSmall = r.getColor(R.color.magneto_inner_small_top);
		clrInnerBottomSmall = r.getColor(R.color.magneto_inner_small_bottom);
		
		clrTextStatic = r.getColor(R.color.magneto_text_stat);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// After a change of view type, the first draw is skipped if an animation is attached but
		// has not started yet. lockDraw is cleared either way, so at most one frame is skipped per
		// change.
		if (lockDraw) {
			lockDraw = false;
			Animation anim = getAnimation();
			if (anim != null && !anim.hasStarted())
				return;
		}

		if (viewType == VIEW_TYPE_BIG)
			drawBig(canvas);
		else
			drawSmall(canvas);
	}
	
    /**
     * Three filters, one per axis, shared by all instances like the listener that feeds them.
     */
    static SensorFilter[] filter = { new SensorFilter(9), new SensorFilter(9), new SensorFilter(9) };
    
	static float magX = 0;
	static float magY = 0;
	static float magZ = 0;
	static float magXTrg = 0;
	static float magYTrg = 0;
	
	static int lastAcc = 0;

	static final SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			
		    lastAcc = event.accuracy;

			Sensor sensor = event.sensor;
            if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ) {
                // x,y,z
            	magX = filter[0].average(event.values[0]);
            	magY = filter[1].average(event.values[1]);
            	magZ = filter[2].average(event.values[2]);

            	lastAcc = event.accuracy;
                
            	// The magnitude is taken before the axis swap. Swapping and negating components
            	// does not change a vector's length, so it also matches the swapped values.
            	currMagVal = Math.sqrt(magX * magX + magY * magY + magZ * magZ);
                
                // swap axes to match the device orientation
                if( deviceOrientation == ORIENTATION_LANDSCAPE_RIGHT ) {
                	// Landscape right maps (x, y) to (-y, x) and landscape left maps it to (y,
                	// -x), so (10, 20) becomes (-20, 10) or (20, -10). Other orientations keep the
                	// axes as they are.
                	float tmpX = magX;
                	magX = -magY;
                	magY = tmpX;
                } else 
                if( deviceOrientation == ORIENTATION_LANDSCAPE_LEFT ) {
                	float tmpX = magX;
                	magX = magY;
                	magY = -tmpX;
                }
            }
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	/**
	 * Draws the big view: the cached dial, the dip arrow and values, the declination arc and
	 * value, the nominal and measured spots, and the nominal and measured strengths. Every
	 * position is taken from the view's centre.
	 */
	private void drawBig(Canvas canvas) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int size = Math.min(width, height);

		int cx = width / 2;
		int cy = height / 2;

        int rad = radiusExternalBig + strokeWidth;

        // Also draws the ring itself with all the ticks and color.
        canvas.drawBitmap(mBigImage, cx - rad, cy - rad, null);
		
        // The dip is asin(z / |B|), so z 40 out of a magnitude of 50 gives about 53.1°. The arrow
        // is rotated about the origin first and then moved to the centre, which is why
        // zArrowPoints are stored relative to the centre.
        double currIncl =  Math.asin( magZ/currMagVal );
        float  currInclAngle = (float)Math.toDegrees(currIncl);
        
        mtxGauge.reset();
        mtxGauge.setRotate( currInclAngle );
        mtxGauge.postTranslate(cx, cy);
        mtxGauge.mapPoints(zArrowPointsT, zArrowPoints);
        // reticlePaint is left red and 3 pixels wide here. drawSmall sets its own colour and width
        // before using it.
        reticlePaint.setColor(Color.RED);
        reticlePaint.setStrokeWidth(3);
        canvas.drawLine(zArrowPointsT[0], zArrowPointsT[1], zArrowPointsT[2], zArrowPointsT[3], reticlePaint);

		//calculate the values for the magnetic inclination
        textDisplayPaint.setTextSize(textSizeMarkValue);
        String displayString = String.valueOf((int)inclination) + "°";

		// The arithmetic is integer: (120 - 90) / 2 + 90 = 105 design units, the middle of the
		// inclination band, so r is 52.5 pixels at scaleBig 2.
		float r = (((inclInMarkDiameter - inclInEndDiameter) / 2) + inclInEndDiameter)
				* scaleBig / 2;

		if (visStyle == Preferences.VIS_STYLE_MIL) {
			r = (inclOutDiameter * scaleBig) / 2 - 18;
		}		
		// The nominal inclination is drawn at angle -(inclination + 180). For 60° at scaleBig 2
		// that is (cx - 52.5, cy + 90.9 + 3).
		float az = (float) Math.toRadians(inclination + 180);
        // draw Inclination Angle value inside Gauge
        textDisplayPaint.setTextAlign(Paint.Align.CENTER);
        textDisplayPaint.setColor(clrTextStatic);
        textDisplayPaint.setShadowLayer(0.0f, 0, 0, Color.argb(128, 0, 0, 0));
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	textDisplayPaint.setTextSize(textSizeNominalValue * 0.7f);
        	canvas.drawText(displayString, milInclPx + cx, cy + textSizeNominalValue * 0.35f + milInclPy, textDisplayPaint);
        } else {
        	textDisplayPaint.setTextSize(textSizeScale);
        	canvas.drawText(displayString, FloatMath.cos(-az) * r + cx, FloatMath.sin(-az) * r + cy + 3, textDisplayPaint);
        }
        
		//********************************************************		
        // *draw Magnetic Inclination Angle value along the outer ring*
		//********************************************************
		displayString = String.valueOf(Math.round(Math.abs(currInclAngle)))+"°";
		
		// calculate the coordinates for the displayString
		r = (((inclOutMarkDiameter - inclInMarkDiameter) / 2) + inclInMarkDiameter)
				* scaleBig / 2;

		if (visStyle == Preferences.VIS_STYLE_MIL) {
			r = (inclOutDiameter * scaleBig) / 2 - 40;
		}		

		// The measured value is drawn at angle 180 + dip, the direction the arrow points. A dip of
		// 60° gives cos 240° = -0.5 and sin 240° ≈ -0.87, up and to the left, 68*scaleBig from the
		// centre.
		az = (float) Math.toRadians(180 + currInclAngle);
		
		textDisplayPaint.setColor(clrText);
		textDisplayPaint.setTextAlign(Paint.Align.CENTER);
        textDisplayPaint.setShadowLayer(3*onePix, onePix, onePix, Color.argb(80, 0, 0, 0));

		canvas.drawText(displayString, FloatMath.cos(az) * r + cx,
                FloatMath.sin(az) * r + cy + 6*onePix, textDisplayPaint);

        // draw declination to zero angle line		
        textDisplayPaint.setColor(clrTextStatic);
        textDisplayPaint.setStyle(Paint.Style.STROKE);
        textDisplayPaint.setStrokeWidth(3);

		// The declination arc starts at -90°, the top, and sweeps by the declination, clockwise
		// for positive values. In the normal style it is skipped below 5°.
		if (visStyle == Preferences.VIS_STYLE_MIL) {
			r = radiusExternalBig - 8;
		} else {
        	r = (inclOutDiameter * scaleBig) / 2;
        }
        if (Math.abs(declination) >= 5 || visStyle == Preferences.VIS_STYLE_MIL) {
            boundingBox.set(cx-r, cy-r,
            				cx+r, cy+r);        	
	        canvas.drawArc(boundingBox, -90, declination, false, textDisplayPaint);
        }
	        
        textDisplayPaint.setStyle(Paint.Style.FILL);
        
        // draw declination numeric value at the zero angle position
        int decVal = Math.round(Math.abs(declination));
        if( declination < 0 )  {
        	decVal = -decVal;
        }
        displayString = " "+String.valueOf(decVal) + "°" + " ";
		az = (float) Math.toRadians(declination - 90);

        if( declination < 0 ) {
            textDisplayPaint.setTextAlign(Paint.Align.RIGHT);
        } else {
            textDisplayPaint.setTextAlign(Paint.Align.LEFT);
        }
        textDisplayPaint.setShadowLayer(3*onePix, onePix, onePix,Color.argb(80, 0, 0, 0));
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	textDisplayPaint.setTextSize(textSizeNominalValue * 0.7f);
        	textDisplayPaint.setTextAlign(Paint.Align.CENTER);
        	canvas.drawText(displayString, milDeclPx + cx, cy + textSizeNominalValue * 0.35f + milDeclPy, textDisplayPaint);
        	textDisplayPaint.setTextAlign(Paint.Align.LEFT);
        } else {
        	textDisplayPaint.setTextSize(textSizeScale);

            // In the normal style the canvas is rotated by the declination, so text drawn at the
            // top of the circle lands at the end of the arc. save and restore keep the rotation
            // out of later drawing.
            canvas.save();
            // Rotate the canvas around the center of the needle. 
            canvas.rotate(declination, cx, cy);
            textDisplayPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(displayString, cx, cy+textSizeScale-r, textDisplayPaint);
            textDisplayPaint.setTextAlign(Paint.Align.LEFT);
            canvas.restore();
        }

		//********************************************************
        // 	x,y - nominal compass spot    *
		//********************************************************
	    int radiusSpot = (int) (markerSize*scale/2);
        // val01 is pixels per field unit, so a reading whose whole magnitude lies in x and y
        // reaches the inner radius minus the spot radius. With radiusInternalBig 197, radiusSpot
        // 11 and currMagVal 50 it is 3.72, and magX 30, magY 40 put the spot at (cx + 111, cy -
        // 148). y is negated because screen y grows downward.
        double val01 = ( radiusInternalBig - radiusSpot ) / currMagVal;

        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	val01 = ( (inclInMarkDiameter*scaleBig/2) - radiusSpot) / currMagVal;
        }

	    // The nominal spot is scaled by the same factor and rotated by -90 - north about the
	    // centre, so it turns with the bearing. The measured spot is placed without rotation.
	    ptWork[0] = (float) (normX*val01)+cx;
	    ptWork[1] = (float) (normY*val01)+cy;
        
        mtxRing.reset();
        mtxRing.setRotate(-90 - north, cx, cy);
        mtxRing.mapPoints(ptWork);
        
	    int xNormCoord = (int)ptWork[0];
	    int yNormCoord = (int)ptWork[1];
        
        // calculate coordinates for scale
	    int xCoord = (int) (val01 * magX) + cx;
	    int yCoord = - (int) (val01 * magY) + cy;
        
        float azimuth = (float) Math.toRadians(north - 90);
        
        // fill north spot without changing colors    
        markerPaint.setColor(clrTextStatic);
        markerPaint.setAlpha(64);
        markerPaint.setShadowLayer(0, 2, 2, Color.argb(80, 0, 0, 0));
        canvas.drawCircle(xNormCoord, yNormCoord, radiusSpot, markerPaint);
        markerEdge.setAlpha(64);
        canvas.drawCircle(xNormCoord, yNormCoord, radiusSpot, markerEdge);
        markerEdge.setAlpha(255);

        //Change the color if the magnetic field is outside of the normal tolerances
        markerPaint.setAlpha(255);
        markerPaint.setShadowLayer(5*onePix, 2*onePix, 2*onePix, Color.argb(80, 0, 0, 0));
        hsvWork[0] = hsvNorm[0];
        hsvWork[1] = hsvNorm[1];
        hsvWork[2] = hsvNorm[2];
        
        // make marker 100% visible when weak field
        if( normTotal >= currMagVal ) {
        	// For a weak field the value rises and the saturation falls as the reading drops. With
        	// hsvNorm (120, 1, 0.502) from rgb(0,128,0), a reading of 25 against normTotal 50.4
        	// gives saturation 0.496 and value 0.502 + 0.498*0.504 ≈ 0.753.
        	hsvWork[2] = (float) (hsvNorm[2] + (1.0f-hsvNorm[2])*(1.0f-currMagVal/normTotal));
        	hsvWork[1] = (float) (currMagVal/normTotal);
        } else {
            // For a strong field the hue moves toward 0 and the value toward 1, with gains capped
            // at 35 and 20; saturation stays at hsvNorm's. Example with normMagnet 48, normTotal
            // 50.4 and a reading of 60: k = 84 is capped to 35, giving hue 120 - 120*(1 -
            // 50.4/386.4) ≈ 15.7. The second k = 48 is capped to 20, giving value 0.502 + 0.498*(1
            // - 50.4/242.4) ≈ 0.896.
            double k = (currMagVal - normMagnet)*7;
            if( k > 35 ) {
            	k = 35;
            }
            hsvWork[0] = (float) (hsvNorm[0]-hsvNorm[0]*(1-normTotal/(normTotal+(currMagVal - normTotal)*k)));
            if( hsvWork[0] < 0 ) hsvWork[0] = 0;

            k = (currMagVal - normMagnet)*4;
            if( k > 20 ) {
            	k = 20;
            }
        	hsvWork[2] = (float) (hsvNorm[2] + (1.0f-hsvNorm[2])*(1-normTotal/(normTotal+(currMagVal - normTotal)*k)));
            if( hsvWork[2] > 1 ) hsvWork[2] = 1;
        }
        int c = Color.HSVToColor(hsvWork);
        markerPaint.setColor(c);

        markerEdge.setColor(clrReticle);

        canvas.drawCircle(xCoord, yCoord, radiusSpot, markerPaint);
        canvas.drawCircle(xCoord, yCoord, radiusSpot, markerEdge);
        
        // Each step divides by 1000 and records the factor in mul, so 1500 shows as 2, from
        // Math.round(1.5). drawSmall uses the same steps to choose a unit suffix.
        double val = normMagnet;
        double mul = 1.0f;
        if( val > 1000 ) {
        	val /= 1000;
        	mul = 1000;
        }

        if( val > 1000 ) {
        	val /= 1000;
        	mul = 1000000;
        }
        
        if( val > 1000 ) {
        	val /= 1000;
        	mul = 1000000000;
        }
        
        displayString = String.valueOf(Math.round(val));
        textDisplayPaint.setTextSize(textSizeNominalValue);
        textDisplayPaint.setColor(clrTextStatic);
        textDisplayPaint.setShadowLayer(0.0f, 0, 0, Color.argb(128, 0, 0, 0));
        textDisplayPaint.setTextAlign(Paint.Align.CENTER);
        // valY puts the nominal value below the centre by half the measured value's height, plus
        // the width of "Y" at the nominal text size, plus 10 pixels.
        int valY = (textDisplayHeight/2) + (int) textDisplayPaint.measureText("Y") + 10;
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	canvas.drawText(displayString, milPx + cx, milPy + cy + valY - onePix*3, textDisplayPaint);
        } else {
	        canvas.drawText(displayString, cx, cy + valY, textDisplayPaint);
        }
        
        // The normal style adds the strength title under the nominal value. The MIL style already
        // has it on the sub-dial's text path in the bitmap.
        if (visStyle != Preferences.VIS_STYLE_MIL) {
	        textDisplayPaint.setTextSize(textSizeScale);
	        canvas.drawText(strFieldStrength, cx, cy + valY + 11*onePix, textDisplayPaint);
        }
        
        val = currMagVal;
        mul = 1;
        if( val > 1000 ) {
        	val /= 1000;
        	mul = 1000;
        }
        if( val > 1000 ) {
        	val /= 1000;
        	mul = 1000000;
        }
        if( val > 1000 ) {
        	val /= 1000;
        	mul = 1000000000;
        }        

        // The measured strength is drawn last, in the live text colour with a shadow, centred on
        // the dial or on the MIL sub-dial.
        displayString = String.valueOf(Math.round(val));
        textDisplayPaint.setTextSize(textSizeValue);
        textDisplayPaint.setColor(clrText);
        textDisplayPaint.setShadowLayer(3*onePix, 2*onePix, 2*onePix, Color.argb(80, 0, 0, 0));
        textDisplayPaint.setTextAlign(Paint.Align.CENTER);
        if (visStyle == Preferences.VIS_STYLE_MIL) {
        	canvas.drawText(displayString, milPx + cx, milPy + cy+(textDisplayHeight/2) - onePix*3, textDisplayPaint);
        } else {
        	canvas.drawText(displayString, cx, (textDisplayHeight/2) + cy, textDisplayPaint );
        }
	}

	/**
	 * Draws the small view: the cached ring, the strength text if it fits, the measured spot
	 * coloured by strength, the rotating cross marks and the dip indicator. Unlike drawBig it
	 * shows no nominal spot and no bearing.
	 */
	private void drawSmall(Canvas canvas) {

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

        int size = Math.min(width, height);

		int cx = width / 2;
		// cy is taken from the shorter side, so in vertical layout the ring sits at the top.
		// Otherwise it moves to the bottom, width/2 above the lower edge.
		int cy = size/2;
		if( !verticalLayout ) {
			// move circle to bottom
			cy = height - width/2;
		}

		// draw static ring
        canvas.drawBitmap(mImage, cx - radiusExternalSmall - strokeWidth - onePix, cy - radiusExternalSmall - strokeWidth - onePix, null);
        
        if( isTextVisible ) {
            double val = currMagVal;
            double mul = 1.0f;
            if( val > 1000 ) {
            	val /= 1000;
            	mul = 1000;
            }
            if( val > 1000 ) {
            	val /= 1000;
            	mul = 1000000;
            }
            if( val > 1000 ) {
            	val /= 1000;
            	mul = 1000000000;
            }        
            
            String displayString = String.valueOf(Math.round(val));
            // mul 1 gives "µT", 1000 gives "mT", 1000000 gives "T" and 1000000000 gives "kT". A
            // reading of 48 shows "48µT", and 1500 shows "2mT".
            displayString += (mul > 1) ? mul > 1000 ? mul > 1000000 ? "kT" : "T" : "mT" : "µT";
            if (visStyle == Preferences.VIS_STYLE_MIL) {
            	textPaint.setColor(clrRingEdge);
            } else {
            	textPaint.setColor(clrText);
            }
	        textPaint.setTextSize(textSizeMarkValue );
	        textPaint.setTextAlign(Paint.Align.CENTER);
	        // In vertical layout the text's baseline sits one text size below textRect.top.
	        // Otherwise it sits one text size below textSizeMarkValue from the top.
	        int tH = textRect.top;
	        if( !verticalLayout ) {
	        	// move a text at top
	        	tH = (int) textSizeMarkValue;
	        }
            canvas.drawText(displayString, textRect.left + textRect.width()/2, tH+textSizeMarkValue, textPaint );
        }
        
        int radiusInternal = radiusInternalSmall;
        
        int radiusSpot = (int) (markerSize*scale/2);
        // The spot moves radiusInternalSmall - radiusSpot + 2*strokeWidth pixels per full
        // magnitude. With 41, 11 and 2 that is 34, so at currMagVal 50 the factor is 0.68, and the
        // spot's edge can reach 4 pixels past radiusInternalSmall.
        double val01 = ( radiusInternal - radiusSpot + 2*strokeWidth ) / currMagVal;
        int xCoord = (int) (magX * val01) + cx;
        int yCoord = -(int) (magY * val01) + cy;

        // This is the same colour rule as in drawBig, so a change to one should be made to both.
        hsvWork[0] = hsvNorm[0];
        hsvWork[1] = hsvNorm[1];
        hsvWork[2] = hsvNorm[2];
        
        // make marker 100% visible when weak field
        if( normTotal >= currMagVal ) {
        	hsvWork[2] = (float) (hsvNorm[2] + (1.0f-hsvNorm[2])*(1.0f-currMagVal/normTotal));
        	hsvWork[1] = (float) (currMagVal/normTotal);
        } else {
            double k = (currMagVal - normMagnet)*7;
            if( k > 35 ) {
            	k = 35;
            }
            hsvWork[0] = (float) (hsvNorm[0]-hsvNorm[0]*(1-normTotal/(normTotal+(currMagVal - normTotal)*k)));
            if( hsvWork[0] < 0 ) hsvWork[0] = 0;

            k = (currMagVal - normMagnet)*4;
            if( k > 20 ) {
            	k = 20;
            }
        	hsvWork[2] = (float) (hsvNorm[2] + (1.0f-hsvNorm[2])*(1-normTotal/(normTotal+(currMagVal - normTotal)*k)));
            if( hsvWork[2] > 1 ) hsvWork[2] = 1;
        }
        
        int c = Color.HSVToColor(hsvWork);
        markerPaint.setColor(c);

        markerEdge.setColor(clrReticle);

        canvas.drawCircle(xCoord, yCoord, radiusSpot, markerPaint);
        canvas.drawCircle(xCoord, yCoord, radiusSpot, markerEdge);
        
        // draw rotating gauge marks
        reticlePaint.setStrokeWidth(3*onePix);
        reticlePaint.setColor(clrRingEdge);
        mtxGauge.reset();
        // setRotate turns the cross marks about the ring centre by currAngle. In horizontal layout
        // the marks, built around (size/2, size/2), are shifted down by height - width to follow
        // the ring.
        mtxGauge.setRotate(currAngle, cx, cy);
        if( !verticalLayout ) {
        	mtxGauge.setTranslate(0, height - width);
        }
        mtxGauge.mapPoints(gaugePointsT, gaugePoints);
        canvas.drawLine(gaugePointsT[0], gaugePointsT[1], gaugePointsT[2], gaugePointsT[3], reticlePaint);
        canvas.drawLine(gaugePointsT[4], gaugePointsT[5], gaugePointsT[6], gaugePointsT[7], reticlePaint);

        canvas.drawLine(gaugePointsT[8], gaugePointsT[9], gaugePointsT[10], gaugePointsT[11], reticlePaint);
        canvas.drawLine(gaugePointsT[12], gaugePointsT[13], gaugePointsT[14], gaugePointsT[15], reticlePaint);
        // draw Z indicator on the left size
        reticlePaint.setStrokeWidth(5*onePix);
        zPaint.setColor(Color.RED);
        // A positive dip turns the left-side segment clockwise, which moves its outer end upward.
        float zLeftAngle = (float) Math.toDegrees(Math.asin(magZ/currMagVal));
        mtxGauge.setRotate(zLeftAngle, cx, cy);
        if( !verticalLayout ) {
        	mtxGauge.setTranslate(0, height - width);
        }
        mtxGauge.mapPoints(zPointsLeftT, zPointsLeft);
        canvas.drawLine(zPointsLeftT[0], zPointsLeftT[1], zPointsLeftT[2], zPointsLeftT[3], reticlePaint);
        canvas.drawLine(zPointsLeftT[0], zPointsLeftT[1], zPointsLeftT[2], zPointsLeftT[3], zPaint);
	}	

	/**
	 * Stores the orientation and returns 0. The sensor axes follow setDeviceOrientation instead.
	 */
	public int setOrientation(int _orientation) {
		orientation = _orientation;
		return 0;
	}

    /**
     * Vibrates for 20 ms on touch down in the small view. Returning false leaves the event to
     * other handlers, such as click listeners.
     */
    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (viewType == VIEW_TYPE_SMALL && vibrator != null) {
				vibrator.vibrate(20);
			}
		}
        return false;
    }
	
	/**
	 * Floors the bearing and wraps a negative value once: -30.4 becomes -31 and then 329. The big
	 * view animates toward the new target and the small view jumps to it at once. Nothing happens
	 * when the whole degree is unchanged.
	 */
	public void setTrueBearing(float angle) {
		northTrg = (int) Math.floor(angle);
		if (northTrg < 0)
			northTrg += 360;
		if (Math.floor(northTrg) != Math.floor(north)) {
			if (viewType == VIEW_TYPE_BIG) {
				beginRotate();
			} else {
				north = northTrg;
			}
		}
	}
	
	/**
	 * Removing pending callbacks before posting keeps a single doScaleRotate chain running. A
	 * delay of 0 runs it on the next pass of the handler's message loop.
	 */
	public void beginRotate() {
		mScaleHandler.removeCallbacks(doScaleRotate);
		mScaleHandler.postDelayed(doScaleRotate, 0);
	}
	
	/**
	 * Created on the constructing thread's Looper, so doScaleRotate runs on that thread.
	 */
	private Handler mScaleHandler = new Handler();

	// timer handler to rotate scale to a target bearing
	private Runnable doScaleRotate = new Runnable() {
		public void run() {
			// For the big view the chain ends once the shown whole degree equals the target.
			// setTrueBearing or beginRotate starts it again.
			boolean bContinue = Math.floor(north) != Math.floor(northTrg);
			// small mode keeps animating the gauge
			if (viewType == VIEW_TYPE_SMALL) bContinue = true;
			if (bContinue && !onPause) {
				boolean smallSteps = false;
				if (viewType == VIEW_TYPE_SMALL) {
			        // The gauge turns by defAngleStep while the reading is at or below normMagnet,
			        // and faster above it by twice the ratio: a step of 1.0 and a reading of 96
			        // against 48 give 4° per tick. The sign follows the declination.
			        if( normMagnet >= currMagVal ) {
			            currAngleStep = defAngleStep;			           
			        } else {
			            currAngleStep = (float) (defAngleStep*(currMagVal/normMagnet)*2);			            
			        }

			        if (declination < 0) {
			            currAngleStep = -currAngleStep;
			        }

			        currAngle += currAngleStep;
			        if (currAngle >= 360) {
			            currAngle -= 360;
			        }

			        if (currAngle < 0) {
			            currAngle += 360;
			        }				
				}
				
				if (Math.floor(north) != Math.floor(northTrg)) {
					// The bearing takes the shorter way round. From 350 to 10, trgDist is -340, so
					// dir is 1, the distance is 20 and the step is 4; from 10 to 350, dir is -1
					// and the step is -4. Distances above 5 close a fifth each tick, 3 to 5 move
					// 1°, and below 3 move 0.3° at half the rate.
					float trgDist = northTrg - north;
					float step = 1;
					int dir = 1;
					if (northTrg > north && trgDist > 180)
						dir = -1;
					if (northTrg < north && Math.abs(trgDist) < 180)
						dir = -1;
					if (Math.abs(trgDist) > 180)
						trgDist = 360 - Math.abs(trgDist);
					else
						trgDist = Math.abs(trgDist);
	
					if (trgDist > 5)
						step = trgDist / 5.0f;
					else {
						if (trgDist < 3) {
							step = 0.3f;
							smallSteps = true;
						}
					}
	
					step *= dir; 
					north = north + step;
	
					if (north >= 360)
						north = north - 360;
					if (north < 0)
						north = north + 360;
				}
				
				// Each tick reschedules itself before invalidating, so the chain runs until a stop
				// condition holds or onPause is set.
				if (smallSteps)
					mScaleHandler.postDelayed(this, animPeriod*2);
				else
					mScaleHandler.postDelayed(this, animPeriod);
				invalidate();
			}
			// Clears any pending tick while paused.
			if (onPause)
				mScaleHandler.removeCallbacks(this);
		}
	};	
	
	/**
	 * Pausing removes the pending tick and unregisters the shared listener. Resuming registers it
	 * at SENSOR_DELAY_NORMAL and starts the chain. onPause is assigned last, but the first tick is
	 * only posted, not run, so it already reads false when setPause is called on the handler's
	 * thread.
	 */
	public void setPause(boolean value) {
		if( value ) {
    		mScaleHandler.removeCallbacks(doScaleRotate);    		
            sensorManager.unregisterListener(sensorListener);
		}
		else {
            MagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        	sensorManager.registerListener(sensorListener, MagneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
    		beginRotate();    		
		}

        onPause = value;
	}

	public void onClick(View v) {
	}
	
	/**
	 * lockDraw lets onDraw skip one frame while a pending animation starts. The big view also gets
	 * a larger, darker marker shadow.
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
		// the small view's marks turn on every tick, so the chain runs again
		beginRotate();
	}
	
	public void setCarMode(boolean val) {
	}	
	
	public void setDeviceOrientation(int n) {
		deviceOrientation = n;
	}

	public void setViewDimensions(int _widthBig, int _heightBig,
			int _widthSmall, int _heightSmall) {
		widthBig = _widthBig;
		heightBig = _heightBig;
		widthSmall = _widthSmall;
		heightSmall = _heightSmall;
		
	    // Dropping the big bitmap and resetting curVisStyle makes initGraphics rebuild both
	    // bitmaps in the new sizes.
	    mBigImage = null;
	    curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
		initGraphics();
	}
	
	/**
	 * Rebuilds both bitmaps together, the small one first, whenever the style or night palette
	 * differs from what they were built with. Both builders share boundingBox, innerBoundingBox
	 * and pathFullRing.
	 */
	private void initGraphics() {
		if (curVisStyle != visStyle || curNightColors != nightColors) {
			curVisStyle = visStyle;
			curNightColors = nightColors;
			buildStaticRing(heightSmall);
			generateBigImage(heightBig);
		}
	}	

	/**
	 * Re-reads the preferences. Day/night and 3D changes do not alter visStyle, so they reset
	 * curVisStyle to make initGraphics rebuild. initColors runs before initGraphics so the new
	 * bitmaps use the new colours.
	 */
	public void onUpdatePreferences() {

		SharedPreferences mySharedPreferences =
			PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if (mySharedPreferences != null) {

			// day/night mode
			boolean oldDay = dayMode;
			dayMode = mySharedPreferences.getBoolean("PREF_DAY_MODE", true);
			if (oldDay != dayMode) {
				curVisStyle = Preferences.VIS_STYLE_UNDEFINED; // force to rebuild image with alternative style
			}

			boolean old3D = m3D;
			m3D = mySharedPreferences.getBoolean("PREF_VIS_ALT", false);
			if (old3D != m3D) {
				curVisStyle = Preferences.VIS_STYLE_UNDEFINED;
			}			
			
			visStyle = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_STYLE", "0"));
			nightColors = Integer.parseInt(mySharedPreferences.getString("PREF_VIS_NIGHT_COLOR", "0"));
			
			initColors(getResources());
			initGraphics();
	        invalidate();
		}
	}
}
