/*
 * Draws a zoomable world map of coastlines, a 30-degree grid, tide station dots and the device
 * position onto a canvas, and converts between latitude/longitude and pixels for the current zoom
 * window. Each zoom level from 0 to 8 keeps its own bounds. Zooming in derives the next level's
 * window from a tapped pixel, and zooming out steps back to the window stored for the previous
 * level. setCanvas must be called before any translation or redraw, because pixel sizes come from
 * the canvas. redrawMap runs only while needRedrawMap is set; it refills Global.stationList and,
 * at level 0, reuses or saves the coastline background in Global.zlBMP.
 */
package com.EVTARO.android.Tide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

public class MapDraw {
	private final String TAG = "MapDraw";
	
	private Canvas canvas;
	
	/**
	 * Measured in degrees: points up to 50 degrees outside the window still get pixel coordinates,
	 * so coastline segments that leave the screen are drawn to the edge instead of being cut off
	 * at their last visible point.
	 */
	private int antiChopMargin = 50;
	
	class Bounds {
		public Bounds() {
		}
		public Bounds(double slat_, double nlat_, double wlon_, double elon_) {
			slat = slat_;
			nlat = nlat_;
			wlon = wlon_;
			elon = elon_;
		}
		public double slat = 0, nlat = 0, wlon = 0, elon = 0;
	}
	
	public boolean needRedrawMap = true;
	public boolean flagStopDrawing = false;
	
	final static int maxZoomLevel = 8;
	/**
	 * Indexed by zoom level; entries for lower levels are kept while zoomed in, which is what lets
	 * zoomOut return to the earlier window without recomputing it.
	 */
	Bounds[] bounds = new Bounds[maxZoomLevel+1];
	Point[] zoomCoords = new Point[maxZoomLevel+1];
	public int zoomLevel;
	boolean redrawZeroLevel;
	double	centerLongitude;
	public int _lat, _lon;
	
	private int x_map_size;
	private int y_map_size;
	private int max_x_delta;
	int internalWidth, internalHeight;
	
	StationIndex	stationIndex = null;
	private Bitmap cacheBMP;
	int	xBlast, yBlast;
	int	xLast, yLast;
	boolean blastFlag;
	
	Coordinates currentPosition = null;
	
	public void setStationIndex(StationIndex stIndex) {
		stationIndex = stIndex;
	}
	
	/**
	 * Level 0 spans the whole globe centred on the preferred longitude. For example, a centre of
	 * 150 gives wlon -30 and elon 330; the wrap steps first make elon -30, then the wlon >= elon
	 * check restores it to 330, so elon may exceed 180 while wlon stays within [-180, 180].
	 */
	public MapDraw() {
		int i;
		currentPosition = new Coordinates();
		currentPosition.setLocation(Global.GPS.location);
		zoomLevel = 0;
		blastFlag = false;
		for (i = 0; i < zoomCoords.length; ++i)
			zoomCoords[i] = new Point();
		for (i = 0; i < bounds.length; ++i) {
			bounds[i] = new Bounds();
		}
		bounds[0].slat = -90;
		bounds[0].nlat = +90;
		centerLongitude = Global.prefs.gl;
		bounds[0].wlon = centerLongitude - 180;
		bounds[0].elon = centerLongitude + 180;
		if (bounds[0].wlon < -180) bounds[0].wlon += 360;
		if (bounds[0].elon > 180) bounds[0].elon -= 360;
		if (bounds[0].wlon >= bounds[0].elon) bounds[0].elon += 360;
		if (Global.zlBMP == null)
			redrawZeroLevel = true;
		else
			redrawZeroLevel = false;
	}
	
	/**
	 * Map pixel sizes come from the canvas, and the cached level-0 background is discarded when
	 * its size differs, so a stale bitmap is never blitted at the wrong scale.
	 */
	public void setCanvas(Canvas cnv, Bitmap bmp) {
		canvas = cnv;
		cacheBMP = bmp;
		Logger.log(TAG, "setCanvas. W: " + canvas.getWidth() + ", H: " + canvas.getHeight());
		x_map_size = canvas.getWidth();
		y_map_size = canvas.getHeight();
		// Used at level 0 to reject line pieces wider than half the screen, which occur where a
		// coastline crosses the longitude seam.
		max_x_delta = x_map_size / 2;
		if (Global.zlBMP != null) {
			if (Global.zlBMP.getWidth() != x_map_size ||
				Global.zlBMP.getHeight() != y_map_size) {
				Logger.log(TAG, "Deleting zlBMP: size mismatch.");
				Logger.log(TAG, "W: " + Global.zlBMP.getWidth() + ", H: " + Global.zlBMP.getHeight());
				Global.zlBMP = null;
				redrawZeroLevel = true;				
			}			
		}
	}
	
