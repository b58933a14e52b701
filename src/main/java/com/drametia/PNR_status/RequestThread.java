package com.drametia.PNR_status;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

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

	final Handler handler;
	final int task;
	final Activity activity;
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
		handler.sendMessage(handler.obtainMessage(what, obj));
	}

	// Errors

	/**
	 * Turns an error code into a sentence for the user.
	 */
	static String friendlyErrorMessage(String error) {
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
		if (error.equals("not running"))
			return "The train is not on its way now.";
		return error;
	}

	/**
	 * Writes a failure into the result: its code, and the exception as the message and details.
	 */
	static void setError(ReservationInfo result, String code, Exception e) {
		result.error = code;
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
		result.error = result.errorMsg;
	}

	// HTTP

	/** The "server" setting: scheme, host and port that every path is appended to. */
	String serverUrl() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("server", DEFAULT_SERVER);
	}

	static String encode(String value) {
		try {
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
		RequestConfig config = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(30000).build();
		request.setConfig(config);
		request.setHeader("Accept-Encoding", "gzip");
		if (cookies != null)
			request.setHeader("Cookie", cookies);
		// Plain HTTP only: the platform's own org.apache.http.conn.ssl classes shadow HttpClient's
		// and break its TLS socket factory, so none is registered.
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		CloseableHttpClient client = HttpClientBuilder.create().setConnectionManager(new BasicHttpClientConnectionManager(schemes))
				.disableContentCompression().disableCookieManagement().build();
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			Header encoding = entity.getContentEncoding();
			if (encoding != null && encoding.getValue().contains("gzip"))
				entity = new GzipDecompressingEntity(entity);
			receivedCookies.clear();
			for (Header header : response.getHeaders("Set-Cookie"))
				receivedCookies.add(header.getValue().split(";")[0].trim());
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
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		parser.parse(new InputSource(new StringReader(html)));
	}

	// Tasks

	/** Task -2147483647: the saved PNRs, with their IRCTC accounts when irctc is true. */
	private void loadSaved(boolean irctc) {
	}

	/** Task 1: the status of one PNR. */
	private void fetchPnr(PNRDetails pnr) {
	}

	/** Task 2: log in to IRCTC and list the account's PNRs. */
	private void fetchIrctcAccount(IrctcAccount account) {
	}

	/**
	 * The schedule page of train.number parsed into train (details must be TRAIN_SCHEDULE or
	 * TRAIN_NAME_SEARCH); error fields set on failure.
	 */
	void fetchSchedule(TrainInfo train) {
		try {
			String page = httpGet("/schedule?train=" + encode(train.number), null);
			TrainDataParser parser = new TrainDataParser();
			parser.result = train;
			parser.currentTrain = train;
			parseHtml(page, parser);
			takeParsedError(train);
		} catch (IOException e) {
			setError(train, "network error", e);
		} catch (SAXException e) {
			setError(train, "parse error", e);
		}
		train.date = new Date();
	}

	/** Tasks 4 and 8: the schedule or the running status of a train. */
	private void fetchTrain(TrainInfo train) {
	}

	/** Task 16: the trains due at a station in the next 8 hours. */
	private void fetchStationBoard(TrainList board) {
	}

	/** Task 32: seat availability. */
	private void fetchAvailability(Availability availability) {
	}

	/** Task 64: the e-ticket page of a PNR saved to its file. */
	private void fetchEticket(PNRDetails pnr) {
	}

	/** Task 128: the trains between two stations. */
	private void fetchTrainsBetween(TrainList list) {
	}

	/** Task 256: the fare of a journey. */
	private void fetchFare(FareDetails fare) {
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
				train.details = TrainQueryType.CANCELLED_TRAINS;
				train.number = entry.getString("number");
				train.name = entry.getString("name");
				train.scheduleDateString = entry.getString("start_date");
				train.scheduleDate = format.parse(train.scheduleDateString);
				String[] codes = { entry.getString("from"), entry.getString("to") };
				for (int j = 0; j < codes.length; j++) {
					TrainHalt halt = new TrainHalt();
					halt.train = train;
					halt.number = j;
					halt.code = new StationInfo(codes[j]);
					halt.code.loadNameFromStations(activity);
					train.halts.add(halt);
				}
				cancelled.add(train);
			}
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
			train.date = new Date();
			if (answer.has("error")) {
				setError(train, "irail error in error details", null);
				train.errorDetails = answer.getString("error");
			} else {
				readPosition(answer, train);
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
				train.date = now;
				readPosition(running.getJSONObject(i), train);
				trains.add(train);
			}
		} catch (IOException e) {
			Log.v("PNR_status", "positions failed: " + e);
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
	}

	/**
	 * Keeps the session the running-status service gave after a solved captcha.
	 */
	static void saveSession(Context context, RequestContext session) {
	}

	/**
	 * Task 1073741824: asks the version service for the latest version; stores its disabled-feature
	 * bits and replies 205 with its URL only when it is newer than this one.
	 */
	private void checkVersion() {
		try {
			JSONObject answer = new JSONObject(httpGet("/app/version", null));
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putInt("disabled_flags", answer.optInt("disabled", 0)).commit();
			int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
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
