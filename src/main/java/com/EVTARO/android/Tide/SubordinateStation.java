/*
 * Predicts levels and events for a station derived from a reference station by time and level
 * offsets. finishTideEvent takes an event at its reference time, saves the uncorrected time and
 * level, then shifts and scales it with the offsets. predictTideLevel brackets a time between two
 * corrected events and uses their saved reference values to map back to the reference prediction.
 * The eight unc/sub fields cache that bracketing pair, reused while later times stay inside it and
 * the units don't change. Mark and slack crossings are found by interpolation only for unfiltered
 * event requests.
 */
package com.EVTARO.android.Tide;

import android.database.sqlite.SQLiteDatabase;

public class SubordinateStation extends Station {

	
	/**
	 * Own copy of the offsets given to the constructor; every time shift and level multiply/add
	 * applied in this class comes from it.
	 */
	protected HairyOffsets _offsets;
	/**
	 * Reference-station time and level of the left and right bracketing events; meaningful only
	 * while subleftt is nonzero.
	 */
	protected long uncleftt;
	protected PredictionValue uncleftp;
	protected long uncrightt;
	protected PredictionValue uncrightp;
	/**
	 * Corrected time of the left bracketing event; zero marks the whole cache as empty, and
	 * predictTideLevel checks it before reusing the four sub/unc pairs.
	 */
	protected long subleftt;
	protected PredictionValue subleftp;
	protected long subrightt;
	protected PredictionValue subrightp;
	/**
	 * Units the cache was filled in; any change from it empties the cache on the next prediction.
	 */
	protected Units.PredictionUnits cacheUnits;

	public SubordinateStation(String name_, StationRef stationRef, ConstituentSet constituents, String note_, CurrentBearing minCurrentBearing_, CurrentBearing maxCurrentBearing_, MetaFieldVector metadata_, HairyOffsets offsets_) {
		super(name_, stationRef, constituents, note_, minCurrentBearing_, maxCurrentBearing_, metadata_);
		cacheUnits = Units.PredictionUnits.zulu;
		_offsets = new HairyOffsets(offsets_);
		// The offset range starts at maxTimeAdd and widens to take in minTimeAdd and, for
		// currents, any non-null flood or ebb begins offset; e.g. maxTimeAdd 30, minTimeAdd -10
		// and floodBegins 45 give -10..45.
		minimumTimeOffset = _offsets.maxTimeAdd();
		maximumTimeOffset = _offsets.maxTimeAdd();
		if (_offsets.minTimeAdd() < minimumTimeOffset) minimumTimeOffset = _offsets.minTimeAdd();
		if (_offsets.minTimeAdd() > maximumTimeOffset) maximumTimeOffset = _offsets.minTimeAdd();
		if (isCurrent) {
			if (!Interval.isNull(offsets_.floodBegins())) {
				if (_offsets.floodBegins() < minimumTimeOffset) minimumTimeOffset = _offsets.floodBegins(); 
				if (_offsets.floodBegins() > maximumTimeOffset) maximumTimeOffset = _offsets.floodBegins();
			}
			if (!Interval.isNull(offsets_.ebbBegins())) {
				if (_offsets.ebbBegins() < minimumTimeOffset) minimumTimeOffset = _offsets.ebbBegins(); 
				if (_offsets.ebbBegins() > maximumTimeOffset) maximumTimeOffset = _offsets.ebbBegins();
			}
		}
		// Only current stations may carry flood or ebb begins offsets.
		assert (isCurrent || (Interval.isNull(_offsets.floodBegins()) && Interval.isNull (_offsets.ebbBegins())));
	}
	
	@Override
	public SubordinateStation clone() {
		return null;
	}

	@Override
	public boolean isSubordinateStation() {
		return true;
	}
	
	@Override
	public boolean haveFloodBegins() {
		return !Interval.isNull(_offsets.floodBegins());
	}
	
	@Override
	public boolean haveEbbBegins() {
		return !Interval.isNull(_offsets.ebbBegins());
	}
	
	@Override
	public PredictionValue minLevelHeuristic() {
		// Multiplies before adding so the add is not scaled; e.g. a reference low of 2.0 with
		// multiplier 0.9 and add 0.1 gives 1.9.
		PredictionValue pv = super.minLevelHeuristic();
		
		pv.opMultiply(_offsets.minLevelMultiply());
		pv.convertAndAdd(_offsets.minLevelAdd());
		
		return pv;
	}
	
