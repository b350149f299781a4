/*
 * Wraps a PredictionValue so it can hold a non-negative tide amplitude. Arithmetic and comparisons
 * are delegated to PredictionValue, some changing the value in place and some returning a new
 * object. Every constructor also reports to Global.setProfilerInfo.
 */
package com.EVTARO.android.Tide;

import com.EVTARO.android.Tide.Units.PredictionUnits;

public class Amplitude {	
	protected PredictionValue pv;

	public Amplitude()
	{
		pv = new PredictionValue();
		Global.setProfilerInfo(Global.pAMPLITUDE);
	}
	public Amplitude(PredictionUnits NewUnits, double NewValue)
	{
		pv = new PredictionValue(NewUnits,NewValue);
		Global.setProfilerInfo(Global.pAMPLITUDE);
		assert(NewValue >= 0.0);
	}

	/**
	 * A null argument yields a default value instead of throwing. Otherwise the wrapped
	 * PredictionValue is built through its own copy constructor.
	 */
	public Amplitude(Amplitude that)
	{
		if (that != null)
			pv = new PredictionValue( that.pv );
		else
			pv = new PredictionValue();
		Global.setProfilerInfo(Global.pAMPLITUDE);
	}

	public double val()	{ return pv.val(); }
	public PredictionUnits Units()	{ return pv.Units(); }
    public void Units(PredictionUnits newUnits) { pv.Units(newUnits); }

	/**
	 * Scales _value in place and leaves the units unchanged. The non-negative check runs only when
	 * assertions are enabled.
	 */
	public void opMulAndAssign(double a)
	{
		assert( a >= 0.0 );
		pv._value *= a;
	}

	public void opAddAndAssign(Amplitude a)
	{
        pv.opAddAndAssign( a.pv );
	}

	/**
	 * Returns a new Amplitude in p's units and leaves p itself unchanged.
	 */
	public static Amplitude opMultiply(final Amplitude p, double a)
	{
		assert( a >= 0.0 );
		return new Amplitude( p.Units(), p.val()*a );
	}

	public boolean opGreaterThan (final Amplitude a)
	{
   		return PredictionValue.opGreaterThan(pv, a.pv);
	}

	public boolean opLessThan (final Amplitude a)
	{
   		return PredictionValue.opLessThan(pv, a.pv);
	}	
}
