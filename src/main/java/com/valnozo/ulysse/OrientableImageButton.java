/*
 * An ImageView used as a button that rotates its image to match the screen orientation and slides
 * in or out with eight preloaded animations. setOrientation builds a rotation about the view
 * centre, relative to the orientation the picture is drawn for. inAnimation makes the view visible
 * and plays; outAnimation registers this object as listener so onAnimationEnd hides the view.
 * Presses on a visible button vibrate briefly, while an invisible button ignores touches.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class OrientableImageButton extends ImageView implements ScreenOrientable, Animation.AnimationListener {

	Vibrator vibrator;
	
	/**
	 * Indices into anim; even values slide in, odd values slide out.
	 */
	static final int SLIDE_IN_LEFT	= 0;
	static final int SLIDE_OUT_LEFT	= 1;
	static final int SLIDE_IN_RIGHT	= 2;
	static final int SLIDE_OUT_RIGHT	= 3;
	static final int SLIDE_IN_TOP	= 4;
	static final int SLIDE_OUT_TOP	= 5;	
	static final int SLIDE_IN_BOTTOM	= 6;
	static final int SLIDE_OUT_BOTTOM= 7;
	
	/**
	 * Values of typeAnimation, recording which kind of animation was started last.
	 */
	final int IN_ANIMATION = 0;
	final int OUT_ANIMATION = 1;
	
	Animation anim[] = new Animation[8];

	// current screen orientation
  	private int orientation;
	// orientation the picture is drawn for: the right landscape, or else the top portrait
	private int defOrientation = ORIENTATION_LANDSCAPE_RIGHT;
	
  	private int animationDuration = 300;
  	private int typeAnimation = IN_ANIMATION;
  	
	/**
	 * Unlike the attribute constructor, this one does not mark the view focusable or clickable.
	 */
	public OrientableImageButton(Context context) {
		super(context);
		
		initButton(context);
	}

	public void setDefaultOrientation(int _orientation) {
		defOrientation = _orientation;
	}
	
	public OrientableImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OrientableImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setFocusable(true);
		this.setClickable(true);
		initButton(context);
	}

	/**
	 * All eight slots are filled here, each with the default 300 ms duration.
	 */
	private void initButton(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		anim[SLIDE_IN_LEFT] = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		anim[SLIDE_OUT_LEFT] = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		anim[SLIDE_IN_RIGHT] = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		anim[SLIDE_OUT_RIGHT] = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
		anim[SLIDE_IN_TOP] = AnimationUtils.loadAnimation(context, R.anim.slide_top_in);
		anim[SLIDE_OUT_TOP] = AnimationUtils.loadAnimation(context, R.anim.slide_top_out);
		anim[SLIDE_IN_BOTTOM] = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_in);
		anim[SLIDE_OUT_BOTTOM] = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_out);
		for (int i=0; i<anim.length; i++)
			anim[i].setDuration(animationDuration);
	}
	
	/**
	 * Applies to all eight animations, affecting animations started afterwards.
	 */
	public void setAnimationDuration(int durationMill) {
		animationDuration = durationMill;
		for (int i=0; i<anim.length; i++)
			anim[i].setDuration(animationDuration);
	}
	
	/**
	 * Always returns 0.
	 */
	@Override
	public int setOrientation(int _orientation) {
		orientation = _orientation;
	  	
		Matrix matrix = new Matrix();
	  	
	  	// Measured size is zero before layout, which would rotate about the top-left corner, so
	  	// this needs a measured view.
	  	int w = getMeasuredWidth();
	  	int h = getMeasuredHeight();
	  	
		// Translating the centre to the origin, rotating, then translating back rotates about the
		// centre. Example: a 100×60 view shifts by (-50,-30), then back by (50,30).
		matrix.preTranslate(-w/2, -h/2);
	  	
		// Codes 0 to 3. With a landscape default, 1, 2 and 3 rotate by -90, 180 and 90. With a
		// portrait default, 0, 2 and 3 rotate by 90, -90 and 180. Any other code leaves the image
		// unrotated.
		if (defOrientation == ORIENTATION_LANDSCAPE_RIGHT) {
			// normal orientation
			switch (orientation) {
			case ORIENTATION_PORTRATE_TOP:
				matrix.postRotate(-90);
				break;
			case ORIENTATION_LANDSCAPE_LEFT:
				matrix.postRotate(180);
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
				matrix.postRotate(90);
				break;
			default:
				break;
			}
		} else {
			// default orientation is portrait
			switch (orientation) {
			case ORIENTATION_LANDSCAPE_RIGHT:
				matrix.postRotate(90);
				break;
			case ORIENTATION_LANDSCAPE_LEFT:
				matrix.postRotate(-90);
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
				matrix.postRotate(180);
				break;
			default:
				break;
			}
		}
		
		matrix.postTranslate(w/2, h/2);
	
		// MATRIX scale type makes the view honour setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		
		return 0;
	}

	public void inAnimation(int _in, int delay) {
		// Indices of 8 or more are ignored.
		if (_in < anim.length) {
			typeAnimation = IN_ANIMATION;
			anim[_in].setFillBefore(true);
			setVisibility(View.VISIBLE);
			// Clearing the listener keeps the end of an in-animation from reaching onAnimationEnd.
			anim[_in].setAnimationListener(null);
			anim[_in].setStartOffset(delay);
			startAnimation(anim[_in]);
		}
	}
	
	public void outAnimation(int _out, int delay) { 
		if (_out < anim.length) {
			typeAnimation = OUT_ANIMATION;
			anim[_out].setStartOffset(delay);
			// Makes onAnimationEnd hide the view when the slide-out finishes.
			anim[_out].setAnimationListener(this);
			startAnimation(anim[_out]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		
		// An invisible button consumes nothing and returns false.
		if (getVisibility() == View.VISIBLE) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				if (vibrator!=null)
					vibrator.vibrate(35);
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Checks the type current at end time, so the view is hidden only when the last animation
		// started was an out-animation.
		if (typeAnimation == OUT_ANIMATION) {
			setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	
}
