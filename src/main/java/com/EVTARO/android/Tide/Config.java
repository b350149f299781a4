package com.EVTARO.android.Tide;

/**
 * Process-wide defaults held as mutable statics, so a change is seen everywhere.
 */
public class Config {

	/* color names as strings */
	public static String bgdefcolor = "white";
	public static String fgdefcolor = "black";
	public static String markdefcolor = "red";
	/**
	 * These names are separate from the int values in Colors, so editing one does not change the
	 * other.
	 */
	public static String buttondefcolor = "gray80"; /* 204,204,204 */
	public static String daydefcolor = "SkyBlue";
	public static String nightdefcolor = "DeepSkyBlue";
	public static String flooddefcolor = "Blue";
	public static String ebbdefcolor = "SeaGreen"; /*  shade of green */
	public static String datumdefcolor = "white";
	public static String msldefcolor = "yellow";
	public static String tidedotdefcolor = "red";
	public static String currentdotdefcolor = "rgb:00/A0/00";

	/**
	 * The default graph is 960 by 312, a width about 3.08 times its height. defgaspect is a
	 * separate setting.
	 */
	public static int			defgwidth = 960,defgheight = 312;		/* graph size */
	public static double		defgaspect = 1.0;	/* graph aspect ratio */
	public static boolean		antialias = true;	/* antialias graph drawing */
	public static boolean		graphtenths = false;
	public static boolean		extralines = false;
	public static boolean		flatearth = true;
	public static boolean		toplines = true;
	public static String		eventmask = "x";
	public static double		deflwidth = 2.5;	/* default line width */
	public static String		prefunits = "m";	/* preferred units: meters */
	/**
	 * In these patterns case matters: MM and mm are different fields.
	 */
	public static String	datefmt = "yyyy-MM-dd";	/* Date format string */
	public static String	shortdatefmt = "MM-dd";	/* short Date format string for graphs */
	public static String	hourfmt = "HH";	/* Hour format string */
	public static String	timefmt = "HH:mm";	/* Time format string */

	public static double	defgl = 360.0;		/* graph length */

}
