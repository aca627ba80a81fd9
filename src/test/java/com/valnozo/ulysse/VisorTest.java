/*
 * Opens the bearing finder (Visor) from the tools screen and checks the bearing it returns, a
 * cancel, and its tape, units and magnetometer, along with the control panel that a tap shows. It
 * also holds helpers used by the other test classes: child() finds a top-level view of a given
 * type, and field() reads a private field by reflection. faceEast feeds a fixed accelerometer and
 * magnetic reading to the app. The finder's result is passed back into the tools activity by hand
 * through receiveResult, so the whole path from finder to compass to restart is covered.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisorTest {

    @SuppressWarnings("unchecked")
    static <T extends View> T child(Activity a, Class<T> type) {
        // Searches only the direct children of the first view under the content frame, and returns
        // the first match.
        ViewGroup content = a.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++)
            if (type.isInstance(root.getChildAt(i)))
                return (T) root.getChildAt(i);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared in the object's own runtime class; a field
        // inherited from a superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The phone lies flat with its top pointing east: gravity up the z axis, north along -x. */
    static void faceEast() {
        // Twenty identical pairs of accelerometer and magnetic readings.
        for (int i = 0; i < 20; i++) {
            UlysseGizmosTest.sendSensor(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            UlysseGizmosTest.sendSensor(Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
        }
    }

    /**
     * started is an out parameter: it returns the for-result intent, so the caller can later
     * deliver the finder's result to the tools.
     */
    static ActivityController<Visor> openVisorFromTheTools(UlysseGizmos tools, ShadowActivity.IntentForResult[] started) {
        ViewGroup root = (ViewGroup) ((ViewGroup) tools.findViewById(android.R.id.content)).getChildAt(0);
        CompassControlPanel panel = child(tools, CompassControlPanel.class);
        // A tap near the top of the screen, at (160, 20), brings up the control panel; the visor
        // button has to be visible after 1000 ms.
        UlysseGizmosTest.tap(root, 160, 20);
        StartUlysse.run(1000);
        assertEquals(View.VISIBLE, panel.mAddByVisorButton.getVisibility());
        panel.mAddByVisorButton.performClick();
        started[0] = shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(Visor.class.getName(), started[0].intent.getComponent().getClassName());
        // The finder is built from the very intent the tools started.
        return Robolectric.buildActivity(Visor.class, started[0].intent).setup();
    }

    @Before
    public void setUp() {
        UlysseGizmosTest.helpSeen();
    }

    @Test
    public void aTapShowsThePanelAndStillReachesTheToolBelow() {
        UlysseGizmos tools = UlysseGizmosTest.launch().get();
        CompassControlPanel panel = child(tools, CompassControlPanel.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) tools.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2];
        CompassView.mSAT.getLocationInWindow(at);
        int[] rootAt = new int[2];
        root.getLocationInWindow(rootAt);
        // Window position made relative to the root, plus half the tool's size: with the tool at
        // (300, 500), the root at (0, 80) and a 100 × 100 tool, the tap falls at (350, 470).
        UlysseGizmosTest.tap(root, at[0] - rootAt[0] + CompassView.mSAT.getWidth() / 2f,
                at[1] - rootAt[1] + CompassView.mSAT.getHeight() / 2f);
        StartUlysse.run(2000);
        // The panel's buttons show, and the tap still reaches the tool below.
        assertEquals(View.VISIBLE, panel.mAddByVisorButton.getVisibility());
        assertEquals(View.VISIBLE, panel.mAddByMapButton.getVisibility());
        assertEquals(CompassView.ID_VIEW_SAT, ((CompassView) CompassView.mSAT.getParent()).getCurrActiveViewID());
    }

    @Test
    public void thePanelButtonsTurnWithTheDevice() {
        CompassControlPanel panel = child(UlysseGizmosTest.launch().get(), CompassControlPanel.class);
        // After setOrientation the button image has to be transformed, so its matrix is no longer
        // the identity.
        panel.setOrientation(2);
        assertFalse(panel.mAddByMapButton.getImageMatrix().isIdentity());
    }

    @Test
    public void theFinderSetsTheCompassBearingWhichSurvivesARestart() throws Exception {
        ActivityController<UlysseGizmos> c = UlysseGizmosTest.launch();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ActivityController<Visor> finder = openVisorFromTheTools(c.get(), started);
        Visor visor = finder.get();
        faceEast();
        StartUlysse.run(1000);
        BearingScale tape = child(visor, BearingScale.class);
        // the tape shows the true heading: magnetic east plus the declination at the last fix
        float heading = 90f + UlysseBinService.gMagneticDeclination;
        assertEquals(heading, tape.getBearing(), 1f);
        // The tape is drawn before mBearing is read, so the reading below is the one shown on
        // screen.
        tape.draw(new Canvas(Bitmap.createBitmap(tape.getWidth(), tape.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(heading, tape.mBearing.getBearing(), 1f);
        assertEquals("°", field(tape.mBearing, "mUnit"));

        VisorControl controls = child(visor, VisorControl.class);
        // Set bearing finishes the finder with RESULT_OK and the heading under the "bearing"
        // extra.
        controls.mSetBearingButton.performClick();
        assertTrue(visor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(visor).getResultCode());
        Intent result = shadowOf(visor).getResultIntent();
        assertEquals(heading, result.getFloatExtra("bearing", -1), 1f);

        finder.pause().stop().destroy();
        // Delivers the finder's result to the tools as the framework would.
        shadowOf(c.get()).receiveResult(started[0].intent, Activity.RESULT_OK, result);
        assertEquals(heading, CompassView.mCompass.getBearing(), 1f);

        c.pause().stop().destroy();
        UlysseGizmosTest.launch();
        // A relaunch has to keep the bearing set through the finder.
        assertEquals(heading, CompassView.mCompass.getBearing(), 1f);
    }

    @Test
    public void cancelLeavesNoNewBearing() {
        ActivityController<UlysseGizmos> c = UlysseGizmosTest.launch();
        float before = CompassView.mCompass.getBearing();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ActivityController<Visor> finder = openVisorFromTheTools(c.get(), started);
        Visor visor = finder.get();
        child(visor, VisorControl.class).mCancelBearingButton.performClick();
        // finish() is called explicitly before the result code is read.
        visor.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(visor).getResultCode());
        // The finder's own code and intent are handed to the tools; the bearing must not change at
        // all.
        shadowOf(c.get()).receiveResult(started[0].intent, shadowOf(visor).getResultCode(), shadowOf(visor).getResultIntent());
        assertEquals(before, CompassView.mCompass.getBearing(), 0f);
    }

    @Test
    public void theFinderShowsItsMagnetometerAndTheChosenHeadingUnit() throws Exception {
        // Heading unit 1 is chosen before the finder starts, and the tape must then show " mil".
        PreferenceManager.getDefaultSharedPreferences(UlysseGizmosTest.app()).edit().putString("PREF_HEADING_UNITS", "1").commit();
        StartUlysse.prepareDevice();
        // Built without an intent, straight on its own.
        Visor visor = Robolectric.buildActivity(Visor.class).setup().get();
        StartUlysse.run(500);
        BearingView view = (BearingView) ((ViewGroup) visor.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(50, view.mMagneto.getWidth());
        SensorManager sm = (SensorManager) UlysseGizmosTest.app().getSystemService(Context.SENSOR_SERVICE);
        // The finder's magnetometer must have its sensor listener registered.
        assertTrue(shadowOf(sm).hasListener(Magnetometer.sensorListener));
        assertEquals(" mil", field(child(visor, BearingScale.class).mBearing, "mUnit"));
    }
}
