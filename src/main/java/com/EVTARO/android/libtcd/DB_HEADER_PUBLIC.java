package com.EVTARO.android.libtcd;

/**
 * The public part of a TCD file's header, taken from the same-named keys of its ASCII header.
 */
public class DB_HEADER_PUBLIC {
	public static class IntValue {
		public int value;

		public IntValue(int value) {
			this.value = value;
		}
	}

	public String version = "";
	public String last_modified = "";
	public IntValue number_of_records = new IntValue(0);
	public IntValue start_year = new IntValue(0);
	public IntValue number_of_years = new IntValue(0);
	public IntValue constituents = new IntValue(0);
}
