/*
 * Shows a map button and a bearing button over a panel that must be measured to an exact size, and
 * toggles them on each touch-down. A touch while they are shown hides them; a touch while they are
 * hidden first records which side of the screen was touched, then shows them, and updateLayout
 * stacks them on that side. Show and hide animations take codes from tables chosen by orientation
 * and hand, with a random start value per button. The panel's own orientation is only ever
 * assigned top portrait; the value given to setOrientation goes only to the buttons. The
 * constructor starts with the buttons hidden and no animation.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/*
 * Add control panel buttons to the compass screen
 */
public class CompassControlPanel extends ViewGroup implements ScreenOrientable {
	public OrientableImageButton mAddByVisorButton;
	public OrientableImageButton mAddByMapButton;
	/**
	 * Each button gets its own start value, drawn as (int)(Math.random() * 75), so a value from 0
	 * to 74.
	 */
	double animStartRange = 75.0;
	
	private int orientation = ORIENTATION_PORTRATE_TOP;
	private boolean controlsVisible = true;
	private int animationDuration = 300;
	
    private final int EVENT_HAND_RIGHT 		= 0;
    private final int EVENT_HAND_LEFT 		= 1;
    private final int EVENT_HAND_UNDEFINED 	= -1;
	/**
	 * Also serves as the first index into showAnim and hideAnim, so 0 must stay right and 1 left,
	 * matching the order of those arrays.
	 */
	private int currentHand = EVENT_HAND_UNDEFINED; // touch event received from group 0, or 1 or undefined (-1)

	
	/**
	 * Rows follow the orientation cases: 0 top portrait, 1 bottom portrait, 2 right landscape, 3
	 * left landscape. Columns 2 and 3 of the chosen row go to the bearing and map buttons.
	 */
	int[][] showAnimRight = {
			{0, 0, 2, 2},
			{4, 6, 6, 4},
			{0, 0, 0, 0},
			{2, 2, 2, 2}
	};
	
	/**
	 * Mirror of the right-hand table; in top portrait the buttons get codes 0 and 0 here, against
	 * 2 and 2 for the right hand.
	 */
	int[][] showAnimLeft = {
			{2, 2, 0, 0},
			{6, 4, 4, 6},
			{0, 0, 0, 0},
			{2, 2, 2, 2}	
	};
	
	/**
	 * Indexed by currentHand first, so showAnim[1][0] is the left-hand top-portrait row.
	 */
	int[][][] showAnim = {showAnimRight, showAnimLeft};
	
	int[][] hideAnimRight = {
			{3, 3, 1, 1},
			{7, 5, 5, 7},
			{3, 3, 3, 3},
			{1, 1, 1, 1}
	};
	
	int[][] hideAnimLeft = {
			{1, 1, 3, 3},
			{5, 7, 7, 5},
			{3, 3, 3, 3},
			{1, 1, 1, 1}	
	};
	
	/**
	 * Same layout as showAnim; in top portrait hiding passes codes 1 and 1 for the right hand and
	 * 3 and 3 for the left.
	 */
	int[][][] hideAnim = {hideAnimRight, hideAnimLeft};
	
