package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;

/**
 * A train's route and position on the map: a marker per station of its route, whose info window
 * shows the station's times, and one where the train is now.
 */
public class train_map extends Activity {

	MapView mapView;
	GoogleMap map;
	ProgressDialog progressDialog;
	private final Handler handler = new TrainMapHandler(this);
	private Object tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapView = new MapView(this);
		mapView.onCreate(savedInstanceState);
		setContentView(mapView);
		map = mapView.getMap();
		map.setInfoWindowAdapter(new MarkerInfoAdapter(this));

		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
		if (!PnrHelper.checkAppFlag(this, 1024)) {
			TrainInfo train = new TrainInfo();
			train.number = getIntent().getStringExtra("train_number");
			progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
			new Thread(new RequestThread(handler, 1024, this, train)).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		PnrHelper.trackEvent(tracker, 3, this, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		PnrHelper.trackEvent(tracker, 2, this, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 151)
			return PnrHelper.createUpdateRequiredDialog(this, ActionLabel.NONE);
		return null;
	}

	void handleResult(Message msg) {
		if (msg.what == 1024) {
			TrainInfo train = (TrainInfo) msg.obj;
			progressDialog.dismiss();
			if (train.error != null)
				PnrHelper.showToast(this, RequestThread.friendlyErrorMessage(train.error), true, null);
			for (int i = 0; i < train.halts.size(); i++) {
				TrainHalt halt = train.halts.get(i);
				LatLng position = stationPosition(train, i);
				if (position != null)
					map.addMarker(new MarkerOptions().position(position).title(halt.code.name)
							.snippet("Arrival " + halt.arrival + ", departure " + halt.departure + ", day " + halt.day));
			}
			MarkerOptions trainMarker = trainMarker(train);
			if (trainMarker != null)
				map.addMarker(trainMarker);
		}
	}

	/**
	 * The position of the train's halt i, which RequestThread keeps in jsonArray; null when
	 * stationsdb has none.
	 */
	static LatLng stationPosition(TrainInfo train, int i) {
		JSONArray position = train.jsonArray == null ? null : train.jsonArray.optJSONArray(i);
		if (position == null)
			return null;
		return new LatLng(position.optDouble(0), position.optDouble(1));
	}

	/**
	 * The marker of where the train is now: at the halt marked lastLocation, or, while it is
	 * towards the next halt, as far along the way as the time of the request is from the expected
	 * departure to the expected arrival; null when the train is not on its way.
	 */
	static MarkerOptions trainMarker(TrainInfo train) {
		for (int i = 0; i < train.halts.size(); i++) {
			TrainHalt halt = train.halts.get(i);
			if (!halt.lastLocation)
				continue;
			LatLng from = stationPosition(train, i);
			if (halt.towards == null)
				return from == null ? null : new MarkerOptions().position(from).title(train.number + " " + train.name)
						.snippet("At " + halt.code.name);
			TrainHalt next = train.halts.get(i + 1);
			LatLng to = stationPosition(train, i + 1);
			if (from == null || to == null)
				return null;
			long departure = halt.estimatedDepartureTime.getTime();
			double part = (train.date.getTime() - departure) / (double) (next.estimatedArrivalTime.getTime() - departure);
			part = Math.max(0, Math.min(1, part));
			LatLng now = new LatLng(from.latitude + part * (to.latitude - from.latitude), from.longitude + part
					* (to.longitude - from.longitude));
			return new MarkerOptions().position(now).title(train.number + " " + train.name)
					.snippet("Between " + halt.code.name + " and " + next.code.name);
		}
		return null;
	}
}
