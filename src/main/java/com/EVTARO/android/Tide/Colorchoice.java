package com.EVTARO.android.Tide;

public enum Colorchoice {
	/* an enum of color choices.  Useful in code
	 * where one has to just pass a color indicator,
	 * and its not important to pick the exact color in the one line 
	 * of usage.
	 */
	background(0), foreground(1), mark(2), button(3), daytime(4), 
	nighttime(5), flood(6), ebb(7), datum(8), msl(9);

	/**
	 * Index fixed per choice, 0 through 9 in declaration order.
	 */
	private int val;
	Colorchoice(int val) {
		this.val = val;
	}
	public int getValue() { return val; }
}
