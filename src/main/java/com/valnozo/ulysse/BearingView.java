/*
 * Keeps one Magnetometer child, caps its measured size at 50x50 px and centres it on a fixed point
 * near one screen corner. onMeasure sizes the child first, then every onLayout pass and every
 * setOrientation call that changes the orientation run updateLayout, which picks the point from
 * the stored orientation and hands it to placeButton.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/*
 * Holds the magnetometer indicator and places it in a corner depending on screen orientation
 */
public class BearingView extends StackedView implements ScreenOrientable {
	public Magnetometer mMagneto; 
	/**
	 * Starts at right landscape, so a first setOrientation call with that same value changes
	 * nothing and triggers no relayout.
	 */
	private int orientation = ORIENTATION_LANDSCAPE_RIGHT;
	
	public BearingView(Context context) {
		super(context);
		init(context);
	}
	
	public BearingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public BearingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	private void init (Context context) {
		mMagneto = new Magnetometer(context);
		mMagneto.setViewDimensions(50, 50, 50, 50);
		ViewGroup.LayoutParams zoneParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mMagneto, zoneParams);
	}
	
	@Override
	public int setOrientation (int _orientation) {
		// Returns the previous value in every case, but only a real change forwards the new value
		// to the indicator and moves it.
		int oldOrientation = orientation;
		orientation = _orientation;
		if (oldOrientation != orientation) {
			mMagneto.setOrientation(_orientation);
			updateLayout();
		}
		return oldOrientation;
	}
	
	/**
	 * Centres the view on (X, Y) using half its measured size; integer division drops odd pixels,
	 * e.g. a 51 px wide view gets w = 25 and spans X-25 to X+25.
	 */
	protected void placeButton(View view, int X, int Y) {
		int w = view.getMeasuredWidth() / 2;
		int h = view.getMeasuredHeight() / 2;
		view.layout(X - w, Y - h, X + w, Y + h);
	}
	
	/**
	 * Uses this view's measured size, so the far-corner cases depend on measurement; e.g. portrait
	 * top with h = 800 centres the indicator at (60, 760). An orientation value outside the four
	 * cases leaves the indicator where it was.
	 */
	private void updateLayout() {
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
			
		switch (orientation) {
			case ORIENTATION_LANDSCAPE_RIGHT:
				placeButton(mMagneto, 40, 60);
				break;
			case ORIENTATION_PORTRATE_TOP:
				placeButton(mMagneto, 60, h - 40);
				break;
			case ORIENTATION_LANDSCAPE_LEFT:
				placeButton(mMagneto, w - 40, h - 60);
				break;
			case ORIENTATION_PORTRATE_BOTTOM:
				placeButton(mMagneto, w - 60, 40);
				break;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after super.onLayout, so the corner placement is the last layout applied to the
		// indicator.
		updateLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Caps the indicator at 50x50 px. In the right landscape it then spans (15,35)-(65,85).
		mMagneto.measure(MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST));
	}
}
