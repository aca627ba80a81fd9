/*
 * Draws two location marks on a Google Maps MapView: the device location and a user-reported
 * location. It also draws a bearing pointer from the device mark toward a waypoint, plus a bearing
 * display, and lets the user drag the device mark by touch. A press near the mark snapshots the
 * map into an offscreen bitmap and starts a "visor" grow animation. During that animation a
 * Handler invalidates the map every animPeriod ms, and draw derives the animation's progress from
 * animStart. Moves convert the dragged pixel back into latitude/longitude in myLocation, and
 * release starts the shrink. The drag and animation flags are static, so all instances share them.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class MyLocationOverlay extends Overlay {
	// constants
	private final int mRadius = 5;   // center radius
	protected int myMarkSize=18; // center mark size

	MyLocationMark mMark = new MyLocationMark(myMarkSize);			// my location circle
	MyLocationMark mReportedMark = new MyLocationMark(myMarkSize);	// reported location circle

	MapView myMapView;
	/**
	 * Both points are screen pixels recomputed on every regular draw; myPoint is also moved
	 * directly while dragging.
	 */
	Point myPoint = new Point(); // my estimated location
	Point repPoint = new Point();  // my reported location
	
	/**
	 * Static, so one drag state is shared by every instance of this overlay.
	 */
	private static boolean dragMyPosition = false;
	/**
	 * Offset from the finger to the mark centre, kept so the mark does not jump under the finger
	 * when a drag starts.
	 */
	private static Point ptDragDelta = new Point();

	Vibrator vibrator;

	private Waypoint 		mWaypoint;		// waypoint to bearing to
	private Context			mContext;
  	BearingDisplay 	mBearing;

  	private float pointerSensitivity = 2f;
  	private static final int feedbackDuration = 30;
	// overlay mode
	private int mMode = 2;

	/**
	 * True only while onTouchEvent renders the map into mapBuffer, so draw leaves this overlay's
	 * marks out of the snapshot.
	 */
	private boolean offscreenDraw = false;
	/**
	 * mapBuffer is created once, on the first draw call.
	 */
	private boolean offscreenFormatDefined = false;

	private MapVisor visor;
	private Bitmap mapBuffer;

	/**
	 * Size of mapBuffer; it is fixed here and is not read from the view.
	 */
	int displayWidth = 320;
	int displayHeight = 480;
	int visorSize = 60;
	float scale = 1f;

	// animation
	private static boolean isGrow = false;
	private static boolean isShrink = false;
	/**
	 * Zero means no animation is running, so the next begin call records a fresh start time.
	 */
	private static long animStart = 0;
	private static long animDuration = 300;
	private static long animPeriod = 50;
	
	// bearing
  	private MapBearing	mPointBearing = new MapBearing(24, 6);
  	
  	private boolean isMyMarkVisible = true;
  	
  	public boolean isMyLocationVisible() {
  		return isMyMarkVisible;
  	}
  	
  	public void setMyLocationVisible(boolean value) {
  		isMyMarkVisible = value;
  	}
  	
	void setWaypoint(Waypoint wp) {
  		mWaypoint = wp;
  	}

	Waypoint getWaypoint() {
  		return mWaypoint;
  	}

  	// main locations: Location (gps based) and ReportedLocation (user provided)
	Location myLocation = new Location("none");
	Location reportedLocation = new Location("none");

	public void setMyLocation(Location location) {
		myLocation.set(location);
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public void setReportedLocation(Location location) {
		reportedLocation.set(location);
	}
	
	public Location getReportedLocation() {
		return reportedLocation;
	}

	/**
	 * The reported mark has no arrow and a faint translucent purple area, so it stays visually
	 * below the device mark.
	 */
	public MyLocationOverlay() {
		mReportedMark.showArrow(false);
		mReportedMark.setAreaColor(Color.argb(15, 128, 0, 255));
		mReportedMark.setAreaFrameColor(Color.argb(20, 128, 0, 255));
		mReportedMark.generate(
				Color.argb(64, 51, 136, 255), Color.argb(64, 179, 209, 255),
				Color.argb(64, 0, 0, 0), Color.argb(1, 255, 255, 255),
				Color.argb(1, 255, 255, 255));
	}

	/**
	 * Must run before touch handling and drawing, since the visor is created here; with a null
	 * context the vibrator stays null and touches give no feedback.
	 */
	public void initialise(Context context) {
		mContext = context;
		visor = new MapVisor(visorSize); 
		if (mContext != null)
			vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	Rect rcWork = new Rect();
	Rect rcWork2 = new Rect();
	Point ptWork = new Point();
		
	public void setMode(int newMode) {
		mMode = newMode;
	}
	
	/**
	 * Returning false lets taps reach other overlays and the map.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/**
	 * Invalidates a square centred on the mark whose half-width is the larger of the previous and
	 * current mark widths, so both the old and new extents repaint. Example: point (100,200),
	 * previous width 40, current 30 gives (60,160)-(140,240).
	 */
	public void redrawMark(MapView mapView, MyLocationMark mark, Location loc) {
		Projection projection = mapView.getProjection();
		// Degrees times 1E6 become GeoPoint microdegrees; intValue truncates toward zero.
		Double lat = loc.getLatitude() * 1E6;
		Double lon = loc.getLongitude() * 1E6;
		GeoPoint mapPoint = new GeoPoint(lat.intValue(), lon.intValue());

		projection.toPixels(mapPoint, ptWork);
		
		int prevSize = mark.getPrevRect().width();
		int size = mark.getRect().width();
		
		if (prevSize > size)
			rcWork.set(ptWork.x - prevSize, ptWork.y - prevSize, ptWork.x + prevSize,
					ptWork.y + prevSize);
		else
			rcWork.set(ptWork.x - size, ptWork.y - size, ptWork.x + size,
					ptWork.y + size);
		
		mapView.invalidate(rcWork);
	}
	
	/**
	 * Repaints only the rectangle the bearing display occupies within the full view.
	 */
	public void redrawBearing(MapView mapView) {
		rcWork.set(0, 0, mapView.getWidth()-1, mapView.getHeight());
		RectF rc = mBearing.getDisplayRect(rcWork);
		rcWork.set((int)rc.left, (int)rc.top, (int)rc.right, (int)rc.bottom);
		mapView.invalidate(rcWork);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// pre-rendering
		if (offscreenFormatDefined == false) {
			Bitmap drawBuffer = myMapView.getDrawingCache();
			Bitmap.Config conf;
			if (drawBuffer == null) {
				Log.i("TripDroidMap", "offscreen format not defined, using default.");
				conf = Bitmap.Config.ARGB_8888;
			} else {
				Log.i("TripDroidMap", "offscreen format defined.");
				conf = drawBuffer.getConfig();
			}
			mapBuffer = Bitmap.createBitmap(displayWidth, displayHeight, conf);
			myMapView.setDrawingCacheEnabled(false);
			offscreenFormatDefined = true;
		}

		// regular screen drawing
		if (shadow == false && offscreenDraw == false) {
			Projection projection = mapView.getProjection();
			Double lat = reportedLocation.getLatitude() * 1E6;
			Double lon = reportedLocation.getLongitude() * 1E6;
			GeoPoint gp = new GeoPoint(lat.intValue(), lon.intValue());
			lat = myLocation.getLatitude() * 1E6;
			lon = myLocation.getLongitude() * 1E6;
			GeoPoint gpMy = new GeoPoint(lat.intValue(), lon.intValue());
			
			projection.toPixels(gp, repPoint);
			projection.toPixels(gpMy, myPoint);
			
			// The reported mark is drawn first so the device mark paints over it.
			mReportedMark.draw(canvas, repPoint);

			// draw what was calculated before

			if (isMyMarkVisible) {
				// Pointer length 200; mWaypoint must be set whenever the mark is visible.
				mPointBearing.draw(canvas, myPoint, mWaypoint.getBearing(), 200);
				mMark.draw(canvas, myPoint);
			}

			if (dragMyPosition || isGrow || isShrink) {
				if (mapBuffer != null) {
					if (isGrow || isShrink) {
						// Progress runs from 0 to 1 over animDuration. Example: 60 ms in gives 0.2
						// when growing and, inverted, 0.8 when shrinking.
						float progress  = (float)(System.currentTimeMillis() - animStart) / (float)animDuration;
						if (progress <1f) {
							// animating
							if (isShrink)
								progress = 1f - progress;
							visor.draw(canvas, myPoint, progress);
						} else {
							// growing finished and now it is full
							if (isGrow)
							visor.draw(canvas, myPoint, mapBuffer);
							// deregister handler
							isGrow = false;
							isShrink = false;
							animStart = 0l;
							mVisorHandler.removeCallbacks(doVisorZoom);
						}
					} else
						// show full visor image
						visor.draw(canvas, myPoint, mapBuffer);
				}
			}
			
			// The bearing display is laid out against the whole canvas.
			rcWork2.set(0, 0, canvas.getWidth()-1, canvas.getHeight());
			mBearing.draw(canvas, rcWork2);

		}
		super.draw(canvas, mapView, shadow);
	}
	
	private Handler mVisorHandler = new Handler();
	
	/**
	 * Reposts itself every animPeriod ms, invalidating the whole map, until draw removes it when
	 * the animation ends.
	 */
	private Runnable doVisorZoom = new Runnable() {
			@Override
			public void run() {
				myMapView.invalidate();
				
				mVisorHandler.postDelayed(this, animPeriod);	
			}
	};

	/**
	 * animStart is set only when zero, so a grow started during an unfinished shrink keeps the
	 * earlier start time.
	 */
	private void beginGrowingVisor() {
		if (animStart == 0l)
			animStart = System.currentTimeMillis();
		isGrow = true;
		isShrink = false;
		// Removing before posting keeps at most one pending callback.
		mVisorHandler.removeCallbacks(doVisorZoom);
		mVisorHandler.postDelayed(doVisorZoom, animPeriod);
	}

	private void beginShrinkingVisor() {
		// in fact, that's visor ungrowing
		if (animStart == 0l)
			animStart = System.currentTimeMillis();
		isGrow = false;
		isShrink = true;
		mVisorHandler.removeCallbacks(doVisorZoom);
		mVisorHandler.postDelayed(doVisorZoom, animPeriod);
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) { 
		boolean bRet = false;
		int action = event.getAction();
		
		switch(action) {
		
		case MotionEvent.ACTION_DOWN:
			// Hit test: touch radius is contact size × 106 × sensitivity, plus the mark radius.
			// Example: size 0.1 and mark radius 9 give 21.2 + 9 = 30.2 px.
			float rTouch = event.getSize() * 106f * pointerSensitivity;
			float rMark = mMark.getRadius();
			PointF p1 = new PointF(event.getX(), event.getY());
			PointF p2 = new PointF(myPoint.x, myPoint.y);
			float dst = UlysseUtils.getDistance(p1, p2);
			if (dst<(rTouch + rMark)) {
				// user captured the dot
				if (vibrator != null) vibrator.vibrate(feedbackDuration);
				dragMyPosition = true;
				ptDragDelta.x = myPoint.x - (int)event.getX();
				ptDragDelta.y = myPoint.y - (int)event.getY();
				bRet = true;
				
				// prepare shadow off-screen buffer and begin growing visor
				if (mapBuffer != null) {
					// The snapshot is taken before the visor grows, so draw can show the map under
					// the dragged mark.
					Canvas canvas = new Canvas(mapBuffer);
					offscreenDraw = true;
					myMapView.draw(canvas);
					offscreenDraw = false;
				}
				beginGrowingVisor();
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if (dragMyPosition) {
				// user dropped the point
				beginShrinkingVisor();
				// The flag is cleared after the shrink starts, and draw keeps the visor up while
				// isShrink is set.
				dragMyPosition = false;
				
				bRet = true;
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (dragMyPosition) {
				myPoint.x = (int)event.getX() + ptDragDelta.x;
				myPoint.y = (int)event.getY() + ptDragDelta.y;
				
				Projection projection = mapView.getProjection();
				
				// fromPixels returns microdegrees, divided back into degrees; provider "ulysse"
				// and the current time mark the location as user-placed.
				GeoPoint point = projection.fromPixels(myPoint.x, myPoint.y);
				
				myLocation.setLatitude(point.getLatitudeE6()/1E6);
				myLocation.setLongitude(point.getLongitudeE6()/1E6);
				myLocation.setProvider("ulysse");
				myLocation.setTime(System.currentTimeMillis());
				
				bRet = true;
			}
			break;
		}
		event.getHistorySize();
		
		return bRet;
	}

}
