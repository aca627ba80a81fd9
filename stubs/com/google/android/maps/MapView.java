// Stand-in for the Google Maps API v1 class of the same name, which no package registry serves.
// It keeps a centre and a zoom level on one Web Mercator projection (256 * 2^zoom pixels round
// the world), draws its overlays in order over a plain background (no map tiles: those need the
// map service), offers touches to the overlays last-first, pans when none takes them and passes
// a tap on to onTap.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double EQUATOR_METERS = 40075016.686;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean panning;
	private Overlay touchedOverlay;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setClickable(true);
	}

	/**
	 * The apiKey is ignored in this stub, whereas the library's MapView needs a valid key before
	 * the map service lets it load tiles.
	 */
	public MapView(Context context, String apiKey) {
		this(context, null, 0);
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, zoom);
	}

	/** World pixel x of a longitude in microdegrees. */
	private double worldX(int lonE6) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * worldSize();
	}

	/** World pixel y of a latitude in microdegrees. */
	private double worldY(int latE6) {
		double lat = Math.toRadians(latE6 / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int)Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0);
				out.y = (int)Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
				double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
				double lon = wx / worldSize() * 360.0 - 180.0;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
				return new GeoPoint((int)Math.round(lat * 1E6), (int)Math.round(lon * 1E6));
			}

			public float metersToEquatorPixels(float meters) {
				return (float)(meters * worldSize() / EQUATOR_METERS);
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, true);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				touchedOverlay = overlays.get(i);
				return true;
			}
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				panning = false;
				touchedOverlay = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchedOverlay != null)
					break;
				if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
					panning = true;
				if (panning) {
					Projection projection = getProjection();
					controller.setCenter(projection.fromPixels(
							(int)(getWidth() / 2 - (event.getX() - lastX)), (int)(getHeight() / 2 - (event.getY() - lastY))));
					lastX = event.getX();
					lastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!panning && touchedOverlay == null) {
					GeoPoint point = getProjection().fromPixels((int)event.getX(), (int)event.getY());
					for (int i = overlays.size() - 1; i >= 0; i--)
						if (overlays.get(i).onTap(point, this))
							break;
				}
				break;
		}
		return true;
	}
}
