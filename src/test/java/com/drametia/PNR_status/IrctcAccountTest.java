/*
 * Exercises the account screen against the stub. start accepts the disclaimer, getStatus types
 * credentials into the list's header views, and logIn waits for a summary whose count comes from
 * the stub's bookings for that account. Nine fixed header rows come first, so PNR rows are read
 * from position 9 on and context menus are built with that offset. Other tests follow a fetched
 * e-ticket through the ticket, web-view and saved-list screens, and check a failed login and the
 * deleting of a saved ticket file.
 */
package com.drametia.PNR_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** PNRs from an IRCTC account and e-tickets, against the stub server. */
public class IrctcAccountTest extends AppTestBase {


	private static ListView list(PNR_IRCTC activity) {
		return activity.findViewById(100);
	}

	/** Starts the screen, accepts the disclaimer and waits for the saved PNRs. */
	private static PNR_IRCTC start() {
		PNR_IRCTC activity = Robolectric.buildActivity(PNR_IRCTC.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The disclaimer is accepted first; only then are the saved PNRs waited for.
		waitUntil(() -> list(activity).getAdapter() != null);
		return activity;
	}

	/** Types the username and password and taps "Get status of tickets". */
	private static void getStatus(PNR_IRCTC activity, String username, String password) {
		ListAdapter headers = list(activity).getAdapter();
		((EditText) headers.getView(1, null, list(activity))).setText(username);
		((EditText) headers.getView(3, null, list(activity))).setText(password);
		headers.getView(4, null, list(activity)).performClick();
	}

	/** The rows below the nine headers. */
	private static List<View> rows(PNR_IRCTC activity) {
		List<View> rows = new ArrayList<View>();
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 9; i < adapter.getCount(); i++)
			rows.add(adapter.getView(i, null, list(activity)));
		return rows;
	}

	private static List<String> accountPnrs(JSONObject data, String username) throws Exception {
		List<String> pnrs = new ArrayList<String>();
		JSONArray bookings = data.getJSONArray("bookings");
		for (int i = 0; i < bookings.length(); i++)
			if (username.equals(bookings.getJSONObject(i).optString("account")))
				pnrs.add(bookings.getJSONObject(i).getString("pnr"));
		return pnrs;
	}

	private PNR_IRCTC logIn(String username, String password) throws Exception {
		PNR_IRCTC activity = start();
		getStatus(activity, username, password);
		int count = accountPnrs(stub.data, username).size();
		// The summary counts every PNR of the account, which shows that all replies were handled
		// and not just the first.
		waitUntil(() -> activity.statusText.getText().toString().equals("Retrieved status of " + count + " PNRs"));
		return activity;
	}

	@Test
	public void logInListsTheAccountsPnrsWithTheirStatus() throws Exception {
		PNR_IRCTC activity = logIn("rahul", "secret123");
		List<String> pnrs = accountPnrs(stub.data, "rahul");
		List<View> rows = rows(activity);
		assertEquals(pnrs.size(), rows.size());
		for (View row : rows) {
			PNRDetails pnr = (PNRDetails) row.getTag();
			JSONObject booking = PnrPages.booking(stub, Long.toString(pnr.pnr));
			assertTrue(pnrs.contains(Long.toString(pnr.pnr)));
			// Each row must show the second field of its booking's first passenger.
			assertTrue(texts(row).contains(booking.getJSONArray("passengers").getJSONArray(0).getString(1)));
		}
		// Kept in pnrdb: the PNRs with their status and the account with its session.
		SQLiteDatabase db = new DatabaseHelper(app, "pnrdb", 3).getDatabase(true);
		// One query returns the count of the account's PNRs that have a train number, that is
		// whose status was stored, together with the account's saved session id.
		Cursor cursor = db.rawQuery("SELECT count(*), (SELECT BV_SessionID FROM irctc_account WHERE username = 'rahul')"
				+ " FROM pnr WHERE IRCTC_account = 'rahul' AND train_number IS NOT NULL", null);
		cursor.moveToFirst();
		assertEquals(pnrs.size(), cursor.getInt(0));
		assertNotNull(cursor.getString(1));
		cursor.close();
		db.close();

		// Asked again, the PNRs already listed count toward the batch's summary.
		getStatus(activity, "rahul", "secret123");
		waitUntil(() -> activity.statusText.getText().toString().equals("Retrieved status of " + pnrs.size() + " PNRs"));
	}

