package com.valnozo.ulysse.geo;

/**
 * Turns a GPS (WGS84) position into the display strings of one coordinate format
 * (GeoConst.COORD_TYPE_*): latitude/longitude, MGRS, UTM or the British National Grid.
 * convert fills the fields of the chosen format; no field is ever null.
 */
public class GeoCoordConvertor implements GeoConst {
	public String latLonLatitude = "";
	public String latLonLongtitude = "";
	public String sLatSuffix = "";
	public String sLngSuffix = "";

	public String mgrsZone = "";
	public String mgrsSquare = "";
	public String mgrsEasting = "";
	public String mgrsNorthing = "";

	public String utmZone = "";
	public String utmLatitudeBand = "";
	public String utmHemisphere = "";
	public String utmEasting = "";
	public String utmNorthing = "";

	public String osgbZone = "";
	public String osgbEasting = "";
	public String osgbNorthing = "";

	// WGS84 ellipsoid
	private static final double WGS84_A = 6378137.0;
	private static final double WGS84_F = 1 / 298.257223563;
	// Airy 1830 ellipsoid and the National Grid projection
	private static final double AIRY_A = 6377563.396;
	private static final double AIRY_B = 6356256.909;
	private static final double NG_F0 = 0.9996012717;
	private static final double NG_LAT0 = Math.toRadians(49);
	private static final double NG_LON0 = Math.toRadians(-2);
	private static final double NG_E0 = 400000;
	private static final double NG_N0 = -100000;

	private static final String LAT_BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String MGRS_COLUMNS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String MGRS_ROWS = "ABCDEFGHJKLMNPQRSTUV";

	public void convert(double lat, double lng, double alt, int type) {
		switch (type) {
			case COORD_TYPE_LATLONG_DEGREES:
			case COORD_TYPE_LATLONG_MINUTES:
			case COORD_TYPE_LATLONG_SECONDS:
				convertLatLon(lat, lng, type);
				break;
			case COORD_TYPE_MGRS:
			case COORD_TYPE_UTM:
				convertUtm(lat, lng);
				break;
			case COORD_TYPE_OSGB:
				convertOsgb(lat, lng, alt);
				break;
		}
	}

	private void convertLatLon(double lat, double lng, int type) {
		sLatSuffix = lat < 0 ? "S" : "N";
		sLngSuffix = lng < 0 ? "W" : "E";
		latLonLatitude = formatAngle(Math.abs(lat), type);
		latLonLongtitude = formatAngle(Math.abs(lng), type);
	}

	private static String formatAngle(double val, int type) {
		if (type == COORD_TYPE_LATLONG_DEGREES)
			return String.format("%.6f°", val);
		if (type == COORD_TYPE_LATLONG_MINUTES) {
			long tenThousandthsOfMinute = Math.round(val * 600000);
			return String.format("%d°%.4f'", tenThousandthsOfMinute / 600000,
					(tenThousandthsOfMinute % 600000) / 10000.0);
		}
		long hundredthsOfSecond = Math.round(val * 360000);
		return String.format("%d°%d'%.2f\"", hundredthsOfSecond / 360000,
				hundredthsOfSecond % 360000 / 6000, (hundredthsOfSecond % 6000) / 100.0);
	}

	private void convertUtm(double lat, double lng) {
		int zone = (int)Math.floor((lng + 180) / 6) + 1;
		if (zone > 60)
			zone = 60;
		// Norway and Svalbard exceptions
		if (lat >= 56 && lat < 64 && lng >= 3 && lng < 12)
			zone = 32;
		if (lat >= 72 && lat < 84 && lng >= 0 && lng < 42)
			zone = 31 + 2 * (int)Math.floor((lng + 3) / 12);
		int bandIndex = (int)Math.floor((lat + 80) / 8);
		char band = LAT_BANDS.charAt(Math.max(0, Math.min(LAT_BANDS.length() - 1, bandIndex)));

		double[] en = transverseMercator(Math.toRadians(lat), Math.toRadians(lng),
				WGS84_A, WGS84_A * (1 - WGS84_F), 0.9996, 0, Math.toRadians(zone * 6 - 183));
		double easting = en[0] + 500000;
		double northing = lat < 0 ? en[1] + 10000000 : en[1];

		utmZone = String.valueOf(zone);
		utmLatitudeBand = String.valueOf(band);
		utmHemisphere = lat < 0 ? "S" : "N";
		utmEasting = String.valueOf((long)Math.floor(easting));
		utmNorthing = String.valueOf((long)Math.floor(northing));

		int set = (zone - 1) % 3;
		int column = (int)Math.floor(easting / 100000);
		int row = (int)Math.floor(northing / 100000) % 20;
		if (zone % 2 == 0)
			row = (row + 5) % 20;
		mgrsZone = utmZone + band;
		mgrsSquare = "" + MGRS_COLUMNS.charAt((set * 8 + column - 1 + MGRS_COLUMNS.length()) % MGRS_COLUMNS.length())
				+ MGRS_ROWS.charAt(row);
		mgrsEasting = String.format("%05d", (long)Math.floor(easting) % 100000);
		mgrsNorthing = String.format("%05d", (long)Math.floor(northing) % 100000);
	}

