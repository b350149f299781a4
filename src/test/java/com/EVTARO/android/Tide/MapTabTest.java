package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Map tab on an 800x480 landscape surface: the world view centred on Greenwich, then a tap on
 * the south coast of England, a drag, a new surface size, the zoom-out button and a station picked
 * through the Stations button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest {
	// A vertex of the Dorset coast (cell 50,-2) and a point of the open Atlantic.
	private static final double COAST_LAT = 50.708611, COAST_LON = -2.0;
	private static final double SEA_LAT = 45, SEA_LON = -20;

	private static void drawn(MapView v) {
		TestApp.idleUntil(() -> v.mdt == null && !v.mapdraw.needRedrawMap);
	}

	private static int[] pixel(MapDraw d, double lat, double lon) {
		Refs.refInt x = new Refs.refInt(), y = new Refs.refInt();
		assertTrue(d.translateCoordinates(lat, lon, x, y));
		return new int[] {x.value, y.value};
	}

	/** Whether a black coast line passes through the pixel or one next to it. */
	private static boolean coastAt(Bitmap b, int[] p) {
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				if (Color.red(b.getPixel(p[0] + dx, p[1] + dy)) < 128) return true;
		return false;
	}

	private static void tap(MapView v, int[] p) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	@Test
	public void mapDrawsCoastZoomsInOnTapPansOnDragAndZoomsOut() {
		ActivityController<DGSTide> app = TestApp.start();
		DGSTide.tabHost.setCurrentTab(2);
		TestApp.idle();
		MapView v = (MapView) app.get().findViewById(R.id.mapView);
		v.surfaceChanged(v.getHolder(), 0, 800, 480);
		drawn(v);
		MapDraw d = v.mapdraw;
		Bitmap b = d.getCacheBMP();
		int[] coast = pixel(d, COAST_LAT, COAST_LON);
		int[] sea = pixel(d, SEA_LAT, SEA_LON);
		assertTrue(coastAt(b, coast));
		assertEquals(Color.WHITE, b.getPixel(sea[0], sea[1]));

		tap(v, coast);
		drawn(v);
		assertEquals(1, d.zoomLevel);
		// The tapped coast now lies near the centre; at its world-view pixel is the open sea.
		int[] near = pixel(d, COAST_LAT, COAST_LON);
		assertTrue(Math.abs(near[0] - 400) < 10 && Math.abs(near[1] - 240) < 10);
		assertTrue(coastAt(b, near));
		assertEquals(Color.WHITE, b.getPixel(coast[0], coast[1]));

		// A drag pans the map with the finger.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 240, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 240, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 240, 0));
		drawn(v);
		int[] panned = pixel(d, COAST_LAT, COAST_LON);
		assertEquals(near[0] + 100, panned[0], 1);
		assertTrue(coastAt(b, panned));

		// A new size while zoomed in: the world view is drawn anew on zooming out.
		v.surfaceChanged(v.getHolder(), 0, 720, 480);
		drawn(v);
		app.get().findViewById(R.id.btnZoomOut).performClick();
		drawn(v);
		assertEquals(0, d.zoomLevel);
		b = d.getCacheBMP();
		assertTrue(coastAt(b, pixel(d, COAST_LAT, COAST_LON)));
		sea = pixel(d, SEA_LAT, SEA_LON);
		assertEquals(Color.WHITE, b.getPixel(sea[0], sea[1]));

		// A station picked through the Stations button is marked once the map's surface is back.
		app.get().findViewById(R.id.btnStations).performClick();
		Intent open = shadowOf(app.get()).getNextStartedActivity();
		app.pause();
		ActivityController<SelectStationActivity> list = Robolectric.buildActivity(SelectStationActivity.class, open).setup();
		ListView lv = (ListView) list.get().findViewById(R.id.lvStationList);
		lv.performItemClick(null, 0, 0);
		list.get().findViewById(R.id.btnOk).performClick();
		list.pause();
		shadowOf(app.get()).receiveResult(open, Activity.RESULT_OK, new Intent());
		app.resume();
		v.surfaceChanged(v.getHolder(), 0, 720, 480);
		drawn(v);
		Coordinates st = ((StationRef) lv.getItemAtPosition(0)).coordinates;
		int[] at = pixel(d, st.lat(), st.lng());
		int dot = b.getPixel(at[0], at[1]);
		assertTrue(Color.blue(dot) > Color.red(dot) && Color.blue(dot) > Color.green(dot));
		list.stop().destroy();
		TestApp.stop(app);
	}
}
