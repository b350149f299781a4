/*
 * Loads app settings from the default SharedPreferences into public fields and two Settings
 * objects, one for the graph and one for the overview, then keeps them in sync. A registered
 * listener passes every changed key to doPrefsChanges. That method re-reads the key, raises
 * isGraphPrefsChanged and/or isOverviewPrefsChanged, and rebuilds derived values: the date and
 * time patterns in Config, or the em strings of both Settings. formatDateTime reads the use24h and
 * timezone fields, so those must be loaded before it runs. setSelectedStation commits at once,
 * while Save writes fe, gl and both Settings through the shared editor.
 */
package com.EVTARO.android.Tide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Handle all settings and perform actions when they're changed.
 */
public class Preferences {
	private final String CHOOSE_UNITS = "choose_units";
	private final String DISTANCE_UNITS = "distance_units";
	private final String DATE_FORMAT = "date_format";
	private final String TIMEZONE = "timezone";
	private final String IGNOREDST = "ignoredst";
	private final String USE24H = "use24h";
	private final String USE_SYSTEM_DATETIME = "use_system_datetime";

	// Graph settings:
	private final String GRAPH_GT = "graph_gt";
	private final String GRAPH_TL = "graph_tl";
	private final String GRAPH_NF = "graph_nf";
	private final String GRAPH_EL = "graph_el";
	private final String GRAPH_MOON_RISES = "graph_moon_rises";
	private final String GRAPH_MOON_PHASES = "graph_moon_phases";

	// Overview settings:
	private final String OVERVIEW_GT = "overview_gt";
	private final String OVERVIEW_TL = "overview_tl";
	private final String OVERVIEW_EL = "overview_el";
	private final String OVERVIEW_DB = "overview_db";
	private final String OVERVIEW_MOON_PHASES = "overview_moon_phases";

	public enum ConvertUnits {ToMeters, ToFeets, UseStation};
	public enum Timezone {Local, UTC, Station};
	
	public ConvertUnits convertUnits;
	
	public int timezone;
	public int distance_units;
	public boolean ignoredst;
	public boolean use24h;
	public long selectedStation;
	
	public Settings graphSettings;
	public Settings overviewSettings;

	public boolean isGraphPrefsChanged = false; 
	public boolean isOverviewPrefsChanged = false; 
	
	public byte fe = 1;
	public int gl = 360;

	public SharedPreferences sp;
	public SharedPreferences.Editor spe;

	private Context context;

	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly, so a
	 * listener referenced nowhere else could be garbage-collected and stop receiving changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener splistener; 
	
