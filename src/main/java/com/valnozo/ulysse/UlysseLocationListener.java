/*
 * Receives GPS fixes and status events from the system location service and keeps the latest fix
 * in a static Location shared by every instance. The constructor seeds that fix from the newer of
 * the GPS and network last-known locations and reads the update settings. onUpdatePreferences must
 * then be called to actually register for GPS updates with those settings. Each new fix is copied
 * into the shared Location and forwarded to at most one OnDataChangedListener.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class UlysseLocationListener implements  GpsStatus.Listener, LocationListener {

    private static final String TAG = "UlysseLocationListener";

	/**
	 * Callback for each new fix; its boolean result becomes the return value of
	 * dispatchOnDataChangedEvent.
	 */
	public interface OnDataChangedListener {
		public boolean onDataChanged (UlysseLocationListener locationListener);
	}

	private OnDataChangedListener mOnDataChangedListener;

	/**
	 * Static, so all instances and callers share the same fix; every constructor path leaves it
	 * non-null.
	 */
	private static Location	mLocation;
	private Geocoder		geocoder;
    private LocationManager locationManager;
	private Context 		mContext;
	private List<Address> addresses;
	
	static String locationAddressString = "No address found";

	private boolean gpsEnabled = false;
	private boolean autoAddress = true;
	
	static long gpsUpdatePeriodActive = 1000;
	static long gpsUpdateDistanceActive = 5;
	
	static int gpsActivityMode = Preferences.GPS_ACTIVE_ON_TOOL;

	static final long slowLocationPeriod = 60000;
	/**
	 * Five slow periods: 5 × 60000 = 300000 ms.
	 */
	static final long fastLocationPeriod = 5*slowLocationPeriod;
	long lastLocationTime = 0;
	long nextSlowLocationTime = 0;
	long nextFastLocationTime = 0;

	static boolean useMeter = true;
	
	public UlysseLocationListener(Context context) {
        mContext = context;
        locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // With no GPS fix, an empty Location named "none" is used, filled from the network fix if
        // there is one; when both fixes exist, the one with the later timestamp wins.
        mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (mLocation == null) {
			mLocation = new Location("none");
			if (netLocation != null)
				mLocation.set(netLocation);
		}
		else if (netLocation != null) {
			if (netLocation.getTime() > mLocation.getTime()) mLocation.set(netLocation);
		}
		geocoder = new Geocoder(context, Locale.getDefault());
		updatePreferences();
	}
	
	public void setAutoAddressUpdate (boolean val) {
		autoAddress = val;
	}
	public boolean getAutoAddressUpdate () {
		return autoAddress;
	}
	private void gpsEnableChanged ()
	{
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "location changed");
	    
    	// The fix is copied into the shared object rather than replacing the reference, so anyone
    	// holding the result of getLastLocation sees the new values.
    	mLocation.set(location);
    	
    	// invokes listener, if there is one
    	dispatchOnDataChangedEvent();
    }

	@Override
	public void onProviderDisabled(String provider) {
		gpsEnabled = false;
		gpsEnableChanged();
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpsEnabled = true;
		gpsEnableChanged();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only an AVAILABLE status from the GPS provider changes state; other providers and
		// statuses are ignored.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				break;
			case LocationProvider.AVAILABLE:
				gpsEnabled = true;
				gpsEnableChanged();
				break;
			default:
				break;
	        }
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		// GPS first fix
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			Log.d(TAG, "GPS first fix");
			break;

		// GPS event started
		case GpsStatus.GPS_EVENT_STARTED:
			Log.d(TAG, "GPS event started");
			gpsEnabled = true;
			gpsEnableChanged();
			break;
		
		// GPS event stopped
		case GpsStatus.GPS_EVENT_STOPPED:
			Log.d(TAG, "GPS event stopped");
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:	
		default:
			break;
		
		}
	}
	
	
	public String getLocationAddressString () {
		return locationAddressString;
	}
	
	public Location getLastLocation () {
		return mLocation;
	}
	
	// Reads GPS update settings from the shared preferences
	public void updatePreferences () { 
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (mySharedPreferences != null) {
			// The update period is stored in seconds and converted to milliseconds, so "2" gives
			// 2000; the stored values must be integer strings or parseInt throws.
			gpsUpdatePeriodActive = Integer.parseInt(mySharedPreferences.getString(Preferences.PREF_GPS_UPDATE_FREQ_ACT, "1"))*1000;
			gpsUpdateDistanceActive = Integer.parseInt(mySharedPreferences.getString(Preferences.PREF_GPS_UPDATE_DIST_ACT, "5"));
			useMeter = mySharedPreferences.getBoolean(Preferences.PREF_USE_METERS, true);
			// When meters are off, the distance is divided by 3 using integer division, so 16
			// becomes 5.
			if (!useMeter)
				gpsUpdateDistanceActive /= 3;
		}
	}
	
	// Re-reads preferences and re-registers location and GPS status updates
	public void onUpdatePreferences () {
		updatePreferences();
		// The listener is removed before updates are requested again, so the new registration uses
		// only the freshly read period and distance.
		locationManager.removeUpdates(this);
    	
        locationManager.requestLocationUpdates(
    			LocationManager.GPS_PROVIDER,
    			gpsUpdatePeriodActive,
    			gpsUpdateDistanceActive,
    			this);
        locationManager.removeGpsStatusListener(this);
        // gpsEnabled takes the return value of addGpsStatusListener, which is true when the status
        // listener was added.
        gpsEnabled = locationManager.addGpsStatusListener(this);
        gpsEnableChanged();

	}
	
	/**
	 * Register a callback to be invoked when data gets changed.
	 * 
	 * @param l
	 *           The callback that will run
	 */
	public void setOnDataChangedListener(OnDataChangedListener l) {
		mOnDataChangedListener = l;
	}

	/**
	 * Do not dispatch anything if there is no callback. Otherwise return
	 * listeners result.
	 * 
	 * @return listeners result
	 */
	public boolean dispatchOnDataChangedEvent() {
		// With no listener registered, nothing is called and true is returned.
		return mOnDataChangedListener != null ? mOnDataChangedListener.onDataChanged(this) : true;
	}
}
