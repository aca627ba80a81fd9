/*
 * Compass heads-up view with four parts: a horizontal scale of ticks every 5 degrees and labels
 * every 10, centred on the current bearing; a BearingDisplay box showing the numeric heading; a
 * four-part target reticle whose outer arcs turn with roll; and optional pitch and roll text.
 * Callers push sensor values through the setters, and nothing here calls invalidate. onDraw
 * rotates the canvas for the screen orientation and swaps width and height in portrait, so both
 * draw routines work in one landscape frame spanning 70 degrees, or 35 in portrait.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class BearingScale extends View {

	protected float hudWidthDegreeLand;
	protected float hudWidthDegreePort;

	private float bearing = 0;
	private float pitch = 0;
	private float roll = 0;
	/**
	 * Used as an index into the four-entry accuracyColor table during draw, so it must stay within
	 * 0 to 3.
	 */
	private int accuracy = 0; // 0-3, unreliable, low, medium, high
	private int orientation = ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT; // 0-3, view orientation

	private int g_orientation = 0; // 0-3, gravity orientation
	private float[] orient = new float[3]; // azimuth,pitch,roll

	public boolean showPitchRoll = true;

	BearingDisplay mBearing;

	public BearingScale(Context context) {
		super(context);

		mBearing = new BearingDisplay(context);
		// Heading-unit preferences are read only here, at construction.
		mBearing.updatePreferences();

		Resources r = context.getResources();
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(r.getColor(R.color.compass_hud_text_color));
		textPaint.setFakeBoldText(true);
		textPaint.setSubpixelText(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(14);

		bearingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bearingPaint.setColor(r.getColor(R.color.compass_hud_text_color));
		bearingPaint.setFakeBoldText(true);
		bearingPaint.setSubpixelText(true);
		bearingPaint.setTextAlign(Paint.Align.LEFT);
		bearingPaint.setTextSize(22);
		bearingPaint.setShadowLayer(3, 1, 1,  r.getColor(R.color.shadow_color));

		rcBearing = new Rect();
		// The width of "000" in the bearing paint, widened by 6 px per side, sets the gap around
		// the centre that marks and labels avoid.
		bearingPaint.getTextBounds("000", 0, 3, rcBearing);
		rcBearing.inset(-6, -4);

		textHeight = rcBearing.height();

		colorFrame = r.getColor(R.color.compass_hud_text_color);
		colorFrameBack = r.getColor(R.color.compass_hud_back_color);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setColor(colorFrame);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeJoin(Paint.Join.ROUND);
		framePaint.setStrokeWidth(2);
		
		framePaint.setShadowLayer(3, 1, 1, r.getColor(R.color.shadow_color));

		accuracyColor = new int[4];
		accuracyColor[0] = r.getColor(R.color.acc_unreliable);
		accuracyColor[1] = r.getColor(R.color.acc_low);
		accuracyColor[2] = r.getColor(R.color.acc_medium);
		accuracyColor[3] = r.getColor(R.color.acc_high);

		textHeight = (int) textPaint.measureText("yY");

		markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerPaint.setColor(r.getColor(R.color.marker_color));
		markerPaint.setAlpha(200);
		markerPaint.setStrokeWidth(2);
		markerPaint.setStyle(Paint.Style.STROKE);
		
		markerPaint.setShadowLayer(2, 1, 1, r.getColor(R.color.shadow_color));

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		colorReticleOut = r.getColor(R.color.reticle_out_color);
		colorReticleIn = r.getColor(R.color.reticle_in_color);
		
		circlePaint.setColor(colorReticleOut);
		circlePaint.setAlpha(200);
		circlePaint.setStrokeWidth(3);
		circlePaint.setStyle(Paint.Style.STROKE);
		
		rollString = r.getString(R.string.roll_label_small);
		pitchString = r.getString(R.string.pitch_label_small);
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getRoll() {
		return roll;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public void setBearing(float _bearing) {
		bearing = _bearing;
	}

	public float getBearing() {
		return bearing;
	}

	public void setOrientation(int _n) {
		orientation = _n;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setGOrientation(int _n) {
		g_orientation = _n;
	}

	public int getGOrientation() {
		return g_orientation;
	}

	public void setAccuracy(int _accuracy) {
		accuracy = _accuracy;
	}

	public void setOrient(float o1, float o2, float o3) {
		orient[0] = o1;
		orient[1] = o2;
		orient[2] = o3;
	}

	private Paint textPaint;
	private Paint bearingPaint;
	private Rect rcBearing;
	private int textHeight;
	private int colorFrame;
	private int colorFrameBack;
	private Paint framePaint;
	int[] accuracyColor;
	private Paint markerPaint;
	private Paint circlePaint;
	private int colorReticleOut;
	private int colorReticleIn;
	private String rollString;
	private String pitchString;

	protected void DrawCompassHUD(Canvas canvas, Rect rect) {

		// (int)(bearing * 10) / 10 is integer division, so this is whole degrees truncated toward
		// zero: 123.7 -> 1237 / 10 -> 123.
		float _bearing = (int) (bearing * 10) / 10;

		float hudWidthDegree = hudWidthDegreeLand;

		switch (orientation) {
		case ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT:
			hudWidthDegree = hudWidthDegreeLand;
			break;
		case ScreenOrientable.ORIENTATION_PORTRATE_TOP:
			hudWidthDegree = hudWidthDegreePort;
			break;
		case ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT:
			hudWidthDegree = hudWidthDegreeLand;
			break;
		case ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM:
			hudWidthDegree = hudWidthDegreePort;
			break;
		default:
			break;
		}

		int padding = 2;

		// For example, a 699 px rect over 70 degrees gives about 9.99 px per degree.
		float pxPerDegree = rect.width() / hudWidthDegree;
		textPaint.setColor(accuracyColor[accuracy]);
		markerPaint.setColor(accuracyColor[accuracy]);

		// compute the visible rangle of degree marks on the HUD
		final int from = (int) ((bearing - hudWidthDegree / 2.0f) / 10) * 10 - 10;
		final int to = (int) ((bearing + hudWidthDegree / 2.0f) / 10) * 10 + 10;

		final int center = rect.width() / 2;

		// offset in pixels to the first mark
		double xoff = ((hudWidthDegree / 2) - bearing) * pxPerDegree;

		
		// draw the marks
		for (int i = from; i <= to; i += 5) {

			// compute the mark x pos
			double xpos = i * pxPerDegree + xoff;

			
			// check if the mark pos lays outside the screen rect
			if (xpos < (rect.left - 1) || xpos > ((rect.right - 1)))
				continue;

			// don't draw marks too close to the bearing number
			if (xpos + 1 >= center - rcBearing.width() / 2 - padding
					&& xpos + 1 <= center + rcBearing.width() / 2 + padding)
				continue;
			
			if (xpos - 1 >= center - rcBearing.width() / 2 - padding
					&& xpos - 1 <= center + rcBearing.width() / 2 + padding)
				continue;
			
			// draw the mark
			canvas.drawLine((float) xpos, 20, (float) xpos, 29, markerPaint);
		}


		// draw the degree numbers
		for (int i = from; i <= to; i += 10) {

			// compute the mark x pos
			double xpos = i * pxPerDegree + xoff;

			// A single correction folds labels into 0 to 359: -10 shows as 350 and 370 shows as
			// 10.
			int nVal = i;
			if (i < 0)
				nVal += 360;
			if (i >= 360)
				nVal -= 360;
			String displayString = String.valueOf(nVal);
			// get the string width of the number
			float stringSizeWidth = textPaint.measureText(displayString);

			// check if the number just rests on the end
			if (xpos < (rect.left - stringSizeWidth / 2)
					|| xpos > ((rect.right - stringSizeWidth / 2)))
				continue;

			// don't draw numbers too close to the bearing number
			if (xpos + stringSizeWidth / 2 >= center - rcBearing.width() / 2
					- padding
					&& xpos + stringSizeWidth / 2 <= center
							+ rcBearing.width() / 2 + padding)
				continue;
			if (xpos - stringSizeWidth / 2 >= center - rcBearing.width() / 2
					- padding
					&& xpos - stringSizeWidth / 2 <= center
							+ rcBearing.width() / 2 + padding)
				continue;

			// draw the number
			canvas.drawText(displayString, (int) (xpos - stringSizeWidth / 2),
					16, textPaint);
		}

		Rect rcHeader;

		// In portrait the canvas width and height are swapped to match the rotated frame that the
		// bearing box centres on.
		if (orientation == ScreenOrientable.ORIENTATION_PORTRATE_TOP || orientation == ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM)
			rcHeader = new Rect(0, 0, canvas.getHeight() - 1, canvas.getWidth());
		else
			rcHeader = new Rect(0, 0, canvas.getWidth() - 1, canvas.getHeight());

		// Passes the truncated whole-degree value, not the raw bearing.
		mBearing.setBearing(_bearing);
		mBearing.draw(canvas, rcHeader);
	}

	
	protected void DrawTargetReticle(Canvas canvas, Rect rect){
		
		// The reticle is centred in the rect with a fixed 30 px radius.
		Point center = new Point(rect.width() / 2, rect.height()/2); 
		
		int radius = 30;
		
		RectF boundingBox = new RectF(center.x-radius, center.y-radius, center.x+radius, center.y+radius);
		
		// draw the reticle
		
		// draw thick shadow reticle, in the outer colour at alpha 200 on every frame
		circlePaint.setColor(colorReticleOut);
		circlePaint.setAlpha(200);
		circlePaint.setStrokeWidth(7);
		// Four 12 degree arcs centred on 90 + roll and its quarter turns; canvas angles run
		// clockwise from 3 o'clock, so at roll 0 they sit at the bottom, left, top and right.
		canvas.drawArc(boundingBox, 84+roll, 12, false, circlePaint);
		canvas.drawArc(boundingBox, 84+roll+90, 12, false, circlePaint);
		canvas.drawArc(boundingBox, 84+roll+180, 12, false, circlePaint);
		canvas.drawArc(boundingBox, 84+roll+270, 12, false, circlePaint);
		
		// Moves the fixed arcs 2 px inside the thick rolling ones.
		boundingBox.inset(2, 2);
		
		// draw reticle
		circlePaint.setColor(colorReticleOut);
		circlePaint.setStrokeWidth(5);
		// setColor above replaces the whole ARGB value, so the alpha of 200 set for the thick arcs
		// no longer applies.
		canvas.drawArc(boundingBox, 6, 78, false, circlePaint);
		canvas.drawArc(boundingBox, 6+90, 78, false, circlePaint);
		canvas.drawArc(boundingBox, 6+180, 78, false, circlePaint);
		canvas.drawArc(boundingBox, 6+270, 78, false, circlePaint);
		
		// draw thin inner reticle
		circlePaint.setColor(colorReticleIn);
		circlePaint.setStrokeWidth(3);
		// Starting at 5 and spanning 80 makes the thin line run 1 degree past the wider one at
		// each end.
		canvas.drawArc(boundingBox, 5, 80, false, circlePaint);
		canvas.drawArc(boundingBox, 5+90, 80, false, circlePaint);
		canvas.drawArc(boundingBox, 5+180, 80, false, circlePaint);
		canvas.drawArc(boundingBox, 5+270, 80, false, circlePaint);

		if(showPitchRoll){
			String displayString;		
			// draw pitch sign
			displayString = pitchString + String.valueOf(pitch);
			// The text starts at the reticle box's right edge with its baseline at the box bottom;
			// the roll line sits 18 px lower, and both print the full float.
			canvas.drawText(displayString, (int)boundingBox.right, (int)boundingBox.bottom, textPaint );
			
			// draw roll sign
			displayString = rollString + String.valueOf(roll);
			canvas.drawText(displayString, (int)boundingBox.right, (int)boundingBox.bottom+18, textPaint );
		}
	}
	
	private Rect rect = new Rect();
	
	@Override
	protected void onDraw(Canvas canvas) {

		int w = canvas.getWidth();
		int h = canvas.getHeight();

		rect.top = rect.left = 0;
		rect.right = w - 1;
		rect.bottom = h - 1;

		// Set on every frame, so values assigned between frames do not last.
		hudWidthDegreeLand = 70;
		hudWidthDegreePort = 35;

		canvas.save();
		switch (orientation) {
		case ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT:
			break;
		case ScreenOrientable.ORIENTATION_PORTRATE_TOP:
			rect.bottom = w - 1;
			rect.right = h - 1;
			// Pivoting at (h/2, h/2) makes the rotated h-by-w frame fill the w-by-h canvas, with
			// the frame's top along the screen's left edge.
			canvas.rotate(-90, h / 2, h / 2);
			break;
		case ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT:
			canvas.rotate(180, w / 2, h / 2);
			break;
		case ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM:
			rect.bottom = w - 1;
			rect.right = h - 1;
			// Pivoting at (w/2, w/2) puts the frame's top along the screen's right edge.
			canvas.rotate(90, w / 2, w / 2);
			break;
		default:
			break;
		}

		DrawCompassHUD(canvas, rect);
		
		DrawTargetReticle(canvas, rect);

		// Undoes the rotation so later drawing on this canvas is unaffected.
		canvas.restore();
	}

	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the default measurement, so the layout params decide the size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
