/*
 * Holds one train's schedule, its route halts and per-route class flags and counts, and moves them
 * between memory and the SQLite tables train, train_route and train_class. Rows are keyed by train
 * number, schedule date in milliseconds and the ordinal of queryType. loadAll reads one light row
 * per saved train; loadDetails then fills one train from all three tables and builds its display
 * view, and saveToDb writes everything back in one transaction. Times are stored as epoch
 * milliseconds, and a zero column is read back as no value.
 */
package com.drametia.PNR_status;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;

class TrainInfo extends ReservationInfo {
	String inputTrainName;
	Date delayedBy;
	String runningStatusLastUpdate;
	/**
	 * The last view built by getDisplayView, and the network request time in milliseconds it was
	 * built for; a different date forces a rebuild.
	 */
	View cachedView;
	long viewTimestamp;

	int task;

	String number;
	String name;
	String type;
	String extendedName;
	String scheduleDateString;
	Date scheduleDate;
	boolean monday;
	boolean tuesday;
	boolean wednesday;
	boolean thursday;
	boolean friday;
	boolean saturday;
	boolean sunday;
	/**
	 * Filled by readHaltRow in the order the route query returns rows, with each halt's train
	 * pointing back here; saveToDb writes each halt as one train_route row.
	 */
	ArrayList<TrainHalt> halts = new ArrayList<TrainHalt>();
	ArrayList matches = new ArrayList(0);
	boolean beforeTimeFlag;
	int contentType;

	String comment;
	String travelTime;
	/**
	 * Only their text is saved and restored: saveToDb reads getText, and readTrainRow builds new
	 * TextViews from the stored strings, so a Context is needed to rebuild them.
	 */
	TextView availabilityLine1View, availabilityLine2View;
	String extraInfo;
	JSONArray jsonArray;

	TrainList trainList;
	boolean isExpanded;
	boolean isRefreshing;
	
	/**
	 * Per-route class flags and counts, indexed by train_class route_number, so only slots 0 to 9
	 * exist. saveToDb writes a slot only when at least one of its flags is true, so counts in a
	 * slot whose flags are all false are not stored.
	 */
	boolean[] hasFC = new boolean[10];
	boolean[] has1A = new boolean[10];
	boolean[] has2A = new boolean[10];
	boolean[] has3A = new boolean[10];
	boolean[] hasCC = new boolean[10];
	boolean[] hasSL = new boolean[10];
	boolean[] has2S = new boolean[10];
	boolean[] has3E = new boolean[10];
	int[] countFC = new int[10];
	int[] count1A = new int[10];
	int[] count2A = new int[10];
	int[] count3A = new int[10];
	int[] countCC = new int[10];
	int[] countSL = new int[10];
	int[] count2S = new int[10];
	int[] count3E = new int[10];

	@Override
	public String toString() {
		return "train [number=" + number + ", name=" + name + ", type=" + type
				+ ", monday=" + monday + ", tuesday=" + tuesday
				+ ", wednesday=" + wednesday + ", thursday=" + thursday
				+ ", friday=" + friday + ", saturday=" + saturday + ", sunday="
				+ sunday + ", halts=" + halts + ", time_of_network_request="
				+ date + ", error=" + error + ", error_details=" + errorDetails
				+ ", error_msg=" + errorMsg + ", server=" + server
				+ ", server_queries=" + serverQueries + ", server_dated=" + serverDated
				+ ", input_train_name=" + inputTrainName + ", ts=" + matches + "]\n";
	}

	/**
	 * Returns one partly filled TrainInfo per saved train row, sorted by page_type, then number,
	 * then error. Each carries the keys that loadDetails needs, plus name, extended name and
	 * error. The database and helper are closed before returning.
	 */
	static ArrayList loadAll(Context context) {
		// Every method here opens the same database name and version, and closes both the database
		// and the helper when it is done.
		DatabaseHelper dbHelper = new DatabaseHelper(context, "pnrdb", 3);
		ArrayList list = new ArrayList(0);
		SQLiteDatabase db = dbHelper.getDatabase(false);
		Cursor cursor = db.query(false, "train", new String[] { "number",
				"name", "schedule_date", "page_type", "extended_name",
				"error" }, null, null, null, null, "page_type ASC, number ASC, error ASC",
				null);
		while (cursor.moveToNext())
			list.add(TrainInfo.fromCursor(cursor));
		cursor.close();
		db.close();
		dbHelper.close();
		return list;
	}

