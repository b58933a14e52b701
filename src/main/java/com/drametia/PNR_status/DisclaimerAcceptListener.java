/*
 * Records acceptance by storing true under the accepted_disclaimer preference and then cancels the
 * dialog, so the flag is written before the dialog closes.
 */
package com.drametia.PNR_status;

import android.app.Activity;
import android.content.DialogInterface;

class DisclaimerAcceptListener implements DialogInterface.OnClickListener {
	private final Activity activity;

	DisclaimerAcceptListener(final Activity activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		PnrHelper.setPrefBool(activity, "accepted_disclaimer", true);
		dialog.cancel();
	}
}
