/*
 * Shows a map over the whole content area with the church markers it was given, with the camera at
 * a target point and zoom level, and turns a tap on a marker's info window into a church selection
 * for the callback. The MapView is inflated in onCreateView and every later lifecycle event is
 * passed on to it, because a MapView only works when its host forwards these events.
 */
package sk.garbedex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.MapView;
import pl.mg6.android.maps.extensions.MarkerOptions;

import sk.garbedex.search.SearchResultCallback;

/**
 * Fragment showing every church on a fullscreen map, centred on the given place
 */
public class FullscreenMapFragment extends Fragment
{
    private MapView mapView;
    /**
     * Stays null after the system recreates the fragment through the empty constructor, which
     * skips all map setup in onCreateView and leaves the camera where the map starts.
     */
    private List<MarkerOptions> markers;
    private LatLng target;
    private float zoom;
    private SearchResultCallback callback;

    /*
     * Empty constructor used when the system recreates the fragment: the map stays empty
     */
    public FullscreenMapFragment()
    {
    }

    /*
     * Constructor with the church markers, the place to centre on and its zoom level
     */
    public FullscreenMapFragment(List<MarkerOptions> markers, LatLng target, float zoom, SearchResultCallback callback)
    {
        this.markers = markers;
        this.target = target;
        this.zoom = zoom;
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mapView = (MapView) inflater.inflate(R.layout.fragment_fullscreen_map, container, false);
        // onCreate gets the saved state, and onResume is called right away so the map draws as
        // soon as the view is shown; the onResume method below repeats this on each later resume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        if (markers != null)
        {
            GoogleMap map = mapView.getExtendedMap();
            for (MarkerOptions m : markers)
                map.addMarker(m);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));

            // The marker's snippet carries its church's id
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
            {
                @Override
                public void onInfoWindowClick(Marker marker)
                {
                    // The callback is null only when the constructor was given none;
                    // Integer.parseInt throws if the snippet is not a decimal number.
                    if (callback != null)
                        callback.onChurchSelected(Integer.parseInt(marker.getSnippet()));
                }
            });
        }
        return mapView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // mapView is null until onCreateView has run, so each forwarding method checks it first.
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The map is destroyed with the view rather than with the fragment, because the next
        // onCreateView inflates a new MapView.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }
}
