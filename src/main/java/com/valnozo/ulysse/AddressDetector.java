/*
 * Runs Android Geocoder lookups on a new background thread per call: reverse lookups from a
 * Location or forward lookups from a place name. The result list is posted through a Handler, so
 * the single registered listener gets it on the thread that constructed this object, tagged with
 * the caller's message id. When a lookup throws IOException, nothing is posted and the listener is
 * not called for that id.
 */
package com.valnozo.ulysse;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressDetector {

	private static final String TAG = "AddressDetector";
	private Geocoder geocoder;
	private Context mContext = null;
	
	static String locationAddressString = "No address found";
	public String getLocationAddressString()
	{
		return locationAddressString;
	}
	
	public Address address = null;
	
	// callback of geocoding job
	private Handler uiCallback = new Handler() {
	    public void handleMessage(Message msg) {
	    	// The list comes straight from the geocoder and may be null or empty; it is forwarded
	    	// unchanged.
	    	List<Address> adr = (List<Address>) msg.obj;
	    	
	    	if(adr != null && adr.size() > 0) {
	    		Log.d(TAG, "Address found");
	    	}
	    	// call listeners
	    	dispatchOnAddressFoundEvent(msg.what, adr);
	    }
    };
    
	public AddressDetector(Context context) {
		mContext = context;
		geocoder = new Geocoder(mContext, Locale.getDefault());
	}

	
	private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);
	
	/**
	 * nMsg is echoed back as the listener's msgID so callers can tell overlapping lookups apart;
	 * each call starts its own thread with no cancellation.
	 */
	public void findLocationAddress(final Location location, final int nMsg)
	{
		Thread thrd = new Thread(){
			public void run(){
	 		       double latitude = location.getLatitude();
	 		       double longitude = location.getLongitude();
	 		       try {
						Log.d(TAG, "begin address lookup");
	                    // A limit of 1 means the list holds at most one address.
	                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
	                    uiCallback.sendMessage(Message.obtain(uiCallback, nMsg, addresses));
	               } catch (IOException e) {
	                    e.printStackTrace();
	                }					
			}
		};
		thrd.start();				

	}
	
	public void findFromLocationName(final String locationName, final int maxAddresses, final int nMsg){
		Thread thrd = new Thread(){
			public void run(){
					try {
						Log.d(TAG, "begin address lookup");
		                // maxAddresses goes straight to the geocoder as its result limit.
		                List<Address> addresses = geocoder.getFromLocationName(locationName,maxAddresses);
		                uiCallback.sendMessage(Message.obtain(uiCallback, nMsg, addresses));
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		};
		thrd.start();			
	}
	
	 public interface OnAddressFoundListener {
	    	boolean onAddressFound(AddressDetector source, int msgID, List<Address>adr);
	    }
	    
	    private OnAddressFoundListener mOnAddressFoundListener = null;
	    public void setOnAddressFoundListener(OnAddressFoundListener l){
	    	mOnAddressFoundListener = l;
	    }
	    
	    /**
	     * Returns the listener's answer, or true when no listener is set.
	     */
	    public boolean dispatchOnAddressFoundEvent(int nMsg, List<Address> adr){
	    	if(mOnAddressFoundListener != null)
	    		return mOnAddressFoundListener.onAddressFound(this, nMsg, adr);
	    	return true;
	    }
	    
}
