package com.EVTARO.android.Tide;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PrefsActivity extends SherlockPreferenceActivity {
	private final String TAG = "PrefsActivity";
	
	private final String RESTORE_KEY = "NEED_RESTART";
	private final String ACT_KEY = "ACT_RESTORE";
	private final String LAST_GRAPH = "LAST_GRAPH";
	
	/**
	 * A restore carrying NEED_RESTART while Global.JUST_STARTED is set means the process was
	 * recreated. The global data is then rebuilt through Loader, and this screen closes instead of
	 * showing settings.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// если пришли сюда после сворачивания и был вызван GC
		if ( (savedInstanceState != null) && savedInstanceState.containsKey(RESTORE_KEY) && 	Global.JUST_STARTED) {
			// Если это свежий перезапуск, то не крешным выкинутые из памяти данные
			Logger.log(TAG, "Restarting app");
			
			// If we got here because not all data exists then reload stations and restore state
			Global.destroy();
			
			//... то страртуем актовити с загрузкой данных
			Intent loader = new Intent(this, Loader.class);
			// Records which activity was open, plus the last graph when one was saved.
			loader.putExtra(ACT_KEY, "PrefsActivity");
			
			if (savedInstanceState.containsKey(LAST_GRAPH)) {
				loader.putExtra(LAST_GRAPH, savedInstanceState.getString(LAST_GRAPH) );
			}
			
			startActivity(loader);
			finish();
			
		} else { // Если данные еще не выкинуты - продолжаем спокойно
		
			addPreferencesFromResource(R.xml.preferences);
			
			//  fullscreen, actionbar visible
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
	}
	
	
	public void onSaveInstanceState(Bundle outState) {
		Logger.log(TAG, "onSaveInstanceState();");
		// Marks every saved state so the check in onCreate can tell a restore from a fresh start.
		outState.putBoolean(RESTORE_KEY, true);
		outState.putString(LAST_GRAPH, DGSTide.lastGraph.name());
		super.onSaveInstanceState(outState);
	}
	
}
