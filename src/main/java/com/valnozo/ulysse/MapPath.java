package com.valnozo.ulysse;

import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;

/**
 * Enhanced custom map path with some drawing effects
 */
public class MapPath extends Path {
	// Drawing modes
	public static final int  STYLE_NONE = 0;
	public static final int  STYLE_SMOOTH = 1;
	public static final int  STYLE_DASH = 2;
	public static final int  STYLE_ARROW = 3;
	public static final int  STYLE_DASH_SMOOTH = 4;
	public static final int  STYLE_ARROW_SMOOTH = 5;

	/**
	 * Decides moveTo versus lineTo. reset and rewind zero it so the next point starts a new
	 * contour.
	 */
	private int nPoints = 0;
	
	// Modes of drawing
	private int nEffect = 0;
	/**
	 * Indexed by the STYLE_ constants, so it must hold six entries.
	 */
	private PathEffect mEffects[];
	
	// Path object for making dashes
	private Path mDash;
	private float mPhase;

	public MapPath() {
		super();
		initialise();
	}
	
	/**
	 * The copy shares the effect array and dash path with src, so a phase change on either affects
	 * both. nEffect, nPoints and mPhase start at 0.
	 */
	public MapPath(MapPath src) {
		super(src);
		mEffects = src.mEffects;
		mDash = src.mDash;
	}

	/**
	 * Sets rendering drawing mode
	 * @param effect - drawing mode index
	 */
	public void setEffect(int effect) {
		// Values outside 0..5 are ignored and the previous mode is kept.
		if (effect >= 0 && effect <= 5)
			nEffect = effect;
	}
	
	/**
	 * Sets current phase of dash patterns
	 * @param phase - phase offset
	 */
	public void setPhase(int phase) {
		// Effects are rebuilt only when the phase actually changes.
		if (phase != mPhase) {
			mPhase = phase;
			updateEffects(phase);
		}
	}
	
	/**
	 * Reset path to zero
	 */
	@Override
	public void reset() {
		nPoints = 0;
		super.reset();
	}

	/**
	 * Rewind path to zero
	 */
	@Override
	public void rewind() {
		nPoints = 0;
		super.rewind();
	}

	private void initialise() {
		mEffects = new PathEffect[6];
		
		mEffects[STYLE_NONE] = null;
		mEffects[STYLE_SMOOTH] = new CornerPathEffect(10);
		mEffects[STYLE_DASH] = new DashPathEffect(new float[] { 10, 5, 5, 5 }, 0);
		// The 12-unit arrow shape is stamped every 12 units, so the arrows touch end to end.
		mEffects[STYLE_ARROW] = new PathDashPathEffect(makePathDash(), 12, 0, PathDashPathEffect.Style.ROTATE);
		// The inner (smoothing) effect applies first, then dashing.
		mEffects[STYLE_DASH_SMOOTH] = new ComposePathEffect(mEffects[STYLE_DASH], mEffects[STYLE_SMOOTH]);
		mEffects[STYLE_ARROW_SMOOTH] = new ComposePathEffect(mEffects[STYLE_ARROW], mEffects[STYLE_SMOOTH]);

		mDash = makePathDash();
	}

    // make a dash path
    private static Path makePathDash() {
        Path p = new Path();
        p.moveTo(4, 0);
        p.lineTo(0, -4);
        p.lineTo(8, -4);
        p.lineTo(12, 0);
        p.lineTo(8, 4);
        p.lineTo(0, 4);
        return p;
    }

    private void updateEffects(float phase) {
    	// recreate dash effect
		mEffects[STYLE_DASH] = new DashPathEffect(new float[] { 10, 5, 5, 5 }, phase);
		// recreate arrow dash effect
		mEffects[STYLE_ARROW] = new PathDashPathEffect(mDash, 12, phase, PathDashPathEffect.Style.ROTATE);

		// The composites hold the old effect objects, so they must be rebuilt too.
		mEffects[STYLE_DASH_SMOOTH] = new ComposePathEffect(mEffects[STYLE_DASH], mEffects[STYLE_SMOOTH]);
		mEffects[STYLE_ARROW_SMOOTH] = new ComposePathEffect(mEffects[STYLE_ARROW], mEffects[STYLE_SMOOTH]);
    }
    /**
     * Add new point to path
     * @param pt - new point
     */
	public void addPoint(Point pt) {
		if (nPoints == 0) {
			moveTo(pt.x, pt.y);
		} else {
			lineTo(pt.x, pt.y);
		}
		nPoints++;
	}

	/**
	 * Draws current path
	 * @param canvas - current canvas
	 * @param paint - current paint
	 */
	public void draw(Canvas canvas, Paint paint) {
		// The caller's path effect is restored, leaving the paint unchanged.
		PathEffect oldEffect = paint.getPathEffect();
		paint.setPathEffect(mEffects[nEffect]);
		canvas.drawPath(this, paint);
		paint.setPathEffect(oldEffect);
	}
}
