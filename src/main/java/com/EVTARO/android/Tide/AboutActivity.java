/*
 * Shows the bundled about page in a full-screen web view, unless the activity is being recreated
 * from saved state while Global.JUST_STARTED is set. In that case it clears global state and hands
 * off to Loader, passing this activity's name and the last graph so Loader can rebuild.
 * onSaveInstanceState writes the restart marker and graph name that onCreate checks.
 */
package com.EVTARO.android.Tide;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

/*
 * This activity displays the "About" page.
 */
public class AboutActivity extends SherlockActivity
{
	private final String TAG = "AboutActivity";

 	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
 		super.onCreate(savedInstanceState);
 		
		// The restart branch needs all three conditions: a saved bundle, the marker written by
		// onSaveInstanceState, and the just-started flag. Without any one of them the page is
		// shown normally.
		if ( (savedInstanceState != null) 
			 && (savedInstanceState.containsKey(RESTORE_KEY)) && (Global.JUST_STARTED) ) {
			Logger.log( TAG, "Restarting app");
			Global.destroy();
			Intent loader = new Intent(this, Loader.class);
			loader.putExtra(ACT_KEY, "AboutActivity" );
			if ( savedInstanceState.containsKey(LAST_GRAPH) )
				loader.putExtra(LAST_GRAPH, savedInstanceState.getString(LAST_GRAPH) );
			startActivity(loader);
			// finish() closes this instance after starting Loader, so the about page is not left
			// behind it on the back stack.
			finish();
		}
		else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
			WebView wv = new WebView(this);
			setContentView(wv);
	        wv.loadUrl("file:///android_asset/about.html");			
		}
    }
	
	/**
	 * These keys are declared after onCreate but still set before it runs, because instance field
	 * initialisers execute during construction.
	 */
	private final String RESTORE_KEY = "NEED_RESTART";
	private final String ACT_KEY = "ACT_RESTORE";
	private final String LAST_GRAPH = "LAST_GRAPH";
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	Logger.log(TAG, "onSaveInstanceState();");
        /* save an indication of need to restart the activity */
        savedInstanceState.putBoolean(RESTORE_KEY, true);
        // Stores the enum constant's name as a string for Loader to read back. DGSTide.lastGraph
        // must be non-null here, or name() throws.
        savedInstanceState.putString(LAST_GRAPH, DGSTide.lastGraph.name() );
        super.onSaveInstanceState(savedInstanceState);
    }

	
}
