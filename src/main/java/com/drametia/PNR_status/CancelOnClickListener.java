/*
 * Button listener that cancels the dialog, whichever button was pressed.
 */
package com.drametia.PNR_status;

import android.content.DialogInterface;

class CancelOnClickListener implements DialogInterface.OnClickListener {
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}
}
