/*
 * Supplies the map's marker info windows: returning null from getInfoWindow keeps the default
 * frame, and getInfoContents fills one reused vertical layout with the title above the snippet.
 */
package com.drametia.PNR_status;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

	Context context;
	LinearLayout layout;
	TextView titleView, snippetView;

	public MarkerInfoAdapter(Context context) {
		this.context = context;
		layout = new LinearLayout(context);
		titleView = new TextView(context);
		snippetView = new TextView(context);
		layout.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public View getInfoWindow(Marker marker) {
	    return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		titleView.setText(marker.getTitle());
		snippetView.setText(marker.getSnippet());

	    // The same two views serve every marker, so they are detached first; adding a view that
	    // still has a parent throws.
	    layout.removeAllViews();
	    layout.addView(titleView);
	    layout.addView(snippetView);
	    return layout;
	}
}
