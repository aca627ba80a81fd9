/*
 * Full-screen landscape finder that stacks a bearing scale and touch controls over a camera
 * preview. While resumed it polls the service's static sensor fields every 200 ms and pushes them
 * into those views. Pressing the bearing button returns the latest heading to the caller. The
 * bound service itself is only used to switch compass mode off; onResume and onPause bind, unbind,
 * start and stop polling as a pair.
 */
package com.valnozo.ulysse;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class Visor extends Activity implements View.OnClickListener {
	private static final String TAG = "Direction Finder";
	/**
	 * Default result from onCreate; it stands unless a button press replaces it.
	 */
	static final int RESULT_BACK = 10;
	static final int RESULT_COMPASS_VIEW = 11;
	static final int RESULT_MAP_VIEW = 12;

	private UlysseBinService serviceBinder;
	
	private CameraView mPreview;
	private BearingView mBearingCameraView;
	private BearingScale mBearingScale;
	private VisorControl mControls;
	private Handler mHandler = new Handler();
	Location myLocation = new Location("none");
	protected final int ID_BUTTON_BEARING = 200;
	protected final int ID_BUTTON_CANCEL = 201;
	
	private Waypoint mWaypoint;

	/**
	 * lastBearing follows the latest poll; measuredBearing is the copy frozen when the bearing
	 * button is pressed.
	 */
	private float lastBearing = 0.0f;
	private float lastPitch = 0.0f;
	private float measuredBearing = 0.0f;

	/**
	 * Copies the sensor fields into the views and reschedules itself every 200 ms, so only one
	 * loop may be posted at a time.
	 */
	private Runnable doRefreshSensors = new Runnable() {
		@Override
		public void run() {
		
			float _heading = UlysseBinService.gsHeading;
			// One correction per side assumes the heading is within a turn of the range: 365
			// becomes 5 and -10 becomes 350.
			if (_heading >= 360) _heading -= 360;
			if (_heading < 0) _heading += 360;

			mBearingScale.setPitch(UlysseBinService.gPitch);
			mBearingScale.setRoll(UlysseBinService.gRoll);
			mBearingScale.setBearing(_heading);
			lastBearing = _heading;
			lastPitch = UlysseBinService.gPitch;
			mBearingScale.setOrientation(UlysseBinService.gOrientation);
			mBearingScale.setGOrientation(UlysseBinService.gScreenOrientation);
			mBearingScale.setAccuracy(UlysseBinService.gAccuracy);
			mBearingCameraView.setOrientation(UlysseBinService.gOrientation);
			mControls.setOrientation(UlysseBinService.gOrientation);
			// Takes whichever fix has the later timestamp; on a tie the coarse one wins.
			myLocation = (UlysseBinService.mFineLocation.getTime() > UlysseBinService.mCoarseLocation.getTime()) ? UlysseBinService.mFineLocation : UlysseBinService.mCoarseLocation;

			// this does the drawing
			mBearingScale.invalidate();

			mHandler.postDelayed(this, 200);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//set orientation landscape by default
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// full screen, and never switch screen off
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mPreview = new CameraView(this);
		
		mBearingCameraView = new BearingView(this);
		
		mBearingScale = new BearingScale(this);
		mControls = new VisorControl(this);

		mBearingCameraView.addView(mPreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mBearingCameraView.addView(mBearingScale, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mBearingCameraView.addView(mControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Moves that child to the end of the child order so it draws over the three layers just
		// added.
		mBearingCameraView.bringChildToFront(mBearingCameraView.mMagneto);

		// These ids are the values onClick switches on.
		mControls.mSetBearingButton.setOnClickListener(this);
		mControls.mSetBearingButton.setId(ID_BUTTON_BEARING);
		mControls.mCancelBearingButton.setOnClickListener(this);
		mControls.mCancelBearingButton.setId(ID_BUTTON_CANCEL);

		setContentView(mBearingCameraView);

		// Starts polling; onResume removes and reposts the same runnable, so the loop is never
		// doubled.
		mHandler.postDelayed(doRefreshSensors, 200);
		
		//set default RESULT code
		setResult(RESULT_BACK);

	}

	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 	case ID_BUTTON_BEARING:
		 		// freeze controls
				mControls.hideFinderControls(true);
		 		
		 		//set waypoint bearing
		 		measuredBearing = lastBearing;
				Log.i(TAG, "Add waypoint. Bearing: " + measuredBearing);
				
				//Return to calling activity
				Intent intent = new Intent(this, com.valnozo.ulysse.Visor.class);
				// The caller reads the heading under the "bearing" key; the result is set before
				// finish() so it is the one delivered.
				intent.putExtra("bearing", measuredBearing);
				setResult(Activity.RESULT_OK, intent);
				finish();
		 		
				break;
		 	case ID_BUTTON_CANCEL:
		 		// Records the cancelled result but leaves the activity open; it is delivered
		 		// whenever the activity later finishes.
		 		setResult(Activity.RESULT_CANCELED);
		 		break;
		 	default:
		 		break;
		 }
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent bindIntent = new Intent(this, com.valnozo.ulysse.UlysseBinService.class);
		// Bound on every resume and unbound in onPause, keeping the two calls paired.
		bindService(bindIntent, mConnection , Context.BIND_AUTO_CREATE);
		
		// restart sensor polling
		mHandler.removeCallbacks(doRefreshSensors);
		mHandler.postDelayed(doRefreshSensors, 100);
		mBearingCameraView.mMagneto.setPause(false);

		// The waypoint is rebuilt from stored preferences on each resume, falling back to the
		// no-argument constructor.
		SharedPreferences mySharedPreferences = getSharedPreferences("UlysseGizmos", Activity.MODE_PRIVATE);
		if (mySharedPreferences != null) {
			mWaypoint = new Waypoint(mySharedPreferences);
		}  else
			mWaypoint = new Waypoint();
		
		// Binding completes asynchronously, so this may still be null; onServiceConnected then
		// switches compass mode off instead.
		if (serviceBinder != null)
			serviceBinder.setCompassMode(false);
	}

	@Override
	public void onPause() {
		// Stops polling and pauses the magnetometer before unbinding, reversing onResume.
		mHandler.removeCallbacks(doRefreshSensors);
		mBearingCameraView.mMagneto.setPause(true);
		unbindService(mConnection);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			serviceBinder = ((UlysseBinService.MyBinder)service).getService();
			serviceBinder.setCompassMode(false);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so onResume skips the direct call until the next connection.
			serviceBinder = null;
		}
	};	
}
