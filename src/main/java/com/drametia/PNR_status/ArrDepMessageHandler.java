package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

/**
 * Passes every message on to the owning arr_dep through its deliverResult.
 */
class ArrDepMessageHandler extends Handler {
	final arr_dep owner;

	ArrDepMessageHandler(arr_dep owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		arr_dep.deliverResult(owner, msg);
	}

}
