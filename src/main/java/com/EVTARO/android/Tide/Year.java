/*
 * Wraps a calendar year number; the static helpers return new Year objects for whole-year shifts
 * and compare two years by their number.
 */
package com.EVTARO.android.Tide;

/**
 * A calendar year.
 */
public class Year {
	protected int _year;

	public Year(int year) {
		_year = year;
	}

	public int val() {
		return _year;
	}

	public static Year opAdd(Year y, int years) {
		return new Year(y._year + years);
	}

	public static Year opSubtract(Year y, int years) {
		return new Year(y._year - years);
	}

	public static boolean opLessThan(Year a, Year b) {
		return a._year < b._year;
	}

	public static boolean opGreaterThan(Year a, Year b) {
		return a._year > b._year;
	}
}
