/*
 * Handles the two buttons of a dialog: negative cancels it, and positive opens the app store
 * listing for this app. Each records a tracking event with the given label through PnrHelper, and
 * other buttons do nothing.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {
	Context context;
	ActionLabel label;
	public UpdateDialogClickListener(Context context, ActionLabel label) {
		this.context=context;
		this.label=label;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which==DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
			PnrHelper.trackEvent(null,-1,context,ActionType.DISABLED_DIALOG_CANCEL,label);
		}
		else if (which==DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Any package name containing the substring pro opens the pro listing; any other opens
			// the standard one.
			if (context.getPackageName().contains("pro")) {
				intent.setData(Uri.parse("market://details?id=com.drametia.PNR_status_pro"));
			} else {
				intent.setData(Uri.parse("market://details?id=com.drametia.PNR_status"));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(intent);
			PnrHelper.trackEvent(null,-1,context,ActionType.DISABLED_DIALOG_UPDATE,label);
		}

	}
}
