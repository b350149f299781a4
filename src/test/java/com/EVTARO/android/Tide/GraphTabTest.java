/*
 * Draws the Graph and Overview tabs of station 184 into bitmaps and checks them against the
 * station's own predictions. The checks cover where the flood fill peaks and dips, how Next and
 * Previous move the window, how a tap on the overview opens the graph at that day, and which time
 * zone labels events. Drawing ends on a separate thread, so frame waits for isDrawing to clear
 * before any pixel or time is read. The helpers share the static DGSTide.tabHost and the Timestamp
 * start date with the app.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import android.support.v4.app.Fragment;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The Graph and Overview tabs of the Battery, New York, drawn from 2020-06-20 00:00 UTC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphTabTest {
	private static final long BATTERY = 184;
	private static final long JUNE_20_2020 = 1592611200L;

	private static Fragment tab(ActivityController<DGSTide> app, int i) {
		DGSTide.tabHost.setCurrentTab(i);
		// Idling lets the fragment transaction for the new tab run, so the lookup by tag finds the
		// fragment.
		TestApp.idle();
		return app.get().getSupportFragmentManager().findFragmentByTag(DGSTide.tabHost.getCurrentTabTag());
	}

	/** One frame of the view, as the screen would draw it, and then the drawing thread's end. */
	private static GraphDraw frame(GraphView v) {
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		GraphDraw gd = v.getGraphDraw();
		TestApp.idleUntil(() -> !gd.isDrawing);
		TestApp.idle();
		return gd;
	}

	private static GraphActivity graphFrom(ActivityController<DGSTide> app, long start) {
		GraphActivity g = (GraphActivity) tab(app, 0);
		Timestamp.setStartDate(start);
		// Setting needRedraw makes the next frame draw for the new start date.
		g.graphview.getGraphDraw().needRedraw = true;
		frame(g.graphview);
		return g;
	}

	@Test
	public void curveExtremesFallAtPredictedHighsAndLows() {
		ActivityController<DGSTide> app = TestApp.startAt(BATTERY);
		GraphView v = graphFrom(app, JUNE_20_2020).graphview;
		GraphDraw gd = v.getGraphDraw();
		int w = v.getWidth();
		// Top of the filled area per column.
		int[] top = new int[w];
		// For each column, top[x] becomes the first row from the top painted in the flood colour,
		// or stays -1 where there is none.
		for (int x = 0; x < w; x++) {
			top[x] = -1;
			for (int y = 0; y < v.getHeight() && top[x] < 0; y++)
				if (gd.bmp.getPixel(x, y) == Colors.flood) top[x] = y;
		}
		TideEventsOrganizer events = new TideEventsOrganizer();
		// Events are predicted from one hour after the start to one hour before the end, so the
		// one-hour search window around each event lies on the graph.
		Global.selectedStation.getStation().predictTideEvents(JUNE_20_2020 + 3600, gd.getTimeFromX(w) - 3600, events,
				TideEventsFilter.knownTideEvents);
		int checked = 0;
		// hourPx is the width of one hour: for example, a 48-hour span on 960 columns gives 960 *
		// 3600 / 172800 = 20 pixels.
		long hourPx = Math.round(w * 3600.0 / (gd.getTimeFromX(w) - JUNE_20_2020));
		for (TideEvent te : events) {
			boolean high = te.eventType == EventType.max;
			int xe = Math.round((float) w * (te.eventTime - JUNE_20_2020) / (gd.getTimeFromX(w) - JUNE_20_2020));
			// The extreme row within an hour either side, and the middle of the columns reaching it.
			int best = high ? Integer.MAX_VALUE : -1, sum = 0, n = 0;
			for (int x = (int) Math.max(0, xe - hourPx); x <= Math.min(w - 1, xe + hourPx); x++) {
				if (top[x] < 0) continue;
				// Screen rows grow downward, so a high is the smallest row and a low the largest;
				// a new extreme restarts the sum of columns.
				if (high ? top[x] < best : top[x] > best) { best = top[x]; sum = 0; n = 0; }
				if (top[x] == best) { sum += x; n++; }
			}
			// The mean column of the plateau at the extreme is turned back into a time, which must
			// lie within 12 minutes of the predicted event.
			long drawnAt = gd.getTimeFromX(Math.round((float) sum / n));
			assertEquals(te.eventType + " at " + te.eventTime, te.eventTime, drawnAt, 12 * 60);
			checked++;
		}
		assertTrue(checked >= 1);
		TestApp.stop(app);
	}

	@Test
	public void nextAndPreviousMoveTheStartByOneSpan() {
		ActivityController<DGSTide> app = TestApp.startAt(BATTERY);
		GraphActivity g = graphFrom(app, JUNE_20_2020);
		GraphDraw gd = g.graphview.getGraphDraw();
		int w = g.graphview.getWidth();
		// span is the number of seconds shown across the full width.
		long span = gd.getTimeFromX(w) - gd.getTimeFromX(0);
		assertEquals(JUNE_20_2020, gd.getTimeFromX(0));
		View next = g.getView().findViewById(R.id.btnGNext);
		View previous = g.getView().findViewById(R.id.btnGPrevious);
		assertEquals(View.VISIBLE, next.getVisibility());

		next.performClick();
		frame(g.graphview);
		// Next moves the shared start date forward by exactly one span.
		assertEquals(JUNE_20_2020 + span, Timestamp.getStartDate());
		assertEquals(JUNE_20_2020 + span, gd.getTimeFromX(0));
		previous.performClick();
		frame(g.graphview);
		previous.performClick();
		frame(g.graphview);
		// Two Previous clicks from start plus span land one span before the original start, and
		// the span itself stays the same.
		assertEquals(JUNE_20_2020 - span, gd.getTimeFromX(0));
		assertEquals(span, gd.getTimeFromX(w) - gd.getTimeFromX(0));
		TestApp.stop(app);
	}

	@Test
	public void overviewTapOpensGraphAtThatDay() {
		ActivityController<DGSTide> app = TestApp.startAt(BATTERY);
		OverviewActivity o = (OverviewActivity) tab(app, 1);
		Timestamp.setStartDate(JUNE_20_2020);
		o.overviewview.getGraphDraw().needRedraw = true;
		GraphDraw od = frame(o.overviewview);
		int w = o.overviewview.getWidth();
		// The overview must cover more than three days, so a tap at three quarters of its width
		// lands on a later day.
		assertTrue("overview spans days", od.getTimeFromX(w) - od.getTimeFromX(0) > 3 * 86400);

		int x = w * 3 / 4;
		long tapped = od.getTimeFromX(x);
		long t = SystemClock.uptimeMillis();
		o.overviewview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		// The up event lies 2 pixels from the down event, and the pair still counts as a tap that
		// switches to the graph.
		o.overviewview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 2, 102, 0));
		TestApp.idle();
		assertEquals(0, DGSTide.tabHost.getCurrentTab());

		GraphActivity g = (GraphActivity) app.get().getSupportFragmentManager()
				.findFragmentByTag(DGSTide.tabHost.getCurrentTabTag());
		long start = frame(g.graphview).getTimeFromX(0);
		// Integer division by 86400 gives the UTC day number, so the graph must start on the
		// tapped day and, below, within its first minute.
		assertEquals(tapped / 86400, start / 86400);
		assertTrue(start % 86400 < 60);
		TestApp.stop(app);
	}

	@Test
	public void stationZoneLabelsEventsInTheStationsTime() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("timezone", "3").putBoolean("use_system_datetime", false).commit();
		ActivityController<DGSTide> app = TestApp.startAt(BATTERY);
		TideEventsOrganizer events = new TideEventsOrganizer();
		Global.selectedStation.getStation().predictTideEvents(JUNE_20_2020, JUNE_20_2020 + 86400, events,
				TideEventsFilter.knownTideEvents);
		// The Graph tab labels each event with Timestamp.printTime.
		long t = events.iterator().next().eventTime;
		DateTimeFormatter newYork = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("America/New_York"));
		assertEquals(newYork.format(Instant.ofEpochSecond(t)), Timestamp.printTime(t));
		// Switched to UTC in the settings, the same event is labelled in UTC.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("timezone", "2").commit();
		DateTimeFormatter utc = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("UTC"));
		// startsWith allows printTime to add text after the UTC hours and minutes.
		assertTrue(Timestamp.printTime(t).startsWith(utc.format(Instant.ofEpochSecond(t))));
		TestApp.stop(app);
	}
}
