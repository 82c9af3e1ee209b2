// Stand-in for android-maps-extensions' Marker: a marker on the stand-in map that can show its
// info window.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.LatLng;

public class Marker {
	private final MarkerOptions options;
	private final GoogleMap map;

	Marker(MarkerOptions options, GoogleMap map) {
		this.options = options;
		this.map = map;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void showInfoWindow() {
		map.markerShowingInfoWindow = this;
	}
}
