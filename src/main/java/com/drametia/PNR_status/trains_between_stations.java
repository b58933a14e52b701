/*
 * Finds the trains running from one station to another and lists them under a header of two
 * station inputs and three buttons. submitQuery trims both inputs, reduces them to codes and
 * starts a RequestThread that is given handler. handleReply takes the Message reply and replaces
 * the list's adapter with the trains or an empty list. The requestPending flag, set in submitQuery
 * and cleared in handleReply, lets only one request run at a time. Tapping a train opens
 * train_schedule with that train's number.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Trains between two stations: the two stations lead to a background request (task 128) whose
 * trains are listed below the header views by TrainSummaryAdapter; tapping a train opens its
 * schedule.
 */
public class trains_between_stations extends Activity implements View.OnClickListener, TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener {
	/**
	 * Column of the station cursor shown in each dropdown row; both inputs read it through one
	 * shared adapter.
	 */
	private final static String[] codeColumns = { "name_with_code" };
	private final static int[] textViewIds = { android.R.id.text1 };

	ListView listView;
	AutoCompleteTextView stationAInput;
	AutoCompleteTextView stationBInput;
	Button trainsAtoBButton;
	private Button trainsBtoAButton;
	private Button clearButton;
	TextView statusText;
	private View adView;
	private Object tracker;
	/**
	 * 1 while a request is running; further submits are refused until handleReply resets it.
	 */
	private int requestPending = 0;
	private final Handler handler = new TrainsBetweenStationsHandler(this);

	/**
	 * The nine header rows: the two station labels and inputs, the A to B, B to A and clear
	 * buttons, the note and the status line.
	 */
	private void buildHeaderViews() {
		SimpleCursorAdapter stationAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
				codeColumns, textViewIds);
		TextView stationALabel = new TextView(this);
		TextView stationBLabel = new TextView(this);
		TextView noteLabel = new TextView(this);
		stationAInput = new AutoCompleteTextView(this);
		stationBInput = new AutoCompleteTextView(this);
		trainsAtoBButton = new Button(this);
		trainsBtoAButton = new Button(this);
		clearButton = new Button(this);
		statusText = new TextView(this);

		// One adapter serves both inputs; suggestions appear after three characters, and a picked
		// suggestion puts its name_with_code text in the input.
		stationAdapter.setFilterQueryProvider(new StationFilterProvider(this, false));
		stationAdapter.setCursorToStringConverter(new ColumnStringConverter("name_with_code"));

		stationALabel.setText("Station A");
		stationAInput.setId(107);
		stationAInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		// Station A moves to the next field on the keyboard action and has no editor listener, so
		// only the Done key on station B submits.
		stationAInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		stationAInput.setThreshold(3);
		stationAInput.setAdapter(stationAdapter);

		stationBLabel.setText("Station B");
		stationBInput.setId(102);
		stationBInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		stationBInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		stationBInput.setOnEditorActionListener(this);
		stationBInput.setThreshold(3);
		stationBInput.setAdapter(stationAdapter);

		trainsAtoBButton.setText("Get trains from station A to station B");
		trainsAtoBButton.setOnClickListener(this);
		trainsBtoAButton.setText("Get trains from station B to station A");
		trainsBtoAButton.setOnClickListener(this);
		clearButton.setText("Clear page");
		clearButton.setOnClickListener(this);

		noteLabel.setText("Tap on a train for its schedule.");
		statusText.setTextSize(19f);

		// Added as not selectable, so the nine header rows take list positions 0 to 8 and are
		// never passed to onItemClick as trains.
		listView.addHeaderView(stationALabel, null, false);
		listView.addHeaderView(stationAInput, null, false);
		listView.addHeaderView(stationBLabel, null, false);
		listView.addHeaderView(stationBInput, null, false);
		listView.addHeaderView(trainsAtoBButton, null, false);
		listView.addHeaderView(trainsBtoAButton, null, false);
		listView.addHeaderView(clearButton, null, false);
		listView.addHeaderView(noteLabel, null, false);
		listView.addHeaderView(statusText, null, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = new ListView(this);
		listView.setId(100);
		buildHeaderViews();
		listView.setDividerHeight(2);
		listView.setHeaderDividersEnabled(false);
		listView.setTextFilterEnabled(false);
		listView.setOnItemClickListener(this);
		// An empty adapter is set before any request, so the header views show with no trains
		// under them.
		listView.setAdapter(new TrainSummaryAdapter(this, new ArrayList(0)));

		adView = PnrHelper.createInMobiBanner(this);

		// With no banner the list fills the screen; with one, the list sits above a banner pinned
		// to the bottom centre.
		if (adView != null) {
			adView.setId(101);
			RelativeLayout layout = new RelativeLayout(this);
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.addView(adView, adParams);
			RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			listParams.addRule(RelativeLayout.ABOVE, adView.getId());
			layout.addView(listView, listParams);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			setContentView(layout);
		} else {
			setContentView(listView);
		}

		PnrHelper.loadAd(adView);
		PnrHelper.appContext = getApplicationContext();
		// The tracker this first call returns is kept for every later trackEvent call.
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);

