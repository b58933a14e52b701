package com.drametia.PNR_status;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

/**
 * Trains between two stations.
 */
public class trains_between_stations extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	void handleReply(Message msg) {
	}
}
