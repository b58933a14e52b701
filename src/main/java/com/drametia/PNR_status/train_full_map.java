package com.drametia.PNR_status;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Every running train on the map, a marker at where each one is now.
 */
public class train_full_map extends Activity {

	MapView mapView;
	GoogleMap map;
	ProgressDialog progressDialog;
	private final Handler handler = new FullMapHandler(this);
	private Object tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mapView = new MapView(this);
		mapView.onCreate(savedInstanceState);
		setContentView(mapView);
		map = mapView.getMap();

		PnrHelper.appContext = getApplicationContext();
		tracker = PnrHelper.trackEvent(tracker, 1, this, null);
		if (!PnrHelper.checkAppFlag(this, 2048)) {
			progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
			new Thread(new RequestThread(handler, 2048, this)).start();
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
			return PnrHelper.createUpdateRequiredDialog(this, ActionLabel.full_map);
		return null;
	}

	void handleResult(Message msg) {
		if (msg.what == 2048) {
			ArrayList trains = (ArrayList) msg.obj;
			progressDialog.dismiss();
			// A failed request also comes back empty.
			if (trains.isEmpty())
				PnrHelper.showToast(this, "No running trains found.", true, null);
			for (int i = 0; i < trains.size(); i++) {
				MarkerOptions marker = train_map.trainMarker((TrainInfo) trains.get(i));
				if (marker != null)
					map.addMarker(marker);
			}
		}
	}
}
