package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The PNR status screen against the stub server. */
public class PnrStatusTest extends AppTestBase {


	private static PNR_status start() {
		PNR_status activity = Robolectric.buildActivity(PNR_status.class).setup().get();
		waitUntil(() -> activity.listView.getAdapter() != null);
		return activity;
	}

	/** Types the PNR, taps "Get status" and waits for the reply; returns the status line. */
	private static String getStatus(PNR_status activity, String pnr) {
		ListAdapter headers = activity.listView.getAdapter();
		((EditText) headers.getView(1, null, activity.listView)).setText(pnr);
		headers.getView(2, null, activity.listView).performClick();
		TextView status = (TextView) headers.getView(5, null, activity.listView);
		// Only a ten-character PNR is waited for; the nine-digit case shows that a shorter one is
		// refused at once.
		if (pnr.length() == 10)
			waitUntil(() -> status.getText().toString().startsWith("Retrieved") || status.getText().toString().startsWith("Error retrieving"));
		return status.getText().toString();
	}

	private static PNRDetails record(PNR_status activity, String pnr) {
		// Matches by the numeric pnr printed as text, and returns null when no record has it.
		for (Object item : activity.pnrs)
			if (Long.toString(((PNRDetails) item).pnr).equals(pnr))
				return (PNRDetails) item;
		return null;
	}

	private static List<String> card(PNR_status activity, String pnr) {
		// getView renders the card anew, so the texts reflect the record's current state.
		return texts(record(activity, pnr).getView(activity));
	}

