/*
 * Holds an optional prediction value: the value constructors copy into a new PredictionValue and
 * clear the null flag, while the default one leaves it null with no value.
 */
package com.EVTARO.android.Tide;

public class NullablePredictionValue extends Nullable {
	protected PredictionValue _pv;
	// _pv, Units() and val() shouldn't be accessed if _isNull is true
	public NullablePredictionValue() {
	}
	
	public NullablePredictionValue(PredictionValue pv) {
		_isNull = false;
		_pv = new PredictionValue(pv);
	}
	public NullablePredictionValue(Units.PredictionUnits units, double value) {
		_isNull = false;
		_pv = new PredictionValue(units,value);
	}
	
	/**
	 * The asserts run only with assertions enabled; otherwise a null instance reaches the unset
	 * _pv.
	 */
	public Units.PredictionUnits Units() {
		assert !_isNull;
		return _pv.Units();
	}
	public double val() {
		assert !_isNull;
		return _pv.val();
	}
	public void Units(Units.PredictionUnits units) {
		assert !_isNull;
		_pv.Units(units);
	}

}
