package com.drametia.PNR_status;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.FilterQueryProvider;

/**
 * Suggestions for the station and train fields from stationsdb: stations by name or code as
 * name_with_code, trains by name or number as name_with_number.
 */
class StationFilterProvider implements FilterQueryProvider {
	private final Context context;
	private final boolean trains;

	StationFilterProvider(Context context, boolean trains) {
		this.context = context;
		this.trains = trains;
	}

	public Cursor runQuery(CharSequence constraint) {
		String text = constraint == null ? "" : constraint.toString().trim();
		SQLiteDatabase db = new DatabaseHelper(context, "stationsdb", 1).getDatabase(true);
		String like = "%" + text + "%";
		Cursor cursor;
		if (trains)
			cursor = db.rawQuery("SELECT _id, name || ' (' || number || ')' AS name_with_number FROM trains"
					+ " WHERE name LIKE ? OR number LIKE ? ORDER BY number", new String[] { like, text + "%" });
		else
			cursor = db.rawQuery("SELECT _id, name || ' (' || code || ')' AS name_with_code FROM stations"
					+ " WHERE name LIKE ? OR code LIKE ? ORDER BY name", new String[] { like, text + "%" });
		PnrHelper.openCursors.add(cursor);
		return cursor;
	}
}
