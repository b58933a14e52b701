// Part of the stub server (see StubServer.java): IRCTC: log-in, an account's bookings and the e-ticket page.
package com.drametia.PNR_status;

class IrctcPages implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