	/** Long-presses the card of the PNR and picks the menu's item. */
	private static void pick(PNR_status activity, String pnr, int item) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, activity.listView,
				new AdapterView.AdapterContextMenuInfo(record(activity, pnr).getView(activity), 0, 0));
		activity.onContextItemSelected(menu.findItem(item));
	}

	private String dbText(String sql, String... args) {
		// The database is opened at version 3 each time, so any needed upgrade runs; the method
		// returns the first column of the first row, or null when there is none.
		SQLiteDatabase db = new DatabaseHelper(app, "pnrdb", 3).getDatabase(true);
		Cursor cursor = db.rawQuery(sql, args);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return value;
	}

	@Test
	public void statusOfAPnrIsShownAndKept() throws Exception {
		JSONObject booking = stub.data.getJSONArray("bookings").getJSONObject(0);
		String pnr = booking.getString("pnr");
		JSONObject train = stub.train(booking.getString("train"));
		// Set before start, so every reply in this test has the spaced rows.
		stub.spacedRows = true; // blank text around a tag in each row's first cell is read past
		PNR_status activity = start();
		assertEquals("Retrieved status of PNR " + pnr, getStatus(activity, pnr));

		List<String> card = card(activity, pnr);
		assertTrue(card.contains(train.getString("number") + " " + train.getString("name")));
		assertTrue(card.contains(stub.stationName(booking.getString("from")) + " (" + booking.getString("from") + ") - "
				+ stub.stationName(booking.getString("to")) + " (" + booking.getString("to") + ")"));
		JSONArray passengers = booking.getJSONArray("passengers");
		for (int i = 0; i < passengers.length(); i++) {
			assertTrue(card.contains(passengers.getJSONArray(i).getString(0)));
			assertTrue(card.contains(passengers.getJSONArray(i).getString(1)));
		}
		assertTrue(card.contains(booking.getBoolean("chart") ? "Chart prepared" : "Chart not prepared"));

		// Kept in pnrdb with its passengers and the schedule's departure at the boarding point.
		assertEquals(train.getString("number"), dbText("SELECT train_number FROM pnr WHERE pnr = ?", pnr));
		assertEquals(Integer.toString(passengers.length()), dbText("SELECT count(*) FROM passenger_details WHERE pnr = ?", pnr));
		JSONArray stop = train.getJSONArray("route").getJSONArray(StubServer.stopIndex(train, booking.getString("boarding")));
		assertEquals(stop.getString(2), dbText("SELECT boarding_point_departure FROM pnr WHERE pnr = ?", pnr));

		// Detailed info shows the times; the next start shows the saved card.
		activity.detailedInfoBox.setChecked(true);
		// With detailed info the card lists a stop as name and code, then its arrival and
		// departure on the next line.
		assertTrue(card(activity, pnr).contains(stub.stationName(stop.getString(0)) + " (" + stop.getString(0) + ")\narr. "
				+ stop.getString(1) + ", dep. " + stop.getString(2)));
		// A second activity, with no request made, must show the card read back from pnrdb.
		PNR_status again = start();
		assertTrue(card(again, pnr).contains(passengers.getJSONArray(0).getString(0)));
	}

	@Test
	public void aVersion1DatabaseWithAZeroPassengerPnrIsUpgraded() throws Exception {
		app.getDatabasePath("pnrdb").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("pnrdb"), null);
		// Builds the version 1 schema, drops the train tables and adds a passenger with pnr 0 that
		// has no PNR row, so the upgrade must cope with both.
		new DatabaseHelper(app, "pnrdb", 1).onCreate(old);
		for (String table : new String[] { "train", "train_route", "train_class" })
			old.execSQL("DROP TABLE " + table);
		old.execSQL("INSERT INTO passenger_details (pnr, name) VALUES (?, ?)", new Object[] { 0, "A" });
		old.setVersion(1);
		old.close();
		// dbText opens the file at version 3, which runs the upgrade: the passenger is kept and an
		// empty train table exists again.
		assertEquals("1", dbText("SELECT count(*) FROM passenger_details"));
		assertEquals("0", dbText("SELECT count(*) FROM train"));
	}

	@Test
	public void wrongPnrsGiveErrorsAndOnlyErrorsAreDeleted() throws Exception {
		PNR_status activity = start();
		// Nine digits are refused before any request and add no record.
		assertEquals("Error: Invalid PNR entered. Please enter a valid PNR.", getStatus(activity, "123456789"));
		assertEquals(0, activity.pnrs.size());

		String good = stub.data.getJSONArray("bookings").getJSONObject(3).getString("pnr");
		assertEquals("Retrieved status of PNR " + good, getStatus(activity, good));
		// 9999999999 comes back as an error whose card carries the error details and the
		// flushed-PNR message.
		assertEquals("Error retrieving status of PNR 9999999999", getStatus(activity, "9999999999"));
		List<String> card = card(activity, "9999999999");
		assertTrue(card.contains(RequestThread.friendlyErrorMessage("irail error in error details")));
		assertTrue(card.contains("FLUSHED PNR / PNR NOT YET GENERATED"));

		ArrayList before = activity.pnrs;
		// Menu.FIRST + 4 deletes the error cards; the activity swaps in a new pnrs list when it is
		// done, hence the wait for another list instance.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 4);
		waitUntil(() -> activity.pnrs != before);
		assertEquals(1, activity.pnrs.size());
		assertEquals(Long.parseLong(good), ((PNRDetails) activity.pnrs.get(0)).pnr);
		assertEquals("1", dbText("SELECT count(*) FROM pnr"));
		assertFalse(card(activity, good).contains("Error"));
	}

	@Test
	public void refreshedCardShowsItsStatusAndEveryCardIsShared() throws Exception {
		PNR_status activity = start();
		String good = stub.data.getJSONArray("bookings").getJSONObject(0).getString("pnr");
		getStatus(activity, good);
		// Item 21 asks again for the status of this card.
		pick(activity, good, 21);
		// The screen draws the card again and again while the reply is on its way.
		TextView status = (TextView) activity.listView.getAdapter().getView(5, null, activity.listView);
		// For up to 20 seconds the card is redrawn each round while the main looper idles, which
		// proves that redrawing during a request does not stop the reply from landing.
		long end = System.currentTimeMillis() + 20000;
		while (!status.getText().toString().startsWith("Retrieved") && System.currentTimeMillis() < end) {
			record(activity, good).getView(activity);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Retrieved status of PNR " + good, status.getText().toString());
		assertFalse(card(activity, good).contains("Retrieving status"));
		assertTrue(card(activity, good).toString(), card(activity, good).contains("Chart prepared") || card(activity, good).contains("Chart not prepared"));

		getStatus(activity, "9999999999");
		for (String pnr : new String[] { good, "9999999999" }) {
			// Item 33 starts a chooser whose wrapped intent carries the card's text, for a good
			// card and an error card alike; neither text may contain "null".
			pick(activity, pnr, 33);
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.startsWith("PNR: " + pnr));
			assertFalse(text, text.contains("null"));
		}
	}
}
