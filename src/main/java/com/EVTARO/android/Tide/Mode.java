/*
 * Maps one-character codes to drawing modes; fromString scans all values with a case-sensitive
 * match, so "c" and "C" differ, and returns null for null or unknown text.
 */
package com.EVTARO.android.Tide;

/* drawing modes enum (raw, graph, etc) */
public enum Mode {
	about("a"), banner("b"), calendar("c"), altCalendar("C"), graph("g"), clock("k"), list("l"), mediumRare("m"), plain("p"), raw("r"), stats("s");

	private String text;

	private Mode(String s) {
		text = s;
	}

	public static Mode fromString(String text) {
		if (text != null) {
			for (Mode b : Mode.values()) {
				if (text.equals(b.text))
					return b;
			}
		}
		return null;
	}
}
