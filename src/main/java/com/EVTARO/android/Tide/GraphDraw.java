package com.EVTARO.android.Tide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;

import java.util.Calendar;

/**
 * Draws the selected station's tide graph into an offscreen bitmap on a background thread. The
 * whole width is time: x 0 is the start date and x = width is one span later. The span follows
 * from the drawing's width to height ratio, Global.aspectMagicNumber and the aspect setting ga, so
 * the overview (ga 0.15) covers several times the graph's span.
 */
public class GraphDraw
{
	public enum GraphStyle
	{
		normal, overview, clock
	}

	public volatile boolean	needRedraw			= true;
	public volatile boolean	isDrawing			= false;
	public volatile boolean	isLoadingSt			= false;

	public Canvas			canvas				= null;
	public Bitmap			bmp					= null;

	public long				nextStartTime		= 0;
	public long				previousStartTime	= 0;

	private GraphStyle		style				= GraphStyle.normal;
	// null for the clock style, which then uses Config's defaults.
	private Settings		settings			= null;
	private Handler			uiHandler			= null;
	private int				adSize				= 0;
	private int				width				= 0;
	private int				height				= 0;

	// Start and span of the last drawing, for getTimeFromX.
	private long			drawnStart			= 0;
	private long			drawnSpan			= 0;
	private int				drawnWidth			= 1;

	public void setSettings(Settings s)
	{
		settings = s;
	}

	public void setGraphStyle(GraphStyle s)
	{
		style = s;
	}

	public void setUIHandler(Handler h)
	{
		uiHandler = h;
	}

	public void setADSize(int size)
	{
		adSize = size;
	}

