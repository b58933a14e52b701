/*
 * Android Handler that passes each message it receives to showUpdatePrompt on the launch_activity
 * given at construction.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class LaunchHandler extends Handler {
	final launch_activity launchActivity;
	LaunchHandler(launch_activity launchActivity) {
		this.launchActivity=launchActivity;
	}
	@Override
	public void handleMessage(Message msg) {
		this.launchActivity.showUpdatePrompt(msg);
	}
}
