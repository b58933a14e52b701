// Part of the stub server (see StubServer.java): the seat availability and fare pages.
package com.drametia.PNR_status;

class SeatPages implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
