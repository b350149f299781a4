package com.EVTARO.android.Tide;

/**
 * Low-precision positions of the sun and the moon from their mean-element series (about 0.01
 * degree for the sun, a few tenths of a degree for the moon), enough for rise, set and phase
 * times within minutes. Angles are in degrees, times are Julian dates.
 */
class SunMoon {
	private static final double RAD = Math.PI / 180.0;

	private static double sind(double deg) {
		return Math.sin(deg * RAD);
	}

	/**
	 * Ecliptic longitude and latitude of the sun, n days after J2000.0.
	 */
	private static double[] sunEcliptic(double n) {
		double g = 357.528 + 0.9856003 * n;
		return new double[] { 280.460 + 0.9856474 * n + 1.915 * sind(g) + 0.020 * sind(2.0 * g), 0.0 };
	}

	/**
	 * Ecliptic longitude and latitude of the moon, n days after J2000.0: the mean longitude and
	 * the largest periodic terms.
	 */
	private static double[] moonEcliptic(double n) {
		double T = n / 36525.0;
		double lambda = 218.32 + 481267.881 * T
				+ 6.29 * sind(135.0 + 477198.87 * T) - 1.27 * sind(259.3 - 413335.36 * T)
				+ 0.66 * sind(235.7 + 890534.22 * T) + 0.21 * sind(269.9 + 954397.74 * T)
				- 0.19 * sind(357.5 + 35999.05 * T) - 0.11 * sind(186.5 + 966404.03 * T);
		double beta = 5.13 * sind(93.3 + 483202.02 * T) + 0.28 * sind(228.2 + 960400.89 * T)
				- 0.28 * sind(318.3 + 6003.15 * T) - 0.17 * sind(217.6 - 407332.21 * T);
		return new double[] { lambda, beta };
	}

	/**
	 * Geocentric altitude of the sun's or the moon's centre at latitude lat and east longitude
	 * lng, without refraction.
	 */
	static double altitude(boolean moon, double jd, double lat, double lng) {
		double n = jd - 2451545.0;
		double[] ecl = moon ? moonEcliptic(n) : sunEcliptic(n);
		double eps = (23.439 - 0.0000004 * n) * RAD;
		double lambda = ecl[0] * RAD;
		double beta = ecl[1] * RAD;
		// Ecliptic to equatorial
		double x = Math.cos(beta) * Math.cos(lambda);
		double y = Math.cos(eps) * Math.cos(beta) * Math.sin(lambda) - Math.sin(eps) * Math.sin(beta);
		double z = Math.sin(eps) * Math.cos(beta) * Math.sin(lambda) + Math.cos(eps) * Math.sin(beta);
		double ra = Math.atan2(y, x);
		double dec = Math.asin(z);
		// Local sidereal time from Greenwich mean sidereal time
		double lst = (280.46061837 + 360.98564736629 * n + lng) * RAD;
		double sinAlt = Math.sin(lat * RAD) * Math.sin(dec) + Math.cos(lat * RAD) * Math.cos(dec) * Math.cos(lst - ra);
		return Math.asin(sinAlt) / RAD;
	}

	/**
	 * The moon's ecliptic longitude less the sun's, from 0 up to 360: 0 at new moon, 90 at first
	 * quarter, 180 at full moon, 270 at last quarter.
	 */
	static double elongation(double jd) {
		double n = jd - 2451545.0;
		double e = (moonEcliptic(n)[0] - sunEcliptic(n)[0]) % 360.0;
		return (e < 0.0) ? e + 360.0 : e;
	}
}
