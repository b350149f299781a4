/*
 * Names and CREATE TABLE statements for the station database. In each table, "id integer primary
 * key" makes id the SQLite rowid, filled in automatically because the inserts leave it out.
 * tide_station_header, tide_record and constituents share st_key, the 1-based queue position
 * written by dbStation. station_ref holds the one station ref written per save.
 */
package com.EVTARO.android.Tide;

/**
 * Holds only constants; a class that creates the database would run these statements.
 */
public class dbTables {
    // Define the tables

    public static final String tblNameTideStationHeader = "tide_station_header";
    public static final String tblNameTideRecord        = "tide_record";
    public static final String tblNameTags      	    = "tags";
    public static final String tblNameStationRef      	= "station_ref";
    public static final String tblNameConstituents      = "constituents";

    /**
     * One row per queued record, joined to tide_record through st_key.
     */
    public static String tblTideStationHeader
            = "CREATE TABLE " + tblNameTideStationHeader+ " ("
            + "id integer primary key, "
            + "st_key integer, "
            + "record_number integer, "
            + "record_size integer, "
            + "record_type integer, "
            + "latitude real, "
            + "longitude real, "
            + "reference_station integer, "
            + "tzfile integer, "
            + "name text)";

    /**
     * amplitude and epoch are blobs of 4-byte big-endian floats, decoded with arrayToFloatA.
     */
    public static String tblTideRecord
            ="CREATE TABLE " + tblNameTideRecord + " ("
            + "id integer primary key, "
            + "st_key integer, "
            + "country integer, "
            + "source text, "
            + "restriction integer, "
            + "comments text, "
            + "notes text, "
            + "legalese integer, "
            + "station_id_context text, "
            + "station_id text, "
            + "date_imported integer, "
            + "xfields text, "
            + "direction_units integer, "
            + "min_direction integer, "
            + "max_direction integer, "
            + "level_units integer, "
            + "datum_offset real, "
            + "datum integer, "
            + "zone_offset integer, "
            + "expiration_date integer, "
            + "months_on_station integer, "
            + "last_date_on_station integer, "
            + "confidence integer, "
            + "min_time_add integer, "
            + "min_level_add real, "
            + "min_level_multiply real, "
            + "max_time_add integer, "
            + "max_level_add real, "
            + "max_level_multiply real, "
            + "flood_begins integer, "
            + "ebb_begins integer, "
            + "amplitude blob, "
            + "epoch blob)";

    /**
     * st_key is declared here, but writeStationRef never fills it; name must not be null, or the
     * insert is rejected.
     */
    public static String tblStationRef
        = "CREATE TABLE " + tblNameStationRef + " ("
            + "id integer primary key, "
            + "st_key integer, "
            + "recordNumber integer, "
            + "name text not null, "
            + "latitude real, "
            + "longitude real, "
            + "timezone text, "
            + "isReferenceStation integer, "
            + "isCurrent integer)";

    /**
     * One row per constituent; args holds 8-byte doubles and nods holds 4-byte floats.
     */
    public static String tblConstituents
        = "CREATE TABLE " + tblNameConstituents + " ("	// constituents
            + "id integer primary key, "
            + "st_key integer, "
            + "speed real, "
            + "ampl_value real, "
            + "ampl_unit integer, "
            + "phase real, "
            + "firstValidYear integer, "
            + "lastValidYear integer, "
            + "args blob, "
            + "nods blob)";

    /**
     * Key and value text pairs, both required; not touched when a station is saved.
     */
    public static String tblTags
            = "CREATE TABLE " + tblNameTags + " ("	// tags
            + "id integer PRIMARY KEY, "
            + "_key text not null, "
            +"value text not null)";

}
