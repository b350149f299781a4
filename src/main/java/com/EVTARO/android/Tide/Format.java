/*
 * Maps the one-letter codes of output formats to enum constants. fromString returns null for an
 * empty code and text for any unknown code.
 */
package com.EVTARO.android.Tide;

/**
 * Output format.
 */
public enum Format {
    CSV("c"), HTML("h"), iCalendar("i"), LaTeX("l"), PNG("p"), text("t");

    private String txt;

    Format(String txt) {
        this.txt = txt;
    }

    /** Converts format option to Format object. */
    public static Format fromString(String txt) {
    	if (txt.length() != 0) {
	        for (Format s : values())
	            if (txt.equals(s.txt))
	                return s;
	        return text;
        }
        return null;
    }
}
