/*
 * Hosts four instrument views (compass, magnetometer, satellite and level) plus their info views,
 * a context button and a help overlay, with one tool shown enlarged and the others small.
 * initCompassView builds only the saved enlarged tool. beginStartAnimations then starts a chain in
 * which each tool's start animation ends in onAnimationEnd, which creates the next missing tool,
 * unless a first click creates them all at once. A click on a small tool fades both tools out, and
 * the second hide end swaps sizes, re-measures, lays out and saves the choice. Sensor, location
 * and preference updates are fanned out to whichever tools exist, held in static fields shared by
 * all instances.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens to clicks from the tool views and to the end of its own animations, receives satellite
 * fixes as the GPS view's location receiver, and answers context-button events.
 */
public class CompassView extends ViewGroup implements View.OnClickListener, Animation.AnimationListener, GpsLocationReceiver, ContextButton.ContextEventListener {

	/**
	 * These values serve as the child view ids given by setId and as the value saved under
	 * CURRENT_BIG_VIEW, and every switch here dispatches on them, so any change must be kept in
	 * step across all of these.
	 */
	public final static int ID_VIEW_MAGNETO = 200;
	public final static int ID_VIEW_SAT = 201;
	public final static int ID_VIEW_COMPASS = 202;
	public final static int ID_VIEW_LEVEL = 203;
			
	/**
	 * Keys in the WORKING_PREF preference file, read once in initCompassView and all written back
	 * together by saveStatus.
	 */
	private final static String CURRENT_BIG_VIEW = "CurrentBigView";
	private final static String FIRST_RUN_COMPASS = "FirstRunCompass";
	private final static String FIRST_RUN_SAT = "FirstRunSat";
	private final static String FIRST_RUN_LEVEL = "FirstRunLevel";
	private final static String FIRST_RUN_MAGNETO = "FirstRunMagneto";
	
	public final static String WORKING_PREF = "UlysseCompassPref";
	private static String TAG = "Compass";
	/**
	 * Width of the left tool column in landscape, as a multiple of bigViewWidth: with bigViewWidth
	 * 215 the column is (int)(215*1.57) = 337 pixels.
	 */
	private float tools_ratio = 1.57f;
	private final static float TOOLS_RATIO_MOTO = 1.57f;
	private final static float TOOLS_RATIO = 1.27f;
	/**
	 * Pixel defaults only; initCompassView overwrites them from dimension resources before any
	 * measuring happens.
	 */
	private int smallViewWidth = 90;
	private int smallViewHeight = 120;
	private int bigViewWidth = 215;
	private int bigViewHeight = 215;
	private int topOffset = 5;
	/**
	 * Height reserved at the bottom in portrait layout; it is private and never reassigned, so the
	 * bottom tools and the context button sit exactly padding above the bottom edge.
	 */
	private int adHeight = 0;
	private int padding = 5;
	/**
	 * Pixel size of one unit from resources, used to scale the 320x480 fallback size in onMeasure.
	 */
	float onePix = 1.0f;
	/**
	 * Long side divided by short side, so it is always at least 1; a 480x800 screen gives 1.667.
	 * Above 1.5 the big view grows by 15 percent, and below 1.7 the landscape info views are
	 * marked tight.
	 */
	float screenRatio = 1.0f;
	/**
	 * currBigViewId is the enlarged tool; prevBigViewId and nextBigViewId carry the two ends of a
	 * swap from onClick to the second hide end in onAnimationEnd.
	 */
	protected int currBigViewId = ID_VIEW_COMPASS;
	protected int prevBigViewId = 0;
	protected int nextBigViewId = 0;
	/**
	 * Static first-run help flags, loaded from preferences, cleared by showHelp and written back
	 * by saveStatus.
	 */
	private static boolean firstRunCompass = true;
	private static boolean firstRunSat = true;
	private static boolean firstRunLevel = true;
	private static boolean firstRunMagneto = true;
	/**
	 * Static tool references shared by all instances; null means the tool has not been created
	 * yet, and every fan-out method checks for it.
	 */
	static Magnetometer mMagneto = null;
	static GPSView mSAT = null;
	static GPSInfoView mSATinfo = null;
	private boolean layoutVertical = true; // default layout is vertical (for portrait orientation)
	static Inclinometer mLevel = null;
	static CompassScaleView mCompass = null;	
	static CompassInfoView mCompassInfo = null;
	final Context mContext;
	static HelpView mHelpView = null;
	static View mInfoPane = null;
	static ContextButton mContextButton = null;
	/**
	 * hideCounter counts hide-animation ends during a swap, and allToolsExists becomes true once
	 * all four tools are created, so onClick does its bulk creation at most once.
	 */
	private static AtomicInteger hideCounter = new AtomicInteger();
	private static AtomicBoolean allToolsExists = new AtomicBoolean();
	/**
	 * Static last known location, created with the placeholder provider "none" to mark that no fix
	 * has arrived yet, and only updated in place with set().
	 */
	private static Location mLocation = new Location("none");
	private float bearing;
	float pitch = 0.0f;
	float roll = 0.0f;

	protected Animation animMagneto;
    protected Animation animSAT;
    protected Animation animHUD;
    protected Animation animLevel;
    protected Animation animList;
    protected Animation animShow;
    protected Animation animHide;
    protected Animation animHideBig;
    protected Animation animShowBig;
    // animation for mHelpView
    protected Animation animHideHelp;
    protected Animation animShowHelp;
    
    protected Animation animText;
    protected float mCurrItemBearing;
    
    /**
     * Throttle settings for doPostponedUpdate in milliseconds: a 100 ms draw period with 20 ms
     * tolerance.
     */
    private long lastDrawTime = 0;
    private long drawPeriod = 100;
    private long drawPeriodTolerance = 20;
    
    private Handler mUpdateHandler = new Handler();
    private Runnable doPostponedUpdate = new Runnable() {
    	
    	// Redraws only when less than drawPeriod - drawPeriodTolerance = 80 ms have passed since
    	// lastDrawTime, so an elapsed 50 ms redraws and 90 ms does not. It then drops any other
    	// queued copy of itself.
    	public synchronized void run() {
    		long now = System.currentTimeMillis();
    		long period = now - lastDrawTime;
    		if (period < drawPeriod - drawPeriodTolerance) {
    			CompassView.this.invalidate();
    		}
    		mUpdateHandler.removeCallbacks(doPostponedUpdate);
    	}
    };
    // help feature handlers - first run and user-defined invocation
    public AtomicBoolean helpActive = new AtomicBoolean(false);
    private Handler mHelpHandler = new Handler();
    /**
     * While the help view reports keepPressed it polls again every 200 ms. Once keepPressed is
     * false it starts the fade-out and sets the flag back to true for the next showing.
     */
    private Runnable doHelpHide = new Runnable() {

    	public void run() {
    		if (mHelpView.keepPressed == false) {
    			hideHelpView();
    			mHelpView.keepPressed = true;
    		} else {
        		mHelpHandler.postDelayed(doHelpHide, 200);
    		}
    	}
    };
    private Handler mFirstHelpHandler = new Handler();
    /**
     * Clears keepPressed before showHelp, so the first-run help uses the 13 second auto-dismiss
     * instead of 200 ms polling.
     */
    private Runnable doFirstHelp = new Runnable() {

    	public void run() {
			mHelpView.keepPressed = false;
			showHelp();
    	}
    };
	
    /*
     * visualization styles
     * 0 - classic (default)
     * 1 - pure 
     */
    int visStyle = Preferences.VIS_STYLE_NORMAL;
    // accept new address in case of no provider available (initial value) or provider is "network"
    private boolean acceptNextAddress = true;
    /**
     * True when a waypoint arrived before the compass existed; createCompass applies mWaypoint and
     * then clears it.
     */
    private boolean updateCompassWaypoint = false;
    private String mLocationAddress = "";
    /**
     * Car-mode hysteresis: onNewGpsLocation counts fast fixes up to moveingCountMax (3) and
     * switches car mode on at 3, while oneSecUpdate counts down on slow seconds.
     */
    private boolean carMode = false;
    private int movingCounts = 0;
    private int moveingCountMax = 3;
    private int deviceOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;

    /**
     * Each constructor stores the context first, because initCompassView and the create methods
     * read mContext. The context must be a UlysseGizmos, since createLevel and createMagneto cast
     * it.
     */
    public CompassView(Context context) {
        super(context);
        mContext = context;
        initCompassView(context);
    }

