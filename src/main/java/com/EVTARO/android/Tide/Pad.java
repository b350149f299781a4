/*
 * Selects either no padding or a fixed width.
 */
package com.EVTARO.android.Tide;

public enum Pad {
    noPadding, 
    fixedWidth,
    ;
}
