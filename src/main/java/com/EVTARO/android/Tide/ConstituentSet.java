/*
 * Sums a set of constituents into a tide value, or one of its time derivatives, at a given time.
 * The constructor applies level and time adjustments, computes derivative bounds and an amplitude
 * heuristic over every valid year, picks a starting year, then fills a per-year amplitude and
 * phase cache through changeYear. tideDerivative moves that cache to the requested time's year,
 * and within tideBlendInterval of a year boundary calls blendTide to mix two years smoothly. The
 * cache fields (currentYear, amplitudes, phases, epoch, nextEpoch) are changed by these queries,
 * so each call can alter the year cached for the next.
 */
package com.EVTARO.android.Tide;

import java.util.Collections;
import java.util.Vector;

import com.EVTARO.android.Tide.Units.PredictionUnits;

public class ConstituentSet
{
	/**
	 * The constituents in cs are kept by reference and adjusted in place: amplitudes are scaled
	 * and phases shifted. cs must be non-empty, because element 0 supplies the year range and
	 * units, and Vector.get(0) throws on an empty vector.
	 */
	public ConstituentSet(Vector<Constituent> cs, PredictionValue datum, SimpleOffsets adjustments)
	{
		{
			this._constituents = cs;
			this.length = cs.size();
			
			this._datum = new PredictionValue(datum);
			this.currentYear = new Year(2000);
			
			// zeroth through third derivatives
			this.maxdt = new Amplitude[maxDeriv+2];
			
			this.preferredLengthUnits = PredictionUnits.meters;
			// The preferred units default to meters, but take the datum's units when the datum is
			// a length rather than a current.
			if ( !PredictionUnits.isCurrent(_datum.Units()) )
				this.preferredLengthUnits = _datum.Units();
			
			/* Incorporate the adjustments into the datum and the constituents */
			this._datum.opMultiply(adjustments.levelMultiply());
			this._datum.convertAndAdd(adjustments.levelAdd()); 

			for(int i=0; i<maxdt.length; i++)
			{
				maxdt[i] = new Amplitude();
			}	
			
			this._maxAmplitudeHeuristic = new Amplitude();
			for( int i=0;i<length; i++ )
			{
				Constituent c = _constituents.get(i);
				c.amplitude.opMulAndAssign(adjustments.levelMultiply());
				// The time adjustment multiplied by speed in rad/s gives a phase shift. An
				// adjustment of 3600 with a speed of 0.0001 rad/s subtracts 0.36 radians.
				c.phase -= adjustments.timeAdd() * c.speed.radiansPerSecond();
			}

			Constituent c = _constituents.get(0);
			// The year range comes from constituent 0 alone. Every other constituent must cover
			// the same years, because nod(loopyear) indexes each one's own array.
			int numYears = c.lastValidYear().val() - c.firstValidYear().val() + 1;
			Vector<Vector<Amplitude>> allAmps = new Vector<Vector<Amplitude>>();
			allAmps.setSize(numYears);
			{
				Year loopyear = new Year(c.firstValidYear().val());
				for (int x = 0; x < numYears; x++) {
					Vector<Amplitude> yearAmps = new Vector<Amplitude>();
					yearAmps.setSize(length);
					for (int i = 0; i < length; i++) {
						Constituent c1 = _constituents.get(i);
						yearAmps.setElementAt(new Amplitude(c1.amplitude.Units(),
								c1.amplitude.val() * c1.nod(loopyear)), i);
					}
					allAmps.setElementAt(yearAmps, x);
					loopyear._year++;
				}
			}
			
			// For each order d from 0 to 3, the bound is the largest yearly sum of
			// amp·nod·speed^d, bloated by 10%. With amplitudes 1 and 2 at 0.0001 rad/s, d=1 gives
			// 3e-4, which becomes 3.3e-4.
			for( int deriv = 0; deriv <= maxDeriv+1; deriv++ )
			{
				for( Vector<Amplitude> yearAmps : allAmps )
				{
					Amplitude max_deriv = new Amplitude();
					for( int i=0; i<length; i++ )
					{
						Constituent c1 = _constituents.get(i);
						max_deriv.opAddAndAssign( Amplitude.opMultiply(yearAmps.
								get(i),Math.pow(c1.speed.radiansPerSecond(),deriv)
								) );
					}
					// The winner is copied field by field into the existing maxdt object, which
					// starts at a default Amplitude.
					if( max_deriv.opGreaterThan(maxdt[deriv]) ) 
					{
						maxdt[deriv].pv._units = max_deriv.pv._units;
						maxdt[deriv].pv._value = max_deriv.pv._value;
					}
				}
				maxdt[deriv].opMulAndAssign(1.1); // bloat a bit just to be sure
			}

			// Call the sum of the biggest amplitudes an upper bound
			for( Vector<Amplitude> yearAmps : allAmps )
			{
				// Sorting and reversing puts each year's amplitudes largest first. The top
				// numConstForAmplitude of them are summed, and the largest sum over all years is
				// kept. The reorder is harmless because the derivative bounds were already
				// computed.
				Collections.sort(yearAmps, new AmplitudeComparator()); 
				Collections.reverse(yearAmps);

				Amplitude max = new Amplitude();
				int i;
				for (i = 0; i < numConstForAmplitude && i < length; i++)
					max.opAddAndAssign(yearAmps.get(i));
				
				if (max.opGreaterThan(_maxAmplitudeHeuristic)) {
					_maxAmplitudeHeuristic.pv._units = max.pv._units;
					_maxAmplitudeHeuristic.pv._value = max.pv._value;
				}

			}

			if( PredictionUnits.isHydraulicCurrent(_maxAmplitudeHeuristic.Units()) )
				_maxAmplitudeHeuristic.Units(PredictionUnits.flatten(_maxAmplitudeHeuristic.Units()));

			assert( _maxAmplitudeHeuristic.val() > 0.0 );

			// The starting year is picked from the valid range: a range of 2010–2030 contains none
			// of the preset years, so (2010+2030)/2 = 2020 is used.
			int b = _constituents.get(0).firstValidYear().val(); 
			int e = _constituents.get(0).lastValidYear().val(); 
			/* try 2000, 1970, 2037, then the midpoint of range */
			if ( (b<=2000)&&(e>=2000) )			currentYear._year = 2000;
			else if ( (b<=1970)&&(e>=1970) )	currentYear._year = 1970;
			else if ( (b<=2037)&&(e>=2037) )	currentYear._year = 2037;
			else								currentYear._year = (b+e)/2;
			
			// The caches are created with zero values in the preferred units. changeYear then
			// overwrites only their values.
			amplitudes = new Vector<PredictionValue>();
			for(int x = 0; x < length; x++)	amplitudes.add(new PredictionValue(preferredLengthUnits,0.0));
			
			phases = new Vector<Double>();
			for(int x = 0; x < length; x++)	phases.add(Double.valueOf(0.0));

			/* compute the amplitude and phase cache for the current year */
			changeYear( currentYear );

		}

	}
		
