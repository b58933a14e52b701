// Part of the stub server (see StubServer.java): the enquiry site's train schedule page, laid
// out where TrainDataParser reads it (table 24 row 2: number, name, run days; table 25 from row 4:
// one stop a row).
package com.drametia.PNR_status;

import org.json.JSONArray;
import org.json.JSONObject;

class SchedulePages implements StubServer.Part {
	static final String[] DAYS = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (request.path.equals("/schedule")) {
			JSONObject train = stub.train(request.param("train"));
			if (train == null)
				return StubServer.Reply.html(errorPage("Train number " + request.param("train") + " is not valid."));
			return StubServer.Reply.html(schedulePage(stub, train, request));
		}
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
}
