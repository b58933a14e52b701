/*
 * Fare enquiry screen built entirely in code, with an autocomplete train field and two station
 * fields, class and age spinners, a date picker, two direction buttons and a clear button, shown
 * above a banner when one exists. A fare button, or Done on the second station field, gathers the
 * inputs into a FareDetails. startFareRequest validates them, reduces them to codes and starts a
 * RequestThread, while requestState refuses a second request. The reply returns through
 * FareEnquiryHandler to handleResult, which clears requestState and shows a fare card for result
 * 113. An intent with a nonzero date pre-fills the form, and if it also carries "to" it starts the
 * request at once.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class fare_enquiry extends Activity implements View.OnClickListener,
		DatePicker.OnDateChangedListener, TextView.OnEditorActionListener {

	/**
	 * Cursor column the station adapter shows in each dropdown row; ColumnStringConverter gets the
	 * same name so a chosen row fills the field with that column's text.
	 */
	private final static String[] codeColumns = { "name_with_code" };

	/**
	 * Train counterpart of codeColumns, used by the train adapter and its converter.
	 */
	private final static String[] numberColumns = { "name_with_number" };

	/**
	 * The one view the single column is bound to, the text view of simple_dropdown_item_1line.
	 */
	private final static int[] dropdownTextIds = { android.R.id.text1 };

	/**
	 * Long, locale-dependent format for the date shown in dateText.
	 */
	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

	/**
	 * lastYear, lastMonth and lastDay hold the last date that onDateChanged accepted, seeded with
	 * today in onCreate, with the month zero-based as in Calendar. Each new pick is compared with
	 * them to spot a spinner that wrapped around.
	 */
	private int lastYear = 0;

	private int lastMonth = 0;

	private int lastDay = 0;

	private AutoCompleteTextView trainNumberField;

	private AutoCompleteTextView fromField;

	private AutoCompleteTextView toField;

	private Spinner classSpinner;

	private Spinner ageSpinner;

	/**
	 * Selected date used for the range check and for dateText; it is created at the current time,
	 * so it also carries today's time of day.
	 */
	private GregorianCalendar calendar;

	private TextView dateText;

	private DatePicker datePicker;

	private Button fareAToBButton;

	private Button fareBToAButton;

	private Button clearButton;

	private TextView statusText;
	
	/**
	 * The same view object as statusText, passed to showFareCard together with the content layout.
	 */
	private View statusView;

	private LinearLayout contentLayout;

	/**
	 * Banner view, or null when the banner factory returns none; onCreate then uses the scroll
	 * view itself as the content view.
	 */
	private View adView;

	// 1 while a fare request is running, 0 otherwise
	private int requestState = 0;

	/**
	 * The banner is loaded on the first fare request after it is built; Clear sets this again.
	 */
	private boolean adPending = true;

	/**
	 * Object returned by the code-1 trackEvent call in onCreate and passed into every later
	 * trackEvent call.
	 */
	private Object tracker;

	// UI initialization and cleanup code begins here

	private final Handler handler = new FareEnquiryHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final ScrollView outer = new ScrollView(this);
		this.contentLayout = new LinearLayout(this);

		// Create views
		final SimpleCursorAdapter stationAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, null, codeColumns,
				dropdownTextIds);
		// Both adapters start without a cursor; the filter providers set on them build cursors as
		// the user types.
		final SimpleCursorAdapter trainAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, null,
				numberColumns, dropdownTextIds);
		final ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item,
				PnrHelper.classLabelsNoAll);
		final ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, PnrHelper.ageLabels);
		final TextView trainLabel = new TextView(this);
		this.trainNumberField = new AutoCompleteTextView(this);
		final TextView fromLabel = new TextView(this);
		this.fromField = new AutoCompleteTextView(this);
		final TextView toLabel = new TextView(this);
		this.toField = new AutoCompleteTextView(this);
		final TextView classLabel = new TextView(this);
		this.classSpinner = new Spinner(this);
		final TextView ageLabel = new TextView(this);
		this.ageSpinner = new Spinner(this);
		final TextView dateLabel = new TextView(this);
		this.calendar = new GregorianCalendar();
		this.dateText = new TextView(this);
		this.datePicker = new DatePicker(this);
		this.fareAToBButton = new Button(this);
		this.fareBToAButton = new Button(this);
		this.clearButton = new Button(this);
		final TextView note = new TextView(this);
		this.statusText = new TextView(this);
		this.statusView = statusText;

		// Initialize views
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);

		// The station and train providers differ only in this boolean, which is false here and
		// true for the train adapter.
		stationAdapter.setFilterQueryProvider(new StationFilterProvider(this,
				false));
		stationAdapter
				.setCursorToStringConverter(new ColumnStringConverter(
						"name_with_code"));

		trainAdapter.setFilterQueryProvider(new StationFilterProvider(this,
				true));
		trainAdapter.setCursorToStringConverter(new ColumnStringConverter(
				"name_with_number"));

		classAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		trainLabel.setText("Train");
		// Fixed ids let the framework save and restore each field's state, and let RelativeLayout
		// rules refer to views by id.
		trainNumberField.setId(106);
		trainNumberField
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_FILTER);
		// Next on the train and first station fields moves focus on. Only toField gets Done and an
		// editor listener, so the keyboard action there reaches onEditorAction.
		trainNumberField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		trainNumberField.setThreshold(3); // minimum number of characters required to perform autocompletion
		trainNumberField.setAdapter(trainAdapter);

		fromLabel.setText("Station A");
		fromField.setId(107);
		fromField
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_FILTER);
		fromField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		fromField.setThreshold(3);
		fromField.setAdapter(stationAdapter);

		toLabel.setText("Station B");
		toField.setId(102);
		toField
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_FILTER);
		toField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		toField.setOnEditorActionListener(this);
		toField.setThreshold(3);
		toField.setAdapter(stationAdapter);

		classLabel.setText("Class");
		classSpinner.setId(104);
		classSpinner.setAdapter(classAdapter);

		ageLabel.setText("Age");
		ageSpinner.setId(105);
		ageSpinner.setAdapter(ageAdapter);
		// Preselects the second entry of PnrHelper.ageLabels.
		ageSpinner.setSelection(1);

		dateLabel.setText("Date");
		dateText.setText(dateFormat.format(this.calendar.getTime()));
		dateText.setTextSize(18);

		this.datePicker.setId(103);
		// Seeds the last* fields with today so the first onDateChanged has a date to compare
		// against; init also registers this activity as the change listener.
		this.lastYear = this.calendar.get(Calendar.YEAR);
		this.lastMonth = this.calendar.get(Calendar.MONTH);
		this.lastDay = this.calendar.get(Calendar.DATE);
		this.datePicker.init(this.lastYear, this.lastMonth, this.lastDay, this);

		fareAToBButton.setText("Get fare from station A to station B");
		fareAToBButton.setOnClickListener(this);

		fareBToAButton.setText("Get fare from station B to station A");
		fareBToAButton.setOnClickListener(this);

		this.clearButton.setText("Clear page");
		this.clearButton.setOnClickListener(this);

		note.setText("When there is a network error, tap on the error entry to retry.");

		statusText.setTextSize(19);
		this.adView = PnrHelper.createInMobiBanner(this);

		// Add views to layout
		contentLayout.addView(trainLabel);
		contentLayout.addView(trainNumberField);
		contentLayout.addView(fromLabel);
		contentLayout.addView(fromField);
		contentLayout.addView(toLabel);
		contentLayout.addView(toField);
		contentLayout.addView(classLabel);
		contentLayout.addView(classSpinner);
		contentLayout.addView(dateLabel);
		contentLayout.addView(dateText);
		contentLayout.addView(datePicker);
		contentLayout.addView(ageLabel);
		contentLayout.addView(ageSpinner);
		contentLayout.addView(fareAToBButton);
		contentLayout.addView(fareBToAButton);
		contentLayout.addView(clearButton);
		contentLayout.addView(statusText);
		outer.addView(contentLayout);
		// With a banner, a RelativeLayout pins it to the bottom centre and places the scroll view
		// above it. The ABOVE rule needs the banner's id, which is why setId runs before the rules
		// are added.
		if (this.adView != null) {
			outer.setId(100);
			adView.setId(101);
			final RelativeLayout displayArea = new RelativeLayout(this);
			final RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			displayArea.addView(adView, adParams);
			final RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			scrollParams.addRule(RelativeLayout.ABOVE, adView.getId());
			displayArea.addView(outer, scrollParams);
			displayArea.setGravity(Gravity.CENTER_HORIZONTAL);
			setContentView(displayArea);
		} else {
			setContentView(outer);
		}

		// Cache application context for later use.
		PnrHelper.appContext = getApplicationContext();
		// Keeps the tracker returned here for all later trackEvent calls in this activity.
		this.tracker = PnrHelper.trackEvent(this.tracker, 1, this, null);

		// Handle intent
		final Intent intent = this.getIntent();
		// A zero or missing date means no prefilled query. This covers a plain launch and a Clear,
		// which empties the extras before calling onCreate, so the form keeps its defaults.
		final long date = intent.getLongExtra("date", 0);
		if (date != 0) {
			this.trainNumberField.setText(intent.getStringExtra("train_number"));
			this.fromField.setText(intent.getStringExtra("from"));
			this.toField.setText(intent.getStringExtra("to"));
			this.classSpinner.setSelection(PnrHelper.indexOfClass(intent
					.getStringExtra("class"), false));
			this.ageSpinner.setSelection(PnrHelper.indexOfAgeCode(intent
					.getStringExtra("age")));
			calendar.setTime(new Date(intent.getLongExtra("date", 0)));
			this.datePicker.updateDate(this.calendar.get(Calendar.YEAR),
					PnrHelper.monthNumber(this.calendar) - 1, this.calendar
							.get(Calendar.DATE));
			this.dateText.setText(DateFormat.getDateInstance(
					DateFormat.FULL).format(this.calendar.getTime()));
			// Only an intent that also has a "to" extra fires the A to B button, which goes
			// through onClick just as a user tap does.
			if (intent.hasExtra("to")) {
				this.fareAToBButton.performClick();
			}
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
		PnrHelper.trackEvent(this.tracker, 3, this, null);
	}

	@Override
	public void onPause() {

		super.onPause();
		PnrHelper.trackEvent(this.tracker, 2, this, null);
		PnrHelper.closeCursors();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Handed the banner even when it is null.
		PnrHelper.destroyAd(adView);
	}

	// UI initialization and cleanup code ends here.

	// Menu handling code begins here

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Menu.FIRST + 0 and + 1 are the ids onOptionsItemSelected checks; any other id goes to
		// the superclass.
		menu.add(Menu.NONE, Menu.FIRST + 0, 0, "About").setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "Buy ad-free version").setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == Menu.FIRST + 0) {
			// showDialog builds dialog 1 through onCreateDialog the first time and reuses it
			// afterwards.
			showDialog(1);
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.MENU_CLICK, ActionLabel.About);
		} else if (item.getItemId() == Menu.FIRST + 1) {
			PnrHelper.openProVersionMarket(this);
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.MENU_CLICK, ActionLabel.Buy);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {

		// Only ids 1 and 151 produce a dialog; any other id returns null.
		if (dialogId == 1) {
			return PnrHelper.createAboutDialog(this);
		} else if (dialogId == 151) {
			return PnrHelper.createUpdateRequiredDialog(this, ActionLabel.fare);
		} else {
			return null;
		}
	}

	// Menu handling code ends here

	// Button handling code begins here

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		// Catches the month spinner wrapping forward. If the last accepted month was December and
		// the picker now reports January of the same year, the year is raised by one. Example:
		// last date December 20 of year Y, the user spins the month up, the picker reports January
		// 20 of Y, and it is set to January 20 of Y+1. The correcting branches do not touch
		// calendar or the last* fields.
		if (this.lastMonth == Calendar.DECEMBER && monthOfYear == Calendar.JANUARY && year - this.lastYear == 0) {
			final Calendar cal = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			cal.add(Calendar.YEAR, 1);
			view.updateDate(cal.get(Calendar.YEAR) /* Year */, cal
					.get(Calendar.MONTH) /* Month */, cal
					.get(Calendar.DAY_OF_MONTH));
		} else if (this.lastMonth == Calendar.JANUARY && monthOfYear == Calendar.DECEMBER
				&& year - this.lastYear == 0) {
			// Reverse case: a spin from January back to December in the same year moves the date
			// back one year.
			final Calendar cal = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			cal.add(Calendar.YEAR, -1);
			view.updateDate(cal.get(Calendar.YEAR) /* Year */, cal
					.get(Calendar.MONTH) /* Month */, cal
					.get(Calendar.DAY_OF_MONTH));
		} else if (this.lastDay > 25 && dayOfMonth == 1 && this.lastMonth
				- monthOfYear == 0) {
			// Catches the day spinner wrapping forward. If the last day was above 25 and the
			// picker now shows day 1 of the same month, the month is raised by one. Example:
			// spinning up from the 31st of month M gives the 1st of M, which becomes the 1st of
			// M+1; add rolls the year over after December.
			final Calendar cal = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			cal.add(Calendar.MONTH, 1); // NOTE Month, not date
			view.updateDate(cal.get(Calendar.YEAR) /* Year */, cal
					.get(Calendar.MONTH) /* Month */, cal
					.get(Calendar.DAY_OF_MONTH));
		} else if (this.lastDay == 1 && dayOfMonth > 25 && this.lastMonth
				- monthOfYear == 0) {
			// Reverse case: a move from day 1 to a day above 25 in the same month goes back one
			// month. add keeps the day unless the earlier month is shorter, in which case it
			// clamps: the 31st becomes the 30th when the month before has 30 days.
			final Calendar cal = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			cal.add(Calendar.MONTH, -1); // NOTE Month, not date
			view.updateDate(cal.get(Calendar.YEAR) /* Year */, cal
					.get(Calendar.MONTH) /* Month */, cal
					.get(Calendar.DAY_OF_MONTH));
		} else {
			// Only this branch accepts a date. It writes the date into calendar, updates dateText
			// and records the last* fields.
			this.calendar.set(Calendar.YEAR, year);
			this.calendar.set(Calendar.MONTH, monthOfYear);
			this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			// An out-of-range pick still stays in calendar and in the picker. Only dateText shows
			// the warning, and startFareRequest rejects such a date again with its own check.
			if (this.calendar.getTimeInMillis() > PnrHelper.futureLimit
					.getTime()
					|| this.calendar.getTimeInMillis() < PnrHelper.tenDaysAgo
							.getTime()) {
				this.dateText
						.setText("Date is outside advance reservation period.");
			} else {
				this.dateText.setText(this.dateFormat
						.format(this.calendar.getTime()));
			}
			// Recorded only for accepted changes, so the next call compares against the last real
			// date rather than a wrapped one.
			this.lastDay = dayOfMonth;
			this.lastMonth = monthOfYear;
			this.lastYear = year;
		}
	}

	// Button handling code ends here

	// Network handling code begins here

	// Called by the result handler to deliver a finished request
	static void deliverResult(fare_enquiry activity, Message msg) {
		activity.handleResult(msg);
	}

	private void handleResult(Message msg) {
		// Any reply clears requestState and the waiting text so a new request may start. Only what
		// == 113 draws a fare card, and for that code msg.obj must be a FareDetails or the cast
		// throws.
		this.requestState = 0;
		statusText.setText("");
		if (msg.what == 113) {
			PnrHelper.showFareCard(this, contentLayout, statusView, (FareDetails) msg.obj);
		}
	}

	private void startFareRequest(FareDetails details) {
		// requestState is 1 from the thread start until handleResult runs, so a tap in between
		// only shows this toast.
		if (requestState == 1) {
			PnrHelper.showToast(this,
					"Please wait for the current request to complete", false,
					statusText);
			return;
		}

		// A true result from checkAppFlag for code 256 stops the request here without a toast or a
		// thread.
		if (PnrHelper.checkAppFlag(this, 256)) {
			return;
		}

		// Validate user input
		details.train.number = details.train.number.trim();
		details.source = details.source.trim();
		details.destination = details.destination.trim();
		if (details.train.number.equals("")
				|| details.source.equals("")
				|| details.destination.equals("")) {
			PnrHelper
					.showToast(
							this,
							"Error: Invalid from station and/or to station entered. Please enter a valid from/to station.",
							false, statusText);
			return;
		}
		// Both bounds are exclusive, so a travelDate exactly equal to tenDaysAgo or futureLimit
		// passes.
		if (details.travelDate.before(PnrHelper.tenDaysAgo) || details.travelDate.after(PnrHelper.futureLimit)) {
			PnrHelper.showToast(this,
					"Please select a date within the advance reservation period",
					false, statusText);
			return;
		}
		// The fields may hold a whole dropdown entry, and these calls reduce each one to its code.
		// A null result, or a train value that fails isTrainNumber, is rejected below.
		details.train.number = PnrHelper.extractLastCode(details.train.number);
		details.source = PnrHelper.extractCode(details.source);
		details.destination = PnrHelper.extractCode(details.destination);
		if (details.train.number == null || !PnrHelper.isTrainNumber(details.train.number)
				|| details.source == null || details.destination == null) {
			PnrHelper
					.showToast(
							this,
							"Please select a station/train name from the search list or enter the station code/train number",
							false, statusText);
			return;
		}

		// Initiate the operation
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
		PnrHelper
				.showToast(this,
						"Retrieving fare details. This may take some time. Please wait.",
						false, statusText);
		// Set before the thread starts so that taps during the request are refused. The worker
		// gets handler, which was created on the main thread with this activity, so its reply ends
		// in handleResult there.
		this.requestState = 1;
		new Thread(new RequestThread(handler, 256, this, details)).start();
	}

	// Network handling code ends here

	// View user interaction code begins here

	@Override
	public void onClick(View v) {
		if (v == fareAToBButton || v == fareBToAButton) {
			// The date is read straight from the picker as local midnight, not from calendar; both
			// use zero-based months, so the values pass through unchanged.
			final GregorianCalendar cal = new GregorianCalendar(datePicker
					.getYear(), datePicker.getMonth(), datePicker
					.getDayOfMonth());
			final FareDetails details;
			details = new FareDetails();
			details.train = new TrainInfo();
			details.train.number = trainNumberField.getText().toString();
			details.classIndex = this.classSpinner.getSelectedItemPosition();
			details.ageIndex = this.ageSpinner.getSelectedItemPosition();
			details.travelDate = cal.getTime();
			// B to A only swaps the two station texts; train, class, age and date are the same for
			// both buttons.
			if (v == fareAToBButton) {
				details.source = fromField.getText().toString();
				details.destination = toField.getText().toString();
				PnrHelper.trackEvent(this.tracker, 4, this,
						ActionType.CLICK, ActionLabel.Get_A_B);
			} else {
				details.source = toField.getText().toString();
				details.destination = fromField.getText().toString();
				PnrHelper.trackEvent(this.tracker, 4, this,
						ActionType.CLICK, ActionLabel.Get_B_A);
			}
			// A rejected input returns from startFareRequest after a toast, and the ad step below
			// still runs on this tap.
			startFareRequest(details);
			// Each banner loads once, on the first fare button press after it is built.
			if (this.adPending) {
				PnrHelper.loadAd(adView);
				this.adPending = false;
			}
			return;
		}

		if (v == clearButton) {
			PnrHelper.trackEvent(this.tracker, 4, this, ActionType.CLICK,
					ActionLabel.Clear);
			// Clear rebuilds the whole screen through onCreate, which replaces the content view
			// and all fields. The launch intent's prefilled query is dropped first, and the old
			// banner released; the new one loads on the next fare button press.
			getIntent().replaceExtras((Bundle) null);
			PnrHelper.destroyAd(adView);
			this.adPending = true;
			// Calling onCreate directly also repeats super.onCreate and the code-1 trackEvent,
			// whose result replaces tracker. requestState is not touched, so a request still
			// running keeps blocking new ones, and its result lands in the rebuilt layout.
			onCreate(null);
			return;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on the second station field builds the same A to B request as the first fare
		// button, from the same inputs. Returning true consumes the action.
		if (v == this.toField) {
			final GregorianCalendar cal = new GregorianCalendar(datePicker
					.getYear(), datePicker.getMonth(), datePicker
					.getDayOfMonth());
			final FareDetails details;
			details = new FareDetails();
			details.train = new TrainInfo();
			details.train.number = this.trainNumberField.getText().toString();
			details.classIndex = this.classSpinner.getSelectedItemPosition();
			details.ageIndex = this.ageSpinner.getSelectedItemPosition();
			details.travelDate = cal.getTime();
			if (v == this.toField) {
				details.source = this.fromField.getText().toString();
				details.destination = this.toField.getText().toString();
				PnrHelper.trackEvent(this.tracker, 4, this,
						ActionType.KEYBOARD_DONE, ActionLabel.Get_A_B);
			} else {
				details.source = this.toField.getText().toString();
				details.destination = this.fromField.getText().toString();
				PnrHelper.trackEvent(this.tracker, 4, this,
						ActionType.KEYBOARD_DONE, ActionLabel.Get_B_A);
			}
			startFareRequest(details);
			if (this.adPending) {
				PnrHelper.loadAd(adView);
				this.adPending = false;
			}
			return true;
		} else {
			// Actions from any other field return false and keep their default handling.
			return false;
		}
	}

	// View user interaction code ends here

}
