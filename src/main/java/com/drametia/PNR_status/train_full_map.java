package com.drametia.PNR_status;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

/**
 * Every running train on the map.
 */
public class train_full_map extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	void dispatchMessage(Message msg) {
	}
}
