/*
 * Orders station references by ascending longitude. Equal longitudes compare as zero.
 */
package com.EVTARO.android.Tide;

import java.util.Comparator;

class LngComparator implements Comparator<StationRef>
{
	@Override
	public int compare(StationRef arg0, StationRef arg1)
	{
		return (arg0.coordinates.lng() > arg1.coordinates.lng()) ? 1 : ((arg0.coordinates.lng() < arg1.coordinates.lng()) ? -1 : 0);
	}
}
