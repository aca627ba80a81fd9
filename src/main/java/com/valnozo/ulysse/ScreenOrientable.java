/*
 * Contract for components that accept one of the four orientation codes below.
 */
package com.valnozo.ulysse;

interface ScreenOrientable {
	int ORIENTATION_LANDSCAPE_RIGHT = 0;
	int ORIENTATION_PORTRATE_TOP = 1;
	int ORIENTATION_LANDSCAPE_LEFT = 2;
	int ORIENTATION_PORTRATE_BOTTOM = 3;
	int setOrientation (int orientation);
}
