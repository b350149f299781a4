package com.EVTARO.android.Tide;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 *  This class' purpose is to abstract the complexity of loading the station
 *  data inside a separate thread.
 *  
 *  This class contains two subclasses: StationLoader and HarmonicsLoader
 *  StationLoader is responsible to load station data, single station at a time. 
 *  HarmonicsLoader is responsible to index the harmonics file
 *  
 *  Communication between the UI and the two subclasses is done via Handler's messages.
 */
public class DataLoaders {

	private StationLoader   stLoader   = null;         // Object for station loading
	private HarmonicsLoader harmLoader = null;         // Object for station indexing

	public DataLoaders() {
		stLoader = new StationLoader();
		harmLoader = new HarmonicsLoader();
	}

	/**
	 * Recreated on demand if the field was cleared.
	 */
	public StationLoader getStationLoader() {
		if (stLoader == null) stLoader = new StationLoader();
		return stLoader;
	}

	public HarmonicsLoader getHarmonicsLoader() {
		if (harmLoader == null) harmLoader = new HarmonicsLoader();
		return harmLoader;
	}

	/**
	 *  Loads the TCD harmonics file.
	 *  Indexes it, and return a StationIndex with the stations.
	 */

	public class HarmonicsLoader {
		private boolean         isLoaded     = false;	        // Is the DB indexed already
		private boolean         inProgress   = false; 		    // Is the indexing in progress
		private Handler         uiHandler    = null;            // Handler to dispatch messages to the UI
		private MyHarmHandler   mHandler;                       // Handler for receiving messages from the loader thread
		private HarmonicsLoaderThread hlt = null; 	            // Object to hold the indexer thread
		private StationIndex    stIndex;	    // Station Index
		private HarmonicsFile   harmonicsfile; // Harmonics file

		// For tracking the progress of the index loading
		private int   harmTotal      = 0;
		private int   harmProgress   = 0;
		/**
		 * Stays -1 until the first 401 message reports a stage size.
		 */
		private int   harmStageTotal = -1;
		private int   harmStage      = 0;

		public HarmonicsLoader() {
			Logger.log("HarmonicsLoader", "Creating handler.");
			mHandler = new MyHarmHandler(this);
			// hlt is always null here, so creating a loader always starts indexing at once.
			if (hlt == null) {
				inProgress = true;
				Logger.log("HarmonicsLoader", "Creating thread.");
				hlt = new HarmonicsLoaderThread(); // Creates new thread to load stations
				hlt.setName("Harmonics Loader Thread");
				Logger.log("HarmonicsLoader", "Starting thread.");
				hlt.start();
			}
		}

