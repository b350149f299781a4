/*
 * Opens the bundled harmonics file with a new TCD reader for each test and checks it against known
 * values: the header, the station index read in order, full reference and subordinate records, the
 * per-constituent tables, and the time and date formatters. The last test gives altered copies of
 * the file's bytes to fresh readers and shows that a header whose checksum fails, or whose major
 * revision differs, is refused.
 */
package com.EVTARO.android.libtcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the bundled harmonics file and compares it with known values of its header and records.
 */
public class TCDTest {
	private static final String PATH = "src/main/res/raw/harmonics.tcd";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RandomAccessFile file;
	private final TCD tcd = new TCD(null);

	@Before
	public void open() throws Exception {
		file = new RandomAccessFile(PATH, "r");
		// Each test starts from a reader whose header has already been read, so if the open is
		// refused, the test fails before its body runs.
		assertTrue(tcd.open_tide_db(file));
	}

	@After
	public void close() throws Exception {
		file.close();
	}

	/**
	 * Reads the full record n and checks that the reader reports n as the record it read.
	 */
	private TIDE_RECORD record(int n) {
		TIDE_RECORD rec = new TIDE_RECORD();
		assertEquals(n, tcd.read_tide_record(n, rec));
		return rec;
	}

	@Test
	public void headerAndIndexOfEveryRecord() {
		DB_HEADER_PUBLIC db = tcd.get_tide_db_header();
		assertEquals("PFM Software - libtcd v2.2.7 - 2015-08-09", db.version);
		assertEquals("2019-12-29 12:43 EST", db.last_modified);
		assertEquals(5407, db.number_of_records.value);
		assertEquals(1700, db.start_year.value);
		assertEquals(401, db.number_of_years.value);
		assertEquals(176, db.constituents.value);

		int[] sizes = {414, 547, 447, 427, 614};
		double[][] pos = {{39.013, -76.36833}, {40.64167, -74.14333}, {41.55, -69.98333}, {40.77833, -73.93833}, {32.756, -79.87033}};
		String[] names = {
			"Baltimore Harbor Approach (off Sandy Point), Maryland Current"
		,	"Bergen Point Reach (Bayonne Bridge), Kill van Kull, New York Current (16d)"
		,	"Pollock Rip Channel (Butler Hole), Massachusetts Current"
		,	"Hell Gate (off Mill Rock), New York Current"
		,	"Charleston Harbor (off Fort Sumter), South Carolina Current"
		};
		TIDE_STATION_HEADER h = new TIDE_STATION_HEADER();
		// Walks every record in order: each call returns the next number, from 0 to 5406, and
		// fills h; only the first five records are checked field by field.
		for (int n = 0; n < 5407; n++) {
			assertEquals(n, tcd.get_next_partial_tide_record(h));
			if (n < 5) {
				assertEquals(sizes[n], h.record_size);
				// Type 1 with reference_station -1 marks a reference station; the subordinate
				// records below have type 2 and the number of their reference station.
				assertEquals(1, h.record_type);
				assertEquals(pos[n][0], h.latitude, 1e-9);
				assertEquals(pos[n][1], h.longitude, 1e-9);
				assertEquals("America/New_York", tcd.get_tzfile(h.tzfile));
				assertEquals(-1, h.reference_station);
				assertEquals(names[n], h.name);
			}
		}
		// After the last record, the walk returns -1.
		assertEquals(-1, tcd.get_next_partial_tide_record(h));
		assertEquals("Portland, Casco Bay, Maine", tcd.get_station(54));
	}

	@Test
	public void referenceRecords() {
		TIDE_RECORD rec = record(184);
		assertEquals("The Battery, New York Harbor, New York", rec.header.name);
		assertEquals(40.70056, rec.header.latitude, 1e-9);
		assertEquals(-74.01417, rec.header.longitude, 1e-9);
		assertEquals(2.57f, rec.datum_offset, 0f);
		assertEquals("feet", tcd.get_level_units(rec.level_units));
		assertEquals("Mean Lower Low Water", tcd.get_datum(rec.datum));
		assertEquals(0, rec.zone_offset);
		// There is one amplitude and one epoch for each of the 176 constituents, and 30 of the
		// amplitudes are non-zero here.
		assertEquals(176, rec.amplitude.length);
		int n = 0;
		for (float a : rec.amplitude)
			if (a > 0f) n++;
		assertEquals(30, n);
		// J1, K1, K2 and M2
		float[][] ae = {{0.02f, 211.3f}, {0.33f, 179.6f}, {0.11f, 43.9f}, null, null, {2.19f, 19.0f}};
		// Entries 3 and 4 are null and are skipped; the others are compared with no tolerance
		// because they read back equal to the float literals.
		for (int i = 0; i < ae.length; i++) {
			if (ae[i] == null) continue;
			assertEquals(ae[i][0], rec.amplitude[i], 0f);
			assertEquals(ae[i][1], rec.epoch[i], 0f);
		}
		assertEquals(2560, rec.flood_begins);

		rec = record(0);
		assertEquals("USA", tcd.get_country(rec.country));
		assertEquals("CURCON00.US", rec.source);
		assertEquals("Public domain", tcd.get_restriction(rec.restriction));
		assertEquals("ACT4996_1", rec.station_id);
		assertEquals("NOS", rec.station_id_context);
		assertEquals(20081223L, rec.date_imported);
		assertEquals("degrees true", tcd.get_dir_units(rec.direction_units));
		assertEquals(190, rec.min_direction);
		assertEquals(25, rec.max_direction);
		assertEquals("knots", tcd.get_level_units(rec.level_units));
		// The zone offset is in the hhmm form that ret_time_neat prints, so -500 reads as "-5:00".
		assertEquals(-500, rec.zone_offset);
		assertEquals(10, rec.confidence);
		assertEquals(0.012f, rec.amplitude[0], 0f);
		assertEquals(205.1f, rec.epoch[0], 0f);
	}

