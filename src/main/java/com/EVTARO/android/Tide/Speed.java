package com.EVTARO.android.Tide;

/**
* Angular speed, given in degrees per mean solar hour and stored in radians per second.
* 
* d deg/h * pi rad/180 deg * 1 h/3600 s = pi*d/648000 rad/s
* 
*/
public class Speed
{
   private double _radiansPerSecond;
   public Speed (double  degreesPerHour)
   {
	   // For example, 15 deg/h gives pi*15/648000 ≈ 7.27e-5 rad/s.
	   _radiansPerSecond = Math.PI * degreesPerHour / 648000.0;
   }
   public Speed ()
   {	   
	   _radiansPerSecond = 0.0;
   } 
   /**
    * The value is taken as radians per second already, with no conversion.
    */
   public void setRadiansPerSecond( double rps ) {_radiansPerSecond = rps;}
   public double radiansPerSecond() {return _radiansPerSecond;}
}
