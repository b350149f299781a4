/*
 * Holds a latitude and longitude, optionally mirrored in an Android Location, with the null state
 * inherited from Nullable. Each setter clears the null state and updates the Location when one
 * exists. The print methods write hemisphere letters N/S and E/W instead of signs.
 */
package com.EVTARO.android.Tide;

import android.location.Location;

public class Coordinates extends Nullable 
{
	private Location location = null;
	private double	latitude, longitude;

	/**
	 * _isNull is left as the Nullable constructor sets it, and no Location is created. setLat and
	 * setLon on such an object update only the fields, and loc() returns null.
	 */
	public Coordinates() 
	{ 
		super();
	}
	public Coordinates(double lat, double lng) 
	{
		super();
		_isNull = false;
		latitude  = lat;
		longitude = lng;
		location = new Location((String) null);
		location.setLatitude(lat);
		location.setLongitude(lng);
	}
	public void setLat(double lat)
	{
		{
			_isNull = false;
			latitude  = lat;
			if(location != null) location.setLatitude(lat);
		}
		}
	public void setLon(double lon)
	{
		{
			_isNull = false;
			longitude = lon;
			if(location != null) location.setLongitude(lon);
		}
	}
	
	/**
	 * The Location is kept by reference, so later changes to it show through loc() but not through
	 * lat() or lng(), which return values copied here. Passing null marks the object null but
	 * leaves the old latitude and longitude values.
	 */
	public void setLocation(Location loc) {
		if(loc != null) {
			_isNull = false;
			this.location = loc;
			latitude  = loc.getLatitude();
			longitude = loc.getLongitude();
		} else {
			_isNull = true;
			location = null;
		}
	}
	
	public Location loc() {
		assert(!isNull());
		return location; 
	}
	
	public double lat() { 
		assert(!isNull());
		return latitude;  
		}
	public double lng() { 
		assert(!isNull());
		return longitude; 
	}
	
	/**
	 * In fixed width, -33.5, 151.25 prints as "33.5000° S, 151.2500° E", and null pads to 13
	 * characters.
	 */
	public String print(Pad pad)
	{
		String text_out;
		if( isNull() )
			text_out = (pad==Pad.fixedWidth) ? "         NULL" : "NULL";
		else
		{
			double latn = latitude;
			double lngn = longitude;
			char latc, lngc;
			if( latn < 0 )  
			{
				latn = -latn;
				latc = 'S';
			}
			else
				latc = 'N';
			if( lngn < 0 )  
			{
				lngn = -lngn;
				lngc = 'W';
			}
			else
				lngc = 'E';
			if( pad == Pad.fixedWidth )
				text_out = String.format( "%7.4f\u00b0 %c, %8.4f\u00b0 %c" , latn,latc, lngn,lngc );
			else
				text_out = String.format( "%6.4f\u00b0 %c, %6.4f\u00b0 %c" , latn,latc, lngn,lngc );
		}
		return text_out;
	}
	public String printLat()
	{
		String text_out;

		if( isNull() )
			text_out = "NULL";
		else
		{
			double latn = latitude;
			char latc;
			if( latn < 0 )	
			{
				latn = -latn;
				latc = 'S';
			}
			else
				latc = 'N';
			// One decimal place, so 47.66 prints as "47.7° N".
			text_out = String.format( "%3.1f\u00b0 %c" , latn, latc );
		}
		return text_out;
	}

	public String printLng()
	{
		String text_out;

		if( isNull() )
			text_out = "NULL";
		else
		{
			double lngn = longitude;
			char lngc;
			if( lngn < 0 )			
			{
				lngn = -lngn;
				lngc = 'W';
			}
			else
				lngc = 'E';
			text_out = String.format( "%3.1f\u00b0 %c" , lngn, lngc );
		}
		return text_out;
	}

}
