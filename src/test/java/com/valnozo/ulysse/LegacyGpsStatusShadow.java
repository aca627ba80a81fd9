package com.valnozo.ulysse;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host stand-in: Robolectric's LocationManager refuses GpsStatus listeners on every SDK above 30,
 * while Android keeps them for apps that target an older SDK, as this one does. This shadow
 * takes them as such a device would, tells them the simulated GNSS status events and answers
 * getGpsStatus from the last simulated status.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {
    final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }

    @Override
    public void simulateGnssStatusStarted() {
        super.simulateGnssStatusStarted();
        tell(GpsStatus.GPS_EVENT_STARTED);
    }

    @Override
    public void simulateGnssStatusFirstFix(int ttff) {
        super.simulateGnssStatusFirstFix(ttff);
        timeToFirstFix = ttff;
        tell(GpsStatus.GPS_EVENT_FIRST_FIX);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        lastStatus = status;
        tell(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }

    @Override
    public void simulateGnssStatusStopped() {
        super.simulateGnssStatusStopped();
        tell(GpsStatus.GPS_EVENT_STOPPED);
    }

    private void tell(int event) {
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners))
            listener.onGpsStatusChanged(event);
    }
}
