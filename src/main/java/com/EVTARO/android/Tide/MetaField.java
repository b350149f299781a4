package com.EVTARO.android.Tide;

/* this class stores a meta (key:value field), representing one line in a station's title */
public class MetaField {
	public String name;
	public String value;

	/**
	 * A null title or detail throws NullPointerException here.
	 */
	public MetaField(String title, String detail) {
		name = new String(title);
		value = new String(detail);
	}

	/**
	 * For example, name "Type" and value "Tide" give "Type: Tide".
	 */
	public String getDescription() {
		return name + ": " + value;
	}
}
