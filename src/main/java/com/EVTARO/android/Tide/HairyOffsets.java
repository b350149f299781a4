package com.EVTARO.android.Tide;

/*
 ******************************************************************************
 * Description:
 * Hairy offsets hold separate simple offsets for Max/Flood/Rise and
 * Min/Ebb/Fall, each with a time addition, a level addition and a level
 * multiplier, plus the times when flood and ebb begin.
 *****************************************************************************
 */
public class HairyOffsets
{
	/*
	 * Stored as a simple table with 2 rows (Max and Min offsets), with
	 * floodbegins and ebbbegins as separate entries.
	 */

	protected long			_floodBegins	= Interval.makeNull();
	protected long			_ebbBegins		= Interval.makeNull();
	protected SimpleOffsets	_maxso;
	protected SimpleOffsets	_minso;

	public long maxTimeAdd()
	{
		return _maxso._timeAdd;
	}

	public PredictionValue maxLevelAdd()
	{
		return _maxso.levelAdd();
	}

	public double maxLevelMultiply()
	{
		return _maxso.levelMultiply();
	}

	public long minTimeAdd()
	{
		return _minso._timeAdd;
	}

	public PredictionValue minLevelAdd()
	{
		return _minso.levelAdd();
	}

	public double minLevelMultiply()
	{
		return _minso.levelMultiply();
	}

	public long floodBegins()
	{
		return _floodBegins;
	}

	public long ebbBegins()
	{
		return _ebbBegins;
	}

	/**
	 * The max and min offsets are built anew rather than shared with the source.
	 */
	public HairyOffsets(HairyOffsets ho)
	{
		_maxso = new SimpleOffsets(ho._maxso);
		_minso = new SimpleOffsets(ho._minso);
		_floodBegins = ho._floodBegins;
		_ebbBegins = ho._ebbBegins;
	}

	public HairyOffsets(SimpleOffsets maxso, SimpleOffsets minso, long floodBegins, long ebbBegins)
	{
		_maxso = new SimpleOffsets(maxso);
		_minso = new SimpleOffsets(minso);
		_floodBegins = floodBegins;
		_ebbBegins = ebbBegins;
	}

	/**
	 * Returns true only when the max and min offsets are equal and each begin time is either unset
	 * or equal to that time addition with a zero level addition. Then the max offsets are copied
	 * into simpleOffsets_out.
	 */
	public boolean trySimplify(SimpleOffsets simpleOffsets_out)
	{
		if (_maxso.opEqual(_minso) &&
				(Interval.isNull(_floodBegins) || ((_floodBegins == _maxso.timeAdd()) && (_maxso.levelAdd().val() == 0.0))) &&
				(Interval.isNull(_ebbBegins) || ((_ebbBegins == _maxso.timeAdd()) && (_maxso.levelAdd().val() == 0.0))))
		{
			simpleOffsets_out._timeAdd = _maxso._timeAdd;
			simpleOffsets_out._levelAdd = new PredictionValue(_maxso._levelAdd);
			simpleOffsets_out._levelMultiply = _maxso._levelMultiply;
			return true;
		}
		else
		{
			return false;
		}
	}

}
