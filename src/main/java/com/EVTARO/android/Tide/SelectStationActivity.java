/*
 * Shows a searchable single-choice list of stations and lets the user pick one, view its
 * description or cancel. The list comes from the shared harmonics loader: if it is already loaded
 * the adapter is built in onCreate, otherwise the loader gets mHandler and its progress messages
 * drive a progress dialog until MSG_HARMONICS_DONE builds the list. Station details are fetched
 * through the station loader, which reports back on the same handler. onPause and onResume pause
 * and resume an unfinished harmonics load, and a saved state seen while Global.JUST_STARTED is
 * true hands control to Loader instead.
 */
package com.EVTARO.android.Tide;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.lang.ref.WeakReference;

public class SelectStationActivity extends SherlockActivity {

	private final String TAG = "SelectStationActivity";
	private ArrayAdapter<StationRef> adapter;
	private ListView lv;
	private Button btnCancel;
	private Button btnOk;
	private ImageButton btnSearch;
	private Button btnStationInfo;
	private EditText teSearch;
	private final String RESTORE_KEY = "NEED_RESTART";
	private final String ACT_KEY = "ACT_RESTORE";
	private final String TEXT_KEY = "TEXT_RESTORE";
	private final String LAST_GRAPH = "LAST_GRAPH";
	/**
	 * Set only by the OK button and read in onDestroy, so only a confirmed choice switches the tab
	 * host back to its first tab.
	 */
	private boolean btnOkPressed = false;
	/**
	 * Stays -1 until a list item is clicked; that click is the only thing that enables OK and
	 * station info, so both always read a real record number.
	 */
	private long selectedStationIndex = -1;
	private MyHandler mHandler;
	/**
	 * -1 means the progress dialog has not been set up from the loader yet; the first progress or
	 * stage message triggers initHarmLoaderData.
	 */
	private int harmTotal = -1;
	private int harmStage = -1;
	
	public SelectStationActivity() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (btnOkPressed) {
			DGSTide.tabHost.setCurrentTab(0);
			btnOkPressed = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.log(TAG, "onSaveInstanceState();");
		// RESTORE_KEY marks the bundle as written here; onCreate restarts through Loader only when
		// it finds this key and Global.JUST_STARTED is true.
		outState.putBoolean(RESTORE_KEY, true);
		outState.putString(LAST_GRAPH,DGSTide.lastGraph.name());
		outState.putString(TEXT_KEY, teSearch.getText().toString().trim());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Global.JUST_STARTED) {
			Logger.log(TAG, "Global.JUST_STARTED is TRUE. Restarting app.");
		} else {
			Logger.log(TAG, "Global.JUST_STARTED is FALSE. App should not been restarted.");
		}
		// Clears Global and starts Loader with this activity's name, the last graph and the search
		// text as extras; the return skips all view setup for this instance.
		if (savedInstanceState != null && savedInstanceState.containsKey(RESTORE_KEY) && Global.JUST_STARTED) {
			Logger.log(TAG, "Restarting app");
			Global.destroy();
			Intent loader = new Intent(SelectStationActivity.this, Loader.class);
			loader.putExtra(ACT_KEY, "SelectStationActivity");
			if ( savedInstanceState.containsKey(LAST_GRAPH) ) {
				loader.putExtra(LAST_GRAPH,savedInstanceState.getString(LAST_GRAPH));
			}
			if ( savedInstanceState.containsKey(TEXT_KEY) ) {
				loader.putExtra(TEXT_KEY, savedInstanceState.getString(TEXT_KEY));
			}
			finish();
			startActivity(loader);
			return;
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.stationlist);

		mHandler = new MyHandler( this );

		lv = (ListView) findViewById(R.id.lvStationList);
		lv.setClickable(true);

