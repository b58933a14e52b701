package com.drametia.PNR_status;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A station code with its name, which comes from the page or from stationsdb.
 */
class StationInfo {
	String code;
	String name;

	StationInfo(String code) {
		this.code = code;
	}

	/**
	 * Looks the code up in stationsdb; the name stays as it is when the code is not there.
	 */
	void loadNameFromStations(Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context, "stationsdb", 1);
		SQLiteDatabase db = dbHelper.getDatabase(true);
		Cursor cursor = db.rawQuery("SELECT name FROM stations WHERE code = ?", new String[] { code == null ? "" : code });
		if (cursor.moveToNext())
			name = cursor.getString(0);
		cursor.close();
		db.close();
		dbHelper.close();
	}

	@Override
	public String toString() {
		return name == null ? code : name + " (" + code + ")";
	}
}
