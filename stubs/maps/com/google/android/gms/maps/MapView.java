// Stand-in for Google Play services' map view (not served here): only the members the app calls.
// A plain vertical layout in place of the map; its GoogleMap adds a line of text per marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

public class MapView extends LinearLayout {
	private final GoogleMap map;

	public MapView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		map = new GoogleMap(this);
	}

	public GoogleMap getMap() {
		return map;
	}

	/**
	 * Lifecycle calls do nothing in this stub; Google's MapView needs them forwarded.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
