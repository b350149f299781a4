package com.EVTARO.android.Tide;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The favorite stations, kept in the tags table: _key holds the record number, value the name.
 */
public class Favorites {
	public class FavoritesItem {
		public long id;
		public String name;

		public FavoritesItem(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public ArrayList<FavoritesItem> favList = new ArrayList<FavoritesItem>();

	public Favorites() {
		SQLiteDatabase db = Global.getDBHelper().getReadableDatabase();
		Cursor c = db.query(dbTables.tblNameTags, new String[] { "_key", "value" }, null, null, null, null, null);
		while (c.moveToNext())
			favList.add(new FavoritesItem(Long.parseLong(c.getString(0)), c.getString(1)));
		c.close();
	}

	/**
	 * True while the station is not yet a favorite, so it can still be added.
	 */
	public boolean checkById(long id) {
		for (FavoritesItem item : favList)
			if (item.id == id) return false;
		return true;
	}

	public void addToFavorites(String name, int id) {
		if (!checkById(id)) return;
		ContentValues values = new ContentValues();
		values.put("_key", String.valueOf(id));
		values.put("value", name);
		Global.getDBHelper().getWritableDatabase().insert(dbTables.tblNameTags, null, values);
		favList.add(new FavoritesItem(id, name));
	}

	public boolean removeFromFavorites(FavoritesItem item) {
		Global.getDBHelper().getWritableDatabase().delete(dbTables.tblNameTags, "_key = ?", new String[] { String.valueOf(item.id) });
		return favList.remove(item);
	}
}
