/*
 * Names the two time-zone choices: UTC or local.
 */
package com.EVTARO.android.Tide;

public enum TwoStateTz { UTC, LOCAL };
