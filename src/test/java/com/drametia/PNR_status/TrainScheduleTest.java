/*
 * Checks the train schedule screen: a schedule by number, running status opened with extras as a
 * PNR menu opens it, a name search, an unknown number and results that come back on the next
 * start. Results are TrainInfo entries in activity.trains with the newest at index 0. topResult
 * waits until that entry has a queryType and then renders its row through the adapter to read its
 * texts. Expected stops, times and delays are all taken from the stub's data for the train.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;

import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TrainScheduleTest extends AppTestBase {


	/** The texts of the result at the top of the list, once it has arrived. */
	private static List<String> topResult(train_schedule activity) {
		// The wait needs a non-null queryType on the top entry as well as a non-empty list.
		waitUntil(() -> !activity.trains.isEmpty() && ((TrainInfo) activity.trains.get(0)).queryType != null);
		return texts(activity.adapter.getView(0, null, activity.listView));
	}

	private static String station(StubServer stub, JSONArray stop) throws Exception {
		// Stations are labelled "Name (CODE)", as the screen shows them.
		return stub.stationName(stop.getString(0)) + " (" + stop.getString(0) + ")";
	}

	@Test
	public void scheduleListsTheTrainsStops() throws Exception {
		// The stub puts blank text around tags in its rows; the halt count below must still equal
		// the route length.
		stub.spacedRows = true; // blank text around a tag in a stop's first cell starts no stop
		train_schedule activity = Robolectric.buildActivity(train_schedule.class).setup().get();
		activity.trainInput.setText("12951");
		activity.scheduleButton.performClick();
		List<String> shown = topResult(activity);
		JSONObject train = stub.train("12951");
		assertTrue(shown.toString(), shown.contains("12951 " + train.getString("name")));
		JSONArray route = train.getJSONArray("route");
		assertEquals(route.length(), ((TrainInfo) activity.trains.get(0)).halts.size());
		for (int i = 0; i < route.length(); i++) {
			JSONArray stop = route.getJSONArray(i);
			// Each stop's label is followed by three texts: arrival, departure, and "Day d, k km".
			int at = shown.indexOf(station(stub, stop));
			assertTrue(shown.toString(), at > 0);
			assertEquals(stop.getString(1), shown.get(at + 1));
			assertEquals(stop.getString(2), shown.get(at + 2));
			assertEquals("Day " + stop.getInt(3) + ", " + stop.getInt(4) + " km", shown.get(at + 3));
		}
	}

	@Test
	public void runningStatusFromAPnrMenuShowsTheDelay() throws Exception {
		GregorianCalendar today = new GregorianCalendar();
		// Today at midnight, built by dropping the time fields, is passed as the "date" extra in
		// milliseconds.
		today = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH),
				today.get(GregorianCalendar.DATE));
		Intent intent = new Intent(app, train_schedule.class).putExtra("task", 8).putExtra("train_number", "12951")
				.putExtra("date", today.getTimeInMillis());
		JSONObject train = stub.train("12951");
		train_schedule activity = Robolectric.buildActivity(train_schedule.class, intent).setup().get();
		List<String> shown = topResult(activity);
		int delay = train.getInt("delay");
		assertTrue(shown.toString(), shown.contains("Late by " + delay + " min"));
		JSONArray route = train.getJSONArray("route");
		// The loop starts at 1 because the source stop has no arrival to shift.
		for (int i = 1; i < route.length(); i++) {
			JSONArray stop = route.getJSONArray(i);
			int at = shown.indexOf(station(stub, stop));
			// The expected time is the scheduled arrival plus the delay, wrapped at 1440 minutes;
			// 23:30 (1410) with 45 minutes late gives 1455 % 1440 = 15, shown as 00:15.
			int expected = (StubServer.minutes(stop.getString(1)) + delay) % 1440;
			// startsWith allows more text after the time in that cell.
			assertTrue(shown.toString(), shown.get(at + 2).startsWith(String.format("%02d:%02d", expected / 60, expected % 60)));
			assertEquals(delay + " min", shown.get(at + 3));
		}
	}

	@Test
	public void nameSearchUnknownNumberAndSavedResults() throws Exception {
		train_schedule activity = Robolectric.buildActivity(train_schedule.class).setup().get();
		// A name several trains have: the matches to pick from.
		activity.trainInput.setText("Shatabdi");
		activity.scheduleButton.performClick();
		waitUntil(() -> activity.matchesDialog != null);
		ListAdapter matches = activity.matchesDialog.getListView().getAdapter();
		// The stub's data has two trains with this name, each listed as number and name.
		assertEquals(2, matches.getCount());
		for (int i = 0; i < 2; i++) {
			String number = ((TrainInfo) matches.getItem(i)).number;
			assertTrue(texts(matches.getView(i, null, null)).contains(number + " " + stub.train(number).getString("name")));
		}
		// No result is added while the user still has to pick a match.
		assertTrue(activity.trains.isEmpty());

		// A number the enquiry site does not know.
		activity.trainInput.setText("99999");
		activity.scheduleButton.performClick();
		List<String> shown = topResult(activity);
		// The error shows in its friendly form next to the screen's own message.
		assertTrue(shown.toString(), shown.contains(RequestThread.friendlyErrorMessage("irail error in error details")));
		assertTrue(shown.toString(), shown.contains("Train number 99999 is not valid."));

		// A name only one train has gives its schedule, which comes back at the next start.
		activity.trainInput.setText("Karnataka");
		activity.scheduleButton.performClick();
		// Two entries: the 99999 error result and the Karnataka schedule on top.
		waitUntil(() -> ((TrainInfo) activity.trains.get(0)).queryType != null && activity.trains.size() == 2);
		// A fresh activity loads the saved results; the entry for 12628 is found by number, and if
		// it is missing saved stays null and the test fails.
		train_schedule again = Robolectric.buildActivity(train_schedule.class).setup().get();
		TrainInfo saved = null;
		for (Object entry : again.trains)
			if (((TrainInfo) entry).number.equals("12628"))
				saved = (TrainInfo) entry;
		assertEquals(TrainQueryType.TRAIN_SCHEDULE, saved.queryType);
		JSONArray route = stub.train("12628").getJSONArray("route");
		List<String> savedView = texts(again.adapter.getView(again.trains.indexOf(saved), null, again.listView));
		for (int i = 0; i < route.length(); i++)
			assertTrue(savedView.toString(), savedView.contains(station(stub, route.getJSONArray(i))));
	}
}
