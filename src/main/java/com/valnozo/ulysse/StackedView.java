package com.valnozo.ulysse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/*
 * Stacks its children on top of each other: each child is measured with this view's own specs
 * and laid over its whole area.
 */
public class StackedView extends ViewGroup {

	public StackedView(Context context) {
		super(context);
	}

	public StackedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int k = getChildCount();
		for (int n=0; n<k; n++) {
			View v = getChildAt(n);
			if (v != null) {
				v.layout(0, 0, r - l, b - t);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

		int k = getChildCount();
		for (int n=0; n<k; n++) {
			View v = getChildAt(n);
			if (v != null) {
				v.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