	/**
	 * Changes v's units in place and returns the same object, so callers receive the internal
	 * field itself. Current units are left as they are.
	 */
	public static Amplitude prefer (Amplitude v, PredictionUnits preferredLengthUnits) 
	{ 
		assert( !PredictionUnits.isCurrent(preferredLengthUnits) ); 
		if( !PredictionUnits.isCurrent(v.Units()) && (v.Units().value() != preferredLengthUnits.value()) ) v.Units( preferredLengthUnits ); return v; 
	}
	public static PredictionValue prefer (PredictionValue v, PredictionUnits preferredLengthUnits) 
	{ 
		assert( !PredictionUnits.isCurrent(preferredLengthUnits) ); 
		if( !PredictionUnits.isCurrent(v.Units()) && ( v.Units().value() != preferredLengthUnits.value()) ) v.Units( preferredLengthUnits ); return v; 
	}

	/**
	 * Takes effect only in later results that pass through prefer; stored values keep their units
	 * until then.
	 */
	public void setUnits(PredictionUnits units)
	{
		assert( !PredictionUnits.isCurrent(units) ); 
		preferredLengthUnits = units;
	}

	/**
	 * Current-valued sets report constituent 0's units; length-valued sets report the preferred
	 * units.
	 */
	public PredictionUnits predictUnits() 
	{ 

		PredictionUnits temp = _constituents.get(0).amplitude.Units(); 
		return( PredictionUnits.isCurrent(temp) ? temp : preferredLengthUnits ); 

	}
	public Amplitude maxAmplitudeHeuristic() 
	{
		return prefer(_maxAmplitudeHeuristic, preferredLengthUnits);
	}
	public PredictionValue datum() 
	{
		return prefer(_datum, preferredLengthUnits);
	}
	public Amplitude tideDerivativeMax(int deriv) 
	{
		assert( deriv <= maxDeriv+1 );
		return prefer(maxdt[deriv], preferredLengthUnits) ;
	}
	
