package com.EVTARO.android.Tide;

/**
 * Units of predicted values and of angles.
 */
public class Units {

	/**
	 * value() is what dbStation stores, and getUnits(int) turns it back into the units. zulu
	 * means no units yet.
	 */
	public enum PredictionUnits {
		feet(0), meters(1), knots(2), knotsSquared(3), zulu(4);

		private final int _value;

		PredictionUnits(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}

		/**
		 * Any other number gives zulu.
		 */
		public static PredictionUnits getUnits(int value) {
			for (PredictionUnits u : values())
				if (u._value == value)
					return u;
			return zulu;
		}

		/**
		 * Takes the unit names a TCD file holds: "feet", "meters", "knots" and "knots^2". Any
		 * other name, such as "Unknown", gives zulu.
		 */
		public static PredictionUnits parse(String unitName) {
			if (unitName.equals("feet"))
				return feet;
			if (unitName.equals("meters"))
				return meters;
			if (unitName.equals("knots"))
				return knots;
			if (unitName.equals("knots^2"))
				return knotsSquared;
			return zulu;
		}

		/**
		 * knotsSquared becomes knots; all other units stay as they are.
		 */
		public static PredictionUnits flatten(PredictionUnits units) {
			return (units == knotsSquared) ? knots : units;
		}

		public static String shortName(PredictionUnits units) {
			switch (units) {
			case feet: return "ft";
			case meters: return "m";
			case knots: return "kt";
			case knotsSquared: return "kt^2";
			default: return "";
			}
		}

		public static String shortName(int value) {
			return shortName(getUnits(value));
		}

		public static String longName(PredictionUnits units) {
			switch (units) {
			case feet: return "feet";
			case meters: return "meters";
			case knots: return "knots";
			case knotsSquared: return "knots^2";
			default: return "";
			}
		}

		public static String longName(int value) {
			return longName(getUnits(value));
		}

		public static boolean isCurrent(PredictionUnits units) {
			return (units == knots || units == knotsSquared);
		}

		public static boolean isHydraulicCurrent(PredictionUnits units) {
			return (units == knotsSquared);
		}
	}

	public enum AngleUnits {
		radians, degrees
	}
}
