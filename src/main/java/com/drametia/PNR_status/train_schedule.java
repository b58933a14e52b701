/*
 * Lets the user ask for a train's schedule or running status for a chosen start day, and keeps the
 * answers in a list under a header of input views. search turns the input into a loading entry at
 * the top of the list and passes it to request, which records it in pending and starts a
 * RequestThread that is given handler. handleResult takes the Message reply and swaps the entry
 * for the result. For a name that matched several trains, it instead opens a dialog whose pick
 * runs search again. Tapping a finished result marks it as being updated and sends it through
 * request once more.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Train schedule and running status: a train number or name and a date lead to a background
 * request (task 4 or 8). Results are drawn by TrainAdapter below the header views, the newest
 * first; they are kept in pnrdb and come back at the next start. Tapping a result refreshes it.
 */
public class train_schedule extends Activity implements View.OnClickListener, DatePicker.OnDateChangedListener,
		TextView.OnEditorActionListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	/**
	 * Column of the suggestion cursor shown in the train dropdown, paired by index with
	 * textViewIds, so name_with_number fills text1.
	 */
	private final static String[] numberColumns = { "name_with_number" };
	private final static int[] textViewIds = { android.R.id.text1 };

	ListView listView;
	TrainAdapter adapter;
	/**
	 * The list TrainAdapter draws; handleResult removes an older duplicate from it directly by the
	 * index the adapter reports.
	 */
	ArrayList trains;
	AlertDialog matchesDialog;
	private ArrayList matches;
	AutoCompleteTextView trainInput;
	/**
	 * Backs only dateText: onDateChanged and the clear button update it, while requests read the
	 * day from datePicker through pickedDay.
	 */
	private GregorianCalendar calendar;
	private TextView dateText;
	private DatePicker datePicker;
	Button scheduleButton;
	Button runningStatusButton;
	private Button clearButton;
	TextView statusText;
	private View adView;
	private Object tracker;
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.DEFAULT);

	/**
	 * Each running request's payload and the list entry shown for it until the reply: a loading
	 * entry for a new request, the entry itself, marked as being updated, for a refresh.
	 */
	private final HashMap<TrainInfo, TrainInfo> pending = new HashMap<TrainInfo, TrainInfo>();
	private final Handler handler = new TrainScheduleHandler(this);

	/**
	 * The ten header rows: train label and input, date label, text and picker, the schedule,
	 * running status and clear buttons, the note and the status line.
	 */
	private void buildHeaderViews() {
		SimpleCursorAdapter trainAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
				numberColumns, textViewIds);
		TextView trainLabel = new TextView(this);
		TextView dateLabel = new TextView(this);
		TextView noteLabel = new TextView(this);
		trainInput = new AutoCompleteTextView(this);
		calendar = new GregorianCalendar();
		dateText = new TextView(this);
		datePicker = new DatePicker(this);
		scheduleButton = new Button(this);
		runningStatusButton = new Button(this);
		clearButton = new Button(this);
		statusText = new TextView(this);

		// Suggestions start after three typed characters (setThreshold below), and a picked
		// suggestion's name_with_number text goes into the input, which search later reduces to
		// its trailing train number.
		trainAdapter.setFilterQueryProvider(new StationFilterProvider(this, true));
		trainAdapter.setCursorToStringConverter(new ColumnStringConverter("name_with_number"));

		trainLabel.setText("Train number or name");
		trainInput.setId(102);
		trainInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		trainInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		trainInput.setOnEditorActionListener(this);
		trainInput.setThreshold(3);
		trainInput.setAdapter(trainAdapter);

		dateLabel.setText("Date the train starts from its source");
		dateText.setText(dateFormat.format(calendar.getTime()));
		dateText.setTextSize(18f);
		datePicker.setId(103);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

		scheduleButton.setText("Get train schedule");
		scheduleButton.setOnClickListener(this);
		runningStatusButton.setText("Get running status");
		runningStatusButton.setOnClickListener(this);
		clearButton.setText("Clear page");
		clearButton.setOnClickListener(this);

		noteLabel.setText("Tap on a result to refresh it. When there is a network error, tap on the error entry to retry.");
		statusText.setTextSize(19f);

		// Headers are added as not selectable, so list positions 0 to 9 are these views and the
		// first result sits at position 10.
		listView.addHeaderView(trainLabel, null, false);
		listView.addHeaderView(trainInput, null, false);
		listView.addHeaderView(dateLabel, null, false);
		listView.addHeaderView(dateText, null, false);
		listView.addHeaderView(datePicker, null, false);
		listView.addHeaderView(scheduleButton, null, false);
		listView.addHeaderView(runningStatusButton, null, false);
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

		// The saved schedules and running statuses, each read in full.
		trains = TrainInfo.loadAll(this);
		for (Object train : trains)
			((TrainInfo) train).loadDetails(this);
		adapter = new TrainAdapter(this, trains);
		listView.setAdapter(adapter);

		adView = PnrHelper.createInMobiBanner(this);

		// With no banner the list is the whole content; with one, the list is laid out above the
		// banner, which is pinned to the bottom centre.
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
		// The tracker this first call returns is kept and passed to every later trackEvent call.
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);

		// Started from a PNR or cancelled train: the train, the day it starts and the task.
		Intent intent = getIntent();
		if (intent.hasExtra("train_number")) {
			trainInput.setText(intent.getStringExtra("train_number"));
			// A date extra of 0 counts as none, so the picker keeps today.
			if (intent.getLongExtra("date", 0) != 0) {
				calendar.setTime(new Date(intent.getLongExtra("date", 0)));
				datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				dateText.setText(dateFormat.format(calendar.getTime()));
			}
			// A missing task extra falls back to 4, the schedule.
			search(intent.getIntExtra("task", 4));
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
		// Suggestion cursors are closed whenever the screen leaves the foreground.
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
		// Any package name containing "pro" gets no buy item.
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
			dialog = PnrHelper.createUpdateRequiredDialog(this, ActionLabel.train_schedule);
		return dialog;
	}

	@Override
	public void onDateChanged(DatePicker picker, int year, int month, int day) {
		// Only the shown date text follows the calendar; requests read the picker itself.
		calendar.set(year, month, day);
		dateText.setText(dateFormat.format(calendar.getTime()));
	}

	/** Midnight of the picked day: the day the run starts from its source. */
	private Date pickedDay() {
		// The three-field constructor leaves the time fields at zero, giving local midnight; the
		// picker's month is zero-based like Calendar's, so it passes through unchanged.
		return new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth()).getTime();
	}

	/**
	 * Asks for the schedule (task 4) or running status (task 8) of the train in the input: a train
	 * number, a suggestion ending in one, or else a name to search for.
	 */
	private void search(int task) {
		// When checkAppFlag returns true for this task, nothing is added to the list or sent.
		if (PnrHelper.checkAppFlag(this, task))
			return;
		String text = trainInput.getText().toString().trim();
		if (text.equals("")) {
			PnrHelper.showToast(this, "Error: Invalid train entered. Please enter a valid train number or name.", false, statusText);
			return;
		}
		// "Some Express 12345" yields 12345 when that passes isTrainNumber; otherwise the whole
		// trimmed text is sent as a train name.
		String number = PnrHelper.extractLastCode(text);
		if (number == null || !PnrHelper.isTrainNumber(number)) {
			number = text;
			PnrHelper.trackEvent(tracker, 4, this, ActionType.INFO, ActionLabel.Train_name_search);
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(listView.getWindowToken(), 0);

		// The loading entry leaves queryType unset, which onItemClick treats as still being
		// retrieved until the reply replaces it.
		TrainInfo loading = new TrainInfo();
		loading.number = number;
		loading.scheduleDate = pickedDay();
		loading.task = task;
		adapter.insert(0, loading);
		adapter.notifyDataSetChanged();
		request(loading, task);
	}

	/** Starts the worker for the entry shown; its reply replaces the entry. */
	private void request(TrainInfo shown, int task) {
		// The worker gets a fresh payload with just the number and day, so the entry on screen is
		// not written to by the thread. pending links that payload back to the shown entry for
		// handleResult.
		TrainInfo train = new TrainInfo();
		train.number = shown.number;
		train.scheduleDate = shown.scheduleDate;
		pending.put(train, shown);
		new Thread(new RequestThread(handler, task, this, train)).start();
		PnrHelper.showToast(this, (task == 8 ? "Retrieving running status of " : "Retrieving schedule of ") + shown.number, false,
				statusText);
	}

	/**
	 * The reply of task 4 or 8. A name that matched several trains lists them to pick from; any
	 * other result takes the place of its entry, and of an older one of the same train, day and
	 * kind, at the top of the list.
	 */
	void handleResult(Message msg) {
		if (msg.what != 4 && msg.what != 8)
			return;
		TrainInfo train = (TrainInfo) msg.obj;
		// The shown entry is removed in every case, whether the reply is a result, an error or a
		// list of name matches.
		TrainInfo shown = pending.remove(train);
		adapter.remove(shown);
		// A name search adds no entry of its own: on error only the message shows; otherwise the
		// matches go into a dialog answered by onClick(DialogInterface, int).
		if (train.queryType == TrainQueryType.TRAIN_NAME_SEARCH) {
			adapter.notifyDataSetChanged();
			if (train.error != null) {
				PnrHelper.showToast(this, RequestThread.friendlyErrorMessage(train.error)
						+ (train.errorDetails == null ? "" : " " + train.errorDetails), true, statusText);
			} else {
				matches = train.matches;
				statusText.setText(matches.size() + " trains match " + train.inputTrainName);
				matchesDialog = new AlertDialog.Builder(this).setTitle("Trains matching " + train.inputTrainName)
						.setAdapter(new TrainSummaryAdapter(this, matches), this).setCancelable(true).create();
				matchesDialog.show();
			}
			return;
		}
		if (shown != null && !PnrHelper.isTrainNumber(shown.number))
			PnrHelper.trackEvent(tracker, 4, this, ActionType.INFO, ActionLabel.Did_train_name_search_but_got_schedule);
		if ("parse error".equals(train.error))
			PnrHelper.trackEvent(tracker, 4, this, ActionType.ERROR,
					train.queryType == TrainQueryType.TRAIN_RUNNING_STATUS ? ActionLabel.Parse_runningst_fail : ActionLabel.Parse_schedule_fail);
		// Looked up after the shown entry is gone. For example, a refreshed schedule of train
		// 12345 for the same day finds the earlier one at some index, which is dropped so the new
		// reply is the only one and sits at index 0.
		int older = train.queryType == TrainQueryType.TRAIN_RUNNING_STATUS ? adapter.indexOfRunningStatus(train) : adapter
				.indexOfSchedule(train);
		if (older >= 0)
			trains.remove(older);
		adapter.insert(0, train);
		adapter.notifyDataSetChanged();
		// Adds the header count because list positions include the ten header views: adapter
		// position 0 becomes list position 10.
		listView.setSelection(adapter.getPosition(train) + listView.getHeaderViewsCount());
		if (train.error != null)
			statusText.setText("Error retrieving " + train.number);
		else
			statusText.setText((train.queryType == TrainQueryType.TRAIN_RUNNING_STATUS ? "Retrieved running status of "
					: "Retrieved schedule of ") + train.number);
	}

	/** A train picked from the name search's matches: its schedule or running status. */
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == matchesDialog) {
			// The match's number is put into the input and search re-reads it from there, so the
			// picked train is searched with the day still set on the picker.
			TrainInfo match = (TrainInfo) matches.get(which);
			trainInput.setText(match.number);
			search(match.task);
		}
	}

	public void onClick(View view) {
		if (view == scheduleButton) {
			search(4);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Search);
		} else if (view == runningStatusButton) {
			search(8);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Search);
		} else if (view == clearButton) {
			trainInput.setText("");
			statusText.setText("");
			// A new calendar resets the date to today for both the picker and the date text.
			calendar = new GregorianCalendar();
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			dateText.setText(dateFormat.format(calendar.getTime()));
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Clear);
		}
	}

	public boolean onEditorAction(TextView view, int action, KeyEvent event) {
		if (view == trainInput) {
			search(4);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.KEYBOARD_DONE, ActionLabel.Search);
			return true;
		}
		return false;
	}

	/** Tapping a result asks for it again, unless it is being retrieved. */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof TrainInfo))
			return;
		TrainInfo train = (TrainInfo) item;
		// Refused for a loading entry, whose queryType is unset, and for a result already marked
		// by an earlier tap.
		if (train.queryType == null || train.beingUpdated) {
			PnrHelper.showToast(this, train.number + " is already being retrieved.", false, statusText);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Refresh_while_updating);
			return;
		}
		// The task comes from the kind of result tapped, so a running status is refreshed as a
		// running status.
		int task = train.queryType == TrainQueryType.TRAIN_RUNNING_STATUS ? 8 : 4;
		if (PnrHelper.checkAppFlag(this, task))
			return;
		// Marked before the request starts. The entry stays shown until handleResult removes it as
		// the pending entry for this payload.
		train.beingUpdated = true;
		adapter.notifyDataSetChanged();
		request(train, task);
		PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK,
				task == 8 ? ActionLabel.Refresh_running_status : ActionLabel.Refresh_schedule);
	}
}
