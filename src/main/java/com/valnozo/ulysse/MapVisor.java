/*
 * Draws a map pin: a circle above a pointed tip, where the tip is the pivot that lands on the
 * target point. The constructor scales the base 42-px geometry to the requested size and builds
 * the pin outline and the inner screen circle. It then calls generate, which bakes a static pin
 * into mVisorImage. One draw overload paints a growing pin straight from the path for the appear
 * animation. The other stamps the baked image and, when given a bitmap, shows an enlarged patch of
 * it inside the screen with a reticle. Both draw overloads and generate reuse mtxMark and
 * pathVisor2 as scratch, so calls must not overlap.
 */
package com.valnozo.ulysse;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.animation.OvershootInterpolator;

public class MapVisor {
	protected int clr = Color.argb(255, 179, 209, 255);
	protected int clrFrame = Color.argb(255, 51, 136, 255);
	protected int clrShadow = Color.argb(64, 0, 0, 0);

	/**
	 * The arc starts at 95° and sweeps 350°, so it leaves a 10° gap at the bottom of the circle,
	 * where the path runs down to the tip.
	 */
	protected float angle1 = 95;
	protected float angle2 = 350;

	protected Path pathVisor = new Path();
	protected Path pathScreen = new Path();
	protected Path pathVisor2 = new Path();

	protected Matrix mtxMark = new Matrix();

	/**
	 * Base geometry for a 42-px pin: the tip at (21, 66) sits 24 px below the circle, and the
	 * reticle centre sits 46 px above the tip.
	 */
	protected RectF rcVisor = new RectF(0, 0, 42, 42);
	protected RectF rcScreen = new RectF(3, 3, 39, 39);

	protected PointF ptPivot = new PointF(21, 66);
	protected PointF ptReticlePivot = new PointF(0, 46);

	protected int shadowBlurRadius = 2;
	protected int shadowAlpha = 64;
	protected int strokeWidth = 2;

	protected Bitmap mVisorImage;
	protected Bitmap mVisorShadowImage;

	protected Paint visorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint reticlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	protected Paint frameVisorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected boolean paintsReady = false;

	private RectF rcWorkF = new RectF();

	protected int reticleRad = 10;

	private OvershootInterpolator grow = new OvershootInterpolator(1.3f);

	public MapVisor(int size, int colorFrame, int colorMark, int colorShadow) {

		// Example: size 84 gives scale 2, so rcVisor becomes 84 px and the pivot moves to (42,
		// 132); the draw methods overwrite mtxMark later.
		if (size != rcVisor.height()) {
			float scale = (float) size / rcVisor.height();
			mtxMark.setScale(scale, scale);
			mtxMark.mapRect(rcVisor);
			mtxMark.mapRect(rcScreen);
			float[] pts = { ptPivot.x, ptPivot.y };
			mtxMark.mapPoints(pts);
			ptPivot.x = pts[0];
			ptPivot.y = pts[1];
			pts[0] = ptReticlePivot.x;
			pts[1] = ptReticlePivot.y;
			mtxMark.mapPoints(pts);
			ptReticlePivot.x = pts[0];
			ptReticlePivot.y = pts[1];
		}

		pathVisor.moveTo(ptPivot.x, ptPivot.y);
		pathVisor.addArc(rcVisor, angle1, angle2);
		pathVisor.lineTo(ptPivot.x, ptPivot.y);
		pathVisor.close();

		pathScreen.addOval(rcScreen, Direction.CW);
		pathScreen.close();

		generate(colorFrame, colorMark, colorShadow);

		// Integer division: size 42 gives a reticle radius of 4.
		reticleRad = size / 10;

		reticlePaint.setStyle(Style.STROKE);

		bitmapPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
	}

	protected void preparePaints() {
		if (!paintsReady) {
			frameVisorPaint.setColor(clrFrame);
			frameVisorPaint.setStrokeWidth(strokeWidth);
			frameVisorPaint.setStyle(Style.STROKE);
			frameVisorPaint.setStrokeJoin(Join.ROUND);
			frameVisorPaint.setStrokeCap(Cap.ROUND);

			areaPaint.setStrokeWidth(strokeWidth);

			// The gradient runs in pin-local coordinates from the top-left to (width, tip y); the
			// draw methods set its local matrix so it moves with the path.
			LinearGradient markShader = new LinearGradient(0, 0, rcVisor.width(), ptPivot.y, clr, clrFrame,
					Shader.TileMode.CLAMP);
			visorPaint.setShader(markShader);

			paintsReady = true;
		}
	}

	public MapVisor(int size) {
		this(size, Color.argb(255, 51, 136, 255), Color.argb(255, 179, 209, 255), Color.argb(64, 0, 0, 0));
	}

