/*
 * Reads a bit-packed harmonics database. open_tide_db parses the ASCII header into a name-to-value
 * map, checks the revision and the CRC, then reads the unit and name tables, the constituent
 * speeds and the yearly equilibrium and node-factor tables, and finally walks every station record
 * to keep its partial header and byte offset. Every later decode looks up field widths and scales
 * through key(), so the map from the last parse is shared by all readers.
 * get_next_partial_tide_record steps a cursor over the stored headers, and read_tide_record seeks
 * to a stored offset and decodes the whole record, so both rely on a successful open. Bits is the
 * single reader of the packed fields, most significant bit first.
 */
package com.EVTARO.android.libtcd;

import android.os.Handler;

import com.EVTARO.android.Tide.Global;
import com.EVTARO.android.Tide.ThreadSync;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Reads a TCD version 2 harmonics file. Every field width, scale and offset comes from the
 * file's ASCII header. Opening reads the header, the tables, the constituent data and the
 * partial header of every station record; full records are decoded on demand.
 */
public class TCD {
	/**
	 * The values match the record_type field of a partial header, which read_tide_record compares
	 * against value() to choose which fields follow.
	 */
	public enum TIDE_RECORD_TYPE {
		REFERENCE_STATION(1), SUBORDINATE_STATION(2);

		private final int value;

		TIDE_RECORD_TYPE(int value) {
			this.value = value;
		}

		public int value() { return value; }
	}

	/**
	 * The built-in unit names, indexed by a record's level_units and direction_units.
	 */
	public static final String[] level_unit = { "Unknown", "feet", "meters", "knots", "knots^2" };
	public static final String[] dir_unit = { "Unknown", "degrees true", "degrees" };

	/**
	 * Progress goes out every 100 records and again at the last one; 250 records send 100, 200 and
	 * 250.
	 */
	private static final int PROGRESS_STEP = 100;

	private Handler progressHandler;
	private RandomAccessFile file;
	/**
	 * open_tide_db replaces the whole object and get_tide_db_header reads it without locking, so
	 * volatile lets other threads see the new header as soon as it is assigned.
	 */
	private volatile DB_HEADER_PUBLIC db = new DB_HEADER_PUBLIC();
	/**
	 * Holds the header values as text; key() parses them on each use, so the map must be filled
	 * before any record is decoded.
	 */
	private Map<String, String> keys;

	private String[] levelUnits = new String[0];
	private String[] dirUnits = new String[0];
	private String[] restrictions = new String[0];
	private String[] tzfiles = new String[0];
	private String[] countries = new String[0];
	private String[] datums = new String[0];
	private String[] legaleses = new String[0];

	/**
	 * Indexed by constituent number, in file order.
	 */
	private double[] speeds = new double[0];
	/**
	 * Rows by constituent, columns by year counted from START YEAR.
	 */
	private float[][] equilibriums = new float[0][];
	private float[][] nodeFactors = new float[0][];

	private TIDE_STATION_HEADER[] headers = new TIDE_STATION_HEADER[0];
	/**
	 * offsets[i] is the byte position of record i, paired with headers[i].
	 */
	private long[] offsets = new long[0];
	/**
	 * Starts at -1 so that the first call to get_next_partial_tide_record yields record 0.
	 */
	private int currentIndex = -1;