	@Override
	public PredictionValue maxLevelHeuristic() {
		// Same multiply-then-add as the low heuristic, using the high-water corrections.
		PredictionValue pv = super.maxLevelHeuristic();
		
		pv.opMultiply(_offsets.maxLevelMultiply());
		pv.convertAndAdd(_offsets.maxLevelAdd());
		
		return pv;
	}
	
	@Override
	public PredictionValue predictTideLevel(long predictTime) {
		
		// Invalidate cache if units cng
		if (cacheUnits != predictUnits()) {
			// Zero subleftt is the empty-cache flag checked below.
			subleftt = 0;
			cacheUnits = predictUnits();
		}
		
		// Invalidate cache unless we get inside range
		if (subleftt != 0) {
			// The cache covers [subleftt, subrightt); a time equal to subrightt needs a new pair
			// with that event as left.
			if (predictTime < subleftt || predictTime >= subrightt) {
				subleftt = 0;
			}
		}
		
		// if the readings are still zero, set them to the events neighboring predict time
		if (subleftt == 0) {
			
			// first, let's grab some events to look at
			TideEventsOrganizer events = new TideEventsOrganizer();
			// Widens the window on both sides, doubling from one day (1, 2, 4 days...), until at
			// least one known event is found.
			long delta = Global.DAYSECONDS;
			while (events.isEmpty()) {
				predictTideEvents (predictTime - delta, predictTime + delta, events, TideEventsFilter.knownTideEvents);
				delta *= 2;				
			}
			
			// need to fetch the surrounding events
			while (subleftt == 0) {
				// find the earliest event after predict time (or the last one)
				TideEvent right = null;
				// right becomes the first event later than predictTime, or the last event if none
				// is later.
				for (TideEvent te : events) {
					right = te;
					if (te.eventTime > predictTime) {
						break;
					}					
				}
				delta = Global.DAYSECONDS;
				// Extends forward with doubling steps until right is not the last element, so a
				// later event exists and right is followed by at least one more.
				while (right == events.lastElement()) {
					extendRange (events, Direction.forward, delta, TideEventsFilter.knownTideEvents);
					delta *= 2;
					for (TideEvent te : events) {
						right = te;
						if (te.eventTime > predictTime) {
							break;
						}					
					}
				}
				
				TideEvent left = null;
				// left becomes the first event at or after predictTime; one exactly at predictTime
				// is kept, matching the closed left end of the cache interval.
				for (TideEvent te : events) {
					left = te;
					if (te.eventTime >= predictTime) {
						break;
					}					
				}
				assert ((left != events.lastElement()) );

				// A left later than predictTime must step back one event; if it is the first
				// element, earlier events are fetched first.
				if (left.eventTime > predictTime) {
					boolean recycle = false;
					delta = Global.DAYSECONDS;
					// Extends backward until left is not first, then restarts the outer loop so
					// both neighbours are looked up again in the enlarged list.
					while (left == events.firstElement()) {
						extendRange (events, Direction.backward, delta, TideEventsFilter.knownTideEvents);
						delta *= 2;
						for (TideEvent te : events) {
							left = te;
							if (te.eventTime >= predictTime) {
								break;
							}					
						}	
						recycle = true;
					}
					if (recycle) continue;
					// The event just before left is the last one earlier than predictTime.
					int pos = events.indexOf(left);
					--pos;
					if (pos >= 0) {
						left = events.get(pos);
					}
				}
				// Stores the bracketing pair both as corrected (sub) and as reference-station
				// (unc) times and levels.
				subleftt = left.eventTime;
				subleftp = new PredictionValue(left.eventLevel._pv);
				subrightt = right.eventTime;
				subrightp = new PredictionValue(right.eventLevel._pv);
				uncleftt = left.uncorrectedEventTime;
				uncleftp = new PredictionValue(left.uncorrectedEventLevel._pv);
				uncrightt = right.uncorrectedEventTime;
				uncrightp = new PredictionValue(right.uncorrectedEventLevel._pv);
			
			}		
		}
		
		assert (subleftt <= predictTime && predictTime < subrightt);
		
		// In the general case, e.g. corrected levels 10 and 20, reference levels 1 and 3 and a
		// predicted reference level of 2 at the mapped time give 10 + 10 × 0.5 = 15.
		PredictionValue pv;
		// Equal reference levels would make the interpolation divide by zero, so interpolate the
		// corrected levels over time instead; e.g. levels 10 and 20 over 0..100 at t=25 give 12.5.
		if (uncrightp._value == uncleftp._value) {
			// if it's flat prediction, then we're here
			pv = new PredictionValue(subleftp.Units(), subleftp._value + (subrightp._value - subleftp._value) *
				((double)(predictTime - subleftt)/(subrightt - subleftt)));
		} else {
			// otherwise let's linear interpolate
			
			// first, we need to guess the reference station time
			long uncTime = (long)(uncleftt + (uncrightt - uncleftt) * ((double)(predictTime - subleftt)/(subrightt - subleftt)));
			
			// then we predict the reference tide level at that time
			PredictionValue tl = super.predictTideLevel(uncTime);
			
			// then we interpolate to figure out where we are between the left and right event
			pv = new PredictionValue(subleftp.Units(), subleftp._value + (subrightp._value - subleftp._value) * 
				((tl.val() - uncleftp._value)/(uncrightp._value - uncleftp._value)));
		}
		
		return pv;
	}
	
