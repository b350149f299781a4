package com.EVTARO.android.Tide;

/**
 * noFilter gives every event; knownTideEvents gives only highs, lows and slacks.
 */
public enum TideEventsFilter {
	noFilter, knownTideEvents
}
