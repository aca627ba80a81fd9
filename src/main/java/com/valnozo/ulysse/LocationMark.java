/*
 * Draws a location marker on a map: a translucent circle for the accuracy radius, an optional
 * arrow rotated to the bearing, and a round mark on top. generate renders the mark once into an
 * offscreen bitmap through preparePaints and drawMarkPath. Each draw only copies that bitmap so
 * the pivot lands on the location's screen pixel, while the area and arrow are painted directly
 * every time. Geometry is defined for a 32-pixel mark and scaled once in the constructor, and
 * mtxMark is a scratch matrix that each user resets before use.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Projection;

public class LocationMark extends Location 
{

	protected int clrMark            = Color.argb(255, 0xB3, 0xD1, 0xFF);
	protected int clrMarkFrame       = Color.argb(255, 0x33, 0x88, 0xFF);
	protected int clrMarkShadow      = Color.argb( 64,    0,    0,    0);
	protected int clrArea            = Color.argb( 20, 0x80,    0, 0xFF);
	protected int clrAreaFrame       = Color.argb( 40, 0x80,    0, 0xFF);
	protected int clrArrow           = Color.argb(255, 0xFF,    0,    0);
	protected int clrArrowFrame      = Color.argb(255, 0xCC, 0x29, 0x29);
			  
	protected float   angle1 		= 111f;	// start angle of pointer arc
	protected float   angle2 		= 41f; 	// sweep angle of pointer arc
	protected float   arrowRadius 	= 23.25f;	// radius of arrow circle
	protected float   arrowY 		= 44f;
	protected float   markRadius 	= 16.5f;	// radius of mark circle (without frame)
	protected int 	  shadowBlurRadius = 3;	// radius of shadow blur
	protected int     strokeWidth 	= 2; //stroke width of pointer main circle
	
	
	protected Path     pathArrow = new Path(), pathArrow2 = new Path();
	protected Matrix   mtxMark = new Matrix();
	protected RectF	   rcOval = new RectF(0, 0, 32, 32);
	protected RectF	   rcArrowOval = new RectF(-7, -7, 40, 40);
	protected RectF	   rcMark = new RectF(0, 0, 32, 32);
	protected PointF   ptPivot = new PointF(16, 16);	// position of mark pivot
	/**
	 * Tip of the direction arrow, above the pivot in unrotated geometry, since negative y is up.
	 */
	protected float[]  ptArrow = {16, -27};
	
	protected RectF	   rcWorkF = new RectF();

	protected Paint	   markPaint = new Paint(Paint.ANTI_ALIAS_FLAG), frameMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG), areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Bitmap   mMarkerImage = null;
	
	protected LinearGradient markShader;
	
	protected boolean paintsReady = false;

	protected boolean bArrowVisible = true;
	

	public void setColor(int color) {
		clrMark = color;
	}

	public void setFrameColor(int color) {
		clrMarkFrame = color;
	}

	public void setShadowColor(int color) {
		clrMarkShadow = color;
	}	

	/**
	 * Area and arrow colours are read on every draw, so a change shows on the next frame.
	 */
	public void setAreaColor(int color) {
		this.clrArea = color;
	}

	public void setAreaFrameColor(int color) {
		this.clrAreaFrame = color;
	}

	public void setArrowColor(int color) {
		this.clrArrow = color;
	}

	public void setArrowFrameColor(int color) {
		this.clrArrowFrame = color;
	}
	
	public void showArrow(boolean value) {
		bArrowVisible = value;
	}
	
	public boolean isArrowVisible() {
		return bArrowVisible;
	}
	
/////////////////////////////////////////////////
	boolean active = false;
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean val) {
		active = val;
	}
	
