/*
 * Shows a list of cancelled trains that are fetched on a background thread. onCreate builds a
 * ListView with two unselectable header rows, places it above an ad banner when one is created,
 * and starts a RequestThread for task 512 with this activity's CancelledTrainsHandler.
 * Long-pressing a row tagged with a TrainInfo opens a context menu, which launches the schedule,
 * running-status or map screen for that train. Dialog buttons retry the fetch or close the
 * activity. The class also serves as a Comparator that orders TrainInfo entries by schedule date.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Comparator;

public class cancelled_trains extends Activity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Comparator {

	ListView trainList;
	ProgressDialog progressDialog;
	AlertDialog alertDialog;
	private final Handler handler = new CancelledTrainsHandler(this);
	/**
	 * Goes up each time a fetch starts. Above 3, the negative dialog button is tracked as Close
	 * instead of Dont_retry.
	 */
	int retryCount;
	private View adView;
	/**
	 * Tag of the long-pressed row, kept from onCreateContextMenu until onContextItemSelected.
	 */
	private Object selectedEntry;
	/**
	 * Handle returned by the first trackEvent call and passed to every later one.
	 */
	private Object tracker;

	@Override
	public int compare(Object a, Object b) {
		return compareByDate((TrainInfo) a, (TrainInfo) b);
	}

	private void addListHeaders() {
		TextView caption1 = new TextView(this);
		TableLayout headerTable = new TableLayout(this);

		caption1.setText("Train starting date is from the source station. " + "While this information is usually reliable, it is not guaranteed to be correct. " + "It is possible that trains on this list may be/may not be running but still showing in this list. " + "Please confirm it from the concerned station.");

		headerTable.setStretchAllColumns(true);

		PnrHelper.addRightAlignedHeader(this, headerTable, "Date");
		PnrHelper.addHeaderRow(this, headerTable, "Train");
		PnrHelper.addTextRow(this, headerTable, "Cancelled from \u2013 cancelled upto");

		// Runs before any adapter is set, which older Android versions require for addHeaderView.
		// Passing false for isSelectable makes these rows ignore clicks.
		trainList.addHeaderView(caption1, null, false);
		trainList.addHeaderView(headerTable, null, false);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trainList = new ListView(this);
		trainList.setId(100);
		addListHeaders();

		trainList.setDividerHeight(2);
		trainList.setHeaderDividersEnabled(false);
		trainList.setTextFilterEnabled(false);
		trainList.setFastScrollEnabled(true);
		registerForContextMenu(trainList);

		adView = PnrHelper.createInMobiBanner(this);

		if (adView != null) {
			// The banner needs an id so lp2's ABOVE rule can keep the list above it while the list
			// fills the rest of the screen.
			adView.setId(101);
			RelativeLayout main = new RelativeLayout(this);
			RelativeLayout.LayoutParams lp, lp2;
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			main.addView(adView, lp);

			lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp2.addRule(RelativeLayout.ABOVE, adView.getId());
			main.addView(trainList, lp2);

			main.setGravity(Gravity.CENTER_HORIZONTAL);

			setContentView(main);

		} else
			setContentView(trainList);

		PnrHelper.loadAd(adView);

		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
		// The fetch starts only when this task is not disabled; the dialog is cancelable and its
		// cancel closes the activity.
		if (!PnrHelper.checkAppFlag(this, 512)) {
			progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true, this);
			new Thread(new RequestThread(handler, 512, this)).start();
			// The first fetch sets retryCount to 1, so the give-up threshold is passed once the
			// initial fetch and three retries have started.
			++retryCount;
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PnrHelper.destroyAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "About").setIcon(android.R.drawable.ic_menu_info_details);

		// The ad-free item (id 3) appears only when the package name lacks "pro".
		if (!getPackageName().contains("pro")) {
			menu.add(Menu.NONE, 3, Menu.NONE, "Buy ad-free version").setIcon(android.R.drawable.ic_menu_info_details);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == 1) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.About);
			showDialog(1);
			return true;
		} else if (item.getItemId() == 3) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.MENU_CLICK, ActionLabel.Buy);
			PnrHelper.openProVersionMarket(this);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 builds the About dialog and 151 the update-required dialog; any other id yields
		// null.
		Dialog d = null;
		if (id == 1)
			d = PnrHelper.createAboutDialog(this);
		else if (id == 151)
			d = PnrHelper.createUpdateRequiredDialog(this, ActionLabel.cancelled_trains);
		return d;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The row's tag decides the menu, so header rows and rows whose tag is not a TrainInfo get
		// no title or items.
		selectedEntry = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
		if (selectedEntry instanceof TrainInfo) {
			TrainInfo train = (TrainInfo) selectedEntry;
			menu.setHeaderTitle(train.number + " " + train.name);
			// Items 22 to 24 need a train number, so a train without one shows only the title.
			if (train.number != null) {
				menu.add(Menu.NONE, 22, Menu.NONE, "Train schedule");
				menu.add(Menu.NONE, 23, Menu.NONE, "Running status");
				menu.add(Menu.NONE, 24, Menu.NONE, "Map");
			}
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_SHOWN, ActionLabel.NONE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		TrainInfo train = null;

		if (selectedEntry instanceof TrainInfo) {
			train = (TrainInfo) selectedEntry;
		}

		// Items 22 and 23 both open train_schedule, with task 4 or 8, the train number and, when
		// known, the schedule date in epoch milliseconds. Item 24 opens train_map with the number
		// only.
		if (aItem.getItemId() == 22) {
			Intent intent = new Intent(this, train_schedule.class);
			intent.putExtra("task", 4);
			intent.putExtra("train_number", train.number);
			if (train.scheduleDate != null)
				intent.putExtra("date", train.scheduleDate.getTime());
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.train_schedule);
			return true;
		} else if (aItem.getItemId() == 23) {
			Intent intent = new Intent(this, train_schedule.class);
			intent.putExtra("task", 8);
			intent.putExtra("train_number", train.number);
			if (train.scheduleDate != null)
				intent.putExtra("date", train.scheduleDate.getTime());
			startActivity(intent);
			PnrHelper.trackEvent(tracker, 4, this, ActionType.CONTEXT_MENU_CLICK, ActionLabel.Running_status);
			return true;
		} else if (aItem.getItemId() == 24) {
			Intent intent = new Intent(this, train_map.class);
			intent.putExtra("train_number", train.number);
			startActivity(intent);
			return true;
		} else
			return super.onOptionsItemSelected(aItem);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only clicks on alertDialog are handled. The negative button finishes, and the positive
		// one shows a new progress dialog and starts another task-512 fetch.
		if (dialog == alertDialog) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				if (retryCount > 3)
					PnrHelper.trackEvent(tracker, 4, this, ActionType.DIALOG_CLICK, ActionLabel.Close);
				else
					PnrHelper.trackEvent(tracker, 4, this, ActionType.DIALOG_CLICK, ActionLabel.Dont_retry);
				finish();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
				new Thread(new RequestThread(handler, 512, this)).start();
				++retryCount;
				PnrHelper.trackEvent(tracker, 4, this, ActionType.DIALOG_CLICK, ActionLabel.Retry);
				break;
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling either the loading dialog or the error dialog logs the cancel and closes the
		// activity; any other dialog is ignored.
		if (dialog == progressDialog) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.DIALOG_CANCEL, ActionLabel.NONE);
			finish();
		} else if (dialog == alertDialog) {
			PnrHelper.trackEvent(tracker, 4, this, ActionType.DIALOG_CANCEL, ActionLabel.NONE);
			finish();
		}
	}

	public int compareByDate(TrainInfo trainInfoOne, TrainInfo trainInfoTwo) {
		// Date.compareTo orders entries ascending, so the earliest schedule date comes first.
		return trainInfoOne.scheduleDate.compareTo(trainInfoTwo.scheduleDate);
	}
}
