/*
 * Overlay layer holding the set and cancel buttons plus a Magnetometer view, placed at fixed pixel
 * offsets chosen by screen orientation and, in portrait, by the hand the user seems to hold the
 * device with. A touch anywhere toggles the two buttons: hiding animates them out, while showing
 * first guesses the hand from the touch position, then requests a layout so updateLayout
 * repositions them before they animate in. Orientation arrives from outside through
 * setOrientation, and the control opens hidden.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class VisorControl extends ViewGroup implements ScreenOrientable {
	// -1 until the first setOrientation, then one of the ScreenOrientable codes
	private int orientation = -1;
	/**
	 * Starts true, but the constructor hides the buttons at once, so the control opens hidden.
	 */
	private boolean controlsVisible = true;
	private int animationDuration = 300;
	/**
	 * Hand codes double as the first index into showAnim and hideAnim, so right must stay 0 and
	 * left 1.
	 */
	private final int EVENT_HAND_RIGHT = 0;
	private final int EVENT_HAND_LEFT = 1;
	private final int EVENT_HAND_UNDEFINED = -1;
	private int currentHand = EVENT_HAND_UNDEFINED;
	
	public OrientableImageButton mSetBearingButton;
	public OrientableImageButton mCancelBearingButton;
	Magnetometer mMagneto;
	
	/**
	 * Rows by orientation as used below: 0 portrait top, 1 portrait bottom, 2 landscape right, 3
	 * landscape left; each pair gives the set button's code, then the cancel button's.
	 */
	int[][] showAnimRight = { {6,4}, {4,6}, {0,0}, {2,2} };
	int[][] showAnimLeft  = { {4,6}, {6,4}, {0,0}, {2,2} };
	int[][][] showAnim = {showAnimRight, showAnimLeft};
	int[][] hideAnimRight = { {5,7}, {7,5}, {3,3}, {1,1}};
	int[][] hideAnimLeft  = { {7,5}, {5,7}, {3,3}, {1,1}};
	int[][][] hideAnim = {hideAnimRight, hideAnimLeft};
	
	/**
	 * Upper bound for the random second argument of each animation call, drawn separately per
	 * button: 0 to 74 after truncation.
	 */
	double animStartRange = 75.0;
	
	public VisorControl(Context context) {
		super(context);
		
		mSetBearingButton = new OrientableImageButton(context);
		mCancelBearingButton = new OrientableImageButton(context);
		mMagneto = new Magnetometer(context);
		
		mSetBearingButton.setImageResource(R.drawable.btn_bearing);
		mCancelBearingButton.setImageResource(R.drawable.btn_delete);
		
		addView(mSetBearingButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mCancelBearingButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mMagneto, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		hideFinderControls(false);
	}
	
	/**
	 * Returns the previous value; buttons and layout update only on a real change, and the first
	 * call always counts since the field starts at -1.
	 */
	@Override
	public int setOrientation(int _orientation) {
		int oldOrientation = orientation;
		orientation = _orientation;
		if (oldOrientation != orientation) {
			mSetBearingButton.setOrientation(_orientation);
			mCancelBearingButton.setOrientation(_orientation);
			updateLayout();
		}
		return oldOrientation;
	}
	
	private void animateInFinderControls(int[] animArray) {
		mSetBearingButton.inAnimation(animArray[0], (int)(Math.random()*animStartRange));
		mCancelBearingButton.inAnimation(animArray[1], (int)(Math.random()*animStartRange));
	}

	private void animateOutFinderControls(int[] animArray) {
		mSetBearingButton.outAnimation(animArray[0], (int)(Math.random()*animStartRange));
		mCancelBearingButton.outAnimation(animArray[1], (int)(Math.random()*animStartRange));
	}

	/**
	 * With animation, clears old animations and requests a layout first so a new hand's positions
	 * apply; an unset orientation matches no case, so nothing animates, yet the state still
	 * becomes visible.
	 */
	public void showFinderControls(boolean bAnimate) {
		if (bAnimate) {
			mCancelBearingButton.setAnimation(null);
			mSetBearingButton.setAnimation(null);

			requestLayout();
			
			switch (orientation) {
				case ORIENTATION_LANDSCAPE_RIGHT:
					animateInFinderControls(showAnimRight[2]);
					break;
				case ORIENTATION_PORTRATE_TOP:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateInFinderControls(showAnim[currentHand][0]);
					else animateInFinderControls(showAnimRight[0]);
					break;
				case ORIENTATION_LANDSCAPE_LEFT:
					animateInFinderControls(showAnimRight[3]);
					break;
				case ORIENTATION_PORTRATE_BOTTOM:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateInFinderControls(showAnim[currentHand][1]);
					else animateInFinderControls(showAnimRight[1]);
					break;
			}
			
		} else {
			mSetBearingButton.setVisibility(View.VISIBLE);
			mCancelBearingButton.setVisibility(View.VISIBLE);
		}
		controlsVisible = true;
	}
	
	/**
	 * Mirrors showFinderControls with the hide tables but without a layout request; the flag goes
	 * false even when no case matched.
	 */
	public void hideFinderControls(boolean bAnimate) {
		if (bAnimate) {
			switch (orientation) {
				case ORIENTATION_LANDSCAPE_RIGHT:
					animateOutFinderControls(hideAnimRight[2]);
					break;
				case ORIENTATION_PORTRATE_TOP:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateOutFinderControls(hideAnim[currentHand][0]);
					else animateOutFinderControls(hideAnimRight[0]);
					break;
				case ORIENTATION_LANDSCAPE_LEFT:
					animateOutFinderControls(hideAnimRight[3]);
					break;
				case ORIENTATION_PORTRATE_BOTTOM:
					if (currentHand != EVENT_HAND_UNDEFINED)
						animateOutFinderControls(hideAnim[currentHand][1]);
					else animateOutFinderControls(hideAnimRight[1]);
					break;
			}
		} else {
			mSetBearingButton.setVisibility(View.INVISIBLE);
			mCancelBearingButton.setVisibility(View.INVISIBLE);
		}
		controlsVisible = false;
	}

	/**
	 * Centres the view on (X, Y) at its measured size; odd sizes lose a pixel, so a 51-wide view
	 * gets half 25 and a 50-wide box.
	 */
	protected void placeButton(View view, int X, int Y) {
		int halfWidth = view.getMeasuredWidth()/2;
		int halfHeight = view.getMeasuredHeight()/2;
		view.layout(X - halfWidth, Y - halfHeight, X + halfWidth, Y + halfHeight);
	}
	
	/**
	 * Offsets are fixed pixels from the edges of this view's measured size, e.g. landscape right
	 * puts cancel at (width - 50, height - 260); an undefined hand is laid out as right-handed.
	 */
	protected void updateLayout() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		switch (orientation) {
		case ORIENTATION_LANDSCAPE_RIGHT:
			placeButton(mCancelBearingButton, width - 50, height - 260);
			placeButton(mSetBearingButton, width - 140, height - 50);
			placeButton(mMagneto, 40, 60);
			break;
		case ORIENTATION_PORTRATE_TOP:
			if (currentHand == EVENT_HAND_UNDEFINED || currentHand == EVENT_HAND_RIGHT) {
				// right hand
				placeButton(mCancelBearingButton, width - 80, 50);
				placeButton(mSetBearingButton, 50, height - 60);
				placeButton(mMagneto, 60, height - 40);
			} else {
				// left hand
				placeButton(mCancelBearingButton, 80, 50);
				placeButton(mSetBearingButton, width - 50, height - 60);
				placeButton(mMagneto, 60, height - 40);
			}
			break;
		case ORIENTATION_LANDSCAPE_LEFT:
			placeButton(mCancelBearingButton, 50, 260);
			placeButton(mSetBearingButton, 140, 50);
			placeButton(mMagneto, width - 40, height - 60);
			break;
		case ORIENTATION_PORTRATE_BOTTOM:
			if (currentHand == EVENT_HAND_UNDEFINED || currentHand == EVENT_HAND_RIGHT) {
				// right hand
				placeButton(mCancelBearingButton, width - 120, height - 50);
				placeButton(mSetBearingButton, 140, 50);
				placeButton(mMagneto, width - 60, 40);
			} else {
				// left hand
				placeButton(mCancelBearingButton, width - 120, 50);
				placeButton(mSetBearingButton, 140, height - 50);
				placeButton(mMagneto, width - 60, 40);
			}
			break;
		}	

		// A layout pass reapplies invisibility while hidden, so repositioning never reveals the
		// buttons.
		if (!controlsVisible) {
			mSetBearingButton.setVisibility(View.INVISIBLE);
			mCancelBearingButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		updateLayout();
	}

	/**
	 * Both dimensions must be exact or this throws; the view always takes the full size it is
	 * given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if(widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Workspace can only be used in EXACTLY mode.");
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if(heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException(
					"Workspace can only be used in EXACTLY mode.");
		}

		// The children are measured at their natural size
		final int count = getChildCount();
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED );
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED );
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
		
		// measure magnetometer separately as it is always of fixed size
		mMagneto.measure(MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST));
		
		// The Magnetometer is a child too, so its capped 50-by-50 measure just above replaces the
		// one from the loop.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	/**
	 * Guesses the holding hand in portrait only; landscape returns undefined. In a 480 by 800
	 * portrait-top view, a touch at (100, 600) lies below 280 and left of 240, giving right, while
	 * (100, 100) gives left.
	 */
	protected int defineEventHand(MotionEvent event) {
		int res = EVENT_HAND_UNDEFINED;
		switch (orientation) {
			case ORIENTATION_LANDSCAPE_RIGHT:
			case ORIENTATION_LANDSCAPE_LEFT:
				// do nothing
				break;
			case ORIENTATION_PORTRATE_TOP:
				// Below the top 35 percent, the left half means the right hand; above it the
				// mapping reverses.
				if (event.getY() > getMeasuredHeight()*0.35) {
					if (event.getX() < getMeasuredWidth()/2) {
						// right hand
						res = EVENT_HAND_RIGHT;
					} else {
						// left hand
						res = EVENT_HAND_LEFT;
					}
				} else {
					if (event.getX() < getMeasuredWidth()/2) {
						// left hand
						res = EVENT_HAND_LEFT;
					} else {
						// right hand
						res = EVENT_HAND_RIGHT;
					}
				}
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
				if (event.getX() < getMeasuredWidth()/2) {
					// left hand
					res = EVENT_HAND_LEFT;
				} else {
					// right hand
					res = EVENT_HAND_RIGHT;
				}
				break;
		}
		return res;
	}
	
	/**
	 * Returning false means only ACTION_DOWN reaches this view for each gesture, so every new
	 * touch toggles the buttons once.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (controlsVisible) {
					// hide controls
					hideFinderControls(true);
				} else {
					// figure out handedness and show controls
					currentHand = defineEventHand(event);
					showFinderControls(true);
				}
				break;
				
			default:
				break;
		}
		return false;
	}
}
