/*
 * Orders station references by ascending latitude. Equal latitudes compare as zero.
 */
package com.EVTARO.android.Tide;

import java.util.Comparator;

class LatComparator implements Comparator<StationRef>
{
	@Override
	public int compare(StationRef arg0, StationRef arg1)
	{
		return (arg0.coordinates.lat() > arg1.coordinates.lat()) ? 1 : ((arg0.coordinates.lat() < arg1.coordinates.lat()) ? -1 : 0);
	}
}
