/*
 * Holds a tide prediction value together with its unit. Values convert in place between feet and
 * meters, and between knots and knots squared. Zulu acts as a unitless zero that takes on the
 * other operand's unit. The opX methods mirror arithmetic and comparison operators; the comparison
 * methods first call harmonize, which may convert one argument in place. Each constructor reports
 * to Global.setProfilerInfo.
 */
package com.EVTARO.android.Tide;

import com.EVTARO.android.Tide.Units.PredictionUnits;

/**
 * A predicted value together with its units.
 */
 
public class PredictionValue
	{
		
	/**
	 * _value is expressed in _units, so the two are always read and changed together.
	 */
	protected double _value;
	protected PredictionUnits _units;
         public PredictionValue()	// default constructor
         {
        	_value = 0.0;
        	_units = PredictionUnits.zulu;
 			Global.setProfilerInfo(Global.pPREDICTION);
        }

         public PredictionValue(PredictionUnits units, double value)	// constructor
         {
        	_value = value;
        	_units = units;
			Global.setProfilerInfo(Global.pPREDICTION);
        	// Only zero may carry the zulu unit.
        	assert( value == 0.0 || units != PredictionUnits.zulu);
        }

		public PredictionValue(Amplitude a )
		 {
		 	_value = a.val();
		 	_units= a.Units();
			Global.setProfilerInfo(Global.pPREDICTION);
		 }

		public PredictionValue(NullablePredictionValue npv ) {
		 	_value = npv.val();
		 	_units= npv.Units();
			Global.setProfilerInfo(Global.pPREDICTION);
			
		}
		
		public PredictionValue(PredictionValue pv)   // clone
		{
			_value = pv.val();
			_units = pv.Units();
			Global.setProfilerInfo(Global.pPREDICTION);
		}
		
	    public void assign( PredictionValue a) 
	    {
	       _units = a._units;
	       _value = a._value;
	    }

		public double val()
		{
			return _value;
		}

		public PredictionUnits Units()
		{
			return _units;
		}

		public static void convbarf( PredictionUnits fromunits, PredictionUnits tounits)
		{
			// called for unsupported conversions; does nothing
		}

		/**
		 * Converts _value into the given unit and then sets it. For example, 10 feet to meters
		 * gives 3.048. Knots to knots squared keeps the sign: -3 becomes -9, and knots squared
		 * back to knots turns -9 into -3.
		 */
		public void Units(PredictionUnits units) {
			if ((_units != units)) {
				switch (_units) {
				case feet:
					if (units == PredictionUnits.meters )
						_value = _value * 0.3048;
				else
						convbarf(_units, units);
					break;
				case meters:
					if (units == PredictionUnits.feet)
						_value = _value / 0.3048;
					else
						convbarf(_units, units);
					break;	                    
				    case knots:
					if (units == PredictionUnits.knotsSquared){
						if (_value < 0.0) 
							_value = -(_value*_value);
						else
						   _value *= _value;
					} else
						convbarf(_units, units);
					break;                    
				case knotsSquared:
					if (units == PredictionUnits.knots)
					 {
						if (_value < 0.0 ) 
							_value = -Math.sqrt(Math.abs(_value));
						else
							_value = Math.sqrt(_value);
					} else
						convbarf(_units, units);
					break;					
				case zulu:
					// A zulu value must be zero, so changing its unit needs no conversion.
					assert(_value == 0.0);
					break;					
				default:
					assert( false );
				}
				_units = units;
			}
		}
		
		/**
		 * A zulu argument adds nothing. Otherwise a is converted to this value's unit and added; a
		 * zulu receiver takes a's unit first. For example, 1 m plus 1 ft converts the foot to
		 * 0.3048 m and gives 1.3048 m.
		 */
		public void convertAndAdd(PredictionValue a) { // converts a to these units (modifying a) and adds it
			if (a._units == PredictionUnits.zulu) {
				assert (a._value == 0.0);
			} else { // if this isn't zulu and the units of this and a are different, then convert a
				if (_units != PredictionUnits.zulu && _units != a._units) 
					a.Units(_units);
				if (_units == PredictionUnits.zulu)
					_units = a._units;

				_value += a._value;
			}  // a is not zulu
		}

		public PredictionValue abs(PredictionValue a)
		{
		 // Returns a new value in a's unit; this instance is not used.
		 return new PredictionValue(a.Units(), Math.abs(a.val()));
		}

		/**
		 * The space flag and width 6 pad the number; 1.5 prints as "  1.50" followed by the long
		 * unit name.
		 */
		public String print() 
		{
			// result in range of units
			return String.format("% 6.2f %s", _value, PredictionUnits.longName(_units.value()));
		}
		
		/**
		 * Uses no sign space and the short unit name, so 1.5 prints as "1.50" followed by that
		 * name.
		 */
		public String printnp() 
		{
			// result in range of units
			return String.format("%2.2f %s", _value, PredictionUnits.shortName(_units.value()));
		}
		
		/**
		 * When the units differ, a zulu a is converted to b's unit; otherwise b is converted to
		 * a's unit. The chosen argument is changed in place.
		 */
		public static void harmonize(PredictionValue a, PredictionValue b) {
			if (a.Units()!= b.Units()) {
				if(a.Units() == PredictionUnits.zulu){
					a.Units(b.Units());
					
				} else {
					b.Units(a.Units());					
				}
			}		
		}
		/**
		 * Expects both operands in the same unit; the result takes a's unit.
		 */
		public static PredictionValue opAdd(PredictionValue a, PredictionValue b)
		{
			assert (a.Units() == b.Units());
			return new PredictionValue(a.Units(), a.val() + b.val());
		}
		
		public static PredictionValue opAdd(PredictionValue a, Amplitude b)
		{
			assert (a.Units() == b.Units());
			return new PredictionValue(a.Units(), a.val() + b.val());
		}

		/**
		 * A zulu receiver adopts a's value and unit, so a sum can begin from a default-constructed
		 * zero.
		 */
		public void opAddAndAssign(PredictionValue a)
        {
			if (a._units == PredictionUnits.zulu)
				assert(a._value == 0.0);
			else if(_units ==PredictionUnits.zulu){
				assert(_value == 0.0);
				_value = a._value;
				_units = a._units;
			} else {
				assert(_units == a._units);
				_value += a._value;
			}
		}
		
		public static PredictionValue opSubtract(PredictionValue a, PredictionValue b)
		{
			assert (a.Units() == b.Units());
			return new PredictionValue(a.Units(), a.val() - b.val());
		}
		public static PredictionValue opSubtract(PredictionValue a, Amplitude b)
		{
			assert (a.Units() == b.Units());
			return new PredictionValue(a.Units(), a.val() - b.val());
		}

		public static double opDivide(PredictionValue a, PredictionValue b)
		{
			assert (a.Units() == b.Units());
			return (a.val() / b.val() );
		}

		public static PredictionValue opMultiply(PredictionValue a, double b)
		{
			return new PredictionValue(a.Units(), a.val() * b);
		}
		
		public void opMultiply(double b) {
			_value *= b;
		}
		
		/**
		 * Like opAddAndAssign, except that a zulu receiver takes the negated value, so 0 - 2 ft
		 * gives -2 ft.
		 */
		public void opSubtractAndAssign(PredictionValue a)
        {
			if (a._units == PredictionUnits.zulu)
				assert(a._value == 0.0);
			else if(_units ==PredictionUnits.zulu){
				assert(_value == 0.0);
				_value = -a._value;
				_units = a._units;
			} else {
				assert(_units == a._units);
				_value -= a._value;
			}
		}
		
		public void opDivideAndAssign(double divisor ){  //operator/=implemented
		  
			_value /= divisor;
		
	 }
		

		/**
		 * Divides by a plain number and keeps b's unit.
		 */
		public static PredictionValue opDivide(PredictionValue b, double a)
		{
			return new PredictionValue(b.Units(), b.val() / a);
		}

		/**
		 * This and the other comparison methods may convert an argument in place through harmonize
		 * before comparing the raw values.
		 */
		public static boolean opGreaterThan(PredictionValue a, PredictionValue b)
		{
			harmonize(a,b);
			return(a.val() > b.val());
		}
		
		public static boolean opLessThan(PredictionValue a, PredictionValue b)
		{
			harmonize(a,b);
			 return(a.val() < b.val());
		}
		
		public static boolean opLessThanOrEqual(PredictionValue a, PredictionValue b)
		{
			harmonize(a,b);
			 return(a.val() <= b.val()) ;
		}
		
		public static boolean opGreaterThanOrEqual(PredictionValue a, PredictionValue b)
		{
			harmonize(a,b);
			 return(a.val() >= b.val()) ;
		}
 		
		public static boolean opEqual(PredictionValue a, PredictionValue b)
		{
			harmonize(a,b);
			return(a.val() == b.val());
		}

		public static boolean opNotEqual(PredictionValue a, PredictionValue b)
		{
			harmonize(a,b);
			 return(a.val() != b.val());
		}
		
		/**
		 * Negates in place and leaves the unit as it is.
		 */
		public static void opNegative(PredictionValue a){
			a._value = -a._value;
			
		}

	}
