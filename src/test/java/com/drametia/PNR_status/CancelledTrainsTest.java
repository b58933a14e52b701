/*
 * Checks the cancelled-trains screen against the stub. The first test rebuilds the expected rows
 * from the stub's cancellations and compares them one by one. The second test empties that list
 * and points the server at a failing path, then walks the retry dialogs through to the final
 * close. Both tests wait on the activity's progressDialog or alertDialog field, which its
 * background load sets.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CancelledTrainsTest extends AppTestBase {


	@Test
	public void listsTheStubsCancellationsInDateOrder() throws Exception {
		cancelled_trains activity = Robolectric.buildActivity(cancelled_trains.class).setup().get();
		// The list is only complete once the progress dialog is dismissed.
		waitUntil(() -> !activity.progressDialog.isShowing());

		// Each cancellation of data.json: today moved by its start_offset, on to a run day.
		List<Object[]> expected = new ArrayList<Object[]>();
		JSONArray cancellations = stub.data.getJSONArray("cancellations");
		for (int i = 0; i < cancellations.length(); i++) {
			JSONObject c = cancellations.getJSONObject(i);
			JSONObject train = stub.train(c.getString("train"));
			Date start = StubServer.day(new Date(), c.getInt("start_offset"));
			while (!StubServer.runsOn(train, start))
				start = StubServer.day(start, 1);
			expected.add(new Object[] { start, Arrays.asList(StubServer.DASH_DATE.format(start),
					train.getString("number") + " " + train.getString("name"),
					station(c.getString("from")) + " \u2013 " + station(c.getString("to"))) });
		}
		// Rows are compared in start-date order; the Date in slot 0 serves only for sorting.
		expected.sort((a, b) -> ((Date) a[0]).compareTo((Date) b[0]));

		ListAdapter adapter = activity.trainList.getAdapter();
		// The adapter has two rows ahead of the cancellations, hence the count plus two and
		// getView(i + 2).
		assertEquals(expected.size() + 2, adapter.getCount());
		for (int i = 0; i < expected.size(); i++) {
			View row = adapter.getView(i + 2, null, activity.trainList);
			List<?> shown = (List<?>) expected.get(i)[1];
			assertEquals(shown, texts(row));
			// Each row's tag is its TrainInfo, whose number and name must match the row's second
			// text.
			assertEquals(shown.get(1), ((TrainInfo) row.getTag()).number + " " + ((TrainInfo) row.getTag()).name);
		}
	}

	@Test
	public void emptyOrFailedAnswersOfferRetryAndTheFourthOnlyClose() throws Exception {
		// An empty list brings up the same error dialog as a failed request.
		stub.data.put("cancellations", new JSONArray());
		cancelled_trains activity = Robolectric.buildActivity(cancelled_trains.class).setup().get();
		waitUntil(() -> activity.alertDialog != null);
		AlertDialog dialog = activity.alertDialog;
		// The retries fail: the server answers 404.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", stub.origin() + "/gone").commit();
		// Each of three retries fails and shows the same message with "Don't retry"; after the
		// third, the fourth dialog offers only Close.
		for (int attempt = 1; attempt < 4; attempt++) {
			assertEquals("Error retrieving the list of cancelled trains.", message(dialog));
			assertEquals("Don't retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AlertDialog shown = dialog;
			// Every retry builds a new AlertDialog, so the wait is for the field to point at
			// another instance.
			waitUntil(() -> activity.alertDialog != shown);
			dialog = activity.alertDialog;
		}
		assertEquals("Giving up.", message(dialog));
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(activity::isFinishing);
	}

	private String station(String code) throws Exception {
		return stub.stationName(code) + " (" + code + ")";
	}

	private static String message(AlertDialog dialog) {
		// Reads the dialog's body through the platform's message view id.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
