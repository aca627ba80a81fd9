/*
 * Checks two ways a Waypoint travels, through an Intent's extras and through SharedPreferences,
 * using the one fixture that camp builds.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    static Waypoint camp() {
        Location place = new Location("gps");
        place.setLatitude(45.83);
        place.setLongitude(6.86);
        place.setAltitude(4808.7);
        Waypoint w = new Waypoint();
        w.setLocation(place);
        w.setType(Waypoint.WP_CAMPING);
        w.setDescription("summit camp");
        w.setNote("windy");
        return w;
    }

    @Test
    public void aWaypointComesBackWholeFromTheIntentItWasAddedTo() {
        Intent intent = new Intent();
        // The round trip must keep the altitude and the location's provider name, not only
        // latitude and longitude.
        camp().addToIntent(intent);
        Waypoint back = new Waypoint(intent);
        assertEquals(4808.7, back.getLocation().getAltitude(), 1e-9);
        assertEquals("gps", back.getLocation().getProvider());
        assertEquals("summit camp", back.getDescription());
        assertEquals("windy", back.getNote());
    }

    @Test
    public void aCopyKeepsItsOwnCreationTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UlysseGizmosTest.app());
        Waypoint saved = camp();
        // The test changes the Date that getTime returns in place, so it relies on that Date being
        // the waypoint's own.
        saved.getTime().setTime(1000L);
        saved.saveAsPreference(prefs);
        Waypoint source = camp();
        source.getTime().setTime(5000L);
        Waypoint copy = new Waypoint();
        // set copies source, then fromPreference loads the saved waypoint. The copy must end with
        // the saved time 1000, while source still holds 5000, untouched by loading into the copy.
        copy.set(source);
        copy.fromPreference(prefs);
        assertEquals(1000L, copy.getTime().getTime());
        assertEquals(5000L, source.getTime().getTime());
    }
}
