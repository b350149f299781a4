/*
 * Holds the station references read from the harmonics file in a Vector, with sorting, lookup,
 * filtering and display formatting over them. load fills the list and reports progress to an
 * optional Handler. sort reorders the list in place and remembers its key so a repeated request
 * does no work. The lookups and query scan the list in its current order.
 */
package com.EVTARO.android.Tide;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class StationIndex extends Vector<StationRef> {

	private static final long serialVersionUID = 8289953447905308459L;

	public enum SortKey {
		sortByName,
		sortByLat,
		sortByLng,
		sortByDist
	}
	
	public enum QueryType {
		percentEqual,
		contains
	}
	
	/**
	 * Key of the latest sort call; null until the first sort.
	 */
	private SortKey lastSortKey;

	/**
	 * Builds fixed-width rows (name, Ref or Sub, then lat and lng or NULL) for up to maxLength
	 * stations from startAt, plus a trailing empty string. Example: 5 stations, startAt 3,
	 * maxLength 10 clamps to 2, giving rows 3 and 4 plus "".
	 */
	public List<String> makeStringList(int startAt, int maxLength) {
		if (super.size() > 0) {
			assert(startAt < super.size());
			if (super.size() - startAt < maxLength) maxLength = super.size() - startAt;
			String temp[] = new String[maxLength+1];
			for (int i = startAt; i < startAt+maxLength; i++) {
				String styp;
				if (super.get(i).isReferenceStation) styp = "Ref"; else styp = "Sub";
				String cbuf;
				if (super.get(i).coordinates.isNull()) cbuf = "       NULL       ";
				else {
					cbuf = String.format("%8.4f %9.4f", super.get(i).coordinates.lat(), super.get(i).coordinates.lng());
				}
				temp[i - startAt] = String.format("%-80.80s %-4.4s %18.18s", super.get(i).name, styp, cbuf);
			}
			temp[maxLength] = "";
			return Arrays.asList(temp);
		} else {
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Counts the stations with coordinates in each of twelve 30-degree sectors and returns the
	 * meridian of the fullest one. Ties go to the lowest sector, and an empty index gives -180.
	 */
	public double bestCenterLongitude() {
		long counters[] = new long[12];
		int i;
		for (i = 0; i < super.size(); i++) {
			Coordinates c = super.get(i).coordinates;
			if (!c.isNull()) {
				int j = Global.iround( (c.lng() + 180.0) / 30.0 ); // j is 0..12
				// Sector 12 is the +180 meridian, the same line as sector 0 at -180, so it folds
				// back into sector 0.
				if (j == 12) j = 0;
				assert(j >= 0 && j < 12);
				counters[j]++;
			}
		}
		int best = 0;
		for (i = 1; i < 12; i++) {
			if (counters[i] > counters[best]) best = i;
		}
		return (best * 30.0) - 180.0;
	}
	
	/**
	 * Appends references until the file returns null. A given handler gets a stage message first,
	 * then a progress message every 100 stations with the count in arg1, then a final one with the
	 * total.
	 */
	public void load(Handler owningHandler) {
		final int SIZE = 100;
		HarmonicsFile h = Global.Loaders.getHarmonicsLoader().getHarmonicsFile();
		if (owningHandler != null) owningHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_PROGRESS_STAGE); // beginning to index station names
		int i;
		// i starts at 1, so it equals the number added when the modulus test runs, and i-1 is the
		// total after the loop.
		for (i = 1 ; ; i++) {
			StationRef s = h.getNextStationRef();
			if (s == null) break;
			super.add(s);
			if (i % SIZE == 0 && owningHandler != null) {
				Message msg = new Message();
				msg.what = Global.MSG.MSG_HARMONICS_PROGRESS; // successfully loaded some stations
				msg.arg1 = i;	// current index value
				owningHandler.sendMessage(msg);
			}
			ThreadSync.TCDSynchro.checkState();
		}
		if (owningHandler != null) {
			Message msg = new Message();
			msg.what = Global.MSG.MSG_HARMONICS_PROGRESS; // have now finished successfully loading stations
			msg.arg1 = i-1;	// count of stations loaded
			owningHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Only the distance text is rebuilt; stored distances are kept as they are.
	 */
	public void unitsChanged() {
		for (int i = 0; i < super.size(); i++) {
			super.get(i).doDistStr();
		}
	}
	
	/**
	 * Asking for the same key as the last call returns without sorting.
	 */
	public void sort(SortKey sortKey) {
		if (lastSortKey == sortKey) return; // already sorted like that
		switch (sortKey) {
		case sortByName:
			lastSortKey = SortKey.sortByName;
			Collections.sort(this, new NameComparator());
			break;
		case sortByLat:
			lastSortKey = SortKey.sortByLat;
			Collections.sort(this, new LatComparator());
			break;
		case sortByLng:
			lastSortKey = SortKey.sortByLng;
			Collections.sort(this, new LngComparator());
			break;
		case sortByDist:
			// without a location fix, fall back to sorting by name, and remember name as the key
			lastSortKey = (Global.GPS.location != null) ? SortKey.sortByDist : SortKey.sortByName;
			if (Global.GPS.location != null) Collections.sort(this, new DistComparator());
			else Collections.sort(this, new NameComparator());
			break;
		default:
			assert(false);
		}
	}

	public StationRef getStationRefByRecNr(long recNr) {
		for (int i = 0; i < super.size(); i++) {
			if (super.get(i).recordNumber == recNr) return super.get(i);
		}
		return null;
	}

	/**
	 * Returns the first station whose name contains name anywhere, not only as an exact match, or
	 * null if none does.
	 */
	public StationRef getStationRefByLatin1Name(String name) {
		for (int i = 0; i < super.size(); i++) {
			if (super.get(i).name.indexOf(name) >= 0) return super.get(i);
		}
		return null;
	}

	// this will find me the station
	public StationRef getStationRefByName(String name) {
		return getStationRefByLatin1Name(name);
	}

	/**
	 * Appends every station whose name contains stub; both query types use this test, and
	 * arrayList is not cleared first.
	 */
	public void query(String stub, StationIndex arrayList, QueryType queryType) {
		for (int i = 0; i < super.size(); i++) {
			StationRef sr = super.get(i);
			boolean patternMatch = false;
			switch (queryType) {
			case percentEqual:
				if (sr.name.indexOf(stub) >= 0) patternMatch = true;
				else patternMatch = false;
				break;
			case contains:
				if (sr.name.indexOf(stub) >= 0) patternMatch = true;
				else patternMatch = false;
				break;
			default: assert(false);
			}
			if (patternMatch) arrayList.add(sr);
		}
		return;
	}	
	
}
