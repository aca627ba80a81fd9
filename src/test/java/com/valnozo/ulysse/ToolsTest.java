/*
 * Drives the four tools on the main gizmos screen (compass, satellite dial, level, magnetometer)
 * and the context button through Robolectric, then checks the heading histogram on its own. Each
 * test presets the working preferences first, because the screen reads them at start-up, and then
 * launches the activity. Sensor events, simulated GNSS status, GPS fixes and touches come from the
 * UlysseGizmosTest and StartUlysse helpers. The results are read back from the static CompassView
 * tools, from private fields read by reflection through VisorTest.field, and from both preference
 * stores.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Private store named by CompassView.WORKING_PREF; tests write CurrentBigView and the zero
     * keys to it before launch and read CompassBearing from it after a press.
     */
    static SharedPreferences working() {
        return UlysseGizmosTest.app().getSharedPreferences(CompassView.WORKING_PREF, Context.MODE_PRIVATE);
    }

    /** Presses the centre of a tool, holding it for holdMillis before letting go. */
    static void pressCentre(View tool, long holdMillis) {
        // The DOWN and the UP events share this down time, so the gesture lasts as long as the app
        // runs in between, which is roughly holdMillis.
        long t = SystemClock.uptimeMillis();
        // Half the width and height; a 200 x 300 px tool is pressed at (100, 150).
        float x = tool.getWidth() / 2f, y = tool.getHeight() / 2f;
        tool.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        StartUlysse.run(holdMillis);
        tool.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the app handle the release before the caller checks its result.
        StartUlysse.run(300);
    }

    @Before
    public void setUp() {
        // With every first-run flag cleared, no help overlay can cover a tool and catch the
        // presses.
        UlysseGizmosTest.helpSeen();
    }

    @Test
    public void aTapOnTheCompassCentreKeepsTheHeadingAsBearingAndALongPressClearsIt() {
        UlysseGizmosTest.launch();
        // Five readings at azimuth 120, 200 ms apart, then 3000 ms more so the needle can come to
        // rest before it is read.
        for (int i = 0; i < 5; i++) {
            UlysseGizmosTest.sendSensor(Sensor.TYPE_ORIENTATION, 120, 0, 0);
            StartUlysse.run(200);
        }
        StartUlysse.run(3000);
        // Floored, because the bearing is stored as an int under CompassBearing; a heading of
        // 120.7 is compared as 120.
        float heading = (float) Math.floor(CompassView.mCompass.getCompassBearing());

        pressCentre(CompassView.mCompass, 50);
        assertEquals(heading, CompassView.mCompass.getBearing(), 0f);
        // The default of -1 differs from any floored heading, so the check fails if nothing was
        // written.
        assertEquals((int) heading, working().getInt("CompassBearing", -1));

        // A 1000 ms hold counts as a long press, against the 50 ms tap above; -1 stands for no
        // bearing.
        pressCentre(CompassView.mCompass, 1000);
        assertEquals(-1f, CompassView.mCompass.getBearing(), 0f);
        // The default here is 0 rather than -1, so only a stored -1 passes.
        assertEquals(-1, working().getInt("CompassBearing", 0));
    }

    @Test
    public void aTapInTheBigSatelliteDialSwitchesToTheSpeedDial() {
        // Makes the satellite dial the big tool from start-up; a tap inside the big dial is what
        // switches its mode.
        working().edit().putInt("CurrentBigView", CompassView.ID_VIEW_SAT).commit();
        UlysseGizmosTest.launch();
        pressCentre(CompassView.mSAT, 50);
        // Defaults to MODE_GPS, so the test fails if the tap stored nothing.
        assertEquals(GPSView.MODE_SPEED, PreferenceManager.getDefaultSharedPreferences(UlysseGizmosTest.app())
                .getInt("PREF_GPS_VIEW_MODE", GPSView.MODE_GPS));
    }

    @Test
    public void theBigSatelliteToolCountsTheSatellitesInViewAndThoseInTheFix() throws Exception {
        working().edit().putInt("CurrentBigView", CompassView.ID_VIEW_SAT).commit();
        UlysseGizmosTest.launch();
        GnssStatus.Builder sky = new GnssStatus.Builder();
        // Five GPS satellites whose usedInFix argument is true only for svid 1 to 3, which gives 5
        // in view and 3 in the fix.
        for (int svid = 1; svid <= 5; svid++)
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 20 + 5 * svid, 15 * svid, 70 * svid,
                    true, true, svid <= 3, false, 0, false, 0);
        LocationManager lm = (LocationManager) UlysseGizmosTest.app().getSystemService(Context.LOCATION_SERVICE);
        // Robolectric hands this status to every registered GNSS status callback.
        shadowOf(lm).simulateGnssStatus(sky.build());
        StartUlysse.run(300);
        assertEquals(5, VisorTest.field(CompassView.mSAT, "totalSATs"));
        assertEquals(3, VisorTest.field(CompassView.mSAT, "activeSATs"));
    }

    @Test
    public void aTapInsideTheLevelSetsItsZeroAndALongPressSwitchesTheTool() throws Exception {
        // Both zero keys are preset to 33, so whichever one the level's mode uses, a new zero
        // shows up as a change.
        working().edit().putInt("CurrentBigView", CompassView.ID_VIEW_LEVEL)
                .putFloat("Roll0", 33f).putFloat("Roll0b", 33f).commit();
        UlysseGizmosTest.launch();
        int mode = (Integer) VisorTest.field(CompassView.mLevel, "mViewMode");
        // The mode read at start decides which key the tap must write: Roll0 in clinometer mode,
        // Roll0b otherwise.
        String zeroKey = mode == Inclinometer.VIEW_MODE_CLINOMETER ? "Roll0" : "Roll0b";
        pressCentre(CompassView.mLevel, 50);
        float roll = (Float) VisorTest.field(CompassView.mLevel, "mRoll");
        // The new zero must differ from the preset 33 by more than 0.1.
        assertNotEquals(33f, roll, 0.1f);
        // The stored zero must equal the current roll exactly.
        assertEquals(roll, working().getFloat(zeroKey, 33f), 0f);

        pressCentre(CompassView.mLevel, 1000);
        // A 1000 ms hold has to leave the level in a different view mode.
        assertNotEquals(mode, ((Integer) VisorTest.field(CompassView.mLevel, "mViewMode")).intValue());
    }

    @Test
    public void theMagnetometerGetsTheNominalFieldAtTheFix() throws Exception {
        UlysseGizmosTest.launch();
        // The fix is placed at altitude 35 m, by gpsFix.
        UlysseGizmosTest.gpsFix(-33.86, 151.2, 0);
        StartUlysse.run(1000);
        // Reference field at the same place, the same 35 m and the current time.
        GeomagneticField expected = new GeomagneticField(-33.86f, 151.2f, 35f, System.currentTimeMillis());
        float nominal = (Float) VisorTest.field(CompassView.mMagneto, "normMagnet");
        // getFieldStrength is in nanotesla, so dividing by 1000 gives microtesla: for example
        // 57000 nT is expected as 57.0.
        assertEquals(expected.getFieldStrength() / 1000f, nominal, 0.01f);
        assertEquals(expected.getDeclination(), (Float) VisorTest.field(CompassView.mMagneto, "declination"), 0.01f);
    }

    @Test
    public void theMagnetometerMarksTakeTheNightColours() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UlysseGizmosTest.app());
        // Night mode is chosen before launch, so the first colours are the night ones.
        settings.edit().putBoolean("PREF_DAY_MODE", false).commit();
        UlysseGizmosTest.launch();
        Resources r = UlysseGizmosTest.app().getResources();
        assertEquals(r.getColor(R.color.magneto_marks_night), CompassView.mMagneto.clrMarks);

        // These settings are written after launch, so onUpdatePreferences must be called by hand
        // for the tool to read them.
        settings.edit().putString("PREF_VIS_STYLE", "1").putString("PREF_VIS_NIGHT_COLOR", "1").commit();
        CompassView.mMagneto.onUpdatePreferences();
        assertEquals(r.getColor(R.color.compass_ring_edge_mil_night_green), CompassView.mMagneto.clrMarks);

        settings.edit().putBoolean("PREF_DAY_MODE", true).commit();
        CompassView.mMagneto.onUpdatePreferences();
        assertEquals(r.getColor(R.color.magneto_marks), CompassView.mMagneto.clrMarks);
    }

    @Test
    public void theSmallMagnetometerMarksTurnAfterTheBigOneSettled() {
        working().edit().putInt("CurrentBigView", CompassView.ID_VIEW_MAGNETO).commit();
        UlysseGizmosTest.launch();
        // Click on the compass while the magnetometer is the big tool.
        CompassView.mCompass.performClick();
        StartUlysse.run(2000);
        // currAngle is sampled 2000 ms after the click and again 500 ms later; a difference means
        // the marks are still turning.
        float angle = CompassView.mMagneto.currAngle;
        StartUlysse.run(500);
        assertNotEquals(angle, CompassView.mMagneto.currAngle, 0.01f);
    }

    @Test
    public void theContextButtonShowsEveryEventInTurn() {
        UlysseGizmosTest.launch();
        ContextButton button = CompassView.mContextButton;
        // Collects, in order, the ids that the button reports through onContextEventFailed.
        java.util.List<Integer> retired = new java.util.ArrayList<>();
        ContextButton.ContextEventListener listener = new ContextButton.ContextEventListener() {
            public boolean onContextEvent(int id) { return true; }
            public boolean onContextEventFailed(int id) { retired.add(id); return true; }
        };
        // Two one-time events queued on the same listener, each with a plain colour as its icon.
        button.addOneTimeEvent(1, "first", new android.graphics.drawable.ColorDrawable(0xFF3060C0), listener);
        button.addOneTimeEvent(2, "second", new android.graphics.drawable.ColorDrawable(0xFFC06030), listener);
        StartUlysse.run(5600);
        // the first one fades out; a tap on it leaves the second one's time running
        button.getChildAt(0).performClick();
        StartUlysse.run(6000);
        // Both events must end as failures, first one then two.
        assertEquals(java.util.Arrays.asList(1, 2), retired);
    }

    @Test
    public void theHeadingHistogramWeighsEveryColumnAndAveragesAcrossNorth() {
        Histogram h = new Histogram();
        // Three headings: two at 0 and one at 4.
        h.histogram(0);
        h.histogram(0);
        // bin 1 is the tallest, bins 2 to 5 are lower and still count
        float middle = h.histogram(4);
        // A plain mean of 0, 0 and 4 is 4/3, about 1.33, which falls below the range this check
        // accepts.
        assertTrue(middle > 1.5f && middle < 5f);

        h = new Histogram();
        h.histogram(-2);
        // -2 and 2 straddle north; taking -2 as 358, a plain mean of 358 and 2 would be 180, which
        // is outside both accepted ranges.
        float north = h.histogram(2);
        // Accepts a result within 3 degrees either side of north.
        assertTrue(north < 3f || north > 357f);
    }
}
