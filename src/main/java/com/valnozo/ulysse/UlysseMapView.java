/*
 * Map view that, after each redraw, saves the current zoom level to private preferences whenever
 * it differs from the last level it saw.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

public class UlysseMapView extends MapView {

	private Context mContext;
	/**
	 * Starts at 0, so the first frame at any nonzero zoom writes the preference, while a starting
	 * zoom of 0 writes nothing.
	 */
	int lastZoomLevel = 0;
	
	public UlysseMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
	}
	
	public UlysseMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
	}

	
	
	public UlysseMapView(Context context, String apiKey) {
		super(context, apiKey);

		mContext = context;
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {

		// The parent draws first; the zoom check then runs on every frame but only touches
		// preferences when the level changes.
		super.dispatchDraw(canvas);
		
		int newZoom = getZoomLevel();
		if (newZoom != lastZoomLevel) {
			lastZoomLevel = newZoom;
			SharedPreferences mySharedPreferences = mContext.getSharedPreferences("UlysseCompassPref",
				        Context.MODE_PRIVATE);
			if (mySharedPreferences != null) {
			    SharedPreferences.Editor editor = mySharedPreferences.edit();
			    editor.putInt("PREF_MAP_ZOOM", lastZoomLevel);	    
			    editor.commit();
			}			
		}
	}
	
}
