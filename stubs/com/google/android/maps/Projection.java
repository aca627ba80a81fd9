// Stand-in for the Google Maps API v1 interface of the same name, which no package registry
// serves: turns points on the earth into pixels of the map view and back.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
