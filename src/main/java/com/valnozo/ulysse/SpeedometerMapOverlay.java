/*
 * Google Maps overlay type, built with an Android context and carrying a protected context field.
 */
package com.valnozo.ulysse;

import android.content.Context;

import com.google.android.maps.Overlay;

public class SpeedometerMapOverlay extends Overlay {

	private static final String TAG = "SpeedometerMapOverlay";
	
	protected Context		mContext;
    
	public SpeedometerMapOverlay(Context context) {

}
}