///////////////////////////////////////////////////
	private Context mContext;
	
    public LocationMark (Context context, int size, int resourceId) {
    	this(context, size, resourceId, Color.argb(255, 0x33, 0x88, 0xFF), Color.argb(255, 0xB3, 0xD1, 0xFF),	Color.argb( 64,    0,    0,    0),
    			Color.argb(255, 0xCC, 0x29, 0x29), Color.argb(255, 0xFF, 0, 0));
    }
    
	/**
	 * A size of 0 or 32 keeps the base geometry; otherwise every shape and point is scaled about
	 * the origin. Size 48 gives scale 1.5, pivot (24,24), arrow tip (24,-40.5) and arrow oval
	 * (-10.5,-10.5,60,60). The arrow path and the bitmap are built from these values, so scaling
	 * has to happen first.
	 */
	public LocationMark (Context context, int size, int resourceId, int colorFrame, int colorMark, int colorShadow, int colorArrowFrame, int colorArrow) {
		super("none");
		
		mContext = context;
		bitmapResId = resourceId;
		
		if (size != 0) {
			if (size != rcMark.height()) {
				// scale geometry to the requested size
				float scale = (float)size / rcMark.height();
				mtxMark.setScale(scale, scale);

				mtxMark.mapRect(rcMark);
				mtxMark.mapRect(rcOval);
				mtxMark.mapRect(rcArrowOval);
				
				float [] pts = {ptPivot.x, ptPivot.y};
				mtxMark.mapPoints(pts);
				ptPivot.x = pts[0];
				ptPivot.y = pts[1];
				
				mtxMark.mapPoints(ptArrow);
			}
		}
		// Arc angles run clockwise from the positive x axis, so a 41-degree sweep from -111
		// crosses the top of the oval; closing it to the tip forms a wedge pointing up, which draw
		// rotates by the bearing.
		pathArrow.addArc(rcArrowOval, -angle1, angle2);
		pathArrow.lineTo(ptArrow[0], ptArrow[1]);
		pathArrow.close();
		
		generate(colorFrame, colorMark, colorShadow, colorArrowFrame, colorArrow);
	}
	
	private Rect mRectPrev = new Rect();
	private int bitmapResId = 0;
	
	public Rect getPrevRect() {
		return mRectPrev;
	}
	
	public Rect getRect(Projection proj) {
		return calcTotalRect(proj);
	}
	
	public float getRadius() {
		return rcMark.width() / 2;
	}
	
	
	/**
	 * The gradient fades from clrMark to clrMarkFrame across a box around the pivot; its
	 * coordinates are local and are shifted by the shader's local matrix when drawn.
	 */
	protected void preparePaints() {
		if (!paintsReady) {
			frameMarkPaint.setColor(clrMarkFrame);
			frameMarkPaint.setStrokeWidth(strokeWidth);
			frameMarkPaint.setStyle(Paint.Style.STROKE);
			if (Color.alpha(clrMarkShadow) != 0)
				frameMarkPaint.setShadowLayer(shadowBlurRadius, 1, 1, clrMarkShadow);

			areaPaint.setStrokeWidth(strokeWidth);
			
			markShader = new LinearGradient(ptPivot.x - rcMark.width()/2, ptPivot.y - rcMark.height(), ptPivot.x + rcMark.width(), ptPivot.y + rcMark.height(), clrMark, clrMarkFrame, Shader.TileMode.CLAMP);
			markPaint.setShader(markShader);
			
			paintsReady = true;
		}
	}
	
	/**
	 * An existing bitmap is erased to transparent and reused, so its size stays as the first call
	 * set it. A margin of strokeWidth + shadowBlurRadius + 2 on each side leaves room for the
	 * thick frame and shadow: with defaults the bitmap is 4 + 4 + 6 + 32 = 46 pixels square and
	 * the pivot is drawn at (23,23).
	 */
	public void generate(int colorFrame, int colorMark, int colorShadow, int colorArrowFrame, int colorArrow) {

		clrMark = colorMark;
		clrMarkFrame = colorFrame;
		clrMarkShadow = colorShadow;
		clrArrow = colorArrow;
		clrArrowFrame = colorArrowFrame;
		
		preparePaints();
		
		if (mMarkerImage == null) {
			// create new bitmap
			// its size is considering expanding by positive and negative offsets
			
			mMarkerImage = Bitmap.createBitmap(
					2 * strokeWidth + 4 + shadowBlurRadius * 2 + (int)rcMark.width(),
					2 * strokeWidth + 4 + shadowBlurRadius * 2 + (int)rcMark.height(), 
					Bitmap.Config.ARGB_8888);
		}
		else {
			mMarkerImage.eraseColor(Color.argb(0, 0, 0, 0));
		}
		// Moves the gradient to the pivot's place in the bitmap; drawMarkPath applies this matrix
		// as the shader's local matrix.
		mtxMark.setTranslate(ptPivot.x + strokeWidth + shadowBlurRadius + 2,
				ptPivot.y + strokeWidth + shadowBlurRadius + 2);
		Canvas bitmapCanvas = new Canvas(mMarkerImage);
		drawMarkPath(bitmapCanvas, new Point(
				(int)ptPivot.x + strokeWidth + shadowBlurRadius + 2,
				(int)ptPivot.y + strokeWidth + shadowBlurRadius + 2));
	}
	
	/**
	 * Gives only a size anchored at (0,0), not a screen position: the larger of the accuracy
	 * radius plus frame and twice the arrow tip's height. With defaults markSize is 54, so a
	 * 10-pixel accuracy gives 14 and the rect is (0,0,53,53).
	 */
	private Rect calcTotalRect(Projection proj) {
		int areaSize = (int)proj.metersToEquatorPixels(getAccuracy()) + strokeWidth + 2;
		int markSize = Math.abs((int) ptArrow[1]) * 2;
		int maxSize = Math.max(areaSize, markSize);
		return new Rect(0, 0, maxSize - 1, maxSize - 1);
	}

	public void setAreaColors(int colorAreaFrame, int colorArea) {
		clrArea = colorArea;
		clrAreaFrame = colorAreaFrame;
	}
	
	private void drawArea(Canvas canvas, Point pt, float areaRadius) {
		rcWorkF.set(pt.x - areaRadius, pt.y - areaRadius, pt.x + areaRadius, pt.y + areaRadius);
		areaPaint.setColor(clrArea);
		areaPaint.setStyle(Paint.Style.FILL);
		canvas.drawOval(rcWorkF, areaPaint);

		areaPaint.setColor(clrAreaFrame);
		areaPaint.setStyle(Paint.Style.STROKE);
		areaPaint.setStrokeWidth(strokeWidth);
		canvas.drawOval(rcWorkF, areaPaint);
	}
	
	Point screenPoint = new Point();
	
	public Point getScreenPos(Projection projection) {
		Point pt = new Point();
		Double latitude = getLatitude() * 1E6;
		Double longitude = getLongitude() * 1E6;
		GeoPoint myGeoPoint = new GeoPoint(latitude.intValue(), longitude.intValue());
		projection.toPixels(myGeoPoint, pt);
		return pt;
	}
	
    /**
     * When true, draw keeps the previous screenPoint, which starts at (0,0), instead of projecting
     * the location.
     */
    boolean stickOnScreen = false;
    
	public Point draw(Canvas canvas, Projection projection) {
        if (!stickOnScreen)
            screenPoint = getScreenPos(projection);
		
		// draw area circle
        if (getAccuracy() != 0.0f) {
        	float areaRadius = projection.metersToEquatorPixels(getAccuracy());
        	drawArea(canvas, screenPoint, areaRadius);
        }
        
        mRectPrev = calcTotalRect(projection);
        
        // draw direction arrow
        if (bArrowVisible) {
        	// Rotates about the pivot first, then translates so the pivot sits at screenPoint;
        	// translating first would rotate around the wrong point.
        	mtxMark.setRotate(getBearing(), ptPivot.x, ptPivot.y);
			mtxMark.postTranslate(screenPoint.x - ptPivot.x, screenPoint.y - ptPivot.y);
			pathArrow.transform(mtxMark, pathArrow2);
        	
			// A zero radius removes any shadow layer, such as the one preparePaints sets, so the
			// arrow has none.
			frameMarkPaint.setShadowLayer(0, 1, 1, clrMarkShadow);
        	frameMarkPaint.setColor(clrArrow);
        	frameMarkPaint.setStyle(Paint.Style.FILL);
        	canvas.drawPath(pathArrow2, frameMarkPaint);
			
			frameMarkPaint.setColor(clrArrowFrame);
			frameMarkPaint.setStyle(Paint.Style.STROKE);
			frameMarkPaint.setStrokeWidth(strokeWidth);
			canvas.drawPath(pathArrow2, frameMarkPaint);
        }
        
        // mark image is already drawn, just draw it on canvas center 
       	canvas.drawBitmap(mMarkerImage, screenPoint.x - ptPivot.x - strokeWidth - shadowBlurRadius - 2,
       			screenPoint.y - ptPivot.y - strokeWidth - shadowBlurRadius - 2, null);
       	
		return screenPoint;
	}	
   
	/**
	 * Paints three layers: a frame circle two pixels wider with an offset shadow, the gradient
	 * circle over it, then a thin unshadowed frame, so the thick frame shows as one pixel of rim
	 * plus shadow. It relies on frameMarkPaint being STROKE, which preparePaints sets and draw
	 * leaves at its end.
	 */
	private void drawMarkPath(Canvas canvas, Point pt) {
		if (Color.alpha(clrMarkShadow) != 0) {
			frameMarkPaint.setShadowLayer(shadowBlurRadius, 2, 2, clrMarkShadow);
		}
     	
        frameMarkPaint.setColor(clrMarkFrame);
        frameMarkPaint.setStrokeWidth(strokeWidth + 2);

		canvas.drawCircle(pt.x, pt.y, rcOval.width() / 2, frameMarkPaint);
		
		Shader drawShader = markPaint.getShader();
    
		if (drawShader != null) {
			drawShader.setLocalMatrix(mtxMark);
		}
		
		canvas.drawCircle(pt.x, pt.y, rcOval.width() / 2, markPaint);
		
		mtxMark.setTranslate(pt.x - ptPivot.x, pt.y - ptPivot.y);
		mtxMark.mapRect(rcWorkF, rcOval);
		
		// draw inner picture of location mark
		if (bitmapResId != 0) {
			
			// Decoded on each call and set as markPaint's shader for this one draw; the gradient
			// shader is put back afterwards so later draws keep it.
			Bitmap bmInternals = BitmapFactory.decodeResource(mContext.getResources(), bitmapResId);
			BitmapShader bitmapShader = new BitmapShader(bmInternals, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			markPaint.setShader(bitmapShader);

			Path pathMark = new Path();
			pathMark.addCircle(pt.x, pt.y, rcOval.width() / 2, Path.Direction.CW);
				
			pathMark.close();
			
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// INTERSECT keeps within the current clip. The save and restore around it bring the
			// previous clip back.
			canvas.clipPath(pathMark, Region.Op.INTERSECT);
			canvas.drawPath(pathMark, markPaint);
			canvas.restore();
			
			// restore shader
			if (drawShader != null)
				markPaint.setShader(drawShader);
		}
		
        frameMarkPaint.setColor(clrMarkFrame);
        frameMarkPaint.setStrokeWidth(strokeWidth);
        frameMarkPaint.setShadowLayer(0, 1, 1, clrMarkShadow);
		canvas.drawCircle(pt.x, pt.y, rcOval.width() / 2, frameMarkPaint);
	}
   
    
   
}