	public TCD(Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	/**
	 * Returns false, leaving no records, when the file cannot be read, its header CRC does not
	 * match or its MAJOR REV is not 2. The header and tables are available from the 400 message
	 * on; the station headers once this returns.
	 */
	public synchronized boolean open_tide_db(RandomAccessFile raf) {
		file = raf;
		try {
			// Keys are parsed from at most the first 16384 bytes, or the whole file when it is
			// shorter.
			int chunk = (int)Math.min(raf.length(), 16384L);
			byte[] b = new byte[chunk];
			raf.seek(0L);
			raf.readFully(b);
			// ISO-8859-1 turns each byte into exactly one char, so every byte of the header is
			// kept.
			keys = parseHeader(new String(b, "ISO-8859-1"));

			// key() throws NumberFormatException for a missing or non-numeric value, which the
			// catch below turns into false.
			final int headerSize = key("HEADER SIZE");
			if (key("MAJOR REV") != 2)
				return false;
			// The CRC32 follows the header as a 32-bit field, and this read leaves the file
			// pointer at the first table.
			b = new byte[headerSize + 4];
			raf.seek(0L);
			raf.readFully(b);
			CRC32 crc = new CRC32();
			crc.update(b, 0, headerSize);
			if (crc.getValue() != (new Bits(b, headerSize * 8L).u(32)))
				return false;

			final int records = key("NUMBER OF RECORDS");
			final int C = key("CONSTITUENTS");
			final int Y = key("NUMBER OF YEARS");

			// Tables and constituent data lie between the header and the first record.
			final int levelTypes = key("LEVEL UNIT TYPES"), levelSize = key("LEVEL UNIT SIZE");
			final int dirTypes = key("DIRECTION UNIT TYPES"), dirSize = key("DIRECTION UNIT SIZE");
			// A name table has one slot for each value its index field can hold; RESTRICTION BITS
			// of 4 gives 16 slots.
			final int restrictionSlots = 1 << key("RESTRICTION BITS"), restrictionSize = key("RESTRICTION SIZE");
			final int tzfileSlots = 1 << key("TZFILE BITS"), tzfileSize = key("TZFILE SIZE");
			final int countrySlots = 1 << key("COUNTRY BITS"), countrySize = key("COUNTRY SIZE");
			final int datumSlots = 1 << key("DATUM BITS"), datumSize = key("DATUM SIZE");
			final int legaleseSlots = 1 << key("LEGALESE BITS"), legaleseSize = key("LEGALESE SIZE");
			// Fields are packed without padding, so only the total is rounded up: 3 constituents
			// of 31 bits are 93 bits, which take 12 bytes.
			final int speedBytes = (int)((C * (long)key("SPEED BITS") + 7) / 8);
			// Computed in long so that constituents times years times bits cannot overflow int.
			final int equilibriumBytes = (int)((C * (long)Y * key("EQUILIBRIUM BITS") + 7) / 8);
			final int nodeBytes = (int)((C * (long)Y * key("NODE BITS") + 7) / 8);

			int pos = 0;
			b = new byte[levelTypes * levelSize + dirTypes * dirSize
				+ restrictionSlots * restrictionSize + tzfileSlots * tzfileSize + countrySlots * countrySize
				+ datumSlots * datumSize + legaleseSlots * legaleseSize + C * key("CONSTITUENT SIZE")
				+ speedBytes + equilibriumBytes + nodeBytes];
			raf.readFully(b);

			levelUnits = table(b, pos, levelTypes, levelSize, false);
			pos += levelTypes * levelSize;
			dirUnits = table(b, pos, dirTypes, dirSize, false);
			pos += dirTypes * dirSize;
			restrictions = table(b, pos, restrictionSlots, restrictionSize, true);
			pos += restrictionSlots * restrictionSize;
			tzfiles = table(b, pos, tzfileSlots, tzfileSize, true);
			pos += tzfileSlots * tzfileSize;
			countries = table(b, pos, countrySlots, countrySize, true);
			pos += countrySlots * countrySize;
			datums = table(b, pos, datumSlots, datumSize, true);
			pos += datumSlots * datumSize;
			legaleses = table(b, pos, legaleseSlots, legaleseSize, true);
			pos += legaleseSlots * legaleseSize;
			// The constituent names are skipped; only their bytes are counted.
			pos += C * key("CONSTITUENT SIZE");

			Bits bits = new Bits(b, pos * 8L);
			speeds = new double[C];
			for (int i = 0; i < C; i++)
				speeds[i] = bits.offsetReal("SPEED");
			pos += speedBytes;

			// Each yearly table starts on the byte after the rounded end of the one before it.
			equilibriums = yearTable(new Bits(b, pos * 8L), "EQUILIBRIUM", C, Y);
			pos += equilibriumBytes;

			nodeFactors = yearTable(new Bits(b, pos * 8L), "NODE", C, Y);

			DB_HEADER_PUBLIC h = new DB_HEADER_PUBLIC();
			h.version = keys.get("VERSION");
			h.last_modified = keys.get("LAST MODIFIED");
			h.number_of_records.value = records;
			h.start_year.value = key("START YEAR");
			h.number_of_years.value = Y;
			h.constituents.value = C;
			// Published before 400, so a station kept in the database can be built meanwhile.
			db = h;

			// The header is read: the handler decides when the station headers are read.
			if (progressHandler != null) {
				ThreadSync.TCDSynchro.pause();
				progressHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_HEAD_READED);
				ThreadSync.TCDSynchro.checkState();
			}

			// Stage 0: the partial header of every record. The end of this stage is marked by
			// StationIndex.load's 403.
			if (progressHandler != null)
				progressHandler.sendMessage(progressHandler.obtainMessage(Global.MSG.MSG_HARMONICS_TOTAL, records, 0));
			// Built in local arrays and assigned only after the loop, so headers and offsets keep
			// their previous contents until every record has been read.
			TIDE_STATION_HEADER[] hdrs = new TIDE_STATION_HEADER[records];
			long[] offs = new long[records];
			// The first record starts where the table read left the file pointer.
			long offset = raf.getFilePointer();
			for (int i = 0; i < records; i++) {
				offs[i] = offset;
				hdrs[i] = new TIDE_STATION_HEADER();
				readPartial(new Bits(readRecord(offset), 0L), hdrs[i]);
				hdrs[i].record_number = i;
				// record_size is the record's length in bytes, so each record begins where the
				// previous one ends.
				offset += hdrs[i].record_size;
				if (progressHandler != null && ((i + 1) % PROGRESS_STEP == 0 || i + 1 == records))
					progressHandler.sendMessage(progressHandler.obtainMessage(Global.MSG.MSG_HARMONICS_PROGRESS, i + 1, 0));
				ThreadSync.TCDSynchro.checkState();
			}

			headers = hdrs;
			offsets = offs;
			// Reset so that the cursor walks the new headers from record 0.
			currentIndex = -1;
			return true;
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public DB_HEADER_PUBLIC get_tide_db_header() { return db; }

	/**
	 * Copies the next record's partial header into rec and returns its number; 0 comes first
	 * after opening, and -1 after the last record.
	 */
	public synchronized int get_next_partial_tide_record(TIDE_STATION_HEADER rec) {
		// Once past the last record it keeps returning -1; only a new open resets the cursor.
		if (currentIndex + 1 >= headers.length)
			return -1;
		currentIndex++;
		TIDE_STATION_HEADER h = headers[currentIndex];
		// Fields are copied, so later changes to rec leave the stored header untouched.
		rec.record_number = h.record_number;
		rec.record_size = h.record_size;
		rec.record_type = h.record_type;
		rec.latitude = h.latitude;
		rec.longitude = h.longitude;
		rec.reference_station = h.reference_station;
		rec.tzfile = h.tzfile;
		rec.name = h.name;
		return currentIndex;
	}

	/**
	 * Decodes record num into rec and returns num, or -1 when num is out of range or unreadable.
	 */
	public synchronized int read_tide_record(int num, TIDE_RECORD rec) {
		if (num < 0 || num >= headers.length)
			return -1;
		try {
			// Decoding starts again at bit 0, so the partial header is read a second time and the
			// full fields follow it directly.
			Bits bits = new Bits(readRecord(offsets[num]), 0L);
			if (rec.header == null)
				rec.header = new TIDE_STATION_HEADER();
			readPartial(bits, rec.header);
			rec.header.record_number = num;

			// Fields are read strictly in file order; leaving one out would shift every field
			// after it.
			rec.country = (short)bits.u(key("COUNTRY BITS"));
			rec.source = bits.string();
			rec.restriction = (short)bits.u(key("RESTRICTION BITS"));
			rec.comments = bits.string();
			rec.notes = bits.string();
			rec.legalese = (short)bits.u(key("LEGALESE BITS"));
			rec.station_id_context = bits.string();
			rec.station_id = bits.string();
			rec.date_imported = bits.u(key("DATE BITS"));
			rec.xfields = bits.string();
			rec.direction_units = (short)bits.u(key("DIRECTION UNIT BITS"));
			rec.min_direction = (int)bits.u(key("DIRECTION BITS"));
			rec.max_direction = (int)bits.u(key("DIRECTION BITS"));
			rec.level_units = (short)bits.u(key("LEVEL UNIT BITS"));

			final int C = db.constituents.value;
			// Every type-specific field is reset first, so nothing stays behind from an earlier
			// use of the same rec.
			rec.datum_offset = 0.0f;
			rec.datum = 0;
			rec.zone_offset = 0;
			rec.expiration_date = 0L;
			rec.months_on_station = 0L;
			rec.last_date_on_station = 0L;
			rec.confidence = 0;
			rec.amplitude = new float[C];
			rec.epoch = new float[C];
			rec.min_time_add = 0;
			rec.min_level_add = 0.0f;
			rec.min_level_multiply = 0.0f;
			rec.max_time_add = 0;
			rec.max_level_add = 0.0f;
			rec.max_level_multiply = 0.0f;
			rec.flood_begins = 2560;
			rec.ebb_begins = 2560;

			if (rec.header.record_type == TIDE_RECORD_TYPE.REFERENCE_STATION.value()) {
				rec.datum_offset = (float)bits.scaledReal("DATUM OFFSET");
				rec.datum = (short)bits.u(key("DATUM BITS"));
				rec.zone_offset = bits.s(key("TIME BITS"));
				rec.expiration_date = bits.u(key("DATE BITS"));
				rec.months_on_station = bits.u(key("MONTHS ON STATION BITS"));
				rec.last_date_on_station = bits.u(key("DATE BITS"));
				rec.confidence = (int)bits.u(key("CONFIDENCE VALUE BITS"));
				// Only the n constituents that are stored come next, each as an index, an
				// amplitude and an epoch; the remaining entries of amplitude and epoch stay 0.
				final int n = (int)bits.u(key("CONSTITUENT BITS"));
				for (int i = 0; i < n; i++) {
					int c = (int)bits.u(key("CONSTITUENT BITS"));
					// An amplitude raw value of 12345 with AMPLITUDE SCALE 10000 gives 1.2345.
					float amplitude = (float)(bits.u(key("AMPLITUDE BITS")) / (double)key("AMPLITUDE SCALE"));
					float epoch = (float)(bits.u(key("EPOCH BITS")) / (double)key("EPOCH SCALE"));
					// An index at or above the constituent count is still read, which keeps the
					// bit position, but its values are dropped.
					if (c < C) {
						rec.amplitude[c] = amplitude;
						rec.epoch[c] = epoch;
					}
				}
			} else if (rec.header.record_type == TIDE_RECORD_TYPE.SUBORDINATE_STATION.value()) {
				rec.min_time_add = bits.s(key("TIME BITS"));
				rec.min_level_add = (float)bits.scaledReal("LEVEL ADD");
				rec.min_level_multiply = (float)(bits.u(key("LEVEL MULTIPLY BITS")) / (double)key("LEVEL MULTIPLY SCALE"));
				rec.max_time_add = bits.s(key("TIME BITS"));
				rec.max_level_add = (float)bits.scaledReal("LEVEL ADD");
				rec.max_level_multiply = (float)(bits.u(key("LEVEL MULTIPLY BITS")) / (double)key("LEVEL MULTIPLY SCALE"));
				rec.flood_begins = bits.s(key("TIME BITS"));
				rec.ebb_begins = bits.s(key("TIME BITS"));
			}
			return num;
		} catch (IOException e) {
			return -1;
		}
	}

	public String get_level_units(int num) { return entry(levelUnits, num); }

	public String get_dir_units(int num) { return entry(dirUnits, num); }

	public String get_restriction(int num) { return entry(restrictions, num); }

	/**
	 * Drops one leading colon, so ":UTC" becomes "UTC".
	 */
	public String get_tzfile(int num) { return entry(tzfiles, num).replaceFirst("^:", ""); }

	public String get_country(int num) { return entry(countries, num); }

	public String get_datum(int num) { return entry(datums, num); }

	public String get_legalese(int num) { return entry(legaleses, num); }

	/**
	 * The name of record num.
	 */
	public String get_station(int num) {
		// Comes from the partial headers kept at open, with no file read.
		return num >= 0 && num < headers.length ? headers[num].name : "Unknown";
	}

	/**
	 * Degrees per solar hour.
	 */
	public double get_speed(int num) { return speeds[num]; }

	/**
	 * Equilibrium arguments in degrees, one per year from START YEAR on.
	 */
	public float[] get_equilibriums(int num) { return equilibriums[num]; }

	/**
	 * Node factors, one per year from START YEAR on.
	 */
	public float[] get_node_factors(int num) { return nodeFactors[num]; }

	/**
	 * YYYYMMDD as "YYYY-MM-DD"; 0 gives "NULL".
	 */
	public String ret_date(long date) {
		if (date == 0L)
			return "NULL";
		// A year under four digits is padded with spaces: 999 becomes " 999".
		String y = String.valueOf(date / 10000L);
		while (y.length() < 4)
			y = " " + y;
		return y + "-" + twoDigits(date / 100L % 100L) + "-" + twoDigits(date % 100L);
	}

	/**
	 * ±hhmm as "[sign]h:mm", with no sign for 0: -500 gives "-5:00", -30 "-0:30", 0 "0:00".
	 */
	public static String ret_time_neat(int time) {
		// 1230 gives a = 1230, hours 12 and minutes 30, so "+12:30".
		final int a = Math.abs(time);
		final String sign = time < 0 ? "-" : (time > 0 ? "+" : "");
		return sign + (a / 100) + ":" + twoDigits(a % 100);
	}

	private static String twoDigits(long v) {
		return (v < 10L ? "0" : "") + v;
	}

	private static String entry(String[] table, int num) {
		// Indexes outside the table give "Unknown".
		return num >= 0 && num < table.length ? table[num] : "Unknown";
	}

	private int key(String name) {
		String v = keys.get(name);
		if (v == null)
			throw new NumberFormatException("no [" + name + "]");
		return Integer.parseInt(v);
	}

	private static Map<String, String> parseHeader(String text) {
		Map<String, String> map = new HashMap<String, String>();
		// For "[MAJOR REV] = 2" the name is the text between the brackets and the value is the
		// trimmed text after the first '=' past the ']'.
		for (String line : text.split("\n")) {
			// Stops at the end marker, so the binary data after it is never parsed as keys.
			if (line.startsWith("[END OF ASCII HEADER DATA]"))
				break;
			int close = line.indexOf(']');
			int eq = line.indexOf('=', close + 1);
			if (line.startsWith("[") && close > 0 && eq > 0)
				map.put(line.substring(1, close), line.substring(eq + 1).trim());
		}
		return map;
	}

	/**
	 * Byte-aligned string slots, each ending at its first NUL. A growable table ends at
	 * "__END__".
	 */
	private static String[] table(byte[] b, int pos, int slots, int size, boolean growable) throws IOException {
		int n = 0;
		String[] t = new String[slots];
		// For a growable table the "__END__" slot is not counted: if it is the third slot, 2
		// entries are kept.
		for (; n < slots; n++) {
			int start = pos + n * size, end = start;
			// A slot filled to its full size without a NUL ends at the slot boundary.
			while (end < start + size && b[end] != 0)
				end++;
			t[n] = new String(b, start, end - start, "ISO-8859-1");
			if (growable && t[n].equals("__END__"))
				break;
		}
		String[] r = new String[n];
		System.arraycopy(t, 0, r, 0, n);
		return r;
	}

	/**
	 * C rows of Y values, (raw + [name OFFSET]) / [name SCALE], packed with no padding between
	 * rows.
	 */
	private float[][] yearTable(Bits bits, String name, int C, int Y) {
		// The offset is added to the unsigned raw value before scaling, so a negative offset
		// allows negative results.
		final int width = key(name + " BITS"), offset = key(name + " OFFSET");
		final double scale = key(name + " SCALE");
		float[][] t = new float[C][Y];
		for (int i = 0; i < C; i++)
			for (int y = 0; y < Y; y++)
				t[i][y] = (float)((bits.u(width) + offset) / scale);
		return t;
	}

	private byte[] readRecord(long offset) throws IOException {
		final int sizeBits = key("RECORD SIZE BITS");
		// Only enough bytes for the size field are read first; RECORD SIZE BITS of 16 needs 2
		// bytes.
		byte[] b = new byte[(sizeBits + 7) / 8];
		file.seek(offset);
		file.readFully(b);
		final int size = (int)new Bits(b, 0L).u(sizeBits);
		// The max keeps the length from falling below what was already read, so the remaining
		// count is never negative.
		byte[] r = new byte[Math.max(size, b.length)];
		System.arraycopy(b, 0, r, 0, b.length);
		file.readFully(r, b.length, r.length - b.length);
		return r;
	}

	/**
	 * The field order matches the file layout, with the record size first.
	 */
	private void readPartial(Bits bits, TIDE_STATION_HEADER h) throws IOException {
		h.record_size = bits.u(key("RECORD SIZE BITS"));
		h.record_type = (int)bits.u(key("RECORD TYPE BITS"));
		h.latitude = bits.scaledReal("LATITUDE");
		h.longitude = bits.scaledReal("LONGITUDE");
		h.tzfile = (int)bits.u(key("TZFILE BITS"));
		h.name = bits.string();
		h.reference_station = bits.s(key("STATION BITS"));
	}

	/**
	 * Reads fields packed most significant bit first from a byte array.
	 */
	private class Bits {
		private final byte[] b;
		private long pos;

		Bits(byte[] b, long bitPos) {
			this.b = b;
			this.pos = bitPos;
		}

		long u(int n) {
			long v = 0L;
			for (int i = 0; i < n; i++, pos++)
				v = (v << 1) | ((b[(int)(pos >> 3)] >> (7 - (int)(pos & 7))) & 1);
			return v;
		}

		int s(int n) {
			long v = u(n);
			// Two's complement: with n = 4, raw 13 becomes 13 - 16 = -3.
			if (n > 0 && (v & (1L << (n - 1))) != 0)
				v -= 1L << n;
			return (int)v;
		}

		/** Signed raw / [name SCALE], with [name BITS] bits. */
		double scaledReal(String name) {
			// A raw value of -1234567 with a scale of 100000 gives -12.34567.
			return s(key(name + " BITS")) / (double)key(name + " SCALE");
		}

		/** (unsigned raw + [name OFFSET]) / [name SCALE], with [name BITS] bits. */
		double offsetReal(String name) {
			return (u(key(name + " BITS")) + key(name + " OFFSET")) / (double)key(name + " SCALE");
		}

		String string() throws IOException {
			// The first pass counts bytes up to the NUL, then the position is rewound so the bytes
			// can be stored; strings need not start on a byte boundary.
			long start = pos;
			int n = 0;
			while (u(8) != 0)
				n++;
			byte[] s = new byte[n];
			pos = start;
			for (int i = 0; i < n; i++)
				s[i] = (byte)u(8);
			// Skips the terminating NUL.
			pos += 8;
			return new String(s, "ISO-8859-1");
		}
	}
}