	/**
	 * The view's canvas itself is not kept: the graph is drawn into bmp, which is made anew only
	 * when the view's size changes. A new bitmap is empty, so it needs a redraw.
	 */
	public void setCanvas(Canvas c, int w, int h)
	{
		if (bmp == null || w != width || h != height)
		{
			width = w;
			height = h;
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bmp);
			needRedraw = true;
		}
	}

	/**
	 * Posix seconds at x in the last drawing.
	 */
	public long getTimeFromX(int x)
	{
		return drawnStart + Global.lround((double) drawnSpan * x / drawnWidth);
	}

	/**
	 * isDrawing is set and needRedraw cleared before the thread starts, so a redraw asked for
	 * while the thread runs is done after it. Message 201 goes to the UI handler when it ends.
	 */
	public void startDrawingThread()
	{
		isDrawing = true;
		needRedraw = false;
		final Canvas c = canvas;
		final int w = width;
		final int h = height - adSize;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Station st = Global.selectedStation.getStation();
					if (st != null && w > 0 && h > 0)
						draw(c, st, w, h);
				}
				finally
				{
					isDrawing = false;
					if (uiHandler != null)
						uiHandler.sendEmptyMessage(Global.MSG.MSG_GRAPH_DRAW_DONE);
				}
			}
		}).start();
	}

	private void draw(Canvas c, Station st, int w, int h)
	{
		boolean overview = (style == GraphStyle.overview);
		double ga = (settings != null) ? settings.ga : Config.defgaspect;
		float lw = (float) ((settings != null) ? settings.lw : Config.deflwidth);
		boolean tenths = (settings != null) ? settings.gt != 0 : Config.graphtenths;
		boolean toplines = (settings != null) ? settings.tl != 0 : Config.toplines;
		boolean fill = (settings != null) ? settings.nf == 0 : true;
		boolean extralines = (settings != null) ? settings.el != 0 : Config.extralines;
		boolean daybars = (settings != null) ? settings.db != 0 : true;

		long start = Timestamp.getStartDate();
		long span = Global.lround(Global.aspectMagicNumber * w / (h * ga));
		long end = start + span;
		nextStartTime = end;
		previousStartTime = start - span;
		drawnStart = start;
		drawnSpan = span;
		drawnWidth = w;

		Paint text = new Paint();
		text.setAntiAlias(Config.antialias);
		text.setTextSize(Global.scaleFont(Global.GRAPH_FONT_SIZE));
		text.setColor(Colors.foreground);
		float rowH = text.getTextSize() * 1.3f;
		float ascent = text.getTextSize();
		Paint line = new Paint();
		line.setAntiAlias(Config.antialias);
		line.setStrokeWidth(1);

		// Bands: time labels on top (toplines) or at the bottom, dates at the bottom.
		float plotTop = toplines ? rowH : 0;
		float plotBottom = h - (toplines ? rowH : 2 * rowH);
		// Room above highs and below lows for their labels (time and level, time only in the
		// overview).
		float labelRoom = (overview ? 1 : 2) * rowH + Global.dpToPx(2);
		final double valmin = Global.selectedStation.valmin;
		final double valmax = Global.selectedStation.valmax;
		float lvlTop = plotTop + labelRoom;
		double pxPerUnit = (plotBottom - labelRoom - lvlTop) / (valmax - valmin);

		c.drawColor(Colors.background);

		TideEventsOrganizer events = new TideEventsOrganizer();
		st.predictTideEvents(start, end, events, TideEventsFilter.noFilter);

		// Day and night. The first sun event tells what the start is: a sunset follows day.
		Paint shade = new Paint();
		boolean day = true;
		for (TideEvent te : events)
			if (te.eventType == EventType.sunrise || te.eventType == EventType.sunset)
			{
				day = (te.eventType == EventType.sunset);
				break;
			}
		float lastX = 0;
		for (TideEvent te : events)
			if (te.eventType == EventType.sunrise || te.eventType == EventType.sunset)
			{
				float x = xOf(te.eventTime, start, span, w);
				shade.setColor(day ? Colors.daytime : Colors.nighttime);
				c.drawRect(lastX, plotTop, x, plotBottom, shade);
				day = (te.eventType == EventType.sunrise);
				lastX = x;
			}
		shade.setColor(day ? Colors.daytime : Colors.nighttime);
		c.drawRect(lastX, plotTop, w, plotBottom, shade);

		// Level lines at a step at least 2.5 rows apart: whole units, or tenths as well with gt.
		double[] steps = { 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200, 500 };
		double step = steps[steps.length - 1];
		for (int i = steps.length - 1; i >= 0; --i)
			if ((tenths || steps[i] >= 1) && steps[i] * pxPerUnit >= 2.5 * rowH)
				step = steps[i];
		line.setColor(Colors.foreground);
		line.setAlpha(70);
		for (long i = (long) Math.ceil(valmin / step); i * step <= valmax; ++i)
		{
			double v = i * step;
			float y = (float) (lvlTop + (valmax - v) * pxPerUnit);
			c.drawLine(0, y, w, y, line);
		}

		// Hours: every k hours with k wide enough for the labels.
		int[] ks = { 1, 2, 3, 6, 12, 24 };
		double pxPerHour = (double) w * Global.HOURSECONDS / span;
		int k = 24;
		for (int i = ks.length - 1; i >= 0; --i)
			if (ks[i] * pxPerHour >= 2 * text.measureText("00"))
				k = ks[i];
		text.setTextAlign(Paint.Align.CENTER);
		float tick = rowH / 3;
		for (long t = Timestamp.nextHour(start - 1); t <= end; t = Timestamp.nextHour(t))
		{
			if (Timestamp.get(t, Calendar.HOUR_OF_DAY) % k != 0)
				continue;
			float x = xOf(t, start, span, w);
			String s = Timestamp.printHour(t);
			float tw = text.measureText(s);
			if (x < tw / 2 || x > w - tw / 2)
				continue;
			if (toplines)
			{
				c.drawLine(x, plotTop, x, plotBottom, line);
				c.drawText(s, x, ascent, text);
			}
			else
			{
				c.drawLine(x, plotBottom, x, plotBottom + tick, line);
				c.drawText(s, x, plotBottom + ascent, text);
			}
		}

		// The curve, filled down to the bottom, or for currents to zero (flood above, ebb below).
		Path curve = new Path();
		for (int x = 0; x <= w; ++x)
		{
			long t = start + Global.lround((double) span * x / w);
			float y = (float) (lvlTop + (valmax - st.predictTideLevel(t).val()) * pxPerUnit);
			if (x == 0)
				curve.moveTo(x, y);
			else
				curve.lineTo(x, y);
		}
		Paint cp = new Paint();
		cp.setAntiAlias(Config.antialias);
		if (fill)
		{
			float zeroY = st.isCurrent ? (float) (lvlTop + valmax * pxPerUnit) : plotBottom;
			zeroY = Math.max(plotTop, Math.min(plotBottom, zeroY));
			curve.lineTo(w, zeroY);
			curve.lineTo(0, zeroY);
			curve.close();
			cp.setStyle(Paint.Style.FILL);
			c.save();
			c.clipRect(0, plotTop, w, zeroY);
			cp.setColor(Colors.flood);
			c.drawPath(curve, cp);
			c.restore();
			c.save();
			c.clipRect(0, zeroY, w, plotBottom);
			cp.setColor(Colors.ebb);
			c.drawPath(curve, cp);
			c.restore();
		}
		else
		{
			cp.setStyle(Paint.Style.STROKE);
			cp.setStrokeWidth(Global.dpToPx(lw));
			cp.setColor(Colors.flood);
			c.drawPath(curve, cp);
		}

		// Datum and mean level.
		if (extralines)
		{
			Paint el = new Paint();
			el.setStrokeWidth(Global.dpToPx(1));
			float y = (float) (lvlTop + valmax * pxPerUnit);
			el.setColor(Colors.datum);
			if (y >= plotTop && y <= plotBottom)
				c.drawLine(0, y, w, y, el);
			y = (float) (lvlTop + (valmax - (valmin + valmax) / 2) * pxPerUnit);
			el.setColor(Colors.msl);
			c.drawLine(0, y, w, y, el);
		}

		// Level labels over the curve, each on a patch of background.
		text.setTextAlign(Paint.Align.LEFT);
		Paint patch = new Paint();
		patch.setColor(Colors.background);
		String unit = Units.PredictionUnits.shortName(st.predictUnits());
		for (long i = (long) Math.ceil(valmin / step); i * step <= valmax; ++i)
		{
			double v = i * step;
			float y = (float) (lvlTop + (valmax - v) * pxPerUnit);
			String s = tenths ? String.format("%.1f", v) : String.format("%d", Math.round(v));
			if (v + step > valmax)
				s += " " + unit;
			c.drawRect(0, y - ascent, text.measureText(s) + Global.dpToPx(4), y, patch);
			c.drawText(s, Global.dpToPx(2), y - Global.dpToPx(2), text);
		}

		// Days: a separator and a label per day with db, else the start date alone.
		line.setAlpha(255);
		text.setTextAlign(Paint.Align.LEFT);
		float dateBase = h - rowH + ascent;
		float lastRight = -1;
		if (daybars)
		{
			for (long t = Timestamp.floorDay(start); t <= end; t = Timestamp.nextDay(t))
			{
				float x = Math.max(0, xOf(t, start, span, w));
				if (t > start)
					c.drawLine(x, plotTop, x, plotBottom, line);
				String s = Timestamp.printShortWeekDay(t) + " " + Timestamp.printShortDate(t);
				float tw = text.measureText(s);
				if (x + 2 > lastRight && x + 2 + tw <= w)
				{
					c.drawText(s, x + 2, dateBase, text);
					lastRight = x + 2 + tw + rowH;
				}
			}
		}
		else
			c.drawText(Timestamp.printShortWeekDay(start) + " " + Timestamp.printDate(start), 2, dateBase, text);

		// Now.
		long now = Timestamp.getCurrentTimePosix();
		if (now >= start && now <= end)
		{
			Paint np = new Paint();
			np.setColor(Colors.mark);
			np.setStrokeWidth(Global.dpToPx(2));
			float x = xOf(now, start, span, w);
			c.drawLine(x, plotTop, x, plotBottom, np);
		}

		// Events.
		text.setTextAlign(Paint.Align.CENTER);
		// Below a low the tide's fill is under the label.
		int lowColor = (fill && !st.isCurrent) ? Colors.background : Colors.foreground;
		Paint dot = new Paint();
		dot.setAntiAlias(Config.antialias);
		dot.setColor(Colors.mark);
		float r = Global.dpToPx(3);
		float highRight = -1, lowRight = -1, moonRight = -1;
		for (TideEvent te : events)
		{
			float x = xOf(te.eventTime, start, span, w);
			switch (te.eventType)
			{
				case max:
				case min:
				{
					float y = (float) (lvlTop + (valmax - te.eventLevel.val()) * pxPerUnit);
					String tm = Timestamp.printTime(te.eventTime);
					String lv = new PredictionValue(te.eventLevel).printnp();
					float tw = Math.max(text.measureText(tm), overview ? 0 : text.measureText(lv));
					boolean high = (te.eventType == EventType.max);
					if (x - tw / 2 <= (high ? highRight : lowRight))
						break;
					if (high)
					{
						highRight = x + tw / 2;
						if (overview)
							c.drawText(tm, x, y - rowH + ascent - Global.dpToPx(2), text);
						else
						{
							c.drawText(tm, x, y - 2 * rowH + ascent - Global.dpToPx(2), text);
							c.drawText(lv, x, y - rowH + ascent - Global.dpToPx(2), text);
						}
					}
					else
					{
						lowRight = x + tw / 2;
						text.setColor(lowColor);
						c.drawText(tm, x, y + ascent + Global.dpToPx(2), text);
						if (!overview)
							c.drawText(lv, x, y + rowH + ascent + Global.dpToPx(2), text);
						text.setColor(Colors.foreground);
					}
					break;
				}
				case slackrise:
				case slackfall:
				case markrise:
				case markfall:
				{
					float y = (float) (lvlTop + (valmax - te.eventLevel.val()) * pxPerUnit);
					c.drawCircle(x, y, r, dot);
					if (!overview)
					{
						text.setTextAlign(Paint.Align.LEFT);
						c.drawText(te.shortDescription() + " " + Timestamp.printTime(te.eventTime), x + r, y - r, text);
						text.setTextAlign(Paint.Align.CENTER);
					}
					break;
				}
				case moonrise:
				case moonset:
				case newmoon:
				case firstquarter:
				case fullmoon:
				case lastquarter:
				{
					String s = te.shortDescription();
					float tw = text.measureText(s);
					c.drawLine(x, plotTop, x, plotTop + tick, line);
					if (x - tw / 2 > moonRight)
					{
						c.drawText(s, x, plotTop + tick + ascent, text);
						moonRight = x + tw / 2;
					}
					break;
				}
				default:
					break;
			}
		}
	}

	private static float xOf(long t, long start, long span, int w)
	{
		return (float) ((double) (t - start) * w / span);
	}
}
