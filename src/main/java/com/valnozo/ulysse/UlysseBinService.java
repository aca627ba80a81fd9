/*
 * Runs as a bound Android service that keeps heading, pitch, roll, screen orientation, last
 * location and a street address in static fields that clients read through the binder or directly.
 * Sensor events reach one static listener, which either takes the orientation sensor's azimuth
 * (compass mode) or fuses accelerometer and magnetometer readings through getRotationMatrix, adds
 * the magnetic declination and publishes the result for the current screen orientation. A
 * HandlerThread subscribes to a coarse provider and to GPS status, while fine GPS updates are
 * requested by doModeChange at active or eco rates. Each accepted fix updates lastLocation,
 * refreshes the declination from the geomagnetic model no more often than every five minutes, and
 * starts a background geocoder lookup whose result reaches uiCallback as message 100. The service
 * counts binds and stops itself when the last client unbinds.
 */
package com.valnozo.ulysse;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class UlysseBinService extends Service {

    private final static String TAG = "UlysseBinService";
    static final int COARSE_PROVIDER = 0;
    static final int FINE_PROVIDER = 1;
    static final int UNKNOWN_PROVIDER = -1;

    /**
     * Written on every processed sensor event in either mode, always from the orientation sensor's
     * azimuth plus the current declination.
     */
    static float gCompassBearing;

    // default sensor rate
    static final int sensorRate = SensorManager.SENSOR_DELAY_GAME;

    // screen orientation: 0 - landscape, 1 - portrait, 2 - reverse landscape, 3 - reverse portrait
    static int gScreenOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
    /**
     * Last raw angle from OrientationEventListener in degrees.
     */
    private static int gOrientationDeg = 0;
    /**
     * These magnetic values are replaced together by correctMagneticParameters. The declination is
     * added to every heading, so until the first location arrives headings stay magnetic rather
     * than true.
     */
    static float gMagneticDeclination = 0;      // last known magnetic declination in degrees
    static float gMagneticInclination = 0;      // last known magnetic inclination in degrees
    static float gMagneticStrengthNorm = 50000; // last known magnetic strength in nanoTesla
    static float gMagneticHorizontal = 0;       // last known horizontal magnetic strength in nanoTesla
    static float gMagneticX = 40;               // last known magnetic north in nanoTesla
    static float gMagneticY = 0;                // last known magnetic east in nanoTesla
    static float gMagneticZ = 0;                // last known magnetic down in nanoTesla
    /**
     * The g values are written only by updateOrientation and are already adjusted for the screen
     * orientation; the gs values below are the same results before that adjustment.
     */
    static float gPitch = 0;                    // calculated pitch
    static float gRoll = 0;                     // calculated roll
    static float gHeading = 0;                  // calculated heading
    
    // system values
    static float gsPitch = 0;                    // calculated pitch
    static float gsRoll = 0;                     // calculated roll
    static float gsHeading = 0;
    
    /**
     * SensorManager accuracy status of the last processed event: the magnetometer's in compass
     * mode, or the larger of both sensors' in fused mode.
     */
    static int gAccuracy = 0;
    
    /**
     * Latest raw magnetometer vector, shared with getRotationMatrix in fused mode; gMagAccuracy is
     * its accuracy status.
     */
    static float[] magnetics = new float[3];
    static int gMagAccuracy = 0;
    static int gOrientation = ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT;

	// default update time and distance for coarse listener in active mode
	static long	coarseActiveUpdatePeriod   = 120000;		// 120 seconds
	static long coarseActiveUpdateDistance = 100;			// 100 meter
	// default update time and distance for fine listener in active mode
	static long	gpsUpdatePeriodActive   = 1000;
	/**
	 * The active period and distance are overwritten by updatePreferences before doModeChange
	 * first runs, so these initial values only matter if preferences are missing.
	 */
	static long	gpsUpdateDistanceActive = 5;
	// default update time and distance for fine listener in eco mode
	static long	gpsUpdatePeriodEco = 30000;
	/**
	 * Eco values are never read from preferences; doModeChange uses them whenever
	 * mEconomyModeRequest is true.
	 */
	static long	gpsUpdateDistanceEco = 50;
	// default update time in off-line mode
	static long	fineUpdatePeriodOffline = 2*60*1000;		// 2x60x1000 - 2 минуты = 120000  мсек
	
	// different types of providers
	static Location mCoarseLocation = new Location("none");
	/**
	 * Each listener replaces these with the Location object it receives; when a provider is
	 * disabled only the provider name is changed to "none".
	 */
	static Location mFineLocation = new Location("none");
	
	// last known address
    static String locationAddressString = "No address found";


    // last known coordinates
	static Location lastLocation = new Location("none");
	static long lastFixTime = 0;
	static float lastFixAccuracy = -1;
	static int lastFixProvider = UNKNOWN_PROVIDER;
	
	/**
	 * Held while updateWithNewLocation runs; a location that arrives meanwhile is dropped, not
	 * queued.
	 */
	private static AtomicBoolean adressInProcess = new AtomicBoolean();

	private static long gpsActiveStart = 0;
    private static int gpsActivationTime = 20 * 1000;          // 20 seconds

    /**
     * The mode asked for, true meaning eco. Starting at true makes the first setGpsEcoMode(false)
     * count as a change; the mode actually applied is kept in mEconomyMode.
     */
    private static AtomicBoolean mEconomyModeRequest = new AtomicBoolean(true);

	static Histogram histogram = new Histogram();
	
    /**
     * Static, so setCompassMode on any instance switches the path taken by the shared sensor
     * listener.
     */
    private static boolean compassMode = true;
    /**
     * Gravity is about 9.8 m/s², so a z reading above 7 means the screen faces mostly up or down;
     * a phone flat on a table gives z near 9.8 and false here.
     */
    public static boolean isDeviceOrientationPossible = false;

    /**
     * One static listener registered for three sensors; its arrays and flags persist across
     * events, so it always pairs the latest accelerometer and magnetometer samples.
     */
    final static SensorEventListener sensorListener = new SensorEventListener() {
        // Filter 0 smooths the fused heading, 1 pitch and 2 roll, all fed in radians.
        SensorFilter filter[] = {new SensorFilter(5),
                                 new SensorFilter(5),
                                 new SensorFilter(5),
                                 new SensorFilter(5)};

		int lastOrientation = gScreenOrientation;
        float[] accels = new float[3];
        public float[] orients = {0, 0, 0};
        // Each flag marks a fresh sample from one sensor; the fused path runs only when both
        // accelerometer and magnetometer flags are set, then clears both so every output uses new
        // data from each.
        boolean bDataReady = false;
        boolean bDataReady2 = false;
        boolean bOrientReady = false;
        int nAcc = 0;

        float[] accRes = new float[3];

        float[] R = new float[9];
        float[] outR = new float[9];
        float[] outRZ = new float[9];
        float[] rm = new float[9];
        float[] I = new float[9];
        float[] values = new float[3];
        float[] valuesZ = new float[3];
        float[] magNorm = new float[3];
               
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            Sensor sensor = event.sensor;
            float headingNoAverage = 0;
            // Local, so it holds the accelerometer's accuracy only when this event came from the
            // accelerometer and is 0 otherwise.
            int nAcelAccuracy = 0;
            boolean processed = false;
            
            switch (sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                orients[0] = event.values[0];
                orients[1] = event.values[1];
                orients[2] = event.values[2];
                bOrientReady = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accels[0] = event.values[0];
                accels[1] = event.values[1];
                accels[2] = event.values[2];
                
                if(Math.abs(accels[2]) > 7) {
                	isDeviceOrientationPossible = false;
                } else {
                	isDeviceOrientationPossible = true;
                }

                nAcelAccuracy = event.accuracy;

                bDataReady = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magnetics[0] = event.values[0];
                magnetics[1] = event.values[1];
                magnetics[2] = event.values[2];
                
                // nAcc is a field, so the magnetometer accuracy carries over to later
                // accelerometer events.
                gMagAccuracy = nAcc = event.accuracy;

                bDataReady2 = true;
                break;
            }

            // In compass mode every orientation event produces output; the accelerometer and
            // magnetometer flags stay set but are not consumed.
            if (compassMode && bOrientReady) {
                // orientation only
                bOrientReady = false;
                processed = true;
                headingNoAverage = orients[0];
            } else if (bDataReady && bDataReady2 && !compassMode) {
                // Fused mode: both sensors have a new sample since the last fused output.
                bDataReady2 = false;
                bDataReady = false;
                processed = true;
                // If the triggering event was the magnetometer, nAcelAccuracy is 0 and nAcc stays
                // the magnetometer accuracy; if it was the accelerometer with status 3 and the
                // magnetometer had 2, nAcc becomes 3.
                nAcc = Math.max(nAcc, nAcelAccuracy);

                // The result is ignored, so when the readings are rejected R keeps the previous
                // matrix and the old heading is reused.
                getRotationMatrix(R, I, accels, magnetics);
                if (gScreenOrientation == ScreenOrientable.ORIENTATION_PORTRATE_TOP) {
                    // Portrait: a pitch beyond 20 degrees either way is taken as the device held
                    // upright, and swapping Y for Z makes the azimuth follow the direction the
                    // back of the device faces; otherwise the flat mapping is used.
                    if (Math.abs(orients[1]) > 20) {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X,
                                							SensorManager.AXIS_Z, outR);
                    } else {
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X,
                                							SensorManager.AXIS_Y, outR);
                    }
                } else if (gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT) {
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Z,
                                                        SensorManager.AXIS_MINUS_X, outR);
                } else if (gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT) {
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Z,
                                                        SensorManager.AXIS_X, outR);
                } else if (gScreenOrientation == ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM) {
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X,
                                                        SensorManager.AXIS_MINUS_Z, outR);
                }
                
                // getOrientation fills azimuth, pitch and roll in radians; only the azimuth is
                // used below.
                SensorManager.getOrientation(outR, values);
                lastOrientation = gScreenOrientation;

                // Shifts the new azimuth by a full turn when it jumps more than half a turn from
                // the running average, so averaging never crosses the wrap. Example: average 3.0
                // rad, new value -3.0; the difference 6.0 exceeds pi, so 2pi is added, giving
                // about 3.28.
                if ((values[0] - filter[0].LastAvg) > Math.PI) {
                    values[0] -= 2 * Math.PI;
                } else if((filter[0].LastAvg - values[0]) > Math.PI) {
                    values[0] += 2 * Math.PI;
                }
                // Degrees, and may still lie outside 0 to 360 until the wrap below.
                headingNoAverage = (float) Math.toDegrees(filter[0].average(values[0]));
                
                // Repeated shifts can push the average past a full turn; resetting the filter then
                // starts the smoothing over.
                if (Math.abs(filter[0].LastAvg) > 2 * Math.PI) {
                	filter[0].reset();
                }
            }

            if (processed) {
            	// Pitch and roll always come from the orientation sensor, in either mode, smoothed
            	// in radians through filters 1 and 2.
            	float rawPitch = (float)Math.toDegrees(filter[1].average((float) Math.toRadians(orients[1])));
            	float rawRoll = (float)Math.toDegrees(filter[2].average((float) Math.toRadians(orients[2])));
                // In compass mode headingNoAverage is the unsmoothed orientation azimuth; in fused
                // mode it is the filtered value.
                gsHeading   = gMagneticDeclination + headingNoAverage;
                gsPitch     = ((int)(rawPitch*10))/10;
                gsRoll      = ((int)(rawRoll*10))/10;
                // Compass bearing
                gCompassBearing = ((int) (orients[0]*100))/100 + gMagneticDeclination;

                // One step of wrapping into 0 to 360: 355 + 8 = 363 becomes 3, and -5 becomes 355.
                float head = gsHeading;
                if( head >= 360){
                	head = head-360;
                }
                if(head < 0) {
                	head = 360 + head;
                }

                // In landscape the pitch argument is gsRoll and roll comes from the raw screen
                // angle: with LANDSCAPE_RIGHT and gOrientationDeg 280, roll is 10 and -10 is
                // passed. Portrait bottom negates both pitch and roll.
                if (gScreenOrientation == ScreenOrientable.ORIENTATION_PORTRATE_TOP) {
                    updateOrientation(head, gsPitch, gsRoll, gScreenOrientation, nAcc);
                } else if (gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT) {
                	float roll = (float)gOrientationDeg-270f;
                    updateOrientation(head, gsRoll, -roll, gScreenOrientation, nAcc);
                } else if(gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT){
                	float roll = (float)gOrientationDeg-90f;
                	updateOrientation(head, gsRoll, -roll, gScreenOrientation, nAcc);
                } else if(gScreenOrientation == ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM) {
                	updateOrientation(head, -gsPitch, -gsRoll, gScreenOrientation, nAcc);
                }
            }
        }

        // Publishes one processed sample into the fields read by clients.
        private void updateOrientation(float heading, float pitch, float roll,
                                       int orient, int accuracy) {
            gPitch        = pitch;
            gRoll         = roll;
            gHeading      = heading;
            gOrientation  = orient;
            gAccuracy     = accuracy;
		}
    };


    /**
     * Incremented by onBind and onRebind and decremented by onUnbind; reaching zero stops the
     * service.
     */
    private static long binds = 0;

    private static int gpsEcoUpdateRate = 30*1000;
    /**
     * 0 makes onLooperPrepared start fine GPS in active mode; any other value leaves it in eco
     * mode.
     */
    private static int gpsStartupMode = 0;
    /**
     * Status events with a fix allowed in active mode before switching to eco; the check requires
     * a positive value, so at 0 no automatic switch happens.
     */
    private static int numActiveFixes = 0;

    SensorManager sensorManager;
    Sensor OrientationSensor;
    Sensor MagneticSensor;
    Sensor AccelerationSensor;

    LocationManager locationManager;

    Context mContext;

    private Geocoder geocoder;
    private List<Address> addresses;
    private OrientationEventListener orientationListener;

    private int g_orientation = 2;

    /**
     * Starting at 0 makes the first accepted location refresh the magnetic values at once.
     */
    private long tmLastMagneticCorrection = 0;
    private long tmMagneticCorrectionInterval = 5*60*1000; // 5 min
    private boolean coarseActive = false;
    private boolean fineActive = false;

    /**
     * Created with the service object; start in onCreate begins its looper and onLooperPrepared.
     */
    private ServiceLooperThread thrLooper = new ServiceLooperThread("ulysseService");
    
    /**
     * Wall-clock time of the last GPS status event in which at least one satellite was used in the
     * fix.
     */
    public long timeOfFix = 0;
    
    /**
     * HandlerThread whose looper receives the coarse location and GPS status callbacks registered
     * in onLooperPrepared.
     */
    class ServiceLooperThread extends HandlerThread {
    	public Handler mHandler;

        public ServiceLooperThread(String name) {
        	super(name);
        }

        /**
         * Null when no enabled provider matches the coarse criteria; coarse updates are then never
         * requested.
         */
        public String coarseProvider;
        public String fineProvider;
        /**
         * Status events with a fix counted in active mode since the last switch to eco.
         */
        public int  nFixes = 0;
        private GpsStatus gpsStatus = null;

        /**
         * Only first-fix and satellite-status events refresh gpsStatus, reusing the previous
         * object, and recount satellites; other events are ignored.
         */
        private final GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        gpsStatus = locationManager.getGpsStatus(gpsStatus);
                        processStatusChange();
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        gpsStatus = locationManager.getGpsStatus(gpsStatus);
                        processStatusChange();
                        break;
                }
            }
        };

        /**
         * Built while the service object is constructed, so it posts to the looper of the thread
         * that constructed the service, not to this HandlerThread; doModeChange and the fine
         * listener callbacks run there.
         */
        private Handler mModeHandler = new Handler();

        /**
         * Copies the requested economy mode into mEconomyMode and asks for the fine updates at
         * that mode's period and distance. Nothing changes until a fine provider is set.
         */
        private Runnable doModeChange = new Runnable() {
            public synchronized void run() {
                if (fineProvider != null) {
                	boolean mode = mEconomyModeRequest.get();
                    if (mode) {
                    	mEconomyMode = true;
                    	locationManager.requestLocationUpdates(fineProvider, gpsUpdatePeriodEco,
                    			gpsUpdateDistanceEco, fineLocationListener);
                    } else {
                    	mEconomyMode = false;
                    	locationManager.requestLocationUpdates(fineProvider, gpsUpdatePeriodActive,
                    			gpsUpdateDistanceActive, fineLocationListener);
                    }
                }
            }
        };

        /**
         * Mode last applied by doModeChange; processStatusChange counts fixes only while it is
         * false.
         */
        private boolean mEconomyMode = false;

        /**
         * Runs on this thread once HandlerThread.run has prepared its looper, which getLooper
         * then returns, and before the looper loops.
         */
        @Override
        protected void onLooperPrepared() {
        	// update preferences
        	updatePreferences();

        	// вытаскиваем сервис локейшена
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        	gpsActiveStart = System.currentTimeMillis();
            mEconomyMode = true;
            // mEconomyMode is forced true first so no fixes are counted before active mode is
            // applied. This call needs locationManager set above; it flips mEconomyModeRequest
            // from true to false and posts doModeChange.
            if(gpsStartupMode == 0) { // start in active mode
            	setGpsEcoMode(false);
            }

            // настройка критериев для поиска грубого провайдера
            Criteria crs = new Criteria();
            // Coarse criteria: no cost and low power; getBestProvider with true only returns an
            // enabled provider.
            crs.setAccuracy(Criteria.ACCURACY_COARSE);
            crs.setAltitudeRequired(false);
            crs.setBearingRequired(false);
            crs.setCostAllowed(false);
            crs.setPowerRequirement(Criteria.POWER_LOW);

            // подключение грубого провайдера
            coarseProvider = locationManager.getBestProvider(crs, true);
            // The last known location may be null, which updateWithNewLocation ignores; otherwise
            // address and declination are set without waiting for the first update.
            if (coarseProvider != null) {
                // получим последнюю известную координату
                Location tmpLoc = locationManager.getLastKnownLocation(coarseProvider);

                // обновим данные с новой координатой
                updateWithNewLocation(COARSE_PROVIDER, tmpLoc);

                // Requested on this thread, so coarse callbacks arrive on its looper at most every
                // 120 s or 100 m.
                locationManager.requestLocationUpdates(coarseProvider,
                                                       coarseActiveUpdatePeriod,
                                                       coarseActiveUpdateDistance,
                                                       coarseLocationListener);
            }

            // настройка критериев для поиска точного провайдера
            crs.setAccuracy(Criteria.ACCURACY_FINE);
            crs.setAltitudeRequired(true);
            crs.setBearingRequired(true);
            crs.setSpeedRequired(true);
            crs.setCostAllowed(false);

        	// doModeChange does nothing until fineProvider is set, so earlier posts only take
        	// effect from here on.
        	fineProvider = LocationManager.GPS_PROVIDER;
            // Status events come to this thread's looper; the fine updates are asked for in the
            // requested mode by doModeChange.
            locationManager.addGpsStatusListener(gpsListener);
            // Another doModeChange post; each run reads the current request, so all queued runs
            // apply the same mode.
            updateListenerParams();
        }

        /**
         * Counts satellites used in the fix; with at least one, timeOfFix is stamped and, in
         * active mode, the event counts toward the switch to eco.
         */
        private void processStatusChange() {
        	int activeSATs 	= 0;

            Iterable<GpsSatellite> sats = gpsStatus.getSatellites();

            long currentTime = System.currentTimeMillis();

            Iterator<GpsSatellite> iter = sats.iterator();

            while (iter.hasNext()) {
                GpsSatellite tmpSat = iter.next();

                if(tmpSat.usedInFix()){
                    activeSATs++;
                }
            }
            if(activeSATs==0){
            }
            else {
                timeOfFix = currentTime;
            }

            // Example with numActiveFixes 3: the fourth qualifying event switches to eco and
            // resets the count.
            if (!mEconomyMode && activeSATs != 0) {

                nFixes++;

                if (numActiveFixes > 0 && nFixes > numActiveFixes) {
                    // Переключение провайдера в режим ЕСО, если прошло больше numActiveFixes фиксов
                    setGpsEcoMode(true);
                    nFixes = 0;
                }
            }
    	}
        
        /**
         * Does nothing before locationManager exists or when the requested mode is unchanged.
         * Otherwise it cancels a queued doModeChange, stops fine updates and posts a fresh
         * doModeChange, so no fine fixes arrive until that runs.
         */
        public void setGpsEcoMode(boolean val) {
            if (locationManager != null) {
            	boolean gpsMode = mEconomyModeRequest.getAndSet(val); // true == eco mode on; false == eco mod off
            	if (val != gpsMode) {
                    mModeHandler.removeCallbacks(doModeChange);
                    
                    locationManager.removeUpdates(fineLocationListener);

                    if (val) {
                        mModeHandler.postDelayed(doModeChange, 0);
                    } else {
                        mModeHandler.postDelayed(doModeChange, 0);
                    }
                }
            }
        }
        
        /**
         * Posts without stopping updates or checking for a change, so new periods and distances
         * apply in the current mode.
         */
        public void updateListenerParams() {
            mModeHandler.post(doModeChange);
        }

        /**
         * Only removes queued doModeChange runs; listeners already registered stay active.
         */
        public void resetPendingOperations() {
            mModeHandler.removeCallbacks(doModeChange);
        }
        
        public void activateGps() {
        	
        }
        
        /**
         * A later mode change through setGpsEcoMode or updateListenerParams requests fine updates
         * again.
         */
        public void deactivateGps() {
        	locationManager.removeUpdates(fineLocationListener);
        }
    }


    private final LocationListener coarseLocationListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            mCoarseLocation = loc;
            coarseActive = true;
            updateWithNewLocation(COARSE_PROVIDER, loc);
        }

        public void onProviderDisabled(String provider) {
        	mCoarseLocation.setProvider("none");
        	coarseActive = false;
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * fineActive stays true from the first fine fix until the provider is disabled; while it is
     * true coarse locations are ignored.
     */
    private final LocationListener fineLocationListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            mFineLocation = loc;
            fineActive = true;
            updateWithNewLocation(FINE_PROVIDER, loc);
        }

        public void onProviderDisabled(String provider) {
        	mFineLocation.setProvider("none");
        	fineActive = false;
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    private final LocationListener fineLocationListenerEco = new LocationListener() {
        public void onLocationChanged(Location loc) {
            mFineLocation = loc;
            fineActive = true;
            updateWithNewLocation(FINE_PROVIDER, loc);
        }

        public void onProviderDisabled(String provider) {
        	mFineLocation.setProvider("none");
        	fineActive = false;
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Accepts a fix, starts address lookup and refreshes magnetic values when due. A null loc, or
     * a call while another is in progress, is dropped entirely.
     */
    private void updateWithNewLocation(int type, Location loc) {

        if (loc != null && !adressInProcess.getAndSet(true)) {
            // Coarse fixes update lastLocation only while no fine fix has arrived since the fine
            // provider was last disabled.
            if (type == COARSE_PROVIDER && !fineActive) {
                lastLocation.set(loc);
                findLocation(loc);
            } else if (type == FINE_PROVIDER) {
                lastLocation.set(loc);
                findLocation(loc);

            }
                                    
            // Runs for any accepted call, including an ignored coarse one, and always uses
            // lastLocation, the last fix taken above, not necessarily loc.
            if (System.currentTimeMillis() - tmLastMagneticCorrection > tmMagneticCorrectionInterval) {
            	correctMagneticParameters();
            }
            
            // Cleared right after, since findLocation only starts a thread and returns.
            adressInProcess.set(false);
        }
    }

    /**
     * GeomagneticField takes latitude, longitude, altitude in metres and time in ms. Declination
     * is degrees east of true north, so with 10 a magnetic heading of 350 becomes 360 and wraps to
     * 0 true.
     */
    private void correctMagneticParameters() {
    	tmLastMagneticCorrection = System.currentTimeMillis();
    	
        GeomagneticField geomagneticField = new GeomagneticField((float) lastLocation.getLatitude(),
                                                                 (float) lastLocation.getLongitude(),
                                                                 (float) lastLocation.getAltitude(),
                                                                 System.currentTimeMillis());

        gMagneticDeclination  = geomagneticField.getDeclination();
        gMagneticInclination  = geomagneticField.getInclination();
        gMagneticStrengthNorm = geomagneticField.getFieldStrength();
        gMagneticHorizontal   = geomagneticField.getHorizontalStrength();
        gMagneticX            = geomagneticField.getX();
        gMagneticY            = geomagneticField.getY();
        gMagneticZ            = geomagneticField.getZ();
    }

    /**
     * Allows one geocoder thread at a time; locations arriving while it runs are not geocoded.
     */
    private AtomicBoolean findLocationAccessed = new AtomicBoolean(false);

    /**
     * Written by the geocoder thread and read by uiCallback to choose the level of address detail.
     */
    private float addressAccuracy = 0;

    private void findLocation(final Location location) {

        if (findLocationAccessed.compareAndSet(false, true)) {
            Thread thrd = new Thread() {
                @Override
                public synchronized void run() {

                	double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    addressAccuracy = location.getAccuracy();

                    // At most three lookups with a 3 s pause after each empty one, so an
                    // unanswered location costs three calls and about 9 s of waiting.
                    int nCount = 0;
                    try {
                        do {
                        	addresses = geocoder.getFromLocation(lat, lon, 1);
                            if (addresses == null || addresses.size() == 0) {
                                // wait needs the object's monitor; run is synchronized on the
                                // thread object, so this is a timed pause of up to 3 s.
                                wait(3000);
                            }
                            
                            nCount++;
                        } while ((addresses == null || addresses.size() == 0) && nCount < 3); 
                        // Sent even when every try came back empty; the handler then shows the
                        // geocoder-not-responding text.
                        uiCallback.sendEmptyMessage(100);
                    } catch (IOException e) { 
                        // No address: the handler shows that the geocoder does not respond.
                        addresses = null;
                        uiCallback.sendEmptyMessage(100);
                    } catch (InterruptedException e) {
                    }
                    finally {
                    	// Runs on every path, including interruption, which sends no message and
                    	// leaves the address unchanged, so the next location can start a new
                    	// lookup.
                    	findLocationAccessed.set(false);
                    }
                }
            };
            thrd.start();
        }
    }

    /**
     * Built during service construction, so it handles messages on that thread; addresses and
     * addressAccuracy are set by the geocoder thread before the message is sent.
     */
    private Handler uiCallback = new Handler() {
        @Override
        public void handleMessage(Message srcMsg) {
            if (srcMsg.what == 100) {
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);

                    StringBuilder result = new StringBuilder();
                    // Example: accuracy 35 m lists every address line; 250 m gives only the
                    // locality. The country name is appended in both cases.
                    if (addressAccuracy <= 100) {
                        // add detailed info if accuracy is 100m or better
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                            if (address.getAddressLine(i) != null)
                                result.append(address.getAddressLine(i)).append("\n");
                    } else {
                    	// add city if accuracy > 100m
                    	if(address.getLocality() != null) {
                    		result.append(address.getLocality()).append("\n");
                    	}
                    }

                    // add country info always
                    result.append(address.getCountryName());

                    locationAddressString = result.toString();
                    if (locationAddressString == null) {
                    	locationAddressString = "address not\nidentified";
                    }
                } else {
                    // Reached when all lookups returned nothing or the geocoder threw an
                    // IOException.
                    locationAddressString = strGeocoderNotResponds;
                }
            }
        }
    };

    /**
     * Loaded from resources in onCreate.
     */
    private String strGeocoderNotResponds;

    public boolean isCompassMode() {
        return compassMode;
    }

    public void setCompassMode(boolean compassMode) {
        UlysseBinService.compassMode = compassMode;
    }

    public static boolean getRotationMatrix(float[] R, float[]I, float[]gravity, float[]geomagnetic) {
		float Ax = gravity[0];
		float Ay = gravity[1];
		float Az = gravity[2];
		float Ex = geomagnetic[0];
		float Ey = geomagnetic[1];
		float Ez = geomagnetic[2];
		// H is the cross product of the magnetic vector and gravity, which points east in device
		// coordinates.
		float Hx = Ey*Az - Ez*Ay;
		float Hy = Ez*Ax - Ex*Az;
		float Hz = Ex*Ay - Ey*Ax;
		final float normH = (float)Math.sqrt(Hx*Hx + Hy*Hy + Hz*Hz);
		
		// normH near zero means gravity and field are almost parallel or one is almost zero; the
		// smallest accepted value is 0.1.
		if (normH < 0.1f) {
			// device is close to free fall (or in space?), or close to
			// magnetic north pole. Typical values are  > 100.
			return false;
		}
		final float invH = 1.0f / normH;
		Hx *= invH;
		Hy *= invH;
		Hz *= invH;
		// A cannot be zero here, because H, and so normH, would then have been 0.
		final float A2 = Ax*Ax + Ay*Ay + Az*Az;
		final float invA = 1.0f / (float)Math.sqrt(A2);
		Ax *= invA;
		Ay *= invA;
		Az *= invA;
		// M is the cross product of gravity and east, pointing to horizontal magnetic north; both
		// inputs are unit and orthogonal, so M is unit length.
		final float Mx = Ay*Hz - Az*Hy;
		final float My = Az*Hx - Ax*Hz;
		final float Mz = Ax*Hy - Ay*Hx;

		// Rows are east, north and up; a 16-element array receives the same rotation as a 4x4
		// matrix, and other lengths are left unchanged.
		if (R != null) {
			// matrix to convert Sensor values from Sensor coords to world coords:
			// R*Sensor = Vertical
			if (R.length == 9) {
				R[ 0] = Hx;     R[ 1] = Hy;     R[ 2] = Hz;
				R[ 3] = Mx;     R[ 4] = My;     R[ 5] = Mz;
				R[ 6] = Ax;     R[ 7] = Ay;     R[ 8] = Az;
			} else if (R.length == 16) {
				R[ 0] = Hx;     R[ 1] = Hy;     R[ 2] = Hz;   R[ 3] = 0;
				R[ 4] = Mx;     R[ 5] = My;     R[ 6] = Mz;   R[ 7] = 0;
				R[ 8] = Ax;     R[ 9] = Ay;     R[10] = Az;   R[11] = 0;
				R[12] = 0;      R[13] = 0;      R[14] = 0;    R[15] = 1;
			}
		}
		if (I != null) {
			// matrix to convert an Sensor vector along the magnetic north direction
			// to a vector in world coords:
			// Tv = [0 m 0]
			// where m is the magnitude of the geomagnetic field
			// Tv is an Sensor vector along the magnetic north direction
			final float invE = 1.0f / (float)Math.sqrt(Ex*Ex + Ey*Ey + Ez*Ez);
			final float cosi  = (Ex*Mx + Ey*My + Ez*Mz) * invE;
			final float sini  = (Ex*Ax + Ey*Ay + Ez*Az) * invE;
			if (I.length == 9) {
				I[ 0] = 1;     I[ 1] = 0;     I[ 2] = 0;
				I[ 3] = 0;     I[ 4] = cosi;  I[ 5] = sini;
				I[ 6] = 0;     I[ 7] =-sini;  I[ 8] = cosi;
			} else if (I.length == 16) {
				I[ 0] = 1;     I[ 1] = 0;     I[ 2] = 0;
				I[ 4] = 0;     I[ 5] = cosi;  I[ 6] = sini;
				I[ 8] = 0;     I[ 9] =-sini;  I[10] = cosi;
				I[ 3] = 0;     I[ 7] = 0;     I[11] = 0;
				I[12] = 0;     I[13] = 0;     I[14] = 0;
				I[15] = 1;
			}
		}
		return true;
    }

    /**
     * Class for clients to access
     */
    public class MyBinder extends Binder {
        /**
         * Returns this same instance, so clients in the process call its methods directly.
         */
        UlysseBinService getService() {
            return UlysseBinService.this;
        }
    }
    

    public Location getFineLocation() {
    	return mFineLocation;
    }

    public String getLocationAddressString() {
    	return locationAddressString;
    }

    /**
     * Each bind increments binds; every call returns the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        binds++;
        Log.d(TAG, "************** bind, n=" + binds);
        return binder;
    }

    /**
     * Counts rebinds like binds so onUnbind's decrement stays balanced.
     */
    @Override
    public void onRebind (Intent intent){
        binds++;
        Log.d(TAG, "************** rebind, n=" + binds);
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    /**
     * mContext must be set before thrLooper starts, because updatePreferences in onLooperPrepared
     * reads it. Sensors are registered at SENSOR_DELAY_GAME before the screen-angle listener and
     * the GPS thread start.
     */
    @Override
    public void onCreate() {
        mContext = this;
        geocoder = new Geocoder(this, Locale.getDefault());

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        strGeocoderNotResponds = getResources().getString(R.string.geocoder_not_responds);

        OrientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        AccelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        MagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        sensorManager.registerListener(sensorListener, OrientationSensor, sensorRate);
        sensorManager.registerListener(sensorListener, AccelerationSensor, sensorRate);
        sensorManager.registerListener(sensorListener, MagneticSensor, sensorRate);
 
        // listener for screen orientation change
        orientationListener =
                new OrientationEventListener(mContext) {
                    // The raw angle is stored first, even when the change below is filtered out.
                    public void onOrientationChanged (int orientation) {
                    	gOrientationDeg = orientation;
                    	float checkPitch;
                    	
                    	// Landscape checks |gsPitch| and portrait |gsRoll|; within 10 degrees of
                    	// flat (at most 10 or at least 170) the screen orientation is left
                    	// unchanged.
                    	if (gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT || gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT)
                    		checkPitch = Math.abs(gsPitch);
                        else checkPitch = Math.abs(gsRoll);
                    	
                    	if (checkPitch <= 10f || checkPitch >= 170f) return; // zone to noise filtration
                    	                    	
                    	// Entry and exit ranges do not meet, which adds hysteresis: from portrait
                    	// top, 100 degrees switches to LANDSCAPE_LEFT, but returning requires
                    	// above 300 or below 30.
                    	if(gScreenOrientation == ScreenOrientable.ORIENTATION_PORTRATE_TOP) {
                    		if (orientation > 60 && orientation < 150) gScreenOrientation = ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT;
                    		else if (orientation > 210 && orientation < 300) gScreenOrientation = ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT;
                    	} else if(gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT) {
                    		if (orientation > 300 || orientation < 30) gScreenOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
                    		else if(orientation > 150 && orientation < 240) gScreenOrientation = ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM;
                    	} else if(gScreenOrientation == ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM) {
                    		if (orientation > 30 && orientation < 120) gScreenOrientation = ScreenOrientable.ORIENTATION_LANDSCAPE_LEFT;
                    		else if (orientation > 240 && orientation < 330) gScreenOrientation = ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT;
                    	} else if(gScreenOrientation == ScreenOrientable.ORIENTATION_LANDSCAPE_RIGHT) {
		                    if (orientation > 330 || orientation < 60) gScreenOrientation = ScreenOrientable.ORIENTATION_PORTRATE_TOP;
		                    else if(orientation > 120 && orientation < 210) gScreenOrientation = ScreenOrientable.ORIENTATION_PORTRATE_BOTTOM;
                    	}

                    }
                };
        // Starts delivery of screen-angle events until disable is called.
        orientationListener.enable();

        // gps listener
        thrLooper.start();

    }

    /**
     * Returns the shared object that updateWithNewLocation changes in place, so callers see later
     * fixes through it.
     */
    public Location getLastLocation() {
    	return lastLocation;
    }
    
    public void activateGps() {
    	thrLooper.activateGps();
    }
    
    public void deactivateGps() {
    	thrLooper.deactivateGps();
    }
    
    public void setGpsEcoMode(boolean val) {
    	thrLooper.setGpsEcoMode(val);
    }
    
    
    
    /**
     * Cancels queued mode changes, ends the looper thread, unregisters sensors and the screen
     * listener, and removes both location listeners; any exception from the removals is swallowed.
     */
    public void stopAll() {
    		
    	thrLooper.resetPendingOperations();
    	
    	// quit drops messages still queued on the looper thread.
    	thrLooper.getLooper().quit();
        
        sensorManager.unregisterListener(sensorListener);
        orientationListener.disable();
        try {
        	if(locationManager !=null){
        		locationManager.removeUpdates(coarseLocationListener);
        		locationManager.removeUpdates(fineLocationListener);
        	}
        } catch(Exception ex) {
        	
        }
    }
    
    /**
     * Same teardown as stopAll, plus removal of the GPS status listener.
     */
    @Override
    public void onDestroy() {
    	
    	thrLooper.resetPendingOperations();
    	
        super.onDestroy();
        
        sensorManager.unregisterListener(sensorListener);
        orientationListener.disable();

        locationManager.removeUpdates(coarseLocationListener);
        locationManager.removeUpdates(fineLocationListener);
        locationManager.removeGpsStatusListener(thrLooper.gpsListener);
        thrLooper.quit();
    }

    /**
     * When the count reaches zero the service stops itself.
     */
    @Override
    public boolean onUnbind (Intent intent){
        binds--;
        Log.d(TAG, "************** unbind, n=" + binds);
        if (binds == 0) {
            stopSelf();
            Log.d(TAG, "************** stop");
        }
        return super.onUnbind(intent);
    }

    // preferences
    public void updatePreferences() {
    	// Preferences store strings: the period is seconds, so the default "1" gives 1000 ms, and
    	// the distance is metres. Text that is not a whole number makes parseInt throw
    	// NumberFormatException.
    	SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	if(mySharedPreferences != null){
        	gpsUpdatePeriodActive 	= Integer.parseInt(mySharedPreferences.getString("PREF_GPS_UPDATE_FREQ_ACT", "1"))*1000;
            gpsUpdateDistanceActive	= Integer.parseInt(mySharedPreferences.getString("PREF_GPS_UPDATE_DIST_ACT", "5"));
            
            // Posts doModeChange so the new values reach the fine provider; mEconomyModeRequest
            // still decides which pair is used.
            thrLooper.updateListenerParams();
    	}
    }
    
    
    // This is the object that receives interactions from clients.
    private final IBinder binder = new MyBinder();
	
}
