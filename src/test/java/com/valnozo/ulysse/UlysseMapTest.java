/*
 * Opens the UlysseMap activity with NATIVE graphics and checks how it follows GPS fixes, sets,
 * drags and deletes a destination, and hands that destination back to the compass. open() fills
 * the map and overlay fields and sets a default geocoder answer; answer() replaces that answer
 * inside the overlay's address detector. Because the address lookups run on their own threads,
 * settle() alternates real sleeps with app time before each check. Private state is read through
 * VisorTest.field, and coordinates are compared as microdegree integers.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UlysseMapTest {
    static final double LAT = 48.858370, LNG = 2.294481;

    /**
     * Set by each open() call and replaced when a test opens the map again.
     */
    UlysseMapView map;
    UlysseMapOverlay overlay;

    /**
     * The overlay is taken to be the first one on the map view; every later call in this class
     * goes through it.
     */
    ActivityController<UlysseMap> open(Intent intent) throws Exception {
        ActivityController<UlysseMap> c = Robolectric.buildActivity(UlysseMap.class, intent).setup();
        map = (UlysseMapView) c.get().findViewById(R.id.map_view);
        overlay = (UlysseMapOverlay) map.getOverlays().get(0);
        // Gives every test a default address; a test that calls answer() again replaces it.
        answer("5 Avenue Anatole France", "France");
        return c;
    }

    /** Makes the geocoder answer every lookup with an address of these lines. */
    void answer(String... lines) throws Exception {
        Address address = new Address(Locale.getDefault());
        for (int i = 0; i < lines.length; i++)
            address.setAddressLine(i, lines[i]);
        // The geocoder is reached through two private fields: addressDetector, then geocoder.
        Geocoder geocoder = (Geocoder) VisorTest.field(VisorTest.field(overlay, "addressDetector"), "geocoder");
        // From then on every reverse lookup returns this one address.
        shadowOf(geocoder).setFromLocation(Arrays.asList(address));
    }

    void assertCentredOn(double lat, double lng) {
        // Degrees times 1E6, truncated to an int: 48.858370 becomes 48858370, with a tolerance of
        // 1 microdegree.
        assertEquals((int)(lat * 1E6), map.getMapCenter().getLatitudeE6(), 1);
        assertEquals((int)(lng * 1E6), map.getMapCenter().getLongitudeE6(), 1);
    }

    void draw() {
        // Draws the map once into an offscreen bitmap of its own size; createBitmap throws for a
        // zero width or height, so the map has to be laid out first.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Runs the app until the address lookups that run on their own threads have come back. */
    static void settle() throws Exception {
        // Ten rounds of 50 ms real sleep and 100 ms of app time: 500 ms of wall time and 1000 ms
        // of app time in total.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            StartUlysse.run(100);
        }
    }

    void touch(int action, Point p, long down) {
        // Every event of a gesture shares the caller's down time; the event time is the current
        // uptime.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        map.dispatchTouchEvent(e);
    }

    Point onScreen(Location l) {
        // Converts the location to microdegrees as GeoPoint needs, then to pixels through the
        // map's current projection.
        return map.getProjection().toPixels(new GeoPoint((int)(l.getLatitude() * 1E6), (int)(l.getLongitude() * 1E6)), null);
    }

    @SuppressWarnings("unchecked")
    String balloon() throws Exception {
        // Joins the balloon's text lines with newlines, so a three-line address reads "a\nb\nc".
        return String.join("\n", (java.util.Vector<String>) VisorTest.field(VisorTest.field(overlay, "infoBalloon"), "balloonText"));
    }

    @Before
    public void setUp() {
        UlysseGizmosTest.helpSeen();
        // Format 0 is what gives the strip's latitude the form "48.858370°" expected below.
        PreferenceManager.getDefaultSharedPreferences(UlysseGizmosTest.app()).edit().putString("PREF_LOCATION_FORMAT", "0").commit();
    }

    @Test
    public void theMapFollowsFixesAndADestinationSetOnItReachesTheCompass() throws Exception {
        ActivityController<UlysseGizmos> tools = UlysseGizmosTest.launch();
        // The map is reached from the tools' control panel, so the intent it sends is the one
        // under test.
        VisorTest.child(tools.get(), CompassControlPanel.class).mAddByMapButton.performClick();
        Intent started = shadowOf(tools.get()).getNextStartedActivity();
        assertEquals(UlysseMap.class.getName(), started.getComponent().getClassName());
        // Paused and stopped but not destroyed, so that restart() can bring the tools back later.
        tools.pause().stop();
        ActivityController<UlysseMap> c = open(started);

        // a fix moves the position mark, turns its arrow and shows in the info strip
        UlysseGizmosTest.gpsFix(LAT, LNG, 45);
        settle();
        assertEquals(LAT, overlay.getReportedLocation().getLatitude(), 1e-6);
        assertEquals(45f, overlay.mReportedMark.getBearing(), 0f);
        assertCentredOn(LAT, LNG);
        MapInfoDisplay strip = (MapInfoDisplay) VisorTest.field(overlay, "infoDisplay");
        assertEquals("48.858370°", strip.sMyLatitude);

        // a long press 100 px south of the fix sets the destination, with its address
        Point here = onScreen(overlay.getReportedLocation());
        // 100 px lower on screen lies south of the fix, since screen y grows downward.
        Point south = new Point(here.x, here.y + 100);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, south, down);
        // 1000 ms between the DOWN and the UP make this a long press.
        StartUlysse.run(1000);
        touch(MotionEvent.ACTION_UP, south, down);
        settle();
        Location destination = overlay.getWaypointLocation();
        assertTrue(overlay.getWaypoint().isActive());
        assertTrue(destination.getLatitude() < LAT);
        // The longitude stays within 1e-4 degrees of the fix.
        assertEquals(LNG, destination.getLongitude(), 1e-4);
        assertEquals("5 Avenue Anatole France\nFrance", balloon());
        // The strip shows a bearing of 180 from the fix to the destination, which lies due south.
        assertEquals("180", strip.sBearing);
        assertTrue(Float.parseFloat(strip.sTrgDistance) > 0);

        // dragging the destination moves it
        draw();
        Point from = onScreen(destination);
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, from, down);
        // Two 40 px moves take the destination 80 px east, and it is released there.
        touch(MotionEvent.ACTION_MOVE, new Point(from.x + 40, from.y), down);
        touch(MotionEvent.ACTION_MOVE, new Point(from.x + 80, from.y), down);
        touch(MotionEvent.ACTION_UP, new Point(from.x + 80, from.y), down);
        settle();
        assertTrue(overlay.getWaypointLocation().getLongitude() > LNG + 1e-4);
        double lngSet = overlay.getWaypointLocation().getLongitude();
        // After the drop the map is centred on the destination's new place.
        assertCentredOn(overlay.getWaypointLocation().getLatitude(), lngSet);

        // back on the tools screen the compass has that destination
        c.pause().stop().destroy();
        // The same tools activity comes back, so the compass has to pick up the destination that
        // the map stored.
        tools.restart().resume();
        StartUlysse.run(500);
        Waypoint shown = (Waypoint) VisorTest.field(CompassView.mCompass, "mWaypoint");
        assertTrue(shown.isActive());
        assertEquals(lngSet, shown.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void theMapOpensOnTheLastKnownFix() throws Exception {
        ActivityController<UlysseGizmos> tools = UlysseGizmosTest.launch();
        // This fix reaches the tools before the map exists, so the map can only learn it as the
        // last known fix.
        UlysseGizmosTest.gpsFix(45.7665, 4.8402, 0);
        StartUlysse.run(500);
        VisorTest.child(tools.get(), CompassControlPanel.class).mAddByMapButton.performClick();
        UlysseMap activity = open(shadowOf(tools.get()).getNextStartedActivity()).get();
        assertCentredOn(45.7665, 4.8402);
        assertEquals(45.7665, overlay.mReportedMark.getLatitude(), 1e-6);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.map_set_here));
        // A Waypoint built from the default preferences reads back the destination that
        // map_set_here saved.
        Waypoint kept = new Waypoint(PreferenceManager.getDefaultSharedPreferences(activity));
        assertEquals(45.7665, kept.getLocation().getLatitude(), 1e-6);
        assertEquals(4.8402, kept.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void theBalloonShowsTheWholeAddress() throws Exception {
        StartUlysse.prepareDevice();
        open(new Intent());
        // Replaces the default answer set in open(), before the fix that triggers the lookup.
        answer("14 Quai Romain Rolland, 69005 Lyon, France");
        UlysseGizmosTest.gpsFix(45.7620, 4.8270, 0);
        settle();
        assertEquals("14 Quai Romain Rolland, 69005 Lyon, France", balloon());

        // The same address split over three lines has to come back with one line per row.
        answer("Place Bellecour", "69002 Lyon", "France");
        UlysseGizmosTest.gpsFix(45.7578, 4.8320, 0);
        settle();
        assertEquals("Place Bellecour\n69002 Lyon\nFrance", balloon());
    }

    @Test
    public void aReopenedMapIsCentredOnTheSavedDestination() throws Exception {
        // prepareDevice is called here because no tools activity is launched first.
        StartUlysse.prepareDevice();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UlysseGizmosTest.app());
        Location place = new Location("ulysse");
        place.setLatitude(45.7578);
        place.setLongitude(4.8320);
        Waypoint destination = new Waypoint();
        destination.setLocation(place);
        destination.setActive(true);
        // The destination is saved and the map's active point is set to it before the map opens.
        destination.saveAsPreference(prefs);
        prefs.edit().putInt(Preferences.PREF_MAP_ACTIVE_POINT, UlysseMapOverlay.ID_DESTINATION).commit();
        open(new Intent());
        assertCentredOn(45.7578, 4.8320);
    }

    @Test
    public void setHereIsKeptAndDeleteHandsTheMapBackToThePosition() throws Exception {
        StartUlysse.prepareDevice();
        ActivityController<UlysseMap> c = open(new Intent());
        UlysseMap activity = c.get();
        UlysseGizmosTest.gpsFix(LAT, LNG, 0);
        settle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.map_set_here));
        Waypoint kept = new Waypoint(PreferenceManager.getDefaultSharedPreferences(activity));
        assertTrue(kept.isActive());
        assertEquals(LAT, kept.getLocation().getLatitude(), 1e-6);

        // map_trash has to clear the destination both on the overlay and in the preferences.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.map_trash));
        assertFalse(overlay.getWaypoint().isActive());
        assertFalse(new Waypoint(PreferenceManager.getDefaultSharedPreferences(activity)).isActive());

        // the balloon and the map follow the next fix, and do so again when the map reopens
        UlysseGizmosTest.gpsFix(LAT + 0.01, LNG, 0);
        settle();
        assertCentredOn(LAT + 0.01, LNG);
        // infoBalloon is itself a Location, and it must follow the new fix.
        assertEquals(LAT + 0.01, ((Location) VisorTest.field(overlay, "infoBalloon")).getLatitude(), 1e-6);
        c.pause().stop().destroy();
        // Clears earlier toasts, so the check below sees only those of the reopened map.
        ShadowToast.reset();
        open(new Intent());
        UlysseGizmosTest.gpsFix(LAT + 0.02, LNG, 0);
        settle();
        // The old activity is used only to look up the string.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.no_destination_assigned)));
        assertCentredOn(LAT + 0.02, LNG);
    }

    @Test
    public void theZoomSurvivesARestart() throws Exception {
        StartUlysse.prepareDevice();
        ActivityController<UlysseMap> c = open(new Intent());
        // Zoom 9 is drawn once before the teardown, and the reopened map must come back at 9.
        map.getController().setZoom(9);
        draw();
        c.pause().stop().destroy();
        open(new Intent());
        assertEquals(9, map.getZoomLevel());
    }

    @Test
    public void theMapSettingsOpenFromItsMenu() throws Exception {
        StartUlysse.prepareDevice();
        UlysseMap activity = open(new Intent()).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.map_settings));
        assertEquals(MapPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theInfoStripTakesTheNightColoursAndShowsWholeIntervals() throws Exception {
        StartUlysse.prepareDevice();
        open(new Intent());
        MapInfoDisplay strip = (MapInfoDisplay) VisorTest.field(overlay, "infoDisplay");
        // Switched directly on the strip, without any preferences, after the map is open.
        strip.setDayMode(false);
        android.content.res.Resources r = UlysseGizmosTest.app().getResources();
        assertEquals(r.getColor(R.color.map_infopanel_text_night), strip.textValPaint.getColor());
        assertEquals(r.getColor(R.color.map_infopanel_night), strip.frameColor);

        // 3,605,000 ms is 1 h 0 min 5 s, so "+1:00:05"; -120,000 ms is "-2:00"; 45,000 ms is only
        // "+45".
        assertEquals("+1:00:05", MapInfoDisplay.intervalToHms(3605000));
        assertEquals("-2:00", MapInfoDisplay.intervalToHms(-120000));
        assertEquals("+45", MapInfoDisplay.intervalToHms(45000));
        // CompassInfoView formats the same way: 3,725,000 ms is 1 h 2 min 5 s.
        assertEquals("+1:02:05", CompassInfoView.intervalToHms(3725000));
    }

    @Test
    public void eachQuadrantHasItsOwnLineAngle() {
        UlysseUtils u = new UlysseUtils();
        PointF o = new PointF(0, 0);
        // Screen y points down, so the angles run counter-clockwise as seen on screen: (1, -1), up
        // and to the right, gives 45; (-1, 1) gives 225.
        assertEquals(225.0, u.angleFromLine(o, new PointF(-1, 1)), 1e-9);
        assertEquals(135.0, u.angleFromLine(o, new PointF(-1, -1)), 1e-9);
        assertEquals(45.0, u.angleFromLine(o, new PointF(1, -1)), 1e-9);
        assertEquals(315.0, u.angleFromLine(o, new PointF(1, 1)), 1e-9);
        assertEquals(0.0, u.angleFromLine(o, new PointF(1, 0)), 1e-9);
        assertEquals(180.0, u.angleFromLine(o, new PointF(-1, 0)), 1e-9);
    }
}
