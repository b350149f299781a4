/*
 * Runs the station list from the map tab: the full index, a search that narrows it to The Battery
 * entries, and OK saving record 184. A second start then opens that record from the database,
 * before the harmonics index is complete. A second test sorts a two-entry index by distance, first
 * before and then after a GPS fix exists.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {
	@Test
	public void listFiltersAndOkSavesStationThatNextStartOpensFromDatabase() {
		ActivityController<DGSTide> app = TestApp.start();
		// The first start hands over with the index complete; the second start, below, does not.
		assertTrue(TestApp.indexedAtHandover);
		DGSTide.tabHost.setCurrentTab(2);
		DGSTide.mapact.getView().findViewById(R.id.btnStations).performClick();
		// As from the menu, the index may go on while the list is open.
		assertTrue(DGSTide.doNotStopHarmLoader);
		Intent open = shadowOf(app.get()).getNextStartedActivity();
		// The main activity is paused as it would be behind the list, and it is resumed once the
		// list closes.
		app.pause();
		ActivityController<SelectStationActivity> list = Robolectric.buildActivity(SelectStationActivity.class, open).setup();
		ListView lv = (ListView) list.get().findViewById(R.id.lvStationList);
		assertEquals(5407, lv.getAdapter().getCount());

		((EditText) list.get().findViewById(R.id.teEnterStation)).setText("The Battery");
		list.get().findViewById(R.id.btnSearch).performClick();
		// The search runs asynchronously, so the test waits until the list shrinks below the full
		// 5407.
		TestApp.idleUntil(() -> lv.getAdapter().getCount() < 5407);
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StationRef sr = (StationRef) lv.getItemAtPosition(i);
			assertTrue(sr.name.startsWith("The Battery"));
			// The search may return several The Battery entries, and pos keeps the row of record
			// 184.
			if (sr.recordNumber == 184) pos = i;
		}
		lv.performItemClick(null, pos, 0);
		list.get().findViewById(R.id.btnOk).performClick();
		assertTrue(list.get().isFinishing());
		list.pause().stop().destroy();
		// OK has already switched the main activity to the graph tab, before it resumes.
		assertEquals(0, DGSTide.tabHost.getCurrentTab());
		app.resume();
		TestApp.idleUntil(() -> Global.selectedStation.getStation() != null
				&& !dbStation.getInstance(null).isSavig());
		assertEquals(184, Global.selectedStation.dbStationRef);
		TestApp.stop(app);

		app = TestApp.start();
		assertFalse(TestApp.indexedAtHandover);
		TestApp.idleUntil(() -> Global.selectedStation.getStation() != null);
		assertEquals("The Battery, New York Harbor, New York", Global.selectedStation.getStation().name);
		// The test waits for the loader to finish only after the station has opened.
		TestApp.idleUntil(() -> Global.Loaders.getHarmonicsLoader().isLoaded());
		TestApp.stop(app);
	}

	@Test
	public void distanceSortAskedBeforeAFixSortsByDistanceOnceItComes() {
		StationIndex index = new StationIndex();
		index.add(new StationRef(0, "Far", new Coordinates(60, 0), "UTC", true, false));
		index.add(new StationRef(1, "Near", new Coordinates(1, 0), "UTC", true, false));
		index.sort(StationIndex.SortKey.sortByDist);
		// With no location set, sorting by distance leaves the entries in the order they were
		// added.
		assertEquals("Far", index.get(0).name);
		// A fix at 0,0 gives the distances that calculateDistance works out from it.
		Global.GPS.location = new Location("gps");
		// On a 6371 km sphere, 60 degrees of arc is 6371 * 60 * pi / 180, about 6672 km, and 1
		// degree is about 111 km.
		index.get(0).distance = 6672;
		index.get(1).distance = 111;
		index.sort(StationIndex.SortKey.sortByDist);
		assertEquals("Near", index.get(0).name);
		// Clearing the static location keeps it from reaching later tests.
		Global.GPS.location = null;
	}
}
