package com.EVTARO.android.Tide;

/**
 * Direction in time for Station.extendRange.
 */
public enum Direction {
	forward, backward
}
