/*
 * Forwards every message it receives to the handleResult of its train_availability owner, on this
 * handler's looper thread.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class AvailabilityHandler extends Handler
{
	final train_availability owner;
	
	AvailabilityHandler(train_availability theOwner) {
		this.owner = theOwner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.handleResult(msg);
	}
}
