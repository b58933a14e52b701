package com.drametia.PNR_status;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tapped, a card that shows an error gives way to the same query asked again.
 */
class RetryOnClickListener implements View.OnClickListener {
	private final Activity activity;
	private final LinearLayout layout;
	private final TextView statusLine;
	private final ReservationInfo query;
	private final int task;
	private final Handler handler;
	private final String retrieving;

	RetryOnClickListener(Activity activity, LinearLayout layout, TextView statusLine, ReservationInfo query, int task,
			Handler handler, String retrieving) {
		this.activity = activity;
		this.layout = layout;
		this.statusLine = statusLine;
		this.query = query;
		this.task = task;
		this.handler = handler;
		this.retrieving = retrieving;
	}

	public void onClick(View card) {
		if (PnrHelper.checkAppFlag(activity, task))
			return;
		layout.removeView(card);
		query.error = null;
		query.errorMsg = null;
		query.errorDetails = null;
		PnrHelper.showToast(activity, retrieving, false, statusLine);
		PnrHelper.trackEvent(null, 4, activity, ActionType.CLICK, ActionLabel.Retry);
		new Thread(new RequestThread(handler, task, activity, query)).start();
	}
}