	public Preferences(Context ctx) {
		context = ctx;
		sp = PreferenceManager.getDefaultSharedPreferences(ctx); 
		// Catch changes:
		splistener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				doPrefsChanges(key);
			}
		};
		sp.registerOnSharedPreferenceChangeListener(splistener);
		// One editor is kept and reused by setSelectedStation and Save.
		spe = sp.edit(); // For storing app settings
		
		// Defaults are assigned right after construction and before Load() runs, so every field
		// already holds a value then; the "graph_" and "overview_" prefixes match key constants
		// such as graph_gt and overview_gt.
		graphSettings = new Settings(sp, "graph_");
		graphSettings.ga = 1.0;
		graphSettings.lw = 2.5;
		graphSettings.gt = 1;
		graphSettings.tl = 1;
		graphSettings.nf = 0;
		graphSettings.el = 0;
		graphSettings.db = 1;
		
		overviewSettings = new Settings(sp, "overview_");
		overviewSettings.ga = 0.15;
		overviewSettings.lw = 2.5;
		overviewSettings.gt = 1;
		overviewSettings.tl = 1;
		overviewSettings.nf = 1;
		overviewSettings.el = 0;
		overviewSettings.db = 1;
		
		Load();
	}
	
	
	/**
	 * Stored values are strings, so they are parsed here; a non-numeric value is caught and yields
	 * 0, e.g. "abc" gives 0, which matches no case in the unit switches, so convertUnits keeps its
	 * previous value.
	 */
	public int getInt(String key, String def) throws NumberFormatException {
		int temp = 0;
		try {
			temp = Integer.parseInt(sp.getString(key, def));
		} catch (NumberFormatException e) {}
		return temp;  
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}
	
	public boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}
	
	/**
	 * Turns a boolean preference into 1 or 0 for the integer flags held in Settings.
	 */
	private int getBoolInt(String key, boolean def) {
		return (sp.getBoolean(key, def) ? 1 : 0);
	}
	
	private boolean byteToBool(byte val) {
		return (val != 0);
	}
	
	
	/**
	 * Called by the listener with the changed key; one branch runs per key, and keys not listed
	 * here are ignored.
	 */
	protected void doPrefsChanges(String key) {
		
		if(key.equals(CHOOSE_UNITS)) {
			switch(getInt(CHOOSE_UNITS, "1")) {
			case 1:
				convertUnits = ConvertUnits.ToMeters;
				break;
			case 2:
				convertUnits = ConvertUnits.ToFeets;
				break;
			case 3:
				convertUnits = ConvertUnits.UseStation;
				break;				
			}
			
			// A unit change affects both views, so both dirty flags are set before the selected
			// station is told to recompute.
			isGraphPrefsChanged = true;
			isOverviewPrefsChanged = true;
			Global.selectedStation.unitsChanged();
				
		} else if(key.equals(DISTANCE_UNITS)) {
			distance_units = getInt(DISTANCE_UNITS, "1");
			Global.Loaders.getHarmonicsLoader().getStationIndex().unitsChanged();
				
		} else if(key.equals(USE_SYSTEM_DATETIME)) {
			isGraphPrefsChanged = true;
			isOverviewPrefsChanged = true;
			formatDateTime();

		} else if(key.equals(DATE_FORMAT)) {
			isGraphPrefsChanged = true;
			isOverviewPrefsChanged = true;
			formatDateTime();
				
		} else if(key.equals(TIMEZONE)) {
			isGraphPrefsChanged = true;
			isOverviewPrefsChanged = true;
			// The new timezone is stored first so that formatDateTime sees it when deciding
			// whether to append the zone to the time pattern.
			timezone = getInt(TIMEZONE, "1");
			Timestamp.setCalendar("");
			formatDateTime();
			
		} else if(key.equals(IGNOREDST)) {
			isGraphPrefsChanged = true;
			isOverviewPrefsChanged = true;
			ignoredst = sp.getBoolean(IGNOREDST, false);
			formatDateTime();

		} else if(key.equals(USE24H)) {
			isGraphPrefsChanged = true;
			isOverviewPrefsChanged = true;
			use24h = sp.getBoolean(USE24H, true);
			formatDateTime();

		// Graphs prefs: 
		} else if(key.equals(GRAPH_GT)) {
			isGraphPrefsChanged = true;
			// The current flag, read as a boolean, is the default if the key is absent.
			graphSettings.gt = getBoolInt(GRAPH_GT, byteToBool((byte)graphSettings.gt));
				
		} else if(key.equals(GRAPH_TL)) {
			isGraphPrefsChanged = true;
			graphSettings.tl = (byte)getBoolInt(GRAPH_TL, byteToBool(graphSettings.tl));
						
		} else if(key.equals(GRAPH_NF)) {
			isGraphPrefsChanged = true;
			graphSettings.nf = (byte)getBoolInt(GRAPH_NF, byteToBool(graphSettings.nf));
						
		} else if(key.equals(GRAPH_EL)) {
			isGraphPrefsChanged = true;
			graphSettings.el = (byte)getBoolInt(GRAPH_EL, byteToBool(graphSettings.el));
			
		} else if(key.equals(GRAPH_MOON_RISES)) {
			isGraphPrefsChanged = true;
			// formatEM rebuilds both em strings from all three moon keys, so a change to either
			// graph moon key recomputes the whole string.
			formatEM();
		
		} else if(key.equals(GRAPH_MOON_PHASES)) {
			isGraphPrefsChanged = true;
			formatEM();
						
		//Overview prefs:			
		} else if(key.equals(OVERVIEW_GT)) {
			isOverviewPrefsChanged = true;
			overviewSettings.gt = getBoolInt(OVERVIEW_GT, byteToBool((byte)overviewSettings.gt));
				
		} else if(key.equals(OVERVIEW_TL)) {
			isOverviewPrefsChanged = true;
			overviewSettings.tl = (byte)getBoolInt(OVERVIEW_TL, byteToBool(overviewSettings.tl));
				
		} else if(key.equals(OVERVIEW_EL)) {
			isOverviewPrefsChanged = true;
			overviewSettings.el = (byte)getBoolInt(OVERVIEW_EL, byteToBool(overviewSettings.el));
						
		} else if(key.equals(OVERVIEW_DB)) {
			isOverviewPrefsChanged = true;
			overviewSettings.db = (byte)getBoolInt(OVERVIEW_DB, byteToBool(overviewSettings.db));
				
		} else if(key.equals(OVERVIEW_MOON_PHASES)) {
			isOverviewPrefsChanged = true;
			formatEM();
		}
	} // End doPrefsChanges()
	
	private void formatDateTime() {
		// System mode takes the locale's SHORT date and time patterns; otherwise DATE_FORMAT picks
		// a fixed date pattern and use24h picks 24-hour or 12-hour time.
		boolean use_system = sp.getBoolean(USE_SYSTEM_DATETIME, true);
		if(use_system) {
			Locale loc = Locale.getDefault();
			SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, loc);
			Config.timefmt = sdf.toLocalizedPattern();
			
			SimpleDateFormat sdf1 = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, loc);
			Config.datefmt = sdf1.toLocalizedPattern();
			// Crude!
			Config.shortdatefmt = Config.datefmt;
			// Strips the year field together with the non-letter characters around it to get the
			// short form, e.g. "M/d/yy" becomes "M/d" and "dd.MM.yyyy" becomes "dd.MM".
			Config.shortdatefmt = Config.shortdatefmt.replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*","");
			
		} else {
			int fmt = getInt(DATE_FORMAT, "1");
			// A DATE_FORMAT value other than 1 or 2 leaves the previous datefmt and shortdatefmt
			// unchanged.
			switch(fmt) {
			case 1:
				Config.datefmt = "yyyy-MM-dd";
				Config.shortdatefmt = "MM-dd";
				break;
			case 2:
				Config.datefmt = "dd-MM-yyyy";
				Config.shortdatefmt = "dd-MM";
				break;
			}

			if(use24h) {
				Config.timefmt = "HH:mm";
			} else {
				Config.timefmt = "hh:mm a";
			}
		}
		// Applies in both modes, after the time pattern is chosen; e.g. "HH:mm" becomes "HH:mm z",
		// which prints the zone name.
		if(timezone == 2) {
			Config.timefmt += " z";
		}			 
	}

	private void formatEM() {
		// The graph string gathers a marker for each disabled moon option, while the overview
		// string always starts with "Mm".
		String gtmp = "";
		String otmp = "Mm";
		
		if(!(sp.getBoolean(GRAPH_MOON_RISES, true))) {
			gtmp += "Mm";
		}
		if(!(sp.getBoolean(GRAPH_MOON_PHASES, true))) {
			gtmp += "p";
		}
		
		// Overviews:
		if(!(sp.getBoolean(OVERVIEW_MOON_PHASES, true))) {
			otmp += "p";
		}

		// With both graph moon options on, gtmp stays empty and "x" is stored instead; rises off
		// with phases on gives "Mm", and both off gives "Mmp".
		if(gtmp.length()==0) {
			graphSettings.em = "x";
		} else {
			graphSettings.em = gtmp;
		}

		overviewSettings.em = otmp;
	}
	
	
	public void showSettings() {
		Intent settingsActivity = new Intent(context, PrefsActivity.class);
		context.startActivity(settingsActivity);
	}

	
	public Units.PredictionUnits getPreferredLengthUnits(Units.PredictionUnits defUnits) {
		// Only non-current units are converted, and only under ToMeters or ToFeets; UseStation
		// returns defUnits unchanged.
		if (!Units.PredictionUnits.isCurrent(defUnits)) {
			if (convertUnits == Preferences.ConvertUnits.ToMeters) {
				defUnits = Units.PredictionUnits.meters;
			}
			else if (convertUnits == Preferences.ConvertUnits.ToFeets) {
				defUnits = Units.PredictionUnits.feet;
			}
		}
		return defUnits;
	}

	
	private void Load() {
		// -1 when no station was ever saved; the value is passed to Global before the other
		// settings load.
		selectedStation = sp.getLong("selectedStation", -1);
		Global.selectedStation.selectedStationRef = selectedStation;
		
		switch(getInt(CHOOSE_UNITS, "1")) {
		case 1:
			convertUnits = ConvertUnits.ToMeters;
			break;
		case 2:
			convertUnits = ConvertUnits.ToFeets;
			break;
		case 3:
			convertUnits = ConvertUnits.UseStation;
			break;				
		}
		distance_units = getInt(DISTANCE_UNITS, "1");
		ignoredst = sp.getBoolean(IGNOREDST, false);
		timezone = getInt(TIMEZONE, "1");
		use24h = sp.getBoolean(USE24H, true);
		
		// The current field values act as defaults, so 1 and 360 apply on first run.
		fe = (byte)sp.getInt("fe", fe);
		gl = sp.getInt("gl", gl);
		
		graphSettings.Load();
		overviewSettings.Load();

		// Runs last because formatEM overwrites em after Settings.Load, and formatDateTime needs
		// the use24h and timezone values read above.
		formatEM();
		formatDateTime();
	}
	

	public void setSelectedStation(long selSt) {
		selectedStation = selSt;
		spe.putLong("selectedStation", selectedStation);
		// commit writes synchronously, so the selection is stored before this returns.
		spe.commit();
	}


	public void Save() {
		// fe is widened to int when stored, and Load reads it back with getInt and narrows it to
		// byte.
		spe.putInt("fe", fe);
		spe.putInt("gl", gl);
		graphSettings.Save();
		overviewSettings.Save();
	} 
	
	
}
