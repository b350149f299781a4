/*
 * Holds the ARGB colour ints used for drawing. The fields are public and non-final, so any code
 * can reassign a colour at runtime and later drawing picks up the change.
 */
package com.EVTARO.android.Tide;

import android.graphics.Color;

/*
 * This entire class consists of public static color values.
 */
public class Colors {
	static public int background = Color.WHITE, foreground = Color.BLACK;
	/**
	 * The button grey is 0xCC, which is 204, in each channel.
	 */
	static public int mark = Color.RED, button = Color.rgb(0xCC, 0xCC, 0xCC);
	static public int daytime = Color.rgb(255,255,128), nighttime = Color.rgb(128,128,255); // day, nighttime.
	static public int flood = Color.BLUE, ebb = Color.rgb(0, 0x80, 0);
	static public int datum = Color.WHITE, msl = Color.YELLOW;
	static public int tidedot = Color.RED;
	static public int currentdot = Color.rgb(0, 0xA0, 0);
	static public int currentStation = Color.BLUE;
	static public int clSkyBlue = Color.rgb(166,202,240);
}