	private static TrainInfo fromCursor(Cursor cursor) {
		TrainInfo t = new TrainInfo();
		t.number = cursor.getString(0);
		t.name = cursor.getString(1);
		// A NULL or zero schedule_date leaves scheduleDate null, and loadDetails then cannot build
		// its query key for this train.
		long scheduleDate = cursor.getLong(2);
		if (scheduleDate != 0L)
			t.scheduleDate = new Date(scheduleDate);
		int page_type = cursor.getInt(3);
		// Page type indexes TrainQueryType.values(), so reordering or removing enum constants
		// changes the meaning of saved rows. A negative value leaves queryType unset.
		if (page_type > -1)
			t.queryType = TrainQueryType.values()[page_type];
		t.extendedName = cursor.getString(4);
		t.error = cursor.getString(5);
		return t;
	}

	/**
	 * Fills every field from the train, route and class tables for the row keyed by number,
	 * scheduleDate and queryType. The last two must already be set, or this throws NullPointerException
	 * while building the query arguments.
	 */
	void loadDetails(Context c) {
		DatabaseHelper dbHelper = new DatabaseHelper(c, "pnrdb", 3);
		SQLiteDatabase db = dbHelper.getDatabase(true);
		String[] trainCols = new String[] { "page_type",
				"time_of_network_request", "is_being_updated", "number",
				"name", "extended_name", "type", "schedule_date_string",
				"schedule_date", "monday", "tuesday", "wednesday", "thursday",
				"friday", "saturday", "sunday", "task", "input_train_name",
				"running_status_last_update_time", "delayed_by",
				"or_is_it_actually_before_time", "content_type", "comment",
				"travel_time", "availability_line1", "availability_line2",
				"server", "server_queries", "server_dated", "error",
				"error_msg", "error_details" };
		String[] routeCols = new String[] { "train", "number", "route", "code",
				"alternate_code", "arrival", "arrival_time", "departure",
				"departure_time", "estimated_arrival", "estimated_arrival_time", "estimated_departure",
				"estimated_departure_time", "is_arrival_estimated", "is_departure_estimated",
				"arrival_difference", "departure_difference", "difference",
				"halt_time", "day", "distance", "remarks_IR", "remarks_IRCTC", "comments",
				"route_date", "route_string", "stop", "last_location" };
		String[] classCols = new String[] { "route_number", "class_1A",
				"class_2A", "class_3A", "class_FC", "class_CC", "class_SL",
				"class_2S", "class_3E", "num_1A", "num_2A", "num_3A",
				"num_FC", "num_CC", "num_SL", "num_2S", "num_3E" };
		// Only the first matching train row is read. The route and class queries match on their
		// train column rather than number, with the same three values.
		Cursor trainCursor = db.query(false, "train", trainCols,
				"number = ? AND schedule_date = ? and page_type = ?",
				new String[] { number, Long.toString(scheduleDate.getTime()),
						Integer.toString(queryType.ordinal()) }, null, null, null,
				null);
		Cursor routeCursor = db.query(
				false,
				"train_route",
				routeCols,
				"train = ? AND date = ? and page_type = ?",
				new String[] { number, Long.toString(scheduleDate.getTime()),
						Integer.toString(queryType.ordinal()) }, null, null, null,
				null);
		Cursor classCursor = db.query(
				false,
				"train_class",
				classCols,
				"train = ? AND date = ? and page_type = ?",
				new String[] { number, Long.toString(scheduleDate.getTime()),
						Integer.toString(queryType.ordinal()) }, null, null,
				null, null);
		Log
				.v(
						"PNR_status",
						"SELECT train, number, route, code, alternate_code, arrival, arrival_time, departure, departure_time, estimated_arrival, estimated_arrival_time, estimated_departure, estimated_departure_time, is_arrival_estimated, is_departure_estimated, arrival_difference, departure_difference, difference, halt_time, day, distance, remarks_IR, remarks_IRCTC, comments, route_date, route_string, stop, last_location FROM train_route WHERE number = ? AND date = ? and page_type = ?");
		Log.v("PNR_status", "hrmph: " + number + ","
				+ Long.toString(scheduleDate.getTime()) + ","
				+ Integer.toString(queryType.ordinal()));
		// With no matching train row, the train keeps what it holds.
		if (trainCursor.moveToNext())
			readTrainRow(c, trainCursor);
		trainCursor.close();
		// Route rows are appended to halts without clearing it, so any halts already held stay in
		// front.
		while (routeCursor.moveToNext())
			readHaltRow(routeCursor);
		routeCursor.close();
		while (classCursor.moveToNext())
			readClassRow(classCursor);
		classCursor.close();
		db.close();
		dbHelper.close();
		// Station names are filled in only after all cursors and the database are closed.
		// halt.code is never null here, because readHaltRow always creates it.
		for (Iterator iterator = halts.iterator(); iterator.hasNext();) {
			TrainHalt halt = (TrainHalt) iterator.next();
			halt.code.loadNameFromStations(c);
		}
		// getDisplayView already caches its view when date is set and no update is running. This
		// assignment also stores the one-off view built while beingUpdated is true or date is
		// null, and leaves viewTimestamp unchanged.
		cachedView = getDisplayView(c);
	}