	public Canvas getCanvas() { return canvas; } 
	public Bitmap getCacheBMP() { return cacheBMP; }
	
	public boolean translateCoordinates(Coordinates coordinates, Refs.refInt x_out, Refs.refInt y_out) {
		return (coordinates.isNull() ? false : translateCoordinates(coordinates.lat(), coordinates.lng(), x_out, y_out));
	}
		
	/**
	 * Returns false and leaves the outputs untouched for points beyond the window plus margin. The
	 * 360-degree shifts move a longitude into a window that crosses the antimeridian. Example:
	 * with bounds -30..330 and width 1000, lng -60 becomes 300 and maps to x = 330 * 1000 / 360 =
	 * 917; lng 60 maps to 250.
	 */
	public boolean translateCoordinates(double lat, double lng, Refs.refInt x_out, Refs.refInt y_out) {
		boolean rval = true;
		if (bounds[zoomLevel].elon > 180) {
			if (lng < bounds[zoomLevel].wlon)
				lng += 360;			
		}
		if (bounds[zoomLevel].wlon < -180) {
			if (lng > bounds[zoomLevel].elon)
				lng -= 360;
		}
		if ( lat < (bounds[zoomLevel].slat - antiChopMargin) ||
			 lat > (bounds[zoomLevel].nlat + antiChopMargin) ||
			 lng < (bounds[zoomLevel].wlon - antiChopMargin) ||
			 lng > (bounds[zoomLevel].elon + antiChopMargin) ) {
			rval = false;
		} else {
			x_out.value = Global.iround((lng - bounds[zoomLevel].wlon) * x_map_size / (bounds[zoomLevel].elon - bounds[zoomLevel].wlon));
			y_out.value = Global.iround((bounds[zoomLevel].nlat - lat) * y_map_size / (bounds[zoomLevel].nlat - bounds[zoomLevel].slat));
		}
		return rval;
	}
	
	/**
	 * Inverse of the linear mapping in translateCoordinates, with no wrapping, so the longitude
	 * may lie beyond 180 when the window does.
	 */
	public void untranslateCoordinates(Refs.refDouble lat_out, Refs.refDouble lng_out, int x, int y) {
		lng_out.value = bounds[zoomLevel].wlon + (double)x / (double)x_map_size * (bounds[zoomLevel].elon - bounds[zoomLevel].wlon);
		lat_out.value = bounds[zoomLevel].nlat - (double)y / (double)y_map_size * (bounds[zoomLevel].nlat - bounds[zoomLevel].slat);
	}
	
	public void updatePosition(int rx, int ry) {
		Refs.refDouble rlat = new Refs.refDouble();
		Refs.refDouble rlon = new Refs.refDouble();
		untranslateCoordinates(rlat, rlon, rx, ry);
		double lat = rlat.value;
		double lon = rlon.value;
		if (lat < -90.) lat = -90.;
		if (lon < bounds[zoomLevel].wlon) lon = bounds[zoomLevel].wlon;
		if (lon > bounds[zoomLevel].elon) lon = bounds[zoomLevel].elon;
		if (lon < -180.) lon += 360.;
		if (lon > +180.) lon -= 360.;
	}
	
	/**
	 * Draws a 12 dp blue cross at the stored position; the return value tells redrawMap whether to
	 * sort stations by distance or by name.
	 */
	public boolean drawCurrentPosition() {
		boolean rval = false;
		Refs.refInt x = new Refs.refInt(0);
		Refs.refInt y = new Refs.refInt(0);
		Paint paint = new Paint();
		paint.setStrokeWidth(Global.dpToPx(3));
		paint.setColor(Color.BLUE);
		if (translateCoordinates(currentPosition, x, y)) {
			canvas.drawLine(x.value, y.value - Global.dpToPx(6), x.value, y.value + Global.dpToPx(6), paint);
			canvas.drawLine(x.value - Global.dpToPx(6), y.value, x.value + Global.dpToPx(6), y.value, paint);
			rval = true;
		}
		return rval;
	}
	
