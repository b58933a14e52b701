// Stand-in for Google Play services' map (not served here): only the members the app calls.
// It draws nothing: each marker the app adds is a line of text in its MapView, with the marker's
// title, position and snippet.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;

	GoogleMap(MapView view) {
		this.view = view;
	}

	/** No info window is drawn here, so the adapter goes unused. */
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
	}

	public Marker addMarker(MarkerOptions options) {
		TextView line = new TextView(view.getContext());
		line.setText(options.getTitle() + " at " + options.getPosition().latitude + ", " + options.getPosition().longitude
				+ ": " + options.getSnippet());
		view.addView(line);
		return new Marker(options.getTitle(), options.getSnippet());
	}
}
