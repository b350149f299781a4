package com.EVTARO.android.Tide;

public class SimpleOffsets {
	protected double _levelMultiply;
	protected long _timeAdd; // offset to be added, in raw mean solar time
	protected PredictionValue _levelAdd; // Offset of the range

	public SimpleOffsets(long timeAdd, PredictionValue levelAdd, double levelMultiply) {
		_timeAdd = timeAdd;
		// The level offset is copied, so later changes to the caller's object do not reach this
		// one.
		_levelAdd = new PredictionValue(levelAdd);
		_levelMultiply = levelMultiply;
		// a zero multiplier means no scaling
		if (_levelMultiply == 0.0) {
			_levelMultiply = 1.0;
		}
		assert (_levelMultiply > 0.0);
	}

	public SimpleOffsets() {
		_levelMultiply = 1.0;
		_timeAdd = 0;
		_levelAdd = new PredictionValue();
	}

	public SimpleOffsets(SimpleOffsets src) {
		_levelMultiply = src._levelMultiply;
		_timeAdd = src._timeAdd;
		_levelAdd = new PredictionValue(src._levelAdd);
	}

	/**
	 * Time in raw mean solar time
	 */
	public long timeAdd() {
		return _timeAdd;
	}

	public PredictionValue levelAdd() {
		return _levelAdd;
	}

	public double levelMultiply() {
		return _levelMultiply;
	}

	/**
	 * The doubles are compared exactly, so values differing only by rounding count as unequal.
	 */
	public boolean opEqual(SimpleOffsets b) {
		return (_timeAdd == b._timeAdd && _levelMultiply == b._levelMultiply && _levelAdd._value == b._levelAdd._value && _levelAdd._units == b._levelAdd._units);
	}

}
