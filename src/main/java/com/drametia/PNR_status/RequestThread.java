package com.drametia.PNR_status;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.ccil.cowan.tagsoup.Parser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The worker every screen uses: does one task's request on its own thread, parses the answer,
 * saves what the screen keeps and sends one reply to the screen's handler. Failures are written
 * into the payload's error fields and the reply is still sent.
 */
class RequestThread implements Runnable {
	/** Origin of every request unless the "server" setting names another. */
	static final String DEFAULT_SERVER = "http://www.indianrail.gov.in";

	/**
	 * Replies go to this handler, and fetchPnr also posts its flag clearer to it, so both run on
	 * the handler's thread in the order they were queued.
	 */
	final Handler handler;
	final int task;
	final Activity activity;
	/**
	 * Each task casts this to the type it expects, so a payload of another type ends the thread
	 * with a ClassCastException and no reply is sent.
	 */
	final Object payload;
	/** Cookies the last answer set, as "name=value" pairs. */
	final List<String> receivedCookies = new ArrayList<String>();

	RequestThread(Handler handler, int task, Activity activity) {
		this(handler, task, activity, null);
	}

	RequestThread(Handler handler, int task, Activity activity, Object payload) {
		this.handler = handler;
		this.task = task;
		this.activity = activity;
		this.payload = payload;
	}

	public void run() {
		// A task number not listed here does nothing and sends no reply. Tasks 4 and 8, and 8192
		// and 16384, share a method that branches on task again.
		switch (task) {
		case -2147483647:
			loadSaved(Boolean.TRUE.equals(payload));
			break;
		case 1:
			fetchPnr((PNRDetails) payload);
			break;
		case 2:
			fetchIrctcAccount((IrctcAccount) payload);
			break;
		case 4:
		case 8:
			fetchTrain((TrainInfo) payload);
			break;
		case 16:
			fetchStationBoard((TrainList) payload);
			break;
		case 32:
			fetchAvailability((Availability) payload);
			break;
		case 64:
			fetchEticket((PNRDetails) payload);
			break;
		case 128:
			fetchTrainsBetween((TrainList) payload);
			break;
		case 256:
			fetchFare((FareDetails) payload);
			break;
		case 512:
			fetchCancelledTrains();
			break;
		case 1024:
			fetchTrainPosition((TrainInfo) payload);
			break;
		case 2048:
			fetchAllPositions();
			break;
		case 8192:
		case 16384:
			fetchCaptcha((RequestContext) payload);
			break;
		case 1073741824:
			checkVersion();
			break;
		}
	}

	/** Sends the one reply of this task. */
	void reply(int what, Object obj) {
		// The what code is the one the screen switches on. It is not always the task number: task
		// 32 replies 110, 256 replies 113, 512 replies 203, and the saved-list task replies 202
		// and then 201.
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	// Errors

	/**
	 * Turns an error code into a sentence for the user.
	 */
	static String friendlyErrorMessage(String error) {
		// A null code means the record has no error. Codes not listed below are shown to the user
		// exactly as they are.
		if (error == null)
			return "No error";
		if (error.equals("network error"))
			return "Unable to reach the server. Please check your internet connection and try again.";
		if (error.equals("unknown"))
			return "Status not retrieved yet.";
		if (error.equals("irail error in error details"))
			return "The enquiry server reported an error.";
		if (error.equals("no session"))
			return "The running-status service asked for verification.";
		if (error.equals("parse error"))
			return "The server's answer could not be read.";
		if (error.equals("login failed"))
			return "IRCTC did not accept the username or password.";
		if (error.equals("no eticket"))
			return "IRCTC has no e-ticket for this PNR.";
		if (error.equals("file error"))
			return "The e-ticket could not be saved on this phone.";
		if (error.equals("not running"))
			return "The train is not on its way now.";
		return error;
	}

	/**
	 * Writes a failure into the result: its code, and the exception as the message and details.
	 */
	static void setError(ReservationInfo result, String code, Exception e) {
		result.error = code;
		// With no exception, errorMsg and errorDetails keep what they held, so a caller can still
		// fill errorDetails afterwards.
		if (e != null) {
			result.errorMsg = e.getClass().getSimpleName();
			result.errorDetails = e.getMessage();
		}
		Log.v("PNR_status", "error " + code + ": " + e);
	}

	/**
	 * After a parse: an error the page reported becomes the result's error; otherwise the result
	 * has none.
	 */
	static void takeParsedError(ReservationInfo result) {
		// The parsers write an error the page reported into errorMsg. A null errorMsg here clears
		// any earlier error, so errorMsg must be reset before a parse or an old message comes back
		// as a new error.
		result.error = result.errorMsg;
	}

	// HTTP

	/** The "server" setting: scheme, host and port that every path is appended to. */
	String serverUrl() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("server", DEFAULT_SERVER);
	}

