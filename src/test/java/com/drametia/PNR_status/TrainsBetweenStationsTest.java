/*
 * Checks the trains-between-stations screen against the stub's data. The listing test works out
 * the expected trains itself: those that stop at NDLS and reach AGC later on their route. It then
 * compares each list row's title and station line. The other test covers a missing station B,
 * which is rejected before any request, and a pair with no direct trains, which gives a message
 * and an empty list.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TrainsBetweenStationsTest extends AppTestBase {


	/**
	 * The list view carries header views, so the train rows are read from the adapter it wraps.
	 */
	private static ListAdapter trains(trains_between_stations activity) {
		return ((HeaderViewListAdapter) activity.listView.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void listsTheTrainsFromAToB() throws Exception {
		stub.spacedRows = true; // blank text around a tag in a row's first cell is no station and no train
		trains_between_stations activity = Robolectric.buildActivity(trains_between_stations.class).setup().get();
		activity.stationAInput.setText("NDLS");
		activity.stationBInput.setText("AGC");
		activity.trainsAtoBButton.performClick();
		waitUntil(() -> trains(activity).getCount() > 0);

		List<String> expected = new ArrayList<String>();
		JSONArray all = stub.data.getJSONArray("trains");
		for (int i = 0; i < all.length(); i++) {
			JSONObject train = all.getJSONObject(i);
			int from = StubServer.stopIndex(train, "NDLS");
			// Order matters: a train that stops at AGC before NDLS is not expected; stopIndex is
			// negative for a station not on the route.
			if (from >= 0 && StubServer.stopIndex(train, "AGC") > from)
				expected.add(train.getString("number") + " " + train.getString("name"));
		}
		assertEquals(expected.size(), trains(activity).getCount());
		for (int i = 0; i < trains(activity).getCount(); i++) {
			List<String> row = texts(trains(activity).getView(i, null, activity.listView));
			assertTrue(row.toString(), expected.contains(row.get(0)));
			// The second text of each row is the two station names joined by an en dash.
			assertEquals(stub.stationName("NDLS") + " \u2013 " + stub.stationName("AGC"), row.get(1));
		}
	}

	@Test
	public void noTrainsAndAnEmptyStation() throws Exception {
		trains_between_stations activity = Robolectric.buildActivity(trains_between_stations.class).setup().get();
		activity.stationAInput.setText("NDLS");
		activity.trainsAtoBButton.performClick();
		// Asserted without waiting, since the empty station is rejected before any request.
		assertEquals("Error: Invalid from station and/or to station entered. Please enter a valid from/to station.",
				activity.statusText.getText().toString());

		activity.stationAInput.setText("HWH");
		activity.stationBInput.setText("BCT");
		activity.trainsAtoBButton.performClick();
		String error = "No direct trains between " + stub.stationName("HWH") + " (HWH) and " + stub.stationName("BCT") + " (BCT).";
		waitUntil(() -> activity.statusText.getText().toString().contains(error));
		assertEquals(0, trains(activity).getCount());
	}
}