		teSearch = (EditText) findViewById(R.id.teEnterStation);
		btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnStationInfo = (Button) findViewById(R.id.btnStationInfo);
		btnStationInfo.setEnabled(false);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setEnabled(false);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.selectedStation.selectedStationRef = selectedStationIndex;
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				btnOkPressed = true;
				// The chosen station reference is set on Global before the station loader saves to
				// the database, then the activity finishes.
				Global.Loaders.getStationLoader().saveToDB();
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Before message 404 there is no list yet; 404 applies the text then.
				if (adapter == null) return;
				String seText = teSearch.getText().toString().trim();
				// A blank trimmed text filters with "" and turns text filtering off, which
				// restores the full list.
				if ( seText.length() > 0 ) {
					SelectStationActivity.this.adapter.getFilter().filter(seText);
					lv.setTextFilterEnabled(true);
				} else {
					SelectStationActivity.this.adapter.getFilter().filter("");
					lv.setTextFilterEnabled(false);
				}
			}
		});

		btnStationInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadOrShowInfo();
			}
		});

		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// When harmonics are not loaded yet, registering mHandler routes the loader's messages to
		// handleMessage, where MSG_HARMONICS_DONE builds the adapter.
		if ( Global.Loaders.getHarmonicsLoader().isLoaded() ) {
			adapter = new ArrayAdapter<StationRef>(this,
					android.R.layout.simple_list_item_single_choice,
					Global.Loaders.getHarmonicsLoader().getStationIndex());
			lv.setAdapter(adapter);			
		} else {
			Global.Loaders.getHarmonicsLoader().setHandler(mHandler);
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				StationRef sr = (StationRef) lv.getItemAtPosition(pos);

				// Stores the item's recordNumber rather than pos, because pos indexes the filtered
				// list and changes with the search text.
				selectedStationIndex = sr.recordNumber;
				if (!btnOk.isEnabled()) {
					btnOk.setEnabled(true);
				}
				if (!btnStationInfo.isEnabled()) {
					btnStationInfo.setEnabled(true);
				}
			}
		});
		// Search text passed back by Loader is only placed in the field here; the
		// MSG_HARMONICS_DONE case presses search to apply it to the new list.
		Bundle extras = getIntent().getExtras();
		if ( extras != null && extras.containsKey(TEXT_KEY)) {
			String text = extras.getString(TEXT_KEY);
			if ( !text.equals("")) {
				teSearch.setText(text);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log(TAG, "onResume()");
		// Resumes only a load that is both running and paused, matching onPause, which pauses any
		// load still in progress.
		if (Global.Loaders.getHarmonicsLoader().inProgress()
				&& Global.Loaders.getHarmonicsLoader().isPaused()) {
			Logger.log(TAG, "Resuming harmonics loader.");
			Global.Loaders.getHarmonicsLoader().continueWork();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.log(TAG, "onPause()");
		if (Global.Loaders.getHarmonicsLoader().inProgress()) {
			Logger.log(TAG, "Pausing harmonics loader.");
			Global.Loaders.getHarmonicsLoader().pause();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log(TAG, "onConfigurationChanged()");
        
    }
    
	/**
	 * Holds the activity weakly so queued messages do not keep it alive; a message that arrives
	 * after the activity is collected is dropped.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SelectStationActivity> mobj;
		
		public MyHandler( SelectStationActivity obj ) {
			mobj = new WeakReference<SelectStationActivity>(obj);
		}

		@Override
		public void handleMessage(Message msg) {
			SelectStationActivity ss = mobj.get();
			if ( ss != null ) {
				ss.handleMessage(msg);
			}
		}
	}

	/**
	 * Progress and total take their value from arg1, while the stage message ignores its arguments
	 * and increments the local harmStage; for example, if setup read stage 2 from the loader, the
	 * next stage message shows 3.
	 */
	public void handleMessage(Message msg) {
		switch ( msg.what ) {
		case Global.MSG.MSG_HARMONICS_PROGRESS: // harmonics loading progress
			if ( harmTotal == -1 ) {
				initHarmLoaderData();
			}
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Progress, msg.arg1, "");
			break;
		case Global.MSG.MSG_HARMONICS_PROGRESS_STAGE: // harmonics loading stage
			if ( harmTotal == -1 ) {
				initHarmLoaderData();
			}
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Stage, ++harmStage, "");
			break;
		case Global.MSG.MSG_HARMONICS_TOTAL: // harmonics loading total
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Total, msg.arg1, "");
			break;
		case Global.MSG.MSG_HARMONICS_DONE: // harmonics loading completed
			adapter = new ArrayAdapter<StationRef>(this,
					android.R.layout.simple_list_item_single_choice,
					Global.Loaders.getHarmonicsLoader().getStationIndex());
			lv.setAdapter(adapter);
			Global.Dialog.dismissProgressDialog();
			// Applies any text already in the search field to the new adapter, since earlier
			// search clicks returned while adapter was null.
			if ( !teSearch.getText().toString().equals("") ) {
				btnSearch.performClick();
			}
			break;
		// The spinner shown by loadOrShowInfo is dismissed before the loaded station's description
		// is displayed.
		case Global.MSG.MSG_STATION_LOAD_DONE: // station loading completed
			Global.Dialog.dismissProgressDialog();
			showStationInfo(Global.Loaders.getStationLoader().getStation());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies the loader's current total, progress and stage into a horizontal progress dialog and
	 * shows it; when no load is in progress it does nothing, so harmTotal stays -1 and the next
	 * message tries again.
	 */
	private synchronized void initHarmLoaderData() {
		DataLoaders.HarmonicsLoader hl = Global.Loaders.getHarmonicsLoader();
		if ( hl.inProgress() ) {
			harmTotal = hl.getProgressTotal();
			harmStage = hl.getProgressStage();
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_HORIZONTAL, "");
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Total, harmTotal, "");
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Progress, hl.getProgressProgress(), "");
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Stage, harmStage, "");
			Global.Dialog.showProgressDialog();
		}
	}
	
	private void loadOrShowInfo() {
		Station st = Global.Loaders.getStationLoader().getStation();
		// Reuses the station already held by the loader when its record number matches the
		// selection; otherwise shows a spinner and loads it asynchronously, and the result arrives
		// as MSG_STATION_LOAD_DONE.
		if ( st == null || st._stationRef.recordNumber != selectedStationIndex ) {
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Style, ProgressDialog.STYLE_SPINNER, "");
			Global.Dialog.updateDialog(this, Global.Dialog.UpdateKey.Text, 0, Global.getRString(R.string.strLoadingStation));
			Global.Dialog.showProgressDialog();
			Global.Loaders.getStationLoader().loadStation(mHandler, selectedStationIndex, false);
		} else {
			showStationInfo(st);
		}
	}
	
	private void showStationInfo(Station st) {
		AlertDialog.Builder builder;
		AlertDialog alert;

		// The positive button has a null listener, so it only dismisses the dialog.
		builder = new AlertDialog.Builder(this);
		builder.setTitle(Global.getRString(R.string.strStationInfo))
				.setMessage(st._metadata.getDescription()).setCancelable(true)
				.setPositiveButton(Global.getRString(R.string.btnOk), null);
		alert = builder.create();
		alert.show();
	}
}
