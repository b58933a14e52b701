/*
 * Converts a cursor row to text by reading one named column as a string. The column index is
 * looked up by name on every call, and getColumnIndexOrThrow throws IllegalArgumentException if
 * that column is missing.
 */
package com.drametia.PNR_status;

import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

class ColumnStringConverter implements SimpleCursorAdapter.CursorToStringConverter {
	private final String columnName;

	public CharSequence convertToString(final Cursor cursor) {
		return getColumnValue(cursor);
	}

	public ColumnStringConverter(final String columnName) {
		this.columnName = columnName;
	}

	public String getColumnValue(final Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
	}
}
