// Part of the stub server (see StubServer.java): the running-status service's answer for one
// train's run (JSON), computed from the train's schedule, today's delay in the data and the time
// of the request. /running_status?train=N&date=dd-MM-yyyy (the day the run leaves its source; the
// day of the request when not given) gives the train's number and name, the time of the answer
// and one halt a stop: code, name, day, km, scheduled arrival and departure ("HH:mm, dd MMM yyyy",
// or "Source" / "Destination") and the actual or expected ones ("HH:mm, dd/MM/yyyy", expected
// ones followed by ETA or ETD). Every stop of the run is late by the day's delay; a time still
// after the time of the request is expected, an earlier one actual. No session is asked for.
package com.drametia.PNR_status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class RunningStatusPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (!request.path.equals("/running_status"))
			return null;
		JSONObject train = stub.train(request.param("train"));
		if (train == null)
			return StubServer.Reply.json(new JSONObject().put("error", "Train number " + request.param("train") + " is not valid."));
		String date = request.param("date");
		Date startDay = date == null ? StubServer.day(request.time, 0) : StubServer.DASH_DATE.parse(date);
		if (!StubServer.runsOn(train, startDay))
			return StubServer.Reply.json(new JSONObject().put("error",
					"Train " + train.getString("number") + " does not start from its source on " + StubServer.DASH_DATE.format(startDay) + "."));
		SimpleDateFormat scheduled = new SimpleDateFormat("HH:mm, dd MMM yyyy", Locale.ENGLISH);
		long delay = StubServer.delay(train);
		JSONArray route = train.getJSONArray("route");
		JSONArray halts = new JSONArray();
		for (int i = 0; i < route.length(); i++) {
			JSONArray stop = route.getJSONArray(i);
			String arrival = stop.getString(1), departure = stop.getString(2);
			int day = stop.getInt(3);
			JSONObject halt = new JSONObject().put("code", stop.getString(0)).put("name", stub.stationName(stop.getString(0)))
					.put("day", day).put("km", stop.getInt(4));
			if (StubServer.minutes(arrival) < 0) {
				halt.put("arrival", arrival).put("estimated_arrival", arrival);
			} else {
				Date time = StubServer.at(startDay, day, arrival);
				halt.put("arrival", scheduled.format(time)).put("estimated_arrival", actualOrExpected(time, delay, request.time, "ETA"));
			}
			if (StubServer.minutes(departure) < 0) {
				halt.put("departure", departure).put("estimated_departure", departure);
			} else {
				// A departure before the arrival's time of day is on the next day.
				int departureDay = StubServer.minutes(arrival) > StubServer.minutes(departure) ? day + 1 : day;
				Date time = StubServer.at(startDay, departureDay, departure);
				halt.put("departure", scheduled.format(time)).put("estimated_departure", actualOrExpected(time, delay, request.time, "ETD"));
			}
			halts.put(halt);
		}
		return StubServer.Reply.json(new JSONObject().put("train", train.getString("number")).put("name", train.getString("name"))
				.put("date", StubServer.DASH_DATE.format(startDay)).put("last_update", scheduled.format(request.time)).put("halts", halts));
	}

	/** The scheduled time moved by the delay; marked as expected while it is after now. */
	static String actualOrExpected(Date time, long delay, Date now, String marker) {
		Date moved = new Date(time.getTime() + delay);
		String text = new SimpleDateFormat("HH:mm, dd/MM/yyyy", Locale.ENGLISH).format(moved);
		return moved.after(now) ? text + " " + marker : text;
	}
}
