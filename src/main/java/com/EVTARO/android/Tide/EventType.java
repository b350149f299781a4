/*
 * Event kinds: tide highs and lows, slacks, mark crossings, sun, moon, readings.
 */
package com.EVTARO.android.Tide;

/**
 * Kinds of TideEvent.
 */
public enum EventType {
	max, min, slackrise, slackfall, markrise, markfall, sunrise, sunset, moonrise, moonset, newmoon, firstquarter, fullmoon, lastquarter, rawreading
}
