// Stand-in for Google Play services' map (not served here): only the members the app calls.
// It draws nothing; it keeps the markers the app adds so that they can be read back, and lists
// each one's title and snippet as a line of text in its MapView.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet());
		markers.add(marker);
		TextView line = new TextView(view.getContext());
		line.setText(marker.getTitle() + ": " + marker.getSnippet());
		view.addView(line);
		return marker;
	}

	/** Not in Google's map: the markers added so far, in order. */
	public List<Marker> getMarkers() {
		return markers;
	}
}
