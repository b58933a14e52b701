/*
 * Checks the single-train and all-trains map screens against the stub's data, reading each marker
 * as the line of text GoogleMap.addMarker adds to the MapView. The single-train test first sets
 * the train's delay so it is between its first two stops. It then expects one marker per route
 * stop, in route order, followed by one for the train itself, and it taps markers to check their
 * info windows. The full-map test compares the marker titles with running() taken just before and
 * just after the screen loads, so a train that starts or arrives during the load passes either
 * way.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TrainMapTest extends AppTestBase {
	/** The map stand-in's line of a marker: title, latitude, longitude and snippet. */
	private static final Pattern MARKER = Pattern.compile("(.*) at (\\S+), (\\S+): (.*)");

	@Test
	public void trainMapShowsTheRouteAndTheTrainBetweenItsStations() throws Exception {
		// 12951 leaves BCT at 17:00 daily: today's delay is set so that it left an hour ago, and
		// it is due at BRC four hours after leaving.
		JSONObject train = stub.train("12951");
		Date now = new Date();
		// Today's 17:00 departure; if that is still ahead, the run that left yesterday is used.
		Date start = StubServer.at(StubServer.day(now, 0), 1, "17:00");
		if (start.after(now))
			start = StubServer.at(StubServer.day(now, -1), 1, "17:00");
		// The delay is the minutes since the scheduled departure minus 60, so the actual departure
		// was an hour ago; at 20:30 against 17:00 that is 210 - 60 = 150.
		train.put("delay", (now.getTime() - start.getTime()) / 60000 - 60);

		Intent intent = new Intent(app, train_map.class).putExtra("train_number", "12951");
		train_map activity = Robolectric.buildActivity(train_map.class, intent).setup().get();
		// The screen's progress dialog stays up until its data has arrived.
		waitUntil(() -> !activity.progressDialog.isShowing());

		List<String> markers = texts(activity.mapView);
		JSONArray route = train.getJSONArray("route");
		// One marker per route stop plus one for the train.
		assertEquals(route.length() + 1, markers.size());
		for (int i = 0; i < route.length(); i++) {
			JSONArray stop = route.getJSONArray(i);
			JSONObject station = stub.station(stop.getString(0));
			// Both sides print the coordinates through string concatenation of doubles, so the
			// texts match exactly.
			assertEquals(station.getString("name") + " at " + station.getDouble("lat") + ", " + station.getDouble("lon")
					+ ": Arrival " + stop.getString(1) + ", departure " + stop.getString(2) + ", day " + stop.getInt(3), markers.get(i));
		}
		Matcher here = MARKER.matcher(markers.get(route.length()));
		assertTrue(here.matches());
		JSONObject bct = stub.station("BCT"), brc = stub.station("BRC");
		assertEquals("12951 Mumbai Rajdhani Express", here.group(1));
		assertEquals("Between Mumbai Central and Vadodara Jn", here.group(4));
		double latitude = Double.parseDouble(here.group(2)), longitude = Double.parseDouble(here.group(3));
		// An hour into a four-hour leg, the train's position must lie strictly between BCT's and
		// BRC's coordinates on each axis.
		assertTrue(bct.getDouble("lat") < latitude && latitude < brc.getDouble("lat"));
		assertTrue(bct.getDouble("lon") < longitude && longitude < brc.getDouble("lon"));

		// A tap on a marker's line shows its window, title over snippet, below it: one at a time.
		find(activity.mapView, markers.get(0)).performClick();
		// After two taps only the last tapped marker's window remains, below the train's line,
		// which is the last marker line.
		find(activity.mapView, markers.get(route.length())).performClick();
		List<String> shown = texts(activity.mapView);
		assertEquals(markers, shown.subList(0, markers.size()));
		// The texts after the marker lines are the window's own: title, then snippet.
		assertEquals(List.of(here.group(1), here.group(4)), shown.subList(markers.size(), shown.size()));
	}

	@Test
	public void fullMapShowsAMarkerForEachRunningTrain() throws Exception {
		// Computed before and after loading, since the set can change while the screen fetches.
		Set<String> before = running(new Date());
		train_full_map activity = Robolectric.buildActivity(train_full_map.class).setup().get();
		waitUntil(() -> !activity.progressDialog.isShowing());
		Set<String> after = running(new Date());

		Set<String> shown = new HashSet<String>();
		for (String marker : texts(activity.mapView)) {
			Matcher line = MARKER.matcher(marker);
			assertTrue(marker, line.matches());
			shown.add(line.group(1));
		}
		assertFalse(shown.isEmpty());
		assertTrue(shown + " " + before, shown.equals(before) || shown.equals(after));
	}

	/** The trains of data.json between leaving their source and reaching their destination. */
	private Set<String> running(Date time) throws Exception {
		Set<String> result = new HashSet<String>();
		JSONArray trains = stub.data.getJSONArray("trains");
		for (int i = 0; i < trains.length(); i++) {
			JSONObject train = trains.getJSONObject(i);
			JSONArray route = train.getJSONArray("route");
			JSONArray first = route.getJSONArray(0), last = route.getJSONArray(route.length() - 1);
			// Runs that started today, yesterday and the day before are tried, so a run lasting
			// into a third day is still counted.
			for (int k = 0; k < 3; k++) {
				Date day = StubServer.day(time, -k);
				// The departure is the first stop's time on day 1 and the arrival is the last
				// stop's time on its day number, both shifted by the train's delay.
				long leaves = StubServer.at(day, 1, first.getString(2)).getTime() + StubServer.delay(train);
				long arrives = StubServer.at(day, last.getInt(3), last.getString(1)).getTime() + StubServer.delay(train);
				// The window is half-open: a train counts from the moment it leaves, but not once
				// it has arrived.
				if (StubServer.runsOn(train, day) && leaves <= time.getTime() && time.getTime() < arrives)
					result.add(train.getString("number") + " " + train.getString("name"));
			}
		}
		return result;
	}
}
