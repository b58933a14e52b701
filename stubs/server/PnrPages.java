// Part of the stub server (see StubServer.java): stands in for the enquiry site's PNR status page,
// computed from the bookings in data.json and laid out where PnrHtmlHandler reads it (table 23
// row 4: ticket text; table 24 row 3: train, date and stations; table 26: status time and one
// passenger a row; table 27: the chart). An unknown PNR gets an error page (table 24, row 1,
// cell 1, in h3).
package com.drametia.PNR_status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class PnrPages implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (!request.path.equals("/pnr"))
			return null;
		JSONObject booking = booking(stub, request.param("pnr"));
		if (booking == null)
			return StubServer.Reply.html(errorPage("FLUSHED PNR / PNR NOT YET GENERATED"));
		return StubServer.Reply.html(pnrPage(stub, booking, request.time));
	}

	static JSONObject booking(StubServer stub, String pnr) throws Exception {
		return StubServer.find(stub.data.getJSONArray("bookings"), "pnr", pnr == null ? "" : pnr);
	}

	/** The day the journey starts at the booking's first station. */
	static Date journeyDate(StubServer stub, JSONObject booking, Date requestTime) throws Exception {
		JSONObject train = stub.train(booking.getString("train"));
		int day = train.getJSONArray("route").getJSONArray(StubServer.stopIndex(train, booking.getString("from"))).getInt(3);
		return StubServer.day(requestTime, booking.getInt("start_offset") + day - 1);
	}

	/** Whether every passenger of the booking is cancelled. */
	static boolean cancelled(JSONObject booking) throws Exception {
		JSONArray passengers = booking.getJSONArray("passengers");
		for (int i = 0; i < passengers.length(); i++)
			if (!passengers.getJSONArray(i).getString(1).equals("CAN"))
				return false;
		return true;
	}

	static String errorPage(String message) {
		return "<html><body>" + StubServer.emptyTables(23) + "<table><tr><td><h3>" + StubServer.escape(message)
				+ "</h3></td></tr></table>\n<p>Please try again later.</p></body></html>";
	}

	static String pnrPage(StubServer stub, JSONObject booking, Date time) throws Exception {
		JSONObject train = stub.train(booking.getString("train"));
		StringBuilder page = new StringBuilder("<html><body>\n");
		page.append(StubServer.emptyTables(22));
		// Cells hold no whitespace around their text: the handler keeps the last text of a cell.
		page.append("<table>\n<tr><td>Passenger Current Status Enquiry</td></tr>\n<tr><td></td></tr>\n<tr><td></td></tr>\n<tr><td>PNR Number : ")
				.append(booking.getString("pnr")).append(booking.getString("ticket").equals("eticket") ? " (E - TICKET)" : "")
				.append("</td></tr>\n</table>\n");
		page.append("<table>\n<tr><th>Train Number</th><th>Train Name</th><th>Boarding Date</th><th>From</th><th>To</th>")
				.append("<th>Reserved Upto</th><th>Boarding Point</th><th>Class</th></tr>\n<tr></tr>\n<tr><td>*")
				.append(train.getString("number")).append("</td><td>").append(StubServer.escape(train.getString("name")))
				.append("</td><td>").append(StubServer.DASH_DATE.format(journeyDate(stub, booking, time))).append("</td><td>")
				.append(booking.getString("from")).append("</td><td>").append(booking.getString("to")).append("</td><td>")
				.append(booking.getString("upto")).append("</td><td>").append(booking.getString("boarding")).append("</td><td>")
				.append(booking.getString("class")).append("</td></tr>\n</table>\n<table></table>\n");
		page.append("<table>\n<tr><td>").append(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(time))
				.append("</td></tr>\n");
		JSONArray passengers = booking.getJSONArray("passengers");
		for (int i = 0; i < passengers.length(); i++)
			page.append("<tr><td>Passenger ").append(i + 1).append("</td><td>").append(passengers.getJSONArray(i).getString(0))
					.append("</td><td>").append(passengers.getJSONArray(i).getString(1)).append("</td></tr>\n");
		page.append("</table>\n<table>\n<tr><td>Charting Status</td></tr>\n<tr><td>Chart</td><td>")
				.append(booking.getBoolean("chart") ? "CHART PREPARED" : "CHART NOT PREPARED").append("</td></tr>\n</table>\n");
		page.append("<p>Dated: ").append(StubServer.DASH_DATE.format(time)).append("</p>\n</body></html>");
		return page.toString();
	}
}
