package com.EVTARO.android.Tide;

/**
 * Determines how seconds should be handled when printing times.
 */
public enum SecStyle
{
	/** Zero out the seconds. */
	zeroOutSecs,
	/** Keep the actual seconds. */
	keepSecs
};
