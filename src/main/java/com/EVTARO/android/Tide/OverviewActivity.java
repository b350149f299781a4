/*
 * Fragment that draws an overview graph of tides at the selected station and lets the user page
 * through it, pick a start date, or tap a day to open the day view. onResume decides whether the
 * graph must be redrawn. If the selected station is not loaded yet, it shows a spinner dialog and
 * starts the shared station loader with mHandler. Results come back as Messages through MyHandler
 * into handleMessage, which shows or hides the paging buttons, installs the loaded station and
 * drives the shared progress dialog for harmonics loading. Every navigation path changes the start
 * time in Timestamp, raises the global change flags and needRedraw, then invalidates the view.
 */
package com.EVTARO.android.Tide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class OverviewActivity extends SherlockFragment {

	private Activity act;

	/**
	 * Set up in onCreateView, so every method that touches the graph assumes onCreateView has
	 * already run.
	 */
	public GraphView overviewview; // The overview of the tides at one station over some
	// time range
	private long mstationid = -1; // used to detect stations changes

	// remembering some stuff
	private int harmTotal = -1;
	/**
	 * Harmonics progress copied from the loader in waitHarmonics; -1 means nothing has been copied
	 * yet.
	 */
	private int harmStage = -1;
	
	/**
	 * Created in onCreateView and handed both to the graph view and to the station and harmonics
	 * loaders, so their messages reach handleMessage on this fragment.
	 */
	private MyHandler mHandler;

	/**
	 * Kept so that the enabled state of the add-to-favorites item can be refreshed after a station
	 * load or an add; it stays null until the menu is created.
	 */
	private MenuItem menuAddF = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected would never be called for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    View v = inflater.inflate(R.layout.overview, container, false);
		// Cached for the dialogs and intents built later, which need an Activity context.
		act = getActivity();
		
		overviewview = (GraphView) v.findViewById(R.id.overviewView);
		overviewview.setGraphStyle(GraphDraw.GraphStyle.overview);
		
		btnNext = (ImageButton) v.findViewById(R.id.btnONext);
		btnPrevious = (ImageButton) v.findViewById(R.id.btnOPrevious);		
		// The paging buttons start hidden; enableUI shows them only after a MSG_ENABLE_UI message
		// arrives.
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The graph precomputes the start time of the following range, so paging forward
				// just adopts it; the buttons stay hidden until the redraw reports back.
				Timestamp.setStartDate(overviewview.getGraphDraw().nextStartTime);
				Global.prefs.isGraphPrefsChanged = true;
				disableUI();
				overviewview.getGraphDraw().needRedraw = true;
				overviewview.invalidate();
			}			
		});
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same sequence as the next button, but moving the start back to the range before
				// the current one.
				Timestamp.setStartDate(overviewview.getGraphDraw().previousStartTime);
				Global.prefs.isGraphPrefsChanged = true;
				disableUI();
				overviewview.getGraphDraw().needRedraw = true;
				overviewview.invalidate();		
			}			
		});
		mHandler = new MyHandler(this);

		// jump to day view on click
		overviewview.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	// ACTION_DOWN and ACTION_UP are consumed; any other action returns false so the
            	// event is not claimed.
            	boolean retVal=true;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: 
                	startX = (int) event.getX();
                	startY = (int) event.getY();
                    break; 
                case MotionEvent.ACTION_UP: 
                  	int dX = (int) event.getX();
                  	int dY = (int) event.getY();
                  	// A press and release that stay within 10 px on both axes count as a tap; for
                  	// example, down at (100,40) and up at (108,45) is a tap, while up at (115,45)
                  	// is treated as a drag and ignored.
                  	if (Math.abs(dX-startX)<10 && Math.abs(dY-startY)<10) {  // check if there was considerable movement.   
                		// The tapped x is mapped to a time by the graph and rounded to the start
                		// of that day; both change flags are raised so the day view and this
                		// overview redraw for the new date.
                		Timestamp.setStartDateRound(overviewview.getGraphDraw().getTimeFromX(dX));	// use the x that was clicked, rounded to start of day
		      	     	Global.prefs.isGraphPrefsChanged = true;
                		Global.prefs.isOverviewPrefsChanged = true;
  
                     	// to switch to day view, we need to change the current tab
                		DGSTide.tabHost.setCurrentTab(0);
                  	}
                  	break; 
                default:
                	retVal = false;
                	break;
                }
                return retVal;
            }
        });
		// Lets the graph post enable and disable messages back through the same handler.
		overviewview.setUIHandler(mHandler);		
		// Applied here and again in every onResume, because connectivity can change while the
		// fragment is away.
		setADSize();
		return v;
	}

	/**
	 * Holds the fragment only weakly so that queued messages do not keep a destroyed fragment
	 * alive; a message that arrives after it has been collected is dropped.
	 */
	static class MyHandler extends Handler {

		private final WeakReference<OverviewActivity> cls;

		public MyHandler(OverviewActivity c) {
			cls = new WeakReference<OverviewActivity>(c);
		}

		@Override
		public void handleMessage(Message msg) {
			OverviewActivity c = cls.get();
			if (c != null) {
				c.handleMessage(msg);
			}
		}
	}

	/**
	 * Dispatches loader and graph messages; what values it sees are unknown, so any unlisted one
	 * is ignored.
	 */
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case Global.MSG.MSG_ENABLE_UI: //idDataDownloadFinished
				enableUI();
				break;
			case Global.MSG.MSG_DISABLE_UI: //idStartDownload
				disableUI();
				break;
			// The station loader has finished, so its station becomes the selected one.
			case Global.MSG.MSG_STATION_LOAD_DONE: //idDoneStationLoader
				doneStationLoader();
				break;
			// Lets the harmonics loader go on after it has read its header.
			case Global.MSG.MSG_HARMONICS_HEAD_READED: // idCheckHarmonics
				Global.Loaders.getHarmonicsLoader().continueWork();
				break;
			case Global.MSG.MSG_HARMONICS_TOTAL: // idMaxHarmonics
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Total, msg.arg1, "");
				break;
			case Global.MSG.MSG_HARMONICS_PROGRESS: // idProgressHarmonics
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Progress, msg.arg1, "");
				break;
			// The stage counter is kept here rather than taken from msg; starting from -1, the
			// first stage message shows stage 0 unless waitHarmonics has already synced the
			// counter.
			case Global.MSG.MSG_HARMONICS_PROGRESS_STAGE: // idStageHarmonics
			{
				harmStage++;
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Stage, harmStage, "");
				break;
			}
			// Calling onResume again rechecks the station and the redraw flags now that the
			// harmonics are in place.
			case Global.MSG.MSG_HARMONICS_DONE: // idDoneHarmonics
				Global.Dialog.dismissProgressDialog();
				onResume();
				break;
			case Global.MSG.MSG_HARMONICS_IN_PROGRESS: // idWaitHarmonics
				waitHarmonics();
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
	}


	@Override
	public void onResume() {		
		super.onResume();
		// Records that this graph was the last one shown.
		DGSTide.lastGraph = DGSTide.GraphViews.OverviewView;
		setADSize();
		// Reads this view's own em setting into the shared global before anything is drawn.
		Global.em = Global.prefs.overviewSettings.em;
		// A value of -1 means no station is selected, so the user is sent to choose one instead of
		// drawing.
		if (Global.selectedStation.selectedStationRef == -1) { // no favorite station
			dialogNoStation();
		} else {  // we might display a favorite
			// A settings change is consumed once: the flag is cleared after it forces a redraw.
			if (Global.prefs.isOverviewPrefsChanged) {
				overviewview.getGraphDraw().needRedraw = true;
				Global.prefs.isOverviewPrefsChanged = false;
			}
	        if (Timestamp.checkRedrawTimeInterval()) 
	        	overviewview.getGraphDraw().needRedraw = true;
			Station st = Global.selectedStation.getStation();
			// The station is treated as loaded only when the held station's record number matches
			// the selected reference; otherwise the loader below is started.
			if (st != null && st._stationRef.recordNumber == Global.selectedStation.selectedStationRef) { // station was already loaded			
				// mstationid tracks the station last drawn here, so a station loaded by another
				// view still triggers a redraw.
				if (mstationid != Global.selectedStation.selectedStationRef) { // check for station change
					overviewview.getGraphDraw().needRedraw = true;
					mstationid = Global.selectedStation.selectedStationRef;
					overviewview.invalidate();
				} else {
					overviewview.invalidate();
				}
			} else { // this occurs the first time a different station is displayed
				// isLoadingSt marks the graph as waiting until doneStationLoader clears it.
				overviewview.getGraphDraw().isLoadingSt = true;
				overviewview.getGraphDraw().needRedraw = true;
				mstationid = Global.selectedStation.selectedStationRef;	
				Global.Dialog.updateDialog(act, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_SPINNER, "");
				Global.Dialog.updateDialog(act, Global.Dialog.UpdateKey.Text, 0,  Global.getRString(R.string.strLoadingStation));
				Global.Dialog.showProgressDialog();
				DataLoaders.StationLoader sl = Global.Loaders.getStationLoader();
				// Loading runs asynchronously and reports MSG_STATION_LOAD_DONE through mHandler.
				sl.loadStation(mHandler, mstationid);  // this both loads and initializes station
			}
			// Hides the paging buttons while a redraw is pending, since they read start times that
			// the redraw recomputes.
			if (overviewview.getGraphDraw().needRedraw)
				disableUI(); // no use to hit the buttons during load/calc
		}
	}

	/**
	 * Reports whether the global harmonics loader is still running.
	 */
	@SuppressWarnings("unused")
	private boolean checkHarmonicsLoader() {
		return Global.Loaders.getHarmonicsLoader().inProgress();
	}

	//
	// shows the progress of a running harmonics loader, or redraws
	// if it has already finished. The DataLoaders object is global.
	//
	private void waitHarmonics() {
		// The loader is global, so it may have been started elsewhere; pointing it at mHandler
		// routes its progress messages here.
		DataLoaders.HarmonicsLoader hl = Global.Loaders.getHarmonicsLoader();
		// Copies the loader's current total, progress and stage into a horizontal progress dialog,
		// so the dialog resumes where the loader is rather than at zero.
		if (hl.inProgress()) {
			hl.setHandler(mHandler);
			harmTotal = hl.getProgressTotal();
			harmStage = hl.getProgressStage();
			Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_HORIZONTAL, "");
			Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Total, harmTotal, "");
			Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Progress, hl.getProgressProgress(), "");
			Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Stage, harmStage, "");
			Global.Dialog.showProgressDialog();
		} else  // harmonics completed
			onResume(); // to force a redraw even though no data downloaded
	}

	private void setADSize() {
		if (NetConn.isOnline(getActivity())) {
			Resources r = getResources();
			// Converts a 50 dp ad height to pixels; at 240 dpi it gives 50 × 1.5 = 75 px, and
			// offline nothing is set.
			float pxHieght = 50.0f * (r.getDisplayMetrics().densityDpi / 160.0f);
			overviewview.setADSize((int) pxHieght); // get height of ad
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.overview_menu, menu);
		// The item is enabled from the favorites' checkById result for the selected station.
		menuAddF = menu.findItem(R.id.mOAddToFavorites);
	    super.onCreateOptionsMenu(menu, inflater);
	    if (menuAddF != null)
	      menuAddF.setEnabled(Global.getFavorites().checkById(Global.selectedStation.selectedStationRef));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		switch (item.getItemId()) {
		case R.id.mOSelectDate:
			showDatePickerDialog();
			break;
		case R.id.mONow:
			// Redraws only when resetStartDate returns true.
			if (Timestamp.resetStartDate()) {
				Global.prefs.isGraphPrefsChanged = true;				
				overviewview.getGraphDraw().needRedraw = true;
				overviewview.invalidate();			
			}			
			break;
		case R.id.mOAddToFavorites:
			// Adds the current station under its name and record number, then refreshes the menu
			// item from checkById.
			Station st = Global.selectedStation.station;
			Global.getFavorites().addToFavorites(st.name, (int) st._stationRef.recordNumber);
		    if (menuAddF != null)
		      menuAddF.setEnabled(Global.getFavorites().checkById(Global.selectedStation.selectedStationRef));
			break;
		case R.id.mOViewFavorites: // display favorites
			Intent intent = new Intent (act, FavoritesActivity.class);
			startActivity (intent);
			break;
		case R.id.mOStationInfo:
    	// popup and display station info
		    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		    builder.setTitle(Global.getRString(R.string.strStationInfo))
		      .setMessage(Global.selectedStation.station._metadata.getDescription())
		      .setCancelable(true)
		      .setPositiveButton(Global.getRString(R.string.btnOk), null);
		    AlertDialog alert = builder.create();
		    alert.show();
			break;
		case R.id.mOSettings: // Settings menu option
			Global.prefs.showSettings();
			break;
		case R.id.mOAbout:
			Intent aboutIntent = new Intent(act, AboutActivity.class);
			startActivity(aboutIntent);
		    break;		
		default:
			// Item ids not handled here go to the superclass, and its result is returned.
			rc = super.onOptionsItemSelected(item);
		}
		return rc;
	}
	
	// handle date selection
	private int mYear, mMonth, mDay;
	/**
	 * startX and startY hold the ACTION_DOWN position that the tap test compares against.
	 */
	private ImageButton btnNext, btnPrevious;
	private int startX, startY;	

	/**
	 * Opens the picker at today's date; the chosen date is applied in mDateSetListener.
	 */
	private void showDatePickerDialog() {
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd = new DatePickerDialog(act, mDateSetListener, mYear, mMonth, mDay);
		dpd.show();
	}

	// after the date has been selected, re-render the settings..
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Sets the start time to midnight of the chosen date; monthOfYear is zero-based like
		// Calendar.MONTH, and it is passed as given.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			Timestamp.setStartDate(mYear, mMonth, mDay, 0, 0);
			Global.prefs.isGraphPrefsChanged = true;
			overviewview.getGraphDraw().needRedraw = true;
			overviewview.invalidate();
		}
	};

	/**
	 * Runs on MSG_STATION_LOAD_DONE; it stores the selected station in prefs, refreshes the
	 * favorites item and clears isLoadingSt so the graph can draw.
	 */
	private void doneStationLoader() {
		Global.selectedStation.setStation(Global.Loaders.getStationLoader().getStation());
		Global.prefs.setSelectedStation(Global.selectedStation.selectedStationRef);
		if (menuAddF != null)
			menuAddF.setEnabled(Global.getFavorites().checkById(Global.selectedStation.selectedStationRef));
		overviewview.getGraphDraw().isLoadingSt = false; // the station has been loaded 
		// The graph's canvas may still be null if the view has not drawn yet.
		if (overviewview.getGraphDraw().canvas != null) overviewview.getGraphDraw().canvas.drawRGB(0, 0, 0); // clear the canvas to black
		// postInvalidate asks the view to redraw.
		overviewview.postInvalidate();
	}

	/**
	 * The dialog cannot be cancelled; OK switches to tab 2.
	 */
	private void dialogNoStation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(Global.getRString(R.string.strNoStation))
		       .setCancelable(false)
		       .setPositiveButton(Global.getRString(R.string.btnOk), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   DGSTide.tabHost.setCurrentTab(2);
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Shows the paging buttons again and makes the global ad visible.
	 */
	private void enableUI() {
		btnNext.setVisibility(View.VISIBLE);
		btnPrevious.setVisibility(View.VISIBLE);	
		Global.ADMob.setVisible(); 
	}
	/**
	 * Only hides the paging buttons; the ad is not touched.
	 */
	private void disableUI() {
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);
	}
}