	@Override
	public void finishTideEvent (TideEvent te) {
		
		// Sun and moon events carry no level, so both levels are nulled and the reference time is
		// zero.
		te.isCurrent = this.isCurrent;
		if (te.isSunMoonEvent()) {
			te.eventLevel.makeNull();
			te.uncorrectedEventTime = 0L;
			te.uncorrectedEventLevel.makeNull();
		} else {
			switch (te.eventType) {
			case min:
				// Extrema save the reference time and level before offsets apply, which later
				// interpolation between events relies on.
				te.uncorrectedEventTime = te.eventTime;
				te.eventLevel = new NullablePredictionValue(super.predictTideLevel (te.eventTime));
				te.uncorrectedEventLevel = new NullablePredictionValue (te.eventLevel._pv);
				// When isMinCurrentEvent holds, the event gets the flood-begins shift if set,
				// otherwise maxTimeAdd, plus the high-water level corrections; other mins get the
				// low-water ones.
				if (te.isMinCurrentEvent()) {
					if (Interval.isNull(_offsets.floodBegins())) {
						te.eventTime += _offsets.maxTimeAdd();
					} else {
						te.eventTime += _offsets.floodBegins();
					}
					te.eventLevel._pv.opMultiply(_offsets.maxLevelMultiply());
					te.eventLevel._pv.convertAndAdd(_offsets.maxLevelAdd());
				} else {
					te.eventTime += _offsets.minTimeAdd();
					te.eventLevel._pv.opMultiply(_offsets.minLevelMultiply());
					te.eventLevel._pv.convertAndAdd(_offsets.minLevelAdd());
				}
				
				break;
			case max:
				te.uncorrectedEventTime = te.eventTime;
				te.eventLevel = new NullablePredictionValue(super.predictTideLevel (te.eventTime));
				te.uncorrectedEventLevel = new NullablePredictionValue (te.eventLevel._pv);
				// Mirror of the min case: ebb-begins shift if set, otherwise minTimeAdd, with the
				// low-water level corrections.
				if (te.isMinCurrentEvent()) {
					if (Interval.isNull(_offsets.ebbBegins())) {
						te.eventTime += _offsets.minTimeAdd();
					} else {
						te.eventTime += _offsets.ebbBegins();
					}
					te.eventLevel._pv.opMultiply(_offsets.minLevelMultiply());
					te.eventLevel._pv.convertAndAdd(_offsets.minLevelAdd());
				} else {
					te.eventTime += _offsets.maxTimeAdd();
					te.eventLevel._pv.opMultiply(_offsets.maxLevelMultiply());
					te.eventLevel._pv.convertAndAdd(_offsets.maxLevelAdd());
				}
				
				break;
			case rawreading:
				// Raw readings keep their time and take the reference level uncorrected, with no
				// reference time or level saved.
				te.eventLevel = new NullablePredictionValue(super.predictTideLevel (te.eventTime));
				te.uncorrectedEventTime = 0L;
				te.uncorrectedEventLevel.makeNull();
				break;
			case slackfall:
				// With an ebb-begins offset the slack is shifted like an extremum; without one its
				// time stays and the level comes from this class's interpolated predictTideLevel.
				if (haveEbbBegins()) {
					te.uncorrectedEventTime = te.eventTime;
					te.eventLevel = new NullablePredictionValue(super.predictTideLevel (te.eventTime));
					te.uncorrectedEventLevel = new NullablePredictionValue (te.eventLevel._pv);
					te.eventTime += _offsets.ebbBegins();
					
				} else {
					te.uncorrectedEventTime = 0L;
					te.uncorrectedEventLevel.makeNull();
					te.eventLevel._pv = predictTideLevel(te.eventTime);
				}
				break;
			case slackrise:
				if (haveFloodBegins()) {
					te.uncorrectedEventTime = te.eventTime;
					te.eventLevel = new NullablePredictionValue(super.predictTideLevel (te.eventTime));
					te.uncorrectedEventLevel = new NullablePredictionValue (te.eventLevel._pv);
					te.eventTime += _offsets.floodBegins();
				} else {
					te.uncorrectedEventTime = 0L;
					te.uncorrectedEventLevel.makeNull();
					te.eventLevel._pv = predictTideLevel(te.eventTime);
				}
				break;
			// Mark crossings keep their time and get only the interpolated level, with no
			// reference values.
			case markfall:
			case markrise:
				te.uncorrectedEventTime = 0L;
				te.uncorrectedEventLevel.makeNull();
				te.eventLevel._pv = predictTideLevel(te.eventTime);
				break;
			default:
				assert (false);
			}
		}
	}
	

