package com.EVTARO.android.Tide;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Event list that is re-sorted with PTimeComparator after every accepted add.
 */
public class TideEventsOrganizer extends Vector<TideEvent> {

	private static final long serialVersionUID = -7030110662409655023L;

	//Add a new TideEvent if no redundant event is already within this list.  The list
	//is sorted by time.
	public boolean add(TideEvent e)
	{
		boolean test_flag = true;       //Assume this is a valid event initially
		long t = e.eventTime;

		//Check to see if this is a duplicate event within the appropriate window
		Iterator<TideEvent> iter = super.iterator();
		while (iter.hasNext())
		{
			TideEvent te = iter.next();
			// The comparison uses longs, so a same-type event within 58 seconds counts as a
			// duplicate. With t=1000, an event at 1058 blocks the add and one at 1059 does not.
			if ((te.eventTime > (t - Global.eventSafetyMarginMinus1)) && (te.eventTime < (t + Global.eventSafetyMarginMinus1)) && (te.eventType == e.eventType))
			{
				test_flag = false;
				break;      //A similar event exists
			}
		}

		if(test_flag)
		{
			super.add(e);
			// The whole list is sorted on every insert.
			Collections.sort(this,new PTimeComparator());
		}

		return test_flag;
	}

}
