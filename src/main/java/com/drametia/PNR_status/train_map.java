package com.drametia.PNR_status;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

/**
 * A train's route and position on the map.
 */
public class train_map extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	void dispatchMessage(Message msg) {
	}
}
