package com.drametia.PNR_status;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs on the UI thread and receives the cancelled-trains list fetched for the activity.
 */
class CancelledTrainsHandler extends Handler {
	final cancelled_trains activity;

	CancelledTrainsHandler(final cancelled_trains activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message message) {
		switch (message.what) {
		case 203:
			final ArrayList list = ((TrainList) message.obj).trains;
			// An empty result offers a retry while retryCount is 3 or less. After that only Close
			// is offered.
			if (list.isEmpty()) {
				/*
				 * Empty results. Put up an error dialog asking user to retry.
				 */
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setCancelable(true);
				builder.setOnCancelListener(activity);
				if (activity.retryCount > 3)
					builder.setMessage("Giving up.").setNegativeButton("Close", activity);
				else
					builder.setMessage("Error retrieving the list of cancelled trains.").setPositiveButton("Retry", activity).setNegativeButton(
							"Don't retry", activity);
				activity.alertDialog = builder.create();
				/*
				 * This handler can get invoked when the user has quit the Activity. In that case, a 'BadTokenException' would be thrown.
				 */
				try {
					activity.alertDialog.show();
				} catch (final WindowManager.BadTokenException e) {
				}
			} else {
				// Sorts using the activity's own comparator before the list is shown.
				Collections.sort(list, activity);
				/*
				 * Create an Adapter, and link it to the ListView.
				 */
				activity.trainList.setAdapter(new TrainAdapter(activity, list));
			}
			// The progress dialog is dismissed on both the empty and the non-empty path.
			activity.progressDialog.dismiss();
			break;
		}
	}
}
