/*
 * Checks the background UlysseBinService: its GPS request interval in active and in eco mode, that
 * its looper thread ends when the service is destroyed, and that stopAll returns. The interval is
 * read from the requests that Robolectric's LocationManager recorded, keeping the shortest one
 * among the GPS requests. UlysseMapTest.settle gives the service's own thread time to register its
 * requests before each check.
 */
package com.valnozo.ulysse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UlysseBinServiceTest {

    /** The shortest interval asked of the GPS: the fine updates', below the coarse 120 s. */
    static long gpsInterval() {
        LocationManager lm = (LocationManager) UlysseGizmosTest.app().getSystemService(Context.LOCATION_SERVICE);
        // Stays at -1 when no GPS request was recorded.
        long shortest = -1;
        for (LocationRequest request : shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER))
            if (shortest < 0 || request.getIntervalMillis() < shortest)
                shortest = request.getIntervalMillis();
        return shortest;
    }

    @Test
    public void theServiceAsksForGpsFixesAtItsModesRatesAndItsThreadEndsWithIt() throws Exception {
        // create() alone runs onCreate; the service is never started or bound.
        ServiceController<UlysseBinService> c = Robolectric.buildService(UlysseBinService.class).create();
        // The requests are made away from the test thread, so real time and app time both have to
        // pass before they show up.
        UlysseMapTest.settle();
        assertEquals(UlysseBinService.gpsUpdatePeriodActive, gpsInterval());

        c.get().setGpsEcoMode(true);
        UlysseMapTest.settle();
        assertEquals(UlysseBinService.gpsUpdatePeriodEco, gpsInterval());
        c.get().setGpsEcoMode(false);
        UlysseMapTest.settle();
        assertEquals(UlysseBinService.gpsUpdatePeriodActive, gpsInterval());

        // Taken before destroy, so the same thread object can be joined afterwards.
        Thread looper = (Thread) VisorTest.field(c.get(), "thrLooper");
        c.destroy();
        // Waits at most 2 s; a thread still alive after that fails the assertion below.
        looper.join(2000);
        assertFalse(looper.isAlive());
    }

    @Test
    public void stopAllReturns() throws Exception {
        UlysseBinService service = Robolectric.buildService(UlysseBinService.class).create().get();
        // stopAll runs on its own thread so that a hang ends as a failed assertion after 5 s
        // instead of blocking the test.
        Thread stop = new Thread(service::stopAll);
        // A daemon thread does not keep the JVM alive if stopAll never returns.
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }
}
