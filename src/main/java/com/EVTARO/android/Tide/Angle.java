/*
 * Converts angle values to radians and applies sine and cosine to an Angle's radians field.
 */
package com.EVTARO.android.Tide;

public class Angle {
	public double radians;

	/**
	 * A degree value is scaled by π/180, so 180 becomes π. Any other unit is returned unchanged.
	 */
	public static double angle( Units.AngleUnits units,double theta_ )
	{
		double new_radians;
		if (units == Units.AngleUnits.degrees)
			new_radians = Math.PI * theta_ /180.0;
		else 
			new_radians  = theta_;
	     return new_radians;
	}
	
	 public static double sin(Angle a) { return Math.sin(a.radians); }
	 public static double cos(Angle a) { return Math.cos(a.radians); }
}