	static String encode(String value) {
		try {
			// A null value is sent as an empty parameter. UTF-8 is always supported, so the
			// AssertionError cannot be reached.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	String httpGet(String path, String cookies) throws IOException {
		return execute(new HttpGet(serverUrl() + path), cookies);
	}

	String httpPost(String path, List<NameValuePair> form, String cookies) throws IOException {
		HttpPost post = new HttpPost(serverUrl() + path);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return execute(post, cookies);
	}

	/**
	 * Sends the request and returns the answer's text, read through GzipDecompressingEntity when
	 * it comes gzip-encoded; any status but 200 is an IOException.
	 */
	private String execute(HttpRequestBase request, String cookies) throws IOException {
		// 20 seconds to connect and 30 seconds between reads; running past either limit is an
		// IOException, reported as "network error".
		RequestConfig config = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(30000).build();
		request.setConfig(config);
		// Content compression is disabled on the client below, so gzip is asked for here and the
		// body is unpacked by hand further down.
		request.setHeader("Accept-Encoding", "gzip");
		// Cookie management is off, so the only cookies sent are the ones in this header.
		if (cookies != null)
			request.setHeader("Cookie", cookies);
		// Plain HTTP only: the platform's own org.apache.http.conn.ssl classes shadow HttpClient's
		// and break its TLS socket factory, so none is registered.
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// A new client and connection manager is built for every request and closed in the finally
		// block, so no connection is shared between threads.
		CloseableHttpClient client = HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(schemes))
				.disableContentCompression().disableCookieManagement().build();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			Header encoding = entity.getContentEncoding();
			if (encoding != null && encoding.getValue().contains("gzip"))
				entity = new GzipDecompressingEntity(entity);
			// The list is cleared only once a response has arrived. A request that fails to
			// connect leaves the previous answer's cookies in place.
			receivedCookies.clear();
			for (Header header : response.getHeaders("Set-Cookie"))
				receivedCookies.add(header.getValue().split(";")[0].trim());
			// The body is read before the status is checked, so a non-200 IOException carries the
			// server's text as its message.
			String body = EntityUtils.toString(entity, "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200)
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + body);
			return body;
		} finally {
			client.close();
		}
	}

	/** Parses an HTML page with TagSoup into one of the SAX handlers. */
	static void parseHtml(String html, DefaultHandler handler) throws IOException, SAXException {
		Parser parser = new Parser();
		// TagSoup accepts malformed HTML. The handler also gets parse errors, which may surface as
		// a SAXException.
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		parser.parse(new InputSource(new StringReader(html)));
	}

	// Tasks

	/** Task -2147483647: the saved PNRs, with their IRCTC accounts when irctc is true. */
	private void loadSaved(boolean irctc) {
		ArrayList accounts = new ArrayList();
		ArrayList pnrs = new ArrayList();
		// All pnrdb access locks DatabaseHelper.class, as savePnr does, so a read never overlaps a
		// write from another worker.
		synchronized (DatabaseHelper.class) {
			DatabaseHelper dbHelper = new DatabaseHelper(activity, "pnrdb", 3);
			SQLiteDatabase db = dbHelper.getDatabase(false);
			// Accounts are read before PNRs so that each PNR can be linked to its account by
			// username.
			if (irctc) {
				Cursor cursor = db.rawQuery("SELECT * FROM irctc_account ORDER BY username", null);
				while (cursor.moveToNext()) {
					IrctcAccount account = new IrctcAccount(text(cursor, "username"), text(cursor, "password"));
					account.sessionId = text(cursor, "BV_SessionID");
					account.loggedIn = cursor.getInt(cursor.getColumnIndexOrThrow("logged_in"));
					account.requestTime = date(cursor, "time_of_user_request");
					account.error = text(cursor, "error");
					account.errorMsg = text(cursor, "error_msg");
					account.errorDetails = text(cursor, "error_details");
					accounts.add(account);
				}
				cursor.close();
			}
			// irctc picks one of two disjoint sets: only PNRs tied to an account, or only those
			// with none. The newest request comes first.
			Cursor cursor = db.rawQuery("SELECT * FROM pnr WHERE IRCTC_account IS " + (irctc ? "NOT NULL" : "NULL")
					+ " ORDER BY time_of_user_request DESC", null);
			while (cursor.moveToNext()) {
				PNRDetails pnr = new PNRDetails(cursor.getLong(cursor.getColumnIndexOrThrow("pnr")));
				pnr.transactionId = text(cursor, "transaction_id");
				pnr.ticketType = text(cursor, "ticket_type");
				pnr.timeOfUserRequest = date(cursor, "time_of_user_request");
				// time_of_network_request is read into pnr.date, the same column savePnr writes
				// pnr.date to.
				pnr.date = date(cursor, "time_of_network_request");
				pnr.journeyDate = date(cursor, "journey_date");
				pnr.bookingDate = text(cursor, "date");
				pnr.trainNumber = text(cursor, "train_number");
				pnr.trainName = text(cursor, "train_name");
				pnr.source = text(cursor, "source");
				pnr.sourceStation = text(cursor, "source_station");
				pnr.destination = text(cursor, "destination");
				pnr.destinationStation = text(cursor, "destination_station");
				pnr.boardingPoint = text(cursor, "boarding_point");
				pnr.boardingPointStation = text(cursor, "boarding_point_station");
				pnr.reservedUpto = text(cursor, "reserved_upto");
				pnr.reservedUptoStation = text(cursor, "reserved_upto_station");
				pnr.travelClass = text(cursor, "class");
				pnr.quota = text(cursor, "quota");
				pnr.sourceArrival = text(cursor, "source_arrival");
				pnr.sourceDeparture = text(cursor, "source_departure");
				pnr.sourceDay = cursor.getInt(cursor.getColumnIndexOrThrow("source_day"));
				pnr.boardingPointArrival = text(cursor, "boarding_point_arrival");
				pnr.boardingPointDeparture = text(cursor, "boarding_point_departure");
				pnr.reservedUptoArrival = text(cursor, "reserved_upto_arrival");
				pnr.reservedUptoDeparture = text(cursor, "reserved_upto_departure");
				pnr.destinationArrival = text(cursor, "destination_arrival");
				pnr.destinationDeparture = text(cursor, "destination_departure");
				pnr.chartStatus = cursor.getInt(cursor.getColumnIndexOrThrow("chart_status"));
				pnr.error = text(cursor, "error");
				pnr.errorMsg = text(cursor, "error_msg");
				pnr.errorDetails = text(cursor, "error_details");
				// rowid order is the order savePnr inserted the passengers in, which is the order
				// of pnr.passengers.
				Cursor passengers = db.rawQuery("SELECT name, booking_status, current_status FROM passenger_details WHERE pnr = ? ORDER BY rowid",
						new String[] { Long.toString(pnr.pnr) });
				// Each row is {name, booking status, current status}. The array is sized from the
				// count, so a PNR with no passengers gets an empty array, not null.
				pnr.passengers = new String[passengers.getCount()][];
				for (int i = 0; passengers.moveToNext(); i++)
					pnr.passengers[i] = new String[] { passengers.getString(0), passengers.getString(1), passengers.getString(2) };
				passengers.close();
				String username = text(cursor, "IRCTC_account");
				// When irctc is false the account list is empty, so no PNR is linked.
				for (Object account : accounts)
					if (((IrctcAccount) account).username.equals(username)) {
						pnr.irctcAccount = (IrctcAccount) account;
						pnr.irctcAccount.pnrDetails.add(pnr);
					}
				pnrs.add(pnr);
			}
			cursor.close();
			db.close();
			dbHelper.close();
		}
		// The accounts go out before the PNRs, which already point to them.
		if (irctc)
			reply(202, accounts);
		reply(201, pnrs);
	}

	private static String text(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private static Date date(Cursor cursor, String column) {
		int index = cursor.getColumnIndexOrThrow(column);
		// Times are stored as milliseconds since the epoch; a NULL column gives a null Date.
		return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
	}

	private static Long time(Date date) {
		return date == null ? null : Long.valueOf(date.getTime());
	}

	/** Keeps a PNR and its passengers in pnrdb, in place of what was kept before. */
	private void savePnr(PNRDetails pnr) {
		ContentValues values = new ContentValues();
		values.put("pnr", pnr.pnr);
		values.put("transaction_id", pnr.transactionId);
		values.put("ticket_type", pnr.ticketType);
		values.put("time_of_user_request", time(pnr.timeOfUserRequest));
		values.put("time_of_network_request", time(pnr.date));
		values.put("journey_date", time(pnr.journeyDate));
		values.put("date", pnr.bookingDate);
		values.put("train_number", pnr.trainNumber);
		values.put("train_name", pnr.trainName);
		values.put("source", pnr.source);
		values.put("source_station", pnr.sourceStation);
		values.put("destination", pnr.destination);
		values.put("destination_station", pnr.destinationStation);
		values.put("boarding_point", pnr.boardingPoint);
		values.put("boarding_point_station", pnr.boardingPointStation);
		values.put("reserved_upto", pnr.reservedUpto);
		values.put("reserved_upto_station", pnr.reservedUptoStation);
		values.put("class", pnr.travelClass);
		values.put("quota", pnr.quota);
		values.put("source_arrival", pnr.sourceArrival);
		values.put("source_departure", pnr.sourceDeparture);
		values.put("source_day", pnr.sourceDay);
		values.put("boarding_point_arrival", pnr.boardingPointArrival);
		values.put("boarding_point_departure", pnr.boardingPointDeparture);
		values.put("reserved_upto_arrival", pnr.reservedUptoArrival);
		values.put("reserved_upto_departure", pnr.reservedUptoDeparture);
		values.put("destination_arrival", pnr.destinationArrival);
		values.put("destination_departure", pnr.destinationDeparture);
		values.put("chart_status", pnr.chartStatus);
		values.put("IRCTC_account", pnr.irctcAccount == null ? null : pnr.irctcAccount.username);
		values.put("error", pnr.error);
		values.put("error_msg", pnr.errorMsg);
		values.put("error_details", pnr.errorDetails);
		synchronized (DatabaseHelper.class) {
			DatabaseHelper dbHelper = new DatabaseHelper(activity, "pnrdb", 3);
			SQLiteDatabase db = dbHelper.getDatabase(false);
			// The row and its passengers are replaced in one transaction. If any step throws,
			// setTransactionSuccessful is skipped and endTransaction rolls everything back.
			db.beginTransaction();
			try {
				db.replace("pnr", null, values);
				// Old passengers are deleted before the new ones are written, so a shorter or null
				// passenger array leaves no stale rows.
				db.delete("passenger_details", "pnr = ?", new String[] { Long.toString(pnr.pnr) });
				for (int i = 0; pnr.passengers != null && i < pnr.passengers.length; i++) {
					ContentValues passenger = new ContentValues();
					passenger.put("pnr", pnr.pnr);
					passenger.put("name", pnr.passengers[i][0]);
					passenger.put("booking_status", pnr.passengers[i][1]);
					passenger.put("current_status", pnr.passengers[i][2]);
					db.replace("passenger_details", null, passenger);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
				dbHelper.close();
			}
		}
	}

	/** The name of a station in stationsdb, null when it is not there. */
	private String stationName(String code) {
		if (code == null)
			return null;
		StationInfo station = new StationInfo(code);
		station.loadNameFromStations(activity);
		return station.name;
	}

	/** The halt of the station in the train's schedule, null when the train does not call there. */
	private static TrainHalt haltAt(TrainInfo train, String code) {
		// A null code matches no halt, because equals(null) is false.
		for (TrainHalt halt : train.halts)
			if (halt.code != null && halt.code.code.equals(code))
				return halt;
		return null;
	}

	/** Task 1: the status of one PNR. */
	private void fetchPnr(PNRDetails pnr) {
		// beingUpdated is set here on the worker; it is cleared only through the handler further
		// down.
		pnr.beingUpdated = true;
		pnr.timeOfUserRequest = new Date();
		// Cleared before parsing, because takeParsedError copies whatever errorMsg holds into
		// error.
		pnr.errorMsg = null;
		pnr.errorDetails = null;
		PnrHtmlHandler parser = new PnrHtmlHandler();
		parser.pnr = pnr;
		fetchParsed("/pnr?pnr=" + pnr.pnr, parser, pnr);
		if (pnr.error == null) {
			// Each station name is null when stationsdb lacks the code.
			pnr.sourceStation = stationName(pnr.source);
			pnr.boardingPointStation = stationName(pnr.boardingPoint);
			pnr.reservedUptoStation = stationName(pnr.reservedUpto);
			pnr.destinationStation = stationName(pnr.destination);
			// The times at the four stations come from the train's schedule.
			TrainInfo train = new TrainInfo();
			train.number = pnr.trainNumber;
			train.queryType = TrainQueryType.TRAIN_SCHEDULE;
			fetchSchedule(train);
			// If the schedule cannot be fetched, the times from the last save are kept.
			if (train.error == null) {
				// times holds arrival then departure for each of the four stations in turn: index
				// 2i is the arrival and 2i+1 the departure of codes[i].
				String[] codes = { pnr.source, pnr.boardingPoint, pnr.reservedUpto, pnr.destination };
				String[] times = new String[8];
				for (int i = 0; i < 4; i++) {
					TrainHalt halt = haltAt(train, codes[i]);
					times[2 * i] = halt == null ? "station not found" : halt.arrival;
					times[2 * i + 1] = halt == null ? "station not found" : halt.departure;
					// Only the source halt sets sourceDay. A source missing from the schedule
					// leaves the earlier value.
					if (i == 0 && halt != null)
						pnr.sourceDay = halt.day;
				}
				pnr.sourceArrival = times[0];
				pnr.sourceDeparture = times[1];
				pnr.boardingPointArrival = times[2];
				pnr.boardingPointDeparture = times[3];
				pnr.reservedUptoArrival = times[4];
				pnr.reservedUptoDeparture = times[5];
				pnr.destinationArrival = times[6];
				pnr.destinationDeparture = times[7];
			}
		}
		// Stamped after the schedule fetch, and the record is saved whether or not either request
		// failed, so its error fields are kept too.
		pnr.date = new Date();
		savePnr(pnr);
		// The card reads beingUpdated as the screen draws it, so the flag is cleared on the screen's thread, just before the reply.
		handler.post(new CheckedFlagClearer(pnr));
		reply(1, pnr);
	}

	/** Clears a record's beingUpdated flag on the thread of the handler it is posted to. */
	static class CheckedFlagClearer implements Runnable {
		final ReservationInfo record;

		CheckedFlagClearer(ReservationInfo record) {
			this.record = record;
		}

		public void run() {
			record.beingUpdated = false;
		}
	}

	/** Writes a failure into the account: its code, and the exception as the message and details. */
	private static void setError(IrctcAccount account, String code, Exception e) {
		account.error = code;
		account.errorMsg = e.getClass().getSimpleName();
		account.errorDetails = e.getMessage();
	}

	/**
	 * Writes an IRCTC answer's error into the account; false when the answer has none.
	 */
	private static boolean takeIrctcError(IrctcAccount account, JSONObject answer) {
		if (!answer.has("error"))
			return false;
		// The IRCTC answer's error code replaces the account's error, and its message, or null,
		// goes into errorDetails.
		account.error = answer.optString("error");
		account.errorMsg = null;
		account.errorDetails = answer.optString("message", null);
		return true;
	}

	/**
	 * Logs in to IRCTC. The session is kept in account.sessionId (BV_SessionID) and loggedIn
	 * (logged_in); false, with the error set, when IRCTC refuses.
	 */
	private boolean logIn(IrctcAccount account) throws IOException, JSONException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("username", account.username));
		form.add(new BasicNameValuePair("password", account.password));
		JSONObject answer = new JSONObject(httpPost("/irctc/login", form, null));
		// The session id is stored even when the answer also has an error. loggedIn is 1 exactly
		// when a session id came back.
		account.sessionId = answer.optString("BV_SessionID", null);
		account.loggedIn = account.sessionId == null ? 0 : 1;
		return !takeIrctcError(account, answer);
	}

	/** Task 2: log in to IRCTC and list the account's PNRs. */
	private void fetchIrctcAccount(IrctcAccount account) {
		account.requestTime = new Date();
		account.errorMsg = null;
		account.errorDetails = null;
		try {
			if (logIn(account)) {
				// Bookings are fetched only after a successful login, with the session id that
				// login just set.
				JSONObject answer = new JSONObject(httpGet("/irctc/bookings?BV_SessionID=" + encode(account.sessionId), null));
				if (!takeIrctcError(account, answer)) {
					JSONArray bookings = answer.getJSONArray("bookings");
					ArrayList list = new ArrayList();
					for (int i = 0; i < bookings.length(); i++) {
						JSONObject booking = bookings.getJSONObject(i);
						PNRDetails pnr = new PNRDetails(Long.parseLong(booking.getString("pnr")));
						// A PNR the account already holds is kept, so the screens' lists show its new status.
						if (account.pnrDetails.contains(pnr))
							pnr = (PNRDetails) account.pnrDetails.get(account.pnrDetails.indexOf(pnr));
						pnr.irctcAccount = account;
						pnr.transactionId = booking.optString("transaction_id", null);
						pnr.ticketType = booking.optString("ticket_type", null);
						list.add(pnr);
					}
					// The new list replaces the old one, so PNRs IRCTC no longer lists drop off
					// the account.
					account.pnrDetails = list;
					// The error is cleared only when both requests succeed. A failure leaves the
					// error set by takeIrctcError or setError.
					account.error = null;
				}
			}
		} catch (IOException e) {
			setError(account, "network error", e);
		} catch (JSONException e) {
			setError(account, "parse error", e);
		}
		// The account is saved whatever the outcome, so its error fields persist.
		PnrHelper.saveIrctcAccount(activity, account);
		reply(2, account);
	}

	/**
	 * The schedule page of train.number parsed into train (queryType must be TRAIN_SCHEDULE or
	 * TRAIN_NAME_SEARCH); error fields set on failure.
	 */
	void fetchSchedule(TrainInfo train) {
		TrainDataParser parser = new TrainDataParser();
		parser.result = train;
		// result and currentTrain are the same object: the parser writes its errors and the
		// train's data into train.
		parser.currentTrain = train;
		fetchParsed("/schedule?train=" + encode(train.number), parser, train);
	}

	/**
	 * The page at path read by the parser into result, where a parsed error becomes the result's
	 * error; error fields set on failure. The result is stamped with the time of the answer.
	 */
	private void fetchParsed(String path, DefaultHandler parser, ReservationInfo result) {
		try {
			parseHtml(httpGet(path, null), parser);
			takeParsedError(result);
		} catch (IOException e) {
			setError(result, "network error", e);
		} catch (SAXException e) {
			setError(result, "parse error", e);
		}
		// Stamped even when the request or the parse failed.
		result.date = new Date();
	}

	/**
	 * Tasks 4 and 8: the schedule or the running status of a train, saved. A train.number that is
	 * not a train number is a name, searched for on the schedule page first: when it matches
	 * several trains the reply keeps queryType TRAIN_NAME_SEARCH and lists them in matches.
	 */
	private void fetchTrain(TrainInfo train) {
		// The task goes into the reply object, since tasks 4 and 8 share this method.
		train.task = task;
		if (!PnrHelper.isTrainNumber(train.number)) {
			train.queryType = TrainQueryType.TRAIN_NAME_SEARCH;
			fetchSchedule(train);
			// A non-null inputTrainName means the name matched several trains. Nothing is saved in
			// that case or on error.
			if (train.error != null || train.inputTrainName != null) {
				reply(task, train);
				return;
			}
			// The name matched one train, and the page was its schedule.
			train.queryType = TrainQueryType.TRAIN_SCHEDULE;
		} else if (task == 4) {
			train.queryType = TrainQueryType.TRAIN_SCHEDULE;
			fetchSchedule(train);
		}
		// For task 8 the schedule's halts, if any, are dropped, because fetchRunningStatus adds
		// its own.
		if (task == 8) {
			train.halts.clear();
			train.queryType = TrainQueryType.TRAIN_RUNNING_STATUS;
			fetchRunningStatus(train);
		}
		// Saved even when the running status failed, with its error fields.
		train.saveToDb(activity);
		reply(task, train);
	}

	/**
	 * The running-status service's answer for the run of train.number that leaves its source on
	 * train.scheduleDate, read into the halts; then the delays. Error fields set on failure.
	 */
	private void fetchRunningStatus(TrainInfo train) {
		try {
			// The date is sent as day-month-year with two-digit day and month and a four-digit
			// year.
			String date = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(train.scheduleDate);
			JSONObject answer = new JSONObject(httpGet("/running_status?train=" + encode(train.number) + "&date=" + date, null));
			if (answer.has("error")) {
				// errorMsg is set to the same code, and the service's own text goes into
				// errorDetails.
				train.error = "irail error in error details";
				train.errorMsg = train.error;
				train.errorDetails = answer.getString("error");
			} else {
				train.name = answer.getString("name");
				train.runningStatusLastUpdate = answer.optString("last_update", null);
				JSONArray halts = answer.getJSONArray("halts");
				for (int i = 0; i < halts.length(); i++) {
					JSONObject h = halts.getJSONObject(i);
					TrainHalt halt = new TrainHalt();
					halt.train = train;
					// Halts are numbered from 1 here, but from 0 by readPosition and the cancelled
					// list.
					halt.number = i + 1;
					halt.code = new StationInfo(h.getString("code"));
					halt.code.name = h.optString("name", null);
					halt.arrival = h.getString("arrival");
					halt.estimatedArrival = h.getString("estimated_arrival");
					halt.departure = h.getString("departure");
					halt.estimatedDeparture = h.getString("estimated_departure");
					halt.day = h.getInt("day");
					halt.distance = h.getInt("km");
					train.halts.add(halt);
				}
				// Runs only after every halt has been added.
				PnrHtmlHandler.computeDelays(train);
			}
		} catch (IOException e) {
			setError(train, "network error", e);
		} catch (JSONException e) {
			setError(train, "parse error", e);
		}
		train.date = new Date();
	}

	/** Task 16: the trains due at a station in the next 8 hours. */
	private void fetchStationBoard(TrainList board) {
		try {
			// The saved session's cookies are sent with the request. A "no session" answer means
			// the screen must get a captcha solved through tasks 8192 and 16384.
			JSONObject answer = new JSONObject(httpGet("/stationboard?station=" + encode(board.fromInputCode),
					savedSession(activity).captchaCookieHeader()));
			if (answer.has("error")) {
				if (answer.getString("error").equals("no session")) {
					board.error = "no session";
				} else {
					board.error = "irail error in error details";
					board.errorDetails = answer.getString("error");
				}
			} else {
				board.fromCode = answer.getString("station");
				board.fromName = answer.getString("name");
				board.serverDated = answer.getString("as_at");
				// requestDate is the server's own time for the board, parsed with
				// TrainHalt.dateTimeFormat, not the phone's clock.
				board.requestDate = TrainHalt.dateTimeFormat.parse(board.serverDated);
				JSONArray trains = answer.getJSONArray("trains");
				ArrayList list = new ArrayList(trains.length());
				for (int i = 0; i < trains.length(); i++)
					list.add(readBoardTrain(trains.getJSONObject(i), board.fromCode, board.fromName));
				board.trains = list;
			}
		} catch (IOException e) {
			setError(board, "network error", e);
		} catch (JSONException e) {
			setError(board, "parse error", e);
		} catch (ParseException e) {
			setError(board, "parse error", e);
		}
		board.date = new Date();
		reply(16, board);
	}

	/** Task 32: seat availability. */
	private void fetchAvailability(Availability availability) {
		availability.queryType = TrainQueryType.TRAIN_AVAILABILITY;
		TrainDataParser parser = new TrainDataParser();
		parser.result = availability;
		parser.currentAvailability = availability;
		fetchParsed("/availability?train=" + encode(availability.train.number) + "&from=" + encode(availability.source)
				+ "&to=" + encode(availability.destination) + "&class=" + encode(availability.classCode) + "&quota="
				+ encode(availability.quota) + "&date=" + encode(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
				.format(availability.travelDate)), parser, availability);
		reply(110, availability);
	}

	/** Task 64: the e-ticket page of a PNR saved to its file. */
	private void fetchEticket(PNRDetails pnr) {
		IrctcAccount account = pnr.irctcAccount;
		account.errorMsg = null;
		account.errorDetails = null;
		try {
			// An existing session id skips the login. logIn is called only when there is none.
			if (account.sessionId != null || logIn(account)) {
				JSONObject answer = new JSONObject(httpGet(PnrHelper.buildEticketUrl(pnr), null));
				if (takeIrctcError(account, answer)) {
					// A session IRCTC no longer knows is dropped, so the next try logs in again.
					if (account.error.equals("login failed")) {
						account.sessionId = null;
						account.loggedIn = 0;
					}
				} else {
					File file = PnrHelper.getErsFile(activity, pnr, false);
					try {
						// The page's text is written as UTF-8 bytes to the PNR's e-ticket file.
						PnrHelper.copyStream(new ByteArrayInputStream(answer.getString("ers").getBytes("UTF-8")), new FileOutputStream(file));
					} catch (IOException e) {
						// A partly written file is removed so no broken e-ticket is left behind.
						file.delete();
						setError(account, "file error", e);
					}
				}
			}
		} catch (IOException e) {
			setError(account, "network error", e);
		} catch (JSONException e) {
			setError(account, "parse error", e);
		}
		// The account is saved whatever the outcome. The reply carries the PNR, and its error is
		// on pnr.irctcAccount.
		PnrHelper.saveIrctcAccount(activity, account);
		reply(64, pnr);
	}

	/** Task 128: the trains between two stations. */
	private void fetchTrainsBetween(TrainList list) {
		list.queryType = TrainQueryType.TRAINS_BETWEEN_STATIONS;
		TrainDataParser parser = new TrainDataParser();
		parser.result = list;
		parser.currentTrainList = list;
		fetchParsed("/trains_between?from=" + encode(list.fromInputCode) + "&to=" + encode(list.toInputCode), parser, list);
		reply(128, list);
	}

	/** Task 256: the fare of a journey. */
	private void fetchFare(FareDetails fare) {
		fare.queryType = TrainQueryType.TRAIN_FARE;
		TrainDataParser parser = new TrainDataParser();
		parser.result = fare;
		parser.currentFare = fare;
		fetchParsed("/fare?train=" + encode(fare.train.number) + "&from=" + encode(fare.source) + "&to="
				+ encode(fare.destination) + "&class=" + encode(PnrHelper.CLASS_CODES_NO_ALL[fare.classIndex]) + "&age="
				+ encode(PnrHelper.ageCodes[fare.ageIndex]) + "&date="
				+ encode(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(fare.travelDate)), parser, fare);
		reply(113, fare);
	}

	/**
	 * Task 512: the cancelled trains, each with its start date and the stations it is cancelled
	 * from and upto as its two halts; none when the request fails.
	 */
	private void fetchCancelledTrains() {
		TrainList list = new TrainList();
		try {
			JSONArray trains = new JSONObject(httpGet("/ntes/cancelled", null)).getJSONArray("trains");
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
			ArrayList cancelled = new ArrayList(0);
			for (int i = 0; i < trains.length(); i++) {
				JSONObject entry = trains.getJSONObject(i);
				TrainInfo train = new TrainInfo();
				train.queryType = TrainQueryType.CANCELLED_TRAINS;
				train.number = entry.getString("number");
				train.name = entry.getString("name");
				train.scheduleDateString = entry.getString("start_date");
				train.scheduleDate = format.parse(train.scheduleDateString);
				String[] codes = { entry.getString("from"), entry.getString("to") };
				for (int j = 0; j < codes.length; j++) {
					TrainHalt halt = new TrainHalt();
					halt.train = train;
					// Halt 0 is the station the train is cancelled from, halt 1 the one it is
					// cancelled up to.
					halt.number = j;
					halt.code = new StationInfo(codes[j]);
					halt.code.loadNameFromStations(activity);
					train.halts.add(halt);
				}
				cancelled.add(train);
			}
			// list.trains is set only after every entry parsed. On any failure it keeps its
			// initial value and only the error fields are set.
			list.trains = cancelled;
		} catch (IOException e) {
			setError(list, "network error", e);
		} catch (JSONException e) {
			setError(list, "parse error", e);
		} catch (ParseException e) {
			setError(list, "parse error", e);
		}
		reply(203, list);
	}

	/**
	 * Task 1024: a train's route stations with their positions and where it is now; "not running"
	 * when it is not on its way.
	 */
	private void fetchTrainPosition(TrainInfo train) {
		try {
			JSONObject answer = new JSONObject(httpGet("/ntes/position?train=" + encode(train.number), null));
			// Stamped only once an answer arrives; a network failure leaves the old time.
			train.date = new Date();
			if (answer.has("error")) {
				setError(train, "irail error in error details", null);
				// setError with no exception leaves errorMsg as it was; the service's text goes
				// into errorDetails.
				train.errorDetails = answer.getString("error");
			} else {
				readPosition(answer, train);
				// The route is still read, so a train not on its way gets its stations and the
				// "not running" code.
				if (!answer.has("last_stop"))
					train.error = "not running";
			}
		} catch (IOException e) {
			setError(train, "network error", e);
		} catch (JSONException e) {
			setError(train, "parse error", e);
		} catch (ParseException e) {
			setError(train, "parse error", e);
		}
		reply(1024, train);
	}

	/** Task 2048: every running train's position; none when the request fails. */
	private void fetchAllPositions() {
		ArrayList trains = new ArrayList(0);
		try {
			JSONArray running = new JSONObject(httpGet("/ntes/positions", null)).getJSONArray("trains");
			Date now = new Date();
			for (int i = 0; i < running.length(); i++) {
				TrainInfo train = new TrainInfo();
				// All trains share one timestamp taken after the answer arrived.
				train.date = now;
				readPosition(running.getJSONObject(i), train);
				trains.add(train);
			}
		} catch (IOException e) {
			Log.v("PNR_status", "positions failed: " + e);
			// Any failure empties the list, so a partial list is never sent. The reply always goes
			// out; the error is only logged.
			trains.clear();
		} catch (JSONException e) {
			Log.v("PNR_status", "positions failed: " + e);
			trains.clear();
		} catch (ParseException e) {
			Log.v("PNR_status", "positions failed: " + e);
			trains.clear();
		}
		reply(2048, trains);
	}

	/**
	 * One train of the running-status service's position answer: its route as halts with their
	 * expected times, the halt it is at or last left marked lastLocation (with towards, the next
	 * station's code, while it is between the two), and the stations' names and positions.
	 */
	private void readPosition(JSONObject answer, TrainInfo train) throws JSONException, ParseException {
		train.number = answer.getString("number");
		train.name = answer.getString("name");
		if (answer.has("start_date")) {
			train.scheduleDateString = answer.getString("start_date");
			train.scheduleDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(train.scheduleDateString);
		}
		JSONArray route = answer.getJSONArray("route");
		// last_stop and next_stop are indexes into route; -1 when absent, so no halt matches.
		int last = answer.optInt("last_stop", -1);
		int next = answer.optInt("next_stop", -1);
		for (int i = 0; i < route.length(); i++) {
			JSONObject stop = route.getJSONObject(i);
			TrainHalt halt = new TrainHalt();
			halt.train = train;
			halt.number = i;
			halt.code = new StationInfo(stop.getString("code"));
			halt.arrival = stop.getString("arrival");
			halt.departure = stop.getString("departure");
			halt.day = stop.getInt("day");
			halt.distance = stop.getInt("distance");
			if (stop.has("expected_arrival")) {
				halt.estimatedArrival = stop.getString("expected_arrival");
				// An expected time that TrainHalt.dateTimeFormat cannot parse fails the whole
				// train with a ParseException.
				halt.estimatedArrivalTime = TrainHalt.dateTimeFormat.parse(halt.estimatedArrival);
				halt.isArrivalEstimated = true;
			}
			if (stop.has("expected_departure")) {
				halt.estimatedDeparture = stop.getString("expected_departure");
				halt.estimatedDepartureTime = TrainHalt.dateTimeFormat.parse(halt.estimatedDeparture);
				halt.isDepartureEstimated = true;
			}
			halt.lastLocation = i == last;
			if (i == last && next >= 0)
				halt.towards = route.getJSONObject(next).getString("code");
			train.halts.add(halt);
		}
		loadStationPositions(train);
	}

	/**
	 * Names the train's stations from stationsdb and keeps their positions in train.jsonArray: a
	 * [latitude, longitude] array for each halt in order, null where stationsdb has none.
	 */
	private void loadStationPositions(TrainInfo train) throws JSONException {
		DatabaseHelper dbHelper = new DatabaseHelper(activity, "stationsdb", 1);
		SQLiteDatabase db = dbHelper.getDatabase(true);
		// Exactly one entry per halt, in halt order, so entry i belongs to halt i.
		train.jsonArray = new JSONArray();
		for (TrainHalt halt : train.halts) {
			Cursor cursor = db.rawQuery("SELECT name, latitude, longitude FROM stations WHERE code = ?", new String[] { halt.code.code });
			if (cursor.moveToNext()) {
				halt.code.name = cursor.getString(0);
				if (cursor.isNull(1) || cursor.isNull(2))
					train.jsonArray.put(JSONObject.NULL);
				else
					train.jsonArray.put(new JSONArray().put(cursor.getDouble(1)).put(cursor.getDouble(2)));
			} else
				train.jsonArray.put(JSONObject.NULL);
			cursor.close();
		}
		db.close();
		dbHelper.close();
	}

	/** Tasks 8192 and 16384: a new captcha image, or the typed text checked. */
	private void fetchCaptcha(RequestContext context) {
		// the same context comes back for every try: only this answer counts
		context.error = null;
		context.errorMsg = null;
		context.errorDetails = null;
		// required until the service accepts the text
		context.captchaRequired = true;
		try {
			JSONObject answer;
			if (task == 8192) {
				// A new image uses cookieHeader(); checking the text uses captchaCookieHeader().
				answer = new JSONObject(httpGet("/stationboard/captcha", context.cookieHeader()));
			} else {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("text", context.captchaText));
				answer = new JSONObject(httpPost("/stationboard/verify", form, context.captchaCookieHeader()));
			}
			if (answer.getBoolean("verified")) {
				// accepted: the answer's cookies are the session
				context.captchaRequired = false;
				// Only the first two cookies of the answer are kept, in the order received. If
				// fewer arrive, the older values stay.
				if (receivedCookies.size() > 0)
					context.cookieOne = receivedCookies.get(0);
				if (receivedCookies.size() > 1)
					context.cookieTwo = receivedCookies.get(1);
			} else {
				// a new image, also when the text was refused
				context.captchaId = answer.getString("captcha_id");
				context.captchaImage = Base64.decode(answer.getString("image"), 0);
			}
		} catch (IOException e) {
			setError(context, "network error", e);
		} catch (JSONException e) {
			setError(context, "parse error", e);
		} catch (IllegalArgumentException e) {
			setError(context, "parse error", e);
		}
		context.date = new Date();
		reply(task, context);
	}

	/**
	 * Keeps the session the running-status service gave after a solved captcha.
	 */
	static void saveSession(Context context, RequestContext session) {
		// commit writes to disk on the caller's thread before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("session_cookie_one", session.cookieOne)
				.putString("session_cookie_two", session.cookieTwo).putString("session_captcha_id", session.captchaId).commit();
	}

	/** The session saveSession kept; its cookie headers are null when there is none. */
	static RequestContext savedSession(Context context) {
		RequestContext session = new RequestContext();
		session.cookieOne = PnrHelper.getPrefString(context, "session_cookie_one", null);
		session.cookieTwo = PnrHelper.getPrefString(context, "session_cookie_two", null);
		session.captchaId = PnrHelper.getPrefString(context, "session_captcha_id", null);
		return session;
	}

	/** A board time, or null for "Source" and "Destination". */
	private static Date boardTime(String text) throws ParseException {
		// A board time needs its colon at index 2: "07:45" is parsed, while "Source",
		// "Destination" or "7:45" give null.
		return text.indexOf(':') != 2 ? null : TrainHalt.dateTimeFormat.parse(text);
	}

	/**
	 * A train of the station board: halt 0 is its timetable at the station (the simple row), halt
	 * 1 the same stop with the expected times and how late it runs (the detailed row and the
	 * order of the trains).
	 */
	static TrainInfo readBoardTrain(JSONObject t, String code, String name) throws JSONException, ParseException {
		TrainInfo train = new TrainInfo();
		train.queryType = TrainQueryType.TRAIN_RUNNING_STATUS;
		train.number = t.getString("number");
		train.name = t.getString("name");
		train.extendedName = train.name + " (" + t.getString("from") + " - " + t.getString("to") + ")";
		// Both halts are the same station with the same timetable; only halt 1 gets the expected
		// times below.
		for (int i = 0; i < 2; i++) {
			TrainHalt halt = new TrainHalt();
			halt.train = train;
			halt.number = i;
			halt.code = new StationInfo(code);
			halt.code.name = name;
			halt.arrival = t.getString("arrival");
			halt.arrivalTime = boardTime(t.getString("sch_arr"));
			halt.departure = t.getString("departure");
			halt.departureTime = boardTime(t.getString("sch_dep"));
			halt.day = t.getInt("day");
			halt.distance = t.getInt("km");
			train.halts.add(halt);
		}
		TrainHalt live = train.halts.get(1);
		live.estimatedArrival = t.getString("exp_arr");
		live.estimatedArrivalTime = boardTime(live.estimatedArrival);
		live.estimatedDeparture = t.getString("exp_dep");
		live.estimatedDepartureTime = boardTime(live.estimatedDeparture);
		// A time given as "Source" or "Destination" yields null and so counts as not estimated.
		live.isArrivalEstimated = live.estimatedArrivalTime != null;
		live.isDepartureEstimated = live.estimatedDepartureTime != null;
		int late = t.getInt("late_by");
		// late_by is in minutes: 135 becomes "02:15" and 0 becomes "On time". Arrival and
		// departure share the value.
		live.arrivalLateBy = late == 0 ? "On time" : String.format(Locale.ENGLISH, "%02d:%02d", late / 60, late % 60);
		live.departureLateBy = live.arrivalLateBy;
		return train;
	}

	/**
	 * Task 1073741824: asks the version service for the latest version; stores its disabled-feature
	 * bits and replies 205 with its URL only when it is newer than this one.
	 */
	private void checkVersion() {
		try {
			JSONObject answer = new JSONObject(httpGet("/app/version", null));
			// The disabled-feature bits are stored before the comparison, so they are kept even
			// when no update is offered. A missing "disabled" stores 0.
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putInt("disabled_flags", answer.optInt("disabled", 0)).commit();
			int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			// No reply is sent when this build is current or newer, nor when the check fails.
			if (answer.getInt("version_code") > current) {
				QueryResult result = new QueryResult();
				result.code = answer.getInt("version_code");
				result.message = answer.getString("url");
				result.timestamp = System.currentTimeMillis();
				reply(205, result);
			}
		} catch (IOException e) {
			Log.v("PNR_status", "version check failed: " + e);
		} catch (JSONException e) {
			Log.v("PNR_status", "version check failed: " + e);
		} catch (PackageManager.NameNotFoundException e) {
			Log.v("PNR_status", "version check failed: " + e);
		}
	}
}