	/**
	 * Copies one train_class row into slot route_number of the flag and count arrays; route_number
	 * must be between 0 and 9, or the write throws ArrayIndexOutOfBoundsException. Columns follow
	 * classCols, with the eight flags before the eight counts.
	 */
	private void readClassRow(Cursor cursor) {
		int i = cursor.getInt(0);
		has1A[i] = cursor.getInt(1) != 0;
		has2A[i] = cursor.getInt(2) != 0;
		has3A[i] = cursor.getInt(3) != 0;
		hasFC[i] = cursor.getInt(4) != 0;
		hasCC[i] = cursor.getInt(5) != 0;
		hasSL[i] = cursor.getInt(6) != 0;
		has2S[i] = cursor.getInt(7) != 0;
		has3E[i] = cursor.getInt(8) != 0;
		count1A[i] = cursor.getInt(9);
		count2A[i] = cursor.getInt(10);
		count3A[i] = cursor.getInt(11);
		countFC[i] = cursor.getInt(12);
		countCC[i] = cursor.getInt(13);
		countSL[i] = cursor.getInt(14);
		count2S[i] = cursor.getInt(15);
		count3E[i] = cursor.getInt(16);
	}

	/**
	 * Builds one TrainHalt from a train_route row laid out as routeCols. Column 0, the train
	 * number, is skipped because the halt links to this object instead. Station codes are wrapped
	 * in new StationInfo objects whose names loadDetails fills in later.
	 */
	private void readHaltRow(Cursor cursor) {
		TrainHalt halt = new TrainHalt();
		halt.train = this;
		halts.add(halt);
		halt.number = cursor.getInt(1);
		halt.route = cursor.getInt(2);
		halt.code = new StationInfo(cursor.getString(3));
		halt.alternateCode = new StationInfo(cursor.getString(4));
		halt.arrival = cursor.getString(5);
		// A zero or NULL millisecond column leaves the Date null, to match saveToDb, which omits
		// null Dates; a time of exactly 0 ms therefore reads back as null.
		long arrivalTime = cursor.getLong(6);
		if (arrivalTime != 0L)
			halt.arrivalTime = new Date(arrivalTime);
		halt.departure = cursor.getString(7);
		long departureTime = cursor.getLong(8);
		if (departureTime != 0L)
			halt.departureTime = new Date(departureTime);
		halt.estimatedArrival = cursor.getString(9);
		long estimatedArrivalTime = cursor.getLong(10);
		if (estimatedArrivalTime != 0L)
			halt.estimatedArrivalTime = new Date(estimatedArrivalTime);
		halt.estimatedDeparture = cursor.getString(11);
		long estimatedDepartureTime = cursor.getLong(12);
		if (estimatedDepartureTime != 0L)
			halt.estimatedDepartureTime = new Date(estimatedDepartureTime);
		halt.isArrivalEstimated = cursor.getInt(13) != 0;
		halt.isDepartureEstimated = cursor.getInt(14) != 0;
		long arrivalDifference = cursor.getLong(15);
		if (arrivalDifference != 0L)
			halt.arrivalDifference = new Date(arrivalDifference);
		long departureDifference = cursor.getLong(16);
		if (departureDifference != 0L)
			halt.departureDifference = new Date(departureDifference);
		halt.difference = cursor.getString(17);
		halt.haltTime = cursor.getString(18);
		halt.day = cursor.getInt(19);
		halt.distance = cursor.getInt(20);
		halt.remarksIR = cursor.getString(21);
		halt.remarksIrctc = cursor.getString(22);
		halt.comments = cursor.getString(23);
		long routeDate = cursor.getLong(24);
		if (routeDate != 0L)
			halt.routeDate = new Date(routeDate);
		halt.routeString = cursor.getString(25);
		halt.stop = cursor.getInt(26) != 0;
		halt.lastLocation = cursor.getInt(27) != 0;
	}

