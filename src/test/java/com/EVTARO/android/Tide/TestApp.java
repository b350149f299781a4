package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the launcher does: Loader, then DGSTide once Loader hands over. Each
 * start is a fresh process: the app's singletons are dropped first, the files of the test stay.
 */
final class TestApp {
	/** Whether the index was complete when Loader handed over to the main screen. */
	static boolean indexedAtHandover;

	private TestApp() {}

	/** Starts with the station of record rec selected, and waits until the Graph tab has it. */
	static ActivityController<DGSTide> startAt(long rec) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("selectedStation", rec).commit();
		ActivityController<DGSTide> app = start();
		idleUntil(() -> Global.selectedStation.getStation() != null
				&& Global.selectedStation.getStation()._stationRef.recordNumber == rec
				&& !dbStation.getInstance(null).isSavig());
		return app;
	}

	static ActivityController<DGSTide> start() {
		return start(new Intent());
	}

	static ActivityController<DGSTide> start(Intent launch) {
		freshProcess();
		ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class, launch).setup();
		idleUntil(() -> loader.get().isFinishing());
		indexedAtHandover = Global.Loaders.getHarmonicsLoader().isLoaded();
		Intent main = shadowOf(loader.get()).getNextStartedActivity();
		assertEquals(DGSTide.class.getName(), main.getComponent().getClassName());
		loader.pause().stop().destroy();
		ActivityController<DGSTide> app = Robolectric.buildActivity(DGSTide.class, main).setup();
		idle();
		return app;
	}

	/** Ends the main screen as the user's Back does, releasing what Loader left to it. */
	static void stop(ActivityController<DGSTide> app) {
		app.pause().stop().destroy();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, as background threads post their results to it. */
	static void idleUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void freshProcess() {
		Global.destroy();
		ThreadSync.TCDSynchro.resume();
		set(Global.class, "favorites", null);
		for (Object helper : new Object[] { set(Global.class, "dbhelper", null), set(DBHelper.class, "instance", null) })
			if (helper != null) ((DBHelper) helper).close();
		set(Global.Dialog.class, "dialog", null);
		set(dbStation.class, "instance", null);
		set(PowerMgr.class, "instance", null);
		Global.prefs = null;
		Global.rafTCDfile = null;
		Global.JUST_STARTED = true;
		Global.selectedStation.selectedStationRef = -1;
		Global.selectedStation.dbStationRef = -1;
		Global.stationList.clear();
		DGSTide.lastGraph = DGSTide.GraphViews.GraphView;
		DGSTide.mapact = null;
		DGSTide.doNotStopHarmLoader = false;
	}

	/** Sets a static field and returns what it held. */
	static Object set(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			Object old = f.get(null);
			f.set(null, value);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
