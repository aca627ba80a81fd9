/*
 * Fills itself with one of four help layouts chosen by setHelp and gives every child its own full
 * bounds. After inflating, setHelp finds the first child of the KeepLayout row, routes its touches
 * here and, based on keepPressed, either sets the keeper text or an animated background exposed
 * through ad. Touches on KeepLayoutText set keepPressed on press and clear it on release or
 * outside, which changes what the next setHelp call builds.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpView extends ViewGroup implements View.OnTouchListener {
	@SuppressWarnings("unused")
	private static String TAG="HelpView";
	
	@SuppressWarnings("unused")
	private Context mContext;
	public static final int HELP_COMPASS = 0;
	public static final int HELP_SAT = 1;
	public static final int HELP_MAGNETO = 2;
	public static final int HELP_LEVEL = 3;
	/**
	 * Read only inside setHelp; changing it has no effect until help is inflated again.
	 */
	public boolean keepPressed = true;
	private LayoutInflater inflater = null;
	private View rootView = null;
	/**
	 * Left null when keepPressed is true; it is never started here.
	 */
	public AnimationDrawable ad = null;
	
	public HelpView(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setHelp(int n){
		// Old help is removed first, so the inflated root is always child 0.
		this.removeAllViews();
		if (inflater != null) {
			switch (n) {
				case HELP_COMPASS:
					inflater.inflate(R.layout.help_compass, this);
					break;
				case HELP_SAT:
					inflater.inflate(R.layout.help_sat, this);
					break;
				case HELP_MAGNETO:
					inflater.inflate(R.layout.help_magneto, this);
					break;
				case HELP_LEVEL:
					inflater.inflate(R.layout.help_level, this);
					break;
			}
			// Expects the inflated root to be a RelativeLayout; for an unknown n nothing is
			// inflated, child 0 is null and the scan is skipped.
			RelativeLayout rl = (RelativeLayout)getChildAt(0);
			if(rl != null){
				int k = rl.getChildCount();	
				for(int i=0; i<k; i++) {
					View v = rl.getChildAt(i);
					if(v != null){
						if(v.getId() == R.id.KeepLayout){
							// Expects KeepLayout to be a LinearLayout whose first child is a
							// TextView.
							View vt = ((LinearLayout)v).getChildAt(0);
							if(vt != null){
								vt.setOnTouchListener(this);
								if(keepPressed){
									((TextView)vt).setText(R.string.help_keeper_button);
									ad = null;
								}
								else{
									((TextView)vt).setBackgroundResource(R.drawable.help_anim);
									ad = (AnimationDrawable)((TextView)vt).getBackground();
								}								
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			int nID = v.getId();
			if (nID == R.id.KeepLayoutText){
				keepPressed = true;
			}			
		}
		else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			int nID = v.getId();
			if (nID == R.id.KeepLayoutText){
				keepPressed = false;
			}
		}
		// Always returns true so the view claims the press and also receives its release.
		return true;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int k = getChildCount();
		for (int n=0; n<k; n++) {
			View v = getChildAt(n);
			if (v != null) {
				// Every child gets the same rectangle that was passed to this view.
				v.layout(l, t, r, b);
			}
        }
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);

		int k = getChildCount();
		for (int n=0; n<k; n++) {
			View v = getChildAt(n);
			if (v != null) {
				// Passes this view's own specs through, so each child is measured to the same
				// constraints as the panel.
				v.measure(widthMeasureSpec, heightMeasureSpec);
			}
        }
	}
}
