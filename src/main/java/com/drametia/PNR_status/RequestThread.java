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

	/**
	 * Tasks 4 and 8: the schedule or the running status of a train, saved. A train.number that is
	 * not a train number is a name, searched for on the schedule page first: when it matches
	 * several trains the reply keeps details TRAIN_NAME_SEARCH and lists them in timestamps.
	 */
	private void fetchTrain(TrainInfo train) {
		train.task = task;
		if (!PnrHelper.isTrainNumber(train.number)) {
			train.details = TrainQueryType.TRAIN_NAME_SEARCH;
			fetchSchedule(train);
			if (train.error != null || train.inputTrainName != null) {
				reply(task, train);
				return;
			}
			// The name matched one train, and the page was its schedule.
			train.details = TrainQueryType.TRAIN_SCHEDULE;
		} else if (task == 4) {
			train.details = TrainQueryType.TRAIN_SCHEDULE;
			fetchSchedule(train);
		}
		if (task == 8) {
			train.halts.clear();
			train.details = TrainQueryType.TRAIN_RUNNING_STATUS;
			fetchRunningStatus(train);
		}
		train.saveToDb(activity);
		reply(task, train);
	}

	/**
	 * The running-status service's answer for the run of train.number that leaves its source on
	 * train.scheduleDate, read into the halts; then the delays. Error fields set on failure.
	 */
	private void fetchRunningStatus(TrainInfo train) {
		try {
			String date = new java.text.SimpleDateFormat("dd-MM-yyyy", java.util.Locale.ENGLISH).format(train.scheduleDate);
			JSONObject answer = new JSONObject(httpGet("/running_status?train=" + encode(train.number) + "&date=" + date, null));
			if (answer.has("error")) {
				train.error = "irail error in error details";
				train.errorMsg = train.error;
				train.errorDetails = answer.getString("error");
			} else {
				train.name = answer.getString("name");
				train.runningStatusLastUpdate = answer.optString("last_update", null);
				org.json.JSONArray halts = answer.getJSONArray("halts");
				for (int i = 0; i < halts.length(); i++) {
					JSONObject h = halts.getJSONObject(i);
					TrainHalt halt = new TrainHalt();
					halt.train = train;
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
	}

	/** Task 32: seat availability. */
	private void fetchAvailability(Availability availability) {
	}

	/** Task 64: the e-ticket page of a PNR saved to its file. */
	private void fetchEticket(PNRDetails pnr) {
	}

	/** Task 128: the trains between two stations. */
	private void fetchTrainsBetween(TrainList list) {
		list.details = TrainQueryType.TRAINS_BETWEEN_STATIONS;
		try {
			String page = httpGet("/trains_between?from=" + encode(list.fromInputCode) + "&to=" + encode(list.toInputCode), null);
			TrainDataParser parser = new TrainDataParser();
			parser.result = list;
			parser.currentSchedule = list;
			parseHtml(page, parser);
			takeParsedError(list);
		} catch (IOException e) {
			setError(list, "network error", e);
		} catch (SAXException e) {
			setError(list, "parse error", e);
		}
		list.date = new Date();
		reply(128, list);
	}

	/** Task 256: the fare of a journey. */
	private void fetchFare(FareDetails fare) {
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
