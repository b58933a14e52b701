// Part of the stub server (see StubServer.java): the running-status service's answer for one train.
package com.drametia.PNR_status;

class RunningStatusPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
