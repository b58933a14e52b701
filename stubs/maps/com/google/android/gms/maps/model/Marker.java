// Stand-in for Google Play services' map marker (not served here): only the members the app calls.
package com.google.android.gms.maps.model;

public class Marker {
	private String title;
	private String snippet;

	public Marker(String title, String snippet) {
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
