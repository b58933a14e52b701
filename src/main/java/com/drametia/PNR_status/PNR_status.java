/*
 * Main screen that lists saved PNR records and lets the user fetch, refresh, delete, copy or share
 * them. Everything sits in one ListView: six header rows hold a label, the PNR input, the Get
 * status button, the detail checkbox, instructions and a status line, and the PNR rows follow, so
 * adapter positions are offset by six. Each fetch runs as a RequestThread job on its own thread
 * and reports back through a PnrStatusHandler bound to this activity. The long-press menu saves
 * the pressed row's tag so the selection callback acts on the same record, and most actions open
 * other screens with intents built from that record.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The activity is its own listener for the Get status button, the per-row buttons, the detail
 * checkbox and the keyboard Done action.
 */
public class PNR_status extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		TextView.OnEditorActionListener {
	/**
	 * Value used to keep track of the fetch state of the view
	 */
	int fetchState = 0;
	/**
	 * Created with the activity on the UI thread, and handed to every RequestThread, so fetch
	 * results are handled back on that thread.
	 */
	private final Handler handler = new PnrStatusHandler(this);
	CheckBox detailedInfoBox;
	private View adView;
	private Button statusButton;
	private EditText pnrInput;
	/**
	 * The TextView in the header which displays the status.
	 */
	private TextView statusText;
	ListView listView;
	ResultListAdapter adapter;
	/**
	 * PNRDetails entries behind the PNR rows; fetchStatus inserts new entries at index 0 and the
	 * Delete action removes them.
	 */
	ArrayList pnrs;
	/**
	 * Tag of the row that was last long-pressed. onCreateContextMenu sets it and
	 * onContextItemSelected reads it, because the selection callback gets no view of its own.
	 */
	private Object contextTag;
	/**
	 * Value returned by the first PnrHelper.trackEvent call in onCreate and passed back on every
	 * later tracking call.
	 */
	Object tracker;

