/*
 * Opens the preferences screen from the main menu with station 184 selected and checks that every
 * expected key exists. It then changes units, date and time formats and graph options, and checks
 * that the shared Global state and Config follow at once. A second test opens About from the map
 * tab's menu and checks that its WebView loads the bundled about.html asset.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {
	@Test
	@SuppressWarnings("deprecation")
	public void settingsHoldEveryKeyAndChangesTakeEffect() {
		ActivityController<DGSTide> app = TestApp.startAt(184);
		shadowOf(app.get()).clickMenuItem(R.id.mGSettings);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		String[] keys = { "choose_units", "distance_units", "date_format", "timezone", "ignoredst", "use24h",
				"use_system_datetime", "graph_gt", "graph_tl", "graph_nf", "graph_el", "graph_moon_rises",
				"graph_moon_phases", "overview_gt", "overview_tl", "overview_el", "overview_db", "overview_moon_phases" };
		for (String key : keys)
			assertNotNull(key, prefs.findPreference(key));

		// This is valmax before the change; after the switch to feet it must equal this value
		// divided by 0.3048, so 2.0 becomes about 6.562.
		double metersMax = Global.selectedStation.valmax;
		((ListPreference) prefs.findPreference("choose_units")).setValue("2");
		assertEquals(Units.PredictionUnits.feet, Global.selectedStation.getStation().predictUnits());
		assertEquals(metersMax / 0.3048, Global.selectedStation.valmax, 1e-6);
		// A unit change also marks the graph settings as changed.
		assertTrue(Global.prefs.isGraphPrefsChanged);

		((CheckBoxPreference) prefs.findPreference("use_system_datetime")).setChecked(false);
		((ListPreference) prefs.findPreference("date_format")).setValue("2");
		((ListPreference) prefs.findPreference("timezone")).setValue("2");
		// With the system date and time off, date format "2" gives day-month-year, and timezone
		// "2" adds the zone letter z to the time format.
		assertEquals("dd-MM-yyyy", Config.datefmt);
		assertEquals("HH:mm z", Config.timefmt);

		((CheckBoxPreference) prefs.findPreference("graph_moon_phases")).setChecked(false);
		((CheckBoxPreference) prefs.findPreference("graph_nf")).setChecked(true);
		// Unticking moon phases puts "p" into the event mask, and ticking graph_nf sets nf to 1.
		assertEquals("p", Global.prefs.graphSettings.em);
		assertEquals(1, Global.prefs.graphSettings.nf);
		TestApp.stop(app);
	}

	@Test
	public void aboutShowsBundledPage() {
		ActivityController<DGSTide> app = TestApp.start();
		DGSTide.tabHost.setCurrentTab(2);
		shadowOf(app.get()).clickMenuItem(R.id.mMAbout);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(app.get()).getNextStartedActivity()).setup().get();
		// The About activity's content view holds the WebView as its first child.
		WebView wv = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/about.html", shadowOf(wv).getLastLoadedUrl());
		TestApp.stop(app);
	}
}
