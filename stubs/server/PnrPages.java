// Part of the stub server (see StubServer.java): the PNR status page (issue: PNR status).
package com.drametia.PNR_status;

class PnrPages implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
