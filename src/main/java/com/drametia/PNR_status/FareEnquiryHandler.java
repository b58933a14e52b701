/*
 * Android Handler that passes each message it receives, with the fare_enquiry given at
 * construction, to fare_enquiry.deliverResult.
 */
package com.drametia.PNR_status;

import android.os.Handler;
import android.os.Message;

class FareEnquiryHandler extends Handler {
	final fare_enquiry fareEnquiry;
	FareEnquiryHandler(fare_enquiry fareEnquiry) {
		this.fareEnquiry=fareEnquiry;
	}
	@Override
	public void handleMessage(Message msg) {
		fare_enquiry.deliverResult(this.fareEnquiry, msg);
	}
}
