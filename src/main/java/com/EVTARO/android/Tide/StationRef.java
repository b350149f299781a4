/*
 * Describes one station by its record number, name, timezone, coordinates and type. It also keeps
 * the distance from the current GPS fix and a display string for it. The constructor computes the
 * distance at once, and load fetches the full station from the harmonics file.
 */
package com.EVTARO.android.Tide;

public class StationRef {
	public boolean isCurrent;
	public boolean isReferenceStation;
	public long recordNumber;
	public float distance;
	public String distStr;
	public String name;
	public String timezone;
	public Coordinates coordinates;

	public Station load() {
		HarmonicsFile h = Global.Loaders.getHarmonicsLoader().getHarmonicsFile();
		return h.getStation(this);
	}
	
	public StationRef(long recordNumber_, String name_, Coordinates coordinates_, String timezone_, boolean isReferenceStation_, boolean isCurrent_) {
		recordNumber = recordNumber_;
		name = name_;
		coordinates = coordinates_;
		timezone = timezone_;
		isReferenceStation = isReferenceStation_;
		isCurrent = isCurrent_;
		calculateDistance();
	}
	
	/**
	 * Resets distance to the -1 sentinel and clears distStr. It fills both only when a GPS fix and
	 * usable coordinates exist, and distance is in kilometres.
	 */
	public void calculateDistance() {
		distance = -1.0f;
		distStr = "";
		if (Global.GPS.location != null) {
			if (!coordinates.isNull()) {
				if (coordinates.loc() != null) {
					distance = Global.GPS.location.distanceTo(coordinates.loc()) / 1000.0f; // always in km
					doDistStr();
				}
			}
		}
	}
	
	/**
	 * Formats the distance by the distance_units preference: 1 gives km and 2 gives miles, so 12.4
	 * km gives ", ~12 km" or ", ~8 miles". Other values, or a distance of -1, leave distStr as it
	 * is.
	 */
	public void doDistStr() {
		if (distance > -1.0f) {
			switch (Global.prefs.distance_units) {
			case 1: distStr = String.format(", ~%.0f km", distance); break;
			case 2: distStr = String.format(", ~%.0f miles", distance * 0.6213712f); break;
			default: break;
			}
		}
	}
	
	public boolean sortByName(StationRef x, StationRef y) {
		return x.name.compareTo(y.name) < 0;
	}

	public boolean sortByLat(StationRef x, StationRef y) {
		Coordinates _x = x.coordinates;
		Coordinates _y = y.coordinates;
		// Stations without coordinates order before those with them; two without compare as not
		// less.
		if ( _x.isNull() ) {
			if (!_y.isNull()) return true; else return false;
		} else if ( ! _y.isNull() ) {
			return _x.lat() < _y.lat();
		} else return false;
	}

	public boolean sortByLng(StationRef x, StationRef y) {
		Coordinates _x = x.coordinates;
		Coordinates _y = y.coordinates;
		if ( _x.isNull() ) {
			if (!_y.isNull()) return true; else return false;
		} else if ( ! _y.isNull() ) {
			return _x.lng() < _y.lng();
		} else return false;
	}

	public String toString() {
		return name + distStr;
	}
	
}
