/*
 * Main menu screen built in code: a column of buttons that each start one feature activity and
 * record a click, shown above a banner when one exists. onCreate stores the application context in
 * PnrHelper, loads the banner and ensures the stations database, throwing if that fails. It then
 * records creation events, checks for a version upgrade and starts a RequestThread with code
 * 1073741824 and this activity's handler. showUpdatePrompt turns a 205 reply into the update
 * dialog, whose buttons are answered by the DialogInterface onClick.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class launch_activity extends Activity implements
		DialogInterface.OnClickListener, View.OnClickListener {

	/**
	 * One button per feature; onClick compares the clicked view with these fields by reference to
	 * choose the activity.
	 */
	private Button pnrButton;

	private Button pnrIrctcButton;

	private Button trainsBetweenButton;

	private Button availabilityButton;

	private Button scheduleButton;

	private Button arrDepButton;

	private Button fareButton;
	
	private Button cancelledButton;

	private Button mapButton;

	private Button ersButton;

	/**
	 * Banner view or null; when present, onCreate puts the scroll view into a RelativeLayout above
	 * it.
	 */
	private View adView;

	private Object tracker;
	
	/**
	 * Set from a 205 reply just before showDialog(22), so onCreateDialog reads it when it first
	 * builds that dialog; a managed dialog built once keeps that first value.
	 */
	private String updateUrl;

	// UI initialization and cleanup code begins here
	
	private final Handler handler = new LaunchHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final ScrollView outer = new ScrollView(this);
		final LinearLayout menu = new LinearLayout(this);
		menu.setOrientation(LinearLayout.VERTICAL);

		// Create views
		final TextView header = new TextView(this);
		pnrButton = new Button(this);
		pnrIrctcButton = new Button(this);
		trainsBetweenButton = new Button(this);
		availabilityButton = new Button(this);
		scheduleButton = new Button(this);
		arrDepButton = new Button(this);
		fareButton = new Button(this);
		cancelledButton = new Button(this);
		mapButton = new Button(this);
		ersButton = new Button(this);
		final TextView note = new TextView(this);

		// Initialize views

		header.setText("Menu");

		pnrButton.setText("PNR status");
		pnrButton.setOnClickListener(this);

		pnrIrctcButton.setText("PNR status from your IRCTC account");
		pnrIrctcButton.setOnClickListener(this);

		trainsBetweenButton.setText("Trains between stations");
		trainsBetweenButton.setOnClickListener(this);

		availabilityButton.setText("Seat availablity");
		availabilityButton.setOnClickListener(this);

		scheduleButton.setText("Train schedule and running status");
		scheduleButton.setOnClickListener(this);

		arrDepButton.setText("Arrivals and departures");
		arrDepButton.setOnClickListener(this);

		fareButton.setText("Fare enquiry");
		fareButton.setOnClickListener(this);

		cancelledButton.setText("Cancelled trains");
		cancelledButton.setOnClickListener(this);

		mapButton.setText("Train status map");
		mapButton.setOnClickListener(this);
		
		ersButton.setText("View saved e-tickets");
		ersButton.setOnClickListener(this);

		note.setText("This app is not affiliated with IRCTC or Indian Railways.");
		
		this.adView = PnrHelper.createInMobiBanner(this);

		// Add views to layout
		menu.addView(header);
		// The order of the addView calls sets the on-screen order, which differs from the order
		// the buttons are set up in.
		menu.addView(pnrButton);
		menu.addView(pnrIrctcButton);
		menu.addView(trainsBetweenButton);
		menu.addView(scheduleButton);
		menu.addView(arrDepButton);
		menu.addView(availabilityButton);
		menu.addView(fareButton);
		menu.addView(cancelledButton);
		menu.addView(ersButton);
		menu.addView(note);
		outer.addView(menu);
		// Same banner layout as the other screens: the banner sits at the bottom centre and the
		// scroll view is placed above it by id, so the ids are set first.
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
		PnrHelper.appContext = this.getApplicationContext();
		// Without a banner adView is null, and it is still handed to loadAd and destroyAd.
		PnrHelper.loadAd(adView);

		// A false result aborts onCreate with a RuntimeException, before the tracker is set up or
		// the request thread is started.
		if (!PnrHelper.ensureStationsDb(this)) {
			throw new RuntimeException("Unable to copy stationsdb");
		}
		// The code-1 call returns the tracker that every later call receives; the code-4 CREATE
		// event is recorded with it straight after.
		this.tracker = PnrHelper.trackEvent(this.tracker, 1, this, null);
		PnrHelper.trackEvent(this.tracker, 4, this,
				ActionType.CREATE, null);
		PnrHelper.checkVersionUpgrade(this);
		// The reply is posted to handler, created on the main thread with this activity, so the
		// update prompt runs on the UI thread.
		new Thread(new RequestThread(this.handler, 1073741824, this)).start();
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
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Records the DESTROY event before the banner is released.
		PnrHelper.trackEvent(this.tracker, 4, this,
				ActionType.DESTROY, null);
		PnrHelper.destroyAd(adView);
	}

	// UI initialization and cleanup code ends here.
	
	final void showUpdatePrompt(Message msg) {
		// Only result 205 prompts; msg.obj must then be a QueryResult, and its message becomes
		// updateUrl.
		if (msg.what == 205) {
			updateUrl = ((QueryResult) msg.obj).message;
			showDialog(22);
		}
	}

	// Menu handling code begins here

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, Menu.FIRST + 0, 0, "About").setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "Legal notices").setIcon(
				android.R.drawable.ic_menu_info_details);
		// The buy entry is added only when the package name lacks "pro", so Menu.FIRST + 2 can be
		// selected only in that case.
		if (!this.getPackageName().contains("pro")) {
			menu.add(Menu.NONE, Menu.FIRST + 2, 0, "Buy ad-free version")
					.setIcon(android.R.drawable.ic_menu_info_details);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == Menu.FIRST + 0) {
			PnrHelper.trackEvent(this.tracker, 4, this,
					ActionType.MENU_CLICK, ActionLabel.About);
			showDialog(1);
		} else if (item.getItemId() == Menu.FIRST + 1) {
			PnrHelper.trackEvent(this.tracker, 4, this,
					ActionType.MENU_CLICK, ActionLabel.Legal_notices);
			showDialog(2);
		} else if (item.getItemId() == Menu.FIRST + 2) {
			PnrHelper.trackEvent(this.tracker, 4, this,
					ActionType.MENU_CLICK, ActionLabel.Buy);
			PnrHelper.openProVersionMarket(this);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {

		// Ids 1, 2, 21 and 22 get dialogs, and any other id yields null. Because showDialog builds
		// a managed dialog only once, the Update event here is recorded when dialog 22 is first
		// built, not each time it is shown.
		Dialog dialogobj = null;
		if (dialogID == 1) {
			dialogobj = PnrHelper.createAboutDialog(this);
		} else if (dialogID == 2) {
			dialogobj = PnrHelper.createLegalDialog(this);
		} else if (dialogID == 21) {
			dialogobj = PnrHelper.createWhatsNewDialog(this);
		} else if (dialogID == 22) {
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CREATE_DIALOG, ActionLabel.Update);
			dialogobj = PnrHelper.createUpdateAvailableDialog(this, this,
					this.updateUrl);
		}
		return dialogobj;
	}

	// Menu handling code ends here

	// Button handling code begins here

	@Override
	public void onClick(View v) {

		// Each branch starts its activity and then records the click; a view that matches none of
		// the fields does nothing.
		if (v == pnrButton) {
			startActivity(new Intent().setClass(this, PNR_status.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.PNR_status);
		} else if (v == pnrIrctcButton) {
			startActivity(new Intent().setClass(this, PNR_IRCTC.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.PNR_IRCTC);
		} else if (v == scheduleButton) {
			startActivity(new Intent().setClass(this,
					train_schedule.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.train_schedule);
		} else if (v == trainsBetweenButton) {
			startActivity(new Intent().setClass(this,
					trains_between_stations.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.tbs);
		} else if (v == availabilityButton) {
			startActivity(new Intent().setClass(this, train_availability.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.avl);
		} else if (v == arrDepButton) {
			startActivity(new Intent().setClass(this, arr_dep.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.arr_dep);
		} else if (v == fareButton) {
			startActivity(new Intent().setClass(this, fare_enquiry.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.fare);
		} else if (v == cancelledButton) {
			startActivity(new Intent().setClass(this, cancelled_trains.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.cancelled_trains);
		} else if (v == mapButton) {
			startActivity(new Intent().setClass(this, train_full_map.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.full_map);
		} else if (v == ersButton) {
			startActivity(new Intent().setClass(this, ERS_list.class));
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.CLICK, ActionLabel.ERS_list);
		} 

	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive and negative buttons of the update dialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Positive opens the app's store details page through an ACTION_VIEW market URI.
			// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes that page from this task when the task
			// is later reset.
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent
					.setData(Uri
							.parse("market://details?id=com.drametia.PNR_status"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(intent);
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.DIALOG_CLICK, ActionLabel.Update);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			// Negative only records the cancel; any other button value does nothing.
			PnrHelper.trackEvent(this.tracker, 4,
					this, ActionType.DIALOG_CANCEL, ActionLabel.Update);
		}
	}

	// Button handling code ends here

}
