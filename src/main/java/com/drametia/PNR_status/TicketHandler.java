/*
 * Bound to the looper of the creating thread, it passes each message to the ticket's
 * handleRetrieval.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class TicketHandler extends Handler {
	
	final IRCTC_ticket ticket;
	
	TicketHandler(IRCTC_ticket ticket) {
		super();
		this.ticket = ticket;
	}

	@Override
	public void handleMessage(Message msg) {
		this.ticket.handleRetrieval(msg);
	}

}