	public static final long tideBlendInterval = 3600;
	/**
	 * Loads amplitude×nod and phase+argument for the year, and sets epoch and nextEpoch to the
	 * starts of this year and the next. The year must lie in the valid range, since arg and nod
	 * index by offset.
	 */
	public void changeYear (Year newYear) {
		currentYear._year = newYear._year;
		for (int i = 0; i < length; i++) {
			amplitudes.get(i)._value = _constituents.get(i).amplitude.val()
					* _constituents.get(i).nod(currentYear);
			phases.set(i, _constituents.get(i).phase
					+ _constituents.get(i).arg(currentYear));
		}
		epoch = Timestamp.Year(currentYear);
		nextEpoch = Timestamp.Year(new Year(currentYear._year+1));
	}
		
	/**
	 * Within tideBlendInterval after the epoch, the previous and current years are blended with
	 * linti = sinceEpoch/3600, in 0..1. Within the same interval before nextEpoch, the current and
	 * next years are blended with a linti in -1..0. So 1800 s into a year gives linti 0.5 and a
	 * blend weight of about 0.896 on the newer year.
	 */
	public PredictionValue tideDerivative(long time, int deriv) 
	{
		PredictionValue value;
		Year year = Timestamp.year(time);
		if( year._year != currentYear._year ) 
			changeYear(year);
		long sinceEpoch = time - epoch;
		if (sinceEpoch <= tideBlendInterval) 
		{
			value = prefer(blendTide(time, deriv, Year.opSubtract(currentYear, 1),
					(double) sinceEpoch / tideBlendInterval), preferredLengthUnits);
		} else {
			// A nextEpoch of 0 skips the end-of-year blend.
			if (nextEpoch != 0) {
				long tillNextEpoch = nextEpoch - time;
				if (tillNextEpoch <= tideBlendInterval) {
					return prefer(
							blendTide(time, deriv, currentYear,
									-(double) tillNextEpoch / tideBlendInterval),
							preferredLengthUnits);
				}
			}
			value = prefer(tideDerivativeI(sinceEpoch, deriv), preferredLengthUnits);
		}

		return value;
	}

	public PredictionValue tideDerivativeI(long sinceEpoch, int deriv)
	{
		PredictionValue dt_tide = new PredictionValue();
		// The d-th derivative of A·cos(ωt+p) equals A·ω^d·cos(ωt+p+dπ/2). This offset, together
		// with the speed^d loop below, produces that derivative.
		double tempd = Angle.angle(Units.AngleUnits.radians, Math.PI / 2 * deriv);
		PredictionValue term = new PredictionValue();
		// Every term is summed in constituent 0's units, starting from a default value.
		term._units = _constituents.get(0).amplitude.Units();
		
		for( int a=0; a<length; a++ ) 
		{	
			term._value =  amplitudes.get(a)._value *
					Math.cos(_constituents.get(a).speed.radiansPerSecond()*sinceEpoch + tempd + phases.get(a));
			for( int b=deriv; b>0; b-- ) 
				term._value  *= _constituents.get(a).speed.radiansPerSecond();
			dt_tide.opAddAndAssign(term);
		}
		return dt_tide; 
	}

