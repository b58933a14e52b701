/*
 * Drives the seat availability and fare enquiry screens under Robolectric against the stub server,
 * and checks what they show against the JSON the stub serves. Most tests build an activity and
 * fill it through ask, which sets the train, stations A and B, a class spinner position and a date
 * some days from today. They then poll with waitUntil until the request thread's answer appears in
 * the screen's texts. Expected seats, fares and distances are worked out from stub.data, so the
 * checks follow the data rather than fixed numbers. One test feeds a fetched page straight through
 * RequestThread.parseHtml to check how dated rows are keyed. Another points the "server"
 * preference at a closed port and back again.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SeatsAndFaresTest extends AppTestBase {


	@Test
	public void seatAvailabilityCardShowsTheSeatsLeftAfterTheBookings() throws Exception {
		// PNR 1234567890: two passengers in 3A of 12951 leaving BCT in start_offset days.
		JSONObject booking = stub.data.getJSONArray("bookings").getJSONObject(0);
		// seats is the 3A count the stub gives every run of 12951, and booked is one per passenger
		// on the first booking; with 10 seats and two passengers the card must read AVAILABLE 8.
		int seats = stub.train("12951").getJSONObject("seats").getInt("3A");
		int booked = booking.getJSONArray("passengers").length();
		train_availability activity = Robolectric.buildActivity(train_availability.class).setup().get();
		// The counts checked are 3A figures, so spinner position 2 is the class these checks
		// expect; the date is the booking's own day.
		ask(activity, "12951", "BCT", "NDLS", 2, booking.getInt("start_offset"), "Get seat availability from station A to station B");
		// The answer comes from a request thread, so the screen is polled rather than read at
		// once.
		waitUntil(() -> texts(activity).contains("AVAILABLE " + (seats - booked)));
		assertTrue(texts(activity).contains("12951 Mumbai Rajdhani Express"));
		// The next day's run has no bookings.
		assertTrue(texts(activity).contains("AVAILABLE " + seats));
	}

	@Test
	public void aRowWhoseDateDoesNotReadTakesNoOtherRowsDate() throws Exception {
		// Tomorrow and the day after, in the dash date format; the page fetched for the first date
		// also carries a row for the second.
		String first = StubServer.DASH_DATE.format(StubServer.day(new Date(), 1));
		String second = StubServer.DASH_DATE.format(StubServer.day(new Date(), 2));
		String page = new String(new URL(stub.origin() + "/availability?train=12951&from=BCT&to=NDLS&class=3A&quota=GN&date="
				+ first).openStream().readAllBytes(), "UTF-8");
		// In broken, every occurrence of the second date is replaced by "--", so that row's date
		// no longer parses.
		Map plain = statuses(page), broken = statuses(page.replace(second, "--"));
		// The unreadable row must leave the first date's status as it was.
		assertEquals(plain.get(TrainDataParser.dashDateFormat.parse(first)), broken.get(TrainDataParser.dashDateFormat.parse(first)));
		// The unreadable row's status is kept under a null key and equals what the second date had
		// in the plain page, so it was not filed under a neighbouring row's date.
		assertEquals(plain.get(TrainDataParser.dashDateFormat.parse(second)), broken.get(null));
	}

	/** The 3A statuses by date that the seat page parses to. */
	private static Map statuses(String page) throws Exception {
		// The parser writes into both result and currentAvailability; pointing both at one
		// Availability lets its classAvailability be read back after parsing.
		Availability availability = new Availability();
		availability.queryType = TrainQueryType.TRAIN_AVAILABILITY;
		availability.train = new TrainInfo();
		TrainDataParser parser = new TrainDataParser();
		parser.result = parser.currentAvailability = availability;
		RequestThread.parseHtml(page, parser);
		// classAvailability is indexed by PnrHelper.indexOfClass, and each entry maps a parsed
		// Date to that day's status.
		return availability.classAvailability[PnrHelper.indexOfClass("3A", false)];
	}

	@Test
	public void clearEmptiesAPrefilledScreen() throws Exception {
		// Both screens are cleared through the same view ids, so one loop covers them.
		for (Class<? extends Activity> screen : Arrays.asList(train_availability.class, fare_enquiry.class)) {
			// Extras as the PNR menus send them; "date" carries tomorrow in milliseconds.
			Intent intent = new Intent(app, screen).putExtra("train_number", "12951").putExtra("from", "BCT").putExtra("to", "NDLS")
					.putExtra("class", "3A").putExtra("age", "ADULT").putExtra("date", StubServer.day(new Date(), 1).getTime());
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			find(activity.getWindow().getDecorView(), "Clear page").performClick();
			// The view with id 106 is the field ask fills with the train number; it must be empty
			// after Clear page even though the intent pre-filled it.
			assertEquals("", ((TextView) activity.findViewById(106)).getText().toString());
		}
	}

	@Test
	public void fareCardOfAPrefilledScreenShowsTotalAndNet() throws Exception {
		JSONObject train = stub.train("12951");
		JSONArray route = train.getJSONArray("route");
		// Index 4 of a route entry is the km from the source, so the span is the difference of two
		// cumulative distances; if BRC is at 392 and KOTA at 920, distance is 528.
		int distance = route.getJSONArray(3).getInt(4) - route.getJSONArray(1).getInt(4); // BRC to KOTA
		JSONObject rates = stub.data.getJSONObject("classes").getJSONObject("2A");
		// The base fare is the distance times the 2A per-km rate, rounded to the nearest rupee.
		long base = Math.round(distance * rates.getDouble("rate"));
		// The total adds the fixed reservation charge and the RAJDHANI superfast and catering
		// charges to the base.
		long total = base + rates.getInt("reservation") + stub.data.getJSONObject("superfast_charge").getInt("RAJDHANI")
				+ stub.data.getJSONObject("catering_charge").getInt("RAJDHANI");
		// The SRCTZN concession is a percentage of the base fare only; a base of 1000 at 40
		// percent gives net = total - 400.
		long net = total - Math.round(base * stub.data.getJSONObject("concessions").getInt("SRCTZN") / 100.0);
		// Opened with extras as the PNR menus open it, the screen asks at once.
		Intent intent = new Intent(app, fare_enquiry.class).putExtra("train_number", "12951").putExtra("from", "BRC")
				.putExtra("to", "KOTA").putExtra("class", "2A").putExtra("age", "SRCTZN")
				.putExtra("date", StubServer.day(new Date(), 3).getTime());
		fare_enquiry activity = Robolectric.buildActivity(fare_enquiry.class, intent).setup().get();
		// The net figure is what the test waits for; once it shows, total and distance are checked
		// without further waiting.
		waitUntil(() -> texts(activity).contains("Rs. " + net));
		assertTrue(texts(activity).contains("Rs. " + total));
		assertTrue(texts(activity).contains(distance + " km"));
	}

	@Test
	public void doneOnStationBAsksTheFareFromAToB() throws Exception {
		fare_enquiry activity = Robolectric.buildActivity(fare_enquiry.class).setup().get();
		// No button is tapped here; the Done action on the station B field below starts the
		// enquiry.
		ask(activity, "12951", "BCT", "NDLS", 2, 1, null);
		((TextView) activity.findViewById(102)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Waiting for either text lets a failed enquiry end the wait, so the assertions below
		// report it instead of a timeout.
		waitUntil(() -> texts(activity).contains("Net amount") || texts(activity).contains("Error"));
		List<String> shown = texts(activity);
		// The text after the "From" label must name BCT, showing that the fare was asked from A to
		// B and not reversed.
		assertTrue(shown.toString(), shown.get(shown.indexOf("From") + 1).endsWith("(BCT)"));
		assertTrue(shown.toString(), shown.contains("Net amount"));
	}

	@Test
	public void outOfPeriodDatesRunlessTrainsAndNetworkErrors() throws Exception {
		train_availability activity = Robolectric.buildActivity(train_availability.class).setup().get();
		// 125 days ahead is outside the reservation period, and the message is asserted without
		// waiting because it shows without any request.
		ask(activity, "12951", "BCT", "NDLS", 2, 125, "Get seat availability from station A to station B");
		assertTrue(texts(activity).contains("Date is outside advance reservation period."));
		assertTrue(texts(activity).contains("Please select a date within the advance reservation period"));

		// B to A asks from NDLS to BCT, which 12951 does not run.
		ask(activity, "12951", "BCT", "NDLS", 2, 1, "Get seat availability from station B to station A");
		waitUntil(() -> texts(activity).contains("Train 12951 does not run between NDLS and BCT."));

		// No server listens: a network error card; tapped once the server is back, it asks again.
		int closedPort;
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
		// next request fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// commit writes at once, so the next request reads the new server address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", "http://127.0.0.1:" + closedPort).commit();
		ask(activity, "12951", "BCT", "NDLS", 2, 1, "Get seat availability from station A to station B");
		// The expected text is built by the same mapping the app uses rather than written out.
		String networkError = RequestThread.friendlyErrorMessage("network error");
		waitUntil(() -> texts(activity).contains(networkError));
		// The server is restored before the tap, so the retry reaches the stub.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", stub.origin()).commit();
		View card = find(activity.getWindow().getDecorView(), networkError);
		// The click is taken by the enclosing TableLayout card, not the text view, so the loop
		// climbs the parents until it reaches it.
		while (!(card instanceof TableLayout))
			card = (View) card.getParent();
		card.performClick();
		int seats = stub.train("12951").getJSONObject("seats").getInt("3A");
		// Tomorrow's run has no bookings, so the full count shows; the second condition checks
		// that the error card is gone.
		waitUntil(() -> texts(activity).contains("AVAILABLE " + seats) && !texts(activity).contains(networkError));
	}

	@Test
	public void threeLettersListStationsAndTrains() throws Exception {
		fare_enquiry activity = Robolectric.buildActivity(fare_enquiry.class).setup().get();
		// Id 107 is the station A field and id 106 the train field, as ask fills them; three
		// characters are typed into each.
		AutoCompleteTextView station = activity.findViewById(107), train = activity.findViewById(106);
		station.setText("rat");
		train.setText("129");
		// The adapters are filled asynchronously, so the test waits until both have at least one
		// row.
		waitUntil(() -> station.getAdapter().getCount() > 0 && train.getAdapter().getCount() > 0);
		assertEquals("Ratlam Jn (RTM)", suggestion(station, 0));
		assertEquals("Mumbai Rajdhani Express (12951)", suggestion(train, 0));
	}

	/**
	 * Turns the cursor row at position into the string the field would insert when that suggestion
	 * is picked.
	 */
	private static String suggestion(AutoCompleteTextView field, int position) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) field.getAdapter();
		return adapter.convertToString((Cursor) adapter.getItem(position)).toString();
	}

	/** Types the query into the screen, sets the date days from today and taps the button, if one is given. */
	private static void ask(Activity activity, String train, String a, String b, int classIndex, int days, String button) {
		((TextView) activity.findViewById(106)).setText(train);
		((TextView) activity.findViewById(107)).setText(a);
		((TextView) activity.findViewById(102)).setText(b);
		((Spinner) activity.findViewById(104)).setSelection(classIndex);
		// The Calendar splits the target day into the year, month and day that updateDate takes;
		// both use zero-based months.
		Calendar date = new GregorianCalendar();
		date.setTime(StubServer.day(new Date(), days));
		((DatePicker) activity.findViewById(103)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH));
		// With a null button the caller starts the query itself, as the Done test does.
		if (button != null)
			find(activity.getWindow().getDecorView(), button).performClick();
	}
}
