// Part of the stub server (see StubServer.java): the running-status service's train positions.
// GET /ntes/position?train=N answers JSON for one train: number, name, and its latest run that has
// left its source by the time of the request: start_date (dd-MM-yyyy) and the route (code,
// arrival, departure, day, distance, and the expected_arrival and expected_departure of that run
// with today's delay, "HH:mm, dd MMM yyyy"); while the run is on its way, last_stop is the index
// of the stop it is at or last left, and next_stop the index of the stop it is heading for when
// it is between two. An unknown train gets {"error": ...}.
// GET /ntes/positions answers {"trains": [...]}: the same for every train on its way.
package com.drametia.PNR_status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PositionsPart implements StubServer.Part {
	private static final SimpleDateFormat EXPECTED = new SimpleDateFormat("HH:mm, dd MMM yyyy", Locale.ENGLISH);

	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (request.path.equals("/ntes/position")) {
			JSONObject train = stub.train(String.valueOf(request.param("train")));
			if (train == null)
				return StubServer.Reply.json(new JSONObject().put("error", "No such train: " + request.param("train")));
			return StubServer.Reply.json(position(train, request.time));
		}
		if (request.path.equals("/ntes/positions")) {
			JSONArray trains = stub.data.getJSONArray("trains");
			JSONArray running = new JSONArray();
			for (int i = 0; i < trains.length(); i++) {
				JSONObject position = position(trains.getJSONObject(i), request.time);
				if (position.has("last_stop"))
					running.put(position);
			}
			return StubServer.Reply.json(new JSONObject().put("trains", running));
		}
		return null;
	}

	private static JSONObject position(JSONObject train, Date time) throws JSONException {
		JSONArray route = train.getJSONArray("route");
		long delay = StubServer.delay(train);
		// The latest run (over the past week) that has left its source by the time
		Date start = null;
		for (int k = 0; k < 8 && start == null; k++) {
			Date day = StubServer.day(time, -k);
			if (StubServer.runsOn(train, day) && expected(day, route.getJSONArray(0), 2, delay) <= time.getTime())
				start = day;
		}
		JSONObject answer = new JSONObject().put("number", train.getString("number")).put("name", train.getString("name"));
		JSONArray stops = new JSONArray();
		for (int i = 0; i < route.length(); i++) {
			JSONArray row = route.getJSONArray(i);
			JSONObject stop = new JSONObject().put("code", row.getString(0)).put("arrival", row.getString(1))
					.put("departure", row.getString(2)).put("day", row.getInt(3)).put("distance", row.getInt(4));
			if (start != null && i > 0)
				stop.put("expected_arrival", EXPECTED.format(new Date(expected(start, row, 1, delay))));
			if (start != null && i < route.length() - 1)
				stop.put("expected_departure", EXPECTED.format(new Date(expected(start, row, 2, delay))));
			stops.put(stop);
		}
		answer.put("route", stops);
		if (start == null)
			return answer;
		answer.put("start_date", StubServer.DASH_DATE.format(start));
		// At stop i until its departure, then between i and i + 1 until the arrival there; a run
		// that has reached its destination is no longer on its way.
		for (int i = 0; i < route.length() - 1; i++) {
			if (time.getTime() < expected(start, route.getJSONArray(i), 2, delay))
				return answer.put("last_stop", i);
			if (time.getTime() < expected(start, route.getJSONArray(i + 1), 1, delay))
				return answer.put("last_stop", i).put("next_stop", i + 1);
		}
		return answer;
	}

	/** The expected time of a route row's arrival (column 1) or departure (column 2) on a run. */
	private static long expected(Date start, JSONArray row, int column, long delay) throws JSONException {
		return StubServer.at(start, row.getInt(3), row.getString(column)).getTime() + delay;
	}
}
