/*
 * Draws the location overlay on a Google Maps MapView and handles touch on it. It shows the
 * reported position mark, an optional own-position mark and a destination mark, a straight path to
 * the destination, an info panel across the top, a location balloon and a bearing indicator. A tap
 * on a mark selects it as the active point. A long press on empty map places the destination
 * there. Dragging the destination mark moves it while a magnifier visor shows a copy of the map.
 * Reported fixes arrive through setReportedLocation, which throttles reverse geocoding by speed;
 * AddressDetector answers through onAddressFound, which fills the address strings shown in the
 * balloon.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class allows to draw gps points on the map
 */
public class UlysseMapOverlay extends Overlay implements AddressDetector.OnAddressFoundListener {
	/**
	 * Request codes passed to AddressDetector.findLocationAddress and received back as nMsg in
	 * onAddressFound, where they choose which address string is updated.
	 */
	public static final int ADDRESS_WAYPOINT = 0;
	public static final int ADDRESS_REPORTED_LOCATION = 1;
	public static final int ADDRESS_MY_LOCATION = 2;
	
	/**
	 * These fields are static, so all instances of the overlay share the drag and visor animation
	 * state. draw computes animation progress as elapsed time divided by animDuration, so 100 ms
	 * after animStart gives 0.5. doVisorZoom reposts itself every animPeriod, which gives about
	 * four redraws in one 200 ms animation.
	 */
	private static boolean dragMyPosition = false;
	private static Point ptDragDelta = new Point();
	private static boolean isGrow = false;
	private static boolean isShrink = false;
	private static long animStart = 0L;
	private static long animDuration = 200L;
	private static long animPeriod = 50L;

	
	/**
	 * Values held in currentPointId and persisted under PREF_MAP_ACTIVE_POINT. ID_NONE is set when
	 * a touch lands on empty map.
	 */
	public static final int ID_DESTINATION = -1;
	public static final int ID_CURR_LOCATION = 0;
	public static final int ID_NONE = -2;

	private static final String TAG = "UlysseMapOverlay";

	private final int mRadius = 5;

	/**
	 * Intervals in milliseconds that setReportedLocation uses to throttle geocoding. Below 1 m/s
	 * every fix is looked up. From 1 to 4 m/s a lookup happens at most every slowLocationPeriod
	 * (30 s). At 4 m/s and above, at most every fastLocationPeriod (5 min).
	 */
	static final long fastLocationPeriod = 5 * 60 * 1000; // 5 min
	static final long slowLocationPeriod = 30 * 1000; // 30 sec

	/**
	 * Mark size in pixels, replaced in initialise by R.dimen.map_mark_size. It also sizes the
	 * redraw square in redrawMark and feeds the accuracy computed from the zoom level.
	 */
	protected int myMarkSize = 18;

	private Waypoint mWaypoint;

	private BearingDisplay mBearing = null;

	/** Tmp point */
	Point repPoint = new Point();

	/** Coef for finger touch */
	private float pointerSensitivity = 2.f;

	private int mMode = 2;

	/**
	 * offscreenDraw is true while onTouchEvent renders the map into mapBuffer, and draw skips the
	 * overlay then. This keeps the visor's copy free of marks. mapBuffer is allocated lazily in
	 * draw.
	 */
	private boolean offscreenDraw;
	private Bitmap mapBuffer = null;
	private boolean offscreenFormatDefined = false;

	/**
	 * Defaults until setSize is called. They size mapBuffer and the info panel width, and height
	 * greater than width is passed on as the portrait flag.
	 */
	private int displayWidth = 320;
	private int displayHeight = 480;

	private int visorSize = 60;
	private MapVisor visor = null;
	private MapInfoDisplay infoDisplay = null;
	protected String strLongitude = "";
	protected String strLatitude = "";
	protected String strLookingForAddress;
	protected String strGeocoderFailed = "";

	protected String strEnterCarMode = "";
	protected String strLeaveCarMode = "";

	private LocationBalloon infoBalloon = null;

	private AddressDetector addressDetector = null;

	private boolean isWaypointSet = true;

	LocationMark mWaypointMark = null; // current waypoint

	private String waypointAddress = "";

	LocationMark mMyLocationMark = null; // my location
	/**
	 * While freeMyLocation is false, every reported fix also overwrites mMyLocationMark and the
	 * info display's own position.
	 */
	private boolean freeMyLocation = false;
	private String myLocationAddress = "";

	long lastLocationTime = 0;
	/**
	 * Both times use the same clock as Location.getTime, in ms. Because they start at 0, the first
	 * moving fix always triggers a lookup.
	 */
	long nextSlowLocationTime = 0; // when is next slow location request
	long nextFastLocationTime = 0; // when is next fast location request
	float moveDetectionSpeed = 10;

