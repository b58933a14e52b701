// Stand-in for the servers the app talks to (the railway enquiry site, its running-status
// service, IRCTC and the app maker's version service), none of which can be reached here.
// One small HTTP server on a loopback port: every answer is computed from the request, the
// day and time it arrives and the data file (data.json beside this file); nothing is canned.
// Run on its own: see README.md. Tests start it in their own JVM with start(0, file).
package com.drametia.PNR_status;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	/** The data every answer is computed from; tests may change it between requests. */
	public final JSONObject data;
	private final HttpServer server;
	/** When set, each row's first cell begins with blank text around an empty inner tag, as served pages often have. */
	public boolean spacedRows;

	/** One part of the stand-in: answers the paths it knows, null for any other. */
	interface Part {
		Reply answer(StubServer stub, Request request) throws Exception;
	}

	private static final Part[] PARTS = { new VersionPart(), new SchedulePages(), new PnrPages(), new IrctcPages(),
			new SeatPages(), new RunningStatusPart(), new StationBoardPart(), new CancellationsPart(), new PositionsPart() };

	/** What a part sees of a request. */
	static class Request {
		final String path;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> cookies = new HashMap<String, String>();
		final Date time = new Date();

		Request(String path) {
			this.path = path;
		}

		String param(String name) {
			return params.get(name);
		}
	}

	/** What a part answers. */
	static class Reply {
		final int status;
		final String contentType;
		final String body;
		final List<String> cookies = new ArrayList<String>();

		Reply(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply html(String body) {
			return new Reply(200, "text/html; charset=utf-8", body);
		}

		static Reply json(Object body) {
			return new Reply(200, "application/json", body.toString());
		}

		Reply cookie(String nameAndValue) {
			cookies.add(nameAndValue);
			return this;
		}
	}

	private StubServer(int port, JSONObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the port (0: a free one) with the data file's contents. */
	public static StubServer start(int port, File dataFile) throws IOException, JSONException {
		return new StubServer(port, new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The origin to give the app's "server" setting. */
	public String origin() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange.getRequestURI().getPath());
			readParams(exchange.getRequestURI().getRawQuery(), request.params);
			if ("POST".equals(exchange.getRequestMethod()))
				readParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);
			String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookieHeader != null)
				for (String pair : cookieHeader.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						request.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			reply = null;
			for (Part part : PARTS)
				if ((reply = part.answer(this, request)) != null)
					break;
			if (reply == null)
				reply = new Reply(404, "text/plain", "not found: " + request.path);
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", "stub error: " + e);
		}
		String text = spacedRows && reply.contentType.startsWith("text/html") ? reply.body.replace("<tr><td>", "<tr><td> <b></b> ") : reply.body;
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		for (String cookie : reply.cookies)
			exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(reply.status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void readParams(String text, Map<String, String> params) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	// Lookups in the data

	JSONObject train(String number) throws JSONException {
		return find(data.getJSONArray("trains"), "number", number);
	}

	JSONObject station(String code) throws JSONException {
		return find(data.getJSONArray("stations"), "code", code);
	}

	String stationName(String code) throws JSONException {
		JSONObject station = station(code);
		return station == null ? code : station.getString("name");
	}

	static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getJSONObject(i).optString(key).equals(value))
				return array.getJSONObject(i);
		return null;
	}

	/** The index of the station in the train's route, -1 when the train does not call there. */
	static int stopIndex(JSONObject train, String code) throws JSONException {
		JSONArray route = train.getJSONArray("route");
		for (int i = 0; i < route.length(); i++)
			if (route.getJSONArray(i).getString(0).equals(code))
				return i;
		return -1;
	}

	// Days and times

	static final SimpleDateFormat DASH_DATE = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

	/** Midnight of the given time's day, moved by offset days. */
	static Date day(Date time, int offset) {
		Calendar c = new GregorianCalendar();
		c.setTime(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, offset);
		return c.getTime();
	}

	/** Minutes after midnight of an "HH:mm" time; -1 for "Source" or "Destination". */
	static int minutes(String time) {
		if (time.indexOf(':') != 2)
			return -1;
		return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
	}

	/** The time of an "HH:mm" stop time on the given day of a run that leaves its source on startDay. */
	static Date at(Date startDay, int dayNumber, String time) {
		return new Date(startDay.getTime() + (dayNumber - 1) * 86400000L + minutes(time) * 60000L);
	}

	/** Today's delay of the train, in milliseconds. */
	static long delay(JSONObject train) {
		return train.optInt("delay", 0) * 60000L;
	}

	/** Whether the train leaves its source on the given day, by its run days. */
	static boolean runsOn(JSONObject train, Date day) throws JSONException {
		Calendar c = new GregorianCalendar();
		c.setTime(day);
		String name = new SimpleDateFormat("EEE", Locale.ENGLISH).format(c.getTime()).toUpperCase(Locale.ENGLISH);
		return train.getString("days").contains(name);
	}

	/** The first n tables of a page, empty, so that the next table opened is table n + 1. */
	static String emptyTables(int n) {
		StringBuilder tables = new StringBuilder();
		for (int i = 0; i < n; i++)
			tables.append("<table></table>\n");
		return tables.toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
		StubServer stub = start(port, file);
		System.out.println("Stub server on " + stub.origin() + " with " + file);
	}
}

/** The app maker's version service: the latest versionCode, its URL and the disabled-feature bits. */
class VersionPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws JSONException {
		if (!request.path.equals("/app/version"))
			return null;
		return StubServer.Reply.json(stub.data.getJSONObject("version"));
	}
}
