/*
 * Lists the saved favorite stations sorted by name, and lets the user pick one or remove one
 * through a long-press menu. Picking stores the item's id in the global selected-station reference
 * and closes with RESULT_OK, so the caller reads that reference afterwards. If the activity is
 * being recreated while the app-wide state reports a fresh start, it does not build its screen.
 * Instead it hands off to the loader activity, passing its own name and the last graph so the
 * loader can come back here.
 */
package com.EVTARO.android.Tide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.EVTARO.android.Tide.Favorites.FavoritesItem;

import java.util.Comparator;

@SuppressWarnings("deprecation")
public class FavoritesActivity extends SherlockActivity {
	private final String TAG = "FavoritesActivity";
	private final String RESTORE_KEY = "NEED_RESTART";
	private final String ACT_KEY = "ACT_RESTORE";
	private final String LAST_GRAPH = "LAST_GRAPH";
	private ArrayAdapter<FavoritesItem> adapter;
	private Favorites favs;
	private ListView lv;
	private TextView tv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// onSaveInstanceState always writes RESTORE_KEY, so this path runs on any recreation from
		// saved state while Global.JUST_STARTED is set. Returning right after finish() keeps the
		// layout and favorites from being touched.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(RESTORE_KEY)
				&& Global.JUST_STARTED) {
			Logger.log(TAG, "Restarting app");
			Global.destroy();
			Intent i = new Intent(this, Loader.class);
			i.putExtra(ACT_KEY, "FavoritesActivity");
			if (savedInstanceState.containsKey(LAST_GRAPH))
				i.putExtra(LAST_GRAPH, savedInstanceState.getString(LAST_GRAPH));
			startActivity(i);
			finish();
			return;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.favorites);
		
		favs = Global.getFavorites();
		
		tv = (TextView) findViewById(R.id.favInfoText);
		// The hint is only set when the list is empty at creation time.
		if (favs.favList.size() == 0) {
			tv.setText(Global.getRString(R.string.favNoFavorites));
		}
		
		lv = (ListView) findViewById(R.id.favList);
		lv.setClickable(true);
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
        adapter = new ArrayAdapter<FavoritesItem>(this, android.R.layout.simple_list_item_1, favs.favList);
        adapter.sort(new FavNameComparator());
        lv.setAdapter(adapter);
        
        registerForContextMenu(lv);
        
        //
		// Adding item click event listener
		//
		OnItemClickListener itemClickListener = new OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The item is read back from the list at the clicked position, so it matches the
				// sorted order the adapter shows.
				FavoritesItem sr = (FavoritesItem)lv.getItemAtPosition(arg2);
				Global.selectedStation.selectedStationRef = sr.id;

				setResult(Activity.RESULT_OK);
				finish();
			}
		};
		lv.setOnItemClickListener(itemClickListener);
		
	}
	
	@Override
	  public void onSaveInstanceState(Bundle outState) {
		 Logger.log(TAG, "onSaveInstanceState();");
		 outState.putBoolean(RESTORE_KEY, true);
		 // Saved so the loader can reopen the same graph after a restart. Because name() is called
		 // on DGSTide.lastGraph, that field must be set whenever state is saved.
		 outState.putString(LAST_GRAPH, DGSTide.lastGraph.name());
		 super.onSaveInstanceState(outState);
	  }
  	@Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	menu.setHeaderTitle(Global.getRString(R.string.favsCMenuTitle));
    	menu.add(0, Global.Menu.mREMOVEFAVORITEITEM, 0, R.string.menuRemoveFavoritesItem);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
    	// info.position indexes the adapter in its sorted order. The list is refreshed only when
    	// favs confirms the item was removed, and returning true marks the menu selection as
    	// handled either way.
    	if (removeItem(info.position)) {
    		adapter.notifyDataSetChanged();
    	}
    	return true;
    }
    private boolean removeItem(int position) {
    	FavoritesItem item = adapter.getItem(position);
    	return favs.removeFromFavorites(item);
    }
    class FavNameComparator implements Comparator<FavoritesItem> {
		
		@Override
		public int compare(FavoritesItem o1, FavoritesItem o2) {
			// Plain String.compareTo makes the ordering case-sensitive: "Zeebrugge" sorts before
			// "amsterdam" because uppercase letters come first. Names must not be null.
			return o1.name.compareTo(o2.name);
		}
	}
}
