package com.EVTARO.android.Tide;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;

import com.EVTARO.android.Tide.Units.PredictionUnits;

/**
 * A station predicted straight from its ConstituentSet: the tide level, and the events found on
 * its curve (highs, lows, slacks, mark crossings) together with sunrise, sunset, moonrise,
 * moonset and the moon phases at its coordinates. SubordinateStation corrects these events.
 */
public class Station implements Cloneable {

	public String name;
	public StationRef _stationRef;
	public MetaFieldVector _metadata;
	public String timezone;
	public boolean isCurrent;
	/**
	 * Level whose crossings are events; null when not set.
	 */
	public NullablePredictionValue markLevel;
	/**
	 * Smallest and largest time offset that finishTideEvent adds to an event; 0 here.
	 */
	public long minimumTimeOffset;
	public long maximumTimeOffset;

	protected ConstituentSet constituents;

	/**
	 * Shortest step of the event searches, in seconds. Crossings closer together than this may be
	 * missed.
	 */
	private static final long minStep = 60L;
	/**
	 * Steps of the sun and moon searches, in seconds.
	 */
	private static final long riseSetStep = 600L;
	private static final long phaseStep = 6L * 3600L;

	/**
	 * Altitudes in degrees of the sun's and the moon's centres at rise and set.
	 */
	private static final double sunRiseSetAltitude = -0.833;
	private static final double moonRiseSetAltitude = 0.125;

	public Station(String name_, StationRef stationRef, ConstituentSet constituents_, String note_, CurrentBearing minCurrentBearing_, CurrentBearing maxCurrentBearing_, MetaFieldVector metadata_) {
		name = name_;
		_stationRef = stationRef;
		timezone = stationRef.timezone;
		constituents = constituents_;
		_metadata = metadata_;
		isCurrent = PredictionUnits.isCurrent(constituents.predictUnits());
		markLevel = new NullablePredictionValue();
		minimumTimeOffset = 0L;
		maximumTimeOffset = 0L;
	}