	/**
	 * Overwrites this train's fields from a row laid out as trainCols. A Date column holding zero
	 * leaves the current value in place instead of clearing it, so a date or scheduleDate set
	 * earlier survives.
	 */
	private void readTrainRow(Context c, Cursor cursor) {
		// Unlike fromCursor, this has no negative check, so page_type must be a valid
		// TrainQueryType ordinal.
		queryType = TrainQueryType.values()[cursor.getInt(0)];
		long timeOfNetworkRequest = cursor.getLong(1);
		if (timeOfNetworkRequest != 0L)
			this.date = new Date(timeOfNetworkRequest);
		beingUpdated = cursor.getInt(2) != 0;
		number = cursor.getString(3);
		name = cursor.getString(4);
		extendedName = cursor.getString(5);
		type = cursor.getString(6);
		scheduleDateString = cursor.getString(7);
		long scheduleDate = cursor.getLong(8);
		if (scheduleDate != 0L)
			this.scheduleDate = new Date(scheduleDate);
		monday = cursor.getInt(9) != 0;
		tuesday = cursor.getInt(10) != 0;
		wednesday = cursor.getInt(11) != 0;
		thursday = cursor.getInt(12) != 0;
		friday = cursor.getInt(13) != 0;
		saturday = cursor.getInt(14) != 0;
		sunday = cursor.getInt(15) != 0;
		task = cursor.getInt(16);
		inputTrainName = cursor.getString(17);
		runningStatusLastUpdate = cursor.getString(18);
		long delayedBy = cursor.getLong(19);
		if (delayedBy != 0L)
			this.delayedBy = new Date(delayedBy);
		beforeTimeFlag = cursor.getInt(20) != 0;
		contentType = cursor.getInt(21);
		comment = cursor.getString(22);
		travelTime = cursor.getString(23);
		// A NULL availability string leaves the matching view as it was; a present one replaces it
		// with a new TextView.
		String avs = cursor.getString(24);
		if (avs != null) {
			availabilityLine1View = new TextView(c);
			availabilityLine1View.setText(avs);
		}
		avs = cursor.getString(25);
		if (avs != null) {
			availabilityLine2View = new TextView(c);
			availabilityLine2View.setText(avs);
		}
		server = cursor.getString(26);
		serverQueries = cursor.getString(27);
		serverDated = cursor.getString(28);
		error = cursor.getString(29);
		errorMsg = cursor.getString(30);
		errorDetails = cursor.getString(31);
	}

