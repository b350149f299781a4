package com.EVTARO.android.Tide;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
* @brief Allows formatting of timestamp as a string using SimpleDateFormat patterns.
*
*/
public class Timestamp
{
   /*  Timestamps in this package are posix seconds, not Java milliseconds.
     *  The calendar objects are used to split timestamps into date fields
     *  and to format them in the selected time zone.
     * */

   private static final double beginningOfTimeJD = 2440587.5; //Define Java's beginning of time in Julian Days
   //Private data
   private static Calendar cal = null;        //Internal calendar for the Local Time Zone
   private static Calendar rcal = null;        //Internal calendar for the Remote Time Zone
   /**
    * DST offset in ms that cal had when setCalendar ran. setMillis takes it off and adds it back
    * unless ignoredst is set.
    */
   private static int dstOffset = 0;
   private static String remoteTZ = ""; 
   
   private static DateFormatSymbols symbols = new DateFormatSymbols();
   
   private static long lastPosix = 0;         //Previous date actually calculated via Calendar
   private static long lastCurrentTime = 0;   //Previous 'current time' returned by getCurrentTimePosix
   
   private static boolean isStartDateSet = false;
   
   //Functions
   public static long overflowCheckedSum(long l, long r)
   {
      return l + r;
   }
   
   /**
    * An empty tz keeps the previous remoteTZ. prefs.timezone selects 1 for the device zone, 2 for
    * UTC and 3 for the station zone. Setting lastCurrentTime to 0 makes the next
    * getCurrentTimePosix fetch a fresh time.
    */
   public static void setCalendar(String tz)
   {
   	cal = null;

   	if(tz.length() > 0)
   	{
         remoteTZ = tz; //Location time zone name
                   
   	}
   	
   	switch(Global.prefs.timezone)
   	{
      	case 1:
      	{
      		cal = Calendar.getInstance();       //Device default time zone
      		break;
      	}
      	case 2:
      	{
      		cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); //UTC
      		break;
      	}
      	case 3:
      	{
      		cal = Calendar.getInstance(TimeZone.getTimeZone(remoteTZ)); //Location time zone
      		break;
      	}
   	}
   	dstOffset = cal.get(Calendar.DST_OFFSET);
   	cal.add(Calendar.MILLISECOND, -dstOffset);
   	// The new cal holds the current time, so the next setMillis must set it whatever it asks.
   	lastPosix = Long.MIN_VALUE;
   	
   	// Rebuilding rcal also clears isStartDateSet.
   	setRemoteCalendar();
   	
