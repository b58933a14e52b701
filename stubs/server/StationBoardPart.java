// Part of the stub server (see StubServer.java): the running-status service's station board and its captcha.
package com.drametia.PNR_status;

class StationBoardPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		return null;
	}
}