	/**
	 * Writes this train, its halts and its class rows in one transaction. It returns false when an
	 * existing row is kept, or when any SQLException occurs, and in both cases nothing is
	 * committed. scheduleDate and queryType must be non-null, since they form the row key.
	 */
	boolean saveToDb(Context c) {
		DatabaseHelper dbHelper = new DatabaseHelper(c, "pnrdb", 3);
		SQLiteDatabase db = dbHelper.getDatabase(false);
		// Every write below is part of this transaction and is committed only by
		// setTransactionSuccessful. The early return of false and any exception both end it
		// uncommitted in finally.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("page_type", queryType.ordinal());
			// Null Dates are left out of values rather than written as zero.
			if (date != null)
				values.put("time_of_network_request", date.getTime());
			values.put("is_being_updated", beingUpdated);
			values.put("number", number);
			values.put("name", name);
			values.put("extended_name", extendedName);
			values.put("type", type);
			values.put("schedule_date_string", scheduleDateString);
			if (scheduleDate != null)
				values.put("schedule_date", scheduleDate.getTime());
			values.put("monday", monday);
			values.put("tuesday", tuesday);
			values.put("wednesday", wednesday);
			values.put("thursday", thursday);
			values.put("friday", friday);
			values.put("saturday", saturday);
			values.put("sunday", sunday);
			values.put("task", task);
			values.put("input_train_name", inputTrainName);
			values.put("running_status_last_update_time", runningStatusLastUpdate);
			if (delayedBy != null)
				values.put("delayed_by", delayedBy.getTime());
			values.put("or_is_it_actually_before_time", beforeTimeFlag);
			values.put("content_type", contentType);
			values.put("comment", comment);
			values.put("travel_time", travelTime);
			if(availabilityLine1View != null)
				values.put("availability_line1", availabilityLine1View.getText().toString());
			if(availabilityLine2View != null)
				values.put("availability_line2", availabilityLine2View.getText().toString());
			values.put("server", server);
			values.put("server_queries", serverQueries);
			values.put("server_dated", serverDated);
			values.put("error", error);
			values.put("error_msg", errorMsg);
			values.put("error_details", errorDetails);
			Cursor sanityCheck = db
					.rawQuery(
							"SELECT number FROM train WHERE number = ? AND schedule_date = ? and page_type = ?",
							new String[] { number, Long.toString(scheduleDate.getTime()),
									Integer.toString(queryType.ordinal()) });
			// 1 when no row exists yet; otherwise the number of stale rows removed, or 0 if the existing row is kept
			int rows;
			// Three cases. With no row yet, the train is inserted. If a row exists and this copy
			// has no error, has a request time and is not being updated, the old row is deleted
			// (delete returns, for example, 1) and replaced. Otherwise rows is 0, the stored row
			// stays, and nothing is written.
			if (sanityCheck.getCount() < 1)
				rows = 1;
			else if (error == null && date != null && !beingUpdated)
				rows = db
						.delete(
								"train",
								"number = ? AND schedule_date = ? AND page_type = ?",
								new String[] { number,
										Long.toString(scheduleDate.getTime()),
										Integer.toString(queryType.ordinal()) });
			else
				rows = 0;
			sanityCheck.close();
			// Returning here still runs finally, which ends the transaction without committing it.
			if (rows < 1)
				return false;
			// insertOrThrow turns a failed insert into an SQLException, caught below, instead of
			// returning -1.
			db.insertOrThrow("train", null, values);
			// Route and class rows for this key are replaced as a whole: the old rows are deleted,
			// then one row is inserted per halt and per used class slot.
			db
					.delete(
							"train_route",
							"train = ? AND date = ? AND page_type = ?",
							new String[] { number,
									Long.toString(scheduleDate.getTime()),
									Integer.toString(queryType.ordinal()) });
			for (Iterator iterator = halts.iterator(); iterator.hasNext();) {
				TrainHalt halt = (TrainHalt) iterator.next();
				// The same ContentValues is reused, and clear() keeps train columns from carrying
				// over into route rows.
				values.clear();
				values.put("train", number);
				if (scheduleDate != null)
					values.put("date", scheduleDate.getTime());
				values.put("page_type", queryType.ordinal());
				values.put("number", halt.number);
				values.put("route", halt.route);
				if (halt.code != null)
					values.put("code", halt.code.code);
				if (halt.alternateCode != null)
					values.put("alternate_code", halt.alternateCode.code);
				values.put("arrival", halt.arrival);
				if (halt.arrivalTime != null)
					values.put("arrival_time", halt.arrivalTime.getTime());
				values.put("departure", halt.departure);
				if (halt.departureTime != null)
					values.put("departure_time", halt.departureTime.getTime());
				values.put("estimated_arrival", halt.estimatedArrival);
				if (halt.estimatedArrivalTime != null)
					values.put("estimated_arrival_time", halt.estimatedArrivalTime
							.getTime());
				values.put("estimated_departure", halt.estimatedDeparture);
				if (halt.estimatedDepartureTime != null)
					values.put("estimated_departure_time",
							halt.estimatedDepartureTime.getTime());
				values.put("is_arrival_estimated", halt.isArrivalEstimated);
				values.put("is_departure_estimated", halt.isDepartureEstimated);
				if (halt.arrivalDifference != null)
					values.put("arrival_difference", halt.arrivalDifference.getTime());
				if (halt.departureDifference != null)
					values.put("departure_difference", halt.departureDifference
							.getTime());
				values.put("difference", halt.difference);
				values.put("halt_time", halt.haltTime);
				values.put("day", halt.day);
				values.put("distance", halt.distance);
				values.put("remarks_IR", halt.remarksIR);
				values.put("remarks_IRCTC", halt.remarksIrctc);
				values.put("comments", halt.comments);
				if (halt.routeDate != null)
					values.put("route_date", halt.routeDate.getTime());
				values.put("route_string", halt.routeString);
				values.put("stop", halt.stop);
				values.put("last_location", halt.lastLocation);
				db.insertOrThrow("train_route", null, values);
			}
			db
					.delete(
							"train_class",
							"train = ? AND date = ? AND page_type = ?",
							new String[] { number,
									Long.toString(scheduleDate.getTime()),
									Integer.toString(queryType.ordinal()) });
			// Slot i is stored as route_number i. A slot whose flags are all false writes no row,
			// so after a reload into a new object its flags and counts stay false and 0.
			for (int i = 0; i < 10; i++) {
				if (has1A[i] || has2A[i] || has3A[i] || hasFC[i] || hasCC[i] || hasSL[i] || has2S[i] || has3E[i]) {
					values.clear();
					values.put("train", number);
					if (scheduleDate != null)
						values.put("date", scheduleDate.getTime());
					values.put("page_type", queryType.ordinal());
					values.put("route_number", i);
					values.put("class_1A", has1A[i]);
					values.put("class_2A", has2A[i]);
					values.put("class_3A", has3A[i]);
					values.put("class_FC", hasFC[i]);
					values.put("class_CC", hasCC[i]);
					values.put("class_SL", hasSL[i]);
					values.put("class_2S", has2S[i]);
					values.put("class_3E", has3E[i]);
					values.put("num_1A", count1A[i]);
					values.put("num_2A", count2A[i]);
					values.put("num_3A", count3A[i]);
					values.put("num_FC", countFC[i]);
					values.put("num_CC", countCC[i]);
					values.put("num_SL", countSL[i]);
					values.put("num_2S", count2S[i]);
					values.put("num_3E", count3E[i]);
					db.insertOrThrow("train_class", null, values);
				}
			}
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			db.endTransaction();
			db.close();
			dbHelper.close();
		}
	}

	/**
	 * Builds a placeholder shown while the train is fetched: a bold label of the number and name,
	 * whichever are set, followed by Retrieving..., above an indeterminate progress bar. With
	 * neither number nor name set, the label is empty.
	 */
	View createLoadingView(Context c) {
		LinearLayout layout = new LinearLayout(c);
		TextView label = new TextView(c);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (this.number != null && this.name != null)
			label.setText(this.number + " " + this.name + "\nRetrieving...");
		else if (this.number != null)
			label.setText(this.number + "\nRetrieving...");
		else if (this.name != null)
			label.setText(this.name + "\nRetrieving...");
		label.setTextSize(16);
		label.setTypeface(PnrHelper.boldFont);
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ProgressBar loadingBar = (ProgressBar) inflater.inflate(
				R.layout.progress_bar, null);
		loadingBar.setIndeterminate(true);
		layout.addView(label);
		layout.addView(loadingBar);
		return layout;
	}

	// the built view is cached and reused while the network request time stays the same
	View getDisplayView(Context c) {
		View view;
		// While an update is running, or before any network request time exists, a new view is
		// built on every call and the cache is not read.
		if (this.beingUpdated || this.date == null)
			view = PnrHelper.buildTrainScheduleView(c, this); 
		else {
			// For example, a view built when date is 1000 ms sets viewTimestamp to 1000, and later
			// calls with date still 1000 reuse cachedView. After a new fetch sets date to 2000,
			// the view is rebuilt once.
			if(viewTimestamp != date.getTime() || cachedView == null) {
				cachedView = PnrHelper.buildTrainScheduleView(c, this);
				viewTimestamp = date.getTime();
			}
			view = cachedView;
		}
		return view;
	}
}
