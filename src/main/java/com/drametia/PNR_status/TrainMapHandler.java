/*
 * Passes every message it receives straight to the map activity's handleResult.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class TrainMapHandler extends Handler {
	final train_map mapActivity;

	TrainMapHandler(train_map map) {
		mapActivity = map;
	}

	@Override
	public void handleMessage(Message msg) {
		mapActivity.handleResult(msg);
	}

}