	public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initCompassView(context);
    }

	public CompassView(Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		mContext = context;
		initCompassView(context);
	}

	public int getCurrActiveViewID() {
		return currBigViewId;
	}
	
	/**
	 * Order matters here: the statics are reset, sizes are read, the context button and animations
	 * are made, the saved state is loaded, and only then is the big tool created. Its animation
	 * listeners depend on currBigViewId being already known.
	 */
	protected void initCompassView(Context context) {
		// Resetting the shared statics makes a new instance rebuild its tools instead of reusing
		// views attached to an earlier parent.
		mCompass = null;
		mMagneto = null;
		mSAT = null;
		mSATinfo = null;
		mLevel = null;
		mCompassInfo = null;
		
		// Reads the real display size to get screenRatio, independent of the size this view is
		// later measured at.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// check screen ratio to size the tools near
		screenRatio = metrics.heightPixels > metrics.widthPixels?
				metrics.heightPixels/(float)metrics.widthPixels :
				metrics.widthPixels/(float)metrics.heightPixels;

		// The inflated pane is added with no root, so its own layout parameters are replaced by
		// the WRAP_CONTENT ones given here.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// Inflate the horizontal info pane.
			mInfoPane = inflater.inflate(R.layout.horizontal_info, null);
			this.addView(mInfoPane, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		// getDimensionPixelSize rounds to whole pixels, while one_pixel is read with getDimension
		// and keeps its fraction.
		Resources r = getResources();
	    smallViewWidth = r.getDimensionPixelSize(R.dimen.compass_small_width);
		smallViewHeight = r.getDimensionPixelSize(R.dimen.compass_small_height);
		bigViewWidth = r.getDimensionPixelSize(R.dimen.compass_big_width);
		bigViewHeight = r.getDimensionPixelSize(R.dimen.compass_big_height);
		topOffset = r.getDimensionPixelSize(R.dimen.compass_top_offset);
		padding = r.getDimensionPixelSize(R.dimen.compass_padding);
		onePix = r.getDimension(R.dimen.one_pixel);

		// On screens taller than 1.5:1 the big tool grows by 15 percent: 215 becomes
		// (int)(215*1.15) = 247.
		if (screenRatio > 1.5) {
			bigViewWidth = (int)(bigViewWidth*1.15);
			bigViewHeight = (int)(bigViewHeight*1.15);
		}
		
	    // context buttons
	    mContextButton = new ContextButton(mContext);
	    // Added before any tool, so initCompassView and setBigView bring it to the front again to
	    // keep it above the tools.
	    this.addView(mContextButton, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

	    // create animations
	    animHide = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
	    // Fill-after keeps the faded-out state until clearAnimations runs, and the listener lets
	    // onAnimationEnd count this end toward the swap.
	    animHide.setFillEnabled(true);
	    animHide.setFillAfter(true);
	    animHide.setAnimationListener(this);
	    animHide.setFillBefore(false);

	    // animation for mHelpView
	    animHideHelp = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_no_scale);
	    // Help fades last 500 ms. Only the hide animation gets a listener, in showHelp, so its end
	    // can remove the overlay.
	    animHideHelp.setDuration(500);
	    animHideHelp.setFillEnabled(true);
	    animHideHelp.setFillAfter(true);
	    animHideHelp.setFillBefore(false);

	    animShowHelp = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_no_scale);
	    animShowHelp.setDuration(500);
	    animShowHelp.setFillEnabled(true);
	    animShowHelp.setFillBefore(true);

	    // A separate instance from animHide, so the small tool and the big tool can fade at the
	    // same time and each end is counted.
	    animHideBig = AnimationUtils.loadAnimation(mContext, R.anim.fade_out);
	    animHideBig.setFillEnabled(true);
	    animHideBig.setFillAfter(true);
	    animHideBig.setAnimationListener(this);
	    animHideBig.setFillBefore(false);

	    // Show animations have no listener, so their ends never reach onAnimationEnd and cannot
	    // trigger a swap or a tool creation.
	    animShow = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
	    animShow.setFillEnabled(true);
	    animShow.setFillBefore(true);
	    
	    animShowBig = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
	    animShowBig.setFillEnabled(true);
	    animShowBig.setFillBefore(true);
	    
	    // get current view ID from app preferences
	    SharedPreferences mySharedPreferences = mContext.getSharedPreferences(WORKING_PREF, Context.MODE_PRIVATE);
		// Missing keys fall back to the compass as the big tool and to true for every first-run
		// flag.
		if (mySharedPreferences != null) {
			currBigViewId = mySharedPreferences.getInt(CURRENT_BIG_VIEW, ID_VIEW_COMPASS);
			firstRunCompass = mySharedPreferences.getBoolean(FIRST_RUN_COMPASS, true);
			firstRunSat = mySharedPreferences.getBoolean(FIRST_RUN_SAT, true);
			firstRunLevel = mySharedPreferences.getBoolean(FIRST_RUN_LEVEL, true);
			firstRunMagneto = mySharedPreferences.getBoolean(FIRST_RUN_MAGNETO, true);
		}
	    // Created but not attached; showHelp adds it and removeHelpView removes it.
	    mHelpView = new HelpView(mContext);
	    // Runs before any tool exists, so at this point it only sets visStyle and the background.
	    updateVisualStyle();

	    // Only the saved big tool is built now. The others are built later by the animation chain
	    // in onAnimationEnd, or all at once by the first click.
	    switch (currBigViewId) {
	    case ID_VIEW_MAGNETO:
			createMagneto(context);
			mMagneto.setBigView();
	    	break;
	    case ID_VIEW_SAT:
			createSat(context);
			mSAT.setBigView();
	    	break;
	    case ID_VIEW_COMPASS:
			createCompass(context);
			mCompass.setBigView();
	    	break;
	    case ID_VIEW_LEVEL:
			createLevel(context);
			mLevel.setBigView();
	    	break;
	    }

    	// and show animation for big view
	    if (currBigViewId == ID_VIEW_COMPASS)
	    	animHUD = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	    else {
	    	// The tool that starts as the big one fades in place, while the others enter with a
	    	// decelerating slide. All four start animations report to onAnimationEnd, which drives
	    	// the staged creation.
	    	animHUD = AnimationUtils.loadAnimation(context, R.anim.slide_right_fade_in);
	    	animHUD.setInterpolator(new DecelerateInterpolator());
	    }
	    animHUD.setDuration(500);
	    animHUD.setFillAfter(true);
	    // Fill-after keeps each tool at the final state of its entry animation until the animation
	    // is detached.
	    animHUD.setAnimationListener(this);

	    if (currBigViewId == ID_VIEW_MAGNETO)
    		animMagneto = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	    else {
	    	animMagneto = AnimationUtils.loadAnimation(context, R.anim.slide_left_fade_in);
	    	animMagneto.setInterpolator(new DecelerateInterpolator());
	    }
    	animMagneto.setDuration(500);
    	animMagneto.setFillAfter(true);
    	animMagneto.setAnimationListener(this);
    	
	    if (currBigViewId == ID_VIEW_SAT)
    		animSAT = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	    else {
	    	animSAT = AnimationUtils.loadAnimation(context, R.anim.slide_left_fade_in);
	    	animSAT.setInterpolator(new DecelerateInterpolator());
	    }
	    animSAT.setDuration(500);
	    animSAT.setFillAfter(true);
	    animSAT.setAnimationListener(this);

	    if (currBigViewId == ID_VIEW_LEVEL)
    		animLevel = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	    else {
	    	animLevel = AnimationUtils.loadAnimation(context, R.anim.slide_right_fade_in);
	    	animLevel.setInterpolator(new DecelerateInterpolator());
	    }
	    animLevel.setDuration(500);
	    animLevel.setFillAfter(true);
	    animLevel.setAnimationListener(this);

	    // Keeps the context button drawn above the tool just added.
	    if (mContextButton != null)
	    	bringChildToFront(mContextButton);
	}
	
	/**
	 * Sets the level's device orientation from the hosting activity, since no orientation may have
	 * been pushed yet, and passes both size pairs so the view can switch between big and small
	 * itself.
	 */
	private void createLevel(Context context) {
		mLevel = new Inclinometer(context);
		mLevel.setId(ID_VIEW_LEVEL);
		// This cast requires the context to be a UlysseGizmos.
		mLevel.setOrientation(((UlysseGizmos) context).getDeviceOrientation());
		mLevel.setOnClickListener(this);		
		mLevel.setViewDimensions(bigViewWidth, bigViewHeight, smallViewWidth, smallViewHeight);
		this.addView(mLevel, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		System.gc();
	}

	/**
	 * The info view is added before the compass, so the compass is drawn above it. Any fix and
	 * pending waypoint received before the compass existed are applied here.
	 */
	private void createCompass(Context context) {
		mCompass = new CompassScaleView(context);
		mCompass.mParent = this;
		mCompass.setId(ID_VIEW_COMPASS);
		mCompass.setOnClickListener(this);
		mCompass.setViewDimensions(bigViewWidth, bigViewHeight, smallViewWidth, smallViewHeight);
		mCompassInfo = new CompassInfoView(context);
		mCompass.setInfoView(mCompassInfo);
		this.addView(mCompassInfo, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(mCompass, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// A provider other than the "none" placeholder means a fix has already been stored.
		if (!mLocation.getProvider().equalsIgnoreCase("none")) {
			mCompass.setLocation(mLocation);
			mCompassInfo.setLocation(mLocation);
		}
		if (updateCompassWaypoint) {
			mCompass.setWaypoint(mWaypoint);
		}
		// Cleared after the check so a buffered waypoint is applied only once.
		updateCompassWaypoint = false;
		System.gc();
	}

	/**
	 * Links the satellite view and its info view in both directions, and registers this view as
	 * receiver so satellite fixes arrive in onNewGpsLocation.
	 */
	private void createSat(Context context) {
		mSAT = new GPSView(context);
		mSATinfo = new GPSInfoView(context);

		mSAT.setId(ID_VIEW_SAT);
		mSAT.setOnClickListener(this);		
		mSAT.setViewDimensions(bigViewWidth, bigViewHeight, smallViewWidth, smallViewHeight);
		mSAT.setInfoView(mSATinfo);
		mSATinfo.setToolView(mSAT);
		mSAT.setNewLocationReciver(this);
		this.addView(mSATinfo, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.addView(mSAT, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		System.gc();
	}

	/**
	 * Like createLevel, takes its orientation from the hosting activity and gets both size pairs.
	 */
	private void createMagneto(Context context) {
		mMagneto = new Magnetometer(context);
		mMagneto.setId(ID_VIEW_MAGNETO);
		mMagneto.setOrientation(((UlysseGizmos) context).getDeviceOrientation());
		mMagneto.setOnClickListener(this);
		mMagneto.setViewDimensions(bigViewWidth, bigViewHeight, smallViewWidth, smallViewHeight);
		this.addView(mMagneto, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		System.gc();
	}

	/**
	 * Starts only the big tool's entry animation, after 300 ms. Its end creates the first missing
	 * tool, so this must run after initCompassView has built that tool.
	 */
	public void beginStartAnimations() {
		switch (currBigViewId) {
		case ID_VIEW_MAGNETO:
			animMagneto.setStartOffset(300);
			mMagneto.startAnimation(animMagneto);
			break;
		case ID_VIEW_SAT:
			animSAT.setStartOffset(300);
			mSAT.startAnimation(animSAT);
			break;
		case ID_VIEW_COMPASS:
			animHUD.setStartOffset(300);
			mCompass.startAnimation(animHUD);
			break;
		case ID_VIEW_LEVEL:
			animLevel.setStartOffset(300);
			mLevel.startAnimation(animLevel);
			break;
		}
	}

	/**
	 * Forwards the pause state to every tool and info view that exists.
	 */
	public void setPause(boolean value) {
		if (mCompass != null)
			mCompass.setPause(value);
		if (mCompassInfo != null)
			mCompassInfo.setPause(value);
		if (mMagneto != null)
			mMagneto.setPause(value);
		if (mSAT != null)
			mSAT.setPause(value);
		if (mSATinfo != null)
			mSATinfo.setPause(value);
		if (mLevel != null)
			mLevel.setPause(value);
	}

	/**
	 * A zero size, such as from an UNSPECIFIED spec, falls back to 320x480 units scaled by onePix.
	 * Portrait layout is chosen only when height exceeds width, so a square view lays out as
	 * landscape.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (measuredWidth == 0)
			measuredWidth = (int)(320.0f*onePix);
		if (measuredHeight == 0)
			measuredHeight = (int)(480.0f*onePix);

		if (measuredHeight > measuredWidth)
			layoutVertical = true;
		else
			layoutVertical = false;
		// Must come before updateMeasures, because the landscape info pane is measured from
		// getMeasuredWidth and getMeasuredHeight.
		setMeasuredDimension(measuredWidth, measuredHeight);
		
		updateMeasures(measuredWidth, measuredHeight);
	}

	/**
	 * Also called directly by onClick and onAnimationEnd, with the current measured size, after
	 * the set of tools or the big tool changes.
	 */
	private void updateMeasures(int measuredWidth, int measuredHeight) {

		if (layoutVertical)
			processVerticalMeasures(measuredWidth, measuredHeight);
		else
			processHorizontalMeasures(measuredWidth, measuredHeight);
	
	    // The context button is measured as a square of smallViewWidth on both axes, while its
	    // layout height is smallViewHeight.
	    mContextButton.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.EXACTLY),
	    		MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.EXACTLY));
		mHelpView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	/**
	 * The info view spans from the tool column to the right edge plus part of a small tool. For
	 * width 800, toolsWidth 337 and small width 90 it gets (int)(800-337+0.625*90) = 519. Below
	 * 500 pixels the factor is 0.725, so width 480 gives (int)(480-337+65.25) = 208.
	 */
	private void processHorizontalMeasures(int measuredWidth, int measuredHeight) {
		int toolsWidth = (int)(bigViewWidth*tools_ratio);
		double infoScale = 0.625;
		if (measuredWidth < 500)
			infoScale = 0.725;

		if (currBigViewId == ID_VIEW_COMPASS) {
			// The big compass is measured with 7 paddings of margin on each axis, the other big
			// tools with 2. Big views are measured EXACTLY and small ones AT_MOST.
			mCompass.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+7*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+7*padding, MeasureSpec.EXACTLY));
			// Only the width is fixed; the height may shrink to what the info view needs, up to
			// the full height.
			mCompassInfo.measure(MeasureSpec.makeMeasureSpec((int) (measuredWidth-toolsWidth+infoScale*smallViewWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
		} else if (mCompass != null) {
			mCompass.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
		
		if (currBigViewId == ID_VIEW_MAGNETO) {
			mMagneto.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+2*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+2*padding, MeasureSpec.EXACTLY));
		} else if (mMagneto != null) {
			mMagneto.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
		
		if (currBigViewId == ID_VIEW_SAT) {
			mSAT.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+2*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+2*padding, MeasureSpec.EXACTLY));
			// The satellite info height is capped half a padding short of the full height.
			mSATinfo.measure(MeasureSpec.makeMeasureSpec((int) (measuredWidth-toolsWidth+infoScale*smallViewWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measuredHeight-padding/2, MeasureSpec.AT_MOST));
		} else if (mSAT != null) {
			mSAT.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
		
		if (currBigViewId == ID_VIEW_LEVEL) {
			mLevel.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+2*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+2*padding, MeasureSpec.EXACTLY));
		} else if (mLevel != null) {
			mLevel.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}

		// Uses the measured size just set in onMeasure, and leaves the tool column plus half a
		// padding free on the left.
		if (mInfoPane != null) {
			// Measure the info pane.
			mInfoPane.measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth()-(padding/2+toolsWidth), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
		}
	}

	/**
	 * The satellite view, when big, is as wide as the screen. The info views share the top strip
	 * beside one small tool: width 480, padding 5 and small width 90 give 480-15-90 = 375.
	 */
	private void processVerticalMeasures(int measuredWidth, int measuredHeight) {
		// first we measure focused views
		if (currBigViewId == ID_VIEW_COMPASS) {
			mCompass.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+7*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+7*padding, MeasureSpec.EXACTLY));
			mCompassInfo.measure(MeasureSpec.makeMeasureSpec(measuredWidth-3*padding-smallViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(smallViewHeight-2*padding, MeasureSpec.EXACTLY));
		} else if (mCompass != null) {
			mCompass.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
		
		if (currBigViewId == ID_VIEW_MAGNETO) {
			mMagneto.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+2*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+2*padding, MeasureSpec.EXACTLY));
		} else if (mMagneto != null) {
			mMagneto.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
		
		if (currBigViewId == ID_VIEW_SAT) {
			mSAT.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+2*padding, MeasureSpec.EXACTLY));
			mSATinfo.measure(MeasureSpec.makeMeasureSpec(measuredWidth-3*padding-smallViewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(smallViewHeight-padding, MeasureSpec.AT_MOST));
		} else if (mSAT != null) {
			mSAT.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
		
		if (currBigViewId == ID_VIEW_LEVEL) {
			mLevel.measure(MeasureSpec.makeMeasureSpec(bigViewWidth+2*padding, MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(bigViewHeight+2*padding, MeasureSpec.EXACTLY));
		} else if (mLevel != null) {
			mLevel.measure(MeasureSpec.makeMeasureSpec(smallViewWidth, MeasureSpec.AT_MOST),
		    		MeasureSpec.makeMeasureSpec(smallViewHeight, MeasureSpec.AT_MOST));
		}
	}

	/**
	 * Keeps the value for getBearing and forwards it to the compass as true north, to the
	 * satellite view as its angle and to the magnetometer.
	 */
	public void setTrueBearing(float _bearing) {
		this.bearing = _bearing;
		if (mCompass != null)
			mCompass.setTrueNorth(_bearing);

		if (mSAT != null)
			mSAT.setAngle(_bearing);
		if (mMagneto != null)
			mMagneto.setTrueBearing(_bearing);
	}

	/**
	 * Only the compass uses declination; it is not stored here.
	 */
	public void setDeclination(float val) {
		if (mCompass != null)
			mCompass.setDeclination(val);
	}
	
	public float getBearing() { 
		return this.bearing; 
	}

	public float getPitch() {
		return this.pitch;
	}
	
	/**
	 * Pitch and roll are only stored for the getters and are not forwarded to any tool.
	 */
	public void setPitch(float pitch) {
		this.pitch = pitch;
	}
	
	public float getRoll() {
		return this.roll;
	}
	
	public void setRoll(float roll) {
		this.roll = roll;
	}

	/**
	 * Position the child views.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Ignores the given bounds and places children from the sizes measured in onMeasure, using
		// the layoutVertical choice made there.
		updateLayout();
	}

	private void updateLayout() {
		if (layoutVertical)
			processVerticalLayout();
		else
			processHorizontalLayout();
	}

	@SuppressWarnings("unused")
	private void processHorizontalLayout() {
		int py = getMeasuredHeight()/2;
		int px = getMeasuredWidth()/2;
		int top = 0;
		if (screenRatio > 1.5) {
			top = topOffset;
		}
		boolean tightSpace = true; // always tight space

		int toolsWidth = (int)(bigViewWidth*tools_ratio);
		int hOff = 0;
		// Info views are told the screen is tight below a 1.7 ratio, for example 480x800 at 1.667,
		// and not tight at 1.7 and above.
		if (screenRatio < 1.7) {
			if (mSATinfo != null)
				mSATinfo.tightScreen = true;
			if (mCompassInfo != null)
				mCompassInfo.tightScreen = true;
		} else {
			if (mSATinfo != null)
				mSATinfo.tightScreen = false;
			if (mCompassInfo != null)
				mCompassInfo.tightScreen = false;
		}
		
		// first placing views in focus
		if (currBigViewId == ID_VIEW_COMPASS) {
			// Centered on the column: toolsWidth 337 and a compass 250 wide (215+7*5) give left
			// 168-125 = 43 and right 293.
			mCompass.layout(toolsWidth/2-mCompass.getMeasuredWidth()/2, py-mCompass.getMeasuredHeight()/2,
                    toolsWidth/2+mCompass.getMeasuredWidth()/2, py+mCompass.getMeasuredHeight()/2);
			// In both styles the info view is right-aligned one padding from the edge and runs
			// from half a padding below the top to the bottom.
			if (visStyle == Preferences.VIS_STYLE_MIL)
				mCompassInfo.layout(getMeasuredWidth()-mCompassInfo.getMeasuredWidth()-padding, padding/2,
						getMeasuredWidth()-padding, getMeasuredHeight());				
			else
				mCompassInfo.layout(getMeasuredWidth()-mCompassInfo.getMeasuredWidth()-padding, padding/2,
						getMeasuredWidth()-padding, getMeasuredHeight());				
		} else if (mCompass != null) {
			// Top-left corner of the column.
			mCompass.layout(padding/2, padding,
                    padding/2+mCompass.getMeasuredWidth(), padding+mCompass.getMeasuredHeight());
		}
		
		// With tightSpace always true, only the centered branch runs and the info pane is never
		// made visible here.
		if (currBigViewId == ID_VIEW_MAGNETO) {
			if (tightSpace)
				mMagneto.layout(px-mMagneto.getMeasuredWidth()/2, py-mMagneto.getMeasuredHeight()/2,
						px+mMagneto.getMeasuredWidth()/2, py+mMagneto.getMeasuredHeight()/2);
			else
				mMagneto.layout(toolsWidth/2-mMagneto.getMeasuredWidth()/2, py-mMagneto.getMeasuredHeight()/2,
						toolsWidth/2+mMagneto.getMeasuredWidth()/2, py+mMagneto.getMeasuredHeight()/2);
			if (mInfoPane != null) {
				if (!tightSpace) {
					mInfoPane.setVisibility(View.VISIBLE);
					mInfoPane.layout(padding/2+toolsWidth, 0,
							getMeasuredWidth(), getMeasuredHeight());
				}
			}
		} else if (mMagneto != null) {
			// When the level is big it sits centered over the column, so the small magnetometer
			// moves to the bottom-right of the whole view instead of the column's corner.
			if (tightSpace && (currBigViewId == ID_VIEW_LEVEL)) {
				mMagneto.layout(getMeasuredWidth()-padding-mMagneto.getMeasuredWidth()-hOff, getMeasuredHeight()-mMagneto.getMeasuredHeight()-padding,
						getMeasuredWidth()-padding-hOff, getMeasuredHeight()-padding);
			} else {
				mMagneto.layout(toolsWidth-padding-mMagneto.getMeasuredWidth()-hOff, getMeasuredHeight()-mMagneto.getMeasuredHeight()-padding,
	            		toolsWidth-padding-hOff, getMeasuredHeight()-padding);
				// Circle values are relative to the satellite info view's origin and read its
				// getLeft and getTop before it is laid out further down, so they use its bounds
				// from the previous layout pass. Small sizes 90x120 give a radius of 67.5.
				if (screenRatio < 1.7) {
					if (mSATinfo != null) {
						mSATinfo.xCircle = mMagneto.getLeft()+mMagneto.getWidth()/2-mSATinfo.getLeft();
						mSATinfo.yCircle = mMagneto.getBottom()-(Math.min(smallViewWidth, smallViewHeight))/2.0f-mSATinfo.getTop();
						mSATinfo.radiusCircle = (float) (Math.min(smallViewWidth, smallViewHeight)*0.75);
					}
				}
			}
			// Tells the small magnetometer it is in landscape; portrait layout sets this to true.
			mMagneto.verticalLayout = false;
		}
		
		if (currBigViewId == ID_VIEW_SAT) {
			mSAT.layout(toolsWidth/2-mSAT.getMeasuredWidth()/2, py-mSAT.getMeasuredHeight()/2,
                    toolsWidth/2+mSAT.getMeasuredWidth()/2, py+mSAT.getMeasuredHeight()/2);
			if (visStyle == Preferences.VIS_STYLE_MIL)
				mSATinfo.layout(getMeasuredWidth()-mSATinfo.getMeasuredWidth()-padding, padding/2,
						getMeasuredWidth()-padding, getMeasuredHeight()-padding/2);
			else
				mSATinfo.layout(getMeasuredWidth()-mSATinfo.getMeasuredWidth()-padding, padding/2,
						getMeasuredWidth()-padding, getMeasuredHeight());
		} else if (mSAT != null) {
			// A small satellite view takes the top-left slot when the compass is big, the
			// top-right of the whole view when the level or magnetometer is big, and otherwise the
			// top-right of the column.
			if (currBigViewId == ID_VIEW_COMPASS) {
				mSAT.layout(padding/2, padding,
	                    padding/2+mSAT.getMeasuredWidth(), padding+mSAT.getMeasuredHeight());
			} else if (tightSpace && ((currBigViewId == ID_VIEW_LEVEL) || (currBigViewId == ID_VIEW_MAGNETO))) {
				  mSAT.layout(getMeasuredWidth()-padding-mSAT.getMeasuredWidth(), topOffset+padding,
	                    getMeasuredWidth()-padding, topOffset+padding+mSAT.getMeasuredHeight());
			} else {
				mSAT.layout(toolsWidth-padding-mSAT.getMeasuredWidth(), topOffset+padding,
	                    toolsWidth-padding, topOffset+padding+mSAT.getMeasuredHeight());
			}
		}
		
		if (currBigViewId == ID_VIEW_LEVEL) {
			if (tightSpace)
				mLevel.layout(px-mLevel.getMeasuredWidth()/2, py-mLevel.getMeasuredHeight()/2,
						px+mLevel.getMeasuredWidth()/2, py+mLevel.getMeasuredHeight()/2);
			else
				mLevel.layout(toolsWidth/2-mLevel.getMeasuredWidth()/2, py-mLevel.getMeasuredHeight()/2,
						toolsWidth/2+mLevel.getMeasuredWidth()/2, py+mLevel.getMeasuredHeight()/2);
			if (mInfoPane != null) {
				if (!tightSpace) {
					mInfoPane.setVisibility(View.VISIBLE);
					mInfoPane.layout(padding/2+toolsWidth, 0,
							getMeasuredWidth(), getMeasuredHeight());
				}
			}
		} else if (mLevel != null) {
			// A small level always takes the bottom-left corner.
			mLevel.layout(padding/2, getMeasuredHeight()-mLevel.getMeasuredHeight()-padding,
                    padding/2+mLevel.getMeasuredWidth(), getMeasuredHeight()-padding);
			mLevel.verticalLayout = false;
		}

		// The help view covers the whole area; it is laid out even while it is not attached.
		mHelpView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());		
		// The button goes to the right edge of the view when the level or magnetometer is
		// centered, otherwise to the column's right edge, and is vertically centered with height
		// smallViewHeight.
		if (tightSpace && ((currBigViewId == ID_VIEW_LEVEL) || (currBigViewId == ID_VIEW_MAGNETO))) {
			mContextButton.layout(getMeasuredWidth()-padding-mContextButton.getMeasuredWidth(), py-smallViewHeight/2,
		    		getMeasuredWidth()-padding, py+smallViewHeight/2);
		} else {
		    mContextButton.layout(toolsWidth-padding-mContextButton.getMeasuredWidth(), py-smallViewHeight/2,
		    		toolsWidth-padding, py+smallViewHeight/2);
		}
	}

	@SuppressWarnings("unused")
	private void processVerticalLayout() {
		int py = (getMeasuredHeight()-topOffset-adHeight)/2+topOffset;
		int px = getMeasuredWidth()/2;
		int top = 0;
		if (screenRatio > 1.5) {
			top = topOffset;
		}
		// first placing views in focus
		if (currBigViewId == ID_VIEW_COMPASS) {
			// Horizontal centering uses the integer left offset plus the full width, so an odd
			// leftover pixel lands on the right side.
			mCompass.layout((getMeasuredWidth()-mCompass.getMeasuredWidth())/2, py-mCompass.getMeasuredHeight()/2, 
					(getMeasuredWidth()-mCompass.getMeasuredWidth())/2 + mCompass.getMeasuredWidth(), 
					py+mCompass.getMeasuredHeight()/2);
			if (visStyle == Preferences.VIS_STYLE_MIL)
				mCompassInfo.layout(padding, padding/2,
						padding+mCompassInfo.getMeasuredWidth(), padding/2+mCompassInfo.getMeasuredHeight());				
			else
				mCompassInfo.layout(padding, padding/2,
						padding+mCompassInfo.getMeasuredWidth(), padding/2+mCompassInfo.getMeasuredHeight());								
		} else if (mCompass != null) {
			// Top-left, below topOffset.
			mCompass.layout(padding, topOffset+padding, 
					padding+mCompass.getMeasuredWidth(), topOffset+padding+mCompass.getMeasuredHeight());
		}
		
		if (currBigViewId == ID_VIEW_MAGNETO) {
			mMagneto.layout((getMeasuredWidth()-mMagneto.getMeasuredWidth())/2, py-mMagneto.getMeasuredHeight()/2, 
					(getMeasuredWidth()-mMagneto.getMeasuredWidth())/2  + mMagneto.getMeasuredWidth(), 
					py+mMagneto.getMeasuredHeight()/2);
		} else if (mMagneto != null) {
			// Bottom-right, above the reserved strip.
			mMagneto.layout(getMeasuredWidth()-padding-mMagneto.getMeasuredWidth(), 
					getMeasuredHeight()-mMagneto.getMeasuredHeight()-adHeight-padding,
            		getMeasuredWidth()-padding, getMeasuredHeight()-adHeight-padding);
			mMagneto.verticalLayout = true;
		}
		
		if (currBigViewId == ID_VIEW_SAT) {
			// The big satellite view spans the full width, matching its full-width measure.
			mSAT.layout(0, py-mSAT.getMeasuredHeight()/2,
                    getMeasuredWidth(), py+mSAT.getMeasuredHeight()/2);
			if (visStyle == Preferences.VIS_STYLE_MIL)
				mSATinfo.layout(getMeasuredWidth()-mSATinfo.getMeasuredWidth()-padding, padding/2,
						getMeasuredWidth()-padding, padding/2+mSATinfo.getMeasuredHeight());				
			else
				mSATinfo.layout(getMeasuredWidth()-mSATinfo.getMeasuredWidth()-padding, padding/2,
						getMeasuredWidth()-padding, padding/2+mSATinfo.getMeasuredHeight());								
		} else if (mSAT != null) {
			// Top-right, below topOffset.
			mSAT.layout(getMeasuredWidth()-padding-mSAT.getMeasuredWidth(), topOffset+padding, 
					getMeasuredWidth()-padding, topOffset+padding+mSAT.getMeasuredHeight());
		}
		
		if (currBigViewId == ID_VIEW_LEVEL) {
			mLevel.layout((getMeasuredWidth()-mLevel.getMeasuredWidth())/2, py-mLevel.getMeasuredHeight()/2, 
					(getMeasuredWidth()-mLevel.getMeasuredWidth())/2 + mLevel.getMeasuredWidth(), 
					py+mLevel.getMeasuredHeight()/2);
		} else if (mLevel != null) {
			// Bottom-left, above the reserved strip.
			mLevel.layout(padding, getMeasuredHeight()-mLevel.getMeasuredHeight()-adHeight-padding, 
					padding+mLevel.getMeasuredWidth(), getMeasuredHeight()-adHeight-padding);
			mLevel.verticalLayout = true;
		}

		mHelpView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
	    // Bottom center, smallViewWidth wide, centered on px.
	    mContextButton.layout(px-smallViewWidth/2, getMeasuredHeight()-smallViewHeight-adHeight-padding,
	    		px+smallViewWidth/2, getMeasuredHeight()-adHeight-padding);
	}

	/**
	 * Only the compass takes the histogram; nothing happens if it does not exist yet.
	 */
	void SetHistogram(Histogram _histogram) {
		if (mCompass != null)
			mCompass.SetHistogram(_histogram);
	}
	
    /**
     * Every call shares the single animHide instance, whose end is counted in onAnimationEnd.
     */
    private Animation hideView(View v) {
        v.startAnimation(animHide);
        return animHide;
    }
    
    /**
     * Starts the plain fade-in and makes the view visible. animShow has no listener, so this never
     * feeds the swap counter or the creation chain.
     */
    private Animation showView(View v) {
        if (v != null) {
            v.startAnimation(animShow);
        }
        v.setVisibility(View.VISIBLE);
        v.invalidate();
        
        return animShow;
    }

    /**
     * Same as showView but with the big-view fade-in instance.
     */
    private Animation showViewBig(View v) {
        if (v != null) {
            v.startAnimation(animShowBig);
        }
        v.setVisibility(View.VISIBLE);
        v.invalidate();
        
        return animShowBig;
    }

    /**
     * Picks the big fade for the tool equal to currBigViewId, so it must be called after
     * currBigViewId holds the new value.
     */
    private void showView(int viewId) {
		switch (viewId) {
		case ID_VIEW_MAGNETO:
			if (currBigViewId == ID_VIEW_MAGNETO) {
				showViewBig(mMagneto);
             } else {
            	 showView(mMagneto);
             }
			break;
		case ID_VIEW_SAT:
			if (currBigViewId == ID_VIEW_SAT) {
				showViewBig(mSAT);
             } else {
            	 showView(mSAT);
             }			
			break;
		case ID_VIEW_COMPASS:
			if (currBigViewId == ID_VIEW_COMPASS) {
				showViewBig(mCompass);
             } else {
            	 showView(mCompass);
             }			
			break;
		case ID_VIEW_LEVEL:
			if (currBigViewId == ID_VIEW_LEVEL) {
				showViewBig(mLevel);
             } else {
            	 showView(mLevel);
             }			
			break;
		}
    }
    
    /**
     * Only the satellite and compass tools have info views to reveal; the level and magnetometer
     * cases do nothing.
     */
    private void showInfoView(int viewId) {
		switch (viewId) {
		case ID_VIEW_SAT:
			mSATinfo.setVisibility(View.VISIBLE);
             break;
		case ID_VIEW_LEVEL:
			break;
		case ID_VIEW_COMPASS:
			mCompassInfo.setVisibility(View.VISIBLE);
			break;
		case ID_VIEW_MAGNETO:
			break;
		}
    }
    
	/**
	 * Cancels any running or filled animation first. Info views disappear at once while the tool
	 * itself fades with animHideBig, whose end is the second hide end that onAnimationEnd counts.
	 */
	private void hideBigView() {
		// hide the current big view together with its info views
		switch (currBigViewId) {
		case ID_VIEW_MAGNETO:			
	        mMagneto.clearAnimation();
    		mMagneto.startAnimation(animHideBig);
    		if (mInfoPane != null)
    			mInfoPane.setVisibility(View.INVISIBLE);
			break;
		case ID_VIEW_SAT:
			mSAT.clearAnimation();
			mSATinfo.setVisibility(View.INVISIBLE);
    		mSAT.startAnimation(animHideBig);
			break;
		case ID_VIEW_COMPASS:
			mCompass.clearAnimation();
			mCompassInfo.setVisibility(View.INVISIBLE);
    		mCompass.startAnimation(animHideBig);
			break;
		case ID_VIEW_LEVEL:
	        mLevel.clearAnimation();
	        mLevel.startAnimation(animHideBig);
    		if (mInfoPane != null)
    			mInfoPane.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	/**
	 * The first click builds any tools the start chain has not created yet. Clicking a small tool
	 * then fades it with animHide and the big one with animHideBig. When both ends have arrived,
	 * onAnimationEnd performs the swap. Clicking the big tool changes nothing beyond resetting the
	 * counter.
	 */
	public void onClick(View v) {
		// check if all tools Exists
		if (allToolsExists.getAndSet(true) == false) {
			// if not - create all ones
		    if (mCompass == null) {
				createCompass(mContext);
				mCompass.setSmallView();

				// Measure and layout are redone after each new tool, so each one is placed before
				// its entry animation starts.
				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();

				animHUD.setStartOffset(100);
				mCompass.startAnimation(animHUD);
				mCompass.setPause(false);
			}
		    
		    if (mMagneto == null) {
				createMagneto(mContext);
				mMagneto.setSmallView();

				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();

				animMagneto.setStartOffset(100);
				mMagneto.startAnimation(animMagneto);
				mMagneto.setPause(false);
		    }
		    
		    if (mSAT == null) {
				createSat(mContext);
				mSAT.setSmallView();

				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();

				animSAT.setStartOffset(100);
				mSAT.startAnimation(animSAT);
				mSAT.setPause(false);
		    }
		    
		    if (mLevel == null) {
				createLevel(mContext);
				mLevel.setSmallView();

				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();

				animLevel.setStartOffset(100);
				mLevel.startAnimation(animLevel);
				mLevel.setPause(false);
		    }

            // synchronize sensor preference activation with changed view list
		    onUpdatePreferences();
		}
        
	    // Resets the counter so that only the two hide ends started by this click count toward the
	    // swap.
	    hideCounter.set(0);
		if (v == mMagneto) {
			if (currBigViewId != ID_VIEW_MAGNETO) {
				// The current big tool is remembered so that it can be shrunk once both fades end.
				prevBigViewId = currBigViewId;
		        mMagneto.clearAnimation();
        		mMagneto.startAnimation(animHide);
       			hideBigView();
       			nextBigViewId = ID_VIEW_MAGNETO;
			}
		} else if (v == mSAT) {
			if (currBigViewId != ID_VIEW_SAT) {
				prevBigViewId = currBigViewId;
		        mSAT.clearAnimation();
        		mSAT.startAnimation(animHide);
       			hideBigView();
       			nextBigViewId = ID_VIEW_SAT;
			}
		} else if (v == mCompass) {
			if (currBigViewId != ID_VIEW_COMPASS) {
				prevBigViewId = currBigViewId;
		        mCompass.clearAnimation();
        		mCompass.startAnimation(animHide);
       			hideBigView();
       			nextBigViewId = ID_VIEW_COMPASS;
			}
		} else if (v == mLevel) {
			if (currBigViewId != ID_VIEW_LEVEL) {
				prevBigViewId = currBigViewId;
		        mLevel.clearAnimation();
        		mLevel.startAnimation(animHide);
       			hideBigView();
       			nextBigViewId = ID_VIEW_LEVEL;
			}
		}
	}
    /**
     * Switches the chosen tool to its small mode; an unknown id does nothing.
     */
    private void setSmallView(int viewId) {
		switch (viewId) {
		case ID_VIEW_MAGNETO:
   			mMagneto.setSmallView();
			break;
		case ID_VIEW_SAT:
   			mSAT.setSmallView();
			break;
		case ID_VIEW_COMPASS:
   			mCompass.setSmallView();
			break;
		case ID_VIEW_LEVEL:
   			mLevel.setSmallView();
			break;
		}
    }
    /**
     * Brings the new big tool to the front. In landscape the small tools are then brought above
     * it, since a centered big tool can overlap the column, and the context button is put on top
     * last. First-run help is queued if this tool has not shown it yet.
     */
    private void setBigView(int viewId) {
		switch (viewId) {
		case ID_VIEW_MAGNETO:
			mMagneto.setBigView();
			bringChildToFront(mMagneto);
			if (!layoutVertical) {
				if (mSAT != null)
					bringChildToFront(mSAT);
				if (mCompass != null)
					bringChildToFront(mCompass);
				if (mLevel != null)
					bringChildToFront(mLevel);
			}
			if (firstRunMagneto)
				prepareFirstRunHelp();
			if (mContextButton != null)
		    	bringChildToFront(mContextButton);
			break;
		case ID_VIEW_SAT:
			mSAT.setBigView();
			bringChildToFront(mSAT);
			bringChildToFront(mMagneto);
			if (!layoutVertical) {
				if (mCompass != null)
					bringChildToFront(mCompass);
				if (mLevel != null)
					bringChildToFront(mLevel);
			}
			if (firstRunSat)
				prepareFirstRunHelp();
			if (mContextButton != null)
		    	bringChildToFront(mContextButton);
			break;
		case ID_VIEW_COMPASS:
			mCompass.setBigView();
			bringChildToFront(mCompass);
			bringChildToFront(mMagneto);
			if (!layoutVertical) {
				if (mSAT != null)
					bringChildToFront(mSAT);
				if (mLevel != null)
					bringChildToFront(mLevel);
			}
			if (firstRunCompass)
				prepareFirstRunHelp();
			if (mContextButton != null)
		    	bringChildToFront(mContextButton);
			break;
		case ID_VIEW_LEVEL:
			mLevel.setBigView();
			bringChildToFront(mLevel);
			if (!layoutVertical) {
				if (mSAT != null)
					bringChildToFront(mSAT);
				if (mCompass != null)
					bringChildToFront(mCompass);
				if (mMagneto != null)
					bringChildToFront(mMagneto);
			}
			if (firstRunLevel)
				prepareFirstRunHelp();
			if (mContextButton != null)
		    	bringChildToFront(mContextButton);
			break;
		}
    }

	/**
	 * Handles three roles: counting hide ends for a swap, removing the help view after its
	 * fade-out, and, for any other end such as a start animation, creating the next missing tool.
	 */
	public void onAnimationEnd(Animation animation) {

		if ((animation == animHideBig) || (animation == animHide)) {
			// The first end, for example from the small tool, only raises the count to 1. The
			// second end, from the big tool, raises it to 2 and performs the swap.
			int value = hideCounter.addAndGet(1);
			if (value > 1) { // do the second call
				 // The id is switched first because setBigView, the measures and showView all read
				 // currBigViewId. Both tools stay hidden with no fill state until they are
				 // re-measured, laid out and faded back in.
				 clearAnimations();
				 currBigViewId = nextBigViewId;
				 setVisible(currBigViewId, View.INVISIBLE);
				 setVisible(prevBigViewId, View.INVISIBLE);
				 clearAnimations();
				 setSmallView(prevBigViewId);
				 setBigView(currBigViewId);

				 updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				 updateLayout();

				 showView(prevBigViewId);
		    	 showView(currBigViewId);
		    	 showInfoView(currBigViewId);

	    		 // save preferences
	    		 saveStatus();

	    		 if (currBigViewId == ID_VIEW_SAT) {
		    		 UlysseBinService serviceBinder = ((UlysseGizmos) mContext).serviceBinder;
	    		 } else if (prevBigViewId == ID_VIEW_SAT) {
		    		 UlysseBinService serviceBinder = ((UlysseGizmos) mContext).serviceBinder;
	    		 }
			}
		} else if (animation == animHideHelp) {
			// Runs only after the help fade-out has finished, so the overlay is not removed while
			// still fading.
			removeHelpView();
		} else {
			// Each branch creates one tool, in the order compass, magnetometer, satellite, level.
			// It then starts that tool's entry animation, whose end returns here and creates the
			// next one.
			if (mCompass == null) {
				createCompass(mContext);
				mCompass.setSmallView();
	
				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();
	
				animHUD.setStartOffset(100);
				mCompass.startAnimation(animHUD);
				mCompass.setPause(false);
				
			} else if (mMagneto == null) {
				createMagneto(mContext);
				mMagneto.setSmallView();
	
				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();
	
				animMagneto.setStartOffset(100);
				mMagneto.startAnimation(animMagneto);
				mMagneto.setPause(false);
			} else if (mSAT == null) {
				createSat(mContext);
				mSAT.setSmallView();
	
				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();
	
				animSAT.setStartOffset(100);
				mSAT.startAnimation(animSAT);
				mSAT.setPause(false);
			} else if (mLevel == null) {
				createLevel(mContext);
				mLevel.setSmallView();
	
				updateMeasures(getMeasuredWidth(), getMeasuredHeight());
				updateLayout();
	
				animLevel.setStartOffset(100);
				mLevel.startAnimation(animLevel);
				mLevel.setPause(false);
			} else { // all tools created
				// When every tool exists, the entry animations are detached from their listener
				// and from the views, so later ends no longer come back here. The creation pass in
				// onClick is also marked as done.
				allToolsExists.set(true);
	            // synchronize sensor preference activation with changed view list
		        onUpdatePreferences();
				// detach the start animations
				animHUD.setAnimationListener(null);
				animMagneto.setAnimationListener(null);
				animSAT.setAnimationListener(null);
				animLevel.setAnimationListener(null);
				mLevel.setAnimation(null);
				mSAT.setAnimation(null);
				mMagneto.setAnimation(null);
				mCompass.setAnimation(null);
				
				// on first run only the current big view gets help
				switch (currBigViewId) {
				case ID_VIEW_MAGNETO:
					if (firstRunMagneto)
						prepareFirstRunHelp();
					break;
				case ID_VIEW_SAT:
					if (firstRunSat)
						prepareFirstRunHelp();
					break;
				case ID_VIEW_COMPASS:
					if (firstRunCompass)
						prepareFirstRunHelp();
					break;
				case ID_VIEW_LEVEL:
					if (firstRunLevel)
						prepareFirstRunHelp();
					break;
				}
			}
		}
	}

	/**
	 * Resumes every tool, detaches the overlay and clears helpActive, which is the only place it
	 * is cleared, so a new help request is accepted after this.
	 */
	private void removeHelpView() {
		if (mCompass != null)
			mCompass.setPause(false);
		if (mCompassInfo != null)
			mCompassInfo.setPause(false);
		if (mMagneto != null)
			mMagneto.setPause(false);
		if (mSAT != null)
			mSAT.setPause(false);
		if (mSATinfo != null)
			mSATinfo.setPause(false);
		if (mLevel != null)
			mLevel.setPause(false);
		removeView(mHelpView);		
		helpActive.set(false);
	}

	/**
	 * Replaces any pending redraw request with one due after the given delay.
	 */
	private void postponedUpdate(long period) {
		Log.d(TAG, "postponedUpdate");
		mUpdateHandler.removeCallbacks(doPostponedUpdate);
		mUpdateHandler.postDelayed(doPostponedUpdate, period);
	}

    /**
     * Clears the fill-after state left by the hide animations, so later visibility changes and
     * fades start from the real state.
     */
    private void clearAnimations() {
	    if (mSAT != null)
	    	mSAT.clearAnimation();
	    if (mMagneto != null)
	    	mMagneto.clearAnimation();
	    if (mCompass != null)
	    	mCompass.clearAnimation();
	    if (mLevel != null)
	    	mLevel.clearAnimation();
    }
	/**
	 * Sets visibility on one tool by id; an unknown id, such as the initial prevBigViewId of 0,
	 * does nothing.
	 */
	private void setVisible(int viewId, int visibility) {
		switch (viewId) {
		case ID_VIEW_MAGNETO:
   			mMagneto.setVisibility(visibility);
			break;
		case ID_VIEW_SAT:
   			mSAT.setVisibility(visibility);
			break;
		case ID_VIEW_COMPASS:
   			mCompass.setVisibility(visibility);
			break;
		case ID_VIEW_LEVEL:
   			mLevel.setVisibility(visibility);
			break;
		}
	}

	/**
	 * Empty because only animation ends matter here.
	 */
	public void onAnimationRepeat(Animation animation) { }

	public void onAnimationStart(Animation animation) { }

	/**
	 * The magnetometer gets every value, while the compass info view gets only inclination and
	 * declination.
	 */
	public void setMagneticFieldParams(float normValue, float _declination,
			float _horizontal, float _inclination, float _normX, float _normY, float _normZ) {
		if (mMagneto != null)
			mMagneto.setMagneticFieldParams(normValue, _declination,
					_horizontal,_inclination, _normX, _normY, _normZ);
		if (mCompassInfo != null) {
			mCompassInfo.setMagneticParamters(_inclination, _declination);
		}
	}
	
    /**
     * Writes all five keys together with commit, which writes synchronously, so the saved big tool
     * and first-run flags always match the current fields.
     */
    private void saveStatus() {
		 SharedPreferences mySharedPreferences = mContext.getSharedPreferences(WORKING_PREF, Context.MODE_PRIVATE);
		 if (mySharedPreferences != null) {
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putInt(CURRENT_BIG_VIEW, currBigViewId);
			editor.putBoolean(FIRST_RUN_COMPASS, firstRunCompass);
			editor.putBoolean(FIRST_RUN_SAT, firstRunSat);
			editor.putBoolean(FIRST_RUN_LEVEL, firstRunLevel);
			editor.putBoolean(FIRST_RUN_MAGNETO, firstRunMagneto);
			editor.commit();
		 }
    }
    
    /**
     * Called after settings change and after the tools are created, so every tool re-reads the
     * style.
     */
    public void onUpdatePreferences() {
		updateVisualStyle();
    }

    /**
     * helpActive is cleared only in removeHelpView, once the fade-out has ended, so a second
     * request while help is on screen or fading out is ignored. The help page indices are
     * compass 0, satellites 1, magnetometer 2, level 3. The first-run flag for that tool is
     * cleared and saved before the view is added, so the automatic help runs once per tool.
     */
    public void showHelp() {
    	// configure mHelpView similar to current big view and notify it
    	// for automatic dismiss
    	// return early if one help is active
    	if (helpActive.compareAndSet(false, true) == false)
       		return;

    	// Chooses the help page for the current big tool. An id outside the four cases leaves the
    	// help page and the flags unchanged.
    	switch (getCurrActiveViewID()) {
    	case ID_VIEW_MAGNETO:
    		mHelpView.setHelp(HelpView.HELP_MAGNETO);
    		firstRunMagneto = false;
    		break;
    	case ID_VIEW_SAT:
    		mHelpView.setHelp(HelpView.HELP_SAT);
    		firstRunSat = false;
    		break;
    	case ID_VIEW_COMPASS:
    		mHelpView.setHelp(HelpView.HELP_COMPASS);
    		firstRunCompass = false;
    		break;
    	case ID_VIEW_LEVEL:
			mHelpView.setHelp(HelpView.HELP_LEVEL);
    		firstRunLevel = false;
    		break;
    	}

    	saveStatus();

    	// The overlay is added at full size, and all tools are paused while it is shown.
    	this.addView(mHelpView, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if (mCompass != null)
			mCompass.setPause(true);
		if (mCompassInfo != null)
			mCompassInfo.setPause(true);
		if (mMagneto != null)
			mMagneto.setPause(true);
		if (mSAT != null)
			mSAT.setPause(true);
		if (mSATinfo != null)
			mSATinfo.setPause(true);
		if (mLevel != null)
			mLevel.setPause(true);
    	mHelpView.startAnimation(animShowHelp);
    	// it is our responsibility to dismiss help view - in case if user do nothing
        animHideHelp.setAnimationListener(this);
        // Starts the help view's own animation object, if it has one.
        if (mHelpView.ad != null)
        	mHelpView.ad.start();
        bringChildToFront(mHelpView);
        
        // Any earlier dismiss timer is cancelled. With keepPressed set, polling every 200 ms
        // defers hiding until the help view clears the flag. With it clear, as on the first-run
        // path, the help hides after 13 seconds.
        mHelpHandler.removeCallbacks(doHelpHide);
        if (mHelpView.keepPressed)
        	mHelpHandler.postDelayed(doHelpHide, 200);
        else
        	mHelpHandler.postDelayed(doHelpHide, 13000);
    }

    /**
     * Cancels the pending auto-dismiss, then fades out. The fade end reaches onAnimationEnd, which
     * calls removeHelpView.
     */
    public void hideHelpView() {
    	mHelpHandler.removeCallbacks(doHelpHide);
    	mHelpView.clearAnimation();
    	mHelpView.startAnimation(animHideHelp);
    }
    /**
     * Each call posts another delayed request, but extra ones that arrive while help is active are
     * ignored by the helpActive check in showHelp.
     */
    private void prepareFirstRunHelp() {
        // post delayed handler to start help screen
    	mFirstHelpHandler.postDelayed(doFirstHelp, 1000);
    }
    
    /**
     * Reads the style as a string, defaulting to "0", and parses it as an integer, so a
     * non-numeric value throws NumberFormatException. The military style removes the background,
     * and every other style sets the compass background before the tools re-read their settings.
     */
    public void updateVisualStyle() {
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			String val = mySharedPreferences.getString("PREF_VIS_STYLE", "0");
			visStyle = Integer.parseInt(val);
			if (visStyle == Preferences.VIS_STYLE_MIL)
				setBackgroundResource(0);
			else
				setBackgroundResource(R.drawable.compass_background);
		}
		if (mCompass != null)
			mCompass.onUpdatePreferences();
		if (mCompassInfo != null)
			mCompassInfo.onUpdatePreferences();
		if (mMagneto != null)
			mMagneto.onUpdatePreferences();
		if (mSAT != null)
			mSAT.onUpdatePreferences();
		if (mSATinfo != null)
			mSATinfo.onUpdatePreferences();
		if (mLevel != null)
			mLevel.onUpdatePreferences();
    }

    /**
     * Returns the shared static object itself, which later fixes update in place.
     */
    public Location getLastLocation() {
    	return mLocation;
    }

    /**
     * After the placeholder, a new fix is taken only if it has a nonzero accuracy. It wins when
     * the stored fix has no accuracy or is no more precise, or when it lies farther away than its
     * own accuracy. With a stored accuracy of 30 m and a new one of 50 m, a new fix 80 m away is
     * taken and one 20 m away is not.
     */
    private void setBestLocation(Location newLoc) {
    	
    	if (mLocation.getProvider() == "none") {
			mLocation.set(newLoc);
			acceptNextAddress = true;
        } else if (newLoc.hasAccuracy() && (newLoc.getAccuracy() != 0.0f)) {
            if (!mLocation.hasAccuracy()) {
    			mLocation.set(newLoc);
    			acceptNextAddress = true;
            } else {
                double newAcc = newLoc.getAccuracy();
                if (mLocation.getAccuracy() >= newAcc) {
        			mLocation.set(newLoc);
        			acceptNextAddress = true;
                } else if (mLocation.distanceTo(newLoc) > newAcc) {
        			mLocation.set(newLoc);
        			acceptNextAddress = true;
                }
            }
        }
    }

    /**
     * External fixes are taken only before any fix exists, or when the satellite view exists and
     * reports its satellite fix as not active. While it is active, satellite fixes from
     * onNewGpsLocation are the only ones stored.
     */
    public void setLocation(Location loc) {
    	// if sensor initial location is set, we will not accept location from network
    	if (((mSAT != null) && !mSAT.isGpsActive()) || (mLocation.getProvider().equals("none"))) {
    		mLocation.set(loc);
			if (mCompassInfo != null)
				mCompassInfo.setLocation(mLocation);
			if (mCompass != null)
				mCompass.setLocation(mLocation);
    	}
    }

    /**
     * Addresses from this path are used only while the stored fix is the placeholder or comes from
     * the network provider. This keeps them from overwriting the address of a satellite fix.
     */
    public void setLocationAddress(String address) {
    	if (mLocation.getProvider().equals("none") || mLocation.getProvider().equals("network"))
    		acceptAddress(address);
    }

    /**
     * Buffer for a waypoint received before the compass exists; created on first use.
     */
    private Waypoint mWaypoint;
    public void setWaypoint(Waypoint wp) {
    	if (mCompass != null)
    		mCompass.setWaypoint(wp);
    	else {
    		if (mWaypoint == null)
    			mWaypoint = new Waypoint();
    		
    		// Copies the values with set(), then flags createCompass to apply them once the
    		// compass is built.
    		mWaypoint.set(wp);
    		updateCompassWaypoint = true;
    	}
    }

	/**
	 * Only fixes with accuracy under 45 m that GPSView.isValidSpeed accepts, and with speed over
	 * 2.8 m/s, count as moving. Three such fixes take the counter 0, 1, 2, 3 and switch car mode
	 * on. The distance is measured against the previous stored fix, so it must be taken before the
	 * fix is overwritten.
	 */
	public void onNewGpsLocation(Location loc) {		
    	if (loc.hasAccuracy() && loc.getAccuracy() < 45) {
            float speed = loc.getSpeed();
            float distance = mLocation.distanceTo(loc);
        	if (GPSView.isValidSpeed(loc, mLocation, speed, distance) && (speed > 2.8f)) {
				if (movingCounts < moveingCountMax)
					movingCounts++;
				if (movingCounts >= moveingCountMax) {
					if (!carMode) {
						carMode = true;
    					// if we not in car mode now - we will turn it on
    					setCarMode(carMode);
					}
				}
        	}
		}
		// we accept new location always
    	mLocation.set(loc);
		// Every satellite fix replaces the stored location, whatever its accuracy, and is pushed
		// to the compass and its info view.
		if (mCompassInfo != null)
			mCompassInfo.setLocation(mLocation);
		if (mCompass != null)
			mCompass.setLocation(mLocation);
	}

	/**
	 * Addresses from the satellite path are always accepted.
	 */
	public void onNewGpsLocationAddress(String address) {
		acceptAddress(address);
	}

	public String getLastLocationAddress() {
		return mLocationAddress;
	}
	
	/**
	 * Stores the address for getLastLocationAddress, forwards it to the compass and its info view,
	 * and clears acceptNextAddress.
	 */
	private void acceptAddress(String address) {
		mLocationAddress = address;
		if (mCompass != null)
			mCompass.setLocationAddress(address);
		if (mCompassInfo != null)
			mCompassInfo.setLocationAddress(address);
		acceptNextAddress = false;
	}

	/**
	 * Called once per second. When the stored speed is 1 m/s or less it counts down toward leaving
	 * car mode.
	 */
	public void oneSecUpdate() {
		if (mCompassInfo != null)
			mCompassInfo.oneSecUpdate();
		if (mSAT != null) {
			mSAT.oneSecUpdate();
		}
		if (mLocation.getSpeed() <= 1.0f) {
			decMovingCounter();
		}
	}

	/**
	 * Counts down only in car mode, so fast fixes collected while car mode is off stay counted.
	 * From 3 it takes four slow seconds (2, 1, 0, -1) to go below zero. At that point car mode
	 * turns off, unless the satellite view is in speed view, which resets the count to 1 and keeps
	 * car mode on.
	 */
	private void decMovingCounter() {
		if (carMode == true)
			if (--movingCounts < 0) {
				// check the speed mode - if in SpeedView - this is moving
	    		if (mSAT.isSpeedView()) { // if in speed view - clear count but stay awake
					movingCounts = 1;
	    		} else {
    				carMode = false;
    				setCarMode(carMode);
    				movingCounts = 0;
	    		}
    		}
	}

	/**
	 * Forwards car mode to every tool and info view that exists.
	 */
	public void setCarMode(boolean val) {
		if (mCompass != null)
			mCompass.setCarMode(val);
		if (mCompassInfo != null)
			mCompassInfo.setCarMode(val);
		if (mMagneto != null)
			mMagneto.setCarMode(val);
		if (mSAT != null)
			mSAT.setCarMode(val);
		if (mSATinfo != null)
			mSATinfo.setCarMode(val);
		if (mLevel != null)
			mLevel.setCarMode(val);
	}

	/**
	 * Reports false until the satellite view has been created.
	 */
	public boolean isSpeedView() {
		return (mSAT != null)? mSAT.isSpeedView() : false;
	}

	@Override
	public boolean onContextEvent(int id) {
		return false;
	}

	@Override
	public boolean onContextEventFailed(int eventID) {
		return false;
	}

	/**
	 * Stores the orientation and forwards it to the existing views. Tools created later take
	 * theirs from the hosting activity in createLevel and createMagneto, not from this field.
	 */
	public void setDeviceOrientation(int orientation) {
		this.deviceOrientation = orientation;
		if (mCompass != null)
			mCompass.setDeviceOrientation(deviceOrientation);
		if (mCompassInfo != null)
			mCompassInfo.setDeviceOrientation(deviceOrientation);
		if (mMagneto != null)
			mMagneto.setDeviceOrientation(deviceOrientation);
		if (mSAT != null)
			mSAT.setDeviceOrientation(deviceOrientation);
		if (mSATinfo != null)
			mSATinfo.setDeviceOrientation(deviceOrientation);
		if (mLevel != null)
			mLevel.setDeviceOrientation(deviceOrientation);
	}

	/**
	 * Only the compass takes the accuracy level; nothing happens if it does not exist yet.
	 */
	public void setAccuracy(int newAccruracy) {
		if (mCompass != null)
			mCompass.setAccuracy(newAccruracy);
	}
}
