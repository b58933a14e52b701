// Part of the stub server (see StubServer.java): the running-status service's list of cancelled trains.
package com.drametia.PNR_status;

class CancellationsPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
