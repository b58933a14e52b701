/*
 * Activity that asks for seat availability of one train between two stations on a date, in a class
 * and quota. onCreate builds the form in code inside a ScrollView, pins a banner below it when
 * PnrHelper creates one, and fills and submits the form when launched with a date extra. Both
 * buttons and Station B's editor action read the form and call submitQuery, which validates the
 * input, pulls out the codes and starts a RequestThread carrying handler. handleResult clears the
 * pending flag and, for a reply with what 110, adds an availability card; requestPending lets only
 * one query run at a time.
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

public class train_availability extends Activity implements View.OnClickListener, DatePicker.OnDateChangedListener,
	TextView.OnEditorActionListener
{
	/**
	 * Cursor columns shown in the station and train dropdowns, each paired with textViewIds so the
	 * single column lands in text1 of the dropdown row layout.
	 */
	private final static String[] codeColumns = {"name_with_code"};
	private final static int[] textViewIds = {android.R.id.text1};
	private final static String[] numberColumns = {"name_with_number"};

	private AutoCompleteTextView trainInput;
	private AutoCompleteTextView stationAInput;
	private AutoCompleteTextView stationBInput;
	private Spinner classSpinner;
	private Spinner quotaSpinner;
	private GregorianCalendar calendar;
	private TextView dateText;
	private DatePicker datePicker;
	private Button seatsAtoBButton;
	private Button seatsBtoAButton;
	private Button clearButton;
	private TextView statusText;
	private LinearLayout contentLayout;
	private View adView, lastView;
	private Object tracker;

	private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.DEFAULT);
	/**
	 * Last date the picker accepted; onDateChanged compares each new pick against it to spot the
	 * picker wrapping past a month or year boundary, and updates it only for dates in the allowed
	 * range.
	 */
	private int selectedYear = 0;
	private int selectedMonth = 0;
	private int selectedDay = 0;
	/**
	 * 1 while a query is in flight and 0 otherwise; submitQuery sets it and handleResult clears
	 * it.
	 */
	private int requestPending = 0;

	/**
	 * True until the banner has been asked to load; the first query loads it and clears this.
	 */
	private boolean adPending = true;
	/**
	 * Passed to each RequestThread so the reply can be posted back to this activity.
	 */
	private final Handler handler = new AvailabilityHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SimpleCursorAdapter stationAdapter, trainAdapter;
		ArrayAdapter<String> classAdapter, quotaAdapter;
		TextView trainLabel, stationALabel, stationBLabel, classLabel, quotaLabel,
			dateLabel, noteLabel;

		super.onCreate(savedInstanceState);

		ScrollView scrollView = new ScrollView(this);
		contentLayout = new LinearLayout(this);
		stationAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line,
			null, codeColumns, textViewIds);
		trainAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line,
			null, numberColumns, textViewIds);
		classAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, PnrHelper.classLabelsNoAll);
		quotaAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, PnrHelper.quotaLabels);
		trainLabel = new TextView(this);
		trainInput = new AutoCompleteTextView(this);
		stationALabel = new TextView(this);
		stationAInput = new AutoCompleteTextView(this);
		stationBLabel = new TextView(this);
		stationBInput = new AutoCompleteTextView(this);
		classLabel = new TextView(this);
		classSpinner = new Spinner(this);
		quotaLabel = new TextView(this);
		quotaSpinner = new Spinner(this);
		dateLabel = new TextView(this);
		calendar = new GregorianCalendar();
		dateText = new TextView(this);
		datePicker = new DatePicker(this);
		seatsAtoBButton = new Button(this);
		seatsBtoAButton = new Button(this);
		clearButton = new Button(this);
		noteLabel = new TextView(this);
		statusText = new TextView(this);
		lastView = statusText;

		contentLayout.setOrientation(LinearLayout.VERTICAL);

		// Both adapters start with no cursor; StationFilterProvider supplies rows for typed text,
		// with true for the train field and false for the station fields, and
		// ColumnStringConverter turns a picked row back into field text.
		stationAdapter.setFilterQueryProvider(new StationFilterProvider(this, false));
		stationAdapter.setCursorToStringConverter(new ColumnStringConverter("name_with_code"));

		trainAdapter.setFilterQueryProvider(new StationFilterProvider(this, true));
		trainAdapter.setCursorToStringConverter(new ColumnStringConverter("name_with_number"));

		classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quotaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		trainLabel.setText("Train");
		// Fixed ids let the framework save and restore each widget's state when the activity is
		// recreated.
		trainInput.setId(106);
		trainInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		trainInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Suggestions start after three typed characters.
		trainInput.setThreshold(3);
		trainInput.setAdapter(trainAdapter);

		stationALabel.setText("Station A");
		stationAInput.setId(107);
		stationAInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		stationAInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		stationAInput.setThreshold(3);
		stationAInput.setAdapter(stationAdapter);

		stationBLabel.setText("Station B");
		stationBInput.setId(102);
		stationBInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);
		stationBInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Only Station B has an editor listener, so its action key submits an A-to-B query through
		// onEditorAction.
		stationBInput.setOnEditorActionListener(this);
		stationBInput.setThreshold(3);
		stationBInput.setAdapter(stationAdapter);

		classLabel.setText("Class");
		classSpinner.setId(104);
		classSpinner.setAdapter(classAdapter);

		quotaLabel.setText("Quota");
		quotaSpinner.setId(105);
		quotaSpinner.setAdapter(quotaAdapter);

		dateLabel.setText("Date");
		dateText.setText(dateFormat.format(calendar.getTime()));
		dateText.setTextSize(18f);
		datePicker.setId(103);
		// The picker opens on today, and the selected fields record today as the last accepted
		// date.
		selectedYear = calendar.get(Calendar.YEAR);
		selectedMonth = calendar.get(Calendar.MONTH);
		selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		datePicker.init(selectedYear, selectedMonth, selectedDay, this);

		seatsAtoBButton.setText("Get seat availability from station A to station B");
		seatsAtoBButton.setOnClickListener(this);

		seatsBtoAButton.setText("Get seat availability from station B to station A");
		seatsBtoAButton.setOnClickListener(this);

		clearButton.setText("Clear page");
		clearButton.setOnClickListener(this);

		noteLabel.setText("When there is a network error, tap on the error entry to retry.");
		statusText.setTextSize(19f);

		// A null banner means the scroll view alone becomes the content.
		adView = PnrHelper.createInMobiBanner(this);

		contentLayout.addView(trainLabel);
		contentLayout.addView(trainInput);

		/* Station A
		 */
		contentLayout.addView(stationALabel);
		contentLayout.addView(stationAInput);

		/* Station B
		 */
		contentLayout.addView(stationBLabel);
		contentLayout.addView(stationBInput);

		contentLayout.addView(classLabel);
		contentLayout.addView(classSpinner);
		contentLayout.addView(dateLabel);
		contentLayout.addView(dateText);
		contentLayout.addView(datePicker);
		contentLayout.addView(quotaLabel);
		contentLayout.addView(quotaSpinner);
		contentLayout.addView(seatsAtoBButton);
		contentLayout.addView(seatsBtoAButton);
		contentLayout.addView(clearButton);
		contentLayout.addView(statusText);
		scrollView.addView(contentLayout);

		if(adView != null)
		{
			// The ids are needed because the RelativeLayout ABOVE rule below refers to the banner
			// by id.
			scrollView.setId(100);
			adView.setId(101);

			RelativeLayout relativeLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			relativeLayout.addView(adView, relativeLayoutParams);

			RelativeLayout.LayoutParams scrollViewParams;
			scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
			// The scroll view fills the space above the banner, which sits at the bottom centre,
			// so the banner does not cover the form.
			scrollViewParams.addRule(RelativeLayout.ABOVE, adView.getId());
			relativeLayout.addView(scrollView, scrollViewParams);
			relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			setContentView(relativeLayout);
		}
		else
		{
			setContentView(scrollView);
		}

		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);

		Intent intent = getIntent();

		// A non-zero date extra, in milliseconds since the epoch, marks a launch with a prefilled
		// query.
		if(intent.getLongExtra("date", 0) != 0)
		{
			trainInput.setText(intent.getStringExtra("train_number"));
			stationAInput.setText(intent.getStringExtra("from"));
			stationBInput.setText(intent.getStringExtra("to"));
			classSpinner.setSelection(PnrHelper.indexOfClass(intent.getStringExtra("class"), false));
			quotaSpinner.setSelection(intent.getIntExtra("quota", 0));

			calendar.setTime(new Date(intent.getLongExtra("date", 0)));
			// The picker takes a zero-based month, so one is subtracted from
			// PnrHelper.monthNumber's result.
			datePicker.updateDate(calendar.get(Calendar.YEAR), PnrHelper.monthNumber(calendar) - 1, calendar.get(Calendar.DAY_OF_MONTH));
			dateText.setText(DateFormat.getDateInstance(DateFormat.DEFAULT).format(calendar.getTime()));

			// The query is sent at once only when a destination was passed; performClick goes
			// through onClick, so this also loads the banner.
			if(intent.hasExtra("to"))
				seatsAtoBButton.performClick();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		PnrHelper.trackEvent(tracker, 3, this, null);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		PnrHelper.trackEvent(tracker, 2, this, null);
		PnrHelper.closeCursors();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		PnrHelper.destroyAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 1, Menu.NONE, "About")
			.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 2, Menu.NONE, "Buy ad-free version")
			.setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		if(item.getItemId() == 1)
		{
			// Id 1 opens the about dialog built in onCreateDialog.
			showDialog(1);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.About);
		}
		else if(item.getItemId() == 2)
		{
			PnrHelper.openProVersionMarket(this);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Buy);
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Only ids 1 and 151 produce a dialog; any other id returns null.
		if(id == 1)
		{
			dialog = PnrHelper.createAboutDialog(this);
		}
		else if(id == 151)
		{
			dialog = PnrHelper.createUpdateRequiredDialog(this, ActionLabel.avl);
		}

		return dialog;
	}

	/**
	 * Treats a jump across a boundary as the picker wrapping and carries it over. Example: last
	 * accepted day 28, the user spins the day to 1 with the month unchanged, so the date is moved
	 * to day 1 of the next month; updateDate then calls this listener again, that call reaches the
	 * final branch, and the new date is range-checked there.
	 */
	@Override
	public void onDateChanged(DatePicker picker, int year, int month, int day)
	{
		// December to January with the year unchanged means the month field wrapped forward, so a
		// year is added; the next branch undoes a backward wrap the same way.
		if(selectedMonth == Calendar.DECEMBER && month == Calendar.JANUARY && (year - selectedYear == 0))
		{
			Calendar futureDay = new GregorianCalendar(year, month, day);
			futureDay.add(Calendar.YEAR, +1);
			picker.updateDate(futureDay.get(Calendar.YEAR), futureDay.get(Calendar.MONTH),
				futureDay.get(Calendar.DATE));
		}
		else if(selectedMonth == Calendar.JANUARY && month == Calendar.DECEMBER && (year - selectedYear == 0))
		{
			Calendar futureDay = new GregorianCalendar(year, month, day);
			futureDay.add(Calendar.YEAR, -1);
			picker.updateDate(futureDay.get(Calendar.YEAR), futureDay.get(Calendar.MONTH),
				futureDay.get(Calendar.DATE));
		}
		else if(selectedDay > 25 && day == 1 && (selectedMonth - month== 0))
		{
			Calendar futureDay = new GregorianCalendar(year, month, day);
			futureDay.add(Calendar.MONTH, +1);
			picker.updateDate(futureDay.get(Calendar.YEAR), futureDay.get(Calendar.MONTH),
				futureDay.get(Calendar.DATE));
		}
		else if(selectedDay == 1 && day > 25 && (selectedMonth - month== 0))
		{
			Calendar futureDay = new GregorianCalendar(year, month, day);
			futureDay.add(Calendar.MONTH, -1);
			picker.updateDate(futureDay.get(Calendar.YEAR), futureDay.get(Calendar.MONTH),
				futureDay.get(Calendar.DATE));
		}
		else
		{
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DATE, day);

			// Only dates from PnrHelper.tenDaysAgo to futureLimit, ends included, are accepted. A
			// rejected date shows a message and leaves the selected fields on the last accepted
			// date, while calendar keeps the rejected date.
			if(calendar.getTimeInMillis() <= PnrHelper.futureLimit.getTime() &&
				calendar.getTimeInMillis() >= PnrHelper.tenDaysAgo.getTime())
			{
				dateText.setText(dateFormat.format(calendar.getTime()));

				selectedDay = day;
				selectedMonth = month;
				selectedYear = year;
			}
			else
			{
				dateText.setText("Date is outside advance reservation period.");
			}
		}
	}

	/**
	 * Runs for every reply, so the pending flag and status text clear whether or not the query
	 * succeeded; only what 110 passes the Availability in obj to showAvailabilityCard with
	 * contentLayout and lastView.
	 */
	final void handleResult(Message message)
	{
		requestPending = 0;
		statusText.setText("");

		if(message.what == 110)
			PnrHelper.showAvailabilityCard(this, contentLayout, lastView, (Availability)
				message.obj);
	}

	/**
	 * Checks in order that no request is pending, that PnrHelper.checkAppFlag returns false for
	 * 32, that no field is blank, that the date is in range and that codes can be pulled from the
	 * text. Each failure but the flag shows a toast and sends nothing; when the flag check returns
	 * true, nothing further happens.
	 */
	private void submitQuery(String trainNumber, String fromStation, String toStation,
		String travelClass, String travelQuota, Date travelDate)
	{
		if(requestPending == 1)
		{
			PnrHelper.showToast(this, "Please wait for the current request to complete", false, statusText);
		}
		else if(!PnrHelper.checkAppFlag(this, 32))
		{
			// Trimming first means a field of only spaces counts as empty.
			trainNumber = trainNumber.trim();
			fromStation = fromStation.trim();
			toStation = toStation.trim();

			if(trainNumber.equals("") || fromStation.equals("") || toStation.equals(""))
			{
				PnrHelper.showToast(this, "Error: Invalid from station and/or to station entered. Please enter a valid from/to station.",
					false, statusText);
			}
			else if(travelDate.before(PnrHelper.tenDaysAgo) || travelDate.after(PnrHelper.futureLimit))
			{
				PnrHelper.showToast(this, "Please select a date within the advance reservation period",
					false, statusText);
			}
			else
			{
				// A null from any extraction, or a train code that fails isTrainNumber, leads to
				// the "select from the search list" toast below.
				trainNumber = PnrHelper.extractLastCode(trainNumber);
				fromStation = PnrHelper.extractCode(fromStation);
				toStation = PnrHelper.extractCode(toStation);

				if(trainNumber != null && PnrHelper.isTrainNumber(trainNumber) &&
					fromStation != null && toStation != null)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(contentLayout.getWindowToken(), 0);
					PnrHelper.showToast(this, "Retrieving seat availability. This may take some time. Please wait.",
						false, statusText);
					// Set before the thread starts so a second tap is refused until handleResult
					// clears it.
					requestPending = 1;

					Availability availability = new Availability();
					availability.train = new TrainInfo();
					availability.train.number = trainNumber;
					availability.source = fromStation;
					availability.destination = toStation;
					availability.classCode = travelClass;
					availability.quota = travelQuota;
					availability.travelDate = travelDate;

					// The request runs off the UI thread and reports back through handler.
					new Thread(new RequestThread(handler, 32, this, availability)).start();
				}
				else
				{
					PnrHelper.showToast(this, "Please select a station/train name from the search list or enter the station code/train number",
						false, statusText);
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// B to A only swaps the two station texts; train, class, quota and date are read the same
		// way.
		if(view == seatsAtoBButton || view == seatsBtoAButton)
		{
			// The date comes from the picker, not calendar, so a pick rejected by onDateChanged
			// still reaches submitQuery, which checks the range again.
			GregorianCalendar date = new GregorianCalendar(datePicker.getYear(),
				datePicker.getMonth(), datePicker.getDayOfMonth());
			String travelClass = PnrHelper.getClassCode((String) classSpinner.getSelectedItem());
			String quota = PnrHelper.getQuotaCode((String) quotaSpinner.getSelectedItem());
			
			if(view == seatsAtoBButton)
			{
				submitQuery(trainInput.getText().toString(), stationAInput.getText().toString(),
					stationBInput.getText().toString(), travelClass, quota, date.getTime());
				PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_A_B);
			}
			else
			{
				submitQuery(trainInput.getText().toString(), stationBInput.getText().toString(),
					stationAInput.getText().toString(), travelClass, quota, date.getTime());
				PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Get_B_A);
			}

			// Each banner loads once, on the first query after it is built.
			if(adPending)
			{
				PnrHelper.loadAd(adView);
				adPending = false;
			}
		}
		else if(view == clearButton)
		{
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CLICK, ActionLabel.Clear);
			// Clearing runs onCreate again, which builds a new view tree and replaces the content.
			// It also makes another trackEvent call. The launch intent's prefilled query is dropped
			// first, and the old banner released; the new one loads on the next query.
			getIntent().replaceExtras((Bundle) null);
			PnrHelper.destroyAd(adView);
			adPending = true;
			onCreate(null);
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int action, KeyEvent event)
	{
		boolean consumed = false;

		// Any editor action from Station B, not only Done, submits an A-to-B query and is reported
		// as consumed; actions from other fields return false and keep their default handling.
		if(view == stationBInput)
		{
			GregorianCalendar date = new GregorianCalendar(datePicker.getYear(),
				datePicker.getMonth(), datePicker.getDayOfMonth());
			String travelClass = PnrHelper.getClassCode((String) classSpinner.getSelectedItem());
			String quota = PnrHelper.getQuotaCode((String) quotaSpinner.getSelectedItem());
			submitQuery(trainInput.getText().toString(), stationAInput.getText().toString(),
				stationBInput.getText().toString(), travelClass, quota, date.getTime());
			consumed = true;

			if(adPending)
			{
				PnrHelper.loadAd(adView);
				adPending = false;
			}
		}

		return consumed;
	}
}
