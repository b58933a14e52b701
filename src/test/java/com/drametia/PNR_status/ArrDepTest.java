/*
 * Drives the arrivals-and-departures screen against the stub server and compares it with what the
 * stub's own data predicts. dueTrains works out from the stub's JSON which trains reach a station
 * within eight hours of the board's request time. heading builds the text that each list row must
 * show, so a test can compare expected numbers and order with the laid-out screen. The first test
 * runs the captcha round trip by hand: the screen starts captcha_solver for a result, solve types
 * the stub's issued text, and the result is handed back before the board loads. The second test
 * covers a refused captcha, the local-train filter and an empty station.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class ArrDepTest extends AppTestBase {


	/** The trains of the stub's data due at the station from the board's time to 8 hours later, by expected time. */
	private List<String> dueTrains(String code, Date from) throws Exception {
		// Each entry pairs the expected time in milliseconds with the train's index in the stub's
		// array, so the list can be sorted by time and then mapped back to train numbers.
		List<long[]> due = new ArrayList<long[]>();
		JSONArray trains = stub.data.getJSONArray("trains");
		for (int i = 0; i < trains.length(); i++) {
			JSONObject train = trains.getJSONObject(i);
			int stop = StubServer.stopIndex(train, code);
			if (stop < 0)
				continue;
			JSONArray row = train.getJSONArray("route").getJSONArray(stop);
			// A route row holds code, arrival, departure and day; the first stop has "Source"
			// where an arrival would be, so its departure time is used instead.
			String time = row.getString(1).equals("Source") ? row.getString(2) : row.getString(1);
			// Runs that started from three days before the board's day to one day after are all
			// tried, so a train whose journey began days earlier can still be due at this stop.
			for (int offset = -3; offset <= 1; offset++) {
				Date start = StubServer.day(from, offset);
				long at = StubServer.at(start, row.getInt(3), time).getTime() + StubServer.delay(train);
				// The window is inclusive at both ends and runs 8 * 3600000 = 28,800,000 ms past
				// the request time; a train that matches for two start days is listed twice.
				if (StubServer.runsOn(train, start) && at >= from.getTime() && at <= from.getTime() + 8 * 3600000L)
					due.add(new long[] { at, i });
			}
		}
		// List.sort is stable, so trains due at the same moment keep the stub's array order.
		due.sort((a, b) -> Long.compare(a[0], b[0]));
		List<String> numbers = new ArrayList<String>();
		for (long[] d : due)
			numbers.add(trains.getJSONObject((int) d[1]).getString("number"));
		return numbers;
	}

	/** The row heading of a train as the list shows it. */
	private String heading(String number) throws Exception {
		JSONObject train = stub.train(number);
		JSONArray route = train.getJSONArray("route");
		// The brackets hold the stop codes of the route's first and last rows, not station names.
		return number + " " + train.getString("name") + " (" + route.getJSONArray(0).getString(0) + " - "
				+ route.getJSONArray(route.length() - 1).getString(0) + ")";
	}

	/** Lays the screen out as wide as the display and tall enough for every row, and lists its texts. */
	private static List<String> shown(View root) {
		int width = root.getResources().getDisplayMetrics().widthPixels;
		// The fixed 8000-pixel height lets every row get a layout, so none is clipped before its
		// text is read.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, 8000);
		return texts(root);
	}

	private static int left(View view) {
		int[] location = new int[2];
		// Window coordinates let views in different rows be compared by their left edge.
		view.getLocationInWindow(location);
		return location[0];
	}

	/** Types the text the stub drew and verifies; captcha_solver finishes with result 2. */
	private void solve(captcha_solver solver) {
		// Typing waits until the view with id 102 is visible.
		waitUntil(() -> solver.findViewById(102).getVisibility() == View.VISIBLE);
		((EditText) solver.findViewById(103)).setText(StationBoardPart.issuedCaptchaText(stub));
		find(solver.getWindow().getDecorView(), "Verify").performClick();
		waitUntil(solver::isFinishing);
		assertEquals(2, shadowOf(solver).getResultCode());
	}

	private static PnrGroupAdapter adapter(arr_dep screen) {
		return (PnrGroupAdapter) ((ExpandableListView) screen.findViewById(100)).getExpandableListAdapter();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text as wide as it is drawn
	@Config(qualifiers = "w360dp-h740dp") // a phone's width
	public void departuresAfterTheCaptchaListTheTrainsDue() throws Exception {
		// columnWidths is static and outlives a test, so clearing it makes this board measure its
		// columns afresh at the phone width.
		PnrGroupAdapter.columnWidths = null; // as at the app's start, before a board was laid out
		Intent start = new Intent(app, arr_dep.class).putExtra("action", "departures").putExtra("station_code", "NDLS");
		arr_dep screen = Robolectric.buildActivity(arr_dep.class, start).setup().get();
		// The screen works in the background and then starts captcha_solver for a result; the test
		// takes that intent and runs the solver itself.
		waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent captcha = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(captcha_solver.class.getName(), captcha.getComponent().getClassName());

		solve(Robolectric.buildActivity(captcha_solver.class, captcha).setup().get());
		// Robolectric does not link the two activities, so the solver's result code 2 is delivered
		// to the screen by hand.
		shadowOf(screen).receiveResult(captcha, 2, null);
		PnrGroupAdapter adapter = adapter(screen);
		// The board loads asynchronously; once beingUpdated clears, error must be null.
		waitUntil(() -> !adapter.getBoard(0).beingUpdated);
		TrainList board = adapter.getBoard(0);
		assertEquals(null, board.error);

		// The board's own requestDate is used, so the expected list and the screen share one
		// eight-hour window.
		List<String> due = dueTrains("NDLS", board.requestDate);
		assertFalse(due.isEmpty());
		List<String> shown = shown(screen.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("New Delhi (NDLS)"));
		int last = -1;
		for (String number : due) {
			int at = shown.indexOf(heading(number));
			// indexOf gives -1 for a missing heading and the first comparison is against -1, so a
			// missing train fails as well as one out of order.
			assertTrue(number + " in order in " + shown, at > last);
			last = at;
		}
		// Every due train having been found in order, equal counts mean the board holds no extra
		// trains.
		assertEquals(due.size(), board.trains.size());
		// Every train's times start where their headings start, and end within the screen.
		View root = screen.getWindow().getDecorView();
		int width = root.getWidth();
		ViewGroup headings = (ViewGroup) find(root, "Sch. arr.").getParent();
		for (String number : due) {
			View name = find(root, heading(number));
			// A heading sits either directly in the train's TableLayout or one level deeper; the
			// table's last child row holds the four time cells.
			ViewGroup table = (ViewGroup) (name.getParent() instanceof TableLayout ? name.getParent() : name.getParent().getParent());
			ViewGroup times = (ViewGroup) table.getChildAt(table.getChildCount() - 1);
			for (int i = 0; i < 4; i++) {
				assertEquals(number + " column " + i, left(headings.getChildAt(i)), left(times.getChildAt(i)));
				assertTrue(number + " column " + i, left(times.getChildAt(i)) + times.getChildAt(i).getWidth() <= width);
			}
		}

		// A tap on a train shows its expected time and how late it runs.
		JSONObject first = stub.train(due.get(0));
		ExpandableListView list = screen.findViewById(100);
		// Group 0, child 0 is the first train; its flat position depends on which groups are
		// expanded, so the position is asked of the list.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(null, flat, 0);
		shown = shown(screen.getWindow().getDecorView());
		int late = first.optInt("delay", 0);
		// delay is in minutes and shown as hh:mm, for example 75 becomes "01:15"; zero shows "On
		// time".
		assertTrue(shown.toString(), shown.contains(late == 0 ? "On time" : String.format("%02d:%02d", late / 60, late % 60)));
		assertTrue(shown.toString(), shown.contains(due.get(0) + " " + first.getString("name")));
	}

	@Test
	public void captchaRefusedLocalTrainsHiddenEmptyStationRefused() throws Exception {
		// A wrong text keeps captcha_solver open with a new image.
		captcha_solver solver = Robolectric.buildActivity(captcha_solver.class).setup().get();
		waitUntil(() -> solver.findViewById(102).getVisibility() == View.VISIBLE);
		// Kept to prove that the stub issues a different text after the wrong one.
		String issued = StationBoardPart.issuedCaptchaText(stub);
		((EditText) solver.findViewById(103)).setText("wrong");
		find(solver.getWindow().getDecorView(), "Verify").performClick();
		waitUntil(() -> "Verification failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(solver.isFinishing());
		assertEquals(View.VISIBLE, solver.findViewById(102).getVisibility());
		assertNotEquals(issued, StationBoardPart.issuedCaptchaText(stub));
		solve(solver);

		// The local 64011 made due in two hours; "Exclude local trains" hides it.
		JSONObject emu = stub.train("64011");
		long target = System.currentTimeMillis() + 7200000L;
		long scheduled = StubServer.at(StubServer.day(new Date(), 0), 1, "12:25").getTime();
		// The minute gap between the target and the 12:25 schedule is wrapped into 0..1439, for
		// example -25 becomes 1415. The delay is then never negative, and the expected time falls
		// on the target's time of day.
		emu.put("delay", Math.floorMod((target - scheduled) / 60000L, 1440L));
		arr_dep screen = Robolectric.buildActivity(arr_dep.class).setup().get();
		((TextView) screen.findViewById(102)).setText("New Delhi (NDLS)");
		find(screen.getWindow().getDecorView(), "Get arrivals and departures").performClick();
		PnrGroupAdapter adapter = adapter(screen);
		waitUntil(() -> !adapter.getBoard(0).beingUpdated);
		// A due train whose number does not start with "6" shows that the filter hides only the
		// local one; the last such train in due order is kept.
		String other = null;
		for (String number : dueTrains("NDLS", adapter.getBoard(0).requestDate))
			if (!number.startsWith("6"))
				other = number;
		List<String> shown = shown(screen.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains(heading("64011")));
		screen.findViewById(103).performClick();
		shown = shown(screen.getWindow().getDecorView());
		assertFalse(shown.toString(), shown.contains(heading("64011")));
		assertTrue(shown.toString(), shown.contains(heading(other)));

		// An empty station is refused.
		((TextView) screen.findViewById(102)).setText(" ");
		find(screen.getWindow().getDecorView(), "Get arrivals and departures").performClick();
		assertEquals("Error: Invalid station entered. Please enter a valid station.", ShadowToast.getTextOfLatestToast());
		// A blank station only raises the toast: no board is added and the group count stays at
		// one.
		assertEquals(1, adapter.getGroupCount());
	}
}
