/*
 * Checks GeoCoordConvertor.convert against fixed reference results. Each call takes latitude,
 * longitude, altitude and a GeoConst format, and leaves its output as strings in public fields of
 * the shared convertor, which the asserts then read. Cases cover the three latitude/longitude
 * formats with hemisphere suffixes, rounding carries, MGRS and UTM in both hemispheres, the Norway
 * and Svalbard zone exceptions, and British grid references inside and outside the grid.
 */
package com.valnozo.ulysse.geo;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

/**
 * Expected values come from GeographicLib's GeoConvert (UTM, MGRS, degrees-minutes-seconds) and
 * from PROJ's cs2cs with the National Grid definition and the OS seven-parameter Helmert
 * transform, not from this code.
 */
public class GeoCoordConvertorTest {
	/**
	 * Within a test each convert overwrites the fields, and the asserts read only those of the
	 * format just converted.
	 */
	private final GeoCoordConvertor conv = new GeoCoordConvertor();

	@Before
	public void englishNumbers() {
		// The expected strings use a decimal point, so the default locale is fixed to US before
		// each test.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void latitudeAndLongitudeInTheThreeFormatsCarryTheHemisphereInTheSuffix() {
		conv.convert(48.858370, 2.294481, 0, GeoConst.COORD_TYPE_LATLONG_DEGREES);
		assertEquals("48.858370°", conv.latLonLatitude);
		assertEquals("2.294481°", conv.latLonLongtitude);
		assertEquals("N", conv.sLatSuffix);
		assertEquals("E", conv.sLngSuffix);

		conv.convert(-22.951916, -43.210487, 0, GeoConst.COORD_TYPE_LATLONG_MINUTES);
		// The magnitude goes in the string and the sign goes in the suffix. 0.951916 × 60 =
		// 57.11496', shown as 57.1150'. 0.210487 × 60 = 12.62922', shown as 12.6292'.
		assertEquals("22°57.1150'", conv.latLonLatitude);
		assertEquals("43°12.6292'", conv.latLonLongtitude);
		assertEquals("S", conv.sLatSuffix);
		assertEquals("W", conv.sLngSuffix);

		conv.convert(-22.951916, -43.210487, 0, GeoConst.COORD_TYPE_LATLONG_SECONDS);
		// 0.11496' × 60 = 6.8976", shown as 6.90". 0.62922' × 60 = 37.7532", shown as 37.75".
		assertEquals("22°57'6.90\"", conv.latLonLatitude);
		assertEquals("43°12'37.75\"", conv.latLonLongtitude);
	}

	@Test
	public void roundingCarriesIntoTheMinuteAndTheDegree() {
		conv.convert(10.9999999, -0.4999999, 0, GeoConst.COORD_TYPE_LATLONG_MINUTES);
		// 0.9999999 × 60 = 59.999994', which rounds to 60.0000 at four places and so must carry
		// into the degree, giving 11°0.0000'.
		assertEquals("11°0.0000'", conv.latLonLatitude);

		conv.convert(-51.99999999, 7.9999999, 0, GeoConst.COORD_TYPE_LATLONG_SECONDS);
		// 0.99999999 × 60 = 59.9999994', leaving 59.999964" that rounds to 60.00. That carries
		// into the minute, which reaches 60 and carries again into the degree.
		assertEquals("52°0'0.00\"", conv.latLonLatitude);
		assertEquals("8°0'0.00\"", conv.latLonLongtitude);
	}

	@Test
	public void mgrsAndUtmNorthEast() {
		conv.convert(48.858370, 2.294481, 35, GeoConst.COORD_TYPE_MGRS);
		assertEquals("31U", conv.mgrsZone);
		assertEquals("DQ", conv.mgrsSquare);
		// MGRS easting and northing are the last five digits of the UTM values 448250 and 5411951.
		// The square letters stand in for the 100 km digits.
		assertEquals("48250", conv.mgrsEasting);
		assertEquals("11951", conv.mgrsNorthing);

		conv.convert(48.858370, 2.294481, 35, GeoConst.COORD_TYPE_UTM);
		assertEquals("31", conv.utmZone);
		assertEquals("U", conv.utmLatitudeBand);
		assertEquals("N", conv.utmHemisphere);
		assertEquals("448250", conv.utmEasting);
		assertEquals("5411951", conv.utmNorthing);
	}

	@Test
	public void mgrsAndUtmSouthWestUseTheFalseNorthing() {
		conv.convert(-22.951916, -43.210487, 0, GeoConst.COORD_TYPE_MGRS);
		assertEquals("23K", conv.mgrsZone);
		assertEquals("PQ", conv.mgrsSquare);
		// In the south, UTM adds a 10,000,000 m false northing: 7460685 is 2,539,315 m south of
		// the equator. MGRS keeps only its last five digits, 60685.
		assertEquals("83477", conv.mgrsEasting);
		assertEquals("60685", conv.mgrsNorthing);

		conv.convert(-22.951916, -43.210487, 0, GeoConst.COORD_TYPE_UTM);
		assertEquals("23", conv.utmZone);
		assertEquals("K", conv.utmLatitudeBand);
		assertEquals("S", conv.utmHemisphere);
		assertEquals("683477", conv.utmEasting);
		assertEquals("7460685", conv.utmNorthing);
	}

	@Test
	public void norwayAndSvalbardZoneExceptions() {
		// By the plain 6° rule, 5.32°E would fall in zone 31. In band V, zone 32 is widened west
		// to 3°E, giving 32V.
		conv.convert(60.39, 5.32, 0, GeoConst.COORD_TYPE_MGRS);
		assertEquals("32V", conv.mgrsZone);
		assertEquals("KN", conv.mgrsSquare);
		assertEquals("97230", conv.mgrsEasting);
		assertEquals("00510", conv.mgrsNorthing);

		conv.convert(78.22, 15.65, 0, GeoConst.COORD_TYPE_MGRS);
		assertEquals("33X", conv.mgrsZone);
		assertEquals("WG", conv.mgrsSquare);
		assertEquals("14813", conv.mgrsEasting);
		assertEquals("83004", conv.mgrsNorthing);

		// At 8.5°E the plain rule gives zone 32, but band X has no zone 32, and zone 31 reaches to
		// 9°E there.
		conv.convert(78.22, 8.5, 0, GeoConst.COORD_TYPE_UTM);
		assertEquals("31", conv.utmZone);
		assertEquals("625171", conv.utmEasting);
		assertEquals("8688808", conv.utmNorthing);
	}

	@Test
	public void britishNationalGridInsideAndOutsideTheGrid() {
		// The height is passed because the datum shift works in three dimensions. Eastings and
		// northings are five-digit metre offsets inside the 100 km square.
		conv.convert(56.796849, -5.003536, 1345, GeoConst.COORD_TYPE_OSGB);
		assertEquals("NN", conv.osgbZone);
		assertEquals("16675", conv.osgbEasting);
		assertEquals("71281", conv.osgbNorthing);

		conv.convert(52.6, 1.7, 0, GeoConst.COORD_TYPE_OSGB);
		assertEquals("TG", conv.osgbZone);
		assertEquals("50655", conv.osgbEasting);
		// The northing keeps its leading zero, so grid references are padded to five digits.
		assertEquals("06675", conv.osgbNorthing);

		conv.convert(40.689247, -74.044502, 0, GeoConst.COORD_TYPE_OSGB);
		// A point far outside the grid gives an empty square name.
		assertEquals("", conv.osgbZone);
	}
}
