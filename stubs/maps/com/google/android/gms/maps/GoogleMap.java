// Stand-in for Google Play services' map (not served here): only the members the app calls.
// It draws nothing: each marker the app adds is a line of text in its MapView, with the marker's
// title, position and snippet. A tap on a line shows the marker's window from the app's adapter
// just below it.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private InfoWindowAdapter adapter;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options.getTitle(), options.getSnippet());
		final TextView line = new TextView(view.getContext());
		line.setText(options.getTitle() + " at " + options.getPosition().latitude + ", " + options.getPosition().longitude
				+ ": " + options.getSnippet());
		line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoWindow(line, marker);
			}
		});
		view.addView(line);
		return marker;
	}

	/**
	 * Puts the adapter's window for the marker just below its line. Without an adapter the line
	 * already shows the title and snippet of the map's own window, so nothing is added.
	 */
	private void showInfoWindow(View line, Marker marker) {
		if (adapter == null)
			return;
		View window = adapter.getInfoWindow(marker);
		if (window == null)
			window = adapter.getInfoContents(marker);
		if (window == null)
			return;
		// The adapter may hand back the same view each time: one window shows at a time.
		if (window.getParent() != null)
			((ViewGroup) window.getParent()).removeView(window);
		view.addView(window, view.indexOfChild(line) + 1);
	}
}