	/*
	 * Weight for blending two years' tides, using a fifth-order
	 * interpolating polynomial and its derivatives.
	 */
	public static double blendWeight( double x, int deriv ) 
	{
		// Inside (-1,1) the weight is 0.5+(3x⁵−10x³+15x)/16, and derivative orders 1 and 2 return
		// its first and second derivatives in x. At or beyond ±1, only deriv 0 with x≥1 gives 1;
		// every other case gives 0. So x=-1 gives 0, x=0 gives 0.5 and x=1 gives 1.
		double xSquared = x*x;
		double a = 0;
		if( xSquared >= 1 ) { if( deriv != 0 || !(x > 0) ) a = 0; else a = 1; }
		else
			switch( deriv ) {
			case 0: a = (((  3 * xSquared - 10) * xSquared + 15 ) * x  /  16 + 0.5 );
							break;
			case 1: a = ( 1.0 + (xSquared - 2.0) * xSquared) * (15.0/16);
							break;
			case 2: a = ( xSquared  - 1.0 ) * x * (3.75);
							break;
			default: assert(false); a=0;
			}

		return a;
	}

	public PredictionValue blendTide (long predictionTime, int deriv, Year firstYear, double linti) 
	{
	    PredictionValue f;
	    PredictionValue[] fl = new PredictionValue[3];
	    PredictionValue[] fr = new PredictionValue[3];
	    PredictionValue[] fp = fl;
	    double[] w = new double[3];
	    assert( deriv <= 2);

	    // fl holds firstYear's values and fr the following year's. If the cache already holds the
	    // following year, that side is computed first; otherwise the cache is moved to firstYear.
	    // This saves one changeYear. The cache is left on whichever year is computed second.
	    if( currentYear._year == firstYear._year+1 ) {;
	      fp = fr;
	    } else if ( currentYear._year != firstYear._year ) {
	        changeYear( firstYear );
	    }
	    
	    
	    int n;
	    long sinceEpoch = predictionTime - epoch;
	    for (n = 0; n <= deriv; n++) {
	      fp[n] = tideDerivativeI( sinceEpoch, n);
	    }

	    if( fp == fl ) {
	      changeYear( Year.opAdd(firstYear,1) );     // typically forward in time for a year
	      fp = fr;
	    } else {
	      changeYear( firstYear );           // typically back in time for a year
	      fp = fl;
	    }

	    sinceEpoch = predictionTime - epoch;        // must recompute because epoch changed
	    for (n = 0; n <= deriv; n++) {
	      fp[n] = tideDerivativeI( sinceEpoch, n);
	      w[n] = blendWeight( linti, n);
	    }

	    double fact = 1.0;
	    f = fl[ deriv];
	    for (n = 0; n <= deriv; n++) {
	      f._value += w[n] * fact * (fr[ deriv - n]._value - fl[ deriv - n]._value);
	      fact *= (double) (deriv - n) / (n + 1) * (1.0 / tideBlendInterval);
	    }
	    return f;
	  }

	/* Saving constituents to a database is not supported. */
	public void saveConstituentsDB(int numConstituentsToSave)
	{
    }
	
	
	  protected int length;
	  protected PredictionUnits preferredLengthUnits;
	  protected Vector<Constituent> _constituents;

	  // heuristic bounds on the tide derivatives
	  protected Amplitude[] maxdt;
	  protected PredictionValue _datum;
	  protected Year currentYear;
	  // an arbitrary bound designed for sinusoidal wave superposition
	  protected Amplitude _maxAmplitudeHeuristic;
	  // per-constituent amplitudes and phases for the current year
	  protected Vector<PredictionValue> amplitudes;
	  protected Vector<Double> phases;
	  
    protected long nextEpoch;
    protected long epoch;

	 /**
	  * maxdt has maxDeriv+2 entries, so tideDerivativeMax accepts orders 0 to 3, while blendTide
	  * allows at most 2.
	  */
	 protected static final int maxDeriv = 2;

	 public static final int numConstForAmplitude = 6;
	  
}
