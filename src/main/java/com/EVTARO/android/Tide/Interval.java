package com.EVTARO.android.Tide;

/*
 ******************************************************************************
 * Description:
 * Interval helpers. Allows for parsing of time in the meridian "HH:MM" form
 * into seconds. It does not support time interval calculations, i.e. no
 * addition or subtraction.
 * 
 * A special NULLinterval value marks an unset interval.
 * 
 ***************************************************************************** 
 */

public class Interval
{
	/* Number of seconds represented */
	protected long				seconds									= 0;

	/* Special 'NULL Interval' value - uninitialized interval */
	private static final long	NULLinterval							= 0x80000000;

	public static final int		HOURSECONDS								= 3600;

	/**
	 * 86400 seconds.
	 */
	public static final int		DAYSECONDS								= HOURSECONDS * 24;

	public static boolean isNull(long interval)
	{
		return (interval == NULLinterval);
	}

	public static long makeNull()
	{
		return NULLinterval;
	}

	/**
	 * Parses "[+|-]H:M" into seconds. For example, "-0:30" gives -1800, because the sign is taken
	 * from the text when the hour is 0, and "-1:30" gives -5400. Throws if there is no ':' or a
	 * part isn't an integer. Parts after the second are ignored.
	 */
	public static long fromMeridian(String meridian)
	{
		boolean isMinus = false;

		String[] temp;

		temp = meridian.split(":");

		if (temp[0].contains("-")) isMinus = true;
		if (temp[0].contains("+")) temp[0] = temp[0].substring(1);

		int h = Integer.parseInt(temp[0]);
		int m = Integer.parseInt(temp[1]);

		if (isMinus||(h < 0)) m = -m;

		return (h*HOURSECONDS + m*60);
	}

	public static long abs(long a)
	{
		return (a < 0) ? -a : a;
	}

}