	public CompassControlPanel(Context context) {
		super(context);
		mAddByMapButton = new OrientableImageButton(context);
		mAddByVisorButton = new OrientableImageButton(context);
    	
        mAddByMapButton.setImageResource(R.drawable.btn_map);
        mAddByVisorButton.setImageResource(R.drawable.btn_bearing);
        
        mAddByMapButton.setDefaultOrientation(ORIENTATION_PORTRATE_TOP);
        mAddByVisorButton.setDefaultOrientation(ORIENTATION_PORTRATE_TOP);
        
        addView(mAddByMapButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mAddByVisorButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // controlsVisible becomes false here, so the first touch-down shows the buttons rather
        // than hiding them.
        hideCompassControls(false);
	}
	
	@Override
	public int setOrientation (int _orientation) {
		int oldOrientation = orientation;
		// This panel's own layout and animations always use the top portrait. Only the buttons
		// receive the value that was passed in.
		orientation = ORIENTATION_PORTRATE_TOP;
		
		mAddByMapButton.setOrientation(_orientation);
		mAddByVisorButton.setOrientation(_orientation);
		
		// Repositions the buttons at once, using the panel's current measured size.
		updateLayout();
		return oldOrientation;
	}
	
	private void animateInCompassControls (int[] animArray) {
		mAddByVisorButton.inAnimation(animArray[2], (int)(Math.random() * animStartRange));
		mAddByMapButton.inAnimation(animArray[3], (int)(Math.random() * animStartRange));
	}
	
	private void animateOutCompassControls (int[] animArray) {
		mAddByVisorButton.outAnimation(animArray[2], (int)(Math.random() * animStartRange));
		mAddByMapButton.outAnimation(animArray[3], (int)(Math.random() * animStartRange));
	}
	
	
	public void showCompassControls(boolean bAnimate) {
		if (bAnimate) {
			// Clears any animation still attached to the buttons, and requestLayout schedules a
			// pass that moves them to the side of the hand just recorded.
			mAddByVisorButton.setAnimation(null);
			mAddByMapButton.setAnimation(null);

			requestLayout();
			switch (orientation) {
				case ORIENTATION_LANDSCAPE_RIGHT:
					animateInCompassControls(showAnimRight[2]);
					break;
				case ORIENTATION_PORTRATE_TOP:
					// With no recorded hand, the right-hand row is used.
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateInCompassControls(showAnim[currentHand][0]);
					else 
						animateInCompassControls(showAnimRight[0]);
					break;
				case ORIENTATION_LANDSCAPE_LEFT:
					animateInCompassControls(showAnimRight[3]);
					break;
				case ORIENTATION_PORTRATE_BOTTOM:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateInCompassControls(showAnim[currentHand][1]);
					else 
						animateInCompassControls(showAnimRight[1]);
					break;
			}
		} else {
			// Without animation only visibility changes; controlsVisible is set below in both
			// paths.
			mAddByMapButton.setVisibility(View.VISIBLE);
			mAddByVisorButton.setVisibility(View.VISIBLE);
		}
		
		controlsVisible = true;
	}

	/**
	 * The animated path leaves visibility alone here, but controlsVisible still becomes false, so
	 * any later updateLayout sets both buttons INVISIBLE.
	 */
	public void hideCompassControls(boolean bAnimate) {
		if (bAnimate) {
			switch (orientation) {
				case ORIENTATION_LANDSCAPE_RIGHT:
					animateOutCompassControls(hideAnimRight[2]);
					break;
				case ORIENTATION_PORTRATE_TOP:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateOutCompassControls(hideAnim[currentHand][0]);
					else 
						animateOutCompassControls(hideAnimRight[0]);
					break;
				case ORIENTATION_LANDSCAPE_LEFT:
					animateOutCompassControls(hideAnimRight[3]);
					break;
				case ORIENTATION_PORTRATE_BOTTOM:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateOutCompassControls(hideAnim[currentHand][1]);
					else 
						animateOutCompassControls(hideAnimRight[1]);
					break;
			}
		} else {
			mAddByMapButton.setVisibility(View.INVISIBLE);
			mAddByVisorButton.setVisibility(View.INVISIBLE);
		}
		controlsVisible = false;
	}
	
	
	protected void placeButton(View view, int X, int Y) {
		int w = view.getMeasuredWidth() / 2;
		int h = view.getMeasuredHeight() / 2;
		view.layout(X - w, Y - h, X + w, Y + h);
	}
	
	/**
	 * Example: top portrait, right or undefined hand, h = 800: bearing centred at (50, 660) and
	 * map at (50, 750), 90 px apart at the left edge. A left hand moves both to x = w - 50.
	 */
	protected void updateLayout() {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
			
		switch (orientation) {
			case ORIENTATION_LANDSCAPE_RIGHT:
				placeButton(mAddByVisorButton, w - 140, h - 50);
				placeButton(mAddByMapButton, w - 50, h - 50);
				break;
			case ORIENTATION_PORTRATE_TOP:
				if (currentHand == EVENT_HAND_UNDEFINED || currentHand == EVENT_HAND_RIGHT) {
					placeButton(mAddByVisorButton, 50, h - 140);
					placeButton(mAddByMapButton, 50, h - 50);
				} else {
					placeButton(mAddByVisorButton, w - 50, h - 140);
					placeButton(mAddByMapButton, w - 50, h - 50);
				}
				break;
			case ORIENTATION_LANDSCAPE_LEFT:
				placeButton(mAddByVisorButton, 140, 50);
				placeButton(mAddByMapButton, 50, 50);
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
				if (currentHand == EVENT_HAND_UNDEFINED || currentHand == EVENT_HAND_RIGHT) {
					placeButton(mAddByVisorButton, 140, 50);
					placeButton(mAddByMapButton, 50, 50);
				} else {
					placeButton(mAddByVisorButton, 140, h - 50);
					placeButton(mAddByMapButton, 50, h - 50);					
				}
				break;
		}
		
		// Only ever hides; making the buttons visible again is left to showCompassControls.
		if (!controlsVisible) {
			mAddByMapButton.setVisibility(View.INVISIBLE);
			mAddByVisorButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// super is not called; the children get their positions from updateLayout only.
		updateLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both directions must come in EXACTLY mode, or measuring throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
        }
        
        final int count = getChildCount();

        // Measure every child
        final int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	child.measure(widthSpec, heightSpec);
        }
        
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
	}
	
    /**
     * Example, 600x1000 panel in top portrait: a touch at (100, 500) is below the 150 px strip and
     * left of x = 300, so it gives right hand (0); a touch at (100, 100) is in the strip and gives
     * left hand (1). Landscape orientations return undefined.
     */
    protected int defineEventHand (MotionEvent event) {
    	int res = EVENT_HAND_UNDEFINED;
    	
		switch (this.orientation) {
			case ORIENTATION_PORTRATE_TOP:
		    	// the upper strip of the screen is resolved the other way round
		    	if (event.getY() > getMeasuredHeight() * 0.15) {
		    		if (event.getX() < getMeasuredWidth() / 2)
		    			res = EVENT_HAND_RIGHT;
		    		else 
		    			res = EVENT_HAND_LEFT;
		    	} else {
		    		if (event.getX() < getMeasuredWidth() / 2)
		    			res = EVENT_HAND_LEFT;
		    		else 
		    			res = EVENT_HAND_RIGHT;		    		
		    	}
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
		    	if (event.getX() < getMeasuredWidth() / 2)
		    		res = EVENT_HAND_LEFT;
		    	else 
		    		res = EVENT_HAND_RIGHT;
				break;
		}
		return res;
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
	    switch (action) {
	    
	      // The hand is recomputed only when showing, so hiding uses the same hand as the last
	      // show.
	      case MotionEvent.ACTION_DOWN:
	    	  // judge which hand the event comes from if appropriate
	    	  if (controlsVisible)
	    		  hideCompassControls(true);
	    	  else {
	    		  currentHand = defineEventHand(event);
	    		  showCompassControls(true);
	    	  }
	    	  break;
	    }
		// Returning false leaves the gesture unclaimed, so this view receives no later events of
		// it; each toggle comes from a new ACTION_DOWN.
		return false;
	}
}
