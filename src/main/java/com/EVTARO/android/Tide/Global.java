/*
 * Keeps the app's process-wide state in static fields and nested holder classes: folder and file
 * names, the selected station, data loaders, graph and map drawers, a progress dialog, an ad view
 * and the open shoreline file. Most getters build their object on first call and then keep
 * returning it. destroy() stops the harmonics loader, closes the shoreline file and clears those
 * references, so the next getter call builds fresh ones. Resources must be set through
 * setResources before scaleFont, dpToPx or pxToDp run, and context must be set before the first
 * getDBHelper call.
 */
package com.EVTARO.android.Tide;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Global {

	// Toggles
	public static final boolean testMode = false;
	public static final boolean loggerMode = false;
	public static final boolean tracingMode = false;

	// Time constants
	public static final long zeroInterval = 0;
	public static final long FIVEMINMILLIS = 300000;
	/**
	 * Equals eventPrecision (15 seconds) as a fraction of a day: 15 / 86400 = 0.000173611...
	 */
	public static final double eventPrecisionJD = 0.00017361111111111112;
	/**
	 * Four days in seconds: 4 * 86400 = 345600.
	 */
	public static final double defaultPredictInterval = 4.0 * 86400.0;
	public static final long hour = 3600;
	public static final long HOURSECONDS = 3600;
	public static final long day = 86400;
	public static final long DAYSECONDS = 86400;
	/**
	 * intervalround gives 89428 seconds here, which is 24 h 50 min 28 s.
	 */
	public static final double tidalDay = intervalround(89428.32878719778);

	// Startup flag
	public static boolean JUST_STARTED = true;
	public static final String START_NORMAL = "START_NORMAL";
	public static final double eventSafetyMargin = 60.0;
	/**
	 * One less than eventSafetyMargin.
	 */
	public static final double eventSafetyMarginMinus1 = 59.0;

	public static final double aspectMagicNumber = 56160.0;

	public static final long eventPrecision = 15;

	// database creation constants
	public static final int TCD_DB_VERSION = 0;


	/**
	 * Constants
	 */

	public static final int pTIMESTAMP = 1;
	public static final int pINTERVAL = 2;
	public static final int pPREDICTION = 3;
	public static final int pTIDEEVENT = 4;
	public static final int pAMPLITUDE = 5;
	public static final int pANGLE = 6;

	public static String rootDir;
	public static String shoreFolderName;
	public static String tcdFolderName;
	public static String tempFolderName;
	public static String dbFolderName;

	public static String oldRootDir;

	public static String dbFileName;
	public static String shoreFileName;
	public static String tcdFileName;
	public static RandomAccessFile rafTCDfile = null;

	public static final int dialogFirstYear = 1700;
	public static final int dialogLastYear = 2100;

	public static Preferences prefs = null;
	private static Favorites favorites = null;

	public static String em = "";
	// Zero level image
	public static String zeroLevelBMPFile = "/zlfile.png";
	public static Bitmap zlBMP = null;

	public static float GRAPH_TILE_FONT_SIZE = 14.0f;
	public static float GRAPH_FONT_SIZE = 12.0f;


	public static void log(String message, int priority) {
	}

	/**
	 * Favorites, prefs, the DB helper and stationList are left as they are, and valmin/valmax keep
	 * their last values. JUST_STARTED is set back to true at the end, so the next start is handled
	 * as a first one.
	 */
	public static void destroy() {
		Logger.log("Global.destroy", "Destroing loaders.");
		// The harmonics loader is stopped before its reference is dropped, because nothing could
		// reach it to stop it afterwards.
		if (Loaders.harmLoader != null)
			Loaders.harmLoader.stop();
		// The remaining references should be garbage collected when we
		// have no references.
		Loaders.loaders = null;
		Loaders.harmLoader = null;
		Loaders.stLoader = null;

		GPS.location = null;

		selectedStation.station = null;
		selectedStation.selectedStationRef = -1;

		WVS.wvsrtv = null;
		// A close failure is only printed, and sfile is nulled either way, so getShorelineFile
		// will open a new handle next time.
		try {
			if (WVS.sfile != null) WVS.sfile.close();
		} catch (IOException e) { e.printStackTrace(); }
		WVS.sfile = null;

		Drawers.graphDraw = null;
		Drawers.mapDraw = null;
		Drawers.overviewDraw = null;
		Drawers.widgetDraw = null;

		context = null;
		res = null;

		Logger.log("Profiler info", getProfilerInfo());

		JUST_STARTED = true;
	}

	public static class Loaders {
		private static DataLoaders loaders = null;
		private static DataLoaders.StationLoader stLoader = null;
		private static DataLoaders.HarmonicsLoader harmLoader = null;

		/**
		 * All three fields are assigned together, and only when loaders is null. After destroy()
		 * clears them, the next getter builds a new DataLoaders along with its station and
		 * harmonics loaders.
		 */
		private static void initialize() {
			if (loaders == null) {
				Logger.log("Global.Loaders", "new DataLoaders()");
				loaders = new DataLoaders();
				stLoader = loaders.getStationLoader();
				harmLoader = loaders.getHarmonicsLoader();
			}
		}

		public static DataLoaders getDataLoaders() {
			initialize();
			Logger.log("Global.Loaders", "returning " + loaders.toString());
			return loaders;
		}
		public static DataLoaders.StationLoader getStationLoader() {
			initialize();
			return stLoader;
		}
		public static DataLoaders.HarmonicsLoader getHarmonicsLoader() {
			initialize();
			return harmLoader;
		}
	}

	public static class GPS {
		public static Location location = null;
	}

	public static class Dialog {
		private static ProgressDialog dialog = null;
		public static enum UpdateKey { Total, Progress, Stage, Title, Text, Style }

		/**
		 * The first call creates a non-cancelable dialog, but nothing here shows it;
		 * showProgressDialog does that. Stage only knows values 0 and 1, and any other value
		 * leaves the message as it was. Title and Text ignore a null text. Style throws the
		 * current dialog away and builds a new one with the given style, so any max, progress,
		 * title or message set earlier is lost and must be set again afterwards.
		 */
		public static void updateDialog(Context ctx, UpdateKey key, int value, String text) {
			if (dialog == null) {
				dialog = new ProgressDialog(ctx);
				dialog.setCancelable(false);
			}
			switch (key) {
			// Setting a new total also resets progress to zero, so the bar starts empty for each
			// new load.
			case Total:
				dialog.setMax(value);
				dialog.setProgress(0);
				break;
			case Progress:
				dialog.setProgress(value);
				break;
			case Stage:
				switch (value) {
				case 0: dialog.setMessage(getRString(R.string.strStage1Loading)); break;
				case 1: dialog.setMessage(getRString(R.string.strStage2Loading)); break;
				}
				break;
			case Title:
				if (text != null)
					dialog.setTitle(text);
				break;
			case Text:
				if (text != null) {
					dialog.setMessage(text);
				}
				break;
			case Style:
				dismissProgressDialog();
				dialog = new ProgressDialog(ctx);
				dialog.setCancelable(false);
				dialog.setProgressStyle(value);
			}
		}

		public static void showProgressDialog() {
			if (dialog != null && !dialog.isShowing())
				dialog.show();
		}

		public static void dismissProgressDialog() {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			// Clearing the reference makes the next updateDialog call build a fresh dialog instead
			// of reusing a dismissed one.
			dialog = null;
		}
	}

	public static class ADMob {
		private static AdView ad = null;

		/**
		 * Until an ad view is stored here, setVisible and setInvisible do nothing.
		 */
		public static void setAD(AdView c){
				ad = c;
		}

		public static void setVisible(){
			if (ad != null) {
				ad.setVisibility(View.VISIBLE);
			}
		}

		public static void setInvisible(){
			if (ad != null) {
				ad.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Graph, overview and widget drawing each get their own GraphDraw instance rather than sharing
	 * one.
	 */
	public static class Drawers {
		private static MapDraw mapDraw = null;
		private static GraphDraw overviewDraw = null;
		private static GraphDraw graphDraw = null;
		private static GraphDraw widgetDraw = null;

		public static MapDraw getMapDraw() {
			if (mapDraw == null) mapDraw = new MapDraw();
			return mapDraw;
		}

		public static GraphDraw getGraphDraw() {
			if (graphDraw == null) graphDraw = new GraphDraw();
			return graphDraw;
		}

		public static GraphDraw getOverviewDraw() {
			if (overviewDraw == null) overviewDraw = new GraphDraw();
			return overviewDraw;
		}

		public static GraphDraw getWidgetDraw() {
			if (widgetDraw == null) widgetDraw = new GraphDraw();
			return widgetDraw;
		}
	}

	public static class Menu {
		public static final int mSETTINGS = 1;
		public static final int mZOOMOUT = 101;
		public static final int mFINDCLOSEST = 102;
		public static final int mSELECTSTATION = 103;

		public static final int mSELECTDATE = 201;

		public static final int mNOW = 202;
		public static final int mADDTOFAVORITES = 203;
		public static final int mVIEWFAVORITES = 204;
		public static final int mREMOVEFROMFAVORITES = 205;

		public static final int mREMOVEFAVORITEITEM = 401;

		public static final int mABOUT = 500;

	}

	public static class MSG {
		public static final int RUN_MAIN_APP = 1;
		public static final int RUN_DOWNLOADER = 2;

		// current status msgs
		public static final int MSG_ENABLE_UI = 101;
		public static final int MSG_DISABLE_UI = 102;

		// GPS msgs
		public static final int MSG_GPS_FIX = 11;
		public static final int MSG_GPS_CANCELED = 12;
		public static final int MSG_GPS_OUT_OF_SERVICE = 13;

		// Graphs msgs
		public static final int MSG_GRAPH_DRAW_DONE = 201;

		// station msgs
		public static final int MSG_STATION_LOAD_DONE = 301;
		public static final int MSG_STATION_NOT_EXISTS = 302;

		// harmonic data msgs
		public static final int MSG_HARMONICS_HEAD_READED = 400;
		public static final int MSG_HARMONICS_TOTAL = 401;
		public static final int MSG_HARMONICS_PROGRESS = 402;
		public static final int MSG_HARMONICS_PROGRESS_STAGE = 403;
		public static final int MSG_HARMONICS_DONE = 404;
		public static final int MSG_HARMONICS_IN_PROGRESS = 405;

		// database msgs
		public static final int MSG_DB_STATION_SAVE_DONE = 501;

		// download msgs
		public static final int MSG_DOWNLOAD_PRE_EXECUTE = 901;
		public static final int MSG_DOWNLOAD_PROGRESS = 902;
		public static final int MSG_DOWNLOAD_POST_EXECUTE = 903;
		public static final int MSG_DOWNLOAD_CANCELED = 904;
		public static final int MSG_DOWNLOAD_XML = 905;
	}

	public static class WVS {
		/**
		 * Entries go from the first name to the last. files starts with every slot set to the last
		 * name and is rewritten in place by buildWVSfiles.
		 */
		static String[] origfiles = {"wvsfull.dat","wvs250k.dat","wvs1.dat","wvs3.dat","wvs12.dat","wvs43.dat"};
		static String[] files = {"wvs43.dat","wvs43.dat","wvs43.dat","wvs43.dat","wvs43.dat","wvs43.dat"};
		private static WVSrtv wvsrtv = null;
		private static RandomAccessFile sfile = null;
		private static String lastCoast = "";

		public static RandomAccessFile getShorelineFile(int overviewindex ) {
			// overviewindex must be 0 to 5. The file is reopened only when the name for that index
			// differs from the one last opened, and the previous file is closed first. lastCoast
			// changes only once the new file is open, so a failed open is tried again.
			if (sfile == null || !files[overviewindex].equals(lastCoast) ) {
				try {
					if (sfile != null) sfile.close();
					sfile = null;
					sfile = new RandomAccessFile(new File(shoreFolderName+"/"+files[overviewindex]), "r");
					lastCoast = files[overviewindex];
				}catch (IOException e) { e.printStackTrace();}
			}
			return sfile;
		}

		// Returns a Shoreline manager
		 public static WVSrtv getWVSrtv(){
			 // buildWVSfiles runs only when the manager is first created, so files is settled
			 // before WVSrtv is constructed. Files added later are picked up only after destroy()
			 // clears wvsrtv.
			 if (wvsrtv == null) {
				 buildWVSfiles();
				 wvsrtv = new WVSrtv();
			 }
			 return wvsrtv;
		 }

		 public static String getFileName(int overviewindex) {
			 return files[overviewindex];
		 }

		 // Test directory for presence of wvs files and adjust files[] accordingly.
		 public static void buildWVSfiles() {
			 // Going from index 5 down to 0, each file that exists overwrites slots 0..i. Each
			 // slot therefore ends up with the existing file at the lowest index that is at or
			 // above it. Example: if only wvs1.dat (2) and wvs43.dat (5) exist, slots 0-2 get
			 // wvs1.dat and slots 3-5 get wvs43.dat. If none exist, files keeps its earlier
			 // contents.
			 for (int i = 5; i >= 0; --i) {
				 File shoreFile = new File(shoreFolderName+"/"+origfiles[i]);
				 if ( shoreFile.exists() ){
					 for ( int j = i; j >= 0; --j )
						 files[j] = origfiles[i];
				 }
			 }
		 }
	}

	public static class selectedStation {
		public static Station station = null;
		public static long selectedStationRef = -1;
		public static long dbStationRef = -1;
		public static double valmin;
		public static double valmax;

		/**
		 * Units are applied before the min/max heuristics are read, so valmin and valmax come out
		 * in the preferred units. A non-null station needs prefs to be set. A null station clears
		 * station only, and leaves selectedStationRef, valmin and valmax as they were.
		 */
		public static void setStation(Station _station) {
			station = _station;
			if (station != null) {
				selectedStationRef = station._stationRef.recordNumber;
				// Sets the Timestamp calendar to the station's own timezone, so later timestamps
				// are handled in the station's local time.
				Timestamp.setCalendar(station.timezone);
				station.setUnits(prefs.getPreferredLengthUnits(station.predictUnits()));
				valmin = station.minLevelHeuristic().val();
				valmax = station.maxLevelHeuristic().val();
			}
		}
		/**
		 * Repeats the unit steps of setStation, so that valmin and valmax follow a change of
		 * length units.
		 */
		public static void unitsChanged() {
			if (station != null) {
				station.setUnits(prefs.getPreferredLengthUnits(station.predictUnits()));
				valmin = station.minLevelHeuristic().val();
				valmax = station.maxLevelHeuristic().val();
			}
		}
		public static Station getStation() {
			return station;
		}
	}

	/**
	 * Global Methods
	 */

	public static int iround(double a){
		// Rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2. lround and
		// intervalround work the same way on long.
		return (int) Math.floor(a+0.5);
	}

	public static long lround(double a){
		return (long) Math.floor(a+0.5);
	}

	/**
	 * Global.intervalround
	 *
	 * Rounds half up to the nearest whole interval.
	 *
	 * @param a
	 * @return
	 */
	public static long intervalround( double a ){
		return (long) Math.floor(a+0.5);
	}

	public static int max( int a, int b ) {
		return (a > b)?a:b;
	}

	public static Resources res = null;
	public static void setResources(Resources res) { Global.res = res; }

	/**
	 * Any exception, including res still being null or an unknown id, is swallowed and the
	 * fallback text is returned instead.
	 */
	public static String getRString(int id) {
		String retval = "String not found.";
		try {
			retval = res.getString(id);
		} catch(Exception e) { }
		return retval;
	}

	/**
	 * Multiplies by the display density and adds 0.5 without truncating. Example: 14 at density
	 * 1.5 gives 21.5.
	 */
	public static float scaleFont(float size) {
		final float scale = Global.res.getDisplayMetrics().density;
		return (size * scale) + 0.5f;
	}

	public static float dpToPx(float dp) {
		DisplayMetrics mets = Global.res.getDisplayMetrics();
		// densityDpi / 160 is the scale factor, so at 240 dpi 10 dp becomes 15 px. pxToDp divides
		// by the same factor.
		return dp * (mets.densityDpi / 160f);
	}

	public static float pxToDp(float px) {
		DisplayMetrics mets = Global.res.getDisplayMetrics();
		return px / (mets.densityDpi / 160f);
	}

	/**
	 * Profiler counters
	 */
	public static int cTIMESTAMP = 0;
	public static int cINTERVAL = 0;
	public static int cPREDICTION = 0;
	public static int cTIDEEVENT = 0;
	public static int cAMPLITUDE = 0;
	public static int cANGLE = 0;

	/**
	 * Reports the six counters, one per line, in the order of the p* codes.
	 */
	public static String getProfilerInfo() {
		return	"Timestamp: "+Integer.toString(cTIMESTAMP) + "\n" +
		"Interval: "+Integer.toString(cINTERVAL) + "\n" +
		"Prediction: "+Integer.toString(cPREDICTION) + "\n" +
		"TideEvent: "+Integer.toString(cTIDEEVENT) + "\n" +
		"Amplitude: "+Integer.toString(cAMPLITUDE) + "\n" +
		"Angle: "+Integer.toString(cANGLE);
	}

	/**
	 * Takes one of the p* codes and adds one to the matching counter. Any other value is ignored.
	 */
	public static void setProfilerInfo(int reference) {
		switch (reference) {
			case pTIMESTAMP : ++cTIMESTAMP; break;
			case pINTERVAL : ++cINTERVAL; break;
			case pPREDICTION : ++cPREDICTION; break;
			case pTIDEEVENT : ++cTIDEEVENT; break;
			case pAMPLITUDE : ++cAMPLITUDE; break;
			case pANGLE : ++cANGLE; break;
		}
	}

	/**
	 * Read by getDBHelper only on its first call. The helper it builds is kept even after
	 * destroy() clears this field.
	 */
	private static Context context = null;

	public static void setContext(Context ctx) {
		context = ctx;
	}
	public static Context getContext() {
		return(context);
	}

	/**
	 * Created on first use and never cleared by destroy(), so the same instance stays for the
	 * whole process.
	 */
	public static Favorites getFavorites() {
		if (favorites == null) favorites = new Favorites();
		return favorites;
	}

	private static DBHelper dbhelper = null;
	public static DBHelper getDBHelper() {
		if (dbhelper == null) dbhelper = new DBHelper(context);
		return dbhelper;
	}

	/*
	 * Global Objects
	 */

	// Initialize the global station list
	public static ArrayList<StationRef> stationList = new ArrayList<StationRef>();

}
