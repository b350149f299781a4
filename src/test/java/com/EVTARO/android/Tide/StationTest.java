package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stations built from the bundled harmonics file as the app builds them, and their events.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
	/** 2020-06-20 00:00 UTC */
	private static final long JUNE_20_2020 = 1592611200L;
	private static final long BATTERY = 184;
	private static final long GOWANUS_BAY = 2058;
	private static final long RIDGEFIELD_PARK = 2386;
	private static final long CURRENT_STATION = 0;

	private RandomAccessFile raf;
	private HarmonicsFile hf;

	@Before
	public void openHarmonics() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Global.setContext(app);
		Global.prefs = new Preferences(app);
		Global.em = "x";
		// As in a fresh process: a loader that an earlier test left waiting at message 400 holds
		// the pause.
		ThreadSync.TCDSynchro.resume();
		raf = new RandomAccessFile("src/main/res/raw/harmonics.tcd", "r");
		hf = new HarmonicsFile(raf);
		hf.open(null);
	}

	@After
	public void close() throws Exception {
		raf.close();
		Global.em = "";
	}

	private Station station(long recordNumber) {
		StationRef ref;
		while ((ref = hf.getNextStationRef()) != null)
			if (ref.recordNumber == recordNumber)
				return hf.getStation(ref);
		throw new AssertionError("no record " + recordNumber);
	}

	private static TideEventsOrganizer events(Station st, long start, long end) {
		TideEventsOrganizer events = new TideEventsOrganizer();
		st.predictTideEvents(start, end, events, TideEventsFilter.noFilter);
		return events;
	}

	private static List<TideEvent> ofTypes(TideEventsOrganizer events, EventType... types) {
		List<TideEvent> out = new ArrayList<TideEvent>();
		for (TideEvent te : events)
			for (EventType t : types)
				if (te.eventType == t)
					out.add(te);
		return out;
	}

	/**
	 * Over a week the highs and lows alternate, each is above (high) or below (low) the level
	 * five minutes either side, and they come a semidiurnal 6 h 12 min apart on average.
	 */
	private static void assertTrueExtremes(Station st) {
		long end = JUNE_20_2020 + 7 * 86400L;
		List<TideEvent> ext = ofTypes(events(st, JUNE_20_2020, end), EventType.max, EventType.min);
		assertTrue(ext.size() >= 26);
		TideEvent prev = null;
		for (TideEvent te : ext) {
			assertTrue(te.eventTime >= JUNE_20_2020 && te.eventTime < end);
			double level = st.predictTideLevel(te.eventTime).val();
			assertEquals(te.eventLevel.val(), level, 0.01);
			double sign = (te.eventType == EventType.max) ? 1.0 : -1.0;
			assertTrue(sign * (level - st.predictTideLevel(te.eventTime - 300).val()) > 0.0);
			assertTrue(sign * (level - st.predictTideLevel(te.eventTime + 300).val()) > 0.0);
			if (prev != null) {
				assertNotEquals(prev.eventType, te.eventType);
				assertEquals(sign, Math.signum(level - prev.eventLevel.val()), 0.0);
			}
			prev = te;
		}
		double meanGap = (double) (prev.eventTime - ext.get(0).eventTime) / (ext.size() - 1);
		assertEquals(6 * 3600 + 12 * 60, meanGap, 10 * 60);
	}

	@Test
	public void referenceStationHighsAndLowsAreTrueExtremes() {
		Station st = station(BATTERY);
		assertFalse(st.isSubordinateStation());
		assertTrueExtremes(st);
	}

	@Test
	public void subordinateStationHighsAndLowsAreTrueExtremes() {
		Station st = station(GOWANUS_BAY);
		assertTrue(st.isSubordinateStation());
		assertTrueExtremes(st);
	}

	/**
	 * Ridgefield Park has one set of offsets on The Battery: its highs and lows come an hour
	 * later and 1.26 times as high.
	 */
	@Test
	public void simpleOffsetsShiftAndScaleTheReference() {
		List<TideEvent> ref = ofTypes(events(station(BATTERY), JUNE_20_2020, JUNE_20_2020 + 86400L), EventType.max, EventType.min);
		List<TideEvent> sub = ofTypes(events(station(RIDGEFIELD_PARK), JUNE_20_2020 + 3600, JUNE_20_2020 + 90000L),
				EventType.max, EventType.min);
		assertEquals(ref.size(), sub.size());
		for (int i = 0; i < ref.size(); i++) {
			assertEquals(ref.get(i).eventTime + 3600, sub.get(i).eventTime, 60);
			assertEquals(1.26 * ref.get(i).eventLevel.val(), sub.get(i).eventLevel.val(), 0.01);
		}
	}

	/**
	 * A value with no units yet (zulu) counts as zero and takes the units of what it meets.
	 */
	@Test
	public void valueArithmeticKeepsSignsAndUnits() {
		PredictionValue sum = new PredictionValue();
		sum.convertAndAdd(new PredictionValue(Units.PredictionUnits.feet, 2.0));
		assertEquals(Units.PredictionUnits.feet, sum.Units());
		assertEquals(2.0, sum.val(), 0.0);
		PredictionValue difference = new PredictionValue();
		difference.opSubtractAndAssign(new PredictionValue(Units.PredictionUnits.feet, 2.0));
		assertEquals(-2.0, difference.val(), 0.0);
		Angle a = new Angle();
		a.radians = Math.PI / 6;
		assertEquals(0.5, Angle.sin(a), 1e-12);
		assertEquals(Math.sqrt(0.75), Angle.cos(a), 1e-12);
	}

	/**
	 * The level is the constituent sum above the datum: over a year it averages the datum (2.57
	 * ft MLLW for The Battery), stays within the heuristic bounds, and follows setUnits.
	 */
	@Test
	public void levelAveragesDatumWithinHeuristicsInChosenUnits() {
		Station st = station(BATTERY);
		long start = 1577836800L; // 2020-01-01 00:00 UTC
		double min = st.minLevelHeuristic().val();
		double max = st.maxLevelHeuristic().val();
		double sum = 0.0;
		int n = 0;
		for (long t = start; t < start + 366 * 86400L; t += 3600, ++n) {
			double level = st.predictTideLevel(t).val();
			assertTrue(level > min && level < max);
			sum += level;
		}
		assertEquals(2.57, sum / n, 0.02);

		double feet = st.predictTideLevel(JUNE_20_2020).val();
		st.setUnits(Units.PredictionUnits.meters);
		assertEquals(Units.PredictionUnits.meters, st.predictUnits());
		assertEquals(feet * 0.3048, st.predictTideLevel(JUNE_20_2020).val(), 1e-9);
		assertEquals(min * 0.3048, st.minLevelHeuristic().val(), 1e-9);
	}

	@Test
	public void currentStationHasSlackWaterAtZeroFlow() {
		Station st = station(CURRENT_STATION);
		assertTrue(st.isCurrent);
		assertEquals(Units.PredictionUnits.knots, st.predictUnits());
		TideEventsOrganizer events = events(st, JUNE_20_2020, JUNE_20_2020 + 2 * 86400L);
		List<TideEvent> slacks = ofTypes(events, EventType.slackrise, EventType.slackfall);
		assertTrue(slacks.size() >= 6);
		for (TideEvent te : slacks) {
			assertEquals(0.0, te.eventLevel.val(), 0.01);
			double sign = (te.eventType == EventType.slackrise) ? 1.0 : -1.0;
			assertTrue(sign * st.predictTideLevel(te.eventTime - 300).val() < 0.0);
			assertTrue(sign * st.predictTideLevel(te.eventTime + 300).val() > 0.0);
		}
	}

	/**
	 * A reference station finds its mark crossings, a subordinate one interpolates them, also
	 * when a range is extended beyond events it already has.
	 */
	@Test
	public void markLevelCrossingsAreEvents() {
		for (long rec : new long[] { BATTERY, GOWANUS_BAY }) {
			Station st = station(rec);
			st.markLevel = new NullablePredictionValue(Units.PredictionUnits.feet, 3.0);
			TideEventsOrganizer events = events(st, JUNE_20_2020, JUNE_20_2020 + 86400L);
			st.extendRange(events, Direction.forward, 86400L, TideEventsFilter.noFilter);
			List<TideEvent> marks = ofTypes(events, EventType.markrise, EventType.markfall);
			// The highs are above the mark and the lows below it, so it is crossed between any two.
			assertEquals(ofTypes(events, EventType.max, EventType.min).size(), marks.size(), 1);
			TideEvent prev = null;
			for (TideEvent te : marks) {
				assertEquals(3.0, te.eventLevel.val(), 0.01);
				double sign = (te.eventType == EventType.markrise) ? 1.0 : -1.0;
				assertTrue(sign * (st.predictTideLevel(te.eventTime + 300).val() - 3.0) > 0.0);
				if (prev != null)
					assertTrue(te.eventTime > prev.eventTime + 3600);
				prev = te;
			}
		}
	}

	/**
	 * Only the 'name: value' lines: the text of the Station info dialogs.
	 */
	@Test
	public void stationInfoListsTheMetadata() {
		String info = station(BATTERY)._metadata.getDescription();
		assertTrue(info.startsWith("Name: The Battery, New York Harbor, New York\nStation ID context: NOS\nStation ID: 8518750\n"));
		assertTrue(info.contains("\nCoordinates: 40.7006\u00b0 N, 74.0142\u00b0 W\nCountry: USA\nTime zone: America/New_York\nNative units: feet\n"));
		assertTrue(info.endsWith("\nType: Reference station, tide\nMeridian: 0:00\nDatum: Mean Lower Low Water\nConfidence: 10"));
		// A subordinate station lists its reference station and its offsets.
		info = station(4491)._metadata.getDescription();
		assertTrue(info.endsWith("\nType: Subordinate station, current\nReference: Wrangell Narrows (off Petersburg), Alaska Current (6d)"
				+ "\nMin time add: +0:44\nMin level add: NULL\nMin level mult: 1.300\nMax time add: +0:23\nMax level add: NULL"
				+ "\nMax level mult: 0.900\nFlood begins: +0:31\nEbb begins: +0:13"));
	}

	/**
	 * Some event of that type lies within tolerance seconds of JUNE_20_2020 + offset.
	 */
	private static void assertEventNear(TideEventsOrganizer events, EventType type, long offset, long tolerance) {
		long t = JUNE_20_2020 + offset;
		long closest = Long.MAX_VALUE;
		for (TideEvent te : ofTypes(events, type))
			if (Math.abs(te.eventTime - t) < Math.abs(closest - t))
				closest = te.eventTime;
		assertEquals(t, closest, tolerance);
	}

	/**
	 * Expected times for The Battery on 2020-06-20 (UTC) from PyEphem 4.1.4 (Debian python3-ephem,
	 * its full solar and lunar theories): centre of the sun at -0.833 degrees, upper limb of the
	 * moon at -34' topocentric, and the new moon of 2020-06-21 06:41:26.
	 */
	@Test
	public void sunAndMoonEventsMatchAnAlmanac() {
		TideEventsOrganizer events = events(station(BATTERY), JUNE_20_2020, JUNE_20_2020 + 2 * 86400L);
		assertEventNear(events, EventType.sunrise, 33901, 120);
		assertEventNear(events, EventType.sunset, 88235, 120);
		assertEventNear(events, EventType.moonrise, 31827, 180);
		assertEventNear(events, EventType.moonset, 86969, 180);
		assertEventNear(events, EventType.newmoon, 110486, 1800);
		assertTrue(ofTypes(events, EventType.sunrise).get(0).eventLevel.isNull());
	}

	private static EnumSet<EventType> sunMoonTypes(Station st, String em) {
		Global.em = em;
		EnumSet<EventType> types = EnumSet.noneOf(EventType.class);
		for (TideEvent te : events(st, JUNE_20_2020, JUNE_20_2020 + 9 * 86400L))
			if (te.isSunMoonEvent())
				types.add(te.eventType);
		return types;
	}

	@Test
	public void eventMaskDropsWhatItSays() {
		Station st = station(BATTERY);
		EventType sr = EventType.sunrise, ss = EventType.sunset, mr = EventType.moonrise, ms = EventType.moonset;
		EventType nm = EventType.newmoon, fq = EventType.firstquarter;
		assertEquals(EnumSet.of(sr, ss, mr, ms, nm, fq), sunMoonTypes(st, "x"));
		assertEquals(EnumSet.of(sr, ss, nm, fq), sunMoonTypes(st, "Mm"));
		assertEquals(EnumSet.of(sr, ss, mr, ms), sunMoonTypes(st, "p"));
		assertEquals(EnumSet.of(sr, ss), sunMoonTypes(st, "Mmp"));
		assertEquals(EnumSet.of(ss, mr, ms, nm, fq), sunMoonTypes(st, "S"));
		assertEquals(EnumSet.of(sr, mr, ms, nm, fq), sunMoonTypes(st, "s"));
	}
}
