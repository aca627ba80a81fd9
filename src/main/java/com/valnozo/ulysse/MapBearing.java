/*
 * Draws a direction arrow on a canvas, turned to a bearing and stretched to a requested length,
 * with a white outline and a translucent fill. The constructor builds a seven-point outline in
 * local coordinates pointing along +y. On each call, draw rebuilds that outline through makePath
 * only when the length has changed, then rotates and moves it into pathArrow2, which is stroked
 * and then filled.
 */
package com.valnozo.ulysse;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

public class MapBearing {
	public static final int HIT_NONE = 0;
	public static final int HIT_DIRECTION = 1;
	public static final int HIT_DIR_AND_DISTANCE = 2;
	
	protected int clr = Color.argb(128, 255, 64, 64);
	protected int clrFrame = Color.argb(0xFF, 200, 0, 0);

	protected int clrShadow = Color.argb(64, 0, 0, 0);
	/**
	 * Seven x,y pairs in this order: tail base, tail shoulder, head corner, tip, head corner, tail
	 * shoulder, tail base. The constructor overwrites them from its arguments; with 36 and 12 they
	 * come out exactly as listed here.
	 */
	protected float[] mHead = {-6, 0, -6, 6, -18, 6,  0, 42, 18, 6, 6, 6, 6, 0 };
	/**
	 * Matches the tip distance of the default arrow; draw subtracts it, so any length up to 42
	 * gives the unstretched arrow.
	 */
	protected float minLen = 42;
	
	protected Path pathArrow = new Path();
	protected Path pathArrow2 = new Path();

	protected float lastBearing = 0;
	protected float lastLength = 0;
	protected Matrix myMatrix = new Matrix();

	protected int shadowBlurRadius = 2;
	protected int strokeWidth = 1;
	
	protected Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapBearing(int headSize, int tailThickness) {
		mHead[4] = -headSize/2;
		mHead[8] = headSize/2;

		mHead[0] = mHead[2] = -tailThickness/2;
		mHead[10] = mHead[12] = tailThickness/2;
		mHead[11] = mHead[9] = mHead[5] = mHead[3] = tailThickness/2;
		mHead[7] = tailThickness/2 + headSize;
		
		pathArrow.moveTo(mHead[0], mHead[1]);
		pathArrow.lineTo(mHead[2], mHead[3]);
		pathArrow.lineTo(mHead[4], mHead[5]);
		pathArrow.lineTo(mHead[6], mHead[7]);
		pathArrow.lineTo(mHead[8], mHead[9]);
		pathArrow.lineTo(mHead[10], mHead[11]);
		pathArrow.lineTo(mHead[12], mHead[13]);
		pathArrow.close();
		
		pathArrow2.set(pathArrow);
	}
	
	public MapBearing() {
		this(36, 12);
	}
	
	/**
	 * Set position in screen coordinates and new heading
	 * @param pt - point on screen
	 * @param _bearing - heading in degrees
	 */
	public void set(Point pt, float _bearing) {
		
	}
	/**
	 * hit test on map object
	 * @param pt - point on screen
	 * @return result of hit
	 */
	public int hitTest(Point pt) {
		return HIT_NONE;
	}
	
	/**
	 * Pushes the five middle points along +y by length while both base points stay at y 0, so only
	 * the tail grows. A negative length is clamped to 0, which reproduces the constructor's shape.
	 */
	private void makePath(float length) {
		if (length < 0)
			length = 0;
		pathArrow.rewind();
		pathArrow.moveTo(mHead[0], mHead[1]);
		pathArrow.lineTo(mHead[2], mHead[3] + length);
		pathArrow.lineTo(mHead[4], mHead[5] + length);
		pathArrow.lineTo(mHead[6], mHead[7] + length);
		pathArrow.lineTo(mHead[8], mHead[9] + length);
		pathArrow.lineTo(mHead[10], mHead[11] + length);
		pathArrow.lineTo(mHead[12], mHead[13]);
		pathArrow.close();
	}
	
	public void draw(Canvas canvas, Point pt, float _bearing, float length) {
		// correct bearing
		float angle = _bearing - 90f;
		
		// One wrap brings the angle into 0 to 360: a bearing of 30 gives -60, then 300.
		if (angle >= 360f)
			angle -= 360f;
		if (angle < 0)
			angle += 360f;

		// lastLength starts at 0, so a first call with length 0 keeps the constructor's outline.
		if (lastLength != length) {
			makePath(length - minLen);
			lastLength = length;
		}
		
		myMatrix.setRotate(angle);
		myMatrix.postTranslate(pt.x, pt.y);

		pathArrow.transform(myMatrix, pathArrow2);
		
		// The white stroke is two pixels wider than strokeWidth and carries a shadow offset by
		// 2,2; the fill is drawn over it afterwards.
		myPaint.setColor(0xFFFFFFFF);
		myPaint.setStrokeWidth(strokeWidth + 2);
		myPaint.setStyle(Paint.Style.STROKE);
		myPaint.setShadowLayer(shadowBlurRadius, 2, 2, clrShadow);
		canvas.drawPath(pathArrow2, myPaint);
		
		myPaint.setStyle(Paint.Style.FILL);
		myPaint.setColor(clr);
		myPaint.setStrokeWidth(strokeWidth);
		// The shadow layer is cleared so the fill pass draws without a shadow.
		myPaint.setShadowLayer(0, 0, 0, Color.argb(0, 0, 0, 0));
		canvas.drawPath(pathArrow2, myPaint);
	}


}
