package com.EVTARO.android.Tide;

import java.util.Comparator;

/* comparator for sorting a list of stations on their name  */
class NameComparator implements Comparator<StationRef> {
	/**
	 * Case-sensitive order from String.compareTo; a null name throws.
	 */
	public int compare(StationRef a, StationRef b) {
		return a.name.compareTo(b.name);
	}
}