	/** The long-press menu of the row of the PNR. */
	private static ContextMenuBuilder menuOf(PNR_IRCTC activity, String pnr) {
		List<View> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++)
			if (Long.toString(((PNRDetails) rows.get(i).getTag()).pnr).equals(pnr)) {
				ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				// Position i + 9 is the row's adapter position after the nine headers; the method
				// returns null when no row holds the PNR.
				activity.onCreateContextMenu(menu, list(activity), new AdapterView.AdapterContextMenuInfo(rows.get(i), i + 9, 0));
				return menu;
			}
		return null;
	}

	@Test
	public void eTicketIsFetchedShownAndListed() throws Exception {
		PNR_IRCTC activity = logIn("rahul", "secret123");
		// A fully cancelled booking offers no e-ticket.
		assertNull(menuOf(activity, "3456789012").findItem(26));
		JSONObject booking = stub.data.getJSONArray("bookings").getJSONObject(0);
		String pnr = booking.getString("pnr");
		// Item 26 on the first booking's row starts the ticket screen.
		activity.onContextItemSelected(menuOf(activity, pnr).findItem(26));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(IRCTC_ticket.class.getName(), intent.getComponent().getClassName());

		IRCTC_ticket ticket = Robolectric.buildActivity(IRCTC_ticket.class, intent).setup().get();
		// The ticket screen fetches and saves the e-ticket in the background, then starts ERS_webv
		// with the file path in the "ERS_file" extra.
		waitUntil(() -> shadowOf(ticket).peekNextStartedActivity() != null);
		Intent shown = shadowOf(ticket).getNextStartedActivity();
		assertEquals(ERS_webv.class.getName(), shown.getComponent().getClassName());
		File file = new File(shown.getStringExtra("ERS_file"));
		// The file lives under the app's files directory as ERS/IRCTC_ERS_<pnr>.html, and ERS_list
		// then shows that PNR as its only item.
		assertEquals(new File(app.getFilesDir(), "ERS/IRCTC_ERS_" + pnr + ".html"), file);
		// The saved page must carry the booking's transaction id, which proves that the stub's
		// ticket was written.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(booking.getString("transaction_id")));
		Robolectric.buildActivity(ERS_webv.class, shown).setup();

		ERS_list list = Robolectric.buildActivity(ERS_list.class).setup().get();
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals(pnr, list.getListAdapter().getItem(0));
	}

	@Test
	public void wrongLogInsAndADeletedETicket() throws Exception {
		PNR_IRCTC activity = start();
		getStatus(activity, "rahul", "wrong");
		// A wrong password yields one row, tagged with its IrctcAccount, that shows the friendly
		// form of the "login failed" error.
		waitUntil(() -> rows(activity).size() == 1);
		View row = rows(activity).get(0);
		assertEquals("rahul", ((IrctcAccount) row.getTag()).username);
		assertTrue(texts(row).contains(RequestThread.friendlyErrorMessage("login failed")));

		// An empty username is refused at once without a request, so no wait is needed.
		getStatus(activity, "", "secret123");
		assertEquals("Error: Invalid username or password entered. Please enter a valid username and password.",
				activity.statusText.getText().toString());

		// A saved e-ticket opened from ERS_list, then deleted.
		File folder = new File(app.getFilesDir(), "ERS");
		folder.mkdirs();
		// A file under the saved-ticket naming scheme is enough for ERS_list to list it.
		try (FileWriter out = new FileWriter(new File(folder, "IRCTC_ERS_5678901234.html"))) {
			out.write("<html><body>ERS</body></html>");
		}
		ERS_list list = Robolectric.buildActivity(ERS_list.class).setup().get();
		list.onItemClick(list.getListView(), list.getListAdapter().getView(0, null, list.getListView()), 0, 0);
		IRCTC_ticket ticket = Robolectric.buildActivity(IRCTC_ticket.class, shadowOf(list).getNextStartedActivity()).setup().get();
		LinearLayout layout = (LinearLayout) ((ViewGroup) ticket.findViewById(android.R.id.content)).getChildAt(0);
		// Child 1 of the ticket screen's layout is the show button and child 3 is the delete
		// button.
		Button show = (Button) layout.getChildAt(1), delete = (Button) layout.getChildAt(3);
		assertTrue(show.isEnabled());
		delete.performClick();
		assertFalse(show.isEnabled());
		assertFalse(delete.isEnabled());
		assertFalse(new File(folder, "IRCTC_ERS_5678901234.html").exists());
	}
}
