/*
 * Forwards each message this Handler receives to PNR_IRCTC.onHandlerMessage, along with the
 * PNR_IRCTC instance it was built with.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class IrctcResultHandler extends Handler
{
	final PNR_IRCTC irctc;

	IrctcResultHandler(PNR_IRCTC irctc)
	{
		super();

		this.irctc = irctc;
	}

	@Override
	public void handleMessage(Message msg)
	{
		PNR_IRCTC.onHandlerMessage(irctc, msg);
	}
}
