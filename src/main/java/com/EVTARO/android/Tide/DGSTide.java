package com.EVTARO.android.Tide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdView;

/**
 * Main screen: a TabHost whose tabs swap the Graph (0), Overview (1) and Map (2) fragments in
 * R.id.realtabcontent. Loader starts it; the LAST_GRAPH and ACT_KEY extras bring back the tab and
 * the activity that were open before a restart.
 */
public class DGSTide extends SherlockFragmentActivity {
	public enum GraphViews { GraphView, OverviewView, MapView };

	public static GraphViews lastGraph = GraphViews.GraphView;
	public static TabHost tabHost;
	public static MapActivity mapact = null;
	/**
	 * Set while the station list is open, so leaving for it does not pause the harmonics loader.
	 */
	public static boolean doNotStopHarmLoader = false;

	private final String TAG = "DGSTide";
	private final String RESTORE_KEY = "NEED_RESTART";
	private final String ACT_KEY = "ACT_RESTORE";
	private final String LAST_GRAPH = "LAST_GRAPH";

	private final String[] tabTags = { "graph", "overview", "map" };
	private final Class<?>[] tabClasses = { GraphActivity.class, OverviewActivity.class, MapActivity.class };
	private Fragment currentTab = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Recreated after the process was dropped: the globals are gone, so Loader rebuilds them.
		if (savedInstanceState != null && savedInstanceState.containsKey(RESTORE_KEY) && Global.JUST_STARTED) {
			Logger.log(TAG, "Restarting app");
			Global.destroy();
			Intent loader = new Intent(this, Loader.class);
			loader.putExtra(LAST_GRAPH, savedInstanceState.getString(LAST_GRAPH));
			startActivity(loader);
			finish();
			return;
		}

		setContentView(R.layout.main);
		Global.ADMob.setAD((AdView) findViewById(R.id.adView));

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabHost.TabContentFactory empty = new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(DGSTide.this);
			}
		};
		int[] titles = { R.string.tabGraph, R.string.tabOverview, R.string.tabMap };
		for (int i = 0; i < tabTags.length; i++)
			tabHost.addTab(tabHost.newTabSpec(tabTags[i]).setIndicator(getString(titles[i])).setContent(empty));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				showTab(tabId);
			}
		});

		String last = getIntent().getStringExtra(LAST_GRAPH);
		int tab = (last == null) ? 0 : GraphViews.valueOf(last).ordinal();
		// Tab 0 is current already and fires no change, so it is shown by hand.
		if (tab == 0)
			showTab(tabTags[0]);
		else
			tabHost.setCurrentTab(tab);

	}

	/**
	 * Reopens the activity named by ACT_KEY once the tabs' views exist, and only once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		String act = getIntent().getStringExtra(ACT_KEY);
		if (act == null) return;
		getIntent().removeExtra(ACT_KEY);
		// The station list belongs to the map, which gets its result.
		if (act.equals("SelectStationActivity")) {
			tabHost.setCurrentTab(2);
			mapact.showSelectStationActivity(getIntent().getExtras());
		} else {
			startActivity(new Intent().setClassName(this, getClass().getPackage().getName() + "." + act));
		}
	}

	/**
	 * Detaches the fragment on screen and attaches the one for tabId, creating it the first time.
	 */
	private void showTab(String tabId) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment next = fm.findFragmentByTag(tabId);
		if (next == currentTab && next != null) return;
		FragmentTransaction ft = fm.beginTransaction();
		if (currentTab != null) ft.detach(currentTab);
		if (next == null) {
			int i = java.util.Arrays.asList(tabTags).indexOf(tabId);
			next = Fragment.instantiate(this, tabClasses[i].getName());
			ft.add(R.id.realtabcontent, next, tabId);
		} else {
			ft.attach(next);
		}
		ft.commit();
		fm.executePendingTransactions();
		currentTab = next;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(RESTORE_KEY, true);
		outState.putString(LAST_GRAPH, lastGraph.name());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also lets the index go on after Loader started this screen at the header (message 400).
		DataLoaders.HarmonicsLoader hl = Global.Loaders.getHarmonicsLoader();
		if (hl.inProgress() && hl.isPaused())
			hl.continueWork();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!doNotStopHarmLoader && Global.Loaders.getHarmonicsLoader().inProgress())
			Global.Loaders.getHarmonicsLoader().pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what Loader left to this screen.
		PowerMgr.unlock();
		Global.destroy();
	}
}
