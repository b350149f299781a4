/*
 * Checks the map tab's GPS button. A simulated fix far from any station brings up a dialog giving
 * the nearest one's distance and keeps the map showing. A fix beside New York Harbor selects a
 * station less than 2 km away and switches to the graph tab.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FindClosestTest {
	private void fixAt(double lat, double lng) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The shadow LocationManager hands the fix to its listeners, and idling runs the main
		// looper so the activity reacts before the next assertion.
		shadowOf(lm).simulateLocation(here);
		TestApp.idle();
	}

	@Test
	public void gpsButtonPicksStationWithin500kmElseSaysHowFar() {
		ActivityController<DGSTide> app = TestApp.start();
		DGSTide.tabHost.setCurrentTab(2);
		TestApp.idle();

		DGSTide.mapact.getView().findViewById(R.id.btnGPS).performClick();
		// This point in the South Pacific is far from every station, so no station is picked.
		fixAt(-50.0, -120.0);
		AlertDialog far = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(far).getMessage().toString().startsWith(Global.getRString(R.string.strNoNearestStation) + "\nNearest at "));
		far.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog leaves the map tab, index 2, showing.
		assertEquals(2, DGSTide.tabHost.getCurrentTab());

		DGSTide.mapact.getView().findViewById(R.id.btnGPS).performClick();
		fixAt(40.70, -74.02);
		// Index 0 is the graph tab, which a successful pick opens.
		assertEquals(0, DGSTide.tabHost.getCurrentTab());
		StationRef picked = Global.Loaders.getHarmonicsLoader().getStationIndex()
				.getStationRefByRecNr(Global.selectedStation.selectedStationRef);
		float[] metres = new float[1];
		Location.distanceBetween(40.70, -74.02, picked.coordinates.lat(), picked.coordinates.lng(), metres);
		// distanceBetween writes the distance in metres into element 0.
		assertTrue(metres[0] < 2000);
		TestApp.stop(app);
	}
}
