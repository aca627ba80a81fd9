// Stand-in for the Google Maps API v1 class of the same name, which no package registry serves:
// the activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public class MapActivity extends Activity {
}
