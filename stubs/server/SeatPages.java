// Part of the stub server (see StubServer.java): the enquiry site's seat availability and fare
// pages, laid out where TrainDataParser reads them. Availability (/availability): table 24 row 3
// the train, stations and quota; table 25 row 4 the class header, then one row a date with the
// seats left (the train's seats of the class less the passengers booked on that run). Fare
// (/fare): table 24 row 7 the journey, table 25 row 3 the train type and distance, table 26 the
// class (row 3) and one charge a row, from the class rate, the train type and the age group.
// A train that does not run between the two stations, or has no such class, gets an error page.
package com.drametia.PNR_status;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class SeatPages implements StubServer.Part {
	static final String[][] QUOTAS = { { "GN", "General" }, { "CK", "Tatkal" }, { "LD", "Ladies" },
			{ "SS", "Lower Berth/Sr. Citizen" } };

	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (!request.path.equals("/availability") && !request.path.equals("/fare"))
			return null;
		String number = request.param("train"), from = request.param("from"), to = request.param("to"),
				travelClass = request.param("class");
		JSONObject train = stub.train(number);
		int a = train == null ? -1 : StubServer.stopIndex(train, from), b = train == null ? -1 : StubServer.stopIndex(train, to);
		if (a < 0 || b <= a)
			return StubServer.Reply.html(SchedulePages.errorPage("Train " + number + " does not run between " + from + " and " + to + "."));
		if (!train.getJSONObject("seats").has(travelClass))
			return StubServer.Reply.html(SchedulePages.errorPage("Class " + travelClass + " does not exist in train " + number + "."));
		Date date = StubServer.DASH_DATE.parse(request.param("date"));
		if (request.path.equals("/fare"))
			return StubServer.Reply.html(farePage(stub, train, a, b, travelClass, request.param("age"), date));
		return StubServer.Reply.html(availabilityPage(stub, train, a, b, travelClass, request.param("quota"), date, request.time));
	}

	/** Table 24 row 3 cells 1 to 6 and table 25 from row 5: one row a running date, up to six. */
	static String availabilityPage(StubServer stub, JSONObject train, int a, int b, String travelClass, String quota, Date date,
			Date now) throws Exception {
		JSONArray route = train.getJSONArray("route");
		String quotaName = quota;
		for (String[] q : QUOTAS)
			if (q[0].equals(quota))
				quotaName = q[1];
		StringBuilder page = new StringBuilder("<html><body>\n").append(StubServer.emptyTables(23));
		page.append("<table><tr><td>Seat availability</td></tr>")
				.append("<tr><td>Train No.</td><td>Train Name</td><td>Date</td><td>From</td><td>To</td><td>Quota</td></tr><tr><td>")
				.append(train.getString("number")).append("</td><td>").append(StubServer.escape(train.getString("name")))
				.append("</td><td>").append(StubServer.DASH_DATE.format(date)).append("</td><td>")
				.append(StubServer.escape(stub.stationName(route.getJSONArray(a).getString(0)))).append("</td><td>")
				.append(StubServer.escape(stub.stationName(route.getJSONArray(b).getString(0)))).append("</td><td>")
				.append(StubServer.escape(quotaName)).append("</td></tr></table>\n");
		page.append("<table><tr><td>Availability</td></tr><tr><td>Class ").append(travelClass).append("</td></tr><tr><td>Quota ")
				.append(quota).append("</td></tr><tr><th>S.No.</th><th>Date</th><th>Class - ").append(travelClass).append("</th></tr>");
		// The date is the day at station A; its run leaves the source (day - 1) days earlier.
		int dayAtA = route.getJSONArray(a).getInt(3);
		int offset = (int) Math.round((date.getTime() - StubServer.day(now, 0).getTime()) / 86400000.0);
		int rows = 0;
		for (int i = 0; i < 14 && rows < 6; i++) {
			int startOffset = offset + i - (dayAtA - 1);
			Date startDay = StubServer.day(now, startOffset);
			if (!StubServer.runsOn(train, startDay))
				continue;
			String status;
			if (offset + i < 0) {
				status = "TRAIN DEPARTED";
			} else {
				int left = train.getJSONObject("seats").getInt(travelClass) - booked(stub, train.getString("number"), travelClass, startOffset);
				status = left > 0 ? "AVAILABLE " + left : "WL " + (1 - left);
			}
			page.append("<tr><td>").append(++rows).append("</td><td>").append(StubServer.DASH_DATE.format(StubServer.day(now, offset + i)))
					.append("</td><td>").append(status).append("</td></tr>");
		}
		return page.append("</table>\n</body></html>").toString();
	}

	/** The passengers booked in the class on the run that leaves its source startOffset days from today, less the cancelled. */
	static int booked(StubServer stub, String number, String travelClass, int startOffset) throws Exception {
		JSONArray bookings = stub.data.getJSONArray("bookings");
		int count = 0;
		for (int i = 0; i < bookings.length(); i++) {
			JSONObject booking = bookings.getJSONObject(i);
			if (!booking.getString("train").equals(number) || !booking.getString("class").equals(travelClass)
					|| booking.getInt("start_offset") != startOffset)
				continue;
			JSONArray passengers = booking.getJSONArray("passengers");
			for (int j = 0; j < passengers.length(); j++)
				if (!passengers.getJSONArray(j).getString(1).equals("CAN"))
					count++;
		}
		return count;
	}

	/**
	 * Base fare: distance times the class rate; concession: the age group's share of the base fare;
	 * total: base, reservation, superfast and catering charges; net: total less concession.
	 */
	static String farePage(StubServer stub, JSONObject train, int a, int b, String travelClass, String age, Date date) throws Exception {
		JSONArray route = train.getJSONArray("route");
		String type = train.getString("type");
		JSONObject rates = stub.data.getJSONObject("classes").getJSONObject(travelClass);
		int distance = route.getJSONArray(b).getInt(4) - route.getJSONArray(a).getInt(4);
		int base = (int) Math.round(distance * rates.getDouble("rate"));
		int reservation = rates.getInt("reservation");
		int superfast = stub.data.getJSONObject("superfast_charge").optInt(type, 0);
		int catering = stub.data.getJSONObject("catering_charge").optInt(type, 0);
		int concession = (int) Math.round(base * stub.data.getJSONObject("concessions").getInt(age) / 100.0);
		int total = base + reservation + superfast + catering;
		StringBuilder page = new StringBuilder("<html><body>\n").append(StubServer.emptyTables(23));
		page.append("<table><tr><td>Fare enquiry</td></tr><tr><td>Amounts in rupees</td></tr><tr><td></td></tr><tr><td></td></tr>")
				.append("<tr><td></td></tr><tr><td>Train No.</td><td>Train Name</td><td>Date</td><td>From</td><td>To</td>")
				.append("<td>Concession</td></tr><tr><td>").append(train.getString("number")).append("</td><td>")
				.append(StubServer.escape(train.getString("name"))).append("</td><td>").append(StubServer.DASH_DATE.format(date))
				.append("</td><td>").append(StubServer.escape(stub.stationName(route.getJSONArray(a).getString(0)))).append("</td><td>")
				.append(StubServer.escape(stub.stationName(route.getJSONArray(b).getString(0)))).append("</td><td>").append(age)
				.append("</td></tr></table>\n");
		page.append("<table><tr><td>Journey</td></tr><tr><td>Train type</td><td>Distance (km)</td></tr><tr><td>").append(type)
				.append("</td><td>").append(distance).append("</td></tr></table>\n");
		page.append("<table><tr><td>Fare</td></tr><tr><td>Item</td><td>Rs.</td></tr><tr><td>Charge</td><td>Rs.</td><td>Class -- ")
				.append(travelClass).append("</td></tr>");
		String[] labels = { "Base Fare", "Reservation Charges", "Superfast Charges", "Other Charges", "Catering Charges",
				"Total Amount", "Concession Amount", "Net Amount" };
		int[] amounts = { base, reservation, superfast, 0, catering, total, concession, total - concession };
		for (int i = 0; i < labels.length; i++)
			page.append("<tr><td>").append(labels[i]).append("</td><td>").append(amounts[i]).append("</td></tr>");
		return page.append("</table>\n</body></html>").toString();
	}
}
