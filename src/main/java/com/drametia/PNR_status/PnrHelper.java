package com.drametia.PNR_status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers every screen shares: preferences, toasts, dialogs, tracking, ads, the lookup tables of
 * classes, quotas and age groups, the input rules, the table-row builders and the views of saved
 * results.
 */
class PnrHelper {
	static Context appContext;
	static AssetManager assetManager;
	static Typeface boldFont = Typeface.DEFAULT_BOLD;

	/** Class codes in the order of pnrdb's train_class columns. */
	static final String[] CLASS_CODES_NO_ALL = { "1A", "2A", "3A", "FC", "CC", "SL", "2S", "3E" };
	/**
	 * The four label arrays run parallel to their code arrays: the label at index i names the code
	 * at index i.
	 */
	static final String[] classLabelsNoAll = { "First class AC (1A)", "AC 2-tier (2A)", "AC 3-tier (3A)",
			"First class (FC)", "AC chair car (CC)", "Sleeper (SL)", "Second sitting (2S)", "AC 3-tier economy (3E)" };
	static final String[] QUOTA_CODES = { "GN", "CK", "LD", "SS" };
	static final String[] quotaLabels = { "General", "Tatkal", "Ladies", "Lower berth / senior citizen" };
	static final String[] ageCodes = { "CHILD", "ADULT", "SRCTZN", "SRCTNW" };
	static final String[] ageLabels = { "Child (5 to 11 years)", "Adult", "Senior citizen, man (60 and over)",
			"Senior citizen, woman (58 and over)" };

