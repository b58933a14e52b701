package com.drametia.PNR_status;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

/**
 * Train schedule and running status.
 */
public class train_schedule extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	void handleResult(Message msg) {
	}
}
