/*
 * Shared constants for the geo package: integer codes that pick a coordinate system or a
 * latitude/longitude display format, and string keys that name a hemisphere or a kind of path
 * between points. Classes that implement this interface can use them unqualified.
 */
package com.valnozo.ulysse.geo;

public interface GeoConst {
	/**
	 * Coordinate type codes run from 0 to 5, one per system.
	 */
	public static final int COORD_TYPE_LATLONG_DEGREES = 0;
	public static final int COORD_TYPE_LATLONG_MINUTES = 1;
	public static final int COORD_TYPE_LATLONG_SECONDS = 2;
	public static final int COORD_TYPE_MGRS = 3;
	public static final int COORD_TYPE_UTM = 4;
	public static final int COORD_TYPE_OSGB = 5;
	
	/**
	 * Format codes are a separate set, and the values overlap the coordinate type codes: 0 means
	 * degrees in both.
	 */
	public static final int LL_FORMAT_DEGREES = 0;
	public static final int LL_FORMAT_MINUTES = 1;
	public static final int LL_FORMAT_SECONDS = 3;

	/**
	 * Hemisphere and path keys are strings, so compare them with equals rather than ==.
	 */
	public static final String NORTH = "com.valnozo.geo.const.North";
	public static final String SOUTH = "com.valnozo.geo.const.South";

	public static final String RHUMB_LINE = "com.valnozo.geo.const.RhumbLine";
	public static final String GREAT_CIRCLE = "com.valnozo.geo.const.GreatCircle";
	public static final String LOXODROME = "com.valnozo.geo.const.Loxodrome";
}
