package com.EVTARO.android.Tide;

import java.util.Vector;

/**
 * The metadata of a station, one MetaField per line of the Station info text.
 */
public class MetaFieldVector extends Vector<MetaField> {

	private static final long serialVersionUID = 4475813370251290343L;

	/**
	 * One "name: value" line per field, in order.
	 */
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		for (MetaField mf : this) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(mf.getDescription());
		}
		return sb.toString();
	}
}
