/*
 * Shows the tide map as an action-bar fragment and turns user input into map and station actions.
 * Touches on the map view pan it or zoom in, buttons and menu items zoom out, open station
 * selection or request a GPS position. A handler created here gets the GPS results, scans the
 * harmonics loader's station index for the nearest station, and either selects it and switches to
 * tab 0 or explains why it could not. Station selection runs as a separate activity; its return
 * marks the map for a redraw that onResume carries out.
 */
package com.EVTARO.android.Tide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class MapActivity extends SherlockFragment {
	
	private MapView mapview;
	
	private ImageButton btnGPS;
	private ImageButton btnZoomOut;
	private ImageButton btnStations;
	private Context cntx = null;
  public static TextView infoText;

  /**
   * Touch position at ACTION_DOWN; every later MOVE delta is measured from this point, not from
   * the previous move.
   */
  private int startX;
	private int startY;
	/**
	 * Set once a drag passes 10 px at a zoom level above 0, and cleared on ACTION_UP, which ends
	 * the move.
	 */
	private boolean isMovingMap;
  /**
   * Set in onActivityResult and consumed in the following onResume, which flags the map for
   * redraw.
   */
  private boolean markRedraw = false;

	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  setHasOptionsMenu(true);
	  
	  // Registers this fragment in a static field of DGSTide.
	  DGSTide.mapact = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map, container, false);

    // ============ Управление рекламой: скрывать =======================================

    Global.ADMob.setInvisible();
    
    // ================ Захватываем компоненты...
    
		act = getSherlockActivity();
    // Kept as the activity context, which the AlertDialog builders in the handler need.
    cntx = getSherlockActivity();

    mapview = (MapView) view.findViewById(R.id.mapView);
		
		btnGPS = (ImageButton) view.findViewById(R.id.btnGPS);
		btnZoomOut = (ImageButton) view.findViewById(R.id.btnZoomOut);
		btnStations = (ImageButton) view.findViewById(R.id.btnStations);

		// =============== Обработчик событий GPS/Station сервиса
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch(msg.what) {
        /*
         * Выбираем точку на карте и ищем ближайшую станцию ... 
         */
        case Global.MSG.MSG_GPS_FIX:
          // Linear nearest-station search: Location.distanceTo gives meters, divided by 1000 for
          // km. mind starts at 10000, so stidx stays -1 if every station is farther than that.
          if (mapview.mapdraw.currentPosition != null) {
            float mind = 10000;
            long stidx=-1; 
            Location stLoc = new Location("gps");
            
            for (int i=0; i<Global.Loaders.getHarmonicsLoader().getStationIndex().size(); i++) {
              StationRef sr = Global.Loaders.getHarmonicsLoader().getStationIndex().get(i); 
              
              stLoc.setLatitude (sr.coordinates.lat());
              stLoc.setLongitude(sr.coordinates.lng());
              float dist = ((mapview.mapdraw.currentPosition.loc().distanceTo(stLoc)/1000));
              if (dist < mind) { mind = dist; stidx = sr.recordNumber; }
            };
            
            mapview.mapdraw.needRedrawMap = true;

            // Within 500 km the station is selected and tab 0 shown. Example: nearest at 320 km
            // selects it; nearest at 750 km shows the dialog with "Nearest at 750.0km." and its OK
            // switches to tab 2.
            if (mind < 500) { 
              Global.selectedStation.selectedStationRef = stidx;
              DGSTide.tabHost.setCurrentTab(0);
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
              builder.setMessage(Global.getRString(R.string.strNoNearestStation) + "\nNearest at " + 
                                Float.toString(mind)+"km.").
                  setCancelable(false).
                  setPositiveButton(Global.getRString(R.string.btnOk),new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                      DGSTide.tabHost.setCurrentTab(2);
                    }
                  });
              AlertDialog alert = builder.create();
              alert.show();
            }
          }
          break;
          /*
           * GPS недоступен...
           */
        case Global.MSG.MSG_GPS_OUT_OF_SERVICE: 
          // The null listener on OK only dismisses the dialog.
          AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
          builder.setMessage(Global.getRString(R.string.strGPSOutOfService)).
              setCancelable(false).
              setPositiveButton(Global.getRString(R.string.btnOk),null);
          AlertDialog alert = builder.create();
          alert.show();
          break;
        }

      }
    };

		// =============== Обработчики нажатий на кнопки
		btnZoomOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doZoomOut();
			}
		});

		btnStations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    // Set before launching selection with request code 2 and cleared again in
		    // onActivityResult; the menu item and showSelectStationActivity do the same.
		    DGSTide.doNotStopHarmLoader = true;
		    Intent selStation = new Intent(act, SelectStationActivity.class);
        startActivityForResult(selStation,2);
			}
		});		
		
		btnGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new GPSPosition(cntx,mapview.mapdraw.currentPosition,mHandler);
			}
		});
		
		// =============== Обработчик касания на карте
		mapview.setOnTouchListener(new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent ev) {
			boolean result = false;
			// Example: DOWN at (100,100) and UP at (105,97) is a tap and zooms in at the UP point.
			// A drag of 30 px at zoom level 0 never sets isMovingMap, so its UP matches neither
			// branch and nothing happens.
			switch (ev.getAction()) {
			/* ACTION_DOWN - начало любого  */ 
			case MotionEvent.ACTION_DOWN:
				startX = (int)ev.getX();
				startY = (int)ev.getY();
				// Returning true on DOWN keeps MOVE and UP events coming to this listener.
				result = true;
				break;
			/* ACTION_UP - конец. */	
			case MotionEvent.ACTION_UP: 
				int endX = (int)ev.getX();
				int endY = (int)ev.getY();

				if (isMovingMap) {
				  isMovingMap = false;
				  mapview.moveMap(0, 0, true);
				} else if ((Math.abs(endX - startX) < 10) && 
				    (Math.abs(endY - startY) < 10)) {   // Если короткое нажатие...
  				// Zoom-in runs only while mapview.mdt is null, and a redraw starts only when
  				// zoomIn reports a change.
  				if (mapview.mdt==null) { 
  				  if (mapview.mapdraw.zoomIn(endX,endY)) {
  				    mapview.startMapRedraw();
  				  }
  				}
				}
				result = true;
				break;
			/* ACTION_MOVE - переместить карту */	
			case MotionEvent.ACTION_MOVE:
				int x = (int)ev.getX();
				int y = (int)ev.getY();

				int deltaX = x - startX;
				int deltaY = y - startY;
				
				/* Если событие двигания - перемещение карты на экране ... */
				if (((Math.abs(deltaX)>10) || (Math.abs(deltaY)>10))
						&& !isMovingMap && (mapview.mapdraw.zoomLevel > 0)) {
					isMovingMap = true;
					mapview.moveMap(deltaX, deltaY, false);
				} else 
					if (isMovingMap) 
						mapview.moveMap(deltaX, deltaY, false);

				result = true;
				break;
			}
			
			return result;
		}
		});
		return view;
	}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Clears the flag set before SelectStationActivity was launched. The redraw itself is deferred
    // to onResume, which follows, through markRedraw.
    DGSTide.doNotStopHarmLoader = false; 
    
    markRedraw = true;
  }
  
  /*
   * Уменьшение масштаба карты
   */
	public void doZoomOut() {
		// Same mdt guard as zoom-in; needRedrawMap is set before startMapRedraw so the redraw
		// renders the new zoom.
		if (mapview.mdt==null) {
			if (mapview.mapdraw.zoomOut()) {
        mapview.mapdraw.needRedrawMap = true;
        
        mapview.startMapRedraw();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
	  super.onResume();

	  // Redraw flag from a returning station selection, applied here once the fragment is visible
	  // again.
	  if (markRedraw) {
	    mapview.mapdraw.needRedrawMap = true;
	    markRedraw = false;
	  }

	  // Records the map as the last shown view in DGSTide.
	  DGSTide.lastGraph = DGSTide.GraphViews.MapView;
	}
 
  /*=============================================================================
   * 
   *    Всё что касается ActionBar-activity
   *    
   ==============================================================================*/
  
  private SherlockFragmentActivity act;

  @Override 
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.map_menu, menu);
   
      super.onCreateOptionsMenu(menu, inflater);
  }
  
  /**
   * Same launch as the button and menu, but forwards the caller's bundle as extras.
   */
  public void showSelectStationActivity(Bundle bundle) {
    DGSTide.doNotStopHarmLoader = true; 

    Intent selStation = new Intent(act, SelectStationActivity.class);
    selStation.putExtras(bundle);
    startActivityForResult(selStation,2);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      /* Настройки программы здесь */
      case R.id.mMSettings:
          Global.prefs.showSettings();
          break;
      /* Выбор станции */
      case R.id.mMSelectStation:
        DGSTide.doNotStopHarmLoader = true; 
        
        Intent selStation = new Intent(act, SelectStationActivity.class);
        startActivityForResult(selStation,2);
        break;
      case R.id.mMZoomOut:
          doZoomOut();
          break;
      case R.id.mMFindClosest:
    	  // Same GPS request as btnGPS; its result arrives in mHandler as MSG_GPS_FIX or
    	  // MSG_GPS_OUT_OF_SERVICE.
    	  new GPSPosition(cntx,mapview.mapdraw.currentPosition,mHandler);
          break;
      case R.id.mMAbout:
          Intent aboutIntent = new Intent(act, AboutActivity.class);
          startActivity(aboutIntent);
          break;
      default:
          // Unhandled items go to the superclass; handled ones fall through to return true,
          // marking the event consumed.
          return super.onOptionsItemSelected(item);
      }
      return true;
  }
}
