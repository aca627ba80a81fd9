/*
 * Launches the UlysseGizmos activity and checks start-up, the true heading, the info panel's fix
 * format, choosing the big tool, and opening and closing help. Its static helpers are shared by
 * the other test classes: the application context, clearing first-run help, a launch that lets the
 * app run for 4 s, sensor events, GPS fixes and a 50 ms tap. Every sensor event and fix goes
 * through Robolectric's SensorManager and LocationManager, so the app receives them through its
 * registered listeners.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class UlysseGizmosTest {

    /**
     * Robolectric's application context, which every helper uses for system services and
     * preferences.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Marks every tool's first-run help as seen, so that only help asked for shows. */
    static void helpSeen() {
        // One flag per tool, all four written in a single commit so they are in place before any
        // launch.
        app().getSharedPreferences(CompassView.WORKING_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("FirstRunCompass", false).putBoolean("FirstRunSat", false)
                .putBoolean("FirstRunLevel", false).putBoolean("FirstRunMagneto", false).commit();
    }

    static ActivityController<UlysseGizmos> launch() {
        // The device is prepared before the activity is built; setup() then carries it through
        // create, start and resume.
        StartUlysse.prepareDevice();
        ActivityController<UlysseGizmos> c = Robolectric.buildActivity(UlysseGizmos.class).setup();
        // 4000 ms of app time lets start-up work finish before the test acts.
        StartUlysse.run(4000);
        return c;
    }

    static void sendSensor(int type, float... values) {
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Uses the default sensor of the given type; the timestamp comes from the same clock as
        // SystemClock.elapsedRealtimeNanos.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type)).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    static void gpsFix(double lat, double lng, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The 35 m altitude is the value ToolsTest gives GeomagneticField for its expected field.
        fix.setAltitude(35);
        fix.setAccuracy(5);
        fix.setBearing(bearing);
        // The wall-clock time and the elapsed-realtime time are both set to now.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events are sent at once, without running the app in between, with an event time 50
        // ms after the down time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Before
    public void setUp() {
        helpSeen();
    }

    @Test
    public void startBuildsAllToolsAndTheBigCompassTurnsToTheServiceHeading() {
        launch();
        assertNotNull(CompassView.mCompass);
        assertNotNull(CompassView.mMagneto);
        assertNotNull(CompassView.mSAT);
        assertNotNull(CompassView.mLevel);

        for (int i = 0; i < 5; i++) {
            sendSensor(Sensor.TYPE_ORIENTATION, 90, 0, 0);
            StartUlysse.run(200);
        }
        StartUlysse.run(3000);
        // true heading: the magnetic reading plus the declination at the last fix
        float heading = 90f + UlysseBinService.gMagneticDeclination;
        // The service's heading is held to 0.5 degrees, and the drawn compass to a looser 1
        // degree.
        assertEquals(heading, UlysseBinService.gHeading, 0.5f);
        assertEquals(heading, CompassView.mCompass.getCompassBearing(), 1f);
    }

    @Test
    public void theInfoPanelShowsAFixInTheChosenFormat() {
        // Location format 4 is chosen before launch; under it the latitude and longitude strings
        // each begin with the zone "31".
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("PREF_LOCATION_FORMAT", "4").commit();
        launch();
        gpsFix(48.858370, 2.294481, 0);
        StartUlysse.run(1000);
        assertEquals("31", CompassView.mCompassInfo.sUtmZone);
        assertEquals("31 5411951", CompassView.mCompassInfo.sLatitude);
        assertEquals("31 448250", CompassView.mCompassInfo.sLongitude);

        // a waypoint's time is its own: the fix time stays
        String fixTime = CompassView.mCompassInfo.sFixTime;
        // A waypoint dated three hours back (3 × 3,600,000 ms) must not overwrite the time of the
        // last fix.
        CompassView.mCompassInfo.setWpParams(true, 90, 500, System.currentTimeMillis() - 3 * 3600000L);
        assertEquals(fixTime, CompassView.mCompassInfo.sFixTime);
    }

    @Test
    public void aTappedSmallToolBecomesTheBigOneAndStaysSoAfterARestart() {
        ActivityController<UlysseGizmos> c = launch();
        // Clicking the small satellite dial has to make it the big tool.
        CompassView.mSAT.performClick();
        StartUlysse.run(2000);
        CompassView screen = (CompassView) CompassView.mSAT.getParent();
        assertEquals(CompassView.ID_VIEW_SAT, screen.getCurrActiveViewID());
        // its info panel keeps its measured width, inside the screen
        assertEquals(CompassView.mSATinfo.getMeasuredWidth(), CompassView.mSATinfo.getWidth());

        // A full teardown and a fresh launch; the choice must still be in force afterwards.
        c.pause().stop().destroy();
        launch();
        screen = (CompassView) CompassView.mSAT.getParent();
        assertEquals(CompassView.ID_VIEW_SAT, screen.getCurrActiveViewID());
    }

    @Test
    public void helpOpensFromTheMenuAndClosesWhenItsKeeperIsReleased() {
        UlysseGizmos activity = launch().get();
        CompassView screen = (CompassView) CompassView.mCompass.getParent();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.help));
        StartUlysse.run(600);
        assertTrue(screen.helpActive.get());
        assertTrue(CompassView.mHelpView.getParent() == screen);

        View keeper = CompassView.mHelpView.findViewById(R.id.KeepLayoutText);
        // Tapping the keeper text at (1, 1) has to dismiss help within 1500 ms.
        tap(keeper, 1, 1);
        StartUlysse.run(1500);
        assertFalse(screen.helpActive.get());
        assertNull(CompassView.mHelpView.getParent());

        // asked for again the moment it starts to fade out, it lets the fade end
        assertTrue(shadowOf(activity).clickMenuItem(R.id.help));
        StartUlysse.run(600);
        // showHelp comes straight after hideHelpView, while the fade-out is running, and must not
        // bring the help back.
        screen.hideHelpView();
        screen.showHelp();
        StartUlysse.run(1500);
        assertFalse(screen.helpActive.get());
        assertNull(CompassView.mHelpView.getParent());
    }
}
