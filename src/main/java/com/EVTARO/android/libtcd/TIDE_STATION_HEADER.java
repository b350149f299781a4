package com.EVTARO.android.libtcd;

/**
 * The partial header that every station record starts with, plus the record's number.
 */
public class TIDE_STATION_HEADER {
	public int record_number;
	public long record_size;
	public int record_type;
	public double latitude;
	public double longitude;
	public int reference_station;
	public int tzfile;
	public String name = "";
}
