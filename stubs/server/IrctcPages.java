// Part of the stub server (see StubServer.java): stands in for IRCTC. /irctc/login checks the
// username and password against data.json's accounts and gives a session (BV_SessionID) that
// holds for the day; /irctc/bookings lists the session's account's bookings; /irctc/eticket gives
// the e-ticket page of one of its bookings, none for a fully cancelled one. Answers are JSON
// (no parser of the app reads these pages); an error answer has "error" and "message".
package com.drametia.PNR_status;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class IrctcPages implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (request.path.equals("/irctc/login")) {
			JSONObject account = StubServer.find(stub.data.getJSONArray("accounts"), "username", String.valueOf(request.param("username")));
			if (account == null || !account.getString("password").equals(request.param("password")))
				return error("login failed", "Invalid user ID or password.");
			return StubServer.Reply.json(new JSONObject().put("BV_SessionID", session(account, request.time)));
		}
		if (!request.path.equals("/irctc/bookings") && !request.path.equals("/irctc/eticket"))
			return null;
		JSONObject account = account(stub, request.param("BV_SessionID"), request.time);
		if (account == null)
			return error("login failed", "Your session has expired. Please log in again.");
		String username = account.getString("username");
		JSONArray bookings = stub.data.getJSONArray("bookings");
		if (request.path.equals("/irctc/bookings")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < bookings.length(); i++) {
				JSONObject booking = bookings.getJSONObject(i);
				if (username.equals(booking.optString("account")))
					list.put(new JSONObject().put("pnr", booking.getString("pnr")).put("transaction_id", booking.getString("transaction_id"))
							.put("ticket_type", booking.getString("ticket")));
			}
			return StubServer.Reply.json(new JSONObject().put("bookings", list));
		}
		JSONObject booking = PnrPages.booking(stub, request.param("pnr"));
		if (booking == null || !username.equals(booking.optString("account")) || PnrPages.cancelled(booking))
			return error("no eticket", "No e-ticket (ERS) is available for PNR " + request.param("pnr") + ".");
		return StubServer.Reply.json(new JSONObject().put("ers", ersPage(stub, booking, request.time)));
	}

	static StubServer.Reply error(String code, String message) throws Exception {
		return StubServer.Reply.json(new JSONObject().put("error", code).put("message", message));
	}

	/** The session of an account on the request's day: its username and a check value. */
	static String session(JSONObject account, Date time) throws Exception {
		String key = account.getString("username") + ":" + account.getString("password") + ":" + StubServer.day(time, 0).getTime();
		return account.getString("username") + "." + Integer.toHexString(key.hashCode());
	}

	/** The account whose session this is today, null for none. */
	static JSONObject account(StubServer stub, String session, Date time) throws Exception {
		if (session == null || session.indexOf('.') < 0)
			return null;
		JSONObject account = StubServer.find(stub.data.getJSONArray("accounts"), "username", session.substring(0, session.lastIndexOf('.')));
		return account != null && session(account, time).equals(session) ? account : null;
	}

	static String ersPage(StubServer stub, JSONObject booking, Date time) throws Exception {
		JSONObject train = stub.train(booking.getString("train"));
		StringBuilder page = new StringBuilder("<html><head><title>Electronic Reservation Slip</title></head><body>\n");
		page.append("<h2>Electronic Reservation Slip (ERS)</h2>\n<table border=\"1\">\n");
		row(page, "PNR No.", booking.getString("pnr"));
		row(page, "Transaction ID", booking.getString("transaction_id"));
		row(page, "Train", train.getString("number") + " " + train.getString("name"));
		row(page, "Date of Journey", StubServer.DASH_DATE.format(PnrPages.journeyDate(stub, booking, time)));
		row(page, "From", stub.stationName(booking.getString("from")) + " (" + booking.getString("from") + ")");
		row(page, "To", stub.stationName(booking.getString("to")) + " (" + booking.getString("to") + ")");
		row(page, "Boarding", stub.stationName(booking.getString("boarding")) + " (" + booking.getString("boarding") + ")");
		row(page, "Class", booking.getString("class"));
		row(page, "Quota", booking.getString("quota"));
		JSONArray passengers = booking.getJSONArray("passengers");
		for (int i = 0; i < passengers.length(); i++)
			row(page, "Passenger " + (i + 1), passengers.getJSONArray(i).getString(0));
		page.append("</table>\n</body></html>");
		return page.toString();
	}

	private static void row(StringBuilder page, String key, String value) {
		page.append("<tr><th>").append(StubServer.escape(key)).append("</th><td>").append(StubServer.escape(value)).append("</td></tr>\n");
	}
}
