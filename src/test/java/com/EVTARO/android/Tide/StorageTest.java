package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The bundled data copied into app storage, and the selected station kept in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private static final String BATTERY = "The Battery, New York Harbor, New York";

	/** Waits for the app's threads of that name to end. */
	private static void join(String name) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name)) t.join();
	}

	/** A copy of the bundled data that fails part way leaves no data file, so the next start copies again. */
	@Test
	public void copyCutShortLeavesNoDataFile() throws Exception {
		File dst = new File(RuntimeEnvironment.getApplication().getFilesDir(), "harmonics.tcd");
		InputStream failing = new InputStream() {
			private int left = 5000;

			@Override
			public int read() throws IOException {
				if (left-- <= 0) throw new IOException("No space left on device");
				return 'x';
			}
		};
		Method copy = Loader.class.getDeclaredMethod("copyFile", InputStream.class, File.class);
		copy.setAccessible(true);
		try {
			copy.invoke(Robolectric.buildActivity(Loader.class).get(), failing, dst);
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		assertFalse(dst.exists());
	}

	/**
	 * Station info loads stations without saving them; the one saved after is the one stored, also
	 * when it is the station already in the database, and its constituents read back with their years.
	 */
	@Test
	public void stationSavedAfterOthersWereLoadedIsTheOneStored() throws Exception {
		ActivityController<DGSTide> app = TestApp.start();
		DataLoaders.StationLoader sl = Global.Loaders.getStationLoader();
		AtomicBoolean loaded = new AtomicBoolean();
		Handler ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				loaded.set(m.what == Global.MSG.MSG_STATION_LOAD_DONE);
			}
		};
		for (int pass = 0; pass < 2; pass++) {
			for (long rec : new long[] { 100, 184 }) {
				loaded.set(false);
				sl.loadStation(ui, rec, false);
				TestApp.idleUntil(loaded::get);
				assertEquals(rec, sl.getStation()._stationRef.recordNumber);
			}
			sl.saveToDB();
			join("Station Loader Thread");
			TestApp.idleUntil(() -> !dbStation.getInstance(null).isSavig());
			assertEquals(BATTERY, Global.Loaders.getHarmonicsLoader().getHarmonicsFile().getStationDB(app.get()).name);
		}
		dbStation dbs = dbStation.getInstance(null);
		dbs.open();
		Vector<Constituent> cs = dbs.getConstituents(1);
		dbs.close();
		Vector<Constituent> own = Global.Loaders.getHarmonicsLoader().getStationIndex().getStationRefByRecNr(184).load().constituents._constituents;
		assertEquals(own.size(), cs.size());
		assertEquals(own.get(0)._firstValidYear._year, cs.get(0)._firstValidYear._year);
		assertEquals(own.get(0)._lastValidYear._year, cs.get(0)._lastValidYear._year);
		TestApp.stop(app);
	}

	/** A save that fails, before or inside its transaction, keeps the station saved before and ends as a save does. */
	@Test
	public void failedSaveKeepsTheStationSavedBefore() {
		ActivityController<DGSTide> app = TestApp.startAt(184);
		AtomicBoolean openFails = new AtomicBoolean(true);
		TestApp.set(dbStation.class, "instance", new dbStation(app.get()) {
			@Override
			public void openWrite() {
				if (openFails.get()) throw new SQLiteCantOpenDatabaseException();
				super.openWrite();
			}

			@Override
			public void writeStationRef(StationRef stationRef) {
				throw new SQLiteFullException();
			}
		});
		for (boolean fails : new boolean[] { true, false }) {
			openFails.set(fails);
			dbStation.getInstance(null).writeStation(Global.selectedStation.getStation());
			TestApp.idleUntil(() -> !dbStation.getInstance(null).isSavig());
			assertEquals(184, dbStation.getInstance(null).getStationRecordNumber());
		}
		TestApp.stop(app);
	}

	/**
	 * A load that finds a save running waits for its end; the end comes here while the load is
	 * between reading the saving flag and its wait, and still wakes it.
	 */
	@Test
	public void loadWaitingForASaveGoesOnWhenTheSaveEnds() throws Exception {
		ActivityController<DGSTide> app = TestApp.startAt(184);
		AtomicBoolean checked = new AtomicBoolean();
		TestApp.set(dbStation.class, "instance", new dbStation(app.get()) {
			@Override
			public boolean isSavig() {
				boolean saving = super.isSavig();
				if (Looper.myLooper() == null) {
					checked.set(true);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return saving;
			}
		});
		dbStation.getInstance(null).writeStation(Global.selectedStation.getStation());
		join("Station DBSaver Thread");
		DataLoaders.StationLoader sl = Global.Loaders.getStationLoader();
		sl.loadStation(null, 100, false);
		while (!checked.get()) Thread.sleep(1);
		TestApp.idleUntil(() -> sl.getStation()._stationRef.recordNumber == 100);
		TestApp.stop(app);
	}
}
