package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

/**
 * Every message is forwarded to the owner's handleResult on the thread that owns this handler's
 * looper.
 */
class FullMapHandler extends Handler
{
	final train_full_map owner;
	
	FullMapHandler(train_full_map theOwner) {
		this.owner = theOwner;
	}

	@Override
	public void handleMessage(Message msg) {
		owner.handleResult(msg);
	}
}
