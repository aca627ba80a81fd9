/*
 * Shows a BearingDisplay as a standalone view. setBearing forwards the angle and asks for a
 * redraw, onDraw paints the whole canvas, and onMeasure sizes the view to the display frame plus
 * its shadow margin. Nothing here calls updatePreferences, so the display keeps its default
 * heading units.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class BearingDisplayView extends View {
	
	Rect rcDraw = new Rect();
	int bearing; 

	BearingDisplay mDisplay;
	
	public BearingDisplayView(Context context) {
		super(context);
		
		mDisplay = new BearingDisplay(context);
	}

	/**
	 * _bearing is ignored; the display draws the value last given to setBearing.
	 */
	private void draw(Canvas canvas, Rect r, int _bearing){
		mDisplay.draw(canvas, r);
	}
	
	public void setBearing(float _bearing){
		// A rounded copy is kept only for getBearing, while the display floors: 12.6 reports 13
		// but shows 12.
		bearing = Math.round(_bearing);
		
		mDisplay.setBearing(_bearing);
		
		invalidate();
	}
	
	public float getBearing(){ return bearing; };
	
	
	@Override
	protected void onDraw(Canvas canvas) {

		rcDraw.left = 0;
	    rcDraw.top =0;
	    rcDraw.right = canvas.getWidth() - 1;
	    rcDraw.bottom=canvas.getHeight() - 1;

	    draw(canvas, rcDraw, bearing);
	    
	}
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
    	
    	Rect rcm = new Rect (0, 0, measuredWidth, measuredHeight);
    	
        RectF rc = mDisplay.getShadowedDisplayRect(rcm);
    	
    	// The frame size is measured in draw, so a measure pass before the first draw gets only
    	// the corner, padding and shadow margins.
    	setMeasuredDimension((int)rc.width(), (int) rc.height());
    }

}
