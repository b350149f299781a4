/*
 * Reads a tide constants database through TCD and turns its records into Station objects with
 * metadata and harmonic constituent sets. open must run first: it creates the TCD reader that
 * every other method uses, and tcd is null until then. getNextStationRef walks the records to
 * build light StationRef values. getStation reads a full record, fills a metadata list through
 * buildMetadata and a constituent set through getConstituents, and for a subordinate station also
 * reads its reference station's record and offsets. The DB variants take their records from the
 * dbStation singleton under keys 1 and 2, but still use tcd for the header, speeds, equilibriums,
 * node factors, legalese and time zones.
 */
package com.EVTARO.android.Tide;

import android.content.Context;
import android.os.Handler;

import com.EVTARO.android.libtcd.DB_HEADER_PUBLIC;
import com.EVTARO.android.libtcd.TCD;
import com.EVTARO.android.libtcd.TIDE_RECORD;
import com.EVTARO.android.libtcd.TIDE_STATION_HEADER;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class HarmonicsFile {
	private RandomAccessFile _file;
	private TCD tcd;
	private String _versionString;
	private boolean haveInstance = false;
	/**
	 * Set true only at the end of open, after the database is opened and its header read.
	 */
	public boolean isOpened = false;

	public HarmonicsFile(RandomAccessFile file) {
		_file = file;

		assert(haveInstance == false);
	  	haveInstance = true;
	}

	/**
	 * Creates a fresh TCD on each call, handing it the progress handler, and opens the stored
	 * file. It then builds the version text as a leading space, the header's last_modified, " / "
	 * and its version, so values A and B give " A / B".
	 */
	public void open(Handler progressHandler) {
		tcd = new TCD(progressHandler);

		tcd.open_tide_db(_file);

		DB_HEADER_PUBLIC db = tcd.get_tide_db_header();

		_versionString = "";
		_versionString += ' ';
		_versionString += db.last_modified;
		_versionString += " / ";
		_versionString += db.version;

		isOpened = true;
	}

	/**
	 * Returns null if open has not run yet.
	 */
	public String versionString() { return _versionString; }

	/**
	 * Reads the header again on each call instead of caching the count.
	 */
	public int getRecordCount() { return tcd.get_tide_db_header().number_of_records.value; }

	/**
	 * Returns null once TCD reports -1, which ends the walk; otherwise the record number becomes
	 * the ref's recordNumber.
	 */
	public StationRef getNextStationRef() {
		TIDE_STATION_HEADER rec = new TIDE_STATION_HEADER();
		long i = tcd.get_next_partial_tide_record(rec);

		StationRef ref;
		if (i == -1L)
			ref = null;
		else {
			assert i >= 0;

			String name = rec.name;

			// A name counts as a current only if " Current" is its exact suffix: "Foo Current" has
			// length 11 and the match is at 3 = 11 - 8, while "Current" alone has length 7 and
			// fails the length check.
			boolean isCurrent = false;
			final int l = name.length();
			final int rs = name.lastIndexOf(" Current");
			if (l >= 8 && rs == (l - 8))
				isCurrent = true;

			// A position of exactly 0,0 is taken as unknown and yields the no-argument
			// Coordinates.
			ref = new StationRef(
				i
			,	name
			,	rec.latitude == 0. && rec.longitude == 0.
					? new Coordinates()
					: new Coordinates(rec.latitude, rec.longitude)
			,	tcd.get_tzfile(rec.tzfile)
			,	rec.record_type == TCD.TIDE_RECORD_TYPE.REFERENCE_STATION.value()
			,	isCurrent
			);
		}

		return ref;
	}

	/**
	 * Each line of the form "name:value" starts a field, and a line that starts with a space adds
	 * a newline and itself to the open field. For ["Foo: a", " b", "Bar:c"] the result is Foo="
	 * a\n b" and Bar="c"; the value keeps any text after the colon, including a leading space.
	 */
	public void parse_xfields(MetaFieldVector metadata, List<String> xfields) {
		String fieldName = "";
		String fieldValue = "";
		String linebuf;
		for (final Iterator<String> itr = xfields.iterator(); itr.hasNext(); ) {
			linebuf = itr.next();

			// Empty lines are skipped without closing the field that is open.
			if (linebuf.length() <= 0)
				continue;
			if (linebuf.charAt(0) == ' ') {
				// Continuation line of the previous field
				if (fieldName.length() > 0) {
					fieldValue += '\n';
					fieldValue += linebuf;
				}
			}
			else {
				// Any non-continuation line closes the open field first, so a following line with
				// no usable colon leaves fieldName empty and its continuation lines are dropped.
				if (fieldName.length() > 0) {
					metadata.add(new MetaField(fieldName, fieldValue));
					fieldName = "";
					fieldValue = "";
				}

				int i = linebuf.indexOf(":");
				// A colon at index 0 is rejected as well, so a field name is never empty.
				if (i > 0) {
					fieldName = linebuf.substring(0, i);
					fieldValue = linebuf.substring(i + 1);
				}
				// Else invalid xfield.
			}
		}

		// Stores the last field, which no following line has closed.
		if (fieldName.length() > 0)
			metadata.add(new MetaField(fieldName, fieldValue));
	}

	/**
	 * Parses the record's level unit name and flattens it; both the level adds and the datum use
	 * the flattened form.
	 */
	public Units.PredictionUnits levelAddUnits(TIDE_RECORD rec) {
		Units.PredictionUnits lu = Units.PredictionUnits.parse(tcd.get_level_units(rec.level_units));
		lu = Units.PredictionUnits.flatten(lu);
		return lu;
	}

	/**
	 * Appends the subordinate offsets in a fixed order, writing "NULL" where a value marks "no
	 * offset": zero time or level adds, and multipliers that are not above zero (NaN included).
	 */
	public void appendOffsetsMetadata(MetaFieldVector metadata, TIDE_RECORD rec) {
		Units.PredictionUnits lu = levelAddUnits(rec);

		String s;

		metadata.add(new MetaField("Min time add", rec.min_time_add != 0L ? TCD.ret_time_neat(rec.min_time_add) : "NULL"));

		// "%+2.2f" always shows the sign and two decimals, so 1.5 prints as "+1.50" followed by
		// the unit's short name.
		s = String.format("%+2.2f %s", rec.min_level_add, Units.PredictionUnits.shortName(lu));
		metadata.add(new MetaField("Min level add", rec.min_level_add == 0.0f ? "NULL" : s));

		s = String.format("%.3f", rec.min_level_multiply);
		metadata.add(new MetaField("Min level mult", !(rec.min_level_multiply > 0.0f) ? "NULL" : s));

		metadata.add(new MetaField("Max time add", rec.max_time_add != 0L ? TCD.ret_time_neat(rec.max_time_add) : "NULL"));

		s = String.format("%+2.2f %s", rec.max_level_add, Units.PredictionUnits.shortName(lu));
		metadata.add(new MetaField("Max level add", rec.max_level_add == 0.0f ? "NULL" : s));

		s = String.format("%.3f", rec.max_level_multiply);
		metadata.add(new MetaField("Max level mult", !(rec.max_level_multiply > 0.0f) ? "NULL" : s));

		// Flood and ebb start times are listed only when the flattened level units are current
		// units.
		if (Units.PredictionUnits.isCurrent(lu)) {
			// 2560 marks a null time
			metadata.add(new MetaField("Flood begins", rec.flood_begins == 2560 ? "NULL" : TCD.ret_time_neat(rec.flood_begins)));
			metadata.add(new MetaField("Ebb begins", rec.ebb_begins == 2560 ? "NULL" : TCD.ret_time_neat(rec.ebb_begins)));
		}
	}

	/**
	 * Fills metadata in a fixed display order. For a subordinate station refStationNativeUnits
	 * belongs to the reference station, so the type label and the datum rule follow the reference
	 * station's units.
	 */
	public void buildMetadata(
		StationRef sr
	,	/*out*/MetaFieldVector metadata
	,	TIDE_RECORD rec
	,	Units.PredictionUnits refStationNativeUnits
	,	CurrentBearing minCurrentBearing
	,	CurrentBearing maxCurrentBearing
	) {
		metadata.add(new MetaField("Name", sr.name));

		// A legalese index of 0 means the station has none.
		if (rec.legalese != 0)
			metadata.add(new MetaField("Legalese", tcd.get_legalese(rec.legalese)));

		if (rec.station_id_context.length() > 0)
			metadata.add(new MetaField("Station ID context", rec.station_id_context));
		if (rec.station_id.length() > 0)
			metadata.add(new MetaField("Station ID", rec.station_id));

		if (rec.date_imported > 0L)
			metadata.add(new MetaField("Date imported", tcd.ret_date(rec.date_imported)));

		String tmpbuf;

		tmpbuf = sr.coordinates.print(Pad.noPadding);
		metadata.add(new MetaField("Coordinates", tmpbuf));
		metadata.add(new MetaField("Country", tcd.get_country(rec.country)));
		metadata.add(new MetaField("Time zone", sr.timezone));

		metadata.add(new MetaField("Native units", Units.PredictionUnits.longName(refStationNativeUnits)));

		if (!maxCurrentBearing.isNull()) {
			tmpbuf = maxCurrentBearing.print();
			metadata.add(new MetaField("Flood direction", tmpbuf));
		}
		if (!minCurrentBearing.isNull()) {
			tmpbuf = minCurrentBearing.print();
			metadata.add(new MetaField("Ebb direction", tmpbuf));
		}

		if (rec.source.length() > 0)
			metadata.add(new MetaField("Source", rec.source));
		metadata.add(new MetaField("Restriction", tcd.get_restriction(rec.restriction)));
		if (rec.comments.length() > 0)
			metadata.add(new MetaField("Comments", rec.comments));
		if (rec.notes.length() > 0)
			metadata.add(new MetaField("Notes", rec.notes));

		// Extra fields are parsed after the fixed ones, so they always follow Notes and come
		// before Type.
		parse_xfields(metadata, xfieldsToList(rec.xfields));

		// Record type 1 is a reference station and 2 a subordinate one; the meridian, datum, dates
		// and confidence are listed only for reference stations.
		switch (rec.header.record_type) {
		case 1/*Reference station*/:
			metadata.add(new MetaField("Type",
				Units.PredictionUnits.isCurrent(refStationNativeUnits)
				?	(Units.PredictionUnits.isHydraulicCurrent(refStationNativeUnits)
					?	"Reference station, hydraulic current"
					:	"Reference station, current"
					)
				:	"Reference station, tide"
				));
			metadata.add(new MetaField("Meridian", TCD.ret_time_neat(rec.zone_offset)));
			// The datum is skipped for current stations.
			if (!Units.PredictionUnits.isCurrent(refStationNativeUnits))
				metadata.add(new MetaField("Datum", tcd.get_datum(rec.datum)));
			if (rec.months_on_station > 0L)
				metadata.add(new MetaField("Months on station", String.valueOf(rec.months_on_station)));
			if (rec.last_date_on_station > 0L)
				metadata.add(new MetaField("Last date on station", tcd.ret_date(rec.last_date_on_station)));
			if (rec.expiration_date > 0L)
				metadata.add(new MetaField("Expiration", tcd.ret_date(rec.expiration_date)));
			metadata.add(new MetaField("Confidence", String.valueOf(rec.confidence)));
			break;

		case 2/*Subordinate station*/:
			metadata.add(new MetaField("Type",
				Units.PredictionUnits.isCurrent(refStationNativeUnits)
				?	(Units.PredictionUnits.isHydraulicCurrent(refStationNativeUnits)
					?	"Subordinate station, hydraulic current"
					:	"Subordinate station, current"
					)
				:	"Subordinate station, tide"
				));
			// The reference station's name is looked up in the database by its record number.
			metadata.add(new MetaField("Reference", tcd.get_station(rec.header.reference_station)));

			appendOffsetsMetadata(metadata, rec);
			break;
		default:
			assert false;
			break;
		}
	}

	/**
	 * Builds the same list in the same order as buildMetadata; the only difference is that a
	 * subordinate station's Reference entry is the refStName passed in and is not looked up
	 * through tcd.
	 */
	public void buildMetadataDB(
			StationRef sr
	,	/*out*/MetaFieldVector metadata
	,	TIDE_RECORD rec
	,	Units.PredictionUnits refStationNativeUnits
	,	CurrentBearing minCurrentBearing
	,	CurrentBearing maxCurrentBearing
	,	String refStName
	) {
		metadata.add(new MetaField("Name", sr.name));

		if (rec.legalese != 0)
			metadata.add(new MetaField("Legalese", tcd.get_legalese(rec.legalese)));

		if (rec.station_id_context.length() > 0)
			metadata.add(new MetaField("Station ID context", rec.station_id_context));
		if (rec.station_id.length() > 0)
			metadata.add(new MetaField("Station ID", rec.station_id));

		if (rec.date_imported > 0L)
			metadata.add(new MetaField("Date imported", tcd.ret_date(rec.date_imported)));

		String tmpbuf;

		tmpbuf = sr.coordinates.print(Pad.noPadding);
		metadata.add(new MetaField("Coordinates", tmpbuf));
		metadata.add(new MetaField("Country", tcd.get_country(rec.country)));
		metadata.add(new MetaField("Time zone", sr.timezone));

		metadata.add(new MetaField("Native units", Units.PredictionUnits.longName(refStationNativeUnits)));

		if (!maxCurrentBearing.isNull()) {
			tmpbuf = maxCurrentBearing.print();
			metadata.add(new MetaField("Flood direction", tmpbuf));
		}
		if (!minCurrentBearing.isNull()) {
			tmpbuf = minCurrentBearing.print();
			metadata.add(new MetaField("Ebb direction", tmpbuf));
		}

		if (rec.source.length() > 0)
			metadata.add(new MetaField("Source", rec.source));
		metadata.add(new MetaField("Restriction", tcd.get_restriction(rec.restriction)));
		if (rec.comments.length() > 0)
			metadata.add(new MetaField("Comments", rec.comments));
		if (rec.notes.length() > 0)
			metadata.add(new MetaField("Notes", rec.notes));

		parse_xfields(metadata, xfieldsToList(rec.xfields));

		switch (rec.header.record_type) {
		case 1/*Reference station*/:
			metadata.add(new MetaField("Type",
				Units.PredictionUnits.isCurrent(refStationNativeUnits)
				?	(Units.PredictionUnits.isHydraulicCurrent(refStationNativeUnits)
					?	"Reference station, hydraulic current"
					:	"Reference station, current"
					)
				:	"Reference station, tide"
				));
			metadata.add(new MetaField("Meridian", TCD.ret_time_neat(rec.zone_offset)));
			if (!Units.PredictionUnits.isCurrent(refStationNativeUnits))
				metadata.add(new MetaField("Datum", tcd.get_datum(rec.datum)));
			if (rec.months_on_station > 0L)
				metadata.add(new MetaField("Months on station", String.valueOf(rec.months_on_station)));
			if (rec.last_date_on_station > 0L)
				metadata.add(new MetaField("Last date on station", tcd.ret_date(rec.last_date_on_station)));
			if (rec.expiration_date > 0L)
				metadata.add(new MetaField("Expiration", tcd.ret_date(rec.expiration_date)));
			metadata.add(new MetaField("Confidence", String.valueOf(rec.confidence)));
			break;

		case 2/*Subordinate station*/:
			metadata.add(new MetaField("Type",
				Units.PredictionUnits.isCurrent(refStationNativeUnits)
				?	(Units.PredictionUnits.isHydraulicCurrent(refStationNativeUnits)
					?	"Subordinate station, hydraulic current"
					:	"Subordinate station, current"
					)
				:	"Subordinate station, tide"
				));
			metadata.add(new MetaField("Reference", refStName));

			appendOffsetsMetadata(metadata, rec);
			break;
		default:
			assert false;
			break;
		}
	}

	/**
	 * split treats the platform line separator as a regular expression, and Arrays.asList returns
	 * a fixed-size list. An empty xfields string splits into one empty element, which
	 * parse_xfields skips.
	 */
	private List<String> xfieldsToList(String xfields) {
		return Arrays.asList(xfields.split(System.getProperty("line.separator")));
	}

	/**
	 * Builds the reference station's constituent set, keeping only the constituents with a
	 * positive amplitude. The loop runs over the header's constituent count, so rec.amplitude and
	 * rec.epoch must hold at least that many entries.
	 */
	public ConstituentSet getConstituents(TIDE_RECORD rec, SimpleOffsets adjustments) {
		assert rec.header.record_type == TCD.TIDE_RECORD_TYPE.REFERENCE_STATION.value();

		DB_HEADER_PUBLIC db = tcd.get_tide_db_header();

		Units.PredictionUnits amp_units = Units.PredictionUnits.parse(tcd.get_level_units(rec.level_units));

		Vector<Constituent> constituents = new Vector<Constituent>();

		for (int i = 0; i < db.constituents.value; ++i) {
			if (rec.amplitude[i] > 0.0)
				constituents.add(new Constituent(
					tcd.get_speed(i)
				,	db.start_year.value
				,	db.number_of_years.value
				,	tcd.get_equilibriums(i)
				,	tcd.get_node_factors(i)
				,	new Amplitude(amp_units, rec.amplitude[i])
				,	rec.epoch[i]
				));
		}

		assert !constituents.isEmpty();

		// Stores the kept constituents in the dbStation singleton, so each call replaces what it
		// held before.
		dbStation.getInstance(Global.getContext()).setConstituents(constituents);

		// The datum uses the flattened units, while the amplitudes keep the units as parsed.
		PredictionValue datum = new PredictionValue(Units.PredictionUnits.flatten(amp_units), rec.datum_offset);

		// Subtract the station's meridian from the time offset
		adjustments = new SimpleOffsets(
			adjustments.timeAdd()
				- Interval.fromMeridian(TCD.ret_time_neat(rec.zone_offset))
		,	adjustments.levelAdd()
		,	adjustments.levelMultiply()
		);

		// The returned adjustments carry the caller's level add and multiplier unchanged; only the
		// time add is shifted.
		return new ConstituentSet(constituents, datum, adjustments);
	}

	public void getTideRecord(long recordNumber, /*out*/TIDE_RECORD rec) {
		// TCD takes an int record number, so the long is narrowed here.
		tcd.read_tide_record((int)recordNumber, rec);
	}

	/**
	 * Reads the station's record and builds either a Station or a SubordinateStation. A
	 * subordinate station takes its constituents from the reference station and its offsets from
	 * its own record.
	 */
	public Station getStation(StationRef stationRef) {
		Station s = null;

		TIDE_RECORD rec = new TIDE_RECORD();
		getTideRecord(stationRef.recordNumber, rec);

		// The record goes into the dbStation singleton; for a subordinate station the reference
		// record is stored after it.
		dbStation.getInstance(Global.getContext()).setTideRecord(rec);

		String note = "";
		if (rec.notes.length() > 0)
			note = rec.notes;

		// Only the exact text "degrees true" marks true bearings.
		final boolean isDegreesTrue = tcd.get_dir_units(rec.direction_units).equals("degrees true");

		CurrentBearing minCurrentBearing;
		// A direction outside 0 to 359 gives a null bearing, which buildMetadata leaves out of the
		// list.
		if (rec.min_direction >= 0 && rec.min_direction < 360)
			minCurrentBearing = new CurrentBearing(rec.min_direction, isDegreesTrue);
		else
			minCurrentBearing = new CurrentBearing();

		CurrentBearing maxCurrentBearing;
		if (rec.max_direction >= 0 && rec.max_direction < 360)
			maxCurrentBearing = new CurrentBearing(rec.max_direction, isDegreesTrue);
		else
			maxCurrentBearing = new CurrentBearing();

		String name = new String(rec.header.name);

		// Any legalese is appended to the display name as well as listed in the metadata.
		if (rec.legalese != 0) {
			name += " - ";
			name += tcd.get_legalese(rec.legalese);
		}

		MetaFieldVector metadata = new MetaFieldVector();

		switch (rec.header.record_type) {
		case 1/*Reference station*/:
			buildMetadata(
				stationRef
			,	metadata
			,	rec
			,	Units.PredictionUnits.parse(tcd.get_level_units(rec.level_units))
			,	minCurrentBearing
			,	maxCurrentBearing
			);

			// A reference station gets zero time and level adds and a level multiplier of 0.0.
			s = new Station(
				name
			,	stationRef
			,	getConstituents(rec, new SimpleOffsets(0L
					,	new PredictionValue(Units.PredictionUnits.parse(tcd.get_level_units(rec.level_units)), 0.0)
					,	0.0
					)
				)
			,	note
			,	minCurrentBearing
			,	maxCurrentBearing
			,	metadata
			);
			break;

		case 2/*Subordinate station*/:
			TIDE_RECORD referenceStationRec = new TIDE_RECORD();

			assert rec.header.reference_station >= 0;

			getTideRecord(rec.header.reference_station, referenceStationRec);

			dbStation.getInstance(Global.getContext()).setTideRecord(referenceStationRec);

			Units.PredictionUnits refStationNativeUnits = Units.PredictionUnits.parse(tcd.get_level_units(referenceStationRec.level_units));

			// The subordinate station uses the reference station's time zone, and this assignment
			// changes the StationRef the caller passed in.
			stationRef.timezone = tcd.get_tzfile(referenceStationRec.header.tzfile);

			buildMetadata(
				stationRef
			,	metadata
			,	rec
			,	refStationNativeUnits
			,	minCurrentBearing
			,	maxCurrentBearing
			);

			// Stay null unless the record holds a flood or ebb time other than 2560.
			long tempFloodBegins = Interval.makeNull();
			long tempEbbBegins = Interval.makeNull();
			if (rec.flood_begins != 2560)
				tempFloodBegins = Interval.fromMeridian(TCD.ret_time_neat(rec.flood_begins));
			if (rec.ebb_begins != 2560)
				tempEbbBegins = Interval.fromMeridian(TCD.ret_time_neat(rec.ebb_begins));

			Units.PredictionUnits lu = levelAddUnits(rec);

			// The max offsets are passed first and the min offsets second.
			HairyOffsets ho = new HairyOffsets(
				new SimpleOffsets(
					Interval.fromMeridian(TCD.ret_time_neat(rec.max_time_add))
				,	new PredictionValue(lu, rec.max_level_add)
				,	rec.max_level_multiply
				)
			,	new SimpleOffsets(
					Interval.fromMeridian(TCD.ret_time_neat(rec.min_time_add))
				,	new PredictionValue(lu, rec.min_level_add)
				,	rec.min_level_multiply
				)
			,	tempFloodBegins
			,	tempEbbBegins
			);

			SimpleOffsets so = new SimpleOffsets();
			// && binds tighter than ||, so a SubordinateStation is built when the reference units
			// are hydraulic current and the max multiplier is not 1, or when the offsets cannot be
			// reduced to one SimpleOffsets. If the first part is true, trySimplify is not called.
			if (Units.PredictionUnits.isHydraulicCurrent(refStationNativeUnits) && !(ho.maxLevelMultiply() == 1.0)
			||	!ho.trySimplify(so)
			) {
				s = new SubordinateStation(
					name
				,	stationRef
				,	getConstituents(referenceStationRec, new SimpleOffsets())
				,	note
				,	minCurrentBearing
				,	maxCurrentBearing
				,	metadata
				,	ho
				);
			} else {
				// so holds the simplified offsets that trySimplify filled in, and they become the
				// constituent set's adjustments.
				s = new Station(
					name
				,	stationRef
				,	getConstituents(referenceStationRec, so)
				,	note
				,	minCurrentBearing
				,	maxCurrentBearing
				,	metadata
				);
			}
			break;
		default:
			assert false;
			break;

		}

		PredictionValue.opGreaterThanOrEqual(s.minLevelHeuristic(), s.maxLevelHeuristic());

		return s;
	}	

	/**
	 * Builds a station the same way as getStation, but reads the station's record under key 1 and
	 * its reference record under key 2 from dbStation. It returns null if either read throws
	 * IOException.
	 */
	public Station getStationDB(Context context) {

		dbStation dbs = dbStation.getInstance(context);
		StationRef stationRef = dbs.getStationRef();

		Station s = null;

		TIDE_RECORD rec = new TIDE_RECORD();

		try {
			dbs.getTideRecord(1, rec);
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}


		String note = "";
		if (rec.notes.length() > 0)
			note = rec.notes;

		// Indexes TCD's static unit tables directly with the record's unit numbers instead of
		// calling the tcd getters.
		final boolean isDegreesTrue = TCD.dir_unit[rec.direction_units].equals("degrees true");

		CurrentBearing minCurrentBearing;
		if (rec.min_direction >= 0 && rec.min_direction < 360)
			minCurrentBearing = new CurrentBearing(rec.min_direction, isDegreesTrue);
		else
			minCurrentBearing = new CurrentBearing();

		CurrentBearing maxCurrentBearing;
		if (rec.max_direction >= 0 && rec.max_direction < 360)
			maxCurrentBearing = new CurrentBearing(rec.max_direction, isDegreesTrue);
		else
			maxCurrentBearing = new CurrentBearing();

		String name = new String(rec.header.name);

		if (rec.legalese != 0) {
			name += " - ";
			// The legalese text still comes from the open TCD reader, so open must have run.
			name += tcd.get_legalese(rec.legalese);
		}

		MetaFieldVector metadata = new MetaFieldVector();

		switch (rec.header.record_type) {
		case 1/*Reference station*/:
			buildMetadataDB(
				stationRef
			,	metadata
			,	rec
			,	Units.PredictionUnits.parse(TCD.level_unit[rec.level_units])
			,	minCurrentBearing
			,	maxCurrentBearing
			,	""
			);

			s = new Station(
				name
			,	stationRef
			,	getConstituentsDB(rec, new SimpleOffsets(0L
					,	new PredictionValue(Units.PredictionUnits.parse(TCD.level_unit[rec.level_units]), 0.0)
					,	0.0
					)
				, 1)
			,	note
			,	minCurrentBearing
			,	maxCurrentBearing
			,	metadata
			);
			break;

		case 2/*Subordinate station*/:
			TIDE_RECORD referenceStationRec = new TIDE_RECORD();

			assert rec.header.reference_station >= 0;

			try {
				dbs.getTideRecord(2, referenceStationRec);
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}

			Units.PredictionUnits refStationNativeUnits = Units.PredictionUnits.parse(TCD.level_unit[referenceStationRec.level_units]);

			// The time zone is still looked up through tcd, and it changes the StationRef held by
			// dbStation.
			stationRef.timezone = tcd.get_tzfile(referenceStationRec.header.tzfile);

			buildMetadataDB(
				stationRef
			,	metadata
			,	rec
			,	refStationNativeUnits
			,	minCurrentBearing
			,	maxCurrentBearing
			,	referenceStationRec.header.name
			);

			long tempFloodBegins = Interval.makeNull();
			long tempEbbBegins = Interval.makeNull();
			if (rec.flood_begins != 2560)
				tempFloodBegins = Interval.fromMeridian(TCD.ret_time_neat(rec.flood_begins));
			if (rec.ebb_begins != 2560)
				tempEbbBegins = Interval.fromMeridian(TCD.ret_time_neat(rec.ebb_begins));

			Units.PredictionUnits lu = levelAddUnits(rec);

			HairyOffsets ho = new HairyOffsets(
				new SimpleOffsets(
					Interval.fromMeridian(TCD.ret_time_neat(rec.max_time_add))
				,	new PredictionValue(lu, rec.max_level_add)
				,	rec.max_level_multiply
				)
			,	new SimpleOffsets(
					Interval.fromMeridian(TCD.ret_time_neat(rec.min_time_add))
				,	new PredictionValue(lu, rec.min_level_add)
				,	rec.min_level_multiply
				)
			,	tempFloodBegins
			,	tempEbbBegins
			);

			SimpleOffsets so = new SimpleOffsets();
			if (Units.PredictionUnits.isHydraulicCurrent(refStationNativeUnits) && !(ho.maxLevelMultiply() == 1.0)
			||	!ho.trySimplify(so)
			) {
				s = new SubordinateStation(
					name
				,	stationRef
				,	getConstituentsDB(referenceStationRec, new SimpleOffsets(), 2)
				,	note
				,	minCurrentBearing
				,	maxCurrentBearing
				,	metadata
				,	ho
				);
			} else {
				s = new Station(
					name
				,	stationRef
				,	getConstituentsDB(referenceStationRec, so, 2)
				,	note
				,	minCurrentBearing
				,	maxCurrentBearing
				,	metadata
				);
			}
			break;
		default:
			assert false;
			break;

		}

		PredictionValue.opGreaterThanOrEqual(s.minLevelHeuristic(), s.maxLevelHeuristic());

		return s;
	}

	/**
	 * Works like getConstituents, but parses the amplitude units from the static level_unit table
	 * and does not store the constituents in dbStation. The speeds, equilibriums, node factors and
	 * header still come from the open TCD reader.
	 */
	public ConstituentSet getConstituentsDB(TIDE_RECORD rec, SimpleOffsets adjustments, int st_key) {
		assert rec.header.record_type == TCD.TIDE_RECORD_TYPE.REFERENCE_STATION.value();

		DB_HEADER_PUBLIC db = tcd.get_tide_db_header();

		Units.PredictionUnits amp_units = Units.PredictionUnits.parse(TCD.level_unit[rec.level_units]);

		Vector<Constituent> constituents = new Vector<Constituent>();

		for (int i = 0; i < db.constituents.value; ++i) {
			if (rec.amplitude[i] > 0.0)
				constituents.add(new Constituent(
					tcd.get_speed(i)
				,	db.start_year.value
				,	db.number_of_years.value
				,	tcd.get_equilibriums(i)
				,	tcd.get_node_factors(i)
				,	new Amplitude(amp_units, rec.amplitude[i])
				,	rec.epoch[i]
				));
		}

		assert !constituents.isEmpty();

		PredictionValue datum = new PredictionValue(Units.PredictionUnits.flatten(amp_units), rec.datum_offset);

		// Subtract the station's meridian from the time offset
		adjustments = new SimpleOffsets(
			adjustments.timeAdd()
				- Interval.fromMeridian(TCD.ret_time_neat(rec.zone_offset))
		,	adjustments.levelAdd()
		,	adjustments.levelMultiply()
		);

		return new ConstituentSet(constituents, datum, adjustments);
	}

}
