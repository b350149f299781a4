/*
 * Drives the favourites flow for station 184 through the main activity's menu and
 * FavoritesActivity, restarting the app between steps so each change is checked after it has been
 * stored. As the assertions read it, checkById is true while 184 is not a favourite and false once
 * it is.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	private static final String BATTERY = "The Battery, New York Harbor, New York";

	@Test
	public void favoriteIsAddedListedSelectedAndRemovedAcrossRestarts() {
		ActivityController<DGSTide> app = TestApp.startAt(184);
		assertTrue(Global.getFavorites().checkById(184));
		// clickMenuItem returns true only when the menu item was found and handled.
		assertTrue(shadowOf(app.get()).clickMenuItem(R.id.mGAddToFavorites));
		assertFalse(Global.getFavorites().checkById(184));
		TestApp.stop(app);

		app = TestApp.start();
		assertFalse(Global.getFavorites().checkById(184));
		shadowOf(app.get()).clickMenuItem(R.id.mGViewFavorites);
		// The activity is built from the intent the main screen started, so it gets the extras
		// that this menu path sets.
		ActivityController<FavoritesActivity> favs = Robolectric.buildActivity(FavoritesActivity.class,
				shadowOf(app.get()).getNextStartedActivity()).setup();
		ListView lv = (ListView) favs.get().findViewById(R.id.favList);
		assertEquals(BATTERY, lv.getItemAtPosition(0).toString());
		lv.performItemClick(null, 0, 0);
		assertEquals(184, Global.selectedStation.selectedStationRef);
		assertTrue(favs.get().isFinishing());

		favs = Robolectric.buildActivity(FavoritesActivity.class).setup();
		final ListView list = (ListView) favs.get().findViewById(R.id.favList);
		// The overridden getMenuInfo hands the handler list position 0, as a long press on the
		// first row would.
		favs.get().onContextItemSelected(new RoboMenuItem(Global.Menu.mREMOVEFAVORITEITEM) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(list, 0, 0);
			}
		});
		assertEquals(0, list.getAdapter().getCount());
		TestApp.stop(app);

		// After the removal, a fresh start must no longer find 184 among the favourites.
		app = TestApp.start();
		assertTrue(Global.getFavorites().checkById(184));
		TestApp.stop(app);
	}
}
