// Part of the stub server (see StubServer.java): the enquiry site's train schedule page, laid
// out where TrainDataParser reads it (table 24 row 2: number, name, run days; table 25 from row 4:
// one stop a row); its train name search (table 24 row 5 cell 3: the name asked; table 26 from
// row 4: one matching train a row); and its trains-between-stations page (table 25 row 4: the two
// stations; table 26 row 2 cell 2: the error text; table 27 from row 4: one train a row).
package com.drametia.PNR_status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class SchedulePages implements StubServer.Part {
	static final String[] DAYS = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (request.path.equals("/schedule")) {
			String asked = request.param("train") == null ? "" : request.param("train").trim();
			JSONObject train = stub.train(asked);
			// Text that is not a number is searched for in the trains' names.
			if (train == null && !asked.matches("\\d*")) {
				List<JSONObject> matches = trainsNamed(stub, asked);
				if (matches.isEmpty())
					return StubServer.Reply.html(errorPage("No train name matches " + asked + "."));
				if (matches.size() > 1)
					return StubServer.Reply.html(nameSearchPage(stub, asked, matches));
				train = matches.get(0);
			}
			if (train == null)
				return StubServer.Reply.html(errorPage("Train number " + request.param("train") + " is not valid."));
			return StubServer.Reply.html(schedulePage(stub, train, request));
		}
		if (request.path.equals("/trains_between"))
			return StubServer.Reply.html(trainsBetweenPage(stub, request.param("from"), request.param("to"), request));
		return null;
	}

	/** A page whose error text stands where the parsers read errors (table 24, row 1, cell 1, in h3). */
	static String errorPage(String message) {
		return "<html><body>" + StubServer.emptyTables(23) + "<table><tr><td><h3>" + StubServer.escape(message)
				+ "</h3></td></tr></table></body></html>";
	}

	static String schedulePage(StubServer stub, JSONObject train, StubServer.Request request) throws Exception {
		StringBuilder page = new StringBuilder("<html><body>\n");
		page.append(StubServer.emptyTables(23));
		page.append("<table>\n<tr><td>Train No.</td><td>Train Name</td><td>Source</td><td>Runs on</td></tr>\n<tr><td>")
				.append(train.getString("number")).append("</td><td>").append(StubServer.escape(train.getString("name")))
				.append("</td><td>").append(train.getJSONArray("route").getJSONArray(0).getString(0)).append("</td>");
		for (String day : DAYS)
			page.append("<td>").append(train.getString("days").contains(day) ? day : "-").append("</td>");
		page.append("</tr>\n</table>\n<table>\n<tr><th>Schedule</th></tr>\n<tr><th>Stops</th></tr>\n")
				.append("<tr><th>SNo</th><th>Code</th><th>Station</th><th>Route</th><th>Arr</th><th>Dep</th>")
				.append("<th>Halt</th><th>Km</th><th>Day</th><th>Remarks</th></tr>\n");
		JSONArray route = train.getJSONArray("route");
		for (int i = 0; i < route.length(); i++) {
			JSONArray stop = route.getJSONArray(i);
			int arrival = StubServer.minutes(stop.getString(1)), departure = StubServer.minutes(stop.getString(2));
			String halt = arrival < 0 || departure < 0 ? "-" : ((departure - arrival + 1440) % 1440) + " min";
			page.append("<tr><td>").append(i + 1).append("</td><td>").append(stop.getString(0)).append("</td><td>")
					.append(StubServer.escape(stub.stationName(stop.getString(0)))).append("</td><td>1</td><td>")
					.append(stop.getString(1)).append("</td><td>").append(stop.getString(2)).append("</td><td>").append(halt)
					.append("</td><td>").append(stop.getInt(4)).append("</td><td>").append(stop.getInt(3))
					.append("</td><td>-</td></tr>\n");
		}
		page.append("</table>\n<p>Dated: ").append(StubServer.DASH_DATE.format(request.time)).append("</p>\n</body></html>");
		return page.toString();
	}

	/** The trains whose name holds the text, in any case. */
	static List<JSONObject> trainsNamed(StubServer stub, String text) throws Exception {
		List<JSONObject> matches = new ArrayList<JSONObject>();
		JSONArray trains = stub.data.getJSONArray("trains");
		for (int i = 0; i < trains.length(); i++)
			if (text.length() > 0 && trains.getJSONObject(i).getString("name").toLowerCase(Locale.ENGLISH)
					.contains(text.toLowerCase(Locale.ENGLISH)))
				matches.add(trains.getJSONObject(i));
		return matches;
	}

	static String nameSearchPage(StubServer stub, String asked, List<JSONObject> matches) throws Exception {
		StringBuilder page = new StringBuilder("<html><body>\n");
		page.append(StubServer.emptyTables(23));
		page.append("<table>\n<tr><td>Train name search</td></tr>\n<tr><td></td></tr>\n<tr><td></td></tr>\n<tr><td></td></tr>\n")
				.append("<tr><td>Train name</td><td>:</td><td>").append(StubServer.escape(asked)).append("</td></tr>\n</table>\n")
				.append("<table></table>\n<table>\n<tr><th>Trains</th></tr>\n<tr><th>Matching trains</th></tr>\n")
				.append("<tr><th>No.</th><th>Name</th><th>From</th><th>Dep</th><th>To</th><th>Arr</th></tr>\n");
		for (JSONObject train : matches) {
			JSONArray route = train.getJSONArray("route");
			JSONArray first = route.getJSONArray(0), last = route.getJSONArray(route.length() - 1);
			page.append("<tr><td>").append(train.getString("number")).append("</td><td>")
					.append(StubServer.escape(train.getString("name"))).append("</td><td>").append(StubServer.escape(stub.stationName(first.getString(0))))
					.append("</td><td>").append(first.getString(2)).append("</td><td>").append(StubServer.escape(stub.stationName(last.getString(0))))
					.append("</td><td>").append(last.getString(1)).append("</td></tr>\n");
		}
		page.append("</table>\n</body></html>");
		return page.toString();
	}

	/**
	 * Every train that calls at from and later at to, in the order of its departure from from; the
	 * error text when there is none or a station is not known.
	 */
	static String trainsBetweenPage(StubServer stub, String from, String to, StubServer.Request request) throws Exception {
		from = from == null ? "" : from.trim().toUpperCase(Locale.ENGLISH);
		to = to == null ? "" : to.trim().toUpperCase(Locale.ENGLISH);
		StringBuilder page = new StringBuilder("<html><body>\n");
		page.append(StubServer.emptyTables(24));
		page.append("<table>\n<tr><td>Trains between stations</td></tr>\n<tr><td></td></tr>\n<tr><td>From</td><td>To</td></tr>\n<tr><td>")
				.append(StubServer.escape(stub.stationName(from))).append(" - [").append(from).append("]</td><td>")
				.append(StubServer.escape(stub.stationName(to))).append(" - [").append(to).append("]</td></tr>\n</table>\n");
		String error = null;
		List<Object[]> runs = new ArrayList<Object[]>();
		if (stub.station(from) == null)
			error = "Station code " + from + " is not valid.";
		else if (stub.station(to) == null)
			error = "Station code " + to + " is not valid.";
		else {
			JSONArray trains = stub.data.getJSONArray("trains");
			for (int i = 0; i < trains.length(); i++) {
				JSONObject train = trains.getJSONObject(i);
				int a = StubServer.stopIndex(train, from), b = StubServer.stopIndex(train, to);
				if (a >= 0 && b > a)
					runs.add(new Object[] { train, a, b });
			}
			if (runs.isEmpty())
				error = "No direct trains between " + stub.stationName(from) + " (" + from + ") and " + stub.stationName(to) + " (" + to
						+ ").";
		}
		if (error != null) {
			page.append("<table><tr><td></td></tr><tr><td>Error</td><td>").append(StubServer.escape(error))
					.append("</td></tr></table>\n</body></html>");
			return page.toString();
		}
		Collections.sort(runs, (x, y) -> departure(x) - departure(y));
		page.append("<table></table>\n<table>\n<tr><th>Trains</th></tr>\n<tr><th>").append(runs.size()).append(" trains</th></tr>\n")
				.append("<tr><th>No.</th><th>Name</th><th>From</th><th>Dep</th><th>To</th><th>Arr</th><th>Travel time</th>");
		for (String day : DAYS)
			page.append("<th>").append(day).append("</th>");
		page.append("<th>Classes</th></tr>\n");
		for (Object[] run : runs) {
			JSONObject train = (JSONObject) run[0];
			JSONArray a = train.getJSONArray("route").getJSONArray((Integer) run[1]);
			JSONArray b = train.getJSONArray("route").getJSONArray((Integer) run[2]);
			int travel = (b.getInt(3) - a.getInt(3)) * 1440 + StubServer.minutes(b.getString(1)) - departure(run);
			page.append("<tr><td>").append(train.getString("number")).append("</td><td>").append(StubServer.escape(train.getString("name")))
					.append("</td><td title=\"Station Code ").append(from).append("\">").append(StubServer.escape(stub.stationName(from)))
					.append("</td><td>").append(a.getString(2)).append("</td><td title=\"Station Code ").append(to).append("\">")
					.append(StubServer.escape(stub.stationName(to))).append("</td><td>").append(b.getString(1)).append("</td><td>")
					.append(String.format(Locale.ENGLISH, "%02d:%02d", travel / 60, travel % 60)).append("</td>");
			for (String day : DAYS)
				page.append("<td>").append(train.getString("days").contains(day) ? "Y" : "N").append("</td>");
			JSONArray classes = train.getJSONObject("seats").names();
			for (int i = 0; classes != null && i < classes.length(); i++)
				page.append("<td><input type=\"checkbox\" value=\"").append(classes.getString(i)).append("\"></td>");
			page.append("</tr>\n");
		}
		page.append("</table>\n<p>Dated: ").append(StubServer.DASH_DATE.format(request.time)).append("</p>\n</body></html>");
		return page.toString();
	}

	/** Minutes after midnight of the train's departure from the first station of the run. */
	private static int departure(Object[] run) {
		try {
			JSONArray stop = ((JSONObject) run[0]).getJSONArray("route").getJSONArray((Integer) run[1]);
			return StubServer.minutes(stop.getString(2));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
