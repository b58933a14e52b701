// Part of the stub server (see StubServer.java): the running-status service's list of cancelled trains.
// GET /ntes/cancelled answers JSON {"trains": [{number, name, start_date (dd-MM-yyyy), from, to}]},
// one entry per cancellation of data.json: its start date is the day of the request moved by
// start_offset days, then on to the train's next run day.
package com.drametia.PNR_status;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class CancellationsPart implements StubServer.Part {
	public StubServer.Reply answer(StubServer stub, StubServer.Request request) throws Exception {
		if (!request.path.equals("/ntes/cancelled"))
			return null;
		JSONArray cancellations = stub.data.getJSONArray("cancellations");
		JSONArray trains = new JSONArray();
		for (int i = 0; i < cancellations.length(); i++) {
			JSONObject cancellation = cancellations.getJSONObject(i);
			JSONObject train = stub.train(cancellation.getString("train"));
			Date start = StubServer.day(request.time, cancellation.getInt("start_offset"));
			for (int d = 0; d < 7 && !StubServer.runsOn(train, start); d++)
				start = StubServer.day(start, 1);
			trains.put(new JSONObject().put("number", train.getString("number")).put("name", train.getString("name"))
					.put("start_date", StubServer.DASH_DATE.format(start)).put("from", cancellation.getString("from"))
					.put("to", cancellation.getString("to")));
		}
		return StubServer.Reply.json(new JSONObject().put("trains", trains));
	}
}
