/*
 * Holds a start time and a stop time as a pair.
 */
package com.EVTARO.android.Tide;

class LData
{
	long	startTime;
	long	stopTime;
}
