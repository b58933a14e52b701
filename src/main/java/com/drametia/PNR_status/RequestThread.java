package com.drametia.PNR_status;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
		try {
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
				board.requestDate = BOARD_TIME.get().parse(board.serverDated);
				org.json.JSONArray trains = answer.getJSONArray("trains");
				ArrayList list = new ArrayList(trains.length());
				for (int i = 0; i < trains.length(); i++)
					list.add(readBoardTrain(trains.getJSONObject(i), board.fromCode, board.fromName));
				board.trains = list;
			}
		} catch (IOException e) {
			setError(board, "network error", e);
		} catch (JSONException e) {
			setError(board, "parse error", e);
		} catch (java.text.ParseException e) {
			setError(board, "parse error", e);
		}
		board.date = new Date();
		reply(16, board);
	}

	/** Task 32: seat availability. */
	private void fetchAvailability(Availability availability) {
		availability.details = TrainQueryType.TRAIN_AVAILABILITY;
		try {
			String page = httpGet("/availability?train=" + encode(availability.train.number) + "&from=" + encode(availability.source)
					+ "&to=" + encode(availability.destination) + "&class=" + encode(availability.classCode) + "&quota="
					+ encode(availability.quota) + "&date=" + encode(new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH)
					.format(availability.travelDate)), null);
			TrainDataParser parser = new TrainDataParser();
			parser.result = availability;
			parser.currentAvailability = availability;
			parseHtml(page, parser);
			takeParsedError(availability);
		} catch (IOException e) {
			setError(availability, "network error", e);
		} catch (SAXException e) {
			setError(availability, "parse error", e);
		}
		availability.date = new Date();
		reply(110, availability);
	}

	/** Task 64: the e-ticket page of a PNR saved to its file. */
	private void fetchEticket(PNRDetails pnr) {
	}

	/** Task 128: the trains between two stations. */
	private void fetchTrainsBetween(TrainList list) {
	}

	/** Task 256: the fare of a journey. */
	private void fetchFare(FareDetails fare) {
		fare.details = TrainQueryType.TRAIN_FARE;
		try {
			String page = httpGet("/fare?train=" + encode(fare.journeyClass.number) + "&from=" + encode(fare.source) + "&to="
					+ encode(fare.destination) + "&class=" + encode(PnrHelper.CLASS_CODES_NO_ALL[fare.classIndex]) + "&age="
					+ encode(PnrHelper.ageCodes[fare.ageIndex]) + "&date="
					+ encode(new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH).format(fare.date2)), null);
			TrainDataParser parser = new TrainDataParser();
			parser.result = fare;
			parser.currentFare = fare;
			parseHtml(page, parser);
			takeParsedError(fare);
		} catch (IOException e) {
			setError(fare, "network error", e);
		} catch (SAXException e) {
			setError(fare, "parse error", e);
		}
		fare.date = new Date();
		reply(113, fare);
	}

	/** Task 512: the cancelled trains. */
	private void fetchCancelledTrains() {
	}

	/** Task 1024: a train's route stations with their positions and where it is now. */
	private void fetchTrainPosition(TrainInfo train) {
	}

	/** Task 2048: every running train's position. */
	private void fetchAllPositions() {
	}

	/** Tasks 8192 and 16384: a new captcha image, or the typed text checked. */
	private void fetchCaptcha(RequestContext context) {
		// the same context comes back for every try: only this answer counts
		context.error = null;
		context.errorMsg = null;
		context.errorDetails = null;
		context.captchaRequired = false;
		try {
			JSONObject answer;
			if (task == 8192) {
				answer = new JSONObject(httpGet("/stationboard/captcha", context.cookieHeader()));
			} else {
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new org.apache.http.message.BasicNameValuePair("text", context.captchaText));
				answer = new JSONObject(httpPost("/stationboard/verify", form, context.captchaCookieHeader()));
			}
			if (answer.getBoolean("verified")) {
				// accepted: the answer's cookies are the session
				context.captchaRequired = true;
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

	/** Times in the station board's answer. */
	private static final ThreadLocal<java.text.SimpleDateFormat> BOARD_TIME = new ThreadLocal<java.text.SimpleDateFormat>() {
		@Override
		protected java.text.SimpleDateFormat initialValue() {
			return new java.text.SimpleDateFormat("HH:mm, dd MMM yyyy", java.util.Locale.ENGLISH);
		}
	};

	/** A board time, or null for "Source" and "Destination". */
	private static Date boardTime(String text) throws java.text.ParseException {
		return text.indexOf(':') != 2 ? null : BOARD_TIME.get().parse(text);
	}

	/**
	 * A train of the station board: halt 0 is its timetable at the station (the simple row), halt
	 * 1 the same stop with the expected times and how late it runs (the detailed row and the
	 * order of the trains).
	 */
	static TrainInfo readBoardTrain(JSONObject t, String code, String name) throws JSONException, java.text.ParseException {
		TrainInfo train = new TrainInfo();
		train.details = TrainQueryType.TRAIN_RUNNING_STATUS;
		train.number = t.getString("number");
		train.name = t.getString("name");
		train.extendedName = train.name + " (" + t.getString("from") + " - " + t.getString("to") + ")";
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
		live.isArrivalEstimated = live.estimatedArrivalTime != null;
		live.isDepartureEstimated = live.estimatedDepartureTime != null;
		int late = t.getInt("late_by");
		live.arrivalLateBy = late == 0 ? "On time" : String.format(java.util.Locale.ENGLISH, "%02d:%02d", late / 60, late % 60);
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
