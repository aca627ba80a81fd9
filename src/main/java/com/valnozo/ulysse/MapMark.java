/*
 * Renders a teardrop map marker and its slanted, blurred shadow, and can also draw a translucent
 * circular area. The constructor scales the base 41x62 outline to the requested height and builds
 * the vector outline. It then sets up the paints and renders the marker and its shadow once into
 * bitmaps. draw blits those bitmaps so that the pivot, the marker's tip, lands on the given point,
 * while drawPath redraws the vector outline directly. mtxMark is shared scratch state:
 * prepareImages and drawPath each set it before drawMarkPath or a path transform reads it.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public class MapMark {
	protected int clrMark = Color.argb(0xFF, 179, 209, 255);
	protected int clrMarkFrame = Color.argb(0xFF, 0x33, 0x88, 0xFF);

	protected int clrMarkShadow = Color.argb(64, 0, 0, 0);

	protected int clrArea = Color.argb(40, 128, 0, 255);
	protected int clrAreaFrame = Color.argb(80, 128, 0, 255);

	/**
	 * The arc starts at angle1 and sweeps angle3 degrees on rcOval, so it ends at 106 (149 + 317 -
	 * 360). The gap at the bottom is closed by lines through the pivot.
	 */
	protected float angle1 = 149;
	protected float angle2 = 106;
	protected float angle3 = 317;

	protected Path pathMark = new Path();
	protected Path pathMark2 = new Path();
	
	protected Bitmap mMarkerImage;
	protected Bitmap mMarkerShadowImage;

	protected Matrix mtxMark = new Matrix();

	protected RectF rcOval = new RectF(0, 0, 41, 41);
	protected RectF rcMark = new RectF(0, 0, 41, 62);
	protected PointF ptPivot = new PointF(22, 62);
	
	protected float shadowXSkew = 2;
	protected float shadowYScale = 0.45f;
	protected int shadowBlurRadius = 2;
	protected int shadowAlpha = 64; // 0-255

	protected int strokeWidth = 2;
	
	protected Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint frameMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	
	protected boolean paintsReady = false;
	
	private RectF rcWorkF = new RectF();
	private Context mContext;
	
	public MapMark(Context context, int height, int colorFrame, int colorMark, int colorShadow) {
		this.mContext = context;
		// Scales all three shapes by height/62 around the origin; a height of 31 gives a scale of
		// 0.5, a 20.5x31 box and a pivot at (11, 31).
		if (height != rcMark.height()) {
			float Scale = height/rcMark.height();

			mtxMark.setScale(Scale, Scale);

			mtxMark.mapRect(rcMark);
			mtxMark.mapRect(rcOval);
			float pts[] = {ptPivot.x, ptPivot.y};

			mtxMark.mapPoints(pts);
			ptPivot.x = pts[0];
			ptPivot.y = pts[1];
		}
		
		pathMark.moveTo(ptPivot.x, ptPivot.y);
		pathMark.addArc(rcOval, angle1, angle3);
		pathMark.lineTo(ptPivot.x, ptPivot.y);
		pathMark.close();
		
		clrMark = colorMark;
		clrMarkFrame = colorFrame;
		clrMarkShadow = colorShadow;

		preparePaints();
		prepareImages();
	}
	
	protected void preparePaints() {
		// Runs once; later calls do nothing until setMarkColors clears paintsReady.
		if (!paintsReady) {
			frameMarkPaint.setColor(clrMarkFrame);
			frameMarkPaint.setStrokeWidth(strokeWidth);
			frameMarkPaint.setStyle(Paint.Style.STROKE);
			frameMarkPaint.setStrokeJoin(Paint.Join.ROUND);
			frameMarkPaint.setStrokeCap(Paint.Cap.ROUND);

			areaPaint.setStrokeWidth(strokeWidth);
			
			// The gradient runs from the top-left corner to (width, pivot y), going from the mark
			// colour to the frame colour.
			LinearGradient markShader = new LinearGradient(0, 0, rcMark.width(), ptPivot.y, clrMark, clrMarkFrame, Shader.TileMode.CLAMP);
			markPaint.setShader(markShader);
			
			paintsReady = true;
		}
	}
	
	public MapMark(Context context, int height) {
		this(context, height, Color.argb(255, 51, 136, 255),Color.argb(0xFF, 179, 209, 255),Color.argb(64, 0, 0, 0));
	}
	
	protected void prepareImages() {
		// The padding of strokeWidth+2 on each side leaves room for the white halo, which is
		// stroked strokeWidth+2 wide. draw subtracts the same padding when it positions the
		// bitmap.
		mMarkerImage = Bitmap.createBitmap((int)rcMark.width() + strokeWidth*2 + 4, (int)rcMark.height() + strokeWidth*2 + 4, Bitmap.Config.ARGB_8888);

		mtxMark.setTranslate(strokeWidth + 2, strokeWidth + 2);
		Canvas canvas = new Canvas(mMarkerImage);
		drawMarkPath(canvas);
		
		// Builds the shadow transform around the pivot. It moves the tip to the origin, squashes
		// the height to 0.45, skews sideways by -2, turns 10 degrees and moves back. The shadow's
		// tip therefore stays at the pivot, so draw can anchor both bitmaps at the same offset.
		mtxMark.reset();
		mtxMark.preTranslate(-ptPivot.x, -ptPivot.y);
		mtxMark.postScale(1, shadowYScale);
		mtxMark.postSkew(-shadowXSkew, 0);
		mtxMark.postRotate(10);
		mtxMark.postTranslate(ptPivot.x, ptPivot.y);

		pathMark.transform(mtxMark, pathMark2);

		MaskFilter mBlur = new BlurMaskFilter(shadowBlurRadius, BlurMaskFilter.Blur.NORMAL);
		// The width is multiplied by skew+1 to hold the sideways-skewed shape, while the height
		// keeps the full mark height plus the blur margin.
		mMarkerShadowImage = Bitmap.createBitmap((int)((rcMark.width() + shadowBlurRadius*2)*(shadowXSkew + 1) + 1), (int)(rcMark.height() + shadowBlurRadius*2), Bitmap.Config.ARGB_8888);
		frameMarkPaint.setMaskFilter(mBlur);
		
		frameMarkPaint.setColor(clrMarkShadow);
		frameMarkPaint.setStyle(Paint.Style.FILL);
		Canvas canvas2 = new Canvas(mMarkerShadowImage);
		canvas2.drawPath(pathMark2, frameMarkPaint);

		// frameMarkPaint is shared with drawMarkPath, so the blur, the shadow colour and the fill
		// style are undone here before any later vector drawing.
		frameMarkPaint.setMaskFilter(null);
		frameMarkPaint.setColor(clrMarkFrame);
		frameMarkPaint.setStyle(Paint.Style.STROKE);
		frameMarkPaint.setStrokeWidth(strokeWidth);
		}
	
	/**
	 * Draws pathMark through the current mtxMark in three passes. A wider white stroke forms a
	 * halo, a checker-bitmap fill is clipped to the outline, and the frame stroke goes on top. The
	 * checker resource is decoded on every call. The gradient shader gets mtxMark as its local
	 * matrix and is put back on markPaint after the fill.
	 */
	protected void drawMarkPath(Canvas canvas) {
		pathMark.transform(mtxMark, pathMark2);
		
		frameMarkPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
		frameMarkPaint.setStrokeWidth(strokeWidth + 2);
		canvas.drawPath(pathMark2, frameMarkPaint);
		
		Bitmap bmInternals = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.checker);
		BitmapShader bitmapShader = new BitmapShader(bmInternals, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		Shader drawShader = markPaint.getShader();
		if (drawShader != null) {
			drawShader.setLocalMatrix(mtxMark);
		}
		
		markPaint.setShader(bitmapShader);
		
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipPath(pathMark2, Region.Op.INTERSECT);
		canvas.drawPath(pathMark2, markPaint);
		canvas.restore();
		
		if (drawShader != null)
			markPaint.setShader(drawShader);
		
		frameMarkPaint.setColor(clrMarkFrame);
		frameMarkPaint.setStrokeWidth(strokeWidth);
		canvas.drawPath(pathMark2, frameMarkPaint);
	}
	
	public void draw(Canvas canvas, Point pt, boolean drawShadow) {
		if (drawShadow) {
			canvas.drawBitmap(mMarkerShadowImage, pt.x - ptPivot.x, pt.y - ptPivot.y, null);
		}
			
		// The marker bitmap carries the padding on top of the pivot offset. With strokeWidth 2 and
		// the unscaled pivot (22, 62), it is drawn at pt minus (26, 66).
		canvas.drawBitmap(mMarkerImage, pt.x - ptPivot.x - strokeWidth - 2, pt.y - ptPivot.y - strokeWidth - 2, null);
		
	}

	/**
	 * Fills a translucent disc of the given radius around pt, then strokes its outline; both
	 * passes use areaPaint.
	 */
	public void drawArea(Canvas canvas, Point pt, int radius) {
		rcWorkF.set(pt.x - radius, pt.y - radius, pt.x + radius, pt.y + radius);

		areaPaint.setColor(clrArea);
		areaPaint.setStyle(Paint.Style.FILL);
		canvas.drawOval(rcWorkF, areaPaint);
		
		areaPaint.setColor(clrAreaFrame);
		areaPaint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(rcWorkF, areaPaint);
	}
	
	public void setAreaColors(int clrAreaFrameNew, int clrAreaNew) {
		clrArea = clrAreaNew;
		clrAreaFrame = clrAreaFrameNew;
	}
	
	public void drawShadow(Canvas canvas, Point pt) {
		// Anchors the shadow by its bottom edge at pt.y, unlike draw, which anchors it by the
		// pivot.
		canvas.drawBitmap(mMarkerShadowImage, pt.x - rcMark.left, pt.y - mMarkerShadowImage.getHeight(), null);
	}

	public void drawPath(Canvas canvas, Point pt, boolean drawShadow) {
		if (drawShadow) {
			canvas.drawBitmap(mMarkerShadowImage, pt.x - ptPivot.x, pt.y - ptPivot.y, null);
		}
		
		// Places the pivot on pt; mtxMark keeps this translation after the call returns.
		mtxMark.setTranslate(pt.x - ptPivot.x, pt.y - ptPivot.y);
		
		drawMarkPath(canvas);
	}
	
	public void setMarkColors(int clrMarkFrameNew, int clrMarkNew,	int clrMarkShadowNew) {
		clrMark = clrMarkNew;
		clrMarkFrame = clrMarkFrameNew;
		clrMarkShadow = clrMarkShadowNew;
		// Clearing the flag makes preparePaints rebuild the gradient. prepareImages then
		// re-renders both bitmaps, which picks up the new shadow colour.
		paintsReady = false;
		preparePaints();
		prepareImages();
	}
}
