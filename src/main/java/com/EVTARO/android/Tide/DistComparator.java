package com.EVTARO.android.Tide;

import java.util.Comparator;

/*
 * This class allows sorting of stations by distance
 */
class DistComparator implements Comparator<StationRef> {
    @Override
    public int compare(StationRef st0, StationRef st1) {
    	// Ascending distance; equal distances compare as 0.
    	return st0.distance  > st1.distance ?  1 :
    		   st0.distance  < st1.distance ? -1 : 0;	
    }
}
