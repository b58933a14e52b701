// Part of the stub server (see StubServer.java): the running-status service's station board and its captcha.
// Stands in for the service's trains-at-a-station answer (JSON: the trains due at the station in
// the next 8 hours from the minute of the request, from the trains' routes, run days and today's
// delays), which it gives only to a session opened by a solved captcha (a random text drawn into
// a PNG, sent as base-64 text).
package com.drametia.PNR_status;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class StationBoardPart implements StubServer.Part {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The captchas and sessions each running stub has issued. */
	private static final Map<StubServer, Sessions> SESSIONS = new WeakHashMap<StubServer, Sessions>();

	private static class Sessions {
		/** captcha id -> its text, until it is sent back */
		final Map<String, String> captchas = new HashMap<String, String>();
		/** session cookie -> the captcha id that opened it */
		final Map<String, String> sessions = new HashMap<String, String>();
		String lastText;
	}

	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (request.path.equals("/stationboard"))
			return board(stub, request);
		if (request.path.equals("/stationboard/captcha"))
			return StubServer.Reply.json(newCaptcha(stub).put("verified", false));
		if (request.path.equals("/stationboard/verify"))
			return verify(stub, request);
		return null;
	}

	/** For tests only: the text of the captcha this stub issued last. */
	public static String issuedCaptchaText(StubServer stub) {
		synchronized (SESSIONS) {
			return sessions(stub).lastText;
		}
	}

	private static Sessions sessions(StubServer stub) {
		Sessions s = SESSIONS.get(stub);
		if (s == null)
			SESSIONS.put(stub, s = new Sessions());
		return s;
	}

	private static String randomText(int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++)
			text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		return text.toString();
	}

	/** A new captcha: its id and its image as base-64 PNG. */
	private static JSONObject newCaptcha(StubServer stub) throws Exception {
		String id = randomText(16);
		String text = randomText(5);
		synchronized (SESSIONS) {
			Sessions s = sessions(stub);
			s.captchas.put(id, text);
			s.lastText = text;
		}
		return new JSONObject().put("captcha_id", id).put("image", java.util.Base64.getEncoder().encodeToString(draw(text)));
	}

	private static byte[] draw(String text) throws Exception {
		BufferedImage image = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 180, 60);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(150 + RANDOM.nextInt(80), 150 + RANDOM.nextInt(80), 150 + RANDOM.nextInt(80)));
			g.drawLine(RANDOM.nextInt(180), RANDOM.nextInt(60), RANDOM.nextInt(180), RANDOM.nextInt(60));
		}
		g.setFont(new Font("DejaVu Sans", Font.BOLD, 32));
		for (int i = 0; i < text.length(); i++) {
			g.setColor(new Color(RANDOM.nextInt(100), RANDOM.nextInt(100), RANDOM.nextInt(100)));
			g.drawString(text.substring(i, i + 1), 12 + i * 32, 40 + RANDOM.nextInt(10));
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * The text sent back for the captcha named by the captchaId cookie: a session cookie when it
	 * matches, a new captcha otherwise. Each captcha is checked once.
	 */
	private static StubServer.Reply verify(StubServer stub, StubServer.Request request) throws Exception {
		String id = request.cookies.get("captchaId");
		String text = request.param("text");
		String expected;
		synchronized (SESSIONS) {
			expected = id == null ? null : sessions(stub).captchas.remove(id);
		}
		if (expected != null && text != null && expected.equalsIgnoreCase(text.trim())) {
			String session = randomText(24);
			synchronized (SESSIONS) {
				sessions(stub).sessions.put(session, id);
			}
			return StubServer.Reply.json(new JSONObject().put("verified", true)).cookie("NTESSESSION=" + session);
		}
		return StubServer.Reply.json(newCaptcha(stub).put("verified", false));
	}

	/** The trains due at ?station= from the minute of the request to 8 hours later. */
	private static StubServer.Reply board(StubServer stub, StubServer.Request request) throws Exception {
		String session = request.cookies.get("NTESSESSION");
		String openedBy;
		synchronized (SESSIONS) {
			openedBy = session == null ? null : sessions(stub).sessions.get(session);
		}
		if (openedBy == null || !openedBy.equals(request.cookies.get("captchaId")))
			return StubServer.Reply.json(new JSONObject().put("error", "no session"));
		String code = request.param("station") == null ? "" : request.param("station").toUpperCase(Locale.ENGLISH);
		if (stub.station(code) == null)
			return StubServer.Reply.json(new JSONObject().put("error", "No station with code " + code));

		SimpleDateFormat format = new SimpleDateFormat("HH:mm, dd MMM yyyy", Locale.ENGLISH);
		long from = request.time.getTime() / 60000L * 60000L;
		long to = from + 8 * 3600000L;
		JSONArray trains = new JSONArray();
		JSONArray all = stub.data.getJSONArray("trains");
		for (int i = 0; i < all.length(); i++) {
			JSONObject train = all.getJSONObject(i);
			int index = StubServer.stopIndex(train, code);
			if (index < 0)
				continue;
			JSONArray route = train.getJSONArray("route");
			JSONArray stop = route.getJSONArray(index);
			String arrival = stop.getString(1), departure = stop.getString(2);
			long late = StubServer.delay(train);
			// runs that left their source up to 3 days before the request, or leave the next day
			for (int offset = -3; offset <= 1; offset++) {
				Date start = StubServer.day(request.time, offset);
				if (!StubServer.runsOn(train, start))
					continue;
				Date arr = StubServer.minutes(arrival) < 0 ? null : StubServer.at(start, stop.getInt(3), arrival);
				Date dep = StubServer.minutes(departure) < 0 ? null : StubServer.at(start, stop.getInt(3), departure);
				if (arr != null && dep != null && dep.before(arr))
					dep = new Date(dep.getTime() + 86400000L);
				long due = (arr != null ? arr : dep).getTime() + late;
				if (due < from || due > to)
					continue;
				JSONObject t = new JSONObject();
				t.put("number", train.getString("number"));
				t.put("name", train.getString("name"));
				t.put("from", route.getJSONArray(0).getString(0));
				t.put("to", route.getJSONArray(route.length() - 1).getString(0));
				t.put("arrival", arrival);
				t.put("departure", departure);
				t.put("day", stop.getInt(3));
				t.put("km", stop.getInt(4));
				t.put("sch_arr", arr == null ? "Source" : format.format(arr));
				t.put("sch_dep", dep == null ? "Destination" : format.format(dep));
				t.put("exp_arr", arr == null ? "Source" : format.format(new Date(arr.getTime() + late)));
				t.put("exp_dep", dep == null ? "Destination" : format.format(new Date(dep.getTime() + late)));
				t.put("late_by", train.optInt("delay", 0));
				trains.put(t);
			}
		}
		return StubServer.Reply.json(new JSONObject().put("station", code).put("name", stub.stationName(code))
				.put("as_at", format.format(new Date(from))).put("trains", trains));
	}
}
