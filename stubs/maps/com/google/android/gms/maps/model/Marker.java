// Stand-in for Google Play services' map marker (not served here): only the members the app calls.
package com.google.android.gms.maps.model;

public class Marker {
	private LatLng position;
	private String title;
	private String snippet;

	public Marker(LatLng position, String title, String snippet) {
		this.position = position;
		this.title = title;
		this.snippet = snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
