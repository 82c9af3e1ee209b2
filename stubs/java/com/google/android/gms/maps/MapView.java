// Stand-in for Google Maps' MapView: a plain coloured View that keeps one GoogleMap; a click on
// it is a click on the map at the camera's target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final GoogleMap map = new GoogleMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onMapClicked();
			}
		});
	}

	protected void onMapClicked() {
		if (map.onMapClickListener != null)
			map.onMapClickListener.onMapClick(map.getCameraPosition().target);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onLowMemory() {
	}
}
