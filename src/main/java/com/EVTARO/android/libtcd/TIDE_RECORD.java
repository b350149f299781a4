package com.EVTARO.android.libtcd;

/**
 * A full station record. Fields that the record's type does not store stay 0, except
 * flood_begins and ebb_begins, which are 2560 (null) for reference stations.
 */
public class TIDE_RECORD {
	public TIDE_STATION_HEADER header = new TIDE_STATION_HEADER();

	public short country;
	public String source = "";
	public short restriction;
	public String comments = "";
	public String notes = "";
	public short legalese;
	public String station_id_context = "";
	public String station_id = "";
	public long date_imported;
	public String xfields = "";
	public short direction_units;
	public int min_direction;
	public int max_direction;
	public short level_units;

	// Reference stations
	public float datum_offset;
	public short datum;
	public int zone_offset;
	public long expiration_date;
	public long months_on_station;
	public long last_date_on_station;
	public int confidence;
	public float[] amplitude = new float[0];
	public float[] epoch = new float[0];

	// Subordinate stations
	public int min_time_add;
	public float min_level_add;
	public float min_level_multiply;
	public int max_time_add;
	public float max_level_add;
	public float max_level_multiply;
	public int flood_begins;
	public int ebb_begins;
}