	/**
	 * Builds the six header rows and adds them to listView in display order, so listView must
	 * already exist. Each call creates new input and status views, replacing the previous ones.
	 * Passing false as the selectable flag keeps the header rows from acting as list items.
	 */
	private void buildHeaderViews() {
		// Construct the headers for the ListView.
		final TextView header1 = new TextView(this);
		pnrInput = new EditText(this);
		statusButton = new Button(this);
		detailedInfoBox = new CheckBox(this);
		final TextView instructionText = new TextView(this);
		statusText = new TextView(this);
		header1.setText("PNR");

		// The keyboard is digits only, yet an empty field or a number beyond the long range still
		// makes Long.valueOf in fetchStatus throw, and fetchStatus reports that as an invalid PNR.
		pnrInput.setId(102);
		pnrInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Pressing Done on the keyboard goes to onEditorAction, which starts the same fetch as the
		// button.
		pnrInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pnrInput.setOnEditorActionListener(this);
		statusButton.setText("Get status");
		statusButton.setOnClickListener(this);
		detailedInfoBox.setText("Detailed info");
		detailedInfoBox.setId(103);
		detailedInfoBox.setOnCheckedChangeListener(this);
		detailedInfoBox.setTextColor(-4276546);
		instructionText
				.setText("Please note that in case the chart isn't prepared, the current status might upgrade/downgrade at a later stage. "
						+ "Arrival and departure timings are liable to change. If \"station not found\" is shown for a timing, the train might have been diverted. "
						+ "This service will be unavailable from 23:30 to 00:30. " + "Tap and hold a PNR for more options.");
		statusText.setTextSize(19);

		// The order and count of these six calls fix the +6 offset used with setSelection
		// elsewhere in this class.
		listView.addHeaderView(header1, null, false);
		listView.addHeaderView(pnrInput, null, false);
		listView.addHeaderView(statusButton, null, false);
		listView.addHeaderView(detailedInfoBox, null, false);
		listView.addHeaderView(instructionText, null, false);
		listView.addHeaderView(statusText, null, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Create the ListView which holds all PNR statuses.
		listView = new ListView(this);
		listView.setId(100);
		// This must follow the creation of listView, because the headers are added to that view.
		buildHeaderViews();
		listView.setDividerHeight(2);
		listView.setHeaderDividersEnabled(false);
		listView.setTextFilterEnabled(false);
		listView.setFastScrollEnabled(true);
		// A long press on a row now leads to onCreateContextMenu.
		registerForContextMenu(listView);

		// When this returns null, the list fills the whole screen and no RelativeLayout is built.
		adView = PnrHelper.createInMobiBanner(this);

		// This is where the main layout of the PNR activity is set.
		if (adView != null) {
			adView.setId(101);
			final RelativeLayout layout = new RelativeLayout(this);
			final RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(adView, adLayoutParams);
			final RelativeLayout.LayoutParams listLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Keeps the list above the banner by referring to the banner's id, which is why the
			// banner gets id 101 first.
			listLayoutParams.addRule(RelativeLayout.ABOVE, adView.getId());
			layout.addView(listView, listLayoutParams);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			setContentView(layout);
		} else {
			setContentView(listView);
		}
		(new Thread(new RequestThread(handler, -2147483647, this, false))).start();
		PnrHelper.loadAd(adView);
		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		PnrHelper.trackEvent(tracker, 3, this, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		PnrHelper.trackEvent(tracker, 2, this, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PnrHelper.destroyAd(adView);
	}

	// This will create the options menu items.
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Item ids run from Menu.FIRST to Menu.FIRST + 4, and onOptionsItemSelected matches on the
		// same values.
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "FAQ").setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, Menu.FIRST, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
		// Packages whose name contains "pro" leave out the purchase item.
		if (!getPackageName().contains("pro"))
			menu.add(Menu.NONE, Menu.FIRST + 2, 0, "Buy ad-free version").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, Menu.FIRST + 3, 0, "Delete all PNRs").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, Menu.FIRST + 4, 0, "Delete PNRs with errors").setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	// This will be invoked when any menu item is clicked.
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		// Handle FAQ button
		if (item.getItemId() == Menu.FIRST + 1) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.FAQ);
			// onCreateDialog maps dialog ids 2 and 1 to the FAQ and About dialogs.
			showDialog(2);
		} else if (item.getItemId() == Menu.FIRST) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.About);
			showDialog(1);
		} else if (item.getItemId() == Menu.FIRST + 2) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Buy);
			PnrHelper.openProVersionMarket(this);
		}
		// This get run if delete all PNRs is clicked.
		else if (item.getItemId() == Menu.FIRST + 3) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Delete_all_PNRs);
			PnrHelper.deletePnrs(this, false, false);
			// onCreate below replaces pnrInput and statusText with new views, so their current
			// text is captured first and copied onto the new views afterwards.
			final Editable pnr = pnrInput.getText();
			final CharSequence text = statusText.getText();
			// Because this is a full onCreate call, it also starts another background request and
			// another tracking call, the same as on a fresh start. It builds a new banner, so the old
			// one is released first.
			PnrHelper.destroyAd(adView);
			onCreate(null);
			pnrInput.setText(pnr);
			statusText.setText(text);
		}
		// Handle the delete_errord PNRs menu item
		else if (item.getItemId() == Menu.FIRST + 4) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Delete_errord_PNRs);
			// This is the same rebuild as deleting all PNRs; only the last argument passed to
			// deletePnrs differs.
			PnrHelper.deletePnrs(this, false, true);
			final Editable pnr = pnrInput.getText();
			final CharSequence text = statusText.getText();
			PnrHelper.destroyAd(adView);
			onCreate(null);
			pnrInput.setText(pnr);
			statusText.setText(text);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Returns null for any id other than 1, 2 and 151; no showDialog call in this class uses
		// 151.
		Dialog dialog = null;
		if (id == 2) {
			dialog = PnrHelper.createFaqDialog(this);
		} else if (id == 1) {
			dialog = PnrHelper.createAboutDialog(this);
		} else if (id == 151) {
			dialog = PnrHelper.createUpdateRequiredDialog(this, ActionLabel.PNR_status);
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because only listView is registered for context menus, and an adapter
		// view supplies AdapterContextMenuInfo.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		contextTag = info.targetView.getTag();
		// Header rows carry no PNRDetails tag, so a long press on them adds no items.
		if (contextTag instanceof PNRDetails) {
			final PNRDetails pnr = (PNRDetails) contextTag;
			menu.setHeaderTitle("PNR " + Long.toString(pnr.pnr));
			menu.add(Menu.NONE, 21, 0, "Refresh");
			menu.add(Menu.NONE, 24, 0, "Delete");
			// The e-ticket item appears only when buildEticketUrl yields a URL, and the handler
			// for item 26 checks this again.
			if (PnrHelper.buildEticketUrl(pnr) != null)
				menu.add(Menu.NONE, 26, 0, "Get e-ticket/ERS");
			// Actions based on the train are offered only once the train number is known.
			if (pnr.trainNumber != null) {
				menu.add(Menu.NONE, 22, 0, "Train schedule");
				menu.add(Menu.NONE, 23, 0, "Running status");
				menu.add(Menu.NONE, 31, 0, "Map");
				menu.add(Menu.NONE, 25, 0, "Seat availability");
				menu.add(Menu.NONE, 27, 0, "Fare enquiry");
				menu.add(Menu.NONE, 28, 0, "Trains between " + pnr.boardingPoint + " and " + pnr.reservedUpto);
				// The labels show the station name when it is present, but the intents for items
				// 29 and 30 still pass the station codes.
				if (pnr.boardingPointStation == null)
					menu.add(Menu.NONE, 29, 0, "Departures at " + pnr.boardingPoint);
				else
					menu.add(Menu.NONE, 29, 0, "Departures at " + pnr.boardingPointStation);
				if (pnr.reservedUptoStation == null)
					menu.add(Menu.NONE, 30, 0, "Arrivals at " + pnr.reservedUpto);
				else
					menu.add(Menu.NONE, 30, 0, "Arrivals at " + pnr.reservedUptoStation);
			}
			menu.add(Menu.NONE, 32, 0, "Copy PNR number");
			menu.add(Menu.NONE, 33, 0, "Share PNR status");
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		// This stays null when the pressed row had no PNRDetails tag.
		PNRDetails pnrObject = null;
		if (contextTag instanceof PNRDetails)
			pnrObject = (PNRDetails) contextTag;
		if (item.getItemId() == 21) {
			// When checkAppFlag(this, 1) returns true, there is no refresh, no message and no
			// tracking.
			if (!PnrHelper.checkAppFlag(this, 1)) {
				// Checking beingUpdated keeps a second request for the same PNR from starting
				// while the flag is set.
				if (pnrObject.beingUpdated)
					showMessage("PNR " + pnrObject.pnr + " is already being refreshed.", false);
				else {
					showMessage("Refreshing status of PNR " + pnrObject.pnr, false);
					(new Thread(new RequestThread(handler, 1, this, pnrObject))).start();
					// The list is redrawn right after the thread starts, and the row is scrolled
					// into view. The +6 skips the header rows, so adapter position 0 becomes list
					// row 6.
					adapter.notifyDataSetChanged();
					listView.setSelection(adapter.getPosition(pnrObject) + 6);
				}
				PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.Refresh);
			}
		} else if (item.getItemId() == 22) {
			// Go to train_schedule Activity
			final Intent intent = new Intent(this, train_schedule.class);
			intent.putExtra("task", 4);
			intent.putExtra("train_number", pnrObject.trainNumber);
			if (pnrObject.journeyDate != null)
				intent.putExtra("date", pnrObject.journeyDate.getTime() - ((pnrObject.sourceDay - 1) * 86400000));
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.train_schedule);
		} else if (item.getItemId() == 23) {
			final Intent intent = new Intent(this, train_schedule.class);
			intent.putExtra("task", 8);
			intent.putExtra("train_number", pnrObject.trainNumber);
			if (pnrObject.journeyDate != null)
				intent.putExtra("date", pnrObject.journeyDate.getTime() - ((pnrObject.sourceDay - 1) * 86400000));
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.Running_status);
		} else if (item.getItemId() == 31) {
			final Intent intent = new Intent(this, train_map.class);
			intent.putExtra("train_number", pnrObject.trainNumber);
			startActivity(intent);
		} else if (item.getItemId() == 24) {
			// Removes both the stored record and the in-memory entry, then redraws the list
			// without a new fetch.
			PnrHelper.deletePnr(this, pnrObject);
			pnrs.remove(pnrObject);
			adapter.notifyDataSetChanged();
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.Delete);
		} else if (item.getItemId() == 25) {
			final Intent intent = new Intent(this, train_availability.class);
			intent.putExtra("train_number", pnrObject.trainNumber);
			intent.putExtra("from", pnrObject.source);
			intent.putExtra("to", pnrObject.reservedUpto);
			intent.putExtra("class", pnrObject.travelClass);
			intent.putExtra("quota", 0);
			if (pnrObject.journeyDate != null)
				intent.putExtra("date", pnrObject.journeyDate.getTime());
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.avl);
		} else if (item.getItemId() == 26) {
			if (PnrHelper.buildEticketUrl(pnrObject) == null) {
				PnrHelper.showToast(this, "We are unable to retrieve ERS of fully cancelled tickets and i-tickets.", false, null);
			} else {
				// The record reaches IRCTC_ticket through a static field of PNR_IRCTC; only the
				// number travels as an intent extra.
				PNR_IRCTC.ticketRecord = pnrObject;
				final Intent intent = new Intent(this, IRCTC_ticket.class);
				intent.putExtra("pnr", pnrObject.pnr);
				startActivity(intent);
				PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.ERS);
			}
		} else if (item.getItemId() == 27) {
			final Intent intent = new Intent(this, fare_enquiry.class);
			intent.putExtra("train_number", pnrObject.trainNumber);
			intent.putExtra("from", pnrObject.source);
			intent.putExtra("to", pnrObject.reservedUpto);
			intent.putExtra("class", pnrObject.travelClass);
			intent.putExtra("age", PnrHelper.ageCodes[1]);
			if (pnrObject.journeyDate != null)
				intent.putExtra("date", pnrObject.journeyDate.getTime());
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.fare);
		} else if (item.getItemId() == 28) {
			final Intent intent = new Intent(this, trains_between_stations.class);
			intent.putExtra("from", pnrObject.boardingPoint);
			intent.putExtra("to", pnrObject.reservedUpto);
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.tbs);
		} else if (item.getItemId() == 29) {
			final Intent intent = new Intent(this, arr_dep.class);
			intent.putExtra("action", "departures");
			intent.putExtra("station_code", pnrObject.boardingPoint);
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.Departures);
		} else if (item.getItemId() == 30) {
			final Intent intent = new Intent(this, arr_dep.class);
			intent.putExtra("action", "arrivals");
			intent.putExtra("station_code", pnrObject.reservedUpto);
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.Arrivals);
		} else if (item.getItemId() == 32) {
			// Uses the text-only android.text.ClipboardManager, hence the deprecation suppression.
			@SuppressWarnings("deprecation")
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(Long.toString(pnrObject.pnr));
			PnrHelper.showToast(this, "Copied to clipboard", false, null);
		} else if (item.getItemId() == 33) {
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Status of PNR " + Long.toString(pnrObject.pnr));
			// The shared body is the text from describe(), and the chooser lets the user pick the
			// sending app.
			shareIntent.putExtra(Intent.EXTRA_TEXT, pnrObject.describe());
			startActivity(Intent.createChooser(shareIntent, "Share PNR status via email/SMS"));
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Only the detail checkbox is registered for this callback, and the new checked state is
	 * logged as a CHECK or UNCHECK event.
	 */
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (buttonView == detailedInfoBox) {
			// Force all the views to be re-created.
			for (final Iterator iter = pnrs.iterator(); iter.hasNext();)
				((PNRDetails) iter.next()).view = null;
			adapter.notifyDataSetChanged();
			PnrHelper.trackEvent(tracker, 4, this, isChecked ? ActionType.CHECK : ActionType.UNCHECK, ActionLabel.Verbose_mode);
		}
	}

	/**
	 * Handles the Get status header button and the per-row Buttons whose tag is a PNRDetails; any
	 * other view is ignored. Row refreshes pass the same checkAppFlag and beingUpdated checks as
	 * the context menu's Refresh. Unlike Refresh, the click is tracked even when the flag blocks
	 * the request.
	 */
	public void onClick(final View viewClicked) {
		if (viewClicked == statusButton) {
			fetchStatus();
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_status);
		} else if (viewClicked instanceof Button) {
			final Object tag = viewClicked.getTag();
			if (tag instanceof PNRDetails) {
				if (!PnrHelper.checkAppFlag(this, 1)) {
					final PNRDetails pnr = (PNRDetails) tag;
					if (pnr.beingUpdated) {
						showMessage("PNR " + pnr.pnr + " is already being refreshed.", false);
					} else {
						(new Thread(new RequestThread(handler, 1, this, pnr))).start();
						showMessage("Retrieving status of PNR " + pnr.pnr, false);
						adapter.notifyDataSetChanged();
						listView.setSelection(adapter.getPosition(pnr) + 6);
					}
				}
				PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Refresh);
			}
		}
	}

	/**
	 * Returning true consumes the Done action for the PNR field, while any other view returns
	 * false so default handling applies.
	 */
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		if (v == pnrInput) {
			fetchStatus();
			PnrHelper.trackEvent(tracker, 4, this, ActionType.KEYBOARD_DONE, ActionLabel.Get_status);
			return true;
		}
		return false;
	}

	/**
	 * Method which begins a PNR status fetch request.
	 */
	void fetchStatus() {
		PNRDetails pnrObject;
		// The parse sits inside the try so that an empty field, non-digit text or a value outside
		// the long range leads to the invalid PNR message. The keyboard is hidden only after a
		// parse succeeds.
		try {
			pnrObject = new PNRDetails(Long.valueOf(pnrInput.getText().toString()));
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(listView.getWindowToken(), 0);
		} catch (final Exception e) {
			showMessage("Error: Invalid PNR entered. Please enter a valid PNR.", false);
			return;
		}
		// When the flag check returns true, the fetch stops here, after the keyboard has already
		// been hidden.
		final boolean shouldReturn = PnrHelper.checkAppFlag(this, 1);
		if (shouldReturn) {
			return;
		}

		// An existing equal entry is reused instead of a duplicate being added, and the list
		// scrolls to it. The +6 skips the header rows.
		if (pnrs.contains(pnrObject)) {
			pnrObject = (PNRDetails) pnrs.get(pnrs.indexOf(pnrObject));
			listView.setSelection(adapter.getPosition(pnrObject) + 6);
		} else
			/*
			 * Insert the new PNR into the list at the first position. This is done so that it's result will be rendered first.
			 */
			pnrs.add(0, pnrObject);
		// A request starts only when the chosen entry is not already updating, and fetchState is
		// set to 1 only in that case.
		if (pnrObject.beingUpdated)
			PnrHelper.showToast(this, "PNR " + pnrObject.pnr + " is already being refreshed.", false, statusText);
		else {
			showMessage("Retrieving status of PNR " + pnrObject.pnr, false);
			(new Thread(new RequestThread(handler, 1, this, pnrObject))).start();
			fetchState = 1;
		}
	}

	/**
	 * Displays a message to the user by setting the text on the <code>statusText</code> TextView.
	 * 
	 * @param message
	 *            The message to be displayed.
	 * @param longer
	 *            Indicates whether the toast should be displayed longer than usual.
	 */
	final void showMessage(final String message, final boolean longer) {
		// The status line keeps the message after the toast has faded.
		statusText.setText(message);
		if (longer)
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
