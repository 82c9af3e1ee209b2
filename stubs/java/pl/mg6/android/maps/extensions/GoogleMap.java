// Stand-in for android-maps-extensions' GoogleMap: keeps its markers and the info-window
// listener; the camera is the one of the stand-in Google map beneath it.
package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final com.google.android.gms.maps.GoogleMap map;
	private final List<Marker> markers = new ArrayList<Marker>();
	OnInfoWindowClickListener onInfoWindowClickListener;
	Marker markerShowingInfoWindow;

	GoogleMap(com.google.android.gms.maps.GoogleMap map) {
		this.map = map;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, this);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		map.moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return map.getCameraPosition();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}
}
