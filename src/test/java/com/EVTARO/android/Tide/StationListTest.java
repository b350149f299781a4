package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
		assertTrue(TestApp.indexedAtHandover);
		DGSTide.tabHost.setCurrentTab(2);
		DGSTide.mapact.getView().findViewById(R.id.btnStations).performClick();
		Intent open = shadowOf(app.get()).getNextStartedActivity();
		app.pause();
		ActivityController<SelectStationActivity> list = Robolectric.buildActivity(SelectStationActivity.class, open).setup();
		ListView lv = (ListView) list.get().findViewById(R.id.lvStationList);
		assertEquals(5407, lv.getAdapter().getCount());

		((EditText) list.get().findViewById(R.id.teEnterStation)).setText("The Battery");
		list.get().findViewById(R.id.btnSearch).performClick();
		TestApp.idleUntil(() -> lv.getAdapter().getCount() < 5407);
		int pos = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StationRef sr = (StationRef) lv.getItemAtPosition(i);
			assertTrue(sr.name.startsWith("The Battery"));
			if (sr.recordNumber == 184) pos = i;
		}
		lv.performItemClick(null, pos, 0);
		list.get().findViewById(R.id.btnOk).performClick();
		assertTrue(list.get().isFinishing());
		list.pause().stop().destroy();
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
		TestApp.idleUntil(() -> Global.Loaders.getHarmonicsLoader().isLoaded());
		TestApp.stop(app);
	}
}