		// Started from a PNR: its boarding station and destination.
		Intent intent = getIntent();
		if (intent.hasExtra("from") && intent.hasExtra("to")) {
			stationAInput.setText(intent.getStringExtra("from"));
			stationBInput.setText(intent.getStringExtra("to"));
			// Goes through onClick as a tap would, so the A to B request and its tracking event
			// both happen.
			trainsAtoBButton.performClick();
		}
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
		// Suggestion cursors are closed each time the screen leaves the foreground.
		PnrHelper.closeCursors();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PnrHelper.destroyAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "About").setIcon(android.R.drawable.ic_menu_info_details);
		// Packages whose name contains "pro" get no buy item.
		if (!getPackageName().contains("pro"))
			menu.add(Menu.NONE, 2, Menu.NONE, "Buy ad-free version").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			showDialog(1);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.About);
			return true;
		} else if (item.getItemId() == 2) {
			PnrHelper.openProVersionMarket(this);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Buy);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only ids 1 and 151 build a dialog; any other id yields null.
		if (id == 1)
			dialog = PnrHelper.createAboutDialog(this);
		else if (id == 151)
			dialog = PnrHelper.createUpdateRequiredDialog(this, ActionLabel.tbs);
		return dialog;
	}

	/**
	 * The reply of task 128: the trains listed, or the error shown on the status line.
	 */
	void handleReply(Message msg) {
		// The flag is cleared before the task check, so a reply of any kind unblocks the next
		// submit.
		requestPending = 0;
		if (msg.what != 128)
			return;
		TrainList list = (TrainList) msg.obj;
		// An error clears the trains from any earlier query as well as showing the message.
		listView.setAdapter(new TrainSummaryAdapter(this, list.error == null ? list.trains : new ArrayList(0)));
		if (list.error != null)
			PnrHelper.showToast(this, RequestThread.friendlyErrorMessage(list.error)
					+ (list.errorDetails == null ? "" : "\n" + list.errorDetails), true, statusText);
		else
			statusText.setText(list.trains.size() + " trains from " + list.fromName + " (" + list.fromCode + ") to " + list.toName
					+ " (" + list.toCode + ")");
	}

	private void submitQuery(String fromStation, String toStation) {
		// A submit made while the flag is 1 only shows the wait message; nothing is trimmed,
		// checked or sent.
		if (requestPending == 1) {
			PnrHelper.showToast(this, "Please wait for the current request to complete", false, statusText);
		} else if (!PnrHelper.checkAppFlag(this, 128)) {
			fromStation = fromStation.trim();
			toStation = toStation.trim();
			// Either input blank after trimming stops here, before any code lookup.
			if (fromStation.equals("") || toStation.equals("")) {
				PnrHelper.showToast(this, "Error: Invalid from station and/or to station entered. Please enter a valid from/to station.",
						false, statusText);
				return;
			}
			// A suggestion such as "Name (CODE)" is reduced to its code.
			fromStation = PnrHelper.extractCode(fromStation);
			toStation = PnrHelper.extractCode(toStation);
			// A null code means the input could not be read as a station code, so nothing is sent.
			if (fromStation == null || toStation == null) {
				PnrHelper.showToast(this, "Please select a station name from the search list or enter the station code", false,
						statusText);
				return;
			}
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(listView.getWindowToken(), 0);
			PnrHelper.showToast(this, "Retrieving trains from " + fromStation + " to " + toStation + ". Please wait.", false, statusText);
			// Set before the thread starts, so a second tap during the request is refused by the
			// first branch.
			requestPending = 1;

			// The worker gets only the two input codes; the station names and codes in the reply
			// are shown by handleReply.
			TrainList list = new TrainList();
			list.fromInputCode = fromStation;
			list.toInputCode = toStation;
			new Thread(new RequestThread(handler, 128, this, list)).start();
		}
	}

	public void onClick(View view) {
		if (view == trainsAtoBButton) {
			submitQuery(stationAInput.getText().toString(), stationBInput.getText().toString());
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_A_B);
		} else if (view == trainsBtoAButton) {
			// The same query with the arguments swapped, searching from station B to station A.
			submitQuery(stationBInput.getText().toString(), stationAInput.getText().toString());
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_B_A);
		} else if (view == clearButton) {
			stationAInput.setText("");
			stationBInput.setText("");
			statusText.setText("");
			// Clearing replaces the adapter with an empty one, so earlier trains disappear along
			// with the inputs.
			listView.setAdapter(new TrainSummaryAdapter(this, new ArrayList(0)));
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Clear);
		}
	}

	public boolean onEditorAction(TextView view, int action, KeyEvent event) {
		// Only station B has this listener, and its Done key submits the A to B direction.
		if (view == stationBInput) {
			submitQuery(stationAInput.getText().toString(), stationBInput.getText().toString());
			PnrHelper.trackEvent(tracker, 4, this, ActionType.KEYBOARD_DONE, ActionLabel.Get_A_B);
			return true;
		}
		return false;
	}

	/** A train in the list: its schedule. */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof TrainInfo) {
			Intent intent = new Intent(this, train_schedule.class);
			// Matches what train_schedule.onCreate reads. With no date extra, getLongExtra there
			// yields 0 and the schedule is asked for today.
			intent.putExtra("task", 4);
			intent.putExtra("train_number", ((TrainInfo) item).number);
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.train_schedule);
		}
	}
}
