/*
 * Passes every message it receives to the trains-between-stations activity's handleReply, without
 * filtering.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class TrainsBetweenStationsHandler extends Handler {
	final trains_between_stations trainsActivity;

	TrainsBetweenStationsHandler(trains_between_stations ta) {
		trainsActivity = ta;
	}

	@Override
	public void handleMessage(Message message) {
		trainsActivity.handleReply(message);
	}

}
