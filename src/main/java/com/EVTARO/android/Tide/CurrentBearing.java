/*
 * Holds a nullable current direction in whole degrees, flagged as true or not, and prints it as,
 * for example, "45° true".
 */
package com.EVTARO.android.Tide;

public class CurrentBearing extends Nullable
{
  private int		_degrees;
  private boolean		isDegreesTrue;

  public CurrentBearing() {
		super();
		_degrees = 0;
		isDegreesTrue = false;
	}
	
  /**
   * Marks the bearing non-null. Only the upper bound is checked, and only when assertions are
   * enabled.
   */
  public CurrentBearing(int degrees, boolean isTrue) {
	super();
	_isNull = false;
	_degrees = degrees;
	isDegreesTrue = isTrue;
	assert(_degrees < 360);
  }
  
  /**
   * The flag only appends " true". The call asserts the bearing is non-null.
   */
  public String  print() {
  	assert(!isNull());
  	String text_out;
  	text_out = Integer.toString(_degrees);
  	text_out += '\u00b0';
  	if( isDegreesTrue )
  		text_out +=" true" ;
  	return(text_out);
  	}
  }