	LocationMark mReportedMark = null; // location reported by GPS or network

	private String reportedAddress = "";
	private String reportedCarAddress = "";

	private Paint mPathPaint;
	/**
	 * Hit-test list for onTouchEvent. The constructor adds the reported mark and then the waypoint
	 * mark.
	 */
	private ArrayList<LocationMark> marks = new ArrayList<LocationMark>(10);
	private MapPath mPathToWaypoint = new MapPath();
	private MapBearing mPointBearing = new MapBearing(24, 6);

	private Context mContext;

	MapView myMapView;

	/**
	 * Scratch objects reused to avoid allocation during drawing. rcWork is shared by redrawMark,
	 * redrawInfo and draw.
	 */
	Rect rcWork = new Rect();
	Rect rcWork2 = new Rect();
	Point ptWork = new Point();
	
	/**
	 * doVisorZoom invalidates the whole map every animPeriod while a visor animation runs. draw
	 * clears isGrow and isShrink when progress reaches 1 and removes this callback, which ends the
	 * chain.
	 */
	private Handler mVisorHandler = new Handler();
	private Runnable doVisorZoom = new Runnable() {
    	
        public synchronized void run() {
        	myMapView.invalidate();
        	if (isGrow || isShrink)
        		mVisorHandler.postDelayed(this, animPeriod);
        	else
        		mVisorHandler.removeCallbacks(this);

        	Log.d(TAG, "doVisorZoom");
        }
    };