	/**
	 * The same "clean" call is made before drawing, when drawing is aborted and after the
	 * coastline loop, so every exit from the loop passes through it.
	 */
	public void redrawMap() {
		if (!needRedrawMap) return;
		WVSrtv wvs = Global.WVS.getWVSrtv();
		Refs.refAFloat latray = new Refs.refAFloat();
		Refs.refAFloat lonray = new Refs.refAFloat();
		Refs.refAInt segray = new Refs.refAInt();
		wvs.wvsrtv(null, "clean", 0, 0, latray, lonray, segray);
		Refs.refInt rx = new Refs.refInt();
		Refs.refInt ry = new Refs.refInt();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		Paint gridpaint = new Paint();
		gridpaint.setColor(Colors.clSkyBlue);
		// The loop ranges are padded by one degree on each side so cells straddling the window
		// edge are still fetched.
		int startlat 	= (int)(bounds[zoomLevel].slat - 1.0);
		int endlat 		= (int)(bounds[zoomLevel].nlat + 1.0);
		int startlon 	= (int)(bounds[zoomLevel].wlon - 1.0);
		int endlon 		= (int)(bounds[zoomLevel].elon + 1.0);
		int coast = 0;
		int halfspot = 0;
		// Coastline resolution and station dot size depend on the zoom level
		switch (zoomLevel) {
		default: 
			coast = 5;  
			halfspot = Math.round(Global.dpToPx(1));
			break;
		case 1: 
			coast = 4;  
			halfspot = Math.round(Global.dpToPx(2));
			break;
		case 2: 
			coast = 4;  
			halfspot = Math.round(Global.dpToPx(2));
			break;
		case 3: 
			coast = 2;  
			halfspot = Math.round(Global.dpToPx(3));
			break;
		case 4:
			coast = 2;  
			halfspot = Math.round(Global.dpToPx(3));
			break;
		case 5: 
			coast = 1;  
			halfspot = Math.round(Global.dpToPx(4));
			break;
		case 6: 
			coast = 1;  
			halfspot = Math.round(Global.dpToPx(4));
			break;
		case 7: 
			coast = 0;  
			halfspot = Math.round(Global.dpToPx(5));
			break;
		case 8: 
			coast = 0;  
			halfspot = Math.round(Global.dpToPx(5));
			break;
		}
		int[] segx = new int[2];
		int[] segy = new int[2];
		int xcnt;
		// At level 0 the cached background replaces the whole coastline pass; grid, stations and
		// position are drawn over it afterwards.
		if (!redrawZeroLevel && zoomLevel == 0) {
			if (Global.zlBMP != null) {
				Logger.log(TAG, "Drawing zlBMP to background.");
				canvas.drawBitmap(Global.zlBMP, 0, 0, null);
			} else {
				Logger.log(TAG, "ERROR! zlBMP is null, redrawZeroLevel is null!");
			}
		} else {
			boolean trCoord;
			canvas.drawRGB(255, 255, 255);
			// Coastline data is fetched per one-degree cell; _lat and _lon expose the cell being
			// processed.
			for (int lat = startlat; lat < endlat; ++lat) {
				for (int lon = startlon; lon < endlon; ++lon) {
					_lat = lat;
					_lon = lon;
					if (flagStopDrawing) {
						wvs.wvsrtv(null, "clean", 0, 0, latray, lonray, segray);
						return;
					}
					int nseg = wvs.wvsrtv(Global.WVS.getShorelineFile(coast), Global.WVS.getFileName(coast), lat, lon, latray, lonray, segray);
					xcnt = 0;
					if (nseg > 0) {
						// A single segment whose first two points coincide is treated as empty and
						// skipped.
						if (nseg > 2 || latray.value[0] != latray.value[1] || lonray.value[0] != lonray.value[1]) {
							for (int k = 0; k < nseg; ++k) {
								int m = 0;
								// xcnt runs through the flat point arrays across all segments,
								// while segray gives each segment's point count. m = 0 means no
								// previous point, so the first good point only seeds segx[0]; each
								// later point lands in slot 1, a line is drawn and slot 1 becomes
								// the new start. A point outside the margin resets the chain.
								for (int cnt = 0; cnt < segray.value[k]; ++cnt, ++xcnt) {
									// Seeding the outputs from the slot keeps its old value when
									// translation fails, since translateCoordinates then writes
									// nothing.
									rx.value = segx[m];
									ry.value = segy[m];
									trCoord = translateCoordinates(latray.value[xcnt], lonray.value[xcnt], rx, ry);
									segx[m] = rx.value;
									segy[m] = ry.value;
									if (trCoord) {
										if (m != 0 && 
											((zoomLevel > 0) || 
											((segx[1] - segx[0]) < max_x_delta && 
											(segx[0] - segx[1]) < max_x_delta))) {	
											paint.setColor(Color.BLACK);
											canvas.drawLine(segx[0], segy[0], segx[1], segy[1], paint);
											segx[0] = segx[1];
											segy[0] = segy[1];
										}
										m = 1;
									} else m = 0;
								}
							}
						}
					}
				}
			}
			wvs.wvsrtv(null, "clean", 0, 0, latray, lonray, segray);
		}
		// The copy is taken before the grid and stations are drawn, so the saved background holds
		// only coastlines. If the file cannot be opened, zlBMP stays null and redrawZeroLevel
		// stays true, so the next level-0 redraw repeats the full pass.
		if (Global.zlBMP == null && zoomLevel == 0) {
			// Save the world view as background.
			Logger.log(TAG, "zlBMP is null. Saving.");
			// Write the data to the file.
			try {
				OutputStream fOut = new FileOutputStream(new File(Global.rootDir + Global.zeroLevelBMPFile));
				Global.zlBMP = Bitmap.createBitmap(cacheBMP);
				Global.zlBMP.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				redrawZeroLevel = false;
				Logger.log(TAG, "zlBMP is null. Saved OK.");						
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Meridians every 30 degrees, drawn from the south to the north bound; -30 % 30 is 0 in
		// Java, so negative multiples also qualify.
		for (int _lon=startlon; _lon<endlon; _lon++)
			if (_lon % 30 == 0 && _lon > bounds[zoomLevel].wlon)
			{
				rx.value = segx[0];
				ry.value = segy[0];
				boolean trCoord = translateCoordinates(bounds[zoomLevel].slat, _lon, rx, ry);
				segx[0] = rx.value;
				segy[0] = ry.value;
				if (trCoord)
				{
					rx.value = segx[1];
					ry.value = segy[1];
					translateCoordinates(bounds[zoomLevel].nlat, _lon, rx, ry);
					segx[1] = rx.value;
					segy[1] = ry.value;
					canvas.drawLine(segx[0], segy[0],
							 segx[1], segy[1], gridpaint);
				}
			}

		// Parallels every 30 degrees, excluding the poles, drawn across the full window width.
		for (int _lat=startlat; _lat<endlat; _lat++)
			if (_lat % 30 == 0 && _lat > -90 && _lat < 90)
			{
				rx.value = segx[0];
				ry.value = segy[0];
				boolean trCoord = translateCoordinates(_lat, bounds[zoomLevel].wlon, rx, ry);
				segx[0] = rx.value;
				segy[0] = ry.value;
				if (trCoord)
				{
					rx.value = segx[1];
					ry.value = segy[1];						
					translateCoordinates(_lat, bounds[zoomLevel].elon, rx, ry);
					segx[1] = rx.value;
					segy[1] = ry.value;
					canvas.drawLine(segx[0], segy[0],
							 segx[1], segy[1], gridpaint);
				}
			}
		
		// The list is rebuilt with only the stations whose dot touches the visible area (within
		// halfspot of the edges). An abort inside this loop returns with needRedrawMap still set
		// and the list partly filled.
		Global.stationList.clear();
		
		RectF oval = new RectF();
		StationRef currSt = null;
		if (stationIndex != null) {
			for (int i = 0; i < stationIndex.size(); ++i) {
				if (flagStopDrawing) return;
				StationRef st = stationIndex.get(i);
				if (st.recordNumber == Global.selectedStation.selectedStationRef) {
					currSt = st;
				}
				rx.value = 0; ry.value = 0;
				boolean trCoord = translateCoordinates(st.coordinates, rx, ry);
				if (trCoord &&
					rx.value >= -halfspot && ry.value >= -halfspot &&
					rx.value <= x_map_size + halfspot && ry.value <= y_map_size + halfspot) {
					oval.top = ry.value - halfspot;
					oval.left = rx.value - halfspot;
					oval.bottom = ry.value + halfspot;
					oval.right = rx.value + halfspot;
					paint.setColor(
						st.isCurrent ? Colors.currentdot : Colors.tidedot		
					);
					// A sweep beyond 360 degrees makes drawArc draw the whole oval.
					canvas.drawArc(oval, 0, 23040, false, paint); // Draw the appropriate 2D shape
					Global.stationList.add(stationIndex.get(i));
				}
			} // for
		} // if (stationIndex != null)

		Logger.log(TAG, "CurrentStation: "  + currSt);
		
		// The selected station is drawn again after the loop so its colour sits on top of any
		// overlapping dots.
		if (currSt != null) {
			boolean trCoord = translateCoordinates(currSt.coordinates, rx, ry); 
			if (trCoord &&
				rx.value >= -halfspot && ry.value >= -halfspot &&
				rx.value <= x_map_size + halfspot && ry.value <= y_map_size + halfspot) {
				oval.top = ry.value - halfspot;
				oval.left = rx.value - halfspot;
				oval.bottom = ry.value + halfspot;
				oval.right = rx.value + halfspot;
				paint.setColor(Colors.currentStation);
				canvas.drawArc(oval, 0, 23040, false, paint); // Draw the appropriate 2D shape
			}
		}
		if (drawCurrentPosition())
			Collections.sort(Global.stationList, new DistComparator());
		else
			Collections.sort(Global.stationList, new NameComparator());
		needRedrawMap = false;
	}
	
	/**
	 * Pans the current window by a pixel drag without changing its size. Example: 1000 px spanning
	 * 90 degrees with dx 100 moves both longitude bounds 9 degrees west; positive dy raises both
	 * latitude bounds, because screen y grows downward. Level 0 is never panned, and needRedrawMap
	 * is not set here.
	 */
	public boolean reZoomIn(int dx, int dy) {
		boolean rval = false;
		if (zoomLevel > 0 && zoomLevel <= maxZoomLevel) {
			double lngStep = (bounds[zoomLevel].elon - bounds[zoomLevel].wlon) / x_map_size;
			double latStep = (bounds[zoomLevel].nlat - bounds[zoomLevel].slat) / y_map_size;
			lngStep *= dx;
			latStep *= dy;
			bounds[zoomLevel].elon -= lngStep;
			bounds[zoomLevel].wlon -= lngStep;
			bounds[zoomLevel].nlat += latStep;
			bounds[zoomLevel].slat += latStep;
			rval = true;
		}
		return rval;
	}
	
	public boolean zoomOut() {
		boolean rval = false; 
		if (zoomLevel == 0) {
			rval = false;
		} else {
			--zoomLevel;
			rval = true;
			needRedrawMap = true;
		}
		return rval;
	}
	
	/**
	 * The tapped pixel is stored for the level being left, then converted to latitude/longitude at
	 * the current scale before the level changes.
	 */
	public boolean zoomIn(int rx, int ry) {
		boolean rval = false;
		if (zoomLevel < maxZoomLevel) {
			zoomCoords[zoomLevel].x = rx;
			zoomCoords[zoomLevel].y = ry;
			Refs.refDouble rlat = new Refs.refDouble();
			Refs.refDouble rlon = new Refs.refDouble();
			untranslateCoordinates(rlat, rlon, rx, ry);
			zoomBounds(rlat.value, rlon.value);
			rval = true;
			needRedrawMap = true;
		}
		return rval;
	}
	
	/**
	 * Precondition: zoomLevel < maxZoomLevel, since it writes bounds[zoomLevel + 1]. The new
	 * window is half the current span, or a quarter when leaving level 0: 360 x 180 becomes 90 x
	 * 45, then 45 x 22.5. Longitudes wrap as in the constructor. Latitude is shifted rather than
	 * shrunk at the poles, so the window height is kept.
	 */
	public void zoomBounds( double lat, double lon)
	{
		double xsize = (bounds[zoomLevel].elon - bounds[zoomLevel].wlon) / 2.;
		double ysize = (bounds[zoomLevel].nlat - bounds[zoomLevel].slat) / 2.;
		if (zoomLevel == 0)
		{
			xsize /= 2.;
			ysize /= 2.;			
		}
		++zoomLevel;			
		bounds[zoomLevel].wlon = lon - xsize / 2;
		bounds[zoomLevel].elon = xsize / 2 + lon;
		if (bounds[zoomLevel].wlon < -180) bounds[zoomLevel].wlon += 360;
		if (bounds[zoomLevel].elon > 180) bounds[zoomLevel].elon -= 360;
		if (bounds[zoomLevel].wlon >= bounds[zoomLevel].elon) bounds[zoomLevel].elon += 360;
		bounds[zoomLevel].slat = lat - ysize / 2;
		bounds[zoomLevel].nlat = ysize / 2 + lat;
		if (bounds[zoomLevel].slat < -90)
		{
			bounds[zoomLevel].slat = -90;
			bounds[zoomLevel].nlat = bounds[zoomLevel].slat + ysize;
		}
		if (bounds[zoomLevel].nlat > 90)
		{
			bounds[zoomLevel].nlat = 90;
			bounds[zoomLevel].slat = bounds[zoomLevel].nlat - ysize;
		}
	}
	
	
	
	/**
	 * Does nothing unless needRedrawMap is set, because redrawMap checks that flag first.
	 */
	public void globalRedraw() {
		redrawMap();
	}

}
