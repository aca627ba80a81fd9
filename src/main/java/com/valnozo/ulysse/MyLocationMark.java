/*
 * Draws a current-location marker: a shaded circle, an optional arrow turned by the bearing, and
 * an optional accuracy circle around it. The constructor scales the base 32-px geometry and builds
 * the arrow path. It then calls generate, which bakes the circle into mMarkerImage. Each draw
 * paints the area first, then the rotated arrow, then stamps the baked circle on top, so the
 * circle covers the arrow's base. getRect and getPrevRect give the marker's square extent before
 * and after the last area-radius change. The arrow and area colours are read on every draw. The
 * circle's colours take effect only through generate, which takes them from its arguments.
 */
package com.valnozo.ulysse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class MyLocationMark {
	protected int clrMark = Color.argb(255, 179, 209, 255);
	protected int clrMarkFrame = Color.argb(255, 51, 136, 255);
	protected int clrMarkShadow = Color.argb(64, 0, 0, 0);

	protected int clrArea = Color.argb(20, 128, 0, 255);
	protected int clrAreaFrame = Color.argb(40, 128, 0, 255);

	protected int clrArrow = Color.argb(255, 255, 0, 0);
	protected int clrArrowFrame = Color.argb(255, 204, 41, 41);

	/**
	 * The arc runs from −111° to −70°, which is the top of rcArrowOval because y points down.
	 * Together with the tip above, it forms a wedge that points up at bearing 0.
	 */
	protected float angle1 = 111;
	protected float angle2 = 41;

	protected float arrowRadius = 23.25f;
	protected float arrowY = 44;
	protected float markRadius = 16.5f;

	protected int shadowBlurRadius = 3;
	protected int strokeWidth = 2;

	protected Path pathArrow = new Path();
	protected Path pathArrow2 = new Path();
	protected Matrix mtxMark = new Matrix();
	/**
	 * Base geometry: the pivot is at the circle's centre, the arrow oval has radius 23.5 around
	 * (16.5, 16.5), and the tip is 43 px above the pivot.
	 */
	protected RectF rcOval = new RectF(0, 0, 32, 32);
	protected RectF rcArrowOval = new RectF(-7, -7, 40, 40);
	protected RectF rcMark = new RectF(0, 0, 32, 32);
	protected PointF ptPivot = new PointF(16, 16);
	protected float[] ptArrow = { 16, -27f};
	

	protected Bitmap mMarkerImage;
	protected LinearGradient markShader;
	protected RectF rcWorkF = new RectF();

	protected Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint frameMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected boolean paintsReady = false;

	protected boolean bArrowVisible = true;

	protected float bearing = 0;
	protected float areaRadius = 0;

	private Rect mRectPrev = new Rect();

	public MyLocationMark(int size, int colorFrame, int colorMark, int colorShadow, int colorArrowFrame, int colorArrow) {

		// Size 0 keeps the defaults. Size 64 gives scale 2 and moves the tip to (32, −54).
		if (size != 0 && size != rcMark.height()) {
			float scale = (float) size / rcMark.height();
			mtxMark.setScale(scale, scale);
			mtxMark.mapRect(rcMark);
			mtxMark.mapRect(rcOval);
			mtxMark.mapRect(rcArrowOval);
			float[] pts = { ptPivot.x, ptPivot.y };
			mtxMark.mapPoints(pts);
			ptPivot.x = pts[0];
			ptPivot.y = pts[1];

			mtxMark.mapPoints(ptArrow);
		}

		// Until the area radius first changes, the previous rect equals the current one.
		mRectPrev = calcTotalRect();

		pathArrow.addArc(rcArrowOval, -angle1, angle2);
		pathArrow.lineTo(ptArrow[0], ptArrow[1]);
		pathArrow.close();

		generate(colorFrame, colorMark, colorShadow, colorArrowFrame, colorArrow);
	}

	/**
	 * These setters only store values. generate overwrites the three circle colours from its
	 * arguments.
	 */
	public void setColor(int color) {
		clrMark = color;
	}

	public void setFrameColor(int color) {
		clrMarkFrame = color;
	}

	public void setShadowColor(int color) {
		clrMarkShadow = color;
	}

	public void setAreaColor(int color) {
		clrArea = color;
	}

	public void setAreaFrameColor(int color) {
		clrAreaFrame = color;
	}

	public void setArrowColor(int color) {
		clrArrow = color;
	}

	public void setArrowFrameColor(int color) {
		clrArrowFrame = color;
	}

	public void showArrow(boolean value) {
		bArrowVisible = value;
	}

	public boolean isArrowVisible() {
		return bArrowVisible;
	}

	/**
	 * The bearing is in degrees, turned clockwise on screen around the pivot by Matrix.setRotate.
	 */
	public void setBearing(float value) {
		bearing = value;
	}

	public float getBearing() {
		return bearing;
	}

	/**
	 * Sets the radius of the area circle drawn around the mark; the rectangle
	 * covered before the change is kept as the previous rectangle.
	 */
	public void setAreaRadius(float value) {
		mRectPrev = calcTotalRect();
		areaRadius = value;
	}

	public float getAreaRadius() {
		return areaRadius;
	}

	/**
	 * This returns the stored instance, not a copy.
	 */
	public Rect getPrevRect() {
		return mRectPrev;
	}

	public Rect getRect() {
		return calcTotalRect();
	}

	public float getRadius() {
		return rcMark.width() / 2;
	}

	protected void preparePaints() {
		if (!paintsReady) {
			frameMarkPaint.setColor(clrMarkFrame);
			frameMarkPaint.setStrokeWidth(strokeWidth);
			frameMarkPaint.setStyle(Style.STROKE);

			// The blur is applied only when the shadow colour is not fully transparent.
			if (Color.alpha(clrMarkShadow) != 0) {
				frameMarkPaint.setShadowLayer(shadowBlurRadius, 1f, 1f, clrMarkShadow);
			}

			areaPaint.setStrokeWidth(strokeWidth);

			// For the defaults, the gradient runs from (0, −16) to (48, 48).
			markShader = new LinearGradient(ptPivot.x - rcMark.width() / 2, ptPivot.y - rcMark.height(), ptPivot.x
					+ rcMark.width(), ptPivot.y + rcMark.height(), clrMark, clrMarkFrame, Shader.TileMode.CLAMP);
			markPaint.setShader(markShader);
			paintsReady = true;
		}
	}

	public MyLocationMark(int size) {
		this(size, Color.argb(255, 51, 136, 255), Color.argb(255, 179, 209, 255), Color.argb(64, 0, 0, 0), Color.argb(
				255, 204, 41, 41), Color.argb(255, 255, 0, 0));
	}

	public void generate(int colorFrame, int colorMark, int colorShadow, 
			             int colorArrowFrame, int colorArrow) {
		clrMark = colorMark;
		clrMarkFrame = colorFrame;
		clrMarkShadow = colorShadow;
		clrArrow = colorArrow;
		clrArrowFrame = colorArrowFrame;

		// The paints, gradient included, are made again with the new colours.
		paintsReady = false;
		preparePaints();

		// The image is 32+4+4+6 = 46 px square, and the circle centre lands at (23, 23).
		mMarkerImage = Bitmap.createBitmap((int) rcMark.width() + strokeWidth * 2 + 4 + shadowBlurRadius * 2,
				(int) rcMark.height() + strokeWidth * 2 + 4 + shadowBlurRadius * 2, Bitmap.Config.ARGB_8888);
		// drawMarkPath hands this translate to the shader before it overwrites mtxMark, so the
		// gradient is offset by (23, 23) inside the image.
		mtxMark.setTranslate(ptPivot.x + (float) strokeWidth + shadowBlurRadius + 2, ptPivot.y + (float) strokeWidth
				+ shadowBlurRadius + 2);
		Canvas canvas = new Canvas(mMarkerImage);
		drawMarkPath(canvas, new Point((int) ptPivot.x + strokeWidth + shadowBlurRadius + 2, (int) ptPivot.y
				+ strokeWidth + shadowBlurRadius + 2));
	}

	private Rect calcTotalRect() {
		// The cast applies before the multiply, so the radius is truncated first. For example,
		// 30.7 gives 30*2+4 = 64 against markSize 54, which yields Rect(0, 0, 63, 63). The rect
		// gives only a size, with its origin at 0.
		int areaSize = (int) areaRadius * 2 + strokeWidth + 2;
		int markSize = Math.abs((int) ptArrow[1]) * 2;
		int maxSize = Math.max(areaSize, markSize);
		return new Rect(0, 0, maxSize - 1, maxSize - 1);
	}

	public void setAreaColors(int clrAreaFrameNew, int clrAreaNew) {
		clrArea = clrAreaNew;
		clrAreaFrame = clrAreaFrameNew;
	}

	/**
	 * The fill is drawn first, then the stroke; the paint is left in STROKE style.
	 */
	private void drawArea(Canvas canvas, Point pt) {
		rcWorkF.set(pt.x - areaRadius, pt.y - areaRadius, pt.x + areaRadius, pt.y + areaRadius);

		areaPaint.setColor(clrArea);
		areaPaint.setStyle(Style.FILL);
		canvas.drawOval(rcWorkF, areaPaint);

		areaPaint.setColor(clrAreaFrame);
		areaPaint.setStyle(Style.STROKE);
		areaPaint.setStrokeWidth(strokeWidth);
		canvas.drawOval(rcWorkF, areaPaint);
	}

	public void draw(Canvas canvas, Point pt) {
		// A radius of 0 skips the accuracy circle.
		if (areaRadius != 0)
			drawArea(canvas, pt);

		if (bArrowVisible) {
			// The arrow is rotated about the pivot, then moved so the pivot lands on pt. A shadow
			// radius of 0 clears the blur left by generate.
			mtxMark.setRotate(bearing, ptPivot.x, ptPivot.y);
			mtxMark.postTranslate(pt.x - ptPivot.x, pt.y - ptPivot.y);
			pathArrow.transform(mtxMark, pathArrow2);

			frameMarkPaint.setShadowLayer(0, 1f, 1f, clrMarkShadow);
			frameMarkPaint.setColor(clrArrow);
			frameMarkPaint.setStyle(Style.FILL);
			canvas.drawPath(pathArrow2, frameMarkPaint);
			frameMarkPaint.setColor(clrArrowFrame);
			frameMarkPaint.setStyle(Style.STROKE);
			frameMarkPaint.setStrokeWidth(strokeWidth);
			canvas.drawPath(pathArrow2, frameMarkPaint);
		}
		// The image is stamped last so the circle covers the arrow's base; subtracting 23 px for
		// the defaults centres it on pt.
		canvas.drawBitmap(mMarkerImage, pt.x - ptPivot.x - (float)strokeWidth - shadowBlurRadius - 2f,
				pt.y - ptPivot.y - (float)strokeWidth - shadowBlurRadius - 2f, null);
	}

	/**
	 * A wide white stroke with a shadow, then the gradient fill, then a narrow frame stroke with
	 * the shadow cleared, all drawn on a circle of radius 16 around pt.
	 */
	private void drawMarkPath(Canvas canvas, Point pt) {
		if (markPaint.getShader() != null) {
			markPaint.getShader().setLocalMatrix(mtxMark);
		}
		mtxMark.setTranslate(pt.x - ptPivot.x, pt.y - ptPivot.y);
		mtxMark.mapRect(rcWorkF, rcOval);
		if (Color.alpha(clrMarkShadow) != 0) {
			frameMarkPaint.setShadowLayer(shadowBlurRadius, 1f, 1f, clrMarkShadow);
		}
		frameMarkPaint.setColor(Color.argb(255, 255, 255, 255));
		frameMarkPaint.setStrokeWidth(strokeWidth + 2);
		canvas.drawCircle(pt.x, pt.y, rcOval.width() / 2, frameMarkPaint);
		canvas.drawCircle(pt.x, pt.y, rcOval.width() / 2, markPaint);
		frameMarkPaint.setColor(clrMarkFrame);
		frameMarkPaint.setStrokeWidth(strokeWidth);
		frameMarkPaint.setShadowLayer(0, 1f, 1f, clrMarkShadow);
		canvas.drawCircle(pt.x, pt.y, rcOval.width() / 2, frameMarkPaint);
	}
}