	private ViewConfiguration viewConfig = null;	
	private long longClickDuration = ViewConfiguration.getLongPressTimeout();
    private Handler mLongClickHandler = new Handler();
    /**
     * Posted by ACTION_DOWN when no mark is hit. ACTION_UP cancels it, and so does movement beyond
     * the touch slop. When it fires after the long-press timeout, it places the destination at the
     * touched point, starts geocoding, selects the destination, persists it and centers the map on
     * it.
     */
    private Runnable doLongClick = new Runnable() {
    	private final String TAG1 = "UlysseMapOverlay";
    	
        public void run() {
        	// Clearing touchMark makes the ACTION_UP that follows not treat the press as a tap on
        	// a mark.
        	touchMark = null;
            myMapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);            

            // GeoPoint holds microdegrees, so dividing by 1E6 gives degrees: 48856613 becomes
            // 48.856613.
            mWaypointMark.setLatitude(touchGeopoint.getLatitudeE6() / 1E6);
            mWaypointMark.setLongitude(touchGeopoint.getLongitudeE6() / 1E6);
            mWaypointMark.setAccuracy(touchAccuracy);
        	mWaypointMark.setTime(System.currentTimeMillis());
        	mWaypointMark.setProvider("ulysse");
        	mWaypointMark.showArrow(false);
            mWaypointMark.active = true;
            if (infoDisplay != null)
            	infoDisplay.setTargetLocation(mWaypointMark);
            if (infoBalloon != null) {
         		infoBalloon.setText(strLookingForAddress);
                infoBalloon.set(mWaypointMark);
            }
            updateWaypointAddress();
            setActivePoint(ID_DESTINATION);
        	saveDestinationPoint();
        	
        	myMapView.getController().animateTo(touchGeopoint);
        	
            mLongClickHandler.removeCallbacks(this);
            Log.d(TAG1, "doLongClick");
        }
    };

	
	
	/**
	 * touchPoint is the down position, and later moves are compared against it for the slop test.
	 * touchGeopoint and touchAccuracy are captured at down for doLongClick and setHere.
	 */
	private long touchBegin = 0;
	private Point touchPoint = new Point();
	private Point lastTouchPoint = new Point();
	private Point touchCenter = new Point();
    private GeoPoint touchGeopoint;
    private float touchAccuracy;
    /**
     * Replaced at each ACTION_DOWN by the view's scaled touch slop.
     */
    private int longPressDelta = 15;
   
	private LocationMark touchMark = null; // pressed point during touch event
	
	/**
	 * While a finger is down, setReportedLocation does not recenter the map.
	 */
	private boolean inTouch = false;
	
	/**
	 * Current active location - last location (0) or waypoint (-1).
	 */

	private int currentPointId = ID_CURR_LOCATION;
	/**
	 * The mark the balloon shows and moveToCurrentPoint centers on, or null when none is selected.
	 */
	private LocationMark currentMark = null;

	private boolean carMode = false;

	/**
	 * initialise creates the marks, so it must run before the mark colors are set below.
	 */
	public UlysseMapOverlay(Context context) {
		super();
		
		mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		initialise(context);
		
		mReportedMark.setAreaColor(Color.argb(15, 128, 0, 255));
		mReportedMark.setAreaFrameColor(Color.argb(20, 128, 0, 255));
		
		// do LocationMark generation
		mReportedMark.generate(Color.argb(64, 51, 136, 255),
				Color.argb(64, 179, 209, 255),

				Color.argb(64, 0, 0, 0),

				Color.argb(255, 204, 41, 41),
				Color.argb(255, 255, 0, 0));

		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeWidth(6.f);
		mPathPaint.setColor(Color.RED);

		mPathToWaypoint.setEffect(3);

		// Hit-testing iterates in this order and does not stop at the first hit, so the waypoint
		// wins when both marks are under the finger.
		marks.add(mReportedMark);
		marks.add(mWaypointMark);
	}

	/**
	 * Copies the waypoint into its mark. An active waypoint becomes the info display target and
	 * gets a new address lookup, while an inactive one clears the target. infoDisplay is
	 * dereferenced, so this must run while infoDisplay is set.
	 */
	void setWaypoint(Waypoint wp) {
		Log.d(TAG, "set Waypoint");
		mWaypoint = wp;
		mWaypointMark.set(wp.location);
		mWaypointMark.setTime(wp.creationTime.getTime());
		mWaypointMark.active = mWaypoint.active;
		mWaypointMark.showArrow(false);
		if (mWaypoint.active) {
			infoDisplay.setTargetLocation(wp.location);
			updateWaypointAddress();
			if (currentPointId == ID_DESTINATION && infoBalloon != null)
				infoBalloon.set(mWaypointMark);
		}
		else {
			infoDisplay.resetTarget();
		}
	}
	
    private void updateWaypointAddress() {
       	if (addressDetector != null) {
     		// The placeholder text is shown until onAddressFound with ADDRESS_WAYPOINT replaces
     		// it.
     		waypointAddress = strLookingForAddress;
     		addressDetector.findLocationAddress(mWaypointMark, ADDRESS_WAYPOINT);
       	}
    }
	
	public String getWaypointAddress() {
		return waypointAddress;
	}

	public Waypoint getWaypoint() {
		return mWaypoint;
	}
	
	public Location getWaypointLocation() {
		return mWaypointMark;
	}
	
	public void clearWaypoint() {
		// Only the in-memory flags change here. The stored preference is rewritten only by
		// saveDestinationPoint.
		mWaypoint.active = false;
		mWaypointMark.active = false;
		infoDisplay.resetTarget();
		redrawInfo(myMapView);
	}

	/**
	 * Set the current coordinates for my point
	 * 
	 * @param location
	 *            coordinated for view position
	 */

	public void setMyLocation(Location location) {
		mMyLocationMark.set(location);
		mMyLocationMark.showArrow(true);
		infoDisplay.setMyLocation(location);
		Log.d(TAG, "set MyLocation");
	}

	public Location getMyLocation() {
		return mMyLocationMark;
	}

	/**
	 * Set the current coordinates in GPS mode
	 * 
	 * @param location
	 *            coordinates received from GPS
	 */

	public void setReportedLocation(Location location) {
		Log.d(TAG, "set Reported Location");
		mReportedMark.set(location);
		mReportedMark.showArrow(true);

		// A user-placed own position is left alone while freeMyLocation is true.
		if (!freeMyLocation) {
			mMyLocationMark.set(location);
			infoDisplay.setMyLocation(location);
		}

		if (addressDetector != null) {
			long t = location.getTime();
			float speed = location.getSpeed();

			// Worked example: at 2 m/s and t=1000 with nextSlowLocationTime at 0, a lookup starts
			// and the next is allowed after 31000. Fixes before then are skipped. At 10 m/s the
			// gap becomes 300000 ms. Each lookup resets reportedAddress to the placeholder first.
			if (speed < 1.0f) {
				reportedAddress = strLookingForAddress;
				addressDetector.findLocationAddress(location, ADDRESS_REPORTED_LOCATION);
			} else if (speed < 4.0f && t > nextSlowLocationTime) {
				nextSlowLocationTime = t + slowLocationPeriod;
				reportedAddress = strLookingForAddress;
				addressDetector.findLocationAddress(location, ADDRESS_REPORTED_LOCATION);
			} else if (t > nextFastLocationTime) {
				nextFastLocationTime = t + fastLocationPeriod;
				reportedAddress = strLookingForAddress;
				addressDetector.findLocationAddress(location, ADDRESS_REPORTED_LOCATION);
			}
		}

		if (currentPointId == ID_CURR_LOCATION && infoBalloon != null)
			infoBalloon.set(location);

		// The map follows the fix only when the reported mark is the selected point and no touch
		// is in progress.
		if (currentMark == mReportedMark && currentPointId == ID_CURR_LOCATION && !inTouch)
			moveTo(location);
	}

	public String getReportedAddress() {
		return reportedAddress;
	}

	public Location getReportedLocation() {
		return mReportedMark;
	}
		
	/**
	 * Builds the address detector, loads strings, and creates the three marks, the balloon, the
	 * visor, the info panel and the bearing display. With the 320x480 defaults, the info panel is
	 * told it is portrait.
	 */
	public void initialise(Context context) {
		addressDetector = new AddressDetector(context);
		addressDetector.setOnAddressFoundListener(this);

		Resources r = context.getResources();

		myMarkSize = r.getDimensionPixelSize(R.dimen.map_mark_size);

		strLookingForAddress = r.getString(R.string.looking_for_address);
		strLongitude = r.getString(R.string.info_longitude);
		strLatitude = r.getString(R.string.info_latitude);
		strGeocoderFailed = r.getString(R.string.geocoder_failed);
		strEnterCarMode = r.getString(R.string.enter_car_mode);
		strLeaveCarMode = r.getString(R.string.leave_car_mode);

		waypointAddress = strLookingForAddress;
		myLocationAddress = strLookingForAddress;
		reportedAddress = strLookingForAddress;

		mWaypointMark = new LocationMark(context, myMarkSize, R.drawable.checker, Color.RED,
				Color.argb(255, 255, 255, 255),
				Color.argb(192, 0, 0, 0),

				Color.argb(255, 204, 41, 41),
				Color.argb(255, 255, 0, 0));
		mMyLocationMark = new LocationMark(context, myMarkSize, 0);
		mReportedMark = new LocationMark(context, myMarkSize, 0);
		mReportedMark.active = true;

		mContext = context;
		infoBalloon = new LocationBalloon(context, mWaypointMark);

		visor = new MapVisor(visorSize);
		infoDisplay = new MapInfoDisplay(context);
		infoDisplay.setSize(displayWidth, displayHeight > displayWidth);

        mBearing = new BearingDisplay(context);

    	viewConfig = ViewConfiguration.get(context);
	}
	
	public void setVisorSize(int size)
	{
		visorSize = size;
		// The visor is rebuilt, because its size is fixed at construction.
		visor = new MapVisor(visorSize);
	}
	
	public void setSize(int width, int height)
	{
		displayWidth = width;
		displayHeight = height;
		infoDisplay.setSize(displayWidth, displayHeight>displayWidth);
	}
	
	public void setMode(int newMode)
	{
		mMode = newMode;
	}
	
	/**
	 * Invalidates a square twice myMarkSize on each side of the mark. With size 18 at (100,200) it
	 * covers (64,164) to (136,236).
	 */
	public void redrawMark(MapView mapView, LocationMark mark) {
		Projection projection = mapView.getProjection();
        ptWork = mark.getScreenPos(projection);
        rcWork.set(ptWork.x - myMarkSize*2, ptWork.y - myMarkSize*2, ptWork.x + myMarkSize*2, ptWork.y + myMarkSize*2);
        mapView.invalidate(rcWork);
	}
	
	public void redrawInfo(MapView mapView) {
		rcWork.set(0, 0, displayWidth, infoDisplay.getHeight());
		mapView.invalidate(rcWork);
	}
	
	
	/**
	 * Override the draw function
	 * 
	 * @param canvas
	 *            canvas for drawing
	 * @param mapView
	 *            current map view
	 * @param shadow
	 *            flag for shadow drawing
	 */

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    
	    // Allocated on first draw, in the drawing cache's bitmap config when one exists and
	    // otherwise ARGB_8888. On failure mapBuffer stays null, so the next draw retries and no
	    // visor is drawn until it succeeds.
	    if (mapBuffer == null)
	    	try { 
			    Bitmap drawBuffer = myMapView.getDrawingCache();
			    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			    if (drawBuffer == null) {
			    	Log.d(TAG, "offscreen format not defined, using default.");
			    }
			    else {
			    	Log.d(TAG, "offscreen format defined.");
			    	conf = drawBuffer.getConfig();
			    }
			     
		    	mapBuffer = Bitmap.createBitmap(displayWidth, displayHeight, conf);
		    	myMapView.setDrawingCacheEnabled(false);
	    	}
	    	catch (Exception e) {
	    		Log.e(TAG, "buffer allocation error");
	    	}
		
	    
		// Nothing is drawn in the shadow pass or while rendering into mapBuffer. The order is
		// path, marks, balloon, info panel, visor, then bearing, so later items cover earlier
		// ones.
		if (!shadow && !offscreenDraw) {

			Projection projection = mapView.getProjection();

			if (mWaypointMark.isActive()) {
				// The path starts at the own-position mark when active, otherwise at the reported
				// mark.
				Point ptBegin;
				if (mMyLocationMark.isActive())
					ptBegin = mMyLocationMark.getScreenPos(projection);
				else
					ptBegin = mReportedMark.getScreenPos(projection);
				Point ptEnd = mWaypointMark.getScreenPos(projection);
				
				mPathToWaypoint.reset();
				mPathToWaypoint.addPoint(ptBegin);
				mPathToWaypoint.addPoint(ptEnd);
				mPathToWaypoint.draw(canvas, mPathPaint);
			}
			
			mReportedMark.draw(canvas, projection);

			if (mMyLocationMark.isActive())
				mMyLocationMark.draw(canvas, projection);
			
			if (mWaypointMark.isActive())
				mWaypointMark.draw(canvas, projection);
			
			if (infoBalloon != null && infoBalloon.isActive())
				infoBalloon.draw(canvas, projection);

			if (infoDisplay != null)
			{
				rcWork.set(0, 0, displayWidth, infoDisplay.getHeight());
				infoDisplay.draw(canvas, rcWork);
			}
			
			if (touchMark != null) {
		 		// The visor shows only while a mark is held and either being dragged or animating.
		 		if (dragMyPosition || isGrow || isShrink) {
			 		
		 			if (mapBuffer != null) {
		 				
			 			if (isGrow || isShrink) {
			 				// Grow draws the visor scaled by elapsed/animDuration, and shrink by
			 				// its inverse: at 150 ms grow uses 0.75 and shrink 0.25. Once progress
			 				// reaches 1, a grown visor shows the map copy, then the flags reset
			 				// and the handler stops.
			 				long time = System.currentTimeMillis() - animStart;
			 				float param = (float) time / animDuration;
			 				Log.i(TAG, "visor param=" + param);
					
			 				if (param < 1.0f) {
			 					if (isShrink)
			 						param = 1.0f - param;
			 	
			 					visor.draw(canvas, touchMark.screenPoint, param);
			 				}
			 				else {
			 					if (isGrow) {
			 						visor.draw(canvas, touchMark.screenPoint, mapBuffer);
			 					}
			 					isGrow = false;
			 					isShrink = false;
			 					animStart = 0;
			 					Log.i(TAG, "stop vizor zoom");
			 					mVisorHandler.removeCallbacks(doVisorZoom);
			 				}
			 			}
			 			else {
				 			visor.draw(canvas, touchMark.screenPoint, mapBuffer);
			 			}
		 			}
		 		}
			}
			rcWork2.set(0, 0, canvas.getWidth() - 1, canvas.getHeight());
			if (mBearing != null) {
				mBearing.draw(canvas, rcWork2);
			}

		}

		super.draw(canvas, mapView, shadow);
	}
	
	
	private void beginGrowingVisor()
	{
		animStart = System.currentTimeMillis();
		isGrow = true;
		isShrink = false;
		mVisorHandler.removeCallbacks(doVisorZoom);
		mVisorHandler.postDelayed(doVisorZoom, animPeriod);
	}

	private void beginShrinkingVisor()
	{
	}

	/**
	 * @param event
	 *            current motion event
	 * @param mapView
	 *            current map view
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean bRet = false;

		int tX, tY;
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			tX = (int) event.getX();
			tY = (int) event.getY();
			
			// Touches on the info panel strip are not consumed, so the map handles them.
			if (tY < infoDisplay.getHeight())
				return false;
			
			inTouch = true;
			
			longPressDelta = viewConfig.getScaledTouchSlop();
			touchPoint.x = tX;
			touchPoint.y = tY;
			lastTouchPoint.set(touchPoint.x, touchPoint.y);
			

			
			Projection projection = mapView.getProjection();
			GeoPoint geoCenter = mapView.getMapCenter();
			projection.toPixels(geoCenter, touchCenter);
			touchGeopoint = projection.fromPixels(tX, tY);
			
			// Mark radius in meters at the current scale: pixels per 2 m is
			// metersToEquatorPixels(1000)/500. At 100 px per km with an 18 px mark this gives
			// 18/0.2 = 90 m.
			touchAccuracy = (float) ((double)myMarkSize / (projection.metersToEquatorPixels(1000) / 500.0f));
			
			touchBegin = event.getDownTime();

			// event.getSize() is a normalized contact size. With size 0.2 and width 320: 320/3 is
			// 106 in integer math, so rTouch = 0.2*106*2 = 42.4 px. A mark is hit when the finger
			// is closer than rTouch plus the mark radius.
			float rTouch = event.getSize() * (displayWidth / 3) * pointerSensitivity;
			boolean markFound = false;
			for (LocationMark mark : marks) {
				if (mark.isActive()) {
					float rMark = mark.getRadius();
					float distance = UlysseUtils.getDistance(
							new PointF(event.getX(), event.getY()),
							new PointF(mark.screenPoint.x, mark.screenPoint.y));
					if (distance < rTouch + rMark) {
						markFound = true;
						touchMark = mark;
						myMapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						// Keeping the offset from finger to mark center stops the mark from
						// jumping under the finger when dragging starts.
						ptDragDelta.x = mark.screenPoint.x - (int) event.getX();
						ptDragDelta.y = mark.screenPoint.y - (int) event.getY();
						bRet = false;
						Log.d(TAG, "point hit");
					}
				}
			}
			
			// A touch on empty map hides the balloon, clears the selection and arms the long-press
			// placement.
			if (!markFound) {
				infoBalloon.active = false;
				currentMark = null;
				currentPointId = ID_NONE;
				mLongClickHandler.postDelayed(doLongClick, longClickDuration);
			}
			break;

		case MotionEvent.ACTION_UP:
			Log.d(TAG, "removeCallback");
			// Any lift cancels a pending long press, so a short tap never places a destination.
			mLongClickHandler.removeCallbacks(doLongClick);
			
			inTouch = false;
			
			if (dragMyPosition) {
				projection = mapView.getProjection();
				// The dropped mark gets the mark-radius accuracy for the current zoom, the same
				// formula as at ACTION_DOWN.
				float accuracy = (float) ((double)myMarkSize / (projection.metersToEquatorPixels(1000) / 500.0f));
				if (touchMark != null) {
					touchMark.setAccuracy(accuracy);
					touchMark.setTime(System.currentTimeMillis());
					touchMark.stickOnScreen = false;
					
					// The map recenters on the drop point, and the moved destination is geocoded,
					// selected and persisted.
					GeoPoint ptNewCenter = projection.fromPixels(
							touchMark.screenPoint.x, touchMark.screenPoint.y);
					myMapView.getController().animateTo(ptNewCenter);
					
					if (touchMark == mMyLocationMark) {
						mReportedMark.showArrow(false);
					}
					
					if (touchMark == mWaypointMark) {
						infoDisplay.setTargetLocation(mWaypointMark);
						setActivePoint(ID_DESTINATION);

						if (currentPointId == ID_DESTINATION && infoBalloon != null) {
							infoBalloon.active = true;
							infoBalloon.setText(strLookingForAddress);
							infoBalloon.set(mWaypointMark);
						}
						
						updateWaypointAddress();
						saveDestinationPoint();
					}
				}
				
				beginShrinkingVisor();
				
				dragMyPosition = false;
				bRet = true;
			}
			else if (touchMark != null) {
				if (touchMark == mWaypointMark) {
					setActivePoint(ID_DESTINATION);
					Log.d(TAG, "activate dest. point");
				}
				else if (touchMark == mMyLocationMark || touchMark == mReportedMark) {
					setActivePoint(ID_CURR_LOCATION);
				}
			}

			touchMark = null;

			break;

		case MotionEvent.ACTION_MOVE:
			if (dragMyPosition) {
				infoBalloon.active = false;
				// The new mark position is the finger plus the saved offset, converted to geo
				// coordinates. The map is then rerendered into mapBuffer so the visor follows.
				int newX = (int) event.getX() + ptDragDelta.x;
				int newY = (int) event.getY() + ptDragDelta.y;
				projection = mapView.getProjection();
				GeoPoint point = projection.fromPixels(newX, newY);

				if (touchMark != null) {
					touchMark.setLatitude(point.getLatitudeE6() / 1E6);
					touchMark.setLongitude(point.getLongitudeE6() / 1E6);
					touchMark.setProvider("ulysse");
					touchMark.setTime(System.currentTimeMillis());
					touchMark.active = true;
					
					if (touchMark == mWaypointMark)
						infoDisplay.setTargetLocation(mWaypointMark);
				}
				
				if (mapBuffer != null) {
		            Canvas canvas = new Canvas(mapBuffer);
		            offscreenDraw = true;
		            myMapView.draw(canvas);
		            offscreenDraw = false;
				}
				bRet = true;
			}
			else {
				// Movement beyond the slop cancels the long press. Only the waypoint mark can be
				// dragged; other moves return false and let the map pan.
				if (Math.abs(touchPoint.x - (int)event.getX()) > longPressDelta 
						|| Math.abs(touchPoint.y - (int)event.getY()) > longPressDelta) {
					Log.d(TAG, "removeCallback");
					mLongClickHandler.removeCallbacks(doLongClick);
				
					if (touchMark != null && touchMark == mWaypointMark) {
		            	dragMyPosition = true;
				
						ptDragDelta.x = touchMark.screenPoint.x - (int) event.getX();
						ptDragDelta.y = touchMark.screenPoint.y - (int) event.getY();
						
						if (mapBuffer != null) {
				            Canvas canvas = new Canvas(mapBuffer);
				            offscreenDraw = true;
				            myMapView.draw(canvas);
				            offscreenDraw = false;
						}
		            
						beginGrowingVisor();
						
						bRet = true;
					}
				}
			}
			break;
		}
		event.getHistorySize();
		
		return bRet;
	}

	private void saveDestinationPoint()
	{
		// Copies the mark into mWaypoint, marks it active and writes it to default preferences.
		// mWaypoint must already be set through setWaypoint.
		mWaypoint.location.set(mWaypointMark);
		mWaypoint.creationTime = new Date(mWaypointMark.getTime());
		mWaypoint.active = true;
		
		SharedPreferences _pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		mWaypoint.saveAsPreference(_pref);
	}
	
	public void setHeading(float angle)
	{
		Log.d(TAG, "set heading");
		if (mBearing != null) {
			mBearing.setBearing(angle);
			// Only the bearing display's update rectangle is redrawn.
			Rect rc = mBearing.getUpdateRect();
			myMapView.invalidate(rc);
		}
	}
	
	public void updateTime()
	{
		if (infoDisplay != null) {
			// Only the target-time area of the info panel is redrawn.
			Rect rc = infoDisplay.getTrgTimeRect();
			myMapView.invalidate(rc);
		}
	}
	
	public void updatePreferences()
	{
		infoDisplay.updatePreferences();
		mBearing.updatePreferences();
	}

	
    /**
     * @param pointId ID_CURR_LOCATION or ID_DESTINATION
     */
    public void setActivePoint(int pointId) {
		// ID_CURR_LOCATION always succeeds, using the own-position mark when active and otherwise
		// the reported mark. ID_DESTINATION succeeds only with an active waypoint; otherwise a
		// toast shows, the balloon hides and currentMark becomes null. Any other id also takes the
		// not-found path. The requested id is persisted either way.
		boolean bFound = false;
		String balloonText = null;
		if (pointId == ID_CURR_LOCATION) {
			if (mMyLocationMark.isActive())
				currentMark = mMyLocationMark;
			else
				currentMark = mReportedMark;
			if (infoDisplay != null) {
				infoDisplay.setCurrentDataSource(0);
				redrawInfo(myMapView);
			}
			bFound = true;
			if (carMode)
				balloonText = reportedCarAddress;
			else
				balloonText = reportedAddress;
		}
		else if (pointId == ID_DESTINATION) {
			if (mWaypointMark.isActive()) {
				currentMark = mWaypointMark;
				if (infoDisplay != null) {
					infoDisplay.setCurrentDataSource(1);
					redrawInfo(myMapView);
				}
				bFound = true;
				balloonText = waypointAddress;
			}
			else {
				Toast ts = Toast.makeText(mContext, R.string.no_destination_assigned, Toast.LENGTH_SHORT);
				ts.show();
			}
		}
		
		currentPointId = pointId;
		
		if (bFound) {
			if (infoBalloon != null) {
				infoBalloon.set(currentMark);
				if (balloonText != null)
					infoBalloon.setText(balloonText);
				infoBalloon.setActive(true);
			}
			
			moveToCurrentPoint();
			
		}
		else {
			if (infoBalloon != null)
				infoBalloon.setActive(false);
			currentMark = null;
		}
		
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			SharedPreferences.Editor edit = mySharedPreferences.edit();
			edit.putInt("PREF_MAP_ACTIVE_POINT", currentPointId);
			edit.commit();
		}
	}

	void moveTo(Location location) {

		// Degrees are scaled to microdegrees and truncated by intValue: 2.3522219 becomes 2352221.
		Double geoLat = location.getLatitude() * 1E6;
		Double geoLng = location.getLongitude() * 1E6;
		GeoPoint point = new GeoPoint(geoLat.intValue(), geoLng.intValue());
		
		myMapView.getController().animateTo(point);
	}


    public void moveToCurrentPoint() {

		if (currentMark != null)
			moveTo(currentMark);
	}
	
    public int getActivePointID() {
    	// The result comes from currentMark, not currentPointId, so any selected mark other than
    	// the waypoint reports ID_CURR_LOCATION.
    	if (currentMark != null)
    		if (currentMark == mWaypointMark) return ID_DESTINATION;
    		else return ID_CURR_LOCATION;
    	
    	return ID_NONE;
    }
    
	@Override
	public boolean onAddressFound(AddressDetector listener, int nMsg,
			List<Address> addresses) {

		// Only the first address is used. An empty or null list changes nothing.
		if (addresses != null && addresses.size() > 0) {
			Log.d(TAG, "Address found");
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			
			boolean precise = true;
			// if reported location has accuracy worse than 200 meters, show city instead of address
			if (nMsg == ADDRESS_REPORTED_LOCATION && mReportedMark.hasAccuracy() && mReportedMark.getAccuracy() > 200) {
				precise = false;
			}
			
			if (precise) {
				for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
					sb.append(address.getAddressLine(i)).append("\n");
				}
			}
			else {
				if (address.getLocality() != null)
					sb.append(address.getLocality()).append("\n");
				else
					if (address.getMaxAddressLineIndex() >= 1)
						sb.append(address.getAddressLine(address.getMaxAddressLineIndex() - 1)).append("\n");
				
				sb.append(address.getCountryName());
			}
			
			Location loc = mWaypointMark;
			String st = sb.toString();
			
			// When no text was produced, a geocoder-failed message with the latitude and longitude
			// of loc is used instead.
			if (st.length() == 0) {
				double lat = loc.getLatitude();
				double lng = loc.getLongitude();
				sb.setLength(0);

				sb.append(strGeocoderFailed).append("\n");
				sb.append(strLatitude).append(": ").append(lat).append("\n");
				sb.append(strLongitude).append(": ").append(lng);
			}
			
			if (nMsg == ADDRESS_REPORTED_LOCATION) {
				reportedAddress = sb.toString();
				myLocationAddress = sb.toString();
				loc = mReportedMark;
				
				sb.setLength(0);
				// Car mode shows only locality and country, built here from the same address.
				if (address.getLocality() != null) {
					sb.append(address.getLocality()).append("\n");
				}
				sb.append(address.getCountryName());
				reportedCarAddress = sb.toString();
			}
			else if (nMsg == ADDRESS_MY_LOCATION) {
				reportedAddress = sb.toString();
				myLocationAddress = sb.toString();
				loc = mMyLocationMark;
			}
			else if (nMsg == ADDRESS_WAYPOINT) {
				waypointAddress = sb.toString();
				loc = mWaypointMark;
			}
			
			// The balloon is updated only when the answered category is the selected point.
			switch (nMsg) {
			case ADDRESS_WAYPOINT:
				if (currentPointId == ID_DESTINATION) {
					infoBalloon.setText(waypointAddress);					
					myMapView.invalidate();
				}
				break;
			case ADDRESS_REPORTED_LOCATION:
			case ADDRESS_MY_LOCATION:
				if (currentPointId == ID_CURR_LOCATION) {
					if (carMode)
						infoBalloon.setText(reportedCarAddress);
					else
						infoBalloon.setText(reportedAddress);
					myMapView.invalidate();
				}
				break;
			}
		}		
		
		return false;
	}


	/**
	 * Switches between full and locality-only address text, with a toast near the bottom. When the
	 * current location is selected, the balloon text is swapped at once.
	 */
	public void setCarMode(boolean val)
	{
		String s = strEnterCarMode;
		if (!val) s = strLeaveCarMode;

		carMode = val;
		
		Toast ts = Toast.makeText(mContext, s, Toast.LENGTH_SHORT);
		ts.setGravity(Gravity.BOTTOM, 0, 20);
		ts.show();
		if (currentPointId == ID_CURR_LOCATION) {
			if (carMode) infoBalloon.setText(reportedCarAddress);
			else infoBalloon.setText(reportedAddress);
		}
	}
	

	public void setHere()
	{
		touchMark = null;

		// Puts the destination at the reported position and reuses the reported address instead of
		// starting a new lookup. Accuracy comes from the last touch, and is 0 if there has been
		// none.
		mWaypointMark.setLatitude(mReportedMark.getLatitude());
		mWaypointMark.setLongitude(mReportedMark.getLongitude());
		mWaypointMark.setAccuracy(touchAccuracy);
    	mWaypointMark.setTime(System.currentTimeMillis());
    	mWaypointMark.setProvider("ulysse");
    	mWaypointMark.showArrow(false);
        mWaypointMark.active = true;
        waypointAddress = reportedAddress;
        infoDisplay.setTargetLocation(mWaypointMark);
		infoBalloon.setText(waypointAddress);
        infoBalloon.set(mWaypointMark);
        setActivePoint(ID_DESTINATION);
    	saveDestinationPoint();

		Double latitude = mWaypointMark.getLatitude() * 1E6;
		Double longitude = mWaypointMark.getLongitude() * 1E6;
		GeoPoint myGeoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
		
		myMapView.getController().animateTo(myGeoPoint);
	}
	
	public void dispose() {
		// Drops the buffer, visor and info panel references. draw checks infoDisplay for null and
		// skips the panel.
		mapBuffer = null;
		visor = null;
		infoDisplay = null;
	}


}