	/** The advance reservation window: from ten days ago to 120 days ahead. */
	static final Date tenDaysAgo;
	static final Date futureLimit;
	static {
		// Counts from today's midnight, not from now, so a date chosen today compares by whole
		// days.
		Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, -10);
		tenDaysAgo = c.getTime();
		// 131 days after ten days ago is midnight 121 days from today. Taking 1 ms off gives the
		// last moment of the 120th day ahead.
		c.add(Calendar.DATE, 131);
		futureLimit = new Date(c.getTimeInMillis() - 1);
	}

	/** Suggestion cursors still open; closeCursors closes them. */
	static final ArrayList<Cursor> openCursors = new ArrayList<Cursor>();

	/**
	 * The pattern must match the whole text: exactly five digits, with no signs or spaces.
	 */
	private static final Pattern TRAIN_NUMBER = Pattern.compile("\\d{5}");
	/**
	 * Letters and digits only. An empty string does not match.
	 */
	private static final Pattern BARE_CODE = Pattern.compile("[A-Za-z0-9]+");

	// Preferences

	static String getPrefString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	static void setPrefString(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	static boolean getPrefBool(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	static void setPrefBool(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	// Messages, tracking and ads

	/**
	 * Shows a toast, and the same text on the status line when one is given.
	 */
	static void showToast(Context context, String message, boolean longer, TextView statusText) {
		Toast.makeText(context, message, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Logs the event and returns the tracker, a new one when none is given.
	 */
	static Object trackEvent(Object tracker, int kind, Context context, ActionType type) {
		return trackEvent(tracker, kind, context, type, null);
	}

	static Object trackEvent(Object tracker, int kind, Context context, ActionType type, ActionLabel label) {
		// The tracker is only created and handed back, so callers keep the returned one for their
		// next calls.
		if (tracker == null)
			tracker = new Object();
		Log.i("PNR_status", "track " + kind + " " + (context == null ? null : context.getClass().getSimpleName()) + " "
				+ type + " " + label);
		return tracker;
	}

	/**
	 * The ad banner; null in the ad-free version, whose package name contains "pro".
	 */
	static View createInMobiBanner(Activity activity) {
		// A plain substring test, so "pro" anywhere in the package name turns the ads off.
		if (activity.getPackageName().contains("pro"))
			return null;
		return new AdBanner(activity);
	}

	static void loadAd(View adView) {
		// Any other view, or null, is left alone.
		if (adView instanceof AdBanner)
			((AdBanner) adView).loaded = true;
	}

	static void destroyAd(View adView) {
		if (adView instanceof AdBanner)
			((AdBanner) adView).loaded = false;
	}

	static void openProVersionMarket(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drametia.PNR_status_pro"));
		// Marks the store screen to be cleared from this task when the task is reset from the
		// launcher.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		context.startActivity(intent);
	}

	// Dialogs

	private static Dialog createMessageDialog(Context context, String title, String message) {
		// Cancelable, so the back key also dismisses it.
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton("OK", new CancelOnClickListener()).create();
	}

	static Dialog createAboutDialog(Context context) {
		return createMessageDialog(context, "About",
				"PNR status: Indian Railways enquiries (PNR status, schedules, running status, seats, fares and more)."
						+ "\nThis app is not affiliated with IRCTC or Indian Railways.");
	}

	static Dialog createFaqDialog(Context context) {
		return createMessageDialog(context, "FAQ",
				"Q: Why is \"station not found\" shown for a timing?\nA: The station is not on the train's route; the train might have been diverted."
						+ "\n\nQ: Why does a PNR show an error?\nA: The enquiry server could not be reached or did not know the PNR. Tap its refresh button to try again.");
	}

	static Dialog createLegalDialog(Context context) {
		return createMessageDialog(context, "Legal notices",
				"The information shown comes from the railway enquiry services and may be out of date. Please confirm it before you travel.");
	}

	static Dialog createDisclaimerDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle("Disclaimer")
				.setMessage("Your IRCTC username and password are sent only to IRCTC. Every log-in also keeps them on this phone,"
						+ " in this app's database. This app is not affiliated with IRCTC.")
				.setCancelable(true).setPositiveButton("Accept", new DisclaimerAcceptListener(activity)).create();
	}

	static Dialog createWhatsNewDialog(Context context) {
		return createMessageDialog(context, "What's new",
				"Seat availability, fare enquiry, trains between stations, cancelled trains, running status and saved e-tickets.");
	}

	static Dialog createUpdateAvailableDialog(Context context, android.content.DialogInterface.OnClickListener listener, String url) {
		// Both buttons share one listener, which has to tell them apart by the button it is given.
		return new AlertDialog.Builder(context).setTitle("Update available")
				.setMessage("A newer version of this app is available at " + url).setCancelable(true)
				.setPositiveButton("Update", listener).setNegativeButton("Later", listener).create();
	}

	static Dialog createUpdateRequiredDialog(Context context, ActionLabel label) {
		UpdateDialogClickListener listener = new UpdateDialogClickListener(context, label);
		return new AlertDialog.Builder(context).setTitle("Update required")
				.setMessage("This feature has been disabled in this version. Please update the app to use it.")
				.setCancelable(true).setPositiveButton("Update", listener).setNegativeButton("Cancel", listener).create();
	}

	/**
	 * True, after showing dialog 151, when the version check disabled this task's bit.
	 */
	static boolean checkAppFlag(Activity activity, int task) {
		// disabled_flags is a bit mask with one bit per task. When it is unset, the default 0
		// leaves every task enabled.
		int disabled = PreferenceManager.getDefaultSharedPreferences(activity).getInt("disabled_flags", 0);
		if ((disabled & task) == 0)
			return false;
		// The activity's onCreateDialog has to build dialog 151.
		activity.showDialog(151);
		return true;
	}

	/**
	 * Shows "What's new" (dialog 21) once for each versionCode.
	 */
	static void checkVersionUpgrade(Activity activity) {
		int versionCode;
		try {
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Without its own package info, nothing is stored and no dialog is shown.
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A fresh install has no stored code, so -1 differs and the dialog shows on the first run
		// as well.
		if (prefs.getInt("last_version_code", -1) != versionCode) {
			// Stored before the dialog is shown, so the dialog appears only once for each
			// versionCode, however the screen ends.
			prefs.edit().putInt("last_version_code", versionCode).commit();
			activity.showDialog(21);
		}
	}

	// Databases and files

	/**
	 * Copies stationsdb from the assets into the databases folder when it is not there yet.
	 */
	static boolean ensureStationsDb(Context context) {
		File target = context.getDatabasePath("stationsdb");
		// Only the file's presence is tested, not its content.
		if (target.exists())
			return true;
		target.getParentFile().mkdirs();
		try {
			copyStream(context.getAssets().open("stationsdb"), new FileOutputStream(target));
			return true;
		} catch (IOException e) {
			// A partial copy is removed, so the next call copies again instead of finding a file.
			target.delete();
			return false;
		}
	}

	static void closeCursors() {
		for (Cursor cursor : openCursors)
			cursor.close();
		// Emptied after closing, so a second call closes nothing twice.
		openCursors.clear();
	}

	/**
	 * Copies in to out and closes both.
	 */
	static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end, and returns 0 only for an empty buffer, so > 0 ends the
			// loop.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			// The nested finally closes out even when closing in throws.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	// Lookups and input rules

	static int indexOfClass(String code, boolean withAll) {
		// withAll adds one to the index. For example, "2A" gives 1, or 2 with withAll. An unknown
		// code gives -1 either way.
		for (int i = 0; i < CLASS_CODES_NO_ALL.length; i++)
			if (CLASS_CODES_NO_ALL[i].equals(code))
				return withAll ? i + 1 : i;
		return -1;
	}

	static String getClassCode(String label) {
		// Labels must match exactly. An unknown label gives null.
		for (int i = 0; i < classLabelsNoAll.length; i++)
			if (classLabelsNoAll[i].equals(label))
				return CLASS_CODES_NO_ALL[i];
		return null;
	}

	static String getQuotaCode(String label) {
		for (int i = 0; i < quotaLabels.length; i++)
			if (quotaLabels[i].equals(label))
				return QUOTA_CODES[i];
		return null;
	}

	/**
	 * An unknown code gives 0, the first age group, not -1.
	 */
	static int indexOfAgeCode(String code) {
		for (int i = 0; i < ageCodes.length; i++)
			if (ageCodes[i].equals(code))
				return i;
		return 0;
	}

	/** The calendar's month counted from 1. */
	static int monthNumber(Calendar calendar) {
		// Calendar.MONTH counts from 0, so January gives 1.
		return calendar.get(Calendar.MONTH) + 1;
	}

	static boolean isTrainNumber(String text) {
		return text != null && TRAIN_NUMBER.matcher(text).matches();
	}

	/**
	 * "Name (CODE)" gives CODE from the first brackets; a bare code gives itself in capitals; any
	 * other text gives null.
	 */
	static String extractCode(String text) {
		// text must not be null. "New Delhi (NDLS)" gives "NDLS". "ndls" gives "NDLS". "New Delhi"
		// gives null, because of the space.
		int open = text.indexOf('(');
		int close = open < 0 ? -1 : text.indexOf(')', open);
		return codeOf(text, open, close);
	}

	/**
	 * As extractCode, from the last brackets, so a name that has brackets of its own still gives
	 * the code at the end.
	 */
	static String extractLastCode(String text) {
		// "Name (X) (NDLS)" gives "NDLS" here but "X" from extractCode.
		int open = text.lastIndexOf('(');
		int close = open < 0 ? -1 : text.indexOf(')', open);
		return codeOf(text, open, close);
	}

	private static String codeOf(String text, int open, int close) {
		// An opening bracket with no closing one gives "", which fails the match and gives null.
		// The code is trimmed first, so "( NDLS )" gives NDLS.
		String code = open < 0 ? text.trim() : close < 0 ? "" : text.substring(open + 1, close).trim();
		Matcher m = BARE_CODE.matcher(code);
		return m.matches() ? code.toUpperCase() : null;
	}

	// Table rows

	private static TextView cell(Context context, CharSequence text, boolean bold) {
		TextView view = new TextView(context);
		view.setText(text);
		// Padding is in pixels.
		view.setPadding(4, 2, 4, 2);
		if (bold)
			view.setTypeface(boldFont);
		return view;
	}

	private static TextView headerCell(Context context, CharSequence text) {
		TextView view = cell(context, text, true);
		// Text size is in scaled pixels.
		view.setTextSize(17);
		return view;
	}

	/**
	 * A lone header. Not in a TableRow, it takes the table's whole width and widens none of its columns.
	 */
	static TextView addHeaderRow(Context context, TableLayout table, CharSequence text) {
		TextView view = headerCell(context, text);
		table.addView(view);
		return view;
	}

	static TextView addRightAlignedHeader(Context context, TableLayout table, CharSequence text) {
		TextView view = addHeaderRow(context, table, text);
		// The header spans the whole width, so right gravity puts the text at the table's right
		// edge.
		view.setGravity(Gravity.RIGHT);
		return view;
	}

	/** A lone line of text: like a lone header, it takes the table's whole width and widens none of its columns. */
	static TextView addTextRow(Context context, TableLayout table, CharSequence text) {
		TextView view = cell(context, text, false);
		table.addView(view);
		return view;
	}

	/**
	 * A bold key and its value; the value spans the given number of columns.
	 */
	static TableRow addKeyValueRow(Context context, TableLayout table, CharSequence key, CharSequence value, int span) {
		TableRow row = new TableRow(context);
		row.addView(cell(context, key, true));
		TextView valueView = cell(context, value, false);
		// The key sits in the first column, and the value spans from the second column across span
		// columns.
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.span = span;
		row.addView(valueView, params);
		table.addView(row);
		return row;
	}

	static TableRow addFourColumnRow(Context context, TableLayout table, CharSequence a, CharSequence b,
			CharSequence c, CharSequence d) {
		TableRow row = new TableRow(context);
		row.addView(cell(context, a, true));
		row.addView(cell(context, b, true));
		row.addView(cell(context, c, true));
		row.addView(cell(context, d, true));
		table.addView(row);
		return row;
	}

	/**
	 * Four cells whose widths follow the given column widths, where they are known.
	 */
	static TableRow addWidthsRow(Context context, TableLayout table, CharSequence a, CharSequence b, CharSequence c,
			CharSequence d, int[] widths) {
		TableRow row = new TableRow(context);
		CharSequence[] texts = { a, b, c, d };
		for (int i = 0; i < 4; i++) {
			TextView view = cell(context, texts[i], false);
			// When widths is given, it needs at least four entries. A width of 0 or less leaves
			// that cell to the layout.
			if (widths != null && widths[i] > 0)
				view.setWidth(widths[i]);
			row.addView(view);
		}
		table.addView(row);
		return row;
	}

	// Views of saved results and their storage

	/**
	 * The card of one PNR.
	 */
	static View buildPnrView(Context context, PNRDetails pnr) {
		TableLayout table = new TableLayout(context);
		// The screens find the record through the tag of the card and of its button.
		table.setTag(pnr);
		// The passenger rows fill four columns, so the fourth column, blank in those rows, takes
		// up the spare width.
		table.setColumnStretchable(3, true);
		TableRow header = new TableRow(context);
		header.addView(headerCell(context, "PNR " + pnr.pnr));
		table.addView(header);
		// The refresh button's clicks go to the screen, which finds the record in its tag.
		Button refresh = new Button(context);
		refresh.setText("Refresh");
		refresh.setTag(pnr);
		// Unfocusable, so the button does not take focus away from the card it sits in.
		refresh.setFocusable(false);
		if (context instanceof View.OnClickListener)
			refresh.setOnClickListener((View.OnClickListener) context);
		header.addView(refresh);
		// Tested before the error, so a record being retrieved shows only its progress, even over
		// an old error.
		if (pnr.beingUpdated) {
			addRetrievingRows(context, table, table, "Retrieving status");
			return table;
		}
		if (pnr.error != null) {
			addErrorRows(context, table, pnr.error, pnr.errorDetails, 3);
			return table;
		}
		// Only these two screens have the box. Other screens always get the short card.
		CheckBox detailedInfo = context instanceof PNR_IRCTC ? ((PNR_IRCTC) context).detailedInfoBox
				: context instanceof PNR_status ? ((PNR_status) context).detailedInfoBox : null;
		boolean detailed = detailedInfo != null && detailedInfo.isChecked();
		if (pnr.timeOfUserRequest != null)
			addTextRow(context, table, "as at: " + DateFormat.getDateTimeInstance().format(pnr.timeOfUserRequest));
		addKeyValueRow(context, table, "Train", pnr.trainNumber + " " + pnr.trainName, 3);
		addKeyValueRow(context, table, "Journey", place(pnr.source, pnr.sourceStation) + " - "
				+ place(pnr.destination, pnr.destinationStation), 3);
		addKeyValueRow(context, table, "Boarding date", pnr.bookingDate, 3);
		addKeyValueRow(context, table, "Class", pnr.travelClass, 3);
		if (pnr.passengers != null) {
			addFourColumnRow(context, table, "Passenger", "Booking status", "Current status", "");
			// Each passenger needs at least three entries: name, booking status and current
			// status.
			for (String[] passenger : pnr.passengers)
				addWidthsRow(context, table, passenger[0], passenger[1], passenger[2], "", null);
		}
		addTextRow(context, table, pnr.chartStatus == 1 ? "Chart prepared" : pnr.chartStatus == 2 ? "Chart not prepared"
				: "Charting status unknown");
		if (detailed) {
			addKeyValueRow(context, table, "Source", stop(pnr.source, pnr.sourceStation, pnr.sourceArrival, pnr.sourceDeparture), 3);
			addKeyValueRow(context, table, "Boarding point", stop(pnr.boardingPoint, pnr.boardingPointStation,
					pnr.boardingPointArrival, pnr.boardingPointDeparture), 3);
			addKeyValueRow(context, table, "Reserved upto", stop(pnr.reservedUpto, pnr.reservedUptoStation,
					pnr.reservedUptoArrival, pnr.reservedUptoDeparture), 3);
			addKeyValueRow(context, table, "Destination", stop(pnr.destination, pnr.destinationStation,
					pnr.destinationArrival, pnr.destinationDeparture), 3);
			if (pnr.quota != null)
				addKeyValueRow(context, table, "Quota", pnr.quota, 3);
			if (pnr.ticketType != null)
				addKeyValueRow(context, table, "Ticket type", pnr.ticketType.equals("eticket") ? "e-ticket" : pnr.ticketType, 3);
			if (pnr.transactionId != null)
				addKeyValueRow(context, table, "Transaction ID", pnr.transactionId, 3);
			if (pnr.irctcAccount != null)
				addKeyValueRow(context, table, "IRCTC account", pnr.irctcAccount.username, 3);
			if (pnr.statusUpdatedTime != null)
				addKeyValueRow(context, table, "Status as on", pnr.statusUpdatedTime, 3);
		}
		return table;
	}

	/** "Name (CODE)", or the bare code when its name is not known. */
	private static String place(String code, String name) {
		// When the name is null, only the code is shown.
		return name == null ? code : name + " (" + code + ")";
	}

	private static String stop(String code, String name, String arrival, String departure) {
		return place(code, name) + "\narr. " + arrival + ", dep. " + departure;
	}

	/**
	 * The row of an IRCTC account.
	 */
	static View buildIrctcAccountView(Context context, IrctcAccount account) {
		TableLayout table = new TableLayout(context);
		table.setTag(account);
		table.setColumnStretchable(1, true);
		addHeaderRow(context, table, account.username);
		if (account.requestTime != null)
			addTextRow(context, table, "as at: " + DateFormat.getDateTimeInstance().format(account.requestTime));
		if (account.error != null)
			addErrorRows(context, table, account.error, account.errorDetails, 1);
		return table;
	}

	/**
	 * The schedule or running status of a train: a retrieving line while it is being updated, its
	 * error, or its stops with their arrival, departure, day and distance; for running status the
	 * actual or expected times of each stop and how late the train is.
	 */
	static View buildTrainScheduleView(Context context, TrainInfo train) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setTag(train);
		TableLayout table = new TableLayout(context);
		// The header lines and the stops use separate tables, so stretching every column of the
		// stops table does not touch the header table.
		layout.addView(table);
		boolean running = train.queryType == TrainQueryType.TRAIN_RUNNING_STATUS;
		addHeaderRow(context, table, train.name == null ? train.number : train.number + " " + train.name);
		if (train.scheduleDate != null)
			addTextRow(context, table, (running ? "Running status, starting " : "Schedule, ")
					+ DateFormat.getDateInstance().format(train.scheduleDate));
		if (train.beingUpdated) {
			addRetrievingRows(context, table, layout, "Retrieving...");
			return layout;
		}
		if (train.error != null) {
			addErrorRows(context, table, train.error, train.errorDetails, 1);
			return layout;
		}
		if (train.date != null)
			addTextRow(context, table, "as at: " + DateFormat.getDateTimeInstance().format(train.date));
		TableLayout stops = new TableLayout(context);
		stops.setStretchAllColumns(true);
		layout.addView(stops);
		if (running) {
			addHeaderRow(context, table, trainLateness(train));
			if (train.runningStatusLastUpdate != null)
				addTextRow(context, table, "Last updated: " + train.runningStatusLastUpdate);
			addFourColumnRow(context, stops, "Station", "Sch. arr.\nSch. dep.", "Arr.\nDep.", "Late by");
			for (TrainHalt halt : train.halts) {
				String actual = hourMinute(halt.estimatedArrivalTime, halt.estimatedArrival) + (halt.isArrivalEstimated ? " ETA" : "")
						+ "\n" + hourMinute(halt.estimatedDepartureTime, halt.estimatedDeparture) + (halt.isDepartureEstimated ? " ETD" : "");
				// Lateness is taken from the arrival when both arrival times are known, otherwise
				// from the departure, otherwise left blank.
				String late = halt.estimatedArrivalTime != null && halt.arrivalTime != null
						? haltLateness(halt.estimatedArrivalTime.getTime() - halt.arrivalTime.getTime())
						: halt.estimatedDepartureTime != null && halt.departureTime != null
								? haltLateness(halt.estimatedDepartureTime.getTime() - halt.departureTime.getTime()) : "";
				addWidthsRow(context, stops, String.valueOf(halt.code), hourMinute(halt.arrivalTime, halt.arrival) + "\n"
						+ hourMinute(halt.departureTime, halt.departure), actual, late, null);
			}
		} else {
			addTextRow(context, table, "Runs on:" + (train.monday ? " MON" : "") + (train.tuesday ? " TUE" : "")
					+ (train.wednesday ? " WED" : "") + (train.thursday ? " THU" : "") + (train.friday ? " FRI" : "")
					+ (train.saturday ? " SAT" : "") + (train.sunday ? " SUN" : ""));
			addFourColumnRow(context, stops, "Station", "Arr.", "Dep.", "Day, km");
			for (TrainHalt halt : train.halts)
				addWidthsRow(context, stops, String.valueOf(halt.code), halt.arrival, halt.departure,
						"Day " + halt.day + ", " + halt.distance + " km", null);
		}
		return layout;
	}

	/** "HH:mm" of a parsed time; the text itself (e.g. "Source") when it did not parse. */
	private static String hourMinute(Date time, String text) {
		if (time == null)
			return text == null ? "" : text;
		// Locale.ENGLISH keeps the digits plain whatever the device language. HH is the 24-hour
		// clock.
		return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ENGLISH).format(time);
	}

	private static String minutesText(long minutes) {
		// For example, 125 gives "2 h 5 min", and 45 gives "45 min".
		return minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min";
	}

	/** How late a stop is, from its expected minus its scheduled time. */
	private static String haltLateness(long difference) {
		// The integer division drops seconds toward zero. 59 s late gives "On time", 450000 ms
		// gives "7 min", and -5400000 ms gives "1 h 30 min early".
		long minutes = difference / 60000;
		if (minutes == 0)
			return "On time";
		return minutes > 0 ? minutesText(minutes) : minutesText(-minutes) + " early";
	}

	/**
	 * How late the train is: its delayedBy from computeDelays; when that is not set (the run has
	 * ended, or it was on time), the last stop's.
	 */
	private static String trainLateness(TrainInfo train) {
		long difference;
		if (train.delayedBy != null)
			difference = train.beforeTimeFlag ? -train.delayedBy.getTime() : train.delayedBy.getTime();
		else if (!train.halts.isEmpty() && train.halts.get(train.halts.size() - 1).estimatedArrivalTime != null
				&& train.halts.get(train.halts.size() - 1).arrivalTime != null)
			difference = train.halts.get(train.halts.size() - 1).estimatedArrivalTime.getTime()
					- train.halts.get(train.halts.size() - 1).arrivalTime.getTime();
		else
			return "Lateness not known";
		long minutes = difference / 60000;
		if (minutes == 0)
			return "On time";
		return minutes > 0 ? "Late by " + minutesText(minutes) : "Before time by " + minutesText(-minutes);
	}

	/**
	 * The row of a cancelled train, under the headers cancelled_trains draws: its start date on the
	 * right, the train, and the stations it is cancelled from and upto (its two halts).
	 */
	static View buildTrainSummaryView(Context context, TrainInfo train) {
		TableLayout table = new TableLayout(context);
		table.setTag(train);
		table.setStretchAllColumns(true);
		addTextRow(context, table, train.scheduleDateString).setGravity(Gravity.RIGHT);
		addHeaderRow(context, table, train.number + " " + train.name);
		// halts must hold at least two entries.
		addTextRow(context, table, train.halts.get(0).code + " \u2013 " + train.halts.get(1).code);
		return table;
	}

	/** The "Error" and "Error details" rows of a record, the value spanning the given number of columns. */
	private static void addErrorRows(Context context, TableLayout table, String error, String errorDetails, int span) {
		addKeyValueRow(context, table, "Error", RequestThread.friendlyErrorMessage(error), span);
		// The details row appears only when there are details.
		if (errorDetails != null)
			addKeyValueRow(context, table, "Error details", errorDetails, span);
	}

	/** The header of a record being retrieved, and a turning progress bar at the end of parent. */
	private static void addRetrievingRows(Context context, TableLayout table, ViewGroup parent, CharSequence text) {
		addHeaderRow(context, table, text);
		// Inflating against parent without attaching gives the bar the parent's layout parameters.
		// It is then added at the end of the parent by hand.
		ProgressBar progress = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.progress_bar, parent, false);
		progress.setIndeterminate(true);
		parent.addView(progress);
	}

	/**
	 * The error rows of a card; tapped, the card gives way to the same query asked again.
	 */
	private static void addRetryRows(Activity activity, LinearLayout layout, TableLayout table, TextView statusLine,
			ReservationInfo query, int task, Handler handler, String retrieving) {
		addErrorRows(activity, table, query.error, query.errorDetails, 1);
		addTextRow(activity, table, "Tap here to retry");
		// The whole card takes the tap.
		table.setOnClickListener(new RetryOnClickListener(activity, layout, statusLine, query, task, handler, retrieving));
	}

	/**
	 * The seat availability card, placed above the status line.
	 */
	static void showAvailabilityCard(final Activity activity, final LinearLayout layout, final View statusLine, final Availability availability) {
		final TableLayout table = new TableLayout(activity);
		table.setTag(availability);
		addHeaderRow(activity, table, availability.train.number + (availability.train.name == null ? "" : " " + availability.train.name));
		addKeyValueRow(activity, table, "From", (availability.sourceName == null ? "" : availability.sourceName + " ")
				+ "(" + availability.source + ")", 1);
		addKeyValueRow(activity, table, "To", (availability.destinationName == null ? "" : availability.destinationName + " ")
				+ "(" + availability.destination + ")", 1);
		// classCode must be one of CLASS_CODES_NO_ALL, since indexOfClass gives -1 for any other
		// code.
		addKeyValueRow(activity, table, "Class", classLabelsNoAll[indexOfClass(availability.classCode, false)], 1);
		addKeyValueRow(activity, table, "Quota", availability.quotaName == null ? availability.quota : availability.quotaName, 1);
		if (availability.error != null) {
			// 32 is this query's task bit. The activity must be a train_availability.
			addRetryRows(activity, layout, table, (TextView) statusLine, availability, 32, new AvailabilityHandler((train_availability) activity),
					"Retrieving seat availability. This may take some time. Please wait.");
		} else {
			// classAvailability runs parallel to CLASS_CODES_NO_ALL, one map per class. An empty
			// map gets no heading.
			for (int i = 0; i < CLASS_CODES_NO_ALL.length; i++) {
				if (availability.classAvailability[i].isEmpty())
					continue;
				addHeaderRow(activity, table, "Availability in " + CLASS_CODES_NO_ALL[i]);
				// Rows follow the map's own iteration order. Keys are dates or null, and values
				// are text.
				for (Object entry : availability.classAvailability[i].entrySet()) {
					Map.Entry dateAndStatus = (Map.Entry) entry;
					addKeyValueRow(activity, table, dateAndStatus.getKey() == null ? "" : DateFormat
							.getDateInstance(DateFormat.MEDIUM).format((Date) dateAndStatus.getKey()),
							(CharSequence) dateAndStatus.getValue(), 1);
				}
			}
		}
		// Added at the status line's index, so each new card goes directly above it and pushes
		// earlier cards up. If the status line is not in the layout, the index is -1 and the card
		// goes at the end.
		layout.addView(table, layout.indexOfChild(statusLine));
	}

	/**
	 * The fare card, placed above the status line.
	 */
	static void showFareCard(final Activity activity, final LinearLayout layout, final View statusLine, final FareDetails fare) {
		final TableLayout table = new TableLayout(activity);
		table.setTag(fare);
		addHeaderRow(activity, table, fare.train.number + (fare.train.name == null ? "" : " " + fare.train.name));
		addKeyValueRow(activity, table, "From", (fare.sourceName == null ? "" : fare.sourceName + " ") + "(" + fare.source + ")", 1);
		addKeyValueRow(activity, table, "To", (fare.destinationName == null ? "" : fare.destinationName + " ") + "("
				+ fare.destination + ")", 1);
		addKeyValueRow(activity, table, "Date", DateFormat.getDateInstance(DateFormat.MEDIUM).format(fare.travelDate), 1);
		// classIndex and ageIndex must lie within the label arrays.
		addKeyValueRow(activity, table, "Class", classLabelsNoAll[fare.classIndex], 1);
		addKeyValueRow(activity, table, "Age", ageLabels[fare.ageIndex], 1);
		if (fare.error != null) {
			// 256 is this query's task bit. The activity must be a fare_enquiry.
			addRetryRows(activity, layout, table, (TextView) statusLine, fare, 256, new FareEnquiryHandler((fare_enquiry) activity),
					"Retrieving fare details. This may take some time. Please wait.");
		} else {
			addKeyValueRow(activity, table, "Train type", fare.train.type, 1);
			addKeyValueRow(activity, table, "Distance", fare.distance + " km", 1);
			addKeyValueRow(activity, table, "Base fare", "Rs. " + fare.baseFare, 1);
			addKeyValueRow(activity, table, "Reservation charges", "Rs. " + fare.reservationCharges, 1);
			addKeyValueRow(activity, table, "Superfast charges", "Rs. " + fare.superfastCharges, 1);
			addKeyValueRow(activity, table, "Other charges", "Rs. " + fare.otherCharges, 1);
			// Catering, service and tatkal rows are left out at zero. The other amounts are always
			// shown.
			if (fare.cateringCharges != 0)
				addKeyValueRow(activity, table, "Catering charges", "Rs. " + fare.cateringCharges, 1);
			if (fare.serviceCharges != 0)
				addKeyValueRow(activity, table, "Service charges", "Rs. " + fare.serviceCharges, 1);
			addKeyValueRow(activity, table, "Total", "Rs. " + fare.total, 1);
			if (fare.totalIncludingTatkal != 0)
				addKeyValueRow(activity, table, "Total with tatkal charges", "Rs. " + fare.totalIncludingTatkal, 1);
			addKeyValueRow(activity, table, "Concession", "Rs. " + fare.concession, 1);
			addKeyValueRow(activity, table, "Net amount", "Rs. " + fare.net, 1);
		}
		layout.addView(table, layout.indexOfChild(statusLine));
	}

	/**
	 * The address of the record's e-ticket page (a path on the "server" setting's origin); "whoa"
	 * when its account has no login session; null when no e-ticket can be had.
	 */
	static String buildEticketUrl(PNRDetails pnr) {
		if (pnr.irctcAccount == null || !"eticket".equals(pnr.ticketType))
			return null;
		if (pnr.passengers != null && pnr.passengers.length > 0) {
			boolean cancelled = true;
			// Only a non-empty passenger list where every status is "CAN" counts as cancelled.
			// With no passengers, the URL is still built.
			for (String[] passenger : pnr.passengers)
				if (!"CAN".equals(passenger[2]))
					cancelled = false;
			if (cancelled)
				return null;
		}
		// The page's address carries the login session, so there is none before a log-in.
		if (pnr.irctcAccount.sessionId == null)
			return "whoa";
		// A relative path. Callers compare with "whoa" before using the result as one.
		return "/irctc/eticket?pnr=" + pnr.pnr + "&BV_SessionID=" + RequestThread.encode(pnr.irctcAccount.sessionId);
	}

	/**
	 * The file of the record's saved e-ticket: files/ERS/IRCTC_ERS_<pnr>.html, or the same name on
	 * external storage; null when the folder can't be made.
	 */
	static File getErsFile(Context context, PNRDetails pnr, boolean external) {
		File folder = external ? context.getExternalFilesDir("ERS") : new File(context.getFilesDir(), "ERS");
		// getExternalFilesDir gives null when external storage is not available. An existing
		// folder is used as it is.
		if (folder == null || !(folder.isDirectory() || folder.mkdirs()))
			return null;
		return new File(folder, "IRCTC_ERS_" + pnr.pnr + ".html");
	}

	/**
	 * Runs the statements on pnrdb, one worker or screen at a time.
	 */
	private static void writePnrdb(Context context, String[] statements, Object[] args) {
		// All writes go through this one class lock, so two writers never open pnrdb for writing
		// at the same time.
		synchronized (DatabaseHelper.class) {
			DatabaseHelper dbHelper = new DatabaseHelper(context, "pnrdb", 3);
			SQLiteDatabase db = dbHelper.getDatabase(false);
			// Every statement gets the same args, so each must have exactly as many placeholders
			// as args holds.
			for (String statement : statements)
				db.execSQL(statement, args);
			db.close();
			dbHelper.close();
		}
	}

	/**
	 * Removes a PNR and its passengers from pnrdb.
	 */
	static void deletePnr(Context context, PNRDetails pnr) {
		// Passengers are removed first, in the same order as deletePnrs.
		writePnrdb(context, new String[] { "DELETE FROM passenger_details WHERE pnr = ?", "DELETE FROM pnr WHERE pnr = ?" },
				new Object[] { pnr.pnr });
	}

	/**
	 * Removes the saved PNRs of IRCTC accounts, or those without one; with errorsOnly, only those
	 * with an error.
	 */
	static void deletePnrs(Context context, boolean irctc, boolean errorsOnly) {
		// The condition is built only from fixed text.
		String where = "IRCTC_account IS " + (irctc ? "NOT NULL" : "NULL") + (errorsOnly ? " AND error IS NOT NULL" : "");
		// Passengers go first, because their subquery reads the pnr rows that the second statement
		// removes.
		writePnrdb(context, new String[] { "DELETE FROM passenger_details WHERE pnr IN (SELECT pnr FROM pnr WHERE " + where + ")",
				"DELETE FROM pnr WHERE " + where }, new Object[0]);
	}

	/**
	 * Keeps an IRCTC account in pnrdb.
	 */
	static void saveIrctcAccount(Context context, IrctcAccount account) {
		// With REPLACE, a row that clashes on a unique column is removed first, so saving again
		// overwrites instead of failing.
		writePnrdb(context, new String[] { "INSERT OR REPLACE INTO irctc_account (username, password, BV_SessionID, logged_in,"
				+ " time_of_user_request, num_retrieved_status_of_pnrs, error, error_msg, error_details) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" },
				new Object[] { account.username, account.password, account.sessionId, account.loggedIn,
						account.requestTime == null ? null : account.requestTime.getTime(), account.pnrDetails.size(), account.error,
						account.errorMsg, account.errorDetails });
	}

	/**
	 * Removes an IRCTC account from pnrdb.
	 */
	static void deleteIrctcAccount(Context context, IrctcAccount account) {
		writePnrdb(context, new String[] { "DELETE FROM irctc_account WHERE username = ?" }, new Object[] { account.username });
	}
}