	/**
	 * Maps the mark to a reference level by where it falls between the corrected levels, finds
	 * that level's crossing between the reference times, and maps it back into the corrected
	 * interval; e.g. mark 15 between 10 and 20 with reference levels 1 and 3 seeks 2.
	 */
	public long findInterpolatedSubstationMarkCrossing (TideEvent left, TideEvent right, PredictionValue marklev, Refs.refBoolean isRising_out) {
		long crossingTime;
		
		// first, we check if this event makes sense to do
		if (right.eventLevel.val() == left.eventLevel.val()) {
			// Equal corrected levels would divide by zero; 0 is the no-crossing result.
			crossingTime = 0;
		} else {
		
			// next we need to guess the reference station level at the crossing time of interest
			PredictionValue guessLevel = new PredictionValue(left.uncorrectedEventLevel.Units(), 
					left.uncorrectedEventLevel.val() + (right.uncorrectedEventLevel.val() - left.uncorrectedEventLevel.val()) * 
					((marklev.val() - left.eventLevel.val()) / (right.eventLevel.val() - left.eventLevel.val())));
			
			// then we find the crossing of the reference station
			long uncCrossingTime = findSimpleMarkCrossing(left.uncorrectedEventTime, right.uncorrectedEventTime, guessLevel, isRising_out);
			// 0 from findSimpleMarkCrossing means no crossing and is passed on unchanged.
			if (uncCrossingTime == 0) {
				crossingTime = 0;
			} else {
				// and linear interpolate
				crossingTime = left.eventTime + (long) ((right.eventTime - left.eventTime) * 
					((double) (uncCrossingTime - left.uncorrectedEventTime)/(right.uncorrectedEventTime - left.uncorrectedEventTime)));
			}
		}
		
		return crossingTime;
	}
	