		/**
		 *  Receives the messages from the indexing thread and relays them
		 *  to the UI handler.
		 */
		public void handleMessage(Message msg) {
			Message uiMsg;
			switch (msg.what) {
			case Global.MSG.MSG_HARMONICS_HEAD_READED:
				// Relay to the UI, which decides when to continue;
				// without a UI handler the work is continued directly.
				if (uiHandler != null) {
					uiMsg = uiHandler.obtainMessage();
					uiMsg.what = Global.MSG.MSG_HARMONICS_HEAD_READED;
					uiMsg.arg1 = harmTotal;
					uiHandler.sendMessage(uiMsg);
				} else {
					continueWork();
				}
				break;
			case Global.MSG.MSG_HARMONICS_TOTAL: // Before each index stage we are receiving this message 
				harmStageTotal = msg.arg1;
				// Progress assumes two indexing stages of equal size, so with 500 items per stage
				// the UI maximum is 1000.
				harmTotal = harmStageTotal * 2; // calculate the total for the case of 2 stages
				if (uiHandler != null) {
					// Sort of preparing for loading, setting the max progress to the UI 
					uiMsg = uiHandler.obtainMessage();
					uiMsg.what = Global.MSG.MSG_HARMONICS_TOTAL;
					uiMsg.arg1 = harmTotal;
					uiHandler.sendMessage(uiMsg);
				}
				break;
			case Global.MSG.MSG_HARMONICS_PROGRESS: // Indexing is in progress
				switch (harmStage) {
				case 0:
					harmProgress = msg.arg1;
					break;
				case 1:
					// In the second stage, progress is offset by one stage's total: with 500 per
					// stage, item 120 reports 620.
					harmProgress = harmStageTotal+msg.arg1;
					break;
				}
				if (uiHandler != null) {
					uiMsg = uiHandler.obtainMessage();
					uiMsg.what = Global.MSG.MSG_HARMONICS_PROGRESS;
					uiMsg.arg1 = harmProgress;
					uiHandler.sendMessage(uiMsg);
				}
				break;
			case Global.MSG.MSG_HARMONICS_PROGRESS_STAGE: // End of index stage 
				harmStage++;
				if (uiHandler != null) uiHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_PROGRESS_STAGE);
				break;
			case Global.MSG.MSG_HARMONICS_DONE: // Indexing completed.
				inProgress = false;
				isLoaded = true;
				hlt = null;
				if (uiHandler != null) uiHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_DONE);
				break;  					
			}
		}	

		/**
		 * When we want to set some other handler,
		 * we must use this method.
		 * @param uiHandler
		 */
		public synchronized void setHandler(Handler uiHandler) {
			this.uiHandler = uiHandler;
		}

		public synchronized boolean isLoaded() {
			return isLoaded;
		}

		public synchronized boolean inProgress() {
			return inProgress;
		}

		public StationIndex getStationIndex() {
			return stIndex; 
		}

		public synchronized int getProgressTotal() {
			return harmTotal;	
		}

		public synchronized int getProgressStageTotal() {
			return harmStageTotal;	
		}

		public synchronized int getProgressProgress() {
			return harmProgress;
		}

		public synchronized int getProgressStage() {
			return harmStage;
		}

		public HarmonicsFile getHarmonicsFile() {
			return harmonicsfile;
		}

		public synchronized boolean isPaused() {
			// Paused means the indexer thread is blocked in WAITING state.
			return hlt != null && hlt.getState() == Thread.State.WAITING;
		}

		public synchronized void pause(){
			Logger.log("HarmonicsLoader", "Pause thread!");
			// Skip the pause request when the indexer is already waiting.
			if (hlt != null && hlt.getState() != Thread.State.WAITING) 
				ThreadSync.TCDSynchro.pause();
		}
		public synchronized void continueWork() {
			// Resumes whatever the thread's state: a pause the indexer has not reached yet is
			// cleared too, so it does not wait after this call.
			if (hlt != null) {
				ThreadSync.TCDSynchro.resume();
				Logger.log("HarmonicsLoader", "Harmonics continued. Thread state: " + getThreadState(hlt.getState()));
			} else {
				Logger.log("HarmonicsLoader", "Harmonics not running.");
			}
		}
		public String getThreadState(Thread.State st){
			String ret = "UNKNOWN";
			if (st == Thread.State.BLOCKED) ret = "BLOCKED";
			else if (st == Thread.State.NEW) ret = "NEW";
			else if (st == Thread.State.RUNNABLE) ret = "RUNNABLE";
			else if (st == Thread.State.TERMINATED) ret = "TERMINATED";
			else if (st == Thread.State.TIMED_WAITING) ret = "TIMED_WAITING";
			else if (st == Thread.State.WAITING) ret = "WAITING";
			return ret;
		}

		public void stop() {
			Logger.log("HarmonicsLoader", "Stop thread!");
			// The loader thread clears hlt as it ends, so the thread is taken once.
			HarmonicsLoaderThread t = hlt;
			if (t != null && t.isAlive()) {
				inProgress = false;
				isLoaded = false;
				// Resume before interrupting, so a loader parked by pause() can move on and end.
				ThreadSync.TCDSynchro.resume();
				t.interrupt();
				// Retry join until the loader thread has actually ended; each interruption of this
				// thread re-interrupts the loader.
				while (true) {					
					try {
						t.join();
						break;
						} catch (InterruptedException e) {
							t.interrupt();
							Logger.log("HarmonicsLoader", "Stop thread exception: " + e);
							continue;
						}
				}
				hlt = null;
			}
		}

		class HarmonicsLoaderThread extends Thread {
			@Override
			public void run() { 
				Logger.log("HarmonicsLoaderThread", "new HarmonicsFile");
				harmonicsfile = new HarmonicsFile(Global.rafTCDfile);
				harmonicsfile.open(mHandler);
				Logger.log("HarmonicsLoaderThread", "new StationIndex()");
				stIndex  = new StationIndex();
				Logger.log("HarmonicsLoaderThread", "stIndex.load");
				stIndex.load(mHandler);
				// With a known GPS location stations are ordered by distance, otherwise by name.
				if (Global.GPS.location != null)
					stIndex.sort(StationIndex.SortKey.sortByDist);
				else 
					stIndex.sort(StationIndex.SortKey.sortByName);								        	       
				Logger.log("HarmonicsLoaderThread", "send msg - thread done.");
				// Message 404 marks indexing complete on the handler side; it clears inProgress
				// and sets isLoaded.
				mHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_DONE);
				// Under the loader's lock, as pause(), continueWork() and isPaused() read hlt under it.
				synchronized (HarmonicsLoader.this) {
					hlt = null;
				}
			}			
		}
	}

	/**
	 *  This subclass loads a single station from the Harmonics file,
	 *  when the station is selected for display.
	 */
	public class StationLoader {
		private MyStHandler				mHandler;
		private StationLoaderThread 	slt;
		private Handler 				uiHandler;
		private Station 				station      = null;
		private long                    lastStation  = -1;
		private boolean 				savedToDB	 = false;
		public  void    				showDialog() {};
		public  void    				dismissDialog() {};


		public StationLoader() {
			mHandler = new MyStHandler(this);
		}

		public void handleMessage(Message m) {
			switch (m.what) {
			case Global.MSG.MSG_STATION_LOAD_DONE:
				slt = null;
				// Remember which record is loaded, so a later request for the same record replies
				// 301 without reloading.
				if (station != null) lastStation = station._stationRef.recordNumber; else lastStation  = -1;
				if (uiHandler != null) uiHandler.sendEmptyMessage(Global.MSG.MSG_STATION_LOAD_DONE);
				break;
			case Global.MSG.MSG_HARMONICS_IN_PROGRESS:
				if (uiHandler != null) uiHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_IN_PROGRESS);
				break;
			case Global.MSG.MSG_DB_STATION_SAVE_DONE:
				// Message 501 wakes a loader thread parked in wait() inside run(). Taking the
				// thread's monitor waits until that thread has reached wait(), so the wakeup is not lost.
				if (slt != null) {
					synchronized (slt) {
						slt.notifyAll();
					}
				}
				break;
			}
		}

		/**
		 * @return the station
		 */
		public Station getStation() {
			return station;
		}

		public void saveToDB() {
			if (station != null && !savedToDB) {
				// Writes the current station once; savedToDB blocks repeat writes until the next
				// loadStation resets it.
				slt = new StationLoaderThread();
				slt.setName("Station Loader Thread");
				slt.saveOnlyDB = true;
				slt.start();
				savedToDB = true;
			}
		}

		public void loadStation(Handler uiHandler, long recNr) {
			loadStation(uiHandler, recNr, true);
		}
		/**
		 * @param recNr the record number of the station to load
		 */
		public void loadStation(Handler uiHandler, long recNr, boolean saveToDB) {
			this.uiHandler = uiHandler;
			// A record number of -1 means no station; the UI gets 302 and nothing is loaded.
			if (recNr == -1) {
				station = null;
				lastStation = recNr;
				if (uiHandler != null) uiHandler.sendEmptyMessage(Global.MSG.MSG_STATION_NOT_EXISTS); // No station selected
			} else {
				// Reload only when nothing is loaded or a different record is requested.
				if (station == null || lastStation != recNr) { // Not in instance state from before
					slt = new StationLoaderThread();
					slt.setName("Station Loader Thread");
					slt.recNr = recNr;
					slt.saveToDB = saveToDB;
					// The station kept in the database is saved already.
					savedToDB = saveToDB || recNr == Global.selectedStation.dbStationRef;
					slt.start();
				} else {
					if (station != null && lastStation == recNr && uiHandler != null) 
						uiHandler.sendEmptyMessage(Global.MSG.MSG_STATION_LOAD_DONE);
				}
			}
		}

		private class StationLoaderThread extends Thread {
			public long     recNr;
			public boolean  saveToDB;
			public boolean  saveOnlyDB = false;

			public void run() {
				if (harmLoader != null) {
					if (saveOnlyDB) {
						dbStation.getInstance(Global.getContext()).writeStation(station);
					} else {
						// The station kept in the database is read through the harmonics file, not
						// through the index.
						if (recNr == Global.selectedStation.dbStationRef) {
							station = harmLoader.getHarmonicsFile().getStationDB(Global.getContext());
							if (mHandler != null) mHandler.sendEmptyMessage(Global.MSG.MSG_STATION_LOAD_DONE);
						} else {
							// While indexing runs the index cannot be used, so the UI gets 405 and
							// no station is loaded.
							if (harmLoader.inProgress()) {
								if (mHandler != null) mHandler.sendEmptyMessage(Global.MSG.MSG_HARMONICS_IN_PROGRESS); // Harmonics loading in progress.   								
								return;
							} else {
								// Synchronized on the thread itself so wait() holds its monitor.
								// mHandler is registered with dbStation before its saving flag is
								// read, so a save ending meanwhile still sends 501 here; while
								// dbStation is still saving, this thread waits for message 501.
								dbStation dbs = dbStation.getInstance(Global.getContext());
								synchronized (this) {
									dbs.setHandler(mHandler);
									if (dbs.isSavig()) { // Already saving to DB
										try {
											wait();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}	
									} 
								}
								// Only the records of the station loaded now are queued for the database.
								dbs.clearQueue();
								Logger.startMethod("Station.load");
								station = harmLoader.getStationIndex().getStationRefByRecNr(recNr).load();
								Logger.stopMethod("Station.load");
								if (saveToDB) {
									Logger.startMethod("Station.writeStation");
									dbStation.getInstance(Global.getContext()).writeStation(station);
									Logger.stopMethod("Station.writeStation");
								}
								Logger.showInfo();
								if (mHandler != null) mHandler.sendEmptyMessage(Global.MSG.MSG_STATION_LOAD_DONE);	
							}
						}
						slt = null;
					}
				}
			}
		}
	}

	//Explicitly declared and static, holds a WeakReference to the Class
	static class MyHarmHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding the loader alive; once it is
		 * collected, messages are dropped.
		 */
		private final WeakReference<HarmonicsLoader> cls;
		public MyHarmHandler(HarmonicsLoader c) {
			super();
			cls = new WeakReference<DataLoaders.HarmonicsLoader>(c);
		}

		@Override
		public void handleMessage(Message msg) {
			HarmonicsLoader c = cls.get();
			if (c != null) {
				c.handleMessage(msg);
			}
		}
	}

	static class MyStHandler extends Handler {
		private final WeakReference<StationLoader> cls;

		public MyStHandler(StationLoader c) {
			super();
			cls = new WeakReference<StationLoader>(c);
		}

		@Override
		public void handleMessage(Message msg) {
			StationLoader c = cls.get();
			if (c != null) {
				c.handleMessage(msg);
			}
		}
	}

}