	/**
	 * A shallow copy that shares the constituents.
	 */
	@Override
	public Station clone() {
		try {
			return (Station) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public boolean isSubordinateStation() {
		return false;
	}

	/**
	 * Slack water comes straight from this station's curve, so both slacks are known.
	 */
	public boolean haveFloodBegins() {
		return true;
	}

	public boolean haveEbbBegins() {
		return true;
	}

	/**
	 * Hydraulic currents are predicted in knots, as their square roots.
	 */
	public PredictionUnits predictUnits() {
		return PredictionUnits.flatten(constituents.predictUnits());
	}

	/**
	 * Currents keep their own units.
	 */
	public void setUnits(PredictionUnits units) {
		if (!isCurrent)
			constituents.setUnits(units);
	}

	public PredictionValue minLevelHeuristic() {
		return PredictionValue.opSubtract(constituents.datum(), constituents.maxAmplitudeHeuristic());
	}

	public PredictionValue maxLevelHeuristic() {
		return PredictionValue.opAdd(constituents.datum(), constituents.maxAmplitudeHeuristic());
	}

	public PredictionValue predictTideLevel(long predictTime) {
		return harmonicLevel(predictTime);
	}

	/**
	 * The constituent sum plus the datum. A hydraulic current's sum is in knots squared and is
	 * turned into knots first. SubordinateStation overrides predictTideLevel, so the searches here
	 * use this.
	 */
	private PredictionValue harmonicLevel(long t) {
		PredictionValue pv = constituents.tideDerivative(t, 0);
		if (PredictionUnits.isHydraulicCurrent(pv.Units()))
			pv.Units(PredictionUnits.flatten(pv.Units()));
		pv.convertAndAdd(new PredictionValue(constituents.datum()));
		return pv;
	}

	/**
	 * The value of the constituent sum at which harmonicLevel gives level.
	 */
	private double sumForLevel(PredictionValue level) {
		PredictionValue pv = new PredictionValue(level);
		pv.Units(predictUnits());
		double v = pv.val() - constituents.datum().val();
		if (PredictionUnits.isHydraulicCurrent(constituents.predictUnits()))
			v *= Math.abs(v);
		return v;
	}

	/**
	 * The first time after t1, up to t2, where the deriv-th derivative of the constituent sum
	 * crosses target, to within Global.eventPrecision; 0 if there is none. Each step is as long
	 * as the bound on the next derivative allows without passing a crossing.
	 */
	private long findCrossing(long t1, long t2, int deriv, double target, Refs.refBoolean isRising_out) {
		double bound = constituents.tideDerivativeMax(deriv + 1).val();
		long a = t1;
		double va = constituents.tideDerivative(a, deriv).val() - target;
		while (a < t2) {
			double safe = Math.abs(va) / bound;
			long b = (safe >= t2 - a) ? t2 : a + Math.max(minStep, (long) safe);
			if (b > t2)
				b = t2;
			double vb = constituents.tideDerivative(b, deriv).val() - target;
			if ((va > 0.0) != (vb > 0.0)) {
				isRising_out.value = vb > 0.0;
				while (b - a > Global.eventPrecision) {
					long m = a + (b - a) / 2;
					double vm = constituents.tideDerivative(m, deriv).val() - target;
					if ((vm > 0.0) == (vb > 0.0))
						b = m;
					else
						a = m;
				}
				return a + (b - a) / 2;
			}
			a = b;
			va = vb;
		}
		return 0L;
	}

	/**
	 * The time between t1 and t2 where this station's uncorrected level crosses marklev, or 0
	 * if it does not.
	 */
	public long findSimpleMarkCrossing(long t1, long t2, PredictionValue marklev, Refs.refBoolean isRising_out) {
		return findCrossing(t1, t2, 0, sumForLevel(marklev), isRising_out);
	}

	/**
	 * Adds one event for each crossing between t1 and t2, of type rising or falling (none when
	 * that type is null), if its finished time lies in [startTime, endTime).
	 */
	private void addCrossingEvents(long t1, long t2, int deriv, double target, EventType rising, EventType falling, long startTime, long endTime, TideEventsOrganizer output) {
		Refs.refBoolean isRising = new Refs.refBoolean();
		long t = t1;
		while ((t = findCrossing(t, t2, deriv, target, isRising)) != 0L) {
			EventType type = isRising.value ? rising : falling;
			if (type != null) {
				TideEvent te = new TideEvent();
				te.eventTime = t;
				te.eventType = type;
				finishTideEvent(te);
				if (te.eventTime >= startTime && te.eventTime < endTime)
					output.add(te);
			}
			t += Global.eventPrecision;
		}
	}

	/**
	 * Adds the events in [startTime, endTime) to output. knownTideEvents gives highs, lows and
	 * slacks only; noFilter adds mark crossings and the sun and moon events that Global.em does
	 * not mask.
	 */
	public void predictTideEvents(long startTime, long endTime, TideEventsOrganizer output, TideEventsFilter filter) {
		// finishTideEvent moves events by up to the time offsets, so search the range moved back.
		long t1 = startTime - maximumTimeOffset;
		long t2 = endTime - minimumTimeOffset;

		// Highs and lows are where the first derivative is zero.
		addCrossingEvents(t1, t2, 1, 0.0, EventType.min, EventType.max, startTime, endTime, output);

		if (isCurrent)
			addCrossingEvents(t1, t2, 0, sumForLevel(new PredictionValue(predictUnits(), 0.0)),
					haveFloodBegins() ? EventType.slackrise : null, haveEbbBegins() ? EventType.slackfall : null,
					startTime, endTime, output);

		if (filter == TideEventsFilter.noFilter) {
			// A subordinate station interpolates its own mark crossings.
			if (!markLevel.isNull() && !isSubordinateStation())
				addCrossingEvents(t1, t2, 0, sumForLevel(markLevel._pv), EventType.markrise, EventType.markfall,
						startTime, endTime, output);
			addSunMoonEvents(startTime, endTime, output);
		}
	}

	/**
	 * Predicts delta seconds beyond the last event (forward) or before the first (backward).
	 */
	public void extendRange(TideEventsOrganizer organizer, Direction direction, long delta, TideEventsFilter filter) {
		if (direction == Direction.forward) {
			long t = organizer.lastElement().eventTime;
			predictTideEvents(t, t + delta, organizer, filter);
		} else {
			long t = organizer.firstElement().eventTime;
			predictTideEvents(t - delta, t, organizer, filter);
		}
	}

	/**
	 * Sets the event's level; sun and moon events have none.
	 */
	public void finishTideEvent(TideEvent te) {
		te.isCurrent = isCurrent;
		if (!te.isSunMoonEvent())
			te.eventLevel = new NullablePredictionValue(predictTideLevel(te.eventTime));
	}

	/**
	 * Global.em masks events: "M" moonrise, "m" moonset, "p" the moon phases, "S" sunrise, "s"
	 * sunset.
	 */
	private static boolean isMasked(EventType type) {
		String em = Global.em;
		switch (type) {
		case moonrise: return em.indexOf('M') >= 0;
		case moonset: return em.indexOf('m') >= 0;
		case sunrise: return em.indexOf('S') >= 0;
		case sunset: return em.indexOf('s') >= 0;
		case newmoon:
		case firstquarter:
		case fullmoon:
		case lastquarter: return em.indexOf('p') >= 0;
		default: return false;
		}
	}

	private void addSunMoonEvent(EventType type, long t, TideEventsOrganizer output) {
		if (isMasked(type))
			return;
		TideEvent te = new TideEvent();
		te.eventTime = t;
		te.eventType = type;
		finishTideEvent(te);
		output.add(te);
	}

	private void addSunMoonEvents(long startTime, long endTime, TideEventsOrganizer output) {
		Coordinates c = _stationRef.coordinates;
		if (c == null || c.isNull())
			return;
		addRiseSetEvents(false, startTime, endTime, c.lat(), c.lng(), output);
		// The moon's series hold only for 1900 to 2100.
		if (Timestamp.inRangeForLunarRiseSet(startTime) && Timestamp.inRangeForLunarRiseSet(endTime)) {
			addRiseSetEvents(true, startTime, endTime, c.lat(), c.lng(), output);
			addMoonPhaseEvents(startTime, endTime, output);
		}
	}

	/**
	 * Height in degrees of the sun's or the moon's centre above its altitude at rise and set.
	 */
	private static double riseSetHeight(boolean moon, long t, double lat, double lng) {
		return SunMoon.altitude(moon, Timestamp.jd(t), lat, lng) - (moon ? moonRiseSetAltitude : sunRiseSetAltitude);
	}

	private void addRiseSetEvents(boolean moon, long startTime, long endTime, double lat, double lng, TideEventsOrganizer output) {
		EventType rise = moon ? EventType.moonrise : EventType.sunrise;
		EventType set = moon ? EventType.moonset : EventType.sunset;
		if (isMasked(rise) && isMasked(set))
			return;
		long a = startTime;
		double va = riseSetHeight(moon, a, lat, lng);
		while (a < endTime) {
			long b = Math.min(a + riseSetStep, endTime);
			double vb = riseSetHeight(moon, b, lat, lng);
			if ((va > 0.0) != (vb > 0.0)) {
				long l = a, r = b;
				while (r - l > Global.eventPrecision) {
					long m = l + (r - l) / 2;
					if ((riseSetHeight(moon, m, lat, lng) > 0.0) == (vb > 0.0))
						r = m;
					else
						l = m;
				}
				addSunMoonEvent(vb > 0.0 ? rise : set, l + (r - l) / 2, output);
			}
			a = b;
			va = vb;
		}
	}

	/**
	 * Which quarter of the lunation the moon is in: 0 after new moon, 1 after first quarter, 2
	 * after full moon, 3 after last quarter.
	 */
	private static int moonQuarter(long t) {
		return ((int) (SunMoon.elongation(Timestamp.jd(t)) / 90.0)) & 3;
	}

	private void addMoonPhaseEvents(long startTime, long endTime, TideEventsOrganizer output) {
		if (isMasked(EventType.newmoon))
			return;
		final EventType[] phases = { EventType.newmoon, EventType.firstquarter, EventType.fullmoon, EventType.lastquarter };
		long a = startTime;
		int qa = moonQuarter(a);
		while (a < endTime) {
			long b = Math.min(a + phaseStep, endTime);
			int qb = moonQuarter(b);
			if (qa != qb) {
				long l = a, r = b;
				while (r - l > Global.eventPrecision) {
					long m = l + (r - l) / 2;
					if (moonQuarter(m) == qa)
						l = m;
					else
						r = m;
				}
				addSunMoonEvent(phases[qb], l + (r - l) / 2, output);
			}
			a = b;
			qa = qb;
		}
	}

	/**
	 * Writes the constituents to dbTables.tblNameConstituents under st_key table_num, as
	 * dbStation.writeConstituents does.
	 */
	public void saveStation(SQLiteDatabase db, int table_num) {
		ContentValues cvalues = new ContentValues();
		for (Constituent c : constituents._constituents) {
			cvalues.clear();
			cvalues.put("st_key", table_num);
			cvalues.put("speed", c.speed.radiansPerSecond());
			cvalues.put("ampl_value", c.amplitude.val());
			cvalues.put("ampl_unit", c.amplitude.Units().value());
			cvalues.put("phase", c.phase);
			cvalues.put("firstValidYear", c._firstValidYear._year);
			cvalues.put("lastValidYear", c._lastValidYear._year);
			// Big-endian, as dbStation packs them.
			ByteBuffer args = ByteBuffer.allocate(8 * c.args.length);
			for (double d : c.args)
				args.putDouble(d);
			cvalues.put("args", args.array());
			ByteBuffer nods = ByteBuffer.allocate(4 * c.nods.length);
			for (float f : c.nods)
				nods.putFloat(f);
			cvalues.put("nods", nods.array());
			db.insert(dbTables.tblNameConstituents, null, cvalues);
		}
	}
}
