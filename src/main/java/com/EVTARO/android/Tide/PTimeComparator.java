package com.EVTARO.android.Tide;

import java.util.Comparator;

/**
 * compares the event times of TideEvent objects
 */

class PTimeComparator implements Comparator<TideEvent>
{
	public int compare( TideEvent a, TideEvent b )
	{
		// Sorts ascending by eventTime. It compares rather than subtracts, so large gaps cannot
		// overflow.
		return (a.eventTime > b.eventTime ? 1 : (a.eventTime < b.eventTime ? -1 : 0));
	}

}
