/*
 * Holds graph display options and persists them in SharedPreferences under keys made of the prefix
 * plus a two-letter field name, so instances with different prefixes can share one preferences
 * file. Load replaces each field with its stored value, using the current field value as the
 * default; Save writes them all and commits. ga and lw are stored as strings and the byte and int
 * flags as booleans, while em is neither loaded nor saved.
 */
package com.EVTARO.android.Tide;

import android.content.SharedPreferences;

public class Settings {

	public double ga = 1.0; // graph amplify
	public double lw = 2.5; // lines width
	public int gt = 1; // graph tenths
	public byte tl = 1; // top lines
	public byte nf = 0; // no fill
	public byte el = 0; // extra lines
	public byte db = 1; // day bars
	public String em = "x"; // event mask

	private String pre = "";// prefix
	private SharedPreferences sp;
	private SharedPreferences.Editor spe;

	public Settings(SharedPreferences prefs, String prefix) {
		this.sp = prefs;
		this.spe = sp.edit();
		this.pre = prefix;

	}

	/**
	 * A stored value that does not parse yields 0, not the default; for example, a stored "abc"
	 * sets ga to 0.
	 */
	private double getDouble(String key, String def)
			throws NumberFormatException {
		double d = 0;
		try {
			d = Double.parseDouble(sp.getString(key, def));
		} catch (NumberFormatException e) {
			;
		}
		return d;
	}

	private int getBoolInt(String key, boolean def) {
		return sp.getBoolean(key, def) ? 1 : 0;
	}

	private boolean byteToBool(byte val) {
		return (val == 0) ? false : true;
	}

	public void Load() {
		ga = getDouble(pre + "ga", String.valueOf(ga));
		lw = getDouble(pre + "lw", String.valueOf(lw));
		// Flags round-trip through booleans, so any nonzero value comes back as 1; for example, gt
		// = 5 saved and then loaded becomes 1.
		gt = getBoolInt(pre + "gt", byteToBool((byte) gt));
		tl = (byte) getBoolInt(pre + "tl", byteToBool(tl));
		nf = (byte) getBoolInt(pre + "nf", byteToBool(nf));
		el = (byte) getBoolInt(pre + "el", byteToBool(el));
		db = (byte) getBoolInt(pre + "db", byteToBool(db));
	}

	public void Save() {
		spe.putString(pre + "ga", String.valueOf(ga));
		spe.putString(pre + "lw", String.valueOf(lw));
		spe.putBoolean(pre + "gt", byteToBool((byte) gt));
		spe.putBoolean(pre + "tl", byteToBool(tl));
		spe.putBoolean(pre + "nf", byteToBool(nf));
		spe.putBoolean(pre + "el", byteToBool(el));
		spe.putBoolean(pre + "db", byteToBool(db));
		spe.commit();
	}
}
