/*
 * Mutable single-field holders for booleans, ints, longs, floats, doubles, and int, byte and float
 * arrays, so a method can hand a result back through an argument. Each exposes a public value
 * field with val() and setVal() accessors over it.
 */
package com.EVTARO.android.Tide;

public class Refs {
	public static class refBoolean {
		public boolean value;
		
		public refBoolean (boolean val) {value = val;}
		/**
		 * The no-argument constructors start at false, 0, 0f or null, the Java default for each
		 * field type.
		 */
		public refBoolean () {value = false;} 
		
		public boolean val () {return value;}
		public void setVal (boolean val) {value = val;}
	}

	public static class refInt {
		public int value;
		
		public refInt (int val) {value = val;}
		public refInt () {value = 0;} 
		
		public int val () {return value;}
		public void setVal (int val) {value = val;}
		
		/**
		 * Returns the same value as val(), for callers that expect the int-getter name.
		 */
		public int intValue() {	return value; }
		
	}
	public static class refAInt {
		public int[] value;
		
		/**
		 * Array holders store the reference they are given, so changes made through value are seen
		 * by every other holder of that array.
		 */
		public refAInt (int[] val) {value = val;}
		public refAInt () {value = null;} 
		
		public int[] val () {return value;}
		public void setVal (int[] val) {value = val;}
	}		
	
	public static class refLong {
		public long value;
		
		public refLong (long val) {value = val;}
		public refLong () {value = 0;} 
		
		public long val () {return value;}
		public void setVal (long val) {value = val;}
	}
	
	public static class refAByte {
		public byte[] value;
		
		public refAByte (byte[] val) {value = val;}
		public refAByte () {value = null;} 
		
		public byte[] val () {return value;}
		public void setVal (byte[] val) {value = val;}
	}	
	
	public static class refDouble {
		public double value;
		
		public refDouble (double val) {value = val;}
		public refDouble () {value = 0;} 
		
		public double val () {return value;}
		public void setVal (double val) {value = val;}
	}	
	
	public static class refFloat {
		public float value;
		
		public refFloat (float val) {value = val;}
		public refFloat () {value = 0f;} 
		
		public float val () {return value;}
		public void setVal (float val) {value = val;}
	}	
	
	public static class refAFloat {
		public float[] value;
		
		public refAFloat (float[] val) {value = val;}
		public refAFloat () {value = null;} 
		
		public float[] val () {return value;}
		public void setVal (float[] val) {value = val;}
	}
}
