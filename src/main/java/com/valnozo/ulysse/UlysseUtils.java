/*
 * Angle helpers in degrees and point helpers for screen geometry: normalising and differencing
 * headings, measuring distances, stepping a point along an angle, and turning a line into an
 * angle.
 */
package com.valnozo.ulysse;

import android.graphics.Point;
import android.graphics.PointF;

@SuppressWarnings("unused")
public class UlysseUtils {
	
	public UlysseUtils() {
		
	}
	
	public static float getDiff(float A1, float A2) {
		return Math.abs(getDiffSigned(A1, A2));
	}

	/**
	 * Both inputs are normalised, then values up to 180 are lifted by a turn so the difference
	 * spans the 0/360 seam: A1 = 10 and A2 = 350 give 370 - 350 = 20 rather than -340.
	 */
	public static float getDiffSigned(float A1, float A2) {
		float d1 = getAngle0to360(A1);
		float d2 = getAngle0to360(A2);

		if (d1 <= 180) d1 += 360;
		if (d2 <= 180) d2 += 360;
		
		return d1 - d2;
	}

	/**
	 * One turn is added or removed per pass and the call recurses until the value lies in 0 to 360
	 * inclusive, so -30 gives 330 and 360 stays 360.
	 */
	public static float getAngle0to360(float A) {

		if (A < 0.0) A = (float)(A + 360.0);
		if (A > 360.0) A = (float)(A - 360.0);

		return (A < 0.0 ? getAngle0to360(A) : (A > 360.0 ? getAngle0to360(A) : A));
	}

	public static float getDistance(Point p1, Point p2) {
		double dx = p1.x-p2.x;
		double dy = p1.y-p2.y;
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	
	public static float getDistance(PointF p1, PointF p2) {
		return Math.abs(PointF.length(p1.x-p2.x, p1.y-p2.y));
	}
	
	public static Point getPoint(Point pt, float angle, float distance) {
		Point ptNew = new Point();
		ptNew.x = (int) (pt.x + distance*Math.cos(Math.toRadians(angle)));
		ptNew.y = (int) (pt.y + distance*Math.sin(Math.toRadians(angle)));
		return ptNew;
	}

	private PointF wPf1 = new PointF();
	private PointF wPf2 = new PointF();
	/**
	 * Copies into the two scratch points instead of allocating, so overlapping calls on one
	 * instance share them.
	 */
	double angleFromLine(Point ptA, Point ptB) {
		wPf1.set(ptA.x, ptA.y);
		wPf2.set(ptB.x, ptB.y);
		return angleFromLine(wPf1, wPf2);
	}
	
	/**
	 * Degrees counterclockwise from +x with y pointing down: (1, 1) gives 360 - 45 = 315, (-1, -1)
	 * gives 180 - 45 = 135, and identical points take the dX == 0 branch and give 90.
	 */
	double angleFromLine(PointF ptA, PointF ptB) {
		
		double dX = ptB.x - ptA.x;
		double dY = ptB.y - ptA.y;
	 
	    // special cases
	    double dRetVal=0.0;
	    double dSlope;
	    if (dX==0) {
	        dRetVal = dY>0 ? 270.0 : 90.0;
	    }
	    else if (dY==0) {
	        dRetVal = dX > 0 ? 0.0 : 180.0;
	    }
	    else { 
	        // normal very probable cases
	        dSlope = dY/dX;
	        if (dX>0 && dY>0)
	            dRetVal = 360.0 - Math.atan(dSlope)*180.0/Math.PI;
	        if (dX<0 && dY>0)
	            dRetVal = 180.0 - Math.atan(dSlope)*180.0/Math.PI;
	        if (dX<0 && dY<0)
	            dRetVal = 180.0 - Math.atan(dSlope)*180.0/Math.PI;
	        if (dX>0 && dY<0)
	            dRetVal = 0.0 - Math.atan(dSlope)*180.0/Math.PI;
	 
	    }
	    return dRetVal;
	}
}