   	lastCurrentTime = 0;
   }
   /**
    * rcal is set to now in UTC. UTC has no DST, so the offset is 0 and the add leaves the time
    * unchanged.
    */
   private static void setRemoteCalendar()
   {
   	rcal = null;
      isStartDateSet = false;
      rcal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   	int offset = rcal.get(Calendar.DST_OFFSET);
   	rcal.add(Calendar.MILLISECOND, -offset);		
   }
   /**
    * Returns true only if a start date had been set and rcal has now been reset to the current
    * time.
    */
   public static boolean resetStartDate()
   {
   	boolean flag = false;
   	if(isStartDateSet)
   	{
   	   setRemoteCalendar();
   	   flag = true;
   	}
   	return flag;
   }
   /**
    * m is a Calendar month, counted from 0. The call does nothing until setCalendar has created
    * rcal.
    */
   public static void setStartDate(int y, int m, int d, int h, int mm)
   {   
   	if(rcal != null)
   	{
   	   isStartDateSet = true;
   	   rcal.clear();
   	   rcal.set(Calendar.YEAR, y);
   	   rcal.set(Calendar.MONTH, m);
   	   rcal.set(Calendar.DAY_OF_MONTH, d);
   	   rcal.set(Calendar.HOUR_OF_DAY, h);
   	   rcal.set(Calendar.MINUTE, mm);
   	   
   	   int offset = rcal.get(Calendar.DST_OFFSET);
   	   rcal.add(Calendar.MILLISECOND, -offset);
   	}
   }
   /**
    * The argument is in posix seconds and is scaled by 1000.
    */
   public static void setStartDate(long millis)
   {
   	if(rcal != null)
   	{
   	   isStartDateSet = true;
   	   rcal.clear();
   	   rcal.setTimeInMillis(1000*millis);
   	}
   }
   /**
    * Moves the given instant to hour 0 and minute 0 of its day in UTC.
    */
   public static void setStartDateRound(long millis)
   {
   	if(rcal != null)
   	{
   	   isStartDateSet = true;
   	   rcal.clear();
   	   rcal.setTimeInMillis(1000*millis);
   	   rcal.set(Calendar.HOUR_OF_DAY, 0);
   	   rcal.set(Calendar.MINUTE, 0);
   	   int offset = rcal.get(Calendar.DST_OFFSET);
   	   rcal.add(Calendar.MILLISECOND, -offset);
   	}
   }
   public static String getRTZ()
   {
      return rcal.getTimeZone().getDisplayName();
   }
   public static String getLTZ()
   {
      return cal.getTimeZone().getDisplayName();
   }
   /**
    * Raw offset with DST ignored, hours and minutes not zero-padded: -18000000 ms gives "-5:0" and
    * 19800000 gives "5:30".
    */
   public static String getTZOffset()
   {
   	int mili = cal.getTimeZone().getRawOffset();
   	int mm = (Math.abs(mili)/(60000))%60;
   	int hh = (Math.abs(mili)/(3600000))%24;
   	String res = "";
   	if(mili < 0)
   		res = "-";
   	
   	return res + String.valueOf(hh) + ":" + String.valueOf(mm);
   }
   
	private static int getDSTadjustment()
	{
		return Global.prefs.ignoredst ? 0 : dstOffset;
	}
   //Private functions
   private static void setMillis(long posixt)
   {  //posixt is in the nominal date - not corrected time
   	// cal is set to 1000*posixt - dstOffset + adjustment, and the two terms cancel unless
   	// ignoredst is set. Asking again for the same posixt leaves cal untouched.
   	if(posixt != lastPosix)
   	{
   		lastPosix = posixt;
   		cal.setTimeInMillis(1000*posixt - dstOffset + getDSTadjustment());  //Note that the posixt can be negative for pre-1970 dates.
   	}  
   }

   //Public functions
     //Corrected timestamps
   public static long getStartDate()
   {
   	return rcal.getTimeInMillis()/1000;
   }  
   public static long getLocalPosix()
   {
   	return cal.getTimeInMillis()/1000;
   }  
   
   /**
    * The current time is refreshed at most once every five minutes. lastCurrentTime holds
    * milliseconds and is returned as seconds.
    */
   public static long getCurrentTimePosix()
   {
   	if(Timestamp.checkRedrawTimeInterval())
   	{
   		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   		cl.add(Calendar.MILLISECOND, -cl.get(Calendar.DST_OFFSET));  //Don't align with any time zone or daylight savings - just determine UTC based on time zone database
   		lastCurrentTime = cl.getTimeInMillis();
   		return lastCurrentTime/1000;
   	}
   	else
   		return lastCurrentTime/1000;
   }
   
   private static long getCurrentTimeMillis()
   {
      //No caching
   	Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   	cl.add(Calendar.MILLISECOND, -cl.get(Calendar.DST_OFFSET));  //Don't align with any time zone or daylight savings - just determine UTC based on time zone database
   	return cl.getTimeInMillis();

   }
   
   /*
    * True when the cached current time is at least five minutes old.
    */
   public static boolean checkRedrawTimeInterval()
   {
      boolean flag = false;
      long now = getCurrentTimeMillis();
      // Both values are in milliseconds, and 300000 ms is five minutes.
      if(now - lastCurrentTime >= Global.FIVEMINMILLIS)
         flag = true;
      return flag; 
   }
  

   public static String strftime(long posixt, String formatString)
   {  //Formats the time using a SimpleDateFormat pattern in the calendar's time zone

		setMillis(posixt);
		
		SimpleDateFormat formatter = new SimpleDateFormat(formatString);
		formatter.setTimeZone(cal.getTimeZone());
		
		String timestamp = formatter.format(cal.getTime());
		
		return doCleanup(timestamp);
   }
 
   /**
    * Cuts off any text from the first '+', such as a zone offset.
    */
   private static String doCleanup(String str)
   {
   	//Drop everything from the first '+' on
   	int idx = str.indexOf("+");
   	if(idx > -1)
   		str = str.substring(0, idx);
   	return str;
   }
   
   public static long fromJulianDate(double julianDate)
   {  //Convert the Julian date to a valid posix timestamp
   	// JD 2440587.5 is the posix epoch, so JD 2440588.5 gives 86400. The cast truncates toward
   	// zero.
   	return (long)(86400.0*(julianDate - beginningOfTimeJD));
   }

   public static double jd(long posixt)
   {  //Return the Julian date for this POSIX timestamp
   	return posixt/86400. + beginningOfTimeJD;
   }
    
   /**
    * Start of the year in UTC, in posix seconds; this does not depend on cal.
    */
   public static long Year(Year year)
   {
   	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   	c.clear();
   	c.set(Calendar.YEAR, year._year);
   	return c.getTimeInMillis()/1000;
   }
   
   public static Year year(long posixt)
   {
   	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   	c.clear();
   	c.setTimeInMillis(1000*posixt);
   	return 	new Year(c.get(Calendar.YEAR));
   }
   
   /**
    * Computed as YEAR*10000 + (MONTH+1)*100 + DAY_OF_MONTH; the +1 is needed because Calendar
    * months start at 0.
    */
   public static long date(long posixt)
   {  //Return the current date in the form YYYYMMDD
   	setMillis(posixt);
   	return (cal.get(Calendar.YEAR)*10000L + (cal.get(Calendar.MONTH)+1)*100L + cal.get(Calendar.DAY_OF_MONTH));
   }

   public static int get(long posixt, int field)
   {  //Return current default value of date field
   	setMillis(posixt);
   	return cal.get(field);
   }
   
   public static String print(long posixt)
   {
   	String formatString = Config.datefmt;
   	formatString += ' ';
   	formatString += Config.timefmt;
   	
   	return strftime(posixt, formatString);
   }
   
   public static String printHour(long posixt)
   {
   	return strftime(posixt, Config.hourfmt);
   }
   
   public static String printDate(long posixt)
   {
   	return strftime(posixt, Config.datefmt);
   }
   
   public static String printShortDate(long posixt)
   {
   	return strftime(posixt, Config.shortdatefmt);
   }

   /**
    * DAY_OF_WEEK runs from 1 to 7, which matches the getShortWeekdays indexes; index 0 is unused.
    */
   public static String printShortWeekDay(long posixt)
   {
   	String[] shortNames = symbols.getShortWeekdays();
   	 setMillis(posixt);
   	 return shortNames[cal.get(Calendar.DAY_OF_WEEK)];
   }
   
   public static String printTime(long posixt)
   {
   	
   	String text_out = strftime(posixt, Config.timefmt);	
   	return text_out.trim();
   }
   
   /*
    * These functions round the timestamp down to the start of the hour or day,
    * or move it forward to the start of the next hour or day.
    */
   
   
   public static long floorHour(long posixt)
   {
   	// The result lies in (posixt-3600, posixt]. If a zone shift leaves the first estimate off the
   	// hour, the next boundary is tried, and otherwise the search recurses from the estimate.
   	long guess = 0;
   	long lBound = overflowCheckedSum(posixt, -3600); //Lower bound on the guess
   	
   	setMillis(posixt);
   	
   	// At 10:37:20 on the clock, 37*60+20 = 2240 seconds are subtracted.
   	long absoluteFloor = overflowCheckedSum(posixt, -(cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND)));
   	
   	assert((absoluteFloor > lBound) && (absoluteFloor <= posixt));
   	
   	setMillis(absoluteFloor);
   	
   	if((cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0))   		
   	{
   		guess = absoluteFloor;
   	}
   	else
   	{   		
   		guess = overflowCheckedSum(absoluteFloor, (3600 - (cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND))));
   		boolean found = false;
   		if((guess > lBound) && (guess <= posixt))
   		{
   			setMillis(guess);
   			found = (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0);
   		}
   		if(!found)
   		{
   			guess = floorHour(absoluteFloor);
   		}   		
   	} 	
   	
   	return guess;
   }
  
   
   public static long nextHour(long posixt)
   {
   	long guess = 0;
   	
   	setMillis(posixt);
   	
   	// At least one second is added, so an input exactly on the hour moves a full 3600 s forward.
   	long absoluteCeiling = overflowCheckedSum(posixt, max(1, 3600 - (cal.get(Calendar.MINUTE)*60) - cal.get(Calendar.SECOND)));
   	
   	setMillis(absoluteCeiling);
   	
   	if((cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0))
   	{
   		guess = absoluteCeiling;
   	}
   	else
   	{
   		guess = overflowCheckedSum(absoluteCeiling, -(cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND))); 
   		boolean found = false;
   		if((guess > posixt) && (guess < absoluteCeiling))
   		{
   			setMillis(guess);
   			found = (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0);
   		}
   		if(!found)
   		{
   			guess = nextHour(absoluteCeiling);
   		}
   			   		
   	}   	   	
   	
   	return guess;
   }   

   public static long floorDay(long posixt)
   {
   	/*
   	 * If the estimate lands in the previous day, the start of the day is
   	 * found by a binary search between the estimate and a time in the same day.
   	 * */
   	
   	//The estimate:
   	long lowerB = overflowCheckedSum(posixt, -86400);
   	setMillis(posixt);
   	int estDay = cal.get(Calendar.DAY_OF_MONTH);
   	// Subtracts the time of day. On a day that is shorter or has a gap, this can land in the
   	// previous day.
   	long guess = overflowCheckedSum(posixt, -(cal.get(Calendar.HOUR_OF_DAY)*3600l + 60*cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND)));
   	assert((guess > lowerB)&&(guess <= posixt));
   	setMillis(guess);
   	if((cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0))
   	{
   		setMillis(guess);
   	}
   	else
   	{
   		if(cal.get(Calendar.DAY_OF_MONTH) != estDay)
   		{	 			
   			int yesterday = cal.get(Calendar.DAY_OF_MONTH);
   			assert(yesterday != estDay);
      	   // estDay == 1 covers the step across a month boundary.
      	   assert((yesterday + 1 == estDay) || (estDay == 1));

      	 //Correction - binary search the encoded time values
      	   long x1 = guess;
      	   long x2 = overflowCheckedSum(guess, max(1, 3600*24 - (cal.get(Calendar.HOUR_OF_DAY)*3600 + 60*cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND)))); 
      	   /*
      	    * guess + (3600*24 - time of day) is forced into the estimated day.
      	    */
      	   setMillis(x2);
      	   assert(cal.get(Calendar.DAY_OF_MONTH) == estDay);
      	   // Invariant: x1 is in yesterday and x2 is in estDay. The loop stops when they are 1 s
      	   // apart, and x2 is then the first second of estDay.
      	   while((x2 - x1) > 1)
      	   {
      	   	//Binary divide the encoded date/time
      	   	long x3 = overflowCheckedSum(x1, (x2 - x1)/2);
      	   	setMillis(x3);
      	   	assert((cal.get(Calendar.DAY_OF_MONTH) == yesterday) || (cal.get(Calendar.DAY_OF_MONTH) == estDay));
      	   	if(cal.get(Calendar.DAY_OF_MONTH) == yesterday)
      	   		x1 = x3;
      	   	else
      	   		x2 = x3;
      	   } 	   
      	   assert(x2 == (1 + x1));
      	   
      	   guess = x2;   //Set the guess
      		   
   		}
   		else
   			guess = floorDay(guess);
   	}
   	
   	return guess;
   }


   public static long nextDay(long posixt)
   {
   	setMillis(posixt);
   	int estDay = cal.get(Calendar.DAY_OF_MONTH);
   	// At least one second is added, so a midnight input moves on to the following day.
   	long guess = overflowCheckedSum(posixt, max(1, 3600*24 - (cal.get(Calendar.HOUR_OF_DAY)*3600 + 60*cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND))));
   	setMillis(guess);
   	if((cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0))
   	{
   		setMillis(guess);   		
   	}
   	else
   	{
      	// An overshoot into a later day is pulled back to that day's start. Landing in the same
      	// day, as on a long day, recurses forward.
      	if(cal.get(Calendar.DAY_OF_MONTH) != (estDay)) 
   		{
   			guess = floorDay(guess);
   		}   		
   		else 
   			guess = nextDay(guess);
      	
   	}
   	
   	return guess;
   }   
     
   private static long max(long i, long l)
   {
   	if(l >= i)
   		return l;
   	else
   		return i;
   }

/*
 * Pre-check for valid year range for lunar rise/set calculations.
 */
public static boolean inRangeForLunarRiseSet(long posixt)
{
	boolean flag = true;
	
  double dateJulian = jd(posixt);
  // Decimal year counted from JD 2415019.5 at 365.25 days per year. Only values strictly between
  // 1900.1 and 2099.9 pass.
  double dy = 1900.0 + (dateJulian-2415019.5)/365.25;
  
	if((dy <= 1900.1) || (dy >= 2099.9))
		flag = false;
	
	return flag; 
}


}
