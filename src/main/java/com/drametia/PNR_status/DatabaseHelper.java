/*
 * Opens, creates and upgrades the app's SQLite databases through Android's SQLiteOpenHelper, keyed
 * by one of three database names. The name given to the constructor is kept in dbname and decides
 * what onCreate and onUpgrade do. Only the pnr database gets its tables built here, while onCreate
 * throws for the two station databases, which are expected to exist already. onUpgrade applies its
 * version steps cumulatively, so an old file passes through each step in turn. Callers get a
 * handle through getDatabase, which retries writable opens for a few seconds before giving up.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Each instance serves one database file; the framework calls onCreate or onUpgrade lazily, on the
 * first getReadableDatabase or getWritableDatabase call, not in the constructor.
 */
class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Name passed to the constructor; every branch in onCreate and onUpgrade tests it, so it
	 * decides the helper's behaviour for its whole life.
	 */
	private String dbname;

	/**
	 * The null cursor factory gives the default cursors. version is the schema version that
	 * onUpgrade compares against, and the steps handled here reach version 3.
	 */
	DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		dbname=name;
		// The checks run after super, so the base helper is already built when either exception is
		// thrown; onCreate and onUpgrade later branch on dbname with the same literal comparisons.
		if (dbname!="pnrdb" && dbname!="stationsdb" && dbname!="stations_full") {
			throw new IllegalArgumentException("Invalid dbname specified");
		}
		if (context==null) {
			throw new IllegalArgumentException("context is null");
		}
	}
	/**
	 * Called by the framework inside its own transaction when the file has no schema version yet.
	 * For pnrdb it builds all six tables in one pass, so a fresh install lands directly on the
	 * newest schema without going through onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (dbname=="pnrdb") {
			// SQLite assigns column affinity from the declared type name: bigint and integer give
			// INTEGER, varchar gives TEXT, and timestamp without time zone or date give NUMERIC,
			// while the length in varchar(20) is not enforced. Because pnr is declared bigint
			// rather than INTEGER, it is not a rowid alias and its PRIMARY KEY still accepts NULL,
			// which onUpgrade relies on. IRCTC_account names irctc_account before that table
			// exists; SQLite accepts this, and the reference resolves to that table's username
			// key.
			db.execSQL(
					"CREATE TABLE pnr (" + "\n" 
							+ "pnr                         bigint PRIMARY KEY," + 		"\n" 
							+ "transaction_id              varchar(20)," + 				"\n" 
							+ "ticket_type                 bigint," + 			"\n" 
							+ "time_of_user_request        timestamp without time zone," + 	"\n" 
							+ "time_of_network_request     timestamp without time zone," + 	"\n" 
							+ "journey_date                date," + 						"\n" 
							+ "date                        varchar(20)," + 				"\n" 
							+ "train_number                varchar(20)," + 				"\n" 
							+ "train_name                  varchar(20)," + 				"\n" 
							+ "source                      varchar(20)," + 				"\n" 
							+ "source_station              varchar(20)," + 				"\n" 
							+ "destination                 varchar(20)," + 				"\n" 
							+ "destination_station         varchar(20)," + 				"\n" 
							+ "boarding_point              varchar(20)," + 				"\n" 
							+ "boarding_point_station      varchar(20)," + 				"\n" 
							+ "reserved_upto               varchar(20)," + 				"\n" 
							+ "reserved_upto_station       varchar(20)," + 				"\n" 
							+ "class                       varchar(20)," + 				"\n" 
							+ "quota                       varchar(20)," + 				"\n" 
							+ "source_arrival              varchar(20)," + 				"\n" 
							+ "source_departure            varchar(20)," + 				"\n" 
							+ "source_day                  integer," + 				"\n" 
							+ "boarding_point_arrival      varchar(20)," + 				"\n" 
							+ "boarding_point_departure    varchar(20)," + 				"\n" 
							+ "reserved_upto_arrival       varchar(20)," + 				"\n" 
							+ "reserved_upto_departure     varchar(20)," + 				"\n" 
							+ "destination_arrival         varchar(20)," + 				"\n" 
							+ "destination_departure       varchar(20)," + 				"\n" 
							+ "chart_status                integer," + 					"\n" 
							+ "IRCTC_account               varchar(20) REFERENCES irctc_account," + 				"\n" 
							+ "error                       varchar(20)," + 				"\n" 
							+ "error_msg                   varchar(50)," + 				"\n" 
							+ "error_details               varchar(100)" + 				"\n" 
					+ ");" + "\n" 
			);

			// Rows are keyed by pnr plus passenger name, so the same name twice under one pnr
			// collides; NOT NULL keeps every passenger row tied to some pnr value.
			db.execSQL(
					"CREATE TABLE passenger_details (" + "\n" 
							+ "pnr               bigint REFERENCES pnr NOT NULL," + 			"\n" 
							+ "name              varchar(20)," + 				"\n" 
							+ "booking_status    varchar(20)," + 			"\n" 
							+ "current_status    varchar(20)," + 				"\n"						
							+ "PRIMARY KEY (pnr, name)" + "\n" 
					+ ");" + "\n" 
			);	

			// One row per username, the key that pnr.IRCTC_account refers to.
			db.execSQL(
					"CREATE TABLE irctc_account (" + "\n" 
							+ "username                        varchar(20) PRIMARY KEY," + 				"\n" 
							+ "password                        varchar(20)," + 					"\n" 
							+ "BV_SessionID                    varchar(20)," + 				"\n" 
							+ "BV_EngineID                     varchar(20)," + 				"\n" 
							+ "logged_in                       integer," + 				"\n" 
							+ "time_of_user_request            timestamp without time zone," + 				"\n" 
							+ "num_retrieved_status_of_pnrs    integer," + 				"\n" 
							+ "error                           varchar(20)," + 				"\n" 
							+ "error_msg                       varchar(50)," + 				"\n" 
							+ "error_details                   varchar(100)" + 				"\n" 
					+ ");" + "\n" 
			);	

			// The key is (number, schedule_date, page_type), so one train number can hold several
			// rows, one per schedule date and page type. This definition is repeated in the
			// version 3 upgrade step, and both copies must stay identical or upgraded and fresh
			// databases will differ.
			db.execSQL(
					"CREATE TABLE train (" + "\n" 
							+ "page_type                        integer," + "\n"
							+ "time_of_network_request          timestamp without time zone," + "\n"
							+ "is_being_updated                 boolean," + "\n"
							+ "number                           char(5)," + "\n" 
							+ "name                             varchar(100)," + "\n" 
							+ "extended_name                    varchar(200)," + "\n" 
							+ "type                             varchar(20)," + "\n" 
							+ "schedule_date_string             varchar(30)," + "\n"
							+ "schedule_date                    timestamp without time zone," +	"\n" 
							+ "monday                           boolean," + "\n" 
							+ "tuesday                          boolean," + "\n" 
							+ "wednesday                        boolean," + "\n" 
							+ "thursday                         boolean," + "\n" 
							+ "friday                           boolean," + "\n" 
							+ "saturday                         boolean," + "\n" 
							+ "sunday                           boolean," + "\n" 
							+ "task                             integer," + "\n" 
							+ "input_train_name                 varchar(20)," + "\n" 
							+ "running_status_last_update_time  varchar(20)," + "\n" 
							+ "delayed_by                       timestamp without time zone," + "\n" 
							+ "or_is_it_actually_before_time    boolean," + "\n" 
							+ "content_type                     integer," + "\n" 
							+ "comment                          varchar(200)," + "\n" 
							+ "travel_time                      varchar(20)," + "\n" 
							+ "availability_line1               varchar(50)," + "\n" 
							+ "availability_line2               varchar(50)," + "\n" 
							+ "server                           varchar(20)," + "\n" 
							+ "server_queries                   varchar(20)," + "\n" 
							+ "server_dated                     varchar(20)," + "\n" 
							+ "error                            varchar(20)," + "\n" 
							+ "error_msg                        varchar(20)," + "\n" 
							+ "error_details                    varchar(20)," + "\n"
							+ "PRIMARY KEY (number, schedule_date, page_type));" + "\n"
			);


			// Each row is one stop. The composite foreign key maps train, date and page_type, in
			// that order, onto train's key of number, schedule_date and page_type, and number
			// orders the stops within that train. arrival_difference and departure_difference are
			// declared interval, which contains INT and so gets INTEGER affinity.
			db.execSQL(
					"CREATE TABLE train_route (" + "\n"
							+ "train                            char(5)," + "\n"
							+ "date                             timestamp without time zone," + "\n"
							+ "page_type                        integer," + "\n"
							+ "number                           integer," + "\n"
							+ "route                            integer," + "\n"
							+ "code                             varchar(4)," + "\n"
							+ "alternate_code                   varchar(4)," + "\n"
							+ "arrival                          varchar(100)," + "\n"
							+ "arrival_time                     timestamp without time zone," + "\n"
							+ "departure                        varchar(100)," + "\n"
							+ "departure_time                   timestamp without time zone," + "\n"
							+ "estimated_arrival                varchar(100)," + "\n"
							+ "estimated_arrival_time           timestamp without time zone," + "\n"
							+ "estimated_departure              varchar(100)," + "\n"
							+ "estimated_departure_time         timestamp without time zone," + "\n"
							+ "is_arrival_estimated             boolean," + "\n"
							+ "is_departure_estimated           boolean," + "\n"
							+ "arrival_difference               interval," + "\n"
							+ "departure_difference             interval," + "\n"
							+ "difference                       varchar(100)," + "\n"
							+ "halt_time                        varchar(100)," + "\n"
							+ "day                              integer," + "\n"
							+ "distance                         integer," + "\n"
							+ "remarks_IR                       varchar(100)," + "\n"
							+ "remarks_IRCTC                    varchar(100)," + "\n"
							+ "comments                         varchar(100)," + "\n"
							+ "route_date                       timestamp without time zone," + "\n"
							+ "route_string                     varchar(200)," + "\n"
							+ "stop                             boolean," + "\n"
							+ "last_location                    boolean," + "\n"
							+ "FOREIGN KEY (train, date, page_type) REFERENCES train," + "\n"
							+ "PRIMARY KEY (train, date, page_type, number)" + "\n"
					+ ");" + "\n"	
			);

			// One row per route_number under the same train key as train_route; each class_X flag
			// pairs with a num_X count for the same class code.
			db.execSQL(
					"CREATE TABLE train_class (" + "\n"
							+ "train                            char(5)," + "\n"
							+ "date                             timestamp without time zone," + "\n"
							+ "page_type                        integer," + "\n"
							+ "route_number                     integer," + "\n"
							+ "class_1A                         boolean," + "\n"
							+ "class_2A                         boolean," + "\n"
							+ "class_3A                         boolean," + "\n"
							+ "class_FC                         boolean," + "\n"
							+ "class_CC                         boolean," + "\n"
							+ "class_SL                         boolean," + "\n"
							+ "class_2S                         boolean," + "\n"
							+ "class_3E                         boolean," + "\n"
							+ "num_1A                           integer," + "\n"
							+ "num_2A                           integer," + "\n"
							+ "num_3A                           integer," + "\n"
							+ "num_FC                           integer," + "\n"
							+ "num_CC                           integer," + "\n"
							+ "num_SL                           integer," + "\n"
							+ "num_2S                           integer," + "\n"
							+ "num_3E                           integer," + "\n"
							+ "FOREIGN KEY (train, date, page_type) REFERENCES train," + "\n"
							+ "PRIMARY KEY (train, date, page_type, route_number)" + "\n"
					+ ");" + "\n"	
			);	



		} else if (dbname=="stationsdb") {
			// For the two station names, a missing file reaches onCreate and ends in this
			// exception. It propagates out of the open call that triggered it, and since it is not
			// a SQLiteException, getDatabase does not retry it.
			throw new IllegalStateException("Not in a position to create stations db as it should be already there");
		} else if (dbname=="stations_full") {
			throw new IllegalStateException("Not in a position to create stations_full db as it should be already there");
		}
	}

	/**
	 * Runs when the stored version is lower than the one passed to the constructor. Each step
	 * tests prev alone, so going from 1 to 3 runs the placeholder cleanup and then the table
	 * creation, while going from 2 to 3 runs only the table creation. The station databases have
	 * no steps and only get the two log lines.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int prev, int newer) {
		Log.v("PNR_status","Upgrading database " + dbname + " from " + prev + " to " + newer);
		if (dbname=="pnrdb") { 
			// Each statement touches one column: text columns match '' and numeric ones match 0.
			// The pnr key can be set to NULL because a bigint PRIMARY KEY is not a rowid alias. A
			// real zero in chart_status or source_day is cleared as well, so 0 is never read back
			// from those columns afterwards.
			if (prev<2) {
				//Replace empty or zero placeholder values with NULL
				db.execSQL("UPDATE pnr SET pnr = NULL WHERE pnr = 0;");
				db.execSQL("UPDATE pnr SET transaction_id = NULL WHERE transaction_id = '';");
				db.execSQL("UPDATE pnr SET ticket_type = NULL WHERE ticket_type = '';");
				// Timestamp columns have NUMERIC affinity, so a stored 0 compares equal to the
				// integer 0 here and is cleared.
				db.execSQL("UPDATE pnr SET time_of_user_request = NULL WHERE time_of_user_request = 0;");
				db.execSQL("UPDATE pnr SET time_of_network_request = NULL WHERE time_of_network_request = 0;");
				db.execSQL("UPDATE pnr SET journey_date = NULL WHERE journey_date = 0;");
				db.execSQL("UPDATE pnr SET date = NULL WHERE date = '';");
				db.execSQL("UPDATE pnr SET train_number = NULL WHERE train_number = '';");
				db.execSQL("UPDATE pnr SET train_name = NULL WHERE train_name = '';");
				db.execSQL("UPDATE pnr SET source = NULL WHERE source = '';");
				db.execSQL("UPDATE pnr SET source_station = NULL WHERE source_station = '';");
				db.execSQL("UPDATE pnr SET destination = NULL WHERE destination = '';");
				db.execSQL("UPDATE pnr SET destination_station = NULL WHERE destination_station = '';");
				db.execSQL("UPDATE pnr SET boarding_point = NULL WHERE boarding_point = '';");
				db.execSQL("UPDATE pnr SET boarding_point_station = NULL WHERE boarding_point_station = '';");
				db.execSQL("UPDATE pnr SET reserved_upto = NULL WHERE reserved_upto = '';");
				db.execSQL("UPDATE pnr SET reserved_upto_station = NULL WHERE reserved_upto_station = '';");
				db.execSQL("UPDATE pnr SET class = NULL WHERE class = '';");
				db.execSQL("UPDATE pnr SET quota = NULL WHERE quota = '';");
				db.execSQL("UPDATE pnr SET source_arrival = NULL WHERE source_arrival = '';");	
				db.execSQL("UPDATE pnr SET source_departure = NULL WHERE source_departure = '';");
				db.execSQL("UPDATE pnr SET source_day = NULL WHERE source_day = 0;");
				db.execSQL("UPDATE pnr SET boarding_point_arrival = NULL WHERE boarding_point_arrival = '';");
				db.execSQL("UPDATE pnr SET boarding_point_departure = NULL WHERE boarding_point_departure = '';");
				db.execSQL("UPDATE pnr SET reserved_upto_arrival = NULL WHERE reserved_upto_arrival = '';");
				db.execSQL("UPDATE pnr SET reserved_upto_departure = NULL WHERE reserved_upto_departure = '';");
				db.execSQL("UPDATE pnr SET destination_arrival = NULL WHERE destination_arrival = '';");
				db.execSQL("UPDATE pnr SET destination_departure = NULL WHERE destination_departure = '';");
				db.execSQL("UPDATE pnr SET chart_status = NULL WHERE chart_status = 0;");
				// Paired with the username cleanup below: an account row keyed by '' and the pnr
				// rows pointing at it both end up holding NULL.
				db.execSQL("UPDATE pnr SET IRCTC_account = NULL WHERE IRCTC_account = '';");
				db.execSQL("UPDATE pnr SET error = NULL WHERE error = '';");
				db.execSQL("UPDATE pnr SET error_msg = NULL WHERE error_msg = '';");
				db.execSQL("UPDATE pnr SET error_details = NULL WHERE error_details = '';");

				// passenger_details.pnr is NOT NULL, so a zero there is kept; such rows match no pnr
				// row once the pnr table's zero is cleared.
				db.execSQL("UPDATE OR IGNORE passenger_details SET pnr = NULL WHERE pnr = 0;");
				// name sits in the primary key without NOT NULL, so it can take NULL. SQLite
				// treats NULL key values as distinct, so two unnamed passengers under one pnr stay
				// separate rows.
				db.execSQL("UPDATE passenger_details SET name = NULL WHERE name = '';");
				db.execSQL("UPDATE passenger_details SET booking_status = NULL WHERE booking_status = '';");
				db.execSQL("UPDATE passenger_details SET current_status = NULL WHERE current_status = '';");

				// username is a varchar PRIMARY KEY, so, like pnr.pnr, it is not a rowid alias and
				// accepts NULL.
				db.execSQL("UPDATE irctc_account SET username = NULL WHERE username = '';");
				db.execSQL("UPDATE irctc_account SET password = NULL WHERE password = '';");
				db.execSQL("UPDATE irctc_account SET BV_SessionID = NULL WHERE BV_SessionID = '';");
				db.execSQL("UPDATE irctc_account SET BV_EngineID = NULL WHERE BV_EngineID = '';");
				db.execSQL("UPDATE irctc_account SET time_of_user_request = NULL WHERE time_of_user_request = 0;");
				db.execSQL("UPDATE irctc_account SET error = NULL WHERE error = '';");
				db.execSQL("UPDATE irctc_account SET error_msg = NULL WHERE error_msg = '';");
				db.execSQL("UPDATE irctc_account SET error_details = NULL WHERE error_details = '';");
			}
			// Builds the three train tables that onCreate also makes. Plain CREATE TABLE fails if
			// a table of that name already exists, so this step assumes a file below version 3 has
			// none of them.
			if (prev<3) {
				db.execSQL(
						"CREATE TABLE train (" + "\n" 
								+ "page_type                        integer," + "\n"
								+ "time_of_network_request          timestamp without time zone," + "\n"
								+ "is_being_updated                 boolean," + "\n"
								+ "number                           char(5)," + "\n" 
								+ "name                             varchar(100)," + "\n" 
								+ "extended_name                    varchar(200)," + "\n" 
								+ "type                             varchar(20)," + "\n" 
								+ "schedule_date_string             varchar(30)," + "\n"
								+ "schedule_date                    timestamp without time zone," +	"\n" 
								+ "monday                           boolean," + "\n" 
								+ "tuesday                          boolean," + "\n" 
								+ "wednesday                        boolean," + "\n" 
								+ "thursday                         boolean," + "\n" 
								+ "friday                           boolean," + "\n" 
								+ "saturday                         boolean," + "\n" 
								+ "sunday                           boolean," + "\n" 
								+ "task                             integer," + "\n" 
								+ "input_train_name                 varchar(20)," + "\n" 
								+ "running_status_last_update_time  varchar(20)," + "\n" 
								+ "delayed_by                       timestamp without time zone," + "\n" 
								+ "or_is_it_actually_before_time    boolean," + "\n" 
								+ "content_type                     integer," + "\n" 
								+ "comment                          varchar(200)," + "\n" 
								+ "travel_time                      varchar(20)," + "\n" 
								+ "availability_line1               varchar(50)," + "\n" 
								+ "availability_line2               varchar(50)," + "\n" 
								+ "server                           varchar(20)," + "\n" 
								+ "server_queries                   varchar(20)," + "\n" 
								+ "server_dated                     varchar(20)," + "\n" 
								+ "error                            varchar(20)," + "\n" 
								+ "error_msg                        varchar(20)," + "\n" 
								+ "error_details                    varchar(20)," + "\n"
								+ "PRIMARY KEY (number, schedule_date, page_type));" + "\n"
						);


				// Same definition as train_route in onCreate; a change to one copy must be made in
				// the other, and likewise for train_class below.
				db.execSQL(
						"CREATE TABLE train_route (" + "\n"
								+ "train                            char(5)," + "\n"
								+ "date                             timestamp without time zone," + "\n"
								+ "page_type                        integer," + "\n"
								+ "number                           integer," + "\n"
								+ "route                            integer," + "\n"
								+ "code                             varchar(4)," + "\n"
								+ "alternate_code                   varchar(4)," + "\n"
								+ "arrival                          varchar(100)," + "\n"
								+ "arrival_time                     timestamp without time zone," + "\n"
								+ "departure                        varchar(100)," + "\n"
								+ "departure_time                   timestamp without time zone," + "\n"
								+ "estimated_arrival                varchar(100)," + "\n"
								+ "estimated_arrival_time           timestamp without time zone," + "\n"
								+ "estimated_departure              varchar(100)," + "\n"
								+ "estimated_departure_time         timestamp without time zone," + "\n"
								+ "is_arrival_estimated             boolean," + "\n"
								+ "is_departure_estimated           boolean," + "\n"
								+ "arrival_difference               interval," + "\n"
								+ "departure_difference             interval," + "\n"
								+ "difference                       varchar(100)," + "\n"
								+ "halt_time                        varchar(100)," + "\n"
								+ "day                              integer," + "\n"
								+ "distance                         integer," + "\n"
								+ "remarks_IR                       varchar(100)," + "\n"
								+ "remarks_IRCTC                    varchar(100)," + "\n"
								+ "comments                         varchar(100)," + "\n"
								+ "route_date                       timestamp without time zone," + "\n"
								+ "route_string                     varchar(200)," + "\n"
								+ "stop                             boolean," + "\n"
								+ "last_location                    boolean," + "\n"
								+ "FOREIGN KEY (train, date, page_type) REFERENCES train," + "\n"
								+ "PRIMARY KEY (train, date, page_type, number)" + "\n"
						+ ");" + "\n"	
				);

				db.execSQL(
						"CREATE TABLE train_class (" + "\n"
								+ "train                            char(5)," + "\n"
								+ "date                             timestamp without time zone," + "\n"
								+ "page_type                        integer," + "\n"
								+ "route_number                     integer," + "\n"
								+ "class_1A                         boolean," + "\n"
								+ "class_2A                         boolean," + "\n"
								+ "class_3A                         boolean," + "\n"
								+ "class_FC                         boolean," + "\n"
								+ "class_CC                         boolean," + "\n"
								+ "class_SL                         boolean," + "\n"
								+ "class_2S                         boolean," + "\n"
								+ "class_3E                         boolean," + "\n"
								+ "num_1A                           integer," + "\n"
								+ "num_2A                           integer," + "\n"
								+ "num_3A                           integer," + "\n"
								+ "num_FC                           integer," + "\n"
								+ "num_CC                           integer," + "\n"
								+ "num_SL                           integer," + "\n"
								+ "num_2S                           integer," + "\n"
								+ "num_3E                           integer," + "\n"
								+ "FOREIGN KEY (train, date, page_type) REFERENCES train," + "\n"
								+ "PRIMARY KEY (train, date, page_type, route_number)" + "\n"
						+ ");" + "\n"	
				);

			}
		}

		// Logged for every database name, including the station ones where no step ran.
		Log.v("PNR_status","Upgrade done");
	}

	/**
	 * With readonly set, it asks once through getReadableDatabase and lets any exception
	 * propagate, while the writable path retries. A null return means all five writable attempts
	 * failed, so callers must check for it.
	 */
	SQLiteDatabase getDatabase(boolean readonly) {
		SQLiteDatabase db = null;
		int i;
		if (readonly)
			db=getReadableDatabase();
		else {
			// Up to five attempts, with a one-second pause after each failure, the last one
			// included. If all five fail, the loop sleeps 5 × 1000 ms, about five seconds, then
			// falls through with db still null. Only SQLiteException is retried; any other
			// exception leaves at once.
			for(i=0; i<5; i++) {
				try {
					db=getWritableDatabase();
					break;
				} catch(SQLiteException x) {
					//Wait a second before retrying
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						// An interruption ends the wait by rethrowing unchecked, so the caller
						// gets an exception rather than a null handle.
						throw(new RuntimeException(e));
					}
				}
			}
		}
		return db;
	}

}