	/**
	 * Gathers extrema, plus slacks that have a begins offset, around the range, makes sure they
	 * reach past both ends, then searches each consecutive pair for interpolated crossings and
	 * adds those inside [startTime, endTime) to output.
	 */
	public void addInterpolatedSubstationMarkCrossingEvents(long startTime, long endTime, TideEventsOrganizer output) {
		
		// first we figure out what crossings we need to calculate
		Refs.refBoolean isRising = new Refs.refBoolean(false);
		TideEvent new_te = new TideEvent();
		
		TideEventsOrganizer relevantEvents = new TideEventsOrganizer();
		{
			TideEvent start = null;
			TideEvent stop = null;
			
			// find the events bounding the requested range
			for (TideEvent tmp : output) {
				// start becomes the first event at or after startTime, or the last event if none
				// is.
				start = tmp;
				if (tmp.eventTime >= startTime) {
					break;
				}
			}
		
			// stop becomes the last event not later than endTime.
			for (TideEvent tmp : output) {
				if (tmp.eventTime > endTime) {
					break;
				}
				stop = tmp;
			}
			
			// now put in relevantEvents any event in start..stop of certain types
			for (TideEvent te = start; te != stop; te = output.get(output.indexOf(te) +1)) {
				switch (te.eventType) {
				case max:
				case min:
					relevantEvents.add(te);
					break;
				case slackrise:
					if (haveFloodBegins()) {
						relevantEvents.add(te);
					}
					break;
				case slackfall:
					if (haveEbbBegins()) {
						relevantEvents.add(te);
					}
					break;
				default:
					break;
				}
			}
		}
		
		long delta = Global.DAYSECONDS;
		// With no usable events from output, predicts known events over a window that doubles each
		// pass.
		while (relevantEvents.isEmpty()) {
			// get some raw events to play with
			predictTideEvents (startTime - delta, endTime + delta, relevantEvents, TideEventsFilter.knownTideEvents);
			delta *= 2;
		}
		
		delta = Global.DAYSECONDS;
		// Ensures one event lies before startTime and one at or after endTime so crossings near
		// both ends have two neighbours.
		while (relevantEvents.firstElement().eventTime >= startTime) {
			extendRange(relevantEvents, Direction.backward, delta, TideEventsFilter.knownTideEvents);
			delta *= 2;
		}
		
		delta = Global.DAYSECONDS;
		while (relevantEvents.lastElement().eventTime < endTime) {
			extendRange(relevantEvents, Direction.forward, delta, TideEventsFilter.knownTideEvents);
			delta *= 2;
		}
		
		// Finally we're prepared for the main loop:
	    {
			TideEvent left_te = null, right_te;
			for (TideEvent tmp : relevantEvents) {
				
				right_te = tmp;
				if (left_te == null) {
					left_te = right_te;
					continue;
				}
		
				assert (left_te.uncorrectedEventTime != 0);
				assert (right_te.uncorrectedEventTime != 0);
				assert (!left_te.uncorrectedEventLevel.isNull());
				assert (!right_te.uncorrectedEventLevel.isNull());
				
				// For currents, a slack is interpolated as a zero crossing after a max lacking an
				// ebb offset or a min lacking a flood offset.
				if (isCurrent && ((left_te.eventType == EventType.max && !haveEbbBegins()) || (left_te.eventType == EventType.min && !haveFloodBegins()))) {
					// find slack mark crossings (always goes zero, doesn't care about offset)
					new_te = new TideEvent();
					new_te.eventTime = findInterpolatedSubstationMarkCrossing (left_te, right_te, new PredictionValue(predictUnits() , 0.0), isRising);
					// A nonzero time is a found crossing; it is completed and kept only inside
					// [startTime, endTime).
					if (new_te.eventTime != 0) {
						new_te.eventType = isRising.value ? EventType.slackrise : EventType.slackfall;
						finishTideEvent (new_te);
						
						if (new_te.eventTime >= startTime && new_te.eventTime < endTime) {
							output.add (new_te);
						}
					}
				}
				
				// With a mark level set, the same pair is also searched for that level.
				if (!markLevel.isNull()) {
					// find regular mark crossings
					new_te = new TideEvent();
					new_te.eventTime = findInterpolatedSubstationMarkCrossing (left_te, right_te, markLevel._pv, isRising);
					if (new_te.eventTime != 0) {
						new_te.eventType = isRising.value ? EventType.markrise : EventType.markfall;
						finishTideEvent (new_te);
						if (new_te.eventTime >= startTime && new_te.eventTime < endTime) {
							output.add (new_te);
						}
					}
				}
				// Each right event becomes the left end of the next pair.
				left_te = right_te;
			}
		}
	}
	
	@Override
	public void predictTideEvents (long startTime, long endTime, TideEventsOrganizer output, TideEventsFilter filter) {
		super.predictTideEvents(startTime, endTime, output, filter);
		
		// Interpolated crossings are added only for unfiltered requests, and only when a mark
		// level is set or a flood or ebb begins offset is missing.
		if (filter == TideEventsFilter.noFilter && (!markLevel.isNull() || !haveFloodBegins() || !haveEbbBegins())) {
			addInterpolatedSubstationMarkCrossingEvents (startTime, endTime, output);
		}
	}
	
	@Override
	public void saveStation (SQLiteDatabase db, int table_num) {
		super.saveStation(db, 2);
	}

}