	public void generate(int colorFrame, int colorMark, int colorShadow) {
		clr = colorMark;
		clrFrame = colorFrame;
		clrShadow = colorShadow;

		// The paints, gradient included, are made again with the new colours.
		paintsReady = false;
		preparePaints();

		// The padding fits the widest stroke and the shadow: the default image is 42+8+4+4 = 58 px
		// wide and 66+16 = 82 px high, with the tip at (29, 74).
		mVisorImage = Bitmap.createBitmap((int) rcVisor.width() + (strokeWidth + 2) * 2 + 4 + shadowBlurRadius * 2,
				(int) ptPivot.y + (strokeWidth + 2) * 2 + 4 + shadowBlurRadius * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mVisorImage);
		drawVisorPath(canvas, new Point((int) (ptPivot.x + (strokeWidth + 2) + shadowBlurRadius + 2), (int) (ptPivot.y
				+ (strokeWidth + 2) + shadowBlurRadius + 2)));
	}

	
	/**
	 * Рисует визор в точке pt, масштабируя его анимацией появления
	 * @param canvas
	 * @param pt - положение
	 * @param param - ход анимации появления
	 */
	public void draw(Canvas canvas, Point pt, float param) {
		// The overshoot curve goes above 1 before it settles at 1, so the pin briefly overgrows.
		float scale = grow.getInterpolation(param);

		mtxMark.reset();

		// The pivot is moved to the origin, scaled, then moved to pt, so the tip stays on pt while
		// the body grows.
		mtxMark.preTranslate(-ptPivot.x, -ptPivot.y);
		mtxMark.postScale(scale, scale);
		mtxMark.postTranslate(pt.x, pt.y);

		pathVisor.transform(mtxMark, pathVisor2);
		if (visorPaint.getShader() != null) {
			visorPaint.getShader().setLocalMatrix(mtxMark);
		}
		// A wide white stroke with a shadow forms a halo, the gradient fill covers its inner half,
		// and a narrow frame stroke goes on top with the shadow cleared; the paint is left in that
		// last state.
		frameVisorPaint.setColor(Color.argb(255, 255, 255, 255));
		frameVisorPaint.setStrokeWidth(strokeWidth + 2);
		frameVisorPaint.setShadowLayer(shadowBlurRadius, 1f, 2f, clrShadow);
		canvas.drawPath(pathVisor2, frameVisorPaint);
		canvas.drawPath(pathVisor2, visorPaint);
		frameVisorPaint.setColor(clrFrame);
		frameVisorPaint.setStrokeWidth(strokeWidth);
		frameVisorPaint.setShadowLayer(0, 0, 0, clrShadow);
		canvas.drawPath(pathVisor2, frameVisorPaint);
	}

	/**
	 * This is the same three-pass drawing at scale 1; generate uses it to bake mVisorImage.
	 */
	private void drawVisorPath(Canvas canvas, Point pt) {
		mtxMark.setTranslate(pt.x - ptPivot.x, pt.y - ptPivot.y);
		pathVisor.transform(mtxMark, pathVisor2);
		if (visorPaint.getShader() != null) {
			visorPaint.getShader().setLocalMatrix(mtxMark);
		}
		frameVisorPaint.setColor(Color.argb(255, 255, 255, 255));
		frameVisorPaint.setStrokeWidth(strokeWidth + 2);
		frameVisorPaint.setShadowLayer(shadowBlurRadius, 1f, 2f, clrShadow);
		canvas.drawPath(pathVisor2, frameVisorPaint);
		canvas.drawPath(pathVisor2, visorPaint);
		frameVisorPaint.setColor(clrFrame);
		frameVisorPaint.setStrokeWidth(strokeWidth);
		frameVisorPaint.setShadowLayer(0, 0, 0, clrShadow);
		canvas.drawPath(pathVisor2, frameVisorPaint);
	}

	Rect rcWork = new Rect();
	Rect rcWork2 = new Rect();

	public void draw(Canvas canvas, Point pt, Bitmap bmp) {
		// off equals the padding used in generate, so the baked tip lands on pt: for the default
		// size, offx = pt.x − 21 − 8 = pt.x − 29.
		int off = strokeWidth + 2 + shadowBlurRadius + 2;

		float offx = pt.x - ptPivot.x - (float) off;
		float offy = pt.y - ptPivot.y - (float) off;

		canvas.drawBitmap(mVisorImage, offx, offy, null);

		if (bmp != null) {

			canvas.save();

			mtxMark.setTranslate(pt.x - ptPivot.x, pt.y - ptPivot.y);
			pathScreen.transform(mtxMark, pathVisor2);

			canvas.clipPath(pathVisor2);
			int w = (int) (rcScreen.width() / 2);
			rcWork.set(pt.x - w, pt.y - w, pt.x + w, pt.y + w);

			// This is the screen circle's box on the canvas; for the defaults it is (pt.x−18,
			// pt.y−63, pt.x+18, pt.y−27).
			rcWork2.set((int) (rcScreen.left + pt.x - ptPivot.x), (int) (rcScreen.top + pt.y - ptPivot.y),
					(int) (rcScreen.right + pt.x - ptPivot.x), (int) (rcScreen.bottom + pt.y - ptPivot.y));

			// The source is rcWork2 shifted by (−1, 44) for the defaults, then inset 10 px per
			// side, giving (pt.x−9, pt.y−9, pt.x+7, pt.y+7). That 16-px patch of bmp, read in
			// canvas coordinates, fills the 36-px screen at about 2.25×.
			rcWork.set(rcWork2);
			rcWork.offset((int) (ptPivot.x - rcScreen.width() / 2 - off / 2),
					(int) (ptPivot.y - rcScreen.height() / 2 - off / 2));
			rcWork.inset((int) (rcWork2.width() * 0.3), (int) (rcWork2.height() * 0.3f));

			canvas.drawBitmap(bmp, rcWork, rcWork2, bitmapPaint);

			canvas.restore();

			// The outline is drawn after restore so the clip does not cut it; pathVisor2 still
			// holds the moved screen circle.
			canvas.drawPath(pathVisor2, frameVisorPaint);

			// A white 3-px ring sits under a black 1-px ring, so the reticle shows on both light
			// and dark map areas.
			reticlePaint.setColor(0xFF_FF_FF_FF);
			reticlePaint.setStrokeWidth(3);
			canvas.drawCircle(pt.x - ptReticlePivot.x, pt.y - ptReticlePivot.y, reticleRad, reticlePaint);

			reticlePaint.setColor(0xFF_00_00_00);
			reticlePaint.setStrokeWidth(1);
			canvas.drawCircle(pt.x - ptReticlePivot.x, pt.y - ptReticlePivot.y, reticleRad, reticlePaint);
		}
	}
}
