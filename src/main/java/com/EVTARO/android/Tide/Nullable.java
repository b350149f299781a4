/*
 * Carries only a null flag, set by default; subclasses clear it when they hold a value.
 */
package com.EVTARO.android.Tide;

// boolean wrap with _isNull flag
public class Nullable {
	protected boolean _isNull;
	public boolean isNull() {
		return _isNull;
	}
	void makeNull() {
		_isNull = true;
	}
	void makeNull(boolean b) {
		_isNull = b;
	}
	
	public Nullable() {
		_isNull = true;
	}
	public Nullable(boolean b) {
		_isNull = b;
	}
	
}
