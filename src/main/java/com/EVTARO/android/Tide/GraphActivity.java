/*
 * A fragment that shows one station's tide graph through a GraphView in the normal style, with
 * next and previous buttons that move the graph's start time. Every resume checks the selected
 * station. With no station it shows a dialog. If the loaded station already matches the selection,
 * it only repaints. Otherwise it opens a spinner dialog and asks the station loader to load the
 * station. Loaders and the view report back through MyHandler, which sends each message to
 * handleMessage to show or hide the buttons, finish a station load or update the harmonics
 * progress dialog. When harmonics finish, onResume runs again. The buttons stay hidden while a
 * redraw is pending, and an enable message shows them again.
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

public class GraphActivity extends SherlockFragment
{
	private final String		TAG							= "GraphFragment";
	/**
	 * Holds -1 until onResume records the selected station reference. A later mismatch with the
	 * selection forces a full redraw.
	 */
	private long				mstationid					= -1;
	/**
	 * Both values start at -1. waitHarmonics copies them from the harmonics loader, and each stage
	 * message then advances harmStage by one.
	 */
	private int					harmTotal					= -1;
	private int					harmStage					= -1;

	/* Options */
	private MenuItem			menuAddF					= null;

	/* UI Handling */
	private Activity			act;
	public GraphView			graphview;
	private ImageButton			btnNext;
	private ImageButton			btnPrevious;
	private MyHandler			mHandler;

	/**
	 * Filled with today's date when the picker opens, then overwritten by the date the user picks.
	 */
	private int					mYear, mMonth, mDay;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate();");
		// Without this call the fragment's options menu callbacks are not invoked.
		setHasOptionsMenu(true);
	}

	public void onPause()
	{
		super.onPause();
		Logger.log(TAG, "onPause();");
	}

	public void onStart()
	{
		super.onStart();
		Logger.log(TAG, "onStart();");
	}

	public void onStop()
	{
		super.onStop();
		Logger.log(TAG, "onStop();");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.graph, container, false);

		// The activity is cached for the dialogs, intents and station-loading dialog that later
		// run outside onCreateView.
		act = getActivity();

		graphview = (GraphView) view.findViewById(R.id.graphView);
		// This must run before any getGraphDraw call, because the drawer stays null until a style
		// is set.
		graphview.setGraphStyle(GraphDraw.GraphStyle.normal);
		btnNext = (ImageButton) view.findViewById(R.id.btnGNext);
		btnPrevious = (ImageButton) view.findViewById(R.id.btnGPrevious);

		// The buttons start hidden and appear only after the view reports a finished drawing.
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);

		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Moves the start to the drawer's precomputed next start time and marks the
				// overview settings as changed.
				Timestamp.setStartDate(graphview.getGraphDraw().nextStartTime);
				Global.prefs.isOverviewPrefsChanged = true;
				disableUI();

				// Setting needRedraw before invalidate makes onDraw start a drawing thread instead
				// of reusing the old bitmap.
				graphview.getGraphDraw().needRedraw = true;
				graphview.invalidate();
			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Timestamp.setStartDate(graphview.getGraphDraw().previousStartTime);
				Global.prefs.isOverviewPrefsChanged = true;
				disableUI();

				graphview.getGraphDraw().needRedraw = true;
				graphview.invalidate();
			}
		});

		/* Handler */
		mHandler = new MyHandler(this);

		// After a drawing finishes, the view sends MSG_ENABLE_UI here, which shows the buttons
		// again.
		graphview.setUIHandler(mHandler);

		setADSize();

		return view;
	}

	/**
	 * A weak reference keeps queued messages from holding the fragment alive. Once the fragment is
	 * collected, incoming messages are dropped.
	 */
	static class MyHandler extends Handler
	{
		private final WeakReference<GraphActivity>	cls;

		public MyHandler(GraphActivity c)
		{
			cls = new WeakReference<GraphActivity>(c);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GraphActivity c = cls.get();
			if (c != null) c.handleMessage(msg);
		}
	}

	/**
	 * Any message code not listed below is ignored.
	 */
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case Global.MSG.MSG_ENABLE_UI: // enable screen
				enableUI();
				break;
			case Global.MSG.MSG_DISABLE_UI: // disable screen
				disableUI();
				break;

			case Global.MSG.MSG_STATION_LOAD_DONE: // station loaded
				doneStationLoader();
				break;
			case Global.MSG.MSG_HARMONICS_HEAD_READED: // harmonics loader may continue
				Global.Loaders.getHarmonicsLoader().continueWork();
				break;
			case Global.MSG.MSG_HARMONICS_TOTAL: // harmonics progress total
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Total, msg.arg1, "");
				break;
			case Global.MSG.MSG_HARMONICS_PROGRESS: // harmonics progress
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Progress, msg.arg1, "");
				break;
			case Global.MSG.MSG_HARMONICS_PROGRESS_STAGE: // next harmonics stage
				// This counts on from the stage that waitHarmonics read from the loader.
				harmStage++;
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Stage, harmStage, "");
				break;
			case Global.MSG.MSG_HARMONICS_DONE: // harmonics done
				Global.Dialog.dismissProgressDialog();
				// onResume is called directly so the station check and redraw run again once the
				// harmonics data exists.
				onResume();
				break;

			case Global.MSG.MSG_HARMONICS_IN_PROGRESS: // recheck harmonics
				waitHarmonics();
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Logger.log(TAG, "onSaveInstanceState();");

	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.log(TAG, "onResume();");

		/* Remember this graph as the last one shown */
        DGSTide.lastGraph = DGSTide.GraphViews.GraphView;

		setADSize();
		Global.em = Global.prefs.graphSettings.em;

		// A reference of -1 means no station is selected. The method returns early, so no load or
		// redraw is started.
		if (Global.selectedStation.selectedStationRef == -1)
		{
			dialogNoStation();
			return;
		}

		/* Handle screen change */
		if (Global.prefs.isGraphPrefsChanged)
		{
			// The flag is cleared here, so one settings change forces only one redraw.
			graphview.getGraphDraw().needRedraw = true;
			Global.prefs.isGraphPrefsChanged = false;
		}

		/* Handle auto update */
		if (Timestamp.checkRedrawTimeInterval())
		{
			graphview.getGraphDraw().needRedraw = true;
		}

		/* check station */
		Station st = Global.selectedStation.getStation();
		// The loaded station is reused only when its recordNumber equals the selected reference.
		// Otherwise it is reloaded.
		if (st != null && st._stationRef.recordNumber == Global.selectedStation.selectedStationRef)
		{
			// A changed station forces a full redraw. With the same station, invalidate just
			// repaints the current bitmap unless needRedraw was set above.
			if (mstationid != Global.selectedStation.selectedStationRef)
			{
				graphview.getGraphDraw().needRedraw = true;
				mstationid = Global.selectedStation.selectedStationRef;
				graphview.invalidate();
			}
			else
				graphview.invalidate();
		}
		else
		{
			/* (re)load the station */
			graphview.getGraphDraw().isLoadingSt = true;
			// While isLoadingSt is set, onDraw paints black. doneStationLoader clears it once the
			// loader posts MSG_STATION_LOAD_DONE to mHandler.
			graphview.getGraphDraw().needRedraw = true;
			mstationid = Global.selectedStation.selectedStationRef;
			Global.Dialog.updateDialog(act, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_SPINNER, "");
			Global.Dialog.updateDialog(act, Global.Dialog.UpdateKey.Text, 0, Global.getRString(R.string.strLoadingStation));
			Global.Dialog.showProgressDialog();
			DataLoaders.StationLoader sl = Global.Loaders.getStationLoader();
			sl.loadStation(mHandler, mstationid);
		}

		// The buttons are hidden whenever a redraw is pending and come back on MSG_ENABLE_UI.
		if (graphview.getGraphDraw().needRedraw)
			disableUI();
	}

	private void waitHarmonics()
	{
		DataLoaders.HarmonicsLoader hl = Global.Loaders.getHarmonicsLoader();

		// The loader's lock is held so the in-progress check and the progress reads happen
		// together under that lock.
		synchronized (hl)
		{
			if (hl.inProgress())
			{
				// Sends the running loader's progress messages to this fragment, then rebuilds the
				// horizontal dialog from the loader's current counts.
				hl.setHandler(mHandler);
				harmTotal = hl.getProgressTotal();
				harmStage = hl.getProgressStage();
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_HORIZONTAL, "");
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Total, harmTotal, "");
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Progress, hl.getProgressProgress(), "");
				Global.Dialog.updateDialog(getActivity(), Global.Dialog.UpdateKey.Stage, harmStage, "");
				Global.Dialog.showProgressDialog();
			}
			else
				onResume();
		}
	}

	private void setADSize()
	{
		// The ad size is set only when online. When offline, the drawer keeps its earlier size.
		if (NetConn.isOnline(this.getActivity()))
		{
			Resources resources = this.getResources();
			float scale = resources.getDisplayMetrics().densityDpi;
			float tvDIP = 50f;
			// Converts 50 dp to pixels. For example, at 320 dpi this gives 50 * (320 / 160) = 100
			// pixels.
			float tvPix = tvDIP * (scale / 160);
			graphview.setADSize((int) tvPix);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.graph_menu, menu);

		// The item is kept so its enabled state can be refreshed after a station load or an add.
		menuAddF = menu.findItem(R.id.mGAddToFavorites);

		super.onCreateOptionsMenu(menu, inflater);

		if (menuAddF != null)
		{
			// The item's enabled state follows checkById for the currently selected station.
			menuAddF.setEnabled(Global.getFavorites().checkById(Global.selectedStation.selectedStationRef));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.mGSelectDate:
				showDatePickerDialog();
				return true;
			case R.id.mGNow:
				// The graph is redrawn only when resetStartDate returns true.
				if (Timestamp.resetStartDate())
				{
					Global.prefs.isOverviewPrefsChanged = true;
					graphview.getGraphDraw().needRedraw = true;
					graphview.invalidate();
				}
				return true;
			case R.id.mGAddToFavorites:
				Station st = Global.selectedStation.station;
				// The station's record number is narrowed to int for the favorites list.
				Global.getFavorites().addToFavorites(st.name, (int) st._stationRef.recordNumber);
				if (menuAddF != null)
					menuAddF.setEnabled(Global.getFavorites().checkById(Global.selectedStation.selectedStationRef));
				return true;
			case R.id.mGViewFavorites:
				Intent intent = new Intent(act, FavoritesActivity.class);
				startActivity(intent);
				return true;
			case R.id.mGStationInfo:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(Global.getRString(R.string.strStationInfo)).setMessage(Global.selectedStation.station._metadata.getDescription())
						.setCancelable(true).setPositiveButton(Global.getRString(R.string.btnOk), null);
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			case R.id.mGSettings:
				Global.prefs.showSettings();
				return true;
			case R.id.mGAbout:
				Intent aboutIntent = new Intent(act, AboutActivity.class);
				startActivity(aboutIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showDatePickerDialog()
	{
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, the same convention that DatePickerDialog uses.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and show it
		DatePickerDialog dpd = new DatePickerDialog(act, mDateSetListener, mYear, mMonth, mDay);

		dpd.show();
	}

	private DatePickerDialog.OnDateSetListener	mDateSetListener	= new DatePickerDialog.OnDateSetListener()
																	{
																		public void onDateSet(DatePicker view, int year, int monthOfYear,
																				int dayOfMonth)
																		{
																			mYear = year;
																			mMonth = monthOfYear;
																			mDay = dayOfMonth;
																			// The graph then starts at 00:00 on the chosen day.
																			Timestamp.setStartDate(mYear, mMonth, mDay, 0, 0);
																			Global.prefs.isOverviewPrefsChanged = true;
																			graphview.getGraphDraw().needRedraw = true;
																			graphview.invalidate();
																		}
																	};

	private void doneStationLoader()
	{
		// Copies the loader's station into the global selection and stores the selected reference
		// in the preferences.
		Global.selectedStation.setStation(Global.Loaders.getStationLoader().getStation());
		Global.prefs.setSelectedStation(Global.selectedStation.selectedStationRef);
		if (menuAddF != null)
			menuAddF.setEnabled(Global.getFavorites().checkById(Global.selectedStation.selectedStationRef));
		graphview.getGraphDraw().isLoadingSt = false;
		// The drawer's canvas is null until the first onDraw, so it is cleared only if it exists.
		if (graphview.getGraphDraw().canvas != null)
			graphview.getGraphDraw().canvas.drawRGB(0, 0, 0);
		// postInvalidate queues the repaint from the handler call.
		graphview.postInvalidate();
	}

	private void dialogNoStation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(Global.getRString(R.string.strNoStation)).setCancelable(false)
				.setPositiveButton(Global.getRString(R.string.btnOk), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Switches the tab host to the tab at index 2.
						DGSTide.tabHost.setCurrentTab(2);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void enableUI()
	{
		btnNext.setVisibility(View.VISIBLE);
		btnPrevious.setVisibility(View.VISIBLE);
		// Showing the buttons also makes the ad visible.
		Global.ADMob.setVisible();
	}

	private void disableUI()
	{
		btnNext.setVisibility(View.INVISIBLE);
		btnPrevious.setVisibility(View.INVISIBLE);
	}
}
