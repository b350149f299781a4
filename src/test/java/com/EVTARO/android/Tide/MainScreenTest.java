/*
 * Checks the main activity's tabs: on a start with no station, a dialog says so and its OK opens
 * the map, and each tab then shows its own fragment type. A second test starts with restore extras
 * and checks that the map tab reopens and that SelectStationActivity starts with the saved search
 * text.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void tabsSwitchBetweenGraphOverviewAndMap() {
		ActivityController<DGSTide> app = TestApp.start();
		// No station yet: the Graph tab says so, and its OK leads to the map.
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Global.getRString(R.string.strNoStation), shadowOf(none).getMessage().toString());
		none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Class<?>[] shown = { GraphActivity.class, OverviewActivity.class, MapActivity.class };
		// The loop counts down from the map tab, which the OK already selected, so only tabs 1 and
		// 0 need switching.
		for (int i = 2; i >= 0; i--) {
			if (i < 2) DGSTide.tabHost.setCurrentTab(i);
			TestApp.idle();
			String tag = DGSTide.tabHost.getCurrentTabTag();
			assertTrue(shown[i].isInstance(app.get().getSupportFragmentManager().findFragmentByTag(tag)));
		}
		// lastGraph records the graph tab, which was the last one visited.
		assertEquals(DGSTide.GraphViews.GraphView, DGSTide.lastGraph);
		TestApp.stop(app);
	}

	@Test
	public void restartReopensLastTabAndActivity() {
		Intent restore = new Intent();
		// These extras name the tab to reopen, the activity to restart and the text to hand to it.
		restore.putExtra("LAST_GRAPH", "MapView");
		restore.putExtra("ACT_RESTORE", "SelectStationActivity");
		restore.putExtra("TEXT_RESTORE", "Battery");
		ActivityController<DGSTide> app = TestApp.start(restore);
		assertEquals(2, DGSTide.tabHost.getCurrentTab());
		Intent next = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(SelectStationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Battery", next.getStringExtra("TEXT_RESTORE"));
		// The flag is set when the station list is reopened, as it is when that list is opened
		// from the map.
		assertTrue(DGSTide.doNotStopHarmLoader);
		TestApp.stop(app);
	}
}
