// Stand-in for Google Maps' Marker: a marker placed on the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {
	final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}
}
