/*
 * Runs the app from start-up to the main screen and prints the activity, the index size, the
 * current tab and the selected station. It then checks that the harmonics loader finished, that
 * all 5407 stations were indexed and that the data files were copied out.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: the app from Loader to the main screen, printing what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void loaderCopiesDataIndexesEveryStationAndShowsMainScreen() {
		ActivityController<DGSTide> app = TestApp.start();
		StationIndex index = Global.Loaders.getHarmonicsLoader().getStationIndex();
		System.out.println("Main screen: " + app.get().getClass().getSimpleName());
		System.out.println("Stations indexed: " + index.size());
		System.out.println("Selected tab: " + DGSTide.tabHost.getCurrentTabTag());
		Station st = Global.selectedStation.getStation();
		// getStation is null until a station is chosen, and then "none" is printed.
		System.out.println("Selected station: " + (st == null ? "none" : st.name));

		assertTrue(Global.Loaders.getHarmonicsLoader().isLoaded());
		assertEquals(5407, index.size());
		assertTrue(new File(Global.tcdFileName).length() > 0);
		// wvs43.dat must be copied whole, with a length of exactly 4896768 bytes.
		assertEquals(new File(Global.shoreFolderName, "wvs43.dat").length(), 4896768);
		TestApp.stop(app);
	}
}
