// Stand-in for android-maps-extensions' MapView: the stand-in Google MapView with the extended
// map; a click while a marker shows its info window is a click on that info window.
package pl.mg6.android.maps.extensions;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends com.google.android.gms.maps.MapView {
	private GoogleMap extendedMap;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMap getExtendedMap() {
		if (extendedMap == null)
			extendedMap = new GoogleMap(getMap());
		return extendedMap;
	}

	@Override
	protected void onMapClicked() {
		Marker marker = getExtendedMap().markerShowingInfoWindow;
		if (marker != null && extendedMap.onInfoWindowClickListener != null)
			extendedMap.onInfoWindowClickListener.onInfoWindowClick(marker);
		else
			super.onMapClicked();
	}
}