	private void convertOsgb(double lat, double lng, double alt) {
		double[] osgb36 = helmertToOsgb36(Math.toRadians(lat), Math.toRadians(lng), alt);
		double[] en = transverseMercator(osgb36[0], osgb36[1], AIRY_A, AIRY_B, NG_F0, NG_LAT0, NG_LON0);
		double e = en[0] + NG_E0;
		double n = en[1] + NG_N0;
		if (e < 0 || e >= 700000 || n < 0 || n >= 1300000) {
			osgbZone = "";
			osgbEasting = "";
			osgbNorthing = "";
			return;
		}
		int e100k = (int)Math.floor(e / 100000);
		int n100k = (int)Math.floor(n / 100000);
		// The first letter picks the 500 km square from the false origin SV, the second the
		// 100 km square inside it; both on a 5x5 alphabet without I.
		int l1 = (19 - n100k) - (19 - n100k) % 5 + (e100k + 10) / 5;
		int l2 = (19 - n100k) * 5 % 25 + e100k % 5;
		if (l1 > 7)
			l1++;
		if (l2 > 7)
			l2++;
		osgbZone = "" + (char)('A' + l1) + (char)('A' + l2);
		osgbEasting = String.format("%05d", (long)Math.floor(e) % 100000);
		osgbNorthing = String.format("%05d", (long)Math.floor(n) % 100000);
	}

	/**
	 * WGS84 latitude, longitude (radians) and height to OSGB36 latitude and longitude (radians)
	 * on Airy 1830, through the seven-parameter Helmert transform.
	 */
	private static double[] helmertToOsgb36(double lat, double lng, double h) {
		double a = WGS84_A;
		double e2 = WGS84_F * (2 - WGS84_F);
		double sinLat = Math.sin(lat);
		double nu = a / Math.sqrt(1 - e2 * sinLat * sinLat);
		double x = (nu + h) * Math.cos(lat) * Math.cos(lng);
		double y = (nu + h) * Math.cos(lat) * Math.sin(lng);
		double z = (nu * (1 - e2) + h) * sinLat;

		double tx = -446.448, ty = 125.157, tz = -542.060;
		double s = 20.4894e-6;
		double rx = Math.toRadians(-0.1502 / 3600);
		double ry = Math.toRadians(-0.2470 / 3600);
		double rz = Math.toRadians(-0.8421 / 3600);
		double x2 = tx + (1 + s) * x - rz * y + ry * z;
		double y2 = ty + rz * x + (1 + s) * y - rx * z;
		double z2 = tz - ry * x + rx * y + (1 + s) * z;

		double a2 = AIRY_A;
		double ea2 = 1 - (AIRY_B * AIRY_B) / (AIRY_A * AIRY_A);
		double p = Math.sqrt(x2 * x2 + y2 * y2);
		double phi = Math.atan2(z2, p * (1 - ea2));
		for (int i = 0; i < 10; i++) {
			double sp = Math.sin(phi);
			double nu2 = a2 / Math.sqrt(1 - ea2 * sp * sp);
			phi = Math.atan2(z2 + ea2 * nu2 * sp, p);
		}
		return new double[] { phi, Math.atan2(y2, x2) };
	}

	/**
	 * Transverse Mercator on an ellipsoid (a, b) with scale k0 on the central meridian lon0 and
	 * true origin latitude lat0, by the series of the Ordnance Survey's projection formulas.
	 * Returns the easting and northing from the true origin, in metres.
	 */
	private static double[] transverseMercator(double lat, double lng, double a, double b,
			double k0, double lat0, double lon0) {
		double e2 = 1 - (b * b) / (a * a);
		double n = (a - b) / (a + b);
		double n2 = n * n, n3 = n2 * n;
		double sinLat = Math.sin(lat), cosLat = Math.cos(lat), tanLat = Math.tan(lat);
		double nu = a * k0 / Math.sqrt(1 - e2 * sinLat * sinLat);
		double rho = a * k0 * (1 - e2) / Math.pow(1 - e2 * sinLat * sinLat, 1.5);
		double eta2 = nu / rho - 1;

		double dLat = lat - lat0, sLat = lat + lat0;
		double ma = (1 + n + 1.25 * n2 + 1.25 * n3) * dLat;
		double mb = (3 * n + 3 * n2 + 2.625 * n3) * Math.sin(dLat) * Math.cos(sLat);
		double mc = (1.875 * n2 + 1.875 * n3) * Math.sin(2 * dLat) * Math.cos(2 * sLat);
		double md = (35.0 / 24) * n3 * Math.sin(3 * dLat) * Math.cos(3 * sLat);
		double m = b * k0 * (ma - mb + mc - md);

		double tan2 = tanLat * tanLat, tan4 = tan2 * tan2;
		double cos3 = cosLat * cosLat * cosLat, cos5 = cos3 * cosLat * cosLat;
		double i2 = nu / 2 * sinLat * cosLat;
		double i3 = nu / 24 * sinLat * cos3 * (5 - tan2 + 9 * eta2);
		double i3a = nu / 720 * sinLat * cos5 * (61 - 58 * tan2 + tan4);
		double i4 = nu * cosLat;
		double i5 = nu / 6 * cos3 * (nu / rho - tan2);
		double i6 = nu / 120 * cos5 * (5 - 18 * tan2 + tan4 + 14 * eta2 - 58 * tan2 * eta2);

		double dl = lng - lon0;
		double dl2 = dl * dl, dl3 = dl2 * dl, dl4 = dl3 * dl, dl5 = dl4 * dl, dl6 = dl5 * dl;
		double northing = m + i2 * dl2 + i3 * dl4 + i3a * dl6;
		double easting = i4 * dl + i5 * dl3 + i6 * dl5;
		return new double[] { easting, northing };
	}
}
