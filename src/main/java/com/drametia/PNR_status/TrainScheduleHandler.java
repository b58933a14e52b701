/*
 * Passes every message it receives straight to the schedule activity's handleResult, without
 * filtering.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class TrainScheduleHandler extends Handler {
	final train_schedule scheduleActivity;

	TrainScheduleHandler(train_schedule scheduleActivity) {
		this.scheduleActivity = scheduleActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		scheduleActivity.handleResult(msg);
	}

}
