/*
 * Orders amplitudes in ascending order, returning 0 when neither one is greater nor less than the
 * other.
 */
package com.EVTARO.android.Tide;

import java.util.Comparator;

class AmplitudeComparator implements Comparator<Amplitude> {
    public int compare(Amplitude object1, Amplitude object2) {
        return (object1.opGreaterThan(object2) ? 1 : object1.opLessThan(object2) ? -1 : 0);
    }
}
