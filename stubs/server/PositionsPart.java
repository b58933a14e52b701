// Part of the stub server (see StubServer.java): the running-status service's train positions.
package com.drametia.PNR_status;

class PositionsPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
