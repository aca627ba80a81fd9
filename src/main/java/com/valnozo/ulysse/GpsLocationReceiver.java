/*
 * Callback contract for a new Location and, separately, an address string.
 */
package com.valnozo.ulysse;

import android.location.Location;

interface GpsLocationReceiver {
	void onNewGpsLocation (Location loc);
	void onNewGpsLocationAddress (String address);
}
