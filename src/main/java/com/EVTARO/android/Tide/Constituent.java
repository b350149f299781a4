/*
 * Each year's argument is stored in radians and each nodal factor as given, both indexed by the
 * year's offset from the first valid year. The degree-based constructor converts speed, phase and
 * arguments and copies the arrays. The radian-based constructor keeps the caller's arrays. The
 * copy constructor deep-copies arrays, amplitude and years.
 */
package com.EVTARO.android.Tide;

/*
 * A tidal constituent: its speed, amplitude and phase, together with
 * per-year arguments and nodal factors over a range of valid years.
 */

public class Constituent 
{
	Speed   speed;	    ///< rate of change of phase
	Amplitude     amplitude;	 ///< annual mean amplitude
	double    phase;		  ///< phase at epoch
	double[] args;		 ///< arguments from annual calculations
	float[] nods;		 ///< nodes from annual calculations

	Year _firstValidYear, _lastValidYear; ///< year range

	public void checkValid(Year y) 
	{
		if (!Year.opLessThan(y,_firstValidYear))
			Year.opGreaterThan(y,_lastValidYear);
	}
	public Year firstValidYear() { return _firstValidYear; }
	public Year lastValidYear() { return _lastValidYear; }
	/**
	 * The index is the year minus the first valid year, so with a start of 1970, year 1975 reads
	 * element 5. A year outside the arrays raises ArrayIndexOutOfBoundsException.
	 */
	public double arg(final Year y) 
	{
		checkValid(y);
		return args[y.val()-_firstValidYear.val()];
	}
	public float nod(final Year y)  
	{
		checkValid(y);
		return nods[y.val()-_firstValidYear.val()];
	}

	public Constituent(double speed_degreesPerHour, int startYear, int numberOfYears, float[] args_degrees, float[] nods, Amplitude amplitude, float phase_degrees) 
	{
	    this.speed = new Speed(speed_degreesPerHour) ;
	    this.amplitude = new Amplitude(amplitude);
	    // Phase is negated before conversion, so 90 degrees is stored as -π/2 radians.
	    this.phase = Angle.angle( Units.AngleUnits.degrees, -phase_degrees);
	    this.args = new double[numberOfYears];
	    this.nods = new float[numberOfYears];
	    this._firstValidYear = new Year(startYear);
	    // The range is inclusive: a start of 1970 with 68 years ends at 2037.
	    this._lastValidYear = new Year(startYear+numberOfYears-1);
	    for(int looper = 0; looper<numberOfYears; looper++)
	    {
	    	this.args[looper] = Angle.angle(Units.AngleUnits.degrees, args_degrees[looper]);
	    	this.nods[looper] = nods[looper];
	    }
	}
	
	/**
	 * Speed, arguments and phase must already be in radians. The arrays and amplitude are kept by
	 * reference, so later changes by either side are shared.
	 */
	public Constituent(double speed_radians, int startYear, int numberOfYears, double[] args, float[] nods, Amplitude amplitude, float phase, boolean dbsaved) 
	{ 
	    this.speed = new Speed() ;
	    this.speed.setRadiansPerSecond(speed_radians) ;
	    this.amplitude = amplitude;
	    this.phase = phase; 
	    this.args = args;
	    this.nods = nods;
	    this._firstValidYear = new Year(startYear);
	    this._lastValidYear = new Year(startYear+numberOfYears-1);
	  }

	  /* copy constructor */
	 public Constituent(final Constituent c) 
	 {
		    this.speed = new Speed() ;
		    this.speed.setRadiansPerSecond(c.speed.radiansPerSecond()) ;
		    this.amplitude = new Amplitude(c.amplitude);
		    this.phase = c.phase; 
		    this.args = new double[c.args.length];
		    this.nods = new float[c.nods.length];
		    // Both arrays are filled over c.args.length, so c.nods must be at least as long as
		    // c.args.
		    for(int i = 0; i < c.args.length; i++)
		    {
		    	this.args[i] = c.args[i];
		    	this.nods[i] = c.nods[i];
		    }
		    
		    this._firstValidYear = new Year(c._firstValidYear._year);
		    this._lastValidYear = new Year(c._lastValidYear._year);
	  }
}
