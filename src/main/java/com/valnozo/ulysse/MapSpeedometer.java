/*
 * Holds a location and a current speed; getCurrentSpeed returns the stored speed, which starts at
 * 0 and is not changed by any method here.
 */
package com.valnozo.ulysse;

import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

public class MapSpeedometer {
	protected Location myLocation = new Location("none");
	protected float currSpeed = 0;
	
	public MapSpeedometer() {
		
	}
	
	public void setLocation(Location loc) {
		
	}
		
	public void draw(Canvas canvas, Point pos) {
		
	}
	
	public float getCurrentSpeed() {
		return currSpeed;
	}
}