	@Test
	public void subordinateRecords() {
		TIDE_RECORD rec = record(4491);
		assertEquals("Point Phipp, Pearse Canal, Alaska Current", rec.header.name);
		assertEquals(2, rec.header.record_type);
		assertEquals(8, rec.header.reference_station);
		assertEquals(44, rec.min_time_add);
		assertEquals(23, rec.max_time_add);
		assertEquals(1.3f, rec.min_level_multiply, 0f);
		assertEquals(0.9f, rec.max_level_multiply, 0f);
		assertEquals(31, rec.flood_begins);
		assertEquals(13, rec.ebb_begins);
		assertEquals(245, rec.min_direction);
		assertEquals(65, rec.max_direction);

		// Negative offsets and null multipliers
		rec = record(2376);
		assertEquals("Castleton, Hudson River, New York", rec.header.name);
		assertEquals(190, rec.header.reference_station);
		assertEquals(-29, rec.min_time_add);
		assertEquals(-17, rec.max_time_add);
		assertEquals(0.1f, rec.min_level_add, 0f);
		assertEquals(-0.2f, rec.max_level_add, 0f);
		assertEquals(0f, rec.min_level_multiply, 0f);
		assertEquals(2560, rec.flood_begins);
		assertEquals(361, rec.min_direction);
	}

	@Test
	public void constituentSpeedsEquilibriumsAndNodeFactors() {
		assertEquals(15.5854433, tcd.get_speed(0), 1e-12);
		assertEquals(15.0410686, tcd.get_speed(1), 1e-12);
		assertEquals(28.9841042, tcd.get_speed(5), 1e-12);
		// The equilibrium and node-factor tables hold one entry per year, number_of_years entries
		// in all, counted from start_year.
		assertEquals(401, tcd.get_equilibriums(0).length);
		assertEquals(401, tcd.get_node_factors(0).length);
		assertEquals(295.66f, tcd.get_equilibriums(0)[0], 0f);
		assertEquals(0.8453f, tcd.get_node_factors(0)[0], 0f);
		assertEquals(6.70f, tcd.get_equilibriums(1)[0], 0f);
		assertEquals(0.8933f, tcd.get_node_factors(1)[0], 0f);
		assertEquals(227.47f, tcd.get_equilibriums(5)[320], 0f);
		assertEquals(0.9992f, tcd.get_node_factors(5)[320], 0f);
	}

	@Test
	public void timesAndDates() {
		// ret_time_neat reads the value as hhmm: the hundreds are hours and the remainder is
		// minutes, signed except for zero, so 1221 gives "+12:21" and 2560 gives "+25:60".
		assertEquals("-5:00", TCD.ret_time_neat(-500));
		assertEquals("-0:30", TCD.ret_time_neat(-30));
		assertEquals("+12:21", TCD.ret_time_neat(1221));
		assertEquals("0:00", TCD.ret_time_neat(0));
		assertEquals("+25:60", TCD.ret_time_neat(2560));
		// ret_date splits a yyyymmdd number into year, month and day joined by hyphens; 0 gives
		// "NULL".
		assertEquals("2008-12-23", tcd.ret_date(20081223L));
		assertEquals("NULL", tcd.ret_date(0L));
	}

	/**
	 * Writes b to a temporary file and opens it with a fresh reader; an accepted file must report
	 * 5407 records, and a refused one must leave the count at 0.
	 */
	private boolean opens(byte[] b) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), b);
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			TCD t = new TCD(null);
			boolean ok = t.open_tide_db(raf);
			assertEquals(ok ? 5407 : 0, t.get_tide_db_header().number_of_records.value);
			return ok;
		}
	}

	@Test
	public void corruptHeaderOrOtherRevisionIsRefused() throws Exception {
		byte[] b = Files.readAllBytes(Paths.get(PATH));
		// The text header is the first 4096 bytes; ISO-8859-1 maps each byte to one char, so
		// indexOf positions are byte offsets.
		String text = new String(b, 0, 4096, StandardCharsets.ISO_8859_1);

		// One byte of NUL padding changed: the CRC no longer matches.
		byte[] bad = b.clone();
		bad[4000] = ' ';
		assertFalse(opens(bad));

		// MAJOR REV 1 with a CRC that matches.
		int i = text.indexOf("[MAJOR REV] = 2");
		bad = b.clone();
		bad[i + "[MAJOR REV] = ".length()] = '1';
		// Writes the CRC32 of the edited first 4096 bytes into bytes 4096 to 4099, most
		// significant byte first (shifts of 24, 16, 8 and 0), so the checksum passes and only the
		// revision can cause the refusal.
		CRC32 crc = new CRC32();
		crc.update(bad, 0, 4096);
		long v = crc.getValue();
		for (int k = 0; k < 4; k++)
			bad[4096 + k] = (byte)(v >>> (24 - 8 * k));
		assertFalse(opens(bad));

		// The unaltered bytes open, so the refusals above come from the edits and not from copying
		// through the temporary file.
		assertTrue(opens(b));
	}
}
